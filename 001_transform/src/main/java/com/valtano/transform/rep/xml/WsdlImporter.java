package com.valtano.transform.rep.xml;

import com.valtano.base.LoggerSupport;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.StringWriter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Splits the schemas inside a WSDL types element into separate XSD strings and imports them
 * together.
 */
public class WsdlImporter extends XsdImporter
{

    private static final Log _log = LoggerSupport.makeLogger();

  @Override
  public void doImportSubclass(IProgressMonitor pm) throws Exception
  {
      ResourceHelper.resolveInputSourceCharacterStream(_inputSource);
      Document doc = XmlUtils.getDomDocument(_inputSource);

      Element docElement = doc.getDocumentElement();
      // The wsdl can have multiple schemas inside the types element.

      NodeList typesList = docElement.getElementsByTagNameNS("*", "types");
      // "*" matches the types element in any namespace; zero or several of them records a status
      // item and imports nothing.
      if (typesList.getLength() != 1)
      {
          // Report an error: the wsdl needs exactly one types element
          ((ExecutionStatusInternal) _executionStatus).addItem(IStatus.WARNING, 711);
          return;
      }

      // Remember the namespace declarations at the wsdl top-level, these
      // need to be copied into all the schemas if they are not there
      NamedNodeMap m = doc.getDocumentElement().getAttributes();

      Element typesElement = (Element) typesList.item(0);
      // Finds schema elements at any depth under types, in any namespace.
      NodeList schemaList = typesElement.getElementsByTagNameNS("*", "schema");

      // Must run before the processor is built, because the processor is given _nsContainerNode.
      makeNamespaceContainer();

      // Create some manager stuff that will be common to all
      DOMImplementationLS impl = XmlUtils.getDomSerializer();

      // All the xsds will be in the same folder so really we can just hang
      // onto the directory node.
      _xsdImportProcessor =
              new XsdImportProcessor(this, (ExecutionStatusImpl) _executionStatus,
                      _editorApi, _createdNodeDirAction, _containerResource,
                      _nsContainerNode, _useNamespaceType, pm);

      int len = schemaList.getLength();
      for (int i = 0; i < len; i++)
      {
          Element schemaElem = (Element) schemaList.item(i);

          // We will go through the namespace declarations and if the namespace
          // is
          // not declared in the schema itself, we will go take it from
          // the declared namespaces of the wsdl.
          // Otherwise, the xsd will not be able to specify namespace qualified
          // elements properly.
          for (int nsInd = 0; nsInd < m.getLength(); nsInd++)
          {
              Attr attr = (Attr) m.item(nsInd);
              // Only prefixed declarations are copied, not the default xmlns. A prefix the schema
              // already declares keeps the schema's own value.
              if (attr.getNodeName().startsWith("xmlns:")
                  && !schemaElem.hasAttribute((attr.getNodeName())))
              {
                      // The attribute is cloned because a DOM Attr belongs to one element;
                      // attaching the WSDL's own node would fail.
                      schemaElem.setAttributeNode(
                          (Attr) attr.cloneNode(false));
              }
          }

          Attr targetNs = schemaElem.getAttributeNode("targetNamespace");
          // This is needed for the XsdImportProcessor to deal with the
          // rootImportManager in one case
          String targetNsStr = "";
          // A schema without targetNamespace is passed on with an empty string.
          if (targetNs != null)
          {
              targetNsStr = targetNs.getValue();
          }

          LSSerializer writer = impl.createLSSerializer();
          StringWriter sw = new StringWriter();

          LSOutput output = impl.createLSOutput();
          output.setCharacterStream(sw);
          output.setEncoding("US-ASCII");

          writer.write(schemaElem, output);

          String str = sw.toString();

          _xsdImportProcessor.addStringWsdl(str, targetNsStr);
          // Each later schema is placed in the directory node the processor reports.
          _containerResource = _xsdImportProcessor.getDirNode();
      }

      // Runs once, after every schema has been added.
      _xsdImportProcessor.processWsdlImports();
  }

}
