/*
 * Represents a struct in XML form. Most settings are kept in an XmlRepRuntimeImpl, which also
 * serves as the node's base runtime. The auto-fix flag, the XSD-import flag and the imported
 * version are kept on the node itself. Namespace containers live in the runtime. Adding or
 * removing one through this node, or changing one of their files, invalidates the struct's
 * namespace holder delegate so namespace data is read again. Export writes the version and the
 * auto-fix flag before the superclass data, and import reads them back in the same order.
 */
package com.valtano.transform.rep.xml;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * The Xml representation.
 */
public class XmlRepNode extends RepNode
{

    private static final Log _log = LoggerSupport.makeLogger();

    // Export / import property names
    public static final String NAMESPACECONTAINER = "namespaceContainer";

    public static final String NAMESPACECONTAINERS = "namespaceContainers";

    public static final String UNNAMEDELEMSNAMESPACE = "unnamedElemsNamespace";

    public static final String AUTOFIXNAMESPACEMISMATCH =
            "autoFixNamespaceMismatch";

    public static final String GENERATEXSINAMESPACE =
            "generateXsiNamespace";

    public static final String OMITXMLDECLARATION = "omitXMLDeclaration";

    /**
     * The two integer codes for setUnnamedElemsNamespace; the constructor starts with
     * UNNAMED_USE_NONE.
     */
    public static final int UNNAMED_USE_NONE = 0;

    public static final int UNNAMED_USE_DEFAULT = 1;

    public static final String UNNAMED_USE_DEFAULTN =
            Messages.XmlRepNode_DefaultNamespace;

    public static final String UNNAMED_USE_NONEN =
            Messages.XmlRepNode_NoNamespace;

    /**
     * Alternating pairs of a display label and its integer code: default namespace maps to 1 and
     * no namespace maps to 0.
     */
    public static final Object[] UNNAMED_ELEMS_NAMESPACE_VALUES =
    { UNNAMED_USE_DEFAULTN, UNNAMED_USE_DEFAULT, UNNAMED_USE_NONEN,
            UNNAMED_USE_NONE };

    /**
     * Unlike most XML settings, this flag is a node field, not a runtime value; doExport and
     * doImportProperties persist it.
     */
    protected boolean _autoFixNamespaceMismatch;
    
    /** Whether this is imported from XSD or Sample */
    protected boolean _xsdImport;

    /**
     * This is the same object as _runtime, held with its XML type so that XML-specific runtime
     * methods can be called without a cast.
     */
    protected XmlRepRuntimeImpl _xmlRuntime;

    // This is the current version of information in the JMX.
    public static final int CURRENT_VERSION = 6;

    /**
     * The version read in doImportProperties; properties after version 3 are read only when it is
     * at least 3.
     */
    private int _version;

    public XmlRepNode(BaseTypeNode type)
    {
        // The superclass is built first, so getName() below already returns the node's name for
        // the runtime.
        super(type);

        // The XML runtime is also the base runtime of this node.
        _runtime =
                _xmlRuntime =
                        new XmlRepRuntimeImpl(type
                                .findType(692));
        // The runtime takes the node's name so that both report the same name.
        _runtime.setName(getName());

        // This uses the setter, which also calls invalidateNsHolderDelegate; that method checks
        // getStructNode() for null, so calling it during construction is allowed.
        setUnnamedElemsNamespace(UNNAMED_USE_NONE);

        // Auto-fix is on by default only when the type's runtime reports this capability;
        // otherwise the field keeps its default of false.
        if (type.getRuntime().hasCapability(27, 2097152))
        {
            setAutoFixNamespaceMismatch(true);
        }

        // This is ignored in XML

        setPadOutput(false);
    }

    /**
     * Add the namespaceContainer nodes.
     */
    @Override
    public void getReferencedNodes(final Set<BaseMainNode> nodeSet)
    {
        super.getReferencedNodes(nodeSet);

        // With no namespace containers, only the nodes added by the superclass are reported.
        if (_runtime.getNamespaceContainers() == null)
            return;

        Iterator iter = _runtime.getNamespaceContainers().iterator();
        NamespaceContainerNode nsc;

        while (iter.hasNext())
        {
            nsc = (NamespaceContainerNode) iter.next();
            // Each container is added to the shared set, so a container already referenced
            // elsewhere is not counted twice.
            nodeSet.add(nsc);
        }

    }

    /**
     * Override to replace the moved namespaceContainer node.
     */
    @Override
    public boolean referencedNodeMoved(IFile oldFile, IFile newFile)
    {
        // The superclass result is discarded; this method always returns false, whether or not a
        // container matched.
        super.referencedNodeMoved(oldFile, newFile);

        if (_runtime.getNamespaceContainers() == null)
            return false;

        Iterator iter = _runtime.getNamespaceContainers().iterator();
        NamespaceContainerNode nsc;
        boolean found = false;
        while (iter.hasNext())
        {
            nsc = (NamespaceContainerNode) iter.next();
            // Only the first container whose resource equals oldFile is removed; the break stops
            // the loop after it.
            if (nsc.getResource().equals(oldFile))
            {
                _xmlRuntime.removeNamespaceContainer(nsc);
                found = true;
                break;
            }
        }
        if (found)
        {
            // Add the new one if we have one
            if (newFile != null)
            {
                // A null newFile means the file was deleted rather than moved, so the container is
                // only removed. Unlike addNamespaceContainer, this path neither invalidates the
                // delegate nor notifies the dependency manager.
                _xmlRuntime.addNamespaceContainer((NamespaceContainerNode) getRuntime()
                        .findMainNode(newFile));
            }
        }

        // for now a move is ok
        return false;
    }

