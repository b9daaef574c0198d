/*
 * Reads IDoc type metadata from the import's input source and builds struct nodes from it through
 * SapIDocsTranslator. init must run first, because it builds the error reporter on the execution
 * status that doImportSubclass then relies on. doImportSubclass chooses how to read the source and
 * gives the translator a monitor that forwards cancel checks and progress to the Eclipse progress
 * monitor. It then queues each struct the translator returns for a GUI update.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.rep.StructImportErrorReporter;
import com.valtano.transform.rep.StructWriterErrorReportImpl;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;

/**
 * Imports an IDoc type from a file of IDoc metadata in JSON (as SapIDocsUtils.load reads it)
 * instead of from a SAP system: the control record, one struct per segment and the IDoc struct.
 */
public class SapIDocsJsonImporter extends Importer
{
  private static final Log _log = LoggerSupport.makeLogger();

  private StructImportErrorReporter _errorReporter;

  @Override
  public void init()
  {
    super.init();
    // If init has not run, _errorReporter is still null when doImportSubclass passes it to the
    // translator.
    _errorReporter = new StructWriterErrorReportImpl(getExecutionStatusInternal());
  }

  @Override
  public void doImportSubclass(final IProgressMonitor pm) throws Exception
  {
    // The reporter built in init writes into this status, so an import without one is treated as
    // an impossible case rather than run with nowhere to report.
    if (getExecutionStatusInternal() == null)
    {
      Util.impossible(getClass().getSimpleName() + " requires an execution status to report results");
    }

    if (_log.isDebugEnabled())
    {
      _log.debug(getClass().getSimpleName() + " started: " + _inputSource.getSystemId());
    }

    ISAPIDocTypeMetadata idocMeta;
    // A character stream is read as it is; only without one are the bytes opened, decoded with the
    // declared encoding if there is one, otherwise by the one-argument load.
    if (_inputSource.getCharacterStream() != null)
      idocMeta = SapIDocsUtils.load(_inputSource.getCharacterStream());
    else if (_inputSource.getEncoding() != null)
      idocMeta = SapIDocsUtils.load(XmlUtils.inputStreamFromInputSource(_inputSource), _inputSource.getEncoding());
    else
      idocMeta = SapIDocsUtils.load(XmlUtils.inputStreamFromInputSource(_inputSource));

    SapIDocsTranslator translator = new SapIDocsTranslator(getEditorApi().getRuntime(),
                                                           getContainerResource(),
                                                           _createdNodeDirAction,
                                                           _errorReporter,
                                                           new SapIDocsTranslateMonitor()
                                                           {
                                                             @Override
                                                             public boolean isCanceled()
                                                             {
                                                               // pm may be null when no progress UI is attached, so
                                                               // each callback checks it; without a monitor the
                                                               // translation is never canceled from here.
                                                               return pm != null && pm.isCanceled();
                                                             }

                                                             @Override
                                                             public void started(String idocTypeName)
                                                             {
                                                               if (pm != null)
                                                                 pm.subTask(NLS.bind(Messages.SapIDocImportProgressMessage, idocTypeName));
                                                             }

                                                             @Override
                                                             public void done(String idocTypeName)
                                                             {
                                                               // Every IDoc type the translator finishes adds
                                                               // PROGRESS_WORKED_TOTAL units of work, whatever its
                                                               // size.
                                                               if (pm != null)
                                                                 pm.worked(PROGRESS_WORKED_TOTAL);
                                                             }
                                                           });

    Map<String, StructNode> structNodes = translator.translate(idocMeta);
    // A null result from translate is skipped, so no struct is marked or queued.
    if (structNodes != null)
    {
      for (StructNode structNode : structNodes.values())
      {
        // Each struct is marked modified and queued for a deferred GUI update rather than
        // refreshed here.
        structNode.modified(0);
        addDeferredGuiUpdate(structNode);
      }
    }

    if (_log.isDebugEnabled())
    {
      _log.debug(getClass().getSimpleName() + " ended");
    }
  }

  @Override
  public void setDirPath(String dirPath)
  {
    // The directory is set up as a struct directory, matching the struct nodes this importer
    // creates.
    setupStructDirPath(dirPath);
  }
}
