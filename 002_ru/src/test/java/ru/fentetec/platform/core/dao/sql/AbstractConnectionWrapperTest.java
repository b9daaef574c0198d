package ru.fentetec.platform.core.dao.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.dao.datasource.KillableConnection;

class AbstractConnectionWrapperTest {

    interface Marker {
    }

    static class Wrapper extends AbstractConnectionWrapper implements Marker {
        Wrapper(Connection inner) {
            super(inner, Marker.class);
        }
    }

    /** Inner connection: wraps KillableConnection only, and has catalog "INNER". */
    private static Connection inner() {
        return (Connection) Proxy.newProxyInstance(getLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "isWrapperFor":
                    return args[0] == KillableConnection.class;
                case "getCatalog":
                    return "INNER";
                default:
                    throw new SQLException("not wrapped: " + method.getName());
            }
        });
    }

    private static ClassLoader getLoader() {
        return AbstractConnectionWrapperTest.class.getClassLoader();
    }

    @Test
    void declaredInterfaceIsAnsweredByTheWrapper() throws SQLException {
        Wrapper wrapper = new Wrapper(inner());
        assertTrue(wrapper.isWrapperFor(Marker.class));
        assertSame(wrapper, wrapper.unwrap(Marker.class));
    }

    @Test
    void otherTypesAreAskedOfTheInnerConnection() throws SQLException {
        Wrapper wrapper = new Wrapper(inner());
        assertTrue(wrapper.isWrapperFor(KillableConnection.class));
        assertFalse(wrapper.isWrapperFor(Runnable.class));
    }

    @Test
    void callsGoToTheInnerConnection() throws SQLException {
        assertEquals("INNER", new Wrapper(inner()).getCatalog());
    }
}
