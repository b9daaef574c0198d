package com.valtano.transform.expr;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, for a rep, which elements' values and byte offsets must be recorded while a document is
 * read, because expressions evaluated during the read refer to them (an element reference in a
 * utility expression, getElemProp of a record's offset). The elements are keyed by their
 * identifying path; the values themselves are kept per run in an ElemValueManagerExecutionTime.
 */
public class ElemValueManager
{
    /**
     * True once any element's value is recorded, so readers can skip the lookup otherwise.
     */
    public boolean               _recordingAnyValue;

    /**
     * True once any element's offset is recorded.
     */
    public boolean               _recordingAnyOffset;

    /**
     * Element path to the rep's element passed in; a second request for the same path replaces the
     * earlier element.
     */
    protected Map<String, Object> _recordValues  = new HashMap<String, Object>();

    protected Map<String, Object> _recordOffsets = new HashMap<String, Object>();

    public ElemValueManager()
    {
    }

    /**
     * Asks for the value of the element at the path to be recorded.
     * 
     * @param elem
     *            the rep's element for the path, returned by isRecordingElemValue
     */
    public void recordElemValue(String elemPath, Object elem)
    {
        // The flag is set after the put and nothing here clears it or removes a path, so once true
        // it stays true for this manager.
        _recordValues.put(elemPath, elem);
        _recordingAnyValue = true;
    }

    /**
     * Asks for the offset of the element at the path to be recorded.
     */
    public void recordElemOffset(String elemPath, Object elem)
    {
        _recordOffsets.put(elemPath, elem);
        _recordingAnyOffset = true;
    }

    /**
     * @return the element given when its value was asked for, or null if it is not recorded
     */
    public Object isRecordingElemValue(String elemPath)
    {
        // A null elem passed to recordElemValue is stored but reads back here the same as a path
        // not recorded.
        return _recordValues.get(elemPath);
    }

    /**
     * @return the element given when its offset was asked for, or null if it is not recorded
     */
    public Object isRecordingElemOffset(String elemPath)
    {
        return _recordOffsets.get(elemPath);
    }

    /**
     * @return a new holder for the values and offsets recorded during one read
     */
    public ElemValueManagerExecutionTime getExecutionTime()
    {
        // A new holder on each call, so the values and offsets of one read never carry into the
        // next.
        return new ElemValueManagerExecutionTime(this);
    }
}
