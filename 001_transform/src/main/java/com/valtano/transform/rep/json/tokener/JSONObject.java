package com.valtano.transform.rep.json.tokener;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: names mapped to values, kept in the order of the text.
 */
public class JSONObject
{
    /**
     * The JSON null value. It equals null and itself.
     */
    public static final Object NULL = new Object()
                                    {
                                        @Override
                                        public boolean equals(Object o)
                                        {
                                            // JSONObject.NULL.equals(x) is true for both a Java
                                            // null and the JSON null. Other objects do not equal
                                            // NULL.
                                            return o == null || o == this;
                                        }

                                        @Override
                                        public int hashCode()
                                        {
                                            return 0;
                                        }

                                        @Override
                                        public String toString()
                                        {
                                            return "null";
                                        }
                                    };

    private final Map<String, Object> _map = new LinkedHashMap<String, Object>();

    public JSONObject()
    {
    }

    /**
     * Reads an object from the tokener, from its '{' to its '}'.
     *
     * @throws JSONException for a syntax error or a name given twice
     */
    public JSONObject(JSONTokener x)
    {
        x.nextClean('{');
        while (true) {
            char c = x.nextClean();
            switch (c) {
            // nextClean gives 0 at the end of the text, so an object without its '}' stops here.
            case 0:
                throw x.syntaxError("A JSON object must end with '}'");
            case '}':
                return;
            default:
                x.back();
                // The name is read as any value and turned into text, so unquoted names are
                // accepted: {a:1} has name "a", and {1:2} has name "1".
                String key = x.nextValue().toString();
                x.nextClean(':');
                // A name given twice is an error; a later value never replaces an earlier one.
                if (_map.containsKey(key)) {
                    throw x.syntaxError("Duplicate key \"" + key + "\"");
                }
                _map.put(key, x.nextValue());
            }
            c = x.nextClean();
            switch (c) {
            case ',':
                // A comma just before '}' ends the object: {"a":1,} has one name.
                if (x.nextClean() == '}') {
                    return;
                }
                x.back();
                break;
            case '}':
                return;
            default:
                throw x.syntaxError("Expected a ',' or '}'");
            }
        }
    }

    /**
     * @return the value of the name
     * @throws JSONException if the object has no such name
     */
    public Object get(String key)
    {
        if (!_map.containsKey(key)) {
            throw new JSONException("JSONObject[\"" + key + "\"] not found.");
        }
        return _map.get(key);
    }

    /**
     * @return the value of the name, or null
     */
    public Object opt(String key)
    {
        // A JSON null gives NULL; Java null only when the name is missing.
        return _map.get(key);
    }

    public boolean has(String key)
    {
        return _map.containsKey(key);
    }

    /**
     * Sets a name's value (a null value removes the name).
     */
    public JSONObject put(String key, Object value)
    {
        // Because null removes the name, a name with a JSON null value must be given NULL.
        if (value == null) {
            _map.remove(key);
        } else {
            _map.put(key, value);
        }
        return this;
    }

    /**
     * @return the names, in the order of the text
     */
    public Iterator<String> keys()
    {
        return _map.keySet().iterator();
    }

    public int length()
    {
        return _map.size();
    }

    /**
     * Turns the text of an unquoted value into its value: true and false into Boolean, null
     * into {@link #NULL}, an integer into Integer (or Long when too big), a number with a
     * fraction or exponent into Double. Any other text is returned as it is.
     */
    public static Object stringToValue(String string)
    {
        if (string.length() == 0) {
            return string;
        }
        // The case is ignored, so "TRUE" and "Null" are read the same as true and null.
        if (string.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (string.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        if (string.equalsIgnoreCase("null")) {
            return NULL;
        }
        char first = string.charAt(0);
        // Only text starting with a digit or '-' is tried as a number, so "+1" and ".5" stay text.
        if ((first >= '0' && first <= '9') || first == '-') {
            try {
                if (string.indexOf('.') >= 0 || string.indexOf('e') >= 0
                    || string.indexOf('E') >= 0) {
                    Double d = Double.valueOf(string);
                    // Values too large for a double, such as "1e999", become infinite and are
                    // returned as text.
                    if (!d.isInfinite() && !d.isNaN()) {
                        return d;
                    }
                } else {
                    // Text outside the long range or with other characters, such as "12abc",
                    // throws here and stays text.
                    Long l = Long.valueOf(string);
                    // For example, "42" becomes Integer 42 and "3000000000" becomes Long.
                    if (l.longValue() == l.intValue()) {
                        return Integer.valueOf(l.intValue());
                    }
                    return l;
                }
            } catch (NumberFormatException e) {
                // Not a number: the text itself
            }
        }
        return string;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : _map.entrySet()) {
            // A length above 1 means an entry already follows the "{".
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(quote(e.getKey())).append(':').append(valueToString(e.getValue()));
        }
        return sb.append('}').toString();
    }

    static String valueToString(Object value)
    {
        if (value instanceof String) {
            return quote((String)value);
        }
        // Numbers, booleans, NULL and nested objects and arrays are written through their
        // toString. A Java null also gives "null".
        return String.valueOf(value);
    }

    public static String quote(String s)
    {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
            case '\\':
                sb.append('\\').append(c);
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            default:
                if (c < ' ') {
                    sb.append(String.format("\\u%04x", (int)c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.append('"').toString();
    }
}
