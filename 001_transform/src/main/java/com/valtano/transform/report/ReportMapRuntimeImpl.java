/*
 * Runs a report map. The base run happens first; the map's input is then fed as SAX events into an
 * XSLT transformer that is compiled from the report text, with the report's properties passed as
 * stylesheet parameters. Output goes to the stream of a remembered IO write node when one exists,
 * else to the context's result, else to an in-memory writer. Validation marks a missing input
 * struct or a missing report as fatal, and a failure during the run is recorded in the status
 * instead of being thrown.
 */
package com.valtano.transform.report;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapInputReader;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.utillog.Log;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.talend.transform.runtime.api.ExecutionStatus;

public class ReportMapRuntimeImpl extends MapRuntimeImpl
{
  private static final Log _log = LoggerSupport.makeLogger();

  protected ReportMapNodeImpl _reportMap;
  protected String _rootElemName;

  public ReportMapRuntimeImpl(RuntimeEngineInternal runtime, MapNode map)
  {
    super(runtime, map);
    // The cast means this runtime accepts only ReportMapNodeImpl maps.
    _reportMap = (ReportMapNodeImpl)map;
    // A report map may have no output structure: the stylesheet makes the output
    if (_reportMap.getOutputMapElem() != null)
      _rootElemName = _reportMap.getOutputMapElem().getName();
  }

  @Override
	public boolean isOutputToBrowser()
  {
    return true;
  }

  @Override
	public IoWriteRuntime getOverrideIoWriteRuntime()
  {
    // Falls back to the same remembered node that runSubclass writes through, so both places use
    // one writer.
    IoWriteRuntime ioRuntime = super.getOverrideIoWriteRuntime();
    if (ioRuntime == null)
      ioRuntime = (IoWriteRuntime)getRememberedNode(2, 0);
    return ioRuntime;
  }

  @Override
  protected void validateSubclass(MapExecutionContextInternal ec)
  {
     super.validateSubclass(ec);
     
     if (_reportMap.getInputStruct() == null)
       ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 2120);
     
     if (_reportMap.getReport() == null)
       ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 2121);
  }
  
  @Override
  protected void runSubclass(MapExecutionContextInternal ec)
  {
    super.runSubclass(ec);

    try
    {
      SAXSource transformerInputSource = new SAXSource();
      // The reader is handed the SAXSource itself, so the transformer pulls the map's input as SAX
      // events instead of parsing text.
      transformerInputSource.setXMLReader(new MapInputReader(ec, this,
        transformerInputSource));

      // TODO: what if the adapter specified by doc function is different from
      // one described in this method.
      ec.setAdaptorSource(transformerInputSource);

      String reportContents = _reportMap.getReport().getReportString();
      // Missing report text becomes an empty string, so XslProcessor always receives a string.
      if (reportContents == null)
        reportContents = "";
      
      XslProcessor xmlToHtml = new XslProcessor(reportContents, ec.getExecutionStatusInternal());
      Transformer transformer = xmlToHtml.getTransformer();

      Map<String, Object> properties = _reportMap.getProperties();
      if (properties != null)
      {
        Iterator keys = properties.keySet().iterator();
        while (keys.hasNext())
        {
          Object key = keys.next();
          // Each key is cast to String; a key of another type throws, and the catch below records
          // that as fatal.
          transformer.setParameter((String)key, properties.get(key));
        }
      }

      Result res = ec.getResult();
      IoWriteRuntime ioRuntime = (IoWriteRuntime)getRememberedNode(2, 0);
      if (ioRuntime != null)
      {
        // Once the content handler is created, the context's current stream result replaces the
        // default result taken from ec.
        ioRuntime.createContentHandler(ec, this, null, 0, null);

        res = ec.peekCurrentStreamResult();
      }
      
      // In case nothing set a result, set the result to a writer
      if (res == null)
      {
          // The in-memory writer is also stored on ec, so the transformed text stays reachable
          // after the method returns.
          StreamResult sr = new StreamResult();
          sr.setWriter(new StringWriter());
          ec.setResult(sr);
          res = sr;
      }
      
      // Do the job!
      transformer.transform(transformerInputSource, res);

      // Runs only when the transform completes; after an exception the handler is not finished.
      if (ioRuntime != null)
        ioRuntime.finishContentHandler(ec, this, null);

      return;
    }
    catch (Exception ex)
    {
      // Compile errors, bad parameters and transform errors all end up here as one fatal item, and
      // the method returns normally.
      ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 2122, ex);
      return;
    }
  }
}
