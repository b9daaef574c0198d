/*
 * Holds the transform layer's counters as public long fields added to BaseCounters. reset clears
 * them, and toString prints them one per line, followed by the base counters. The static
 * initializer sets _class to this class. The static getters return BaseCounters.getCurrent() cast
 * to this type.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseCounters;

public class TransformCounters extends BaseCounters
{
    // Instance counters
    public long       _elemValidation;
    public long       _elemValidationGoodFailure;
    public long       _elemValidationGoodSuccess;
    public long       _elemReadOnlyMiss;
    public long       _elemExprValidation;
    public long       _elemCreation;
    public long       _mapElemCreation;
    public long       _structCreation;
    public long       _structModification;

    /**
     * Running totals, printed both through toMeg and as raw values.
     */
    public long       _cumStreamingMemory;
    public long       _cumStreamingCharacters;

    public long       _streamingExecutions;

    public long       _ioRuntimesInstalled;

    public long       _currentEditors;

    public long       _databaseDuplicateRow;

    /**
     * Runs when the class is initialised and assigns this class to _class.
     */
    static
    {
        _class = TransformCounters.class;
    }

    public static TransformCounters getCurrentTransformCounters()
    {
        // Throws ClassCastException if the current counters object is not a TransformCounters.
        return (TransformCounters) BaseCounters.getCurrent();
    }

    public void reset()
    {
        // The base counters are reset first, then each field declared in this class.
        super.reset();
        _elemValidation = 0;
        _elemValidationGoodFailure = 0;
        _elemValidationGoodSuccess = 0;
        _elemReadOnlyMiss = 0;
        _elemExprValidation = 0;
        _elemCreation = 0;
        _mapElemCreation = 0;
        _structCreation = 0;
        _structModification = 0;

        _cumStreamingMemory = 0;
        _cumStreamingCharacters = 0;

        _streamingExecutions = 0;

        _ioRuntimesInstalled = 0;

        _currentEditors = 0;

        _databaseDuplicateRow = 0;
    }

    public String toString()
    {
        // Each line is a label and value ending with a newline; the base class text comes last.
        StringBuffer sb = new StringBuffer();
        sb.append("Elem Validation: " + _elemValidation);
        sb.append("\n");
        sb.append("Elem Validation good failure: " + _elemValidationGoodFailure);
        sb.append("\n");
        sb.append("Elem Validation good success: " + _elemValidationGoodSuccess);
        sb.append("\n");
        sb.append("Elem Expr tree validation: " + _elemExprValidation);
        sb.append("\n");
        sb.append("Elem Read only miss: " + _elemReadOnlyMiss);
        sb.append("\n");
        sb.append("Elem creation: " + _elemCreation);
        sb.append("\n");
        sb.append("MapElem creation: " + _mapElemCreation);
        sb.append("\n");
        sb.append("Struct creation: " + _structCreation);
        sb.append("\n");
        sb.append("Struct modification: " + _structModification);
        sb.append("\n");
        sb.append("Current editors: " + _currentEditors);
        sb.append("\n");
        sb.append("Database duplicate rows: " + _databaseDuplicateRow);
        sb.append("\n");

        sb.append("Streaming memory: " + toMeg(_cumStreamingMemory) + " ("
            + _cumStreamingMemory + ")");
        sb.append("\n");
        sb.append("Streaming characters: " + toMeg(_cumStreamingCharacters)
            + " (" + _cumStreamingCharacters + ")");
        sb.append("\n");
        sb.append("Streaming executions: " + _streamingExecutions);
        sb.append("\n");
        sb.append(super.toString());
        return sb.toString();
    }

    /**
     * Hides BaseCounters.getCurrent for calls made through this class and returns the same object
     * typed as TransformCounters.
     */
    public static BaseCounters getCurrent()
    {
        return getCurrentTransformCounters();
    }
}
