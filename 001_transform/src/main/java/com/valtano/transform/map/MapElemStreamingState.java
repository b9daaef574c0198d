package com.valtano.transform.map;

import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The streaming state kept for a specific runtime map.
 */
public class MapElemStreamingState {
    private static final Log _log = LoggerSupport.makeLogger();

    // Reference types.
    // We keep separate counts (and everything associated with those
    // counts) for data refs and node refs.
    public static final int DATA_REF = 0;
    /**
     * LAST_REF is the highest ref type index. Every per-type array is sized LAST_REF + 1, so a new
     * ref type must raise LAST_REF.
     */
    public static final int NODE_REF = 1;
    public static final int LAST_REF = NODE_REF;

    /**
     * The count of how many references there are for this output map elem.
     */
    protected int[] _inputRefCount;

    /**
     * How many of this reference have been processed during this execution.
     */
    protected int[] _currentInputRefs;

    /**
     * Runtime output element references, one list per expression type.
     */
    protected List[] _runtimeOutputElems
        = new ArrayList[9];

    /**
     * Bumped on every updateRuntimeOutputRef call across all expression and ref types, so it
     * equals the sum of all ref counts unless set directly.
     */
    protected int _runtimeOutputElemsTotal;

    /**
     * Set if the iterator for output has already been done.
     */
    protected boolean _outputIterOk;

    /**
     * Used to remember the data associated with this flow.
     */
    protected Object _inputData;

    /**
     * The start offset where the inputData applies to.
     */
    protected int _inputStart;

    /**
     * The length of the area where the inputData applies to.
     */
    protected int _inputLength;

    protected int[] _previousInputRefs;

    public MapElemStreamingState() {
        // All three arrays are indexed by DATA_REF or NODE_REF. Any other refType throws
        // ArrayIndexOutOfBoundsException.
        _inputRefCount = new int[LAST_REF + 1];
        _currentInputRefs = new int[LAST_REF + 1];
        _previousInputRefs = new int[LAST_REF + 1];
    }

    /**
     * Resets the input ref count of each reference type to 0.
     */
    public void validate() {
        // Only the input ref counts are zeroed. Current and previous counts, input data and output
        // lists keep their values.
        for (int j = 0; j <= LAST_REF; j++) {
            setInputRefCount(0, j);
        }
    }

    /**
     * Update the list of data and node references for a certain output map element.
     * If nothing exists, create.
     */
    public void updateRuntimeOutputRef(MapElemNode outputElem, int exprType, int refType) {
        if (_log.isDebugEnabled()) {
            _log.debug("updateRuntimeOutputRef: " + this + " output: " + outputElem);
        }

        // Rejects null before any list is created or changed, so no entry ever holds a null output
        // elem.
        if (outputElem == null) {
            throw new NullPointerException();
        }

        // Create the list for this expression type if needed
        if (_runtimeOutputElems[exprType] == null) {
            // exprType must lie in 0..8 because _runtimeOutputElems has nine slots. Lists are
            // created lazily, so unused types stay null.
            _runtimeOutputElems[exprType] = new ArrayList<MapElemOutputRefImpl>();
        }

        // Look for the output map element in question
        int len = _runtimeOutputElems[exprType].size();
        for (int i = 0; i < len; i++) {
            MapElemOutputRefImpl ref = (MapElemOutputRefImpl) _runtimeOutputElems[exprType].get(i);
            // Matches by identity, not equals. The same output elem with a different refType gets
            // its own entry.
            if (ref._outputElem == outputElem && ref._refType == refType) {
                // Found it, update the count
                _runtimeOutputElemsTotal++;
                ref._count++;
                if (_log.isDebugEnabled()) {
                    _log.debug("new ref count: " + ref._count);
                }
                return;
            }
        }

        // Didn't find it, add it
        MapElemOutputRefImpl ref = new MapElemOutputRefImpl();
        ref._outputElem = outputElem;
        ref._refType = refType;
        // A new entry starts at 1 and the total is bumped in both branches. For example, three
        // calls with the same elem and refType give one entry with count 3 and add 3 to the total.
        ref._count = 1;
        _runtimeOutputElems[exprType].add(ref);
        _runtimeOutputElemsTotal++;
        _log.debug("added new");
    }

    /**
     * @return Returns the runtimeOutputElems.
     */
    public List getRuntimeOutputElems(int index) {
        // Returns null for an expression type that has never been updated.
        return _runtimeOutputElems[index];
    }

    /**
     * @param theRuntimeOutputElems The runtimeOutputElems to set.
     */
    public void setRuntimeOutputElems(List theRuntimeOutputElems, int index) {
        // _runtimeOutputElemsTotal is left unchanged when a list is replaced.
        _runtimeOutputElems[index] = theRuntimeOutputElems;
    }

    /**
     * @return Returns the outputElemsTotal.
     */
    public int getRuntimeOutputElemsTotal() {
        return _runtimeOutputElemsTotal;
    }

    /**
     * @param outputElemsTotal The outputElemsTotal to set.
     */
    public void setRuntimeOutputElemsTotal(int outputElemsTotal) {
        _runtimeOutputElemsTotal = outputElemsTotal;
    }

    public int getInputRefCount(int refType) {
        return _inputRefCount[refType];
    }

    public void setInputRefCount(int newInputRefCount, int refType) {
        _inputRefCount[refType] = newInputRefCount;
    }

    public void incrementInputRefCount(int refType) {
        _inputRefCount[refType]++;
    }

    /**
     * @return Returns the currentInputRefs.
     */
    public int getCurrentInputRefs(int refType) {
        return _currentInputRefs[refType];
    }

    public void setCurrentInputRefs(int currentInputRefs, int refType) {
        _currentInputRefs[refType] = currentInputRefs;
    }

    public void incrementCurrentRefs(int refType) {
        _currentInputRefs[refType]++;
    }

    /**
     * @return Returns the previousInputRefs.
     */
    public int getPreviousInputRefs(int refType) {
        return _previousInputRefs[refType];
    }

    public void setPreviousInputRefs(int previousInputRefs, int refType) {
        _previousInputRefs[refType] = previousInputRefs;
    }

    /**
     * @return Returns the inputData.
     */
    public Object getInputData() {
        return _inputData;
    }

    /**
     * @param inputData The inputData to set.
     */
    public void setInputData(Object inputData) {
        _inputData = inputData;
    }

    /**
     * @return Returns the inputLength.
     */
    public int getInputLength() {
        return _inputLength;
    }

    /**
     * @param inputLength The inputLength to set.
     */
    public void setInputLength(int inputLength) {
        _inputLength = inputLength;
    }

    /**
     * @return Returns the inputStart.
     */
    public int getInputStart() {
        return _inputStart;
    }

    /**
     * @param inputStart The inputStart to set.
     */
    public void setInputStart(int inputStart) {
        _inputStart = inputStart;
    }

    /**
     * @return Returns the outputIterOk.
     */
    public boolean isOutputIterOk() {
        return _outputIterOk;
    }

    /**
     * @param outputIterOk The outputIterOk to set.
     */
    public void setOutputIterOk(boolean outputIterOk) {
        _outputIterOk = outputIterOk;
    }
}