    /**
     * Remove the namespace delegate so it will be reloaded from the namespace
     * container.
     */
    @Override
    public void referencedNodeModified(IFile file)
    {
        super.referencedNodeModified(file);

        if (_runtime.getNamespaceContainers() == null)
            return;

        Iterator iter = _runtime.getNamespaceContainers().iterator();
        NamespaceContainerNode nsc;
        while (iter.hasNext())
        {
            nsc = (NamespaceContainerNode) iter.next();
            // The delegate is invalidated at most once, even if several containers share the
            // modified file.
            if (nsc.getResource().equals(file))
            {
                invalidateNsHolderDelegate();
                break;
            }
        }
    }

    /**
     * Invalidates internal structures containing namespace information,
     * notifications may be to child XML elements requesting them to re-read
     * namespace information for the namespaces & prefixes in this document.
     */
    protected void invalidateNsHolderDelegate()
    {
        StructNode structNode = getStructNode();
        if (structNode != null)
        {
            // Marking the delegate invalid makes namespace prefixes and URIs be read again from
            // the current containers the next time they are needed.
            structNode.getNsHolderDelegate(null).makeInvalid();
        }
    }

    public void addNamespaceContainer(NamespaceContainerNode namespaceContainer)
    {
        // The runtime's list is updated first, so the invalidation and the dependency notification
        // both see the new container.
        _xmlRuntime.addNamespaceContainer(namespaceContainer);
        invalidateNsHolderDelegate();

        if (getDependencyManager() != null)
        {
            // The struct is reported as having changed references so that dependent files can be
            // tracked; this is skipped when no dependency manager exists.
            getDependencyManager().referencedFilesChanged(getStructNode());
        }
    }

    public void removeNamespaceContainer(NamespaceContainerNode namespaceContainer)
    {
        // This mirrors addNamespaceContainer: remove, invalidate, then notify.
        _xmlRuntime.removeNamespaceContainer(namespaceContainer);
        invalidateNsHolderDelegate();

        if (getDependencyManager() != null)
        {
            getDependencyManager().referencedFilesChanged(getStructNode());
        }

    }

    // ---- Struct methods -------------------

    public int getUnnamedElemsNamespace()
    {
        return _xmlRuntime.getUnnamedElemsNamespace();
    }

    public void setUnnamedElemsNamespace(int unnamedElemsNamespace)
    {
        _xmlRuntime.setUnnamedElemsNamespace(unnamedElemsNamespace);
        // Changing which namespace unnamed elements use changes namespace resolution, so the
        // cached delegate is dropped.
        invalidateNsHolderDelegate();
    }

    public boolean isGenerateXsiNamespace()
    {
        return _xmlRuntime.isGenerateXsiNamespace();
    }

    public void setGenerateXsiNamespace(boolean gen)
    {
        _xmlRuntime.setGenerateXsiNamespace(gen);
    }

    public boolean isAutoFixNamespaceMismatch()
    {
        return _autoFixNamespaceMismatch;
    }

    public boolean isOmitXMLDeclaration()
    {
        return _xmlRuntime.isOmitXMLDeclaration();
    }

    public void setOmitXMLDeclaration(boolean omitXMLDeclaration)
    {
        _xmlRuntime.setOmitXMLDeclaration(omitXMLDeclaration);
    }

    public void setAutoFixNamespaceMismatch(boolean autoFixNamespaceMismatch)
    {
        _autoFixNamespaceMismatch = autoFixNamespaceMismatch;
    }

    public void setXsdImport(boolean xsd)
    {
        _xsdImport = xsd;
    }
    
    public boolean isXsdImport()
    {
        return _xsdImport;
    }
    
    // ---------------------------------------------------------------------
    // Import / Export Methods
    // ---------------------------------------------------------------------
    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        // The version is written first so that doImportProperties can read it before deciding
        // which properties are present.
        context.exportVersion(NodeTypeNumbers.REP_XML, CURRENT_VERSION);

        context.exportPropBoolean(isAutoFixNamespaceMismatch(),
                AUTOFIXNAMESPACEMISMATCH);

        // Superclass properties come after this node's, in the same order doImportProperties reads
        // them.
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context)
            throws IOException
    {
        // These properties are present from version 3 on
        _version = context.importVersion(NodeTypeNumbers.REP_XML, CURRENT_VERSION);

        // Streams written before version 3 do not have these two properties, so they keep their
        // constructor defaults.
        if (_version >= 3)
        {
            setUnnamedElemsNamespace(context.importPropInt(UNNAMEDELEMSNAMESPACE));

            setAutoFixNamespaceMismatch(context
                    .importPropBoolean(AUTOFIXNAMESPACEMISMATCH));
        }

        // Superclass properties are read last, matching the order used in doExport.
        super.doImportProperties(context);

    }

}
