package com.valtano.transform.rep;

import com.valtano.base.BaseNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemImpl;

import org.eclipse.core.runtime.IStatus;

/**
 * Reports the problems of a struct import as items of the importer's execution status.
 */
public class StructWriterErrorReportImpl implements StructImportErrorReporter
    {

    private final ExecutionStatusInternal _executionStatus;

    private boolean _errorReported;

    public StructWriterErrorReportImpl(ExecutionStatusInternal executionStatus)
        {
        _executionStatus = executionStatus;
        }

    @Override
    public void error(int code, String text)
        {
        error(code, text, null);
        }

    @Override
    public void error(int code, String text, Throwable exception)
        {
        _errorReported = true;
        StatusItemImpl item = _executionStatus.addItem(IStatus.ERROR, code, 0, exception);
        item.setText(text);
        }

    @Override
    public void warn(BaseNode elemNode, String elemName, int code)
        {
        StatusItemImpl item = _executionStatus.addItem(IStatus.WARNING, code);
        item.setupElemError(elemNode, elemName);
        }

    @Override
    public boolean errorReported()
        {
        return _errorReported;
        }

    }
