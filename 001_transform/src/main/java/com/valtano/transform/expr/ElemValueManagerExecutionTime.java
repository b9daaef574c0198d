package com.valtano.transform.expr;

import com.valtano.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages run time values for ElemValueManager. This contains state that is
 * used at execution time.
 */
public class ElemValueManagerExecutionTime
{
    /**
     * Values are keyed by elem path. A later put for the same path replaces the earlier value.
     */
    protected Map<String, Object> _values;

    protected Map<String, Long> _offsets;

    protected ElemValueManager _elemValueManager;

    public ElemValueManagerExecutionTime(ElemValueManager elemValueManager)
    {
        _values = new HashMap<String, Object>();
        _offsets = new HashMap<String, Long>();
    }

    public void putElemValue(String elemPath, Object value) {
        _values.put(elemPath, value);
    }

    public void putElemOffset(String elemPath, long offset) {
        _offsets.put(elemPath, offset);
    }

    public Object getElemValue(int type, String elemPath) {

        // Only type 2 is read from the values map. Any other type goes to Util.impossible, and
        // null is returned only if that call returns.
        switch (type) {
            case 2:
                return _values.get(elemPath);
        }

        Util.impossible("Data type not implemented: " + type);
        return null;
    }

    /**
     * Returns the offset recorded for the given elem path, or -1 if there is
     * none.
     */
    public long getElemOffset(String elemPath) {
        // The containsKey check comes first because unboxing the null Long that get returns for a
        // missing path would throw NullPointerException.
        if (_offsets.containsKey(elemPath)) {
            return _offsets.get(elemPath);
        }
        return -1;
    }

}
