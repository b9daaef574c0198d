package com.valtano.transform.rep.json.tokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JSON array: an ordered list of values.
 */
public class JSONArray
{
    private final List<Object> _list = new ArrayList<Object>();

    public JSONArray()
    {
    }

    /**
     * Reads an array from the tokener, from its '[' to its ']'. An element left out between
     * commas is {@link JSONObject#NULL}.
     *
     * @throws JSONException for a syntax error
     */
    public JSONArray(JSONTokener x)
    {
        x.nextClean('[');
        // An empty array "[]" ends here with no elements.
        if (x.nextClean() == ']') {
            return;
        }
        x.back();
        while (true) {
            // A comma where a value should be means the value was left out. back() leaves the
            // comma for the separator check below, so "[1,,2]" gives 1, NULL, 2.
            if (x.nextClean() == ',') {
                x.back();
                _list.add(JSONObject.NULL);
            } else {
                x.back();
                _list.add(x.nextValue());
            }
            char c = x.nextClean();
            switch (c) {
            case ',':
                // A comma just before ']' ends the array without adding an element: "[1,2,]" has
                // two elements, not three.
                if (x.nextClean() == ']') {
                    return;
                }
                x.back();
                break;
            case ']':
                return;
            default:
                throw x.syntaxError("Expected a ',' or ']'");
            }
        }
    }

    /**
     * @throws JSONException if the index is out of range
     */
    public Object get(int index)
    {
        if (index < 0 || index >= _list.size()) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return _list.get(index);
    }

    public int length()
    {
        return _list.size();
    }

    public JSONArray put(Object value)
    {
        _list.add(value);
        return this;
    }

    /**
     * Gives one element that stands for all the elements of the array, to describe its type.
     * JSON nulls are left out. When all the other elements are objects, the result is one object
     * holding every name found in any of them (with the first value that is not null); when all
     * are arrays, one array holding all their elements; when all are simple values of one kind
     * (string, boolean, or number of one class), the first of them.
     *
     * @return the element, or null when the array is empty, has only nulls or mixes kinds
     */
    public Object getTypicalElement()
    {
        Object typical = null;
        for (Object elem : _list) {
            if (JSONObject.NULL.equals(elem)) {
                continue;
            }
            // With only one element that is not null, that element itself is returned, not a
            // merged copy.
            if (typical == null) {
                typical = elem;
                continue;
            }
            // Classes are compared exactly, so Integer and Long count as different kinds: [1,
            // 10000000000] gives null.
            if (typical.getClass() != elem.getClass()) {
                return null;
            }
            if (elem instanceof JSONObject) {
                typical = mergeObjects((JSONObject)typical, (JSONObject)elem);
            } else if (elem instanceof JSONArray) {
                typical = mergeArrays((JSONArray)typical, (JSONArray)elem);
            }
        }
        return typical;
    }

    private static JSONObject mergeObjects(JSONObject a, JSONObject b)
    {
        JSONObject merged = new JSONObject();
        for (Iterator<String> it = a.keys(); it.hasNext();) {
            String key = it.next();
            merged.put(key, a.get(key));
        }
        for (Iterator<String> it = b.keys(); it.hasNext();) {
            String key = it.next();
            Object value = b.get(key);
            // A name already holding NULL takes b's value; otherwise a's value stays. Names found
            // only in b go after a's names.
            if (!merged.has(key) || JSONObject.NULL.equals(merged.get(key))) {
                merged.put(key, value);
            }
        }
        return merged;
    }

    private static JSONArray mergeArrays(JSONArray a, JSONArray b)
    {
        JSONArray merged = new JSONArray();
        // The elements themselves are shared with a and b, not copied.
        merged._list.addAll(a._list);
        merged._list.addAll(b._list);
        return merged;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < _list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(JSONObject.valueToString(_list.get(i)));
        }
        return sb.append(']').toString();
    }
}
