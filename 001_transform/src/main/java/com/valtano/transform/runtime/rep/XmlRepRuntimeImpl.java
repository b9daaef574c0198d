/*
 * Runtime settings for an XML representation: namespace containers, an xsi flag, an
 * unnamed-element namespace and an XML declaration flag. getWriter builds an XMLWriter, either a
 * pretty-printing DataRepWriter or a plain XmlRepWriter, and configures it for test display or for
 * normal output. initializeContentHandler then queues prefix mappings on such a writer for xsi and
 * for every namespace in each container, and the writer emits them at its next startElement.
 * doImportProperties stores the two imported version numbers in fields that doImportObjects reads
 * later, so properties must be imported before objects.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.xml.DataRepWriter;
import com.valtano.transform.rep.xml.XmlRepWriter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StandardMapRuntimeImpl;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.DataWriter;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XMLWriter;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlRepRuntimeImpl extends RepRuntimeImpl implements
        RepRuntime
{
    /** Storage Fields. */
    protected int _unnamedElemsNamespace;

    /**
     * When true, initializeContentHandler declares the xsi prefix even if no element uses it.
     */
    protected boolean _generateXsiNamespace;

    /**
     * When true, getWriter turns off the XML header, but only for output that is not test display.
     */
    protected boolean _omitXMLDeclaration;

    public XmlRepRuntimeImpl(RepTypeNode repType)
    {
        super(repType);
    }

    /**
     * Narrows the given type to its REP_XML subtype; the other constructor uses the rep type
     * exactly as passed.
     */
    public XmlRepRuntimeImpl(BaseTypeNode type)
    {
        super(type);

        setRepType((RepTypeNode)type.findType(NodeTypeNumbers.REP_XML));
    }

    public List<NamespaceContainerNode> getNamespaceContainers()
    {
        return _namespaceContainers;
    }

    /**
     * The raw list is stored as is, so later changes the caller makes to it also change this
     * runtime's containers.
     */
    public void setNamespaceContainers(List namespaceContainers)
    {
        _namespaceContainers = namespaceContainers;
    }

    public void addNamespaceContainer(NamespaceContainerNode namespaceContainer)
    {
        _namespaceContainers.add(namespaceContainer);
    }

    public void removeNamespaceContainer(NamespaceContainerNode namespaceContainer)
    {
        _namespaceContainers.remove(namespaceContainer);
    }

    public int getUnnamedElemsNamespace()
    {
        return _unnamedElemsNamespace;
    }

    public void setUnnamedElemsNamespace(int unnamedElemsNamespace)
    {
        _unnamedElemsNamespace = unnamedElemsNamespace;
    }

    public boolean isGenerateXsiNamespace()
    {
        return _generateXsiNamespace;
    }

    public void setGenerateXsiNamespace(boolean gen)
    {
        _generateXsiNamespace = gen;
    }

    public boolean isNeedsRootElem()
    {
        return true;
    }

    public boolean isOutputOnlyVisibleElements()
    {
        return true;
    }

    public boolean isOmitXMLDeclaration()
    {
        return _omitXMLDeclaration;
    }

    public void setOmitXMLDeclaration(boolean omitXMLDeclaration)
    {
        _omitXMLDeclaration = omitXMLDeclaration;
    }

    public void initializeContentHandler(MapExecutionContextInternal ec,
            ContentHandler ch, IoRuntime ioRuntime)
    {
        // ch may be a pass through
        if (!(ch instanceof XMLWriter))
        {
            // Handlers that are not an XMLWriter get no xsi or container prefix mappings at all.
            return;
        }

        XMLWriter xw = (XMLWriter)ch;

        // Declare the xsi namespace regardless of whether it is referenced
        try
        {
            if (isGenerateXsiNamespace())
            {
                xw.startPrefixMapping("xsi",
                        "http://www.w3.org/2001/XMLSchema-instance");
            }
        }
        catch (SAXException e)
        {
            Util.impossible(e);
        }

        // Declare the namespaces of each namespace container
        if (_namespaceContainers != null)
        {
            for (NamespaceContainerNode nsContainer : _namespaceContainers)
            {
                // Containers are declared in list order, and each container's namespaces in child
                // order.
                processNamespaceContainer(ec, xw, nsContainer);
            }
        }
    }

    public XMLReader getReader(ExecutionStatusInternal results,
            MapExecutionContextInternal ec, IoRuntime runtime,
            RuntimeElemNode rootElem) throws SAXException
    {
        return com.valtano.util.XmlUtils.getXmlReader();
    }

    public Serializer getWriter(Properties outputProps,
            MapExecutionContextInternal ec, IoRuntime runtime,
            RuntimeElemNode rootElem)
    {
        // The pretty-print writer is a DataRepWriter with an indent step of 2.
        XMLWriter xw = (isPrettyPrint(outputProps) ? getPrettyPrintWriter()
                : new XmlRepWriter());

        // Test display output never gets the header flag, the omitted-namespace prefix or the
        // encoding set in the else branch.
        if (ec.isForTestDisplay())
        {
            setTestDisplayProperties(xw, ec);
        }
        else
        {
            xw.setWriteHeader(!_omitXMLDeclaration);
            // This prefix matches internal rep namespace URIs such as the one the IDoc runtime
            // returns from getNamespaceUri.
            xw.setPrefixOfNamespacesToOmit("urn:valtano:rep:");
            xw.setEncoding(_encoding);
        }

        return xw;
    }

    /**
     * Static variant for callers without a runtime instance; for normal output it sets no header
     * flag, encoding or omitted prefix, so the writer's own defaults apply.
     */
    public static XMLWriter getDefaultWriter(Properties outputProps,
            MapExecutionContextInternal ec)
    {
        XMLWriter xw = (isPrettyPrint(outputProps) ? getPrettyPrintWriter()
                : new XmlRepWriter());

        if (ec.isForTestDisplay())
        {
            setTestDisplayProperties(xw, ec);
        }
        return xw;
    }

    private static XMLWriter getPrettyPrintWriter()
    {
        DataWriter dw = new DataRepWriter();
        dw.setIndentStep(2);
        return dw;
    }

    private static XMLWriter setTestDisplayProperties(XMLWriter xs,
            MapExecutionContextInternal ec)
    {
        // Test display output always leaves out the XML declaration.
        xs.setWriteHeader(false);

        // When pretty printing test output, namespaces are suppressed
        if (ec.getRuntimeEditor() != null
                && ec.getRuntimeEditor().isPrettyPrintTestOutput())
        {
            // We only suppress namespaces for the lowest level map
            if (ec.getMapRuntime() != null
                    && ec.getMapRuntime() instanceof StandardMapRuntimeImpl
                    && ((StandardMapRuntimeImpl)ec.getMapRuntime()).getMapNode()
                            .getNextMap() != null)
            {
                // Do no output the namespace suppression
                return xs;
            }

            // Reached only for the last map in a chain. With two chained standard maps, the first
            // has a next map and returns above with namespaces kept, while the second gets here
            // and suppresses them.
            xs.setSuppressNamespaces(true);
        }
        return xs;
    }

    protected void processNamespaceContainer(MapExecutionContextInternal ec,
            Serializer xw, NamespaceContainerNode namespaceContainer)
    {
        // With no map runtime there is no alternate-prefix lookup and no default-namespace check,
        // so every namespace keeps the prefix from its own node.
        MapOrStructRuntimeInternal mapRuntime = ec.getMapRuntime();
        Map<String, NamespaceNode> namespaceMap = null;
        if (mapRuntime != null)
        {
            namespaceMap = mapRuntime.getNamespaceMap();
        }

        BaseNode ncRoot = namespaceContainer.getNamespaceRoot();
        int len = ncRoot.getChildCount();
        for (int i = 0; i < len; i++)
        {
            NamespaceNode ns = (NamespaceNode)ncRoot.getChildAt(i);
            if (ns.getNamespaceUri() == null)
            {
                // No namespace to declare, just skip
                continue;
            }

            // The user may have configured an alternate prefix for the
            // exact namespace
            String prefix = null;
            if (namespaceMap != null)
            {
                // Looks up a user-configured prefix for this exact URI in the map runtime's
                // namespace map.
                prefix = NamespaceHolderDelegate.getNamespacePrefix(
                        namespaceMap, ns.getNamespaceUri());
            }
            // Matching the map's default namespace overrides any alternate prefix with "", so the
            // namespace is declared without a prefix. For example, a URI mapped to prefix "a" that
            // is also the default namespace still ends up with "".
            if (mapRuntime != null
                    && ns.getNamespaceUri().equals(mapRuntime.getDefaultNamespace()))
            {
                prefix = "";
            }

            if (prefix == null)
            {
                // Falls back to the prefix stored on the namespace node when neither the map nor
                // the default namespace supplied one.
                prefix = ns.getPrefix();
            }
            try
            {
                // This will cause xw to write the namespace declarations at
                // the next startElement
                ((XMLWriter)xw).startPrefixMapping(prefix, ns.getNamespaceUri());
            }
            catch (SAXException ex)
            {
                // A failed declaration is recorded as a FATAL status item with code 306, and the
                // loop goes on with the remaining namespaces.
                ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 306, ex);
            }

        }
    }

    /** Import/Export. */
    private static final int CURRENT_VERSION = 1;

    public void doExport(ImportExportContext context) throws IOException
    {
        final int version = CURRENT_VERSION;
        // Writes the version tag, both flags, the unnamed-element namespace and the container
        // list, then the base class data. On import the list is read in doImportObjects rather
        // than with the other properties.
        context.exportVersion(NodeTypeNumbers.REP_RUNTIME_XML, version);

        context.exportPropBoolean(isGenerateXsiNamespace(),
                "generateXsiNamespace");
        context.exportPropInt(getUnnamedElemsNamespace(),
                "unnamedElemsNamespace");
        context.exportList(getNamespaceContainers(), "namespaceContainers");
        context.exportPropBoolean(isOmitXMLDeclaration(), "omitXMLDeclaration");

        super.doExport(context);
    }

    private int _version;

    private int _xmlRepVersion;

    public void doImportProperties(ImportExportContext context)
            throws IOException
    {
        // Both versions are kept in fields because doImportObjects, which runs after this method,
        // decides by them whether to read the container list.
        _version = context.importVersion(NodeTypeNumbers.REP_RUNTIME_XML, CURRENT_VERSION);
        _xmlRepVersion = context.importVersion(NodeTypeNumbers.REP_XML, 6);

        // Rep versions 2 through 4 stored a single container by reference under
        // "namespaceContainer"; it is appended to the container list.
        if (_xmlRepVersion >= 2 && _xmlRepVersion < 5)
        {
            // This is the prior way of specifying a namespace container
            NamespaceContainerNode nsContainer = (NamespaceContainerNode)context
                    .importPropByRef("namespaceContainer", NodeTypeNumbers.NAMESPACE_CONTAINER);
            if (nsContainer != null)
            {
                addNamespaceContainer(nsContainer);
            }
        }

        // Read when either version qualifies. Rep version 2 with runtime version 0 skips them,
        // leaving the fields at 0 and false.
        if (_xmlRepVersion >= 3 || _version >= 1)
        {
            setUnnamedElemsNamespace(context
                    .importPropInt("unnamedElemsNamespace"));
            setGenerateXsiNamespace((context
                    .importPropBoolean("generateXsiNamespace")));
        }

        // Rep versions 4 and above with runtime version 0 skip autoTrim; all other combinations
        // read it.
        if (_xmlRepVersion < 4 || _version >= 1)
        {
            setTrimInput(context.importPropBoolean("autoTrim"));
        }

        // Read with no version check, unlike the properties above.
        setOmitXMLDeclaration(context.importPropBoolean("omitXMLDeclaration"));

        super.doImportProperties(context);
    }

    public void doImportObjects(ImportExportContext context) throws IOException
    {
        // Rep versions below 5 with runtime version 0 skip the list; for rep versions 2 through 4
        // the container may instead have come from doImportProperties.
        if (_xmlRepVersion >= 5 || _version >= 1)
        {
            setNamespaceContainers(context.importList("namespaceContainers"));
        }
        super.doImportObjects(context);
    }

    // /////////////////////////////////////////////////////////
    // View Support
    // //////////////////////////////////////////////////////////
    public String toString()
    {
        return super.toString() + " namespace: "
                + StringUtils.defaultStringNone(_namespaceContainers);
    }
}
