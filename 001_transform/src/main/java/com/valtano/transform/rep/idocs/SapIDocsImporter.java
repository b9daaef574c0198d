/*
 * Imports SAP IDoc type definitions as structure nodes. init must run first, since it builds the
 * error reporter and the metadata client that doImportSubclass, the fetch helper and the accessors
 * rely on. doImportSubclass either fetches one IDoc type by connection URL and resource name, or
 * translates results the metadata client already holds. It then marks each resulting node modified
 * and queues a GUI update for it. A private monitor relays translator progress and cancellation to
 * the Eclipse progress monitor.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.importing.ResourceImporter;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.rep.StructImportErrorReporter;
import com.valtano.transform.rep.StructWriterErrorReportImpl;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;

public class SapIDocsImporter
  extends Importer
  implements ResourceImporter
{
  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * Both must be non-null for the single-resource fetch in doImportSubclass to run.
   */
  private String _connectionUrl;
  private String _resourceName;

  private StructImportErrorReporter _errorReporter;

  private SapIDocsMetaClient _metaClient;

  public SapIDocsImporter()
  {
  }

  @Override
  public void init()
  {
    super.init();
    // The reporter is shared with the metadata client and the translator, so errors from
    // connecting, fetching and translating all land in one execution status.
    _errorReporter = new StructWriterErrorReportImpl(getExecutionStatusInternal());
    _metaClient = new SapIDocsMetaClient(_errorReporter);
  }

  @Override
  public void doImportSubclass(IProgressMonitor pm) throws Exception
  {
    // Check if the executionStatus is null because that would result in no
    // report having been generated and thus the UI will be left without
    // results, so we make sure it happens
    if (getExecutionStatusInternal() == null)
    {
      Util.impossible(getImporterName() + " requires an execution status to report results");
    }

    if (_log.isDebugEnabled())
    {
      _log.debug(getImporterName() + " started");
    }

    Map<String, StructNode> structNodes = null;
    TranslateMonitor monitor = new TranslateMonitor(pm);
    SapIDocsTranslator translator = new SapIDocsTranslator(getEditorApi().getRuntime(),
                                                           getContainerResource(),
                                                           _createdNodeDirAction,
                                                           _errorReporter,
                                                           monitor);

    // Runs only when the client holds no earlier results. A failed fetch leaves structNodes null,
    // so nothing is queued.
    if (_metaClient.getFetchResults() == null && _connectionUrl != null && _resourceName != null)
    {
      ISAPIDocTypeMetadata idocMeta;
      idocMeta = fetchIDocTypeMetadata(_connectionUrl, _resourceName, _errorReporter);
      if (idocMeta != null)
      {
        // Set before translate so that done has a total to divide by.
        monitor._totalIDocsNum = 1;
        structNodes = translator.translate(idocMeta);
      }
    }

    // Checked separately, so when results are present their translation replaces any map produced
    // by the branch above.
    if (_metaClient.getFetchResults() != null)
    {
      monitor._totalIDocsNum = _metaClient.getFetchResults().size();
      structNodes = translator.translate(_metaClient.getFetchResults());
    }

    if (structNodes != null)
    {
      for (StructNode structNode : structNodes.values())
      {
        structNode.modified(0);
        addDeferredGuiUpdate(structNode);
      }
    }

    if (_log.isDebugEnabled())
    {
      _log.debug(getImporterName() + " ended");
    }
  }

  private class TranslateMonitor implements SapIDocsTranslateMonitor
  {
    private final IProgressMonitor _pm;
    private int _totalIDocsNum;
    private int _doneCount;

    public TranslateMonitor(IProgressMonitor pm)
    {
      _pm = pm;
    }

    @Override
    public boolean isCanceled()
    {
      return _pm.isCanceled();
    }

    @Override
    public void started(String idocTypeName)
    {
      _pm.subTask(NLS.bind(Messages.SapIDocImportProgressMessage, idocTypeName));
    }

    @Override
    public void done(String idocTypeName)
    {
      _doneCount++;
      // Scales completion to 100000000. With 4 types, after the second is done workDone is
      // 100000000 * 2 / 4 = 50000000.
      int workDone = (100000000 * _doneCount) / _totalIDocsNum;
     _pm.worked(workDone);
    }
  }

  private ISAPIDocTypeMetadata fetchIDocTypeMetadata(
                                                     final String connectionUrl,
                                                     final String resourceName,
                                                     final StructImportErrorReporter errorReporter)
  {
    // An error raised while applying the connection properties ends the fetch here with null,
    // before any fetch or disconnect.
    _metaClient.setConnectionProperties(connectionUrl);
    if (errorReporter.errorReported())
    {
      return null;
    }

    try
    {
      return _metaClient.fetch(resourceName);

    }
    finally
    {
      // Runs whether fetch returns or throws, so the connection is released on both paths.
      _metaClient.disconnect();
    }
  }

  private String getImporterName()
  {
    return getClass().getSimpleName();
  }

  @Override
  public void setDirPath(String dirPath)
  {
    setupStructDirPath(dirPath);
  }

  @Override
  public String getConnectionUrl()
  {
    return _connectionUrl;
  }

  @Override
  public void setConnectionUrl(String connectionUrl)
  {
    _connectionUrl = connectionUrl;
  }

  @Override
  public String getResourceName()
  {
    return _resourceName;
  }

  @Override
  public void setResourceName(String resourceName)
  {
    _resourceName = resourceName;
  }

  public SapIDocsMetaClient getMetaClient()
  {
    return _metaClient;
  }

  /**
   * The same client object is returned under each of these interface types.
   */
  public SapIDocsMetaConnectionParms getConnectionParms()
  {
    return _metaClient;
  }

  public SapIDocsMetaQueryParms getQueryParms()
  {
    return _metaClient;
  }

  public SapIDocsMetaProvider getMetaProvider()
  {
    return _metaClient;
  }

  /**
   * These outer monitor-style methods do nothing; in doImportSubclass, progress goes through
   * TranslateMonitor instead.
   */
  public boolean isCanceled()
  {
    return false;
  }

  public void started(String idocTypeName)
  {
  }

  public void done()
  {
  }
}
