/*
 * Records XSLT and XQuery transformer diagnostics that arrive through the JAXP ErrorListener
 * callbacks as status items on the execution context. Each item carries the error number given to
 * the constructor and a severity that depends on which callback fired. On a standard map runtime,
 * the first item reported also carries the text in _errorMessage, formatted by
 * Util.lineNumberString. A fatal error that wraps a SAX cancellation adds no item.
 */
package com.valtano.transform.runtime;

import com.valtano.base.SAXCanceledException;
import com.valtano.util.Util;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapOrStructRuntime;

public class ResultsErrorListener implements ErrorListener {

    public MapOrStructRuntime _runtime;

    public MapExecutionContextInternal _ec;

    public String _errorMessage;

    public int _errorNumber;

    public ResultsErrorListener(MapExecutionContextInternal ec,
            MapOrStructRuntime runtime, int errorNumber, String errorMessage) {
        _ec = ec;
        _runtime = runtime;
        _errorNumber = errorNumber;
        _errorMessage = errorMessage;
    }

    /**
     * Records one item. The exception is stored together with its locator, so the item can point
     * to where the problem arose.
     */
    protected void handleError(TransformerException e, int severity) {

        // Report the query text once for a standard runtime
        String queryText = null;
        if (_runtime instanceof StandardMapRuntimeImpl) {
            StandardMapRuntimeImpl sMapRuntime = (StandardMapRuntimeImpl) _runtime;
            // The flag is kept on the runtime, not on this listener, and nothing here resets it.
            // So among all listeners sharing that runtime, only the first item gets the query
            // text; later items get null.
            if (!sMapRuntime.isQueryTextReported()) {
                queryText = Util.lineNumberString(_errorMessage);
                sMapRuntime.setQueryTextReported(true);
            }
        }
        StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(
                severity, _errorNumber, e, queryText);

        re.setSourceLocator(e.getLocator());
    }

    @Override
    public void error(TransformerException e)
            throws TransformerException {
        // Neither error nor warning rethrows, so the transformer decides whether to go on.
        handleError(e, IStatus.ERROR);
    }

    @Override
    public void warning(TransformerException e)
            throws TransformerException {
        handleError(e, IStatus.WARNING);
    }

    @Override
    public void fatalError(TransformerException e)
            throws TransformerException {

        // A cancellation is thrown to stop processing after the first error, whose message has
        // already been reported. Returning normally avoids a duplicate item.
        if (e.getException() instanceof SAXCanceledException) {
            // THE GREAT SAX TRICK...simply to shutoff processing on the first
            // error
            // NO err item added since the message has already gone out
            return;
        }
        handleError(e, ExecutionStatus.FATAL);
    }
}
