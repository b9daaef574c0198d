package com.valtano.transform.rep;

import com.valtano.base.BaseNode;

/**
 * Where the importers that build structs (Avro schema, SAP IDocs) report their problems.
 * The codes are the status item codes (see StatusItemImpl.codeToString).
 */
public interface StructImportErrorReporter
    {

    /**
     * Reports an error with the given text.
     */
    public void error(int code, String text);

    /**
     * Reports an error with the given text and the exception that caused it (may be null).
     */
    public void error(int code, String text, Throwable exception);

    /**
     * Reports a warning on an element of the struct being built; elemName names it when the node
     * can not be shown.
     */
    public void warn(BaseNode elemNode, String elemName, int code);

    /**
     * True once an error (not a warning) has been reported.
     */
    public boolean errorReported();

    }
