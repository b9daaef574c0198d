/*
 * Holds one XML namespace whose prefix is the node's name, along with its URI, a flag for a
 * generated prefix, a directory string and its owning container. The container link is set from
 * the parent's main node on creation or recreation, from the argument passed in postCloneFixup,
 * and from the imported object. Any change to the node also marks the whole container as modified
 * and refreshes the selected node in the editor. Properties are saved and loaded by version, and
 * doImportObjects relies on the version that doImportProperties stored.
 */
package com.valtano.transform.namespacecontainer;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.TreeActionCommon;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.util.StringUtils;

import java.io.IOException;

public class NamespaceNode extends BaseNodeImpl
{
    public final static String              NAMESPACEURI = "namespaceUri";

    public final static String              MADEUP       = "madeUp";

    public final static String              DIRECTORY    = "directory";

    // The namespace prefix used is the name

    protected String                        _namespaceUri;

    // True if the namespace prefix was a generated one
    protected boolean                       _madeUp;

    /**
     * This is a plain stored property, saved and loaded with version 2 data.
     */
    protected String                        _directory;

    /**
     * isDefault and modifiedSubclass dereference this field, so it must be set before either of
     * them runs.
     */
    protected NamespaceContainerNode _namespaceContainer;

    // Properties to import
    static private final int                CURRENT_VERSION = 3;
    /**
     * doImportProperties sets this and doImportObjects reads it, so properties must be imported
     * before objects.
     */
    private int                             _version;

    public NamespaceNode(BaseTypeNode baseTypeNode)
    {
        super(baseTypeNode);
    }

    public BaseMainNode getMainNode()
    {
        return _namespaceContainer;
    }

    public NamespaceContainerNode getNamespaceContainer()
    {
        // The cast works because getMainNode returns the stored container.
        return (NamespaceContainerNode)getMainNode();
    }

    public void setNamespaceContainer(
      NamespaceContainerNode namespaceContainer)
    {
        _namespaceContainer = namespaceContainer;
    }

    public String getPrefix()
    {
        return getName();
    }

    public void setPrefix(String prefix)
    {
        setName(prefix);
    }

    public String getNamespaceUri()
    {
        return _namespaceUri;
    }

    public void setNamespaceUri(String namespace)
    {
        _namespaceUri = namespace;
        // The tree display string includes the URI, so the tree text has to be refreshed.
        treeStringModified();
    }

    public boolean isMadeUp()
    {
        return _madeUp;
    }

    public void setMadeUp(boolean madeUp)
    {
        _madeUp = madeUp;
    }

    public boolean isDefault()
    {
        // A namespace is the default one when its URI matches the container's default URI. For
        // example, a container default of "urn:a" and a node URI of "urn:a" give true.
        if (StringUtils.equals(getNamespaceUri(),
          _namespaceContainer.getDefaultNamespaceUri()))
        {
            return true;
        }

        return false;
    }

    public String getDirectory()
    {
        return _directory;
    }

    public void setDirectory(String directory)
    {
        _directory = directory;
    }

    protected void createdRecreatedCommon()
    {
        // We know about out container
        BaseNode parentNs = getParentBaseNode();

        // The parent must already be attached, because the container is taken from the parent's
        // main node.
        _namespaceContainer = (NamespaceContainerNode)parentNs.getMainNode();
    }

    public void created(TreeActionCommon cAction)
    {
        createdRecreatedCommon();
    }

    public void recreated()
    {
        createdRecreatedCommon();
    }

    public void modifiedSubclass(int options)
    {
        super.modifiedSubclass(options);

        // Anything that changes a namespace node changes the
        // entire list
        _namespaceContainer.modified(0);

        // Don't refresh the editor while GUI updates are suppressed
        if (!getRuntime().isSuppressGuiUpdate() && (getEditor() != null))
        {
            ((RuntimeEditor)getEditor()).refreshEditorSelectedNode(this);
        }
    }

    public void postCloneFixup(BaseNode oldObject, int guiState)
    {
        // The container passes itself as oldObject when fixing up its root after a clone, so the
        // argument is stored as the new owner.
        _namespaceContainer = (NamespaceContainerNode)oldObject;

        super.postCloneFixup(oldObject, guiState);
    }

    public void doExport(ImportExportContext context) throws IOException
    {
        // The version is always the current one, so both blocks below run. The gates mirror the
        // checks on import.
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.NAMESPACE, version);

        // Version 1 stuff
        if (version >= 1)
        {
            context.exportPropString(_namespaceUri, NAMESPACEURI);
            context.exportObject(_namespaceContainer, "namespaceContainer");
        }

        // Version 2 stuff
        if (version >= 2)
        {
            context.exportPropBoolean(_madeUp, MADEUP);
            context.exportPropString(_directory, DIRECTORY);
        }

        super.doExport(context);
    }

    public void doImportProperties(ImportExportContext context)
      throws IOException
    {
        // Data from version 1 leaves _madeUp as false and _directory as null.
        _version = context.importVersion(NodeTypeNumbers.NAMESPACE, CURRENT_VERSION);

        if (_version >= 1)
        {
            _namespaceUri = context.importPropString(NAMESPACEURI);
        }

        if (_version >= 2)
        {
            _madeUp = context.importPropBoolean(MADEUP);
            _directory = context.importPropString(DIRECTORY);
        }

        super.doImportProperties(context);
    }

    public void doImportObjects(ImportExportContext context)
      throws IOException
    {
        if (_version >= 0)
        {
            // The container reference is read for any non-negative stored version.
            _namespaceContainer = (NamespaceContainerNode)context.importObject("namespaceContainer");
        }

        super.doImportObjects(context);
    }

    public long getExprDataType(int type)
    {
        // Namespaces have no data type
        return 0;
    }

    /**
     * Display string for tree viewer
     */
    public String treeDisplayString()
    {
        // Show the URI as well if it is there
        if (getNamespaceUri() != null)
        {
            // The name and URI are separated by two spaces, for example "ns1  urn:x".
            return getName() + "  " + getNamespaceUri();
        }
        else
        {
            return getName();
        }
    }

    public String listDisplayString()
    {
        return treeDisplayString();
    }
}
