/*
 * Base runtime adaptor shared by concrete adaptors, which supply compile. The class turns
 * code-generation nodes into a query string and feeds the adaptor's SAX input to a content
 * handler. generate writes the preamble, then the input node's code, then the output node's code
 * into one buffer. It then lets generateSubclass add more, and returns null if the code generator
 * reported an error. parseDocument takes the XMLReader from the execution context's SAXSource,
 * optionally routes events through _inputLogger, and records any failure in the execution status
 * instead of throwing. DefaultStorage records SAX events so emit can replay them later into
 * another handler.
 */
package com.valtano.transform.runtime;

import com.valtano.base.LoggerSupport;
import com.valtano.base.SAXEventRecorder;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.LoggingContentHandler;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Base implementation of the runtime adaptor.
 */
public abstract class AbstractAdaptorImpl
  implements RuntimeAdaptor
{
  private static final Log                _log              = LoggerSupport
      .makeLogger();

  /**
   * Runtime given to the constructor, cast to the internal interface; a runtime that does not
   * implement it makes the constructor throw ClassCastException.
   */
  protected MapOrStructRuntimeInternal    _mapRuntime;

  /** When set, a content handler used to log the sax input events */
  protected LoggingContentHandler         _inputLogger;

  public AbstractAdaptorImpl(MapOrStructRuntime runtime)
  {
    _mapRuntime = (MapOrStructRuntimeInternal) runtime;
  }

  public String getRootExpr()
  {
    return "";
  }

  // -----------------------------------------------------------------------
  // Storage related
  // -----------------------------------------------------------------------

  /** Default storage that records the SAX events for later replay */
  protected static class DefaultStorage
    implements RuntimeAdaptorStorage
  {
    /**
     * Events sent to the handler returned by getContentHandler are recorded here and replayed by
     * emit.
     */
    protected SAXEventRecorder _recorder = new SAXEventRecorder();

    public ContentHandler getContentHandler()
    {
      return _recorder;
    }

    public void emit(ContentHandler ch)
      throws Exception
    {
      _recorder.replay(ch);
    }
  }

  /**
   * Each call returns a new DefaultStorage; the compile context is not consulted.
   */
  public RuntimeAdaptorStorage getStorage(CompileContext cc)
  {
    return new DefaultStorage();
  }

  // -----------------------------------------------------------------------
  // Query Executing and Compilation
  // -----------------------------------------------------------------------

  public abstract CompileContext compile(MapExecutionContextInternal ec,
      CodeGen codeGen, CodeGenBaseNode cgInput, CodeGenBaseNode cgOutput);

  /**
   * Generate the code for the given node into the buffer.
   * 
   * @param codeGen
   * @param cgBase
   * @param sb
   */
  protected void callCodeGenGenerate(CodeGen codeGen,
      CodeGenBaseNode cgBase, StringBuffer sb)
  {
    // The context is built from the node being generated, and setMainSb directs its output into
    // the caller's buffer before generation starts.
    CodeGenContext context = cgBase.createContext(codeGen);
    context.setMainSb(sb);
    cgBase.generate(context, context.createGenCallContext());
  }

  /**
   * Generate the code.
   * 
   * @param cc
   * @param ec
   * @param codeGen
   * @param cgInput
   * @param cgOutput
   */
  protected String generate(CompileContext cc, MapExecutionContextInternal ec,
      CodeGen codeGen, CodeGenBaseNode cgInput, CodeGenBaseNode cgOutput)
  {
    StringBuffer querySb = new StringBuffer(10000);
    StringBuffer preambleSb = new StringBuffer(2000);
    // The preamble goes into the query first, ahead of any input or output code.
    callCodeGenGenerate(codeGen, codeGen.getPreamble(), preambleSb);
    querySb.append(preambleSb);

    // Either node may be null, in which case its code is left out.
    if (cgInput != null)
    {
      CodeGenContext context = cgInput.createContext(codeGen);
      // The input code is generated through this context, so the flag applies to it.
      if (cgInput == codeGen.getOutValidateRoot())
        context.setOutputValidation(true);
      context.setMainSb(querySb);
      cgInput.generate(context, context.createGenCallContext());
    }

    if (cgOutput != null)
    {
      callCodeGenGenerate(codeGen, codeGen.getPreamble(), preambleSb);
      callCodeGenGenerate(codeGen, cgOutput, querySb);
    }

    // Runs after all generation into querySb, so a subclass can append to or inspect the finished
    // query before the error check below.
    generateSubclass(cc, querySb, ec, codeGen, cgInput, cgOutput);

    // Any error collected by the code generator, including one raised in generateSubclass, makes
    // the result null, so a caller gets null instead of a partial query.
    if (codeGen.getResults().getOverallSeverity() >= IStatus.ERROR)
      return null;

    String queryString = querySb.toString();
    if (_log.isDebugEnabled())
      _log.debug("Query String: \n" + Util.lineNumberString(queryString));

    return queryString;
  }

  /**
   * Allow the subclass to do stuff after generation is done and pre-compile
   */
  protected void generateSubclass(CompileContext cc, StringBuffer sb,
      MapExecutionContextInternal ec, CodeGen codeGen,
      CodeGenBaseNode cgInput, CodeGenBaseNode cgOutput)
  {
  }

  /**
   * Delegates to the three-argument form with a null third argument.
   */
  public void executeQuery(MapExecutionContextInternal ec, CompileContext cc)
    throws Exception
  {
    executeQuery(ec, cc, null);
  }

  // Parses the adaptor source, sending the SAX events to the given
  // content handler. Returns true if no fatal error was reported.
  public boolean parseDocument(MapExecutionContextInternal ec,
      ContentHandler ch, RuntimeAdaptorStorage storage)
  {
    try
    {
      XMLReader xmlReader = null;
      // Only a SAXSource supplies an XMLReader; any other source is recorded as fatal status code
      // 302 and no parsing happens.
      if (!(ec.getAdaptorSource() instanceof SAXSource))
      {
        ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 302);
        return false;
      }

      SAXSource ss = (SAXSource) ec.getAdaptorSource();
      xmlReader = ss.getXMLReader();

      ContentHandler parseOutput = ch;
      // With an input logger set, events pass through the logger on their way to ch.
      if (_inputLogger != null)
      {
        _inputLogger.setContentHandler(ch);
        parseOutput = _inputLogger;
      }

      // A MapInputReader is given the storage before parse is called.
      if (xmlReader instanceof MapInputReader)
        ((MapInputReader) xmlReader).setStorage(storage);

      // Parse
      xmlReader.setContentHandler(parseOutput);
      // An AbstractXmlReader parses the context's source directly. Any other reader needs an
      // InputSource, so the source is cast to StreamSource, and a source of another type fails
      // that cast and lands in the catch below.
      if (xmlReader instanceof AbstractXmlReader)
        ((AbstractXmlReader) xmlReader).parse(ec.getSource());
      else
        xmlReader.parse(XmlUtils.inputSourceFromStreamSource(
            (StreamSource) ec.getSource(), null));

      // Success means the overall severity stays below FATAL, which also counts status items
      // recorded before this parse.
      if (ec.getExecutionStatus().getOverallSeverity() < ExecutionStatus.FATAL)
        return true;

      return false;

    } catch (Exception ex)
    {
      // A SAXParseException whose text contains 'not allowed in prolog' gets code 213 without the
      // exception, and every other exception gets code 203 with it attached; either way false is
      // returned and nothing is rethrown.
      if (ex instanceof SAXParseException
          && ex.toString().indexOf("not allowed in prolog") >= 0)
        ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 213);
      else
        ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 203, ex);

      return false;
    }
  }

  /**
   * A null value renders as the text null rather than throwing.
   */
  public String valueToString(Object obj)
  {
    if (obj != null)
      return obj.toString();

    return "null";
  }

  /**
   * Returns a new empty list and ignores obj.
   */
  public List sequenceToList(Object obj)
  {
    return new ArrayList();
  }

}
