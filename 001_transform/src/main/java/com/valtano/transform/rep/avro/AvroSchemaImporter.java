/*
 * Imports an Avro schema into the struct node that is the import target. init creates an error
 * reporter over the execution status, so init must run before doImportSubclass. doImportSubclass
 * then passes the runtime, the container, the created-node action and that reporter to an
 * AvroSchemaTranslator and translates the input source. If the struct node is present, its root
 * element becomes the row element, the node is marked modified, and it is queued for a deferred
 * GUI update.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.rep.StructImportErrorReporter;
import com.valtano.transform.rep.StructWriterErrorReportImpl;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Imports an Avro schema into a struct node.
 */
public class AvroSchemaImporter extends Importer
{
    private static final Log _log = LoggerSupport.makeLogger();

    private StructImportErrorReporter _errorReporter;

    @Override
    public void init()
    {
        super.init();
        // The reporter wraps whatever execution status exists when init runs, and translation
        // errors are written there.
        _errorReporter = new StructWriterErrorReportImpl(
            getExecutionStatusInternal());
    }

    @Override
    public void doImportSubclass(IProgressMonitor pm) throws Exception
    {
        // The reporter writes into this status, so importing without one goes to Util.impossible
        // rather than running.
        if (getExecutionStatusInternal() == null)
            Util.impossible(
                getImporterName() + " requires an execution status to report results");

        if (_log.isDebugEnabled())
            _log.debug(getImporterName() + " started");

        // The import target must be a StructNode, or this cast throws ClassCastException.
        StructNode structNode = (StructNode) _importReposNode;

        AvroSchemaTranslator translator = new AvroSchemaTranslator(
            getEditorApi().getRuntime(),
            getContainerResource(), 
            _createdNodeDirAction,
            _errorReporter);

        // The translator fills the passed struct node in place, so its return value is not needed
        // here.
        translator.translate(structNode, _inputSource);

        if (structNode != null)
        {
            // The root element is used as the row element
            structNode.setRowElem(structNode.getRootElem());
            structNode.modified(0);
            addDeferredGuiUpdate(structNode);
        }

        if (_log.isDebugEnabled())
        {
            _log.debug(getImporterName() + " ended");
        }
    }

    private String getImporterName()
    {
        return getClass().getSimpleName();
    }

    @Override
    public void setDirPath(String dirPath)
    {
        // The directory path is routed to the struct-specific setup.
        setupStructDirPath(dirPath);
    }


}
