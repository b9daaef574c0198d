/*
 * Compiles an XSLT stylesheet with the Saxon 9 adaptor's TransformerFactory and applies it to XML
 * given as a string or a file, returning the output as a string. Problems reach the caller's
 * status through LocalErrorListener; the factory may still throw. The listener's code is 2300
 * while the stylesheet compiles and 2301 afterwards, which tells compile errors apart from run
 * errors. The static helpers make their own status and turn a status that is not OK into an
 * IOException.
 */
package com.valtano.transform.report;

import com.valtano.base.AppRuntime;
import com.valtano.base.xquery.XQueryAbstractAdaptor;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.xquery.saxon9.Saxon9AdaptorImpl;
import com.valtano.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

public class XslProcessor
{
  TransformerFactory _tFactory;
  Transformer _transformer;
  /**
   * One listener shared by the factory and compile step; its code field is changed after
   * compilation.
   */
  LocalErrorListener _errorListener;

  /**
   * error and fatalError record the same severity and warning a lower one; none of them rethrows,
   * so the processor decides whether to go on.
   */
  private class LocalErrorListener implements ErrorListener
  {
    ExecutionStatusInternal _status;
    int _errorCode;
    
    LocalErrorListener(ExecutionStatusInternal status)
    {
      _status = status;
    }

    public void error(TransformerException ex) throws TransformerException
    {
      addError(64, _errorCode, _status, ex);
    }

    public void fatalError(TransformerException ex) throws TransformerException
    {
      addError(64, _errorCode, _status, ex);
    }

    public void warning(TransformerException ex) throws TransformerException
    {
      addError(2, _errorCode, _status, ex);
    }

    protected void addError(int severity, int code,
      ExecutionStatusInternal status, TransformerException ex)
    {
      StatusItemInternal si = (StatusItemInternal)status.addItem(severity,
        code, ex);
      // The locator lets the status item point to the position in the stylesheet where the problem
      // occurred.
      si.setSourceLocator(ex.getLocator());
    }
  }

  public static String processXsl(String xsl, File file, AppRuntime runtime)
  throws ParserConfigurationException, TransformerException, IOException
  {
    return processXsl(xsl, FileUtils.getStringFromFile(file), runtime);
  }
  
  public static String processXsl(String xsl, String data, AppRuntime runtime)
    throws ParserConfigurationException, TransformerException, IOException
  {
    ExecutionStatusInternal status = new ExecutionStatusImpl(runtime);
    XslProcessor xslP = new XslProcessor(xsl, status);
    String result = xslP.processXsl(data, status);
    if (status.isOK())
      return result;
    
    throw new IOException("Failed: "+status);
  }

  public XslProcessor(URL xslUrl, ExecutionStatusInternal status)
    throws TransformerConfigurationException, ParserConfigurationException
  {
    // The URL string becomes the system id, so relative includes and imports resolve against the
    // stylesheet's location.
    this(new StreamSource(xslUrl.toString()), status);
  }

  public XslProcessor(String xsl, ExecutionStatusInternal status)
    throws TransformerConfigurationException, ParserConfigurationException
  {
    // A reader source has no system id, so relative includes in the stylesheet have no base
    // location.
    this(new StreamSource(new StringReader(xsl)), status);
  }

  public XslProcessor(StreamSource source, ExecutionStatusInternal status)
    throws ParserConfigurationException, TransformerConfigurationException
  {
    XQueryAbstractAdaptor adaptor = new Saxon9AdaptorImpl();

    // TODO - we should be flowing the error information better
    // Errors while compiling the stylesheet use one code, errors
    // while running it use another
    _errorListener = new LocalErrorListener(status);
    // Set before the factory is configured and newTransformer runs, so compile problems are
    // recorded with 2300.
    _errorListener._errorCode = 2300;
    _tFactory = adaptor.getTransformerFactory();
    // TODO - this belongs in the adaptor
    _tFactory.setErrorListener(_errorListener);
    _tFactory.setAttribute(adaptor.getVersionWarningFeatureKey(), Boolean.FALSE);
    
    _transformer = _tFactory.newTransformer(source);
    // Any later callback on this listener, including ones during a transform, records 2301.
    _errorListener._errorCode = 2301;
  }

  public Transformer getTransformer()
  {
    return _transformer;
  }

  public String processXsl(File file, ExecutionStatusInternal status ) throws TransformerException, IOException
  {
    return processXsl(FileUtils.getStringFromFile(file), status);
  }
  
  public String processXsl(String sourceXml, ExecutionStatusInternal status ) throws TransformerException
  {
    // The string is parsed by the transformer's SAX reader, and the whole output is buffered in
    // memory before it is returned.
    SAXSource saxSource = new SAXSource(new InputSource(new StringReader(sourceXml)));
    StringWriter sWriter = new StringWriter();
    StreamResult result = new StreamResult(sWriter);

    _transformer.transform(saxSource, result);
    return sWriter.toString();
  }
}
