package com.valtano.base;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Helpers for the bean property descriptors that describe the properties of nodes
 */
public class PropertySupport
{
    /**
     * A descriptor of the property of the class, read and written through getName/isName and
     * setName; a property with only a getter is read-only.
     * 
     * @param attributes
     *            pairs of a name and a value: "displayName" and "shortDescription" set those of
     *            the descriptor, any other name is set as a named attribute (e.g.
     *            "enumerationValues", "transient", "hidden")
     */
    public static PropertyDescriptor createPropertyDescriptor(Class cls, String name,
        Object[] attributes)
    {
        PropertyDescriptor pd;
        String cap = capitalize(name);
        try
        {
            // Standard introspection needs a getter or isName together with setName. Without a
            // setter it fails, and the property is made read-only below.
            pd = new PropertyDescriptor(name, cls);
        }
        catch (IntrospectionException ex)
        {
            try
            {
                // The write method name is null, so there is no setter. If the chosen getter does
                // not exist, this throws too and ends as IllegalArgumentException.
                pd = new PropertyDescriptor(name, cls, findGetterName(cls, cap), null);
            }
            catch (IntrospectionException ex1)
            {
                throw new IllegalArgumentException("No property " + name + " on " + cls.getName(),
                    ex1);
            }
        }
        if (attributes != null)
        {
            // Attributes go in pairs; an odd last element is ignored. The names must be Strings.
            for (int i = 0; i + 1 < attributes.length; i += 2)
            {
                String attr = (String)attributes[i];
                Object value = attributes[i + 1];
                if (attr.equals("displayName"))
                    pd.setDisplayName((String)value);
                else if (attr.equals("shortDescription"))
                    pd.setShortDescription((String)value);
                else
                    pd.setValue(attr, value);
            }
        }
        return pd;
    }

    protected static String findGetterName(Class cls, String cap)
    {
        try
        {
            // getMethod finds only public methods, inherited ones included. The "get" name is not
            // checked here.
            cls.getMethod("is" + cap);
            return "is" + cap;
        }
        catch (NoSuchMethodException ex)
        {
            return "get" + cap;
        }
    }

    /**
     * Both arrays in one, the first one's descriptors first; a null array counts as empty
     */
    public static PropertyDescriptor[] combinePds(PropertyDescriptor[] first,
        PropertyDescriptor[] second)
    {
        // The other array is returned itself, not a copy; two nulls give null.
        if (first == null)
            return second;
        if (second == null)
            return first;
        PropertyDescriptor[] result = new PropertyDescriptor[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * The name with its first character in upper case
     */
    public static String capitalize(String name)
    {
        if (name == null || name.length() == 0)
            return name;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * The name given to the value in a list of pairs of a name and an Integer value (as used for
     * enumerated properties); the value as a string if it is not in the list
     */
    public static String findStringFromIntValue(int value, Object[] namesAndValues)
    {
        // The first matching pair wins, and any Number is compared by intValue. With {"Low", 1,
        // "High", 2}, 2 gives "High" and 5 gives "5".
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
        {
            Object v = namesAndValues[i + 1];
            if (v instanceof Number && ((Number)v).intValue() == value)
                return (String)namesAndValues[i];
        }
        return Integer.toString(value);
    }

    /**
     * The value in a list of pairs of a name and an Integer value for the name; -1 if the name
     * is not in the list
     */
    public static int findIntValueFromString(String name, Object[] namesAndValues)
    {
        // A null name matches nothing. The -1 for a missing name cannot be told apart from a real
        // value of -1.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
        {
            if (namesAndValues[i].equals(name))
                return ((Number)namesAndValues[i + 1]).intValue();
        }
        return -1;
    }

    /**
     * A string converted to the type of a property: numbers, booleans, characters and strings
     */
    public static Object valueFromString(String value, Class type)
    {
        // A null string gives null whatever the type, even for primitive types.
        if (value == null || type == String.class || type == Object.class)
            return value;
        // Numbers are trimmed and throw NumberFormatException on bad text. Boolean.valueOf never
        // throws: only "true", ignoring case, gives true.
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(value.trim());
        if (type == long.class || type == Long.class)
            return Long.valueOf(value.trim());
        if (type == short.class || type == Short.class)
            return Short.valueOf(value.trim());
        if (type == byte.class || type == Byte.class)
            return Byte.valueOf(value.trim());
        if (type == double.class || type == Double.class)
            return Double.valueOf(value.trim());
        if (type == float.class || type == Float.class)
            return Float.valueOf(value.trim());
        if (type == boolean.class || type == Boolean.class)
            return Boolean.valueOf(value.trim());
        // Characters are not trimmed: the first character is taken, and "" gives '\0'.
        if (type == char.class || type == Character.class)
            return value.length() == 0 ? Character.valueOf('\0') : Character.valueOf(value.charAt(0));
        throw new IllegalArgumentException("Can not convert \"" + value + "\" to "
            + type.getName());
    }
}
