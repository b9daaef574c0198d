/*
 * Gathers listener objects of a requested type from two sources: implementations found by
 * ServiceLoader for that type first, then objects registered through addListener. Each call builds
 * a new collection.
 */
package ru.fentetec.platform.core.dao.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceLoader;

import ru.fentetec.platform.core.dao.SessionFactoryBuilder;

public class EventUtil {

    private static Collection<SessionFactoryBuilder> externalListeners = new ArrayList<>();

    private EventUtil(){}

    public static void addListener(SessionFactoryBuilder listener){
        externalListeners.add(listener);
    }

    public static <T> Collection<T> getListeners(Class<T> listenerClass) {
        Collection<T> collection = new ArrayList<>();
        ServiceLoader.load(listenerClass).forEach(collection::add);
        externalListeners.forEach(e -> {
            try {
                // A failed cast means the registered builder is not of the requested type, so it
                // is left out.
                collection.add(listenerClass.cast(e));
            } catch (Throwable e1) {
                // listener is not of the requested type, skip it
            }
        });
        return collection;
    }
}
