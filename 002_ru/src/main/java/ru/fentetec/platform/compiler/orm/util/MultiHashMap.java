package ru.fentetec.platform.compiler.orm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * MultiMap on a HashMap: each key holds an ArrayList of values. put adds the value to the key's
 * list and get returns that list (or null). values() returns every value of every list.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MultiHashMap extends HashMap implements MultiMap {

    private static final long serialVersionUID = 1L;

    public MultiHashMap() {
        super();
    }

    @Override
    public Object put(Object key, Object value) {
        List list = (List) super.get(key);
        if (list == null) {
            list = new ArrayList();
            super.put(key, list);
        }
        list.add(value);
        // Returns the value just added, not the previous mapping as HashMap.put does.
        return value;
    }

    @Override
    public Object removeObject(Object key, Object value) {
        List list = (List) super.get(key);
        if (list == null || !list.remove(value)) {
            return null;
        }
        if (list.isEmpty()) {
            // An empty list is removed with its key, so containsKey and size() count only keys
            // that still hold values.
            super.remove(key);
        }
        return value;
    }

    @Override
    public boolean containsValue(Object value) {
        // super.values() yields the lists, so the search looks inside each list.
        for (Object list : super.values()) {
            if (((List) list).contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Number of values under the key, 0 when absent.
     */
    public int size(Object key) {
        List list = (List) super.get(key);
        return list == null ? 0 : list.size();
    }

    @Override
    public Collection values() {
        // A new copy on each call, so changes to it do not reach the map; its size is the total
        // count of values.
        List all = new ArrayList();
        for (Object list : super.values()) {
            all.addAll((List) list);
        }
        return all;
    }
}
