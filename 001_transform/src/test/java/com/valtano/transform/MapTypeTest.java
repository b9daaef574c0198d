/*
 * Checks that MapType.getMapType picks the registered type whose class is the nearest superclass
 * of the given map class, and returns null when no registered class is its ancestor. The
 * capability is a proxy that answers only getMapTypes.
 */
package com.valtano.transform;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.valtano.transform.external.DirectoryExecMapNodeImpl;
import com.valtano.transform.external.DirectoryPollingMapNodeImpl;
import com.valtano.transform.map.MapNodeImpl;
import com.valtano.transform.report.ReportMapNodeImpl;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MapTypeTest
{
    private static TransformCap capWith(MapType... types)
    {
        List<MapType> list = Arrays.asList(types);
        // Only getMapTypes is answered; any other call gets null.
        return (TransformCap)Proxy.newProxyInstance(MapTypeTest.class.getClassLoader(),
            new Class[] { TransformCap.class },
            (proxy, method, args) -> method.getName().equals("getMapTypes") ? list : null);
    }

    @Test
    public void nearestRegisteredSuperclassGivesTheType()
    {
        MapType base = new MapType("base", "", MapNodeImpl.class);
        MapType polling = new MapType("polling", "", DirectoryPollingMapNodeImpl.class);
        TransformCap cap = capWith(base, polling);

        // Both registered types are ancestors of the folder map class; the one declared for the
        // polling class is closer, so it wins.
        assertSame(polling, MapType.getMapType(cap, DirectoryExecMapNodeImpl.class));
        assertSame(base, MapType.getMapType(cap, ReportMapNodeImpl.class));
    }

    @Test
    public void unregisteredClassHasNoType()
    {
        TransformCap cap = capWith(new MapType("polling", "", DirectoryPollingMapNodeImpl.class));

        // With only the polling type registered, the report map class has no registered ancestor.
        assertNull(MapType.getMapType(cap, ReportMapNodeImpl.class));
    }
}
