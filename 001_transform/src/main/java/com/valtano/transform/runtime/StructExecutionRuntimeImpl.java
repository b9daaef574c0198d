/*
 * Runs a struct by itself, using SAX input and output around the shared adaptor. validateInternal
 * runs once, under the engine lock. It checks the structure, records whether the root element
 * needs an I/O expression input, and builds the I/O runtimes, including read runtimes for the root
 * element and the namespace containers of the struct's XML rep. runStruct then puts a SAXSource
 * read by a MapInputReader and a SAXResult over a MapOutputContentHandler on the context and
 * passes the input to the adaptor. Failures during that setup are recorded in the context's
 * execution status instead of being thrown.
 */
package com.valtano.transform.runtime;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;

public class StructExecutionRuntimeImpl extends MapOrStructRuntimeImpl implements
        MapOrStructRuntimeInternal
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * The struct being run. The constructor also makes it the document reference holder.
     */
    protected StructNode      _structNode;

    // The element we are running at
    protected ElemNode        _runElem;

    public StructExecutionRuntimeImpl(RuntimeEngineInternal runtime,
            StructNode structNode)
    {
        super(runtime);
        _structNode = structNode;
        // This is a struct, it has its own self
        _docRefHolder = _structNode;
    }

    @Override
    public String getName()
    {
        return _structNode.getName();
    }

    /**
     * Adds read runtimes rooted at the struct's root element to the base I/O runtimes, then
     * registers each namespace container of the struct's XML rep for this run.
     */
    @Override
    protected void createIoRuntimes(
            MapExecutionContextInternal currentExecutionContext,
            RepRuntime inputRepRuntime, RepRuntime outputRepRuntime)
    {
        super.createIoRuntimes(currentExecutionContext, inputRepRuntime,
                outputRepRuntime);
        createIoReadRuntimes(currentExecutionContext, _structNode.getRootElem(),
                inputRepRuntime, null);

        // Add the namespace containers into the table for this run
        RepRuntime xmlRuntimeWithContainers = _structNode.getXmlRepRuntime(null);
        // With no XML rep, or a rep without containers, there is nothing more to register, and the
        // read runtimes above already exist.
        if (xmlRuntimeWithContainers == null
                || xmlRuntimeWithContainers.getNamespaceContainers() == null)
        {
            return;
        }

        for (NamespaceContainerNode nsCont : xmlRuntimeWithContainers.getNamespaceContainers())
        {
            addNamespaceContainer(nsCont, true);
        }

    }

    @Override
    protected void validateInternal(
            MapExecutionContextInternal currentExecutionContext)
    {
        // After one successful validation, later calls return at once.
        if (_validated)
        {
            return;
        }
        try
        {
            // The lock is released in the outer finally, so it is freed even if structure
            // validation or runtime creation throws.
            _runtime.lock();

            // Validate structure
            _structNode.validate(currentExecutionContext
                    .getExecutionStatusInternal());

            // If the struct has no root element, _needsRootIoExprInput keeps its earlier value.
            if (_structNode.getRootElem() != null)
            {
                _needsRootIoExprInput = _structNode.isNeedsRootIoExpr(_structNode
                        .getRootElem());
            }

            try
            {
                // The conditional validation allowance covers only runtime creation and is closed
                // in finally. _validated is set only when createIoRuntimes returns normally, so a
                // failed attempt runs again on the next call.
                ElemNode.startCondValidateAllow();
                createIoRuntimes(currentExecutionContext, null, null);
                _validated = true;
            }
            finally
            {
                ElemNode.endCondValidateAllow();
            }
        }
        finally
        {
            _runtime.unlock();
        }
    }

    @Override
    public ExecutionStatus runStruct(final MapExecutionContext context)
            throws Exception
    {
        // A context from another implementation fails here with ClassCastException.
        final MapExecutionContextInternal ec = (MapExecutionContextInternal) context;

        _runtime.runSansEditor(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The reader is attached after MapInputReader is built, because the reader
                    // itself takes this source.
                    SAXSource maps = new SAXSource();

                    MapInputReader mapInputReader = new MapInputReader(ec,
                            StructExecutionRuntimeImpl.this, maps);

                    maps.setXMLReader(mapInputReader);

                    ec.setAdaptorSource(maps);

                    ec.setAdaptorResult(new SAXResult(new MapOutputContentHandler(
                            ec, StructExecutionRuntimeImpl.this)));

                    // The adaptor source and result must both be on the context before storeInput
                    // runs.
                    _adaptor.storeInput(ec, _queryCompileContext, null);
                }
                catch (Exception ex)
                {
                    // Records a FATAL item with code 202. The compile context text, passed through
                    // Util.lineNumberString, is attached only when a compile context exists.
                    String str = null;
                    if (_queryCompileContext != null)
                    {
                        str = Util.lineNumberString(_queryCompileContext
                                .toString());
                    }
                    ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 202, ex, str);
                }
            }
        }, ec);

        // The returned status includes any item added in the catch above.
        return ec.getExecutionStatusInternal();
    }
}
