package com.valtano.transform.rep.java;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.VisitNodes;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.ChoiceNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.SourceResultDescriber;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.JavaRepRuntimeImpl;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import org.talend.transform.runtime.api.ExecutionStatus;

import org.talend.transform.runtime.api.JavaObjectSource;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is used as an XmlReader - it takes the input Java object and sends a SAX stream
 * into the contentHandler as if it was XML data.
 */
public class JavaReader extends AbstractXmlReader 
{
  private static final Log _log              = LoggerSupport.makeLogger();

  protected RuntimeElemNode  _rootElem;
  protected StructNode       _structNode;

  protected JavaRepRuntimeImpl  _repNode;
  protected IoRuntime        _ioRuntime;
  protected ExecutionStatusInternal  _results;
  protected XStream _xs;
  protected MapExecutionContextInternal _ec;

  public JavaReader(JavaRepRuntimeImpl repNode, IoRuntime ioRuntime, MapExecutionContextInternal ec, RuntimeElemNode rootElem)
  {
    _ioRuntime = ioRuntime;
    _results = ec.getExecutionStatusInternal();
    _repNode = repNode;
    _ec = ec;
    
    _rootElem = rootElem;
    _structNode = rootElem.getStructNode();
    _xs = repNode.getXStream();

  }

  
  public void parse(Source input) throws IOException, SAXException
  {
    XStream show;
    Object javaInputObj = null;
    
    if (input instanceof StreamSource && !_ec.getRuntime().isRuntimeOnly())
    {
      // Special configuration for show
      show = new XStream(new XppDriver());
      show.setMode(1002);
      // Besides XStream's standard types, only the classes the structure names are built: those
      // of its class attributes (with the subclasses of their choice) and of its collections
      final List<String> classNames = new ArrayList<String>();
      new VisitNodes(_rootElem, true)
      {
        public boolean visit(BaseNode node)
        {
          if (node.getName().equals("Attributes"))
          {
            return false;
          }
          for (String attrName : new String[] { "class", "keyClass", "valueClass", "collectionClass" })
          {
            RuntimeElemNode attr = ((RuntimeElemNode)node).getAttribute(attrName);
            if (attr == null)
            {
              continue;
            }
            // An array is built as such, its items by the class of its component
            if (attr.getDefaultValue() != null)
            {
              classNames.add(attr.getDefaultValue().replaceFirst("^\\[+L(.*);$", "$1"));
            }
            ExprNode choice = attr.getExpr(6);
            if (choice == null || !(choice.getFunc() instanceof ChoiceNode))
            {
              continue;
            }
            for (int i = 0; i < choice.getArgCount(null); i++)
            {
              ExprNode value = (ExprNode)((ExprNode)((ExprNode)choice.getArgValue(i, null))
                  .getArgValue(1, null)).getArgValue(0, null);
              if (value.getFunc() instanceof ConstNode)
              {
                classNames.add(((ConstNode)value.getFunc()).getValue());
              }
            }
          }
          return true;
        }
      }.start();
      show.allowTypes(classNames.toArray(new String[0]));

      StreamSource ss = (StreamSource)input;
      Reader r = ss.getReader();
      if (r == null)
      {
        // No reader given, read the stream into a string
        String s = Util.getStringFromInputStream(ss.getInputStream());
        r = new StringReader(s);
      }
      try
      {
        javaInputObj = show.fromXML(r);
        _ec.getExecutionProperties().put("tdm.java.input", javaInputObj);
      }
      catch (CannotResolveClassException ex)
      {
        // There is a configuration problem, or the input does not
        // represent what's expected in the xml file
        _ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 1300, ex);
        return;
      }
      catch (Throwable ex)
      {
        // There could be many problems converting the
        // input to objects
        _ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 1301, ex);
        return;
      }
    }
    else if (input instanceof JavaObjectSource)
    {
      // Use the wrapped object as the input object
      javaInputObj = ((JavaObjectSource)input).getObject();
      _ec.getExecutionProperties().put("tdm.java.input", javaInputObj);
    }
    else
    {
      StatusItemInternal statusItem = 
        _ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 338); 
      if (input != null)
      {
        statusItem.addDescription("Source", input
            + " (" + SourceResultDescriber.getDescription(input.getClass()) + ")" );

      }
      
      statusItem.addDescription(Messages.AbstractFileReader_0 + " Source",
          JavaObjectSource.class.getName() + " (" + SourceResultDescriber.getDescription(JavaObjectSource.class) + ")");
      return;
    }
    
    // Create the special java writer which converts java to SAX
    JavaSaxWriter javaWriter = new JavaSaxWriter(new XmlFriendlyReplacer("_", "_"), _ioRuntime, _ec.getRuntime());
    List<Object> srcList = new ArrayList<Object>();
    srcList.add(javaInputObj);
    
    // Must give the writer the configured XStream instance
    javaWriter.setProperty("http://com.thoughtworks.xstream/sax/property/configured-xstream", _xs);
    
    // Also give the writer the source objects
    javaWriter.setProperty("http://com.thoughtworks.xstream/sax/property/source-object-list", srcList);
    
    javaWriter.setContentHandler(_contentHandler);
    javaWriter.parse((InputSource)null);
  }

}
