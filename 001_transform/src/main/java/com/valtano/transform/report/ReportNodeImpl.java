/*
 * Report node whose content is XSLT text that turns exported XML into HTML. The text comes from an
 * explicitly set string when there is one, otherwise from a fresh read of the workspace resource.
 * runReport exports a struct's root element or a map's output element as printable XML, compiles
 * the stylesheet, transforms and writes the bytes. runReportOnAll walks workspace containers
 * recursively and writes one .html file per member under a matching folder tree. A status worse
 * than INFO stops the run and opens the results view instead of writing output.
 */
package com.valtano.transform.report;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformMainNodeImpl;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class ReportNodeImpl extends TransformMainNodeImpl implements ReportNode
{

  protected String _reportString;
  /**
   * While set, this string wins over the resource contents; exportToXml moves it into
   * _reportString and clears it.
   */
  protected String _explicitlySetReportString;

  protected XslProcessor _xslProcessor;

  public ReportNodeImpl(BaseTypeNode type)
  {
    super(type);
  }

  public BaseMainNode getMainNode()
  {
    return this;
  }

  public BaseNode getMainNodeRoot()
  {
    return null;
  }

  public void setMainNodeRoot(BaseNode root)
  {
    // Don't do anything for now, should throw an impossible...
  }

  @Override
	public boolean hasValidationWarnings()
  {
    return false;
  }

  public String getUserName()
  {
    return BaseTypeNode.removeExtensionStatic(getName());
  }

  public String getReportString() throws IOException, CoreException
  {
    if (_explicitlySetReportString != null)
      return _explicitlySetReportString;
    
    // The resource is refreshed before reading so that edits made on disk outside the workspace
    // are picked up.
    getResource().refreshLocal(IResource.DEPTH_ZERO, null);
    _reportString = Util.getStringFromInputStream(getResource().getContents());

    return _reportString;
  }
  
  public void setReportString(String str)
  {
    _explicitlySetReportString = str;
    _reportString = str;
  }

  public void exportToXml(Writer os, int options) throws IOException
  {
    // Exporting consumes the override, so after it getReportString reads the resource again.
    if (_explicitlySetReportString != null)
    {
      _reportString = _explicitlySetReportString;
      _explicitlySetReportString = null;
    }

    if (_reportString == null)
      return;

    os.write(_reportString);
  }

  public void directImport(InputStream is) throws IOException
  {
    _reportString = Util.getStringFromInputStream(is);
  }

  /**
   * The run happens under the editor's wait cursor, and exceptions go to the runtime's error
   * display instead of the caller.
   */
  public void runReportGui(final BaseNode node, final OutputStream output)
  {
    getEditor().showWaitCursorWhileProgress(new Runnable()
    {
      public void run()
      {
        try
        {
          runReport(node, output);
        }
        catch (Exception ex)
        {
          node.getRuntime().showError(ex);
        }
      }

    }, Messages.ReportNodeImpl_RunningReport + node);
  }

  public void runReport(BaseNode node, OutputStream output)
  throws IOException, ParserConfigurationException, CoreException, TransformerException
  {
    String xmlString = null;

    // A struct is reported through its root element and a map through its output element; any
    // other node is exported as it is.
    if (node instanceof StructNode)
      node = ((StructNode)node).getRootElem();

    else if (node instanceof MapNode)
      node = ((MapNode)node).getOutputMapElem();

    // When no element is found, nothing is written and the stream is left open for the caller.
    if (node == null)
      return;

    xmlString = node.exportToPrintableXmlString(true);

    ExecutionStatusInternal es = new ExecutionStatusImpl(getRuntime());
    
    // The stylesheet is compiled for each run, so it uses the current report text and reports its
    // errors into this run's status.
    _xslProcessor = new XslProcessor(getReportString(), es);

    // Something went wrong
    if (es.getOverallSeverity() > IStatus.INFO)
    {
      if (getEditor() != null)
        ((RuntimeEditor)getEditor()).showResultsView(es);
      return;
    }

    String outString = _xslProcessor.processXsl(xmlString, es);

    // Something went wrong
    if (es.getOverallSeverity() > IStatus.INFO)
    {
      if (getEditor() != null)
        ((RuntimeEditor)getEditor()).showResultsView(es);
      return;
    }

      // The stream is closed only on this path; on the early returns above the caller still owns
      // it.
      output.write(outString.getBytes());
      output.close();
  }

  public void runReportOnAll(Object obj, File rootPath)
  throws CoreException, TransformerConfigurationException, IOException, ParserConfigurationException, TransformerException
  {
    if (obj instanceof IFile)
    {
      // A file is resolved to its main node and falls through to be reported like any other node.
      obj = getRuntime().findMainNode((IFile)obj);
    }

    else if (obj instanceof IContainer)
    {
      IContainer container = (IContainer)obj;

      // For example, a container named orders under root /out produces /out/orders, and its
      // members are written inside it.
      rootPath = new File(rootPath, container.getName());
      if (!rootPath.exists())
        rootPath.mkdirs();

      IResource[] members = container.members();
      for (int i = 0; i < members.length; i++)
      {
        runReportOnAll(members[i], rootPath);
      }
      return;
    }

    BaseNode node = (BaseNode)obj;

    // For example, a node named Order is written to Order.html in the current folder.
    rootPath = new File(rootPath, node.getName() + ".html");
    OutputStream os = new BufferedOutputStream(new FileOutputStream(rootPath));

    runReport(node, os);
  }

  public RepNode getRepByType(int repType)
  {
    Util.impossible("implemenent me");
    return null;
  }

  public void setRepNode(RepNode repNode)
  {
    Util.impossible("implemenent me");
  }

}
