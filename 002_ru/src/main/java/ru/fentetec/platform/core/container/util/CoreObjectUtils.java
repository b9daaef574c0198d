/*
 * Helpers for equality, hashing and text output of CoreObject values identified by several keys.
 * The equality and hash helpers work key by key and accept nulls. toString keeps one
 * ToStringFactory per concrete class in a synchronized map; each factory is built by bean
 * introspection on first use and then reused to read the id and annotated properties reflectively.
 */
package ru.fentetec.platform.core.container.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import ru.fentetec.platform.core.container.orm.CoreObject;

public class CoreObjectUtils {

    /**
     * Cache keyed by runtime class; no entry is ever removed.
     */
    private static final Map<Class<? extends CoreObject>, ToStringFactory> toStringFactories =
        Collections.synchronizedMap(new HashMap<Class<? extends CoreObject>, ToStringFactory>());

    /**
     * Compares each key of the first object with the key at the same position of the second;
     * Objects.equals treats two nulls as equal, so (null, 1) equals (null, 1).
     */
    public static boolean compositeEquals(Object o1id1, Object o1id2,
                                          Object o2id1, Object o2id2)
    {
        return Objects.equals(o1id1, o2id1) && Objects.equals(o1id2, o2id2);
    }

    public static boolean compositeEquals(Object o1id1, Object o1id2, Object o1id3,
                                          Object o2id1, Object o2id2, Object o2id3)
    {
      return Objects.equals(o1id1, o2id1) &&
             Objects.equals(o1id2, o2id2) &&
             Objects.equals(o1id3, o2id3);
    }

    public static boolean compositeEquals(Object o1id1, Object o1id2, Object o1id3, Object o1id4,
                                          Object o2id1, Object o2id2, Object o2id3, Object o2id4)
    {
        return Objects.equals(o1id1, o2id1) &&
                Objects.equals(o1id2, o2id2) &&
                Objects.equals(o1id3, o2id3) &&
                Objects.equals(o1id4, o2id4);
    }

    /**
     * Null keys add 0 and the rest are XORed, so equal keys give equal codes; XOR ignores order,
     * so (a, b) and (b, a) hash alike.
     */
    public static int compositeHashCode(Object o1, Object o2) {
        int code1 = (o1 != null) ? o1.hashCode() : 0;
        int code2 = (o2 != null) ? o2.hashCode() : 0;
        return code1 ^ code2;
    }

    public static int compositeHashCode(Object o1, Object o2, Object o3) {
        int code1 = (o1 != null) ? o1.hashCode() : 0;
        int code2 = (o2 != null) ? o2.hashCode() : 0;
        int code3 = (o3 != null) ? o3.hashCode() : 0;
        return code1 ^ code2 ^ code3;
    }

    public static int compositeHashCode(Object o1, Object o2, Object o3, Object o4) {
        int code1 = (o1 != null) ? o1.hashCode() : 0;
        int code2 = (o2 != null) ? o2.hashCode() : 0;
        int code3 = (o3 != null) ? o3.hashCode() : 0;
        int code4 = (o4 != null) ? o4.hashCode() : 0;
        return code1 ^ code2 ^ code3 ^ code4;
    }

    /**
     * Concurrent first calls for one class may each build a factory; the later put replaces the
     * earlier one, and both produce the same text.
     */
    public static String toString(CoreObject coreObject) {
        Class<? extends CoreObject> coreObjectClass = coreObject.getClass();
        ToStringFactory toStringFactory = toStringFactories.get(coreObjectClass);
        if (toStringFactory == null) {
            toStringFactory = new ToStringFactory(coreObjectClass);
            toStringFactories.put(coreObjectClass, toStringFactory);
        }
        return toStringFactory.objectToString(coreObject);
    }

    private static class ToStringFactory {
        private final Class<? extends CoreObject> objectClass;
        private final Method getIdMethod;
        private final Map<String, Method> propertyMethods = new TreeMap<String, Method>();

        public ToStringFactory(Class<? extends CoreObject> objectClass) {
            this.objectClass = objectClass;
            try {
                getIdMethod = findIdMethod(objectClass);
                BeanInfo info = Introspector.getBeanInfo(objectClass);
                for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                    Method readMethod = pd.getReadMethod();
                    if (readMethod != null && readMethod.isAnnotationPresent(ToString.class)) {
                        propertyMethods.put(pd.getName(), readMethod);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("Object introspection failed", e);
            }
        }

        /**
         * getMethod finds public methods only, inherited ones included; a class without a public
         * getId prints no id part.
         */
        private Method findIdMethod(Class<? extends CoreObject> objectClass) {
            try {
                return objectClass.getMethod("getId");
            } catch (NoSuchMethodException e) {
                return null;
            }
        }

        /**
         * Builds text such as Order[id=5, amount=10, state=NEW]; without getId the text starts
         * with the separator, as in Order[, amount=10]. An object of an unrelated class raises
         * AssertionError.
         */
        public String objectToString(CoreObject coreObject) {
            if (!objectClass.isAssignableFrom(coreObject.getClass())) throw new AssertionError(objectClass);
            StringBuilder builder = new StringBuilder();
            if (getIdMethod != null) {
                builder.append("id=").append(invokePropertyRead(coreObject, getIdMethod));
            }
            for (Map.Entry<String, Method> entry : propertyMethods.entrySet()) {
                builder.append(", ");
                builder.append(entry.getKey());
                builder.append("=");
                builder.append(invokePropertyRead(coreObject, entry.getValue()));
            }
            return objectClass.getSimpleName() + "[" + builder.toString() + "]";
        }

        /**
         * A failing getter does not abort the output: the exception it threw is printed in place
         * of the value, and any other reflective failure prints that failure itself.
         */
        private Object invokePropertyRead(CoreObject coreObject, Method method) {
            Object value;
            try {
                value = method.invoke(coreObject);
            } catch (InvocationTargetException e) {
                value = e.getCause();
            } catch (Throwable e) {
                value = e;
            }
            return value;
        }
    }
}
