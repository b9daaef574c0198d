package com.valtano.transform.namespacecontainer;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.TransformMainNodeImpl;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NamespaceContainerNodeImpl extends TransformMainNodeImpl
  implements
    NamespaceContainerNode
{
    // Prefix used for namespaces given with an empty prefix
    protected static final String DEFAULT = "default";

    protected NamespaceNode       _namespaceRoot      =
      (NamespaceNode)findType(221).createNode();

    protected String              _defaultNamespaceUri;

    // Used to assign unique prefix/names for null prefixes
    protected int                 _generatedSeq;

    // Properties to import
    static private final int      CURRENT_VERSION = 3;
    private int                   _version;

    public NamespaceContainerNodeImpl(BaseTypeNode baseTypeNode)
    {
        super(baseTypeNode);
        _namespaceRoot.setNamespaceContainer(this);
    }

    public BaseNode getMainNodeRoot()
    {
        return getNamespaceRoot();
    }

    public void setMainNodeRoot(BaseNode root)
    {
        setNamespaceRoot((NamespaceNode)root);
    }

    public NamespaceNode getNamespaceRoot()
    {
        return _namespaceRoot;
    }

    public void setNamespaceRoot(NamespaceNode root)
    {
        _namespaceRoot = root;
    }

    public String getDefaultNamespaceUri()
    {
        return _defaultNamespaceUri;
    }

    /**
     * An empty string is stored as null, so a null default URI means none is set.
     */
    public void setDefaultNamespaceUri(String defaultNsUri)
    {
        // Do not let an empty string get put here
        if ((defaultNsUri != null) && defaultNsUri.equals(""))
        {
            defaultNsUri = null;
        }

        _defaultNamespaceUri = defaultNsUri;
    }

    public NamespaceNode findNamespaceByPrefix(String name)
    {
        return (NamespaceNode)_namespaceRoot.findChildByName(name);
    }

    public NamespaceNode findNamespaceByUri(String uri)
    {
        for (int i = 0, len = _namespaceRoot.getChildCount(); i < len; i++)
        {
            if (uri.equals(
              ((NamespaceNode)_namespaceRoot.getChildAt(i)).getNamespaceUri()))
            {
                return (NamespaceNode)_namespaceRoot.getChildAt(i);
            }
        }

        return null;
    }

    /**
     * Appends 1, 2, ... to the name until no namespace has that prefix; for example "a" becomes
     * "a2" when "a" and "a1" are both taken.
     */
    protected String checkDupPrefix(String name)
    {
        int nameSuffix = 0;
        String checkName = name;
        while (true)
        {
            if (findNamespaceByPrefix(checkName) != null)
            {
                nameSuffix++;
                checkName = name + nameSuffix;
                continue;
            }
            break;
        }

        return checkName;
    }

    /**
     * Returns the existing node when the URI is already known. A null URI is reported as
     * impossible, and the xml namespace always gets the prefix "xml".
     */
    public NamespaceNode addNamespace(String name, String uri)
    {
        if (uri == null)
        {
            Util.impossible("URI not specified");
        }

        // If it is an xml namespace, we force the name
        if (XmlUtils.isXmlNamespace(uri))
        {
            name = "xml";
        }

        NamespaceNode nsNode = findNamespaceByUri(uri);
        if (nsNode == null)
        {
            // Fix empty name
            if ((name != null) && name.equals(""))
            {
                name = DEFAULT;
            }

            // URI is new
            // If preferred name is used, use something else
            name = checkDupPrefix(name);

            nsNode = (NamespaceNode)findType(222).createNode();
            nsNode.setNamespaceContainer(this);
            nsNode.setNamespaceUri(uri);

            // A null name gets a generated prefix that is flagged as made up, so a real name given
            // later can replace it.
            if (name == null)
            {
                generateNsPrefix(nsNode);
            }
            else
            {
                // Any prefix starting with "default", such as "default1" made by checkDupPrefix,
                // can claim the default URI, but only while no default namespace is present.
                if (name.startsWith(DEFAULT))
                {
                    // This becomes the default URI if no default one
                    // was set yet
                    if (getDefaultNamespace() == null)
                    {
                        setDefaultNamespaceUri(uri);
                    }
                }

                nsNode.setName(name);
            }

            nsNode.nodeInsert(_namespaceRoot, null, -1);
            modified(0);
        }
        else
        {
            // URI exists
            // Name may have been auto-generated in the past, if so
            // alter it
            if ((name != null) && !name.equals(""))
            {
                // Only a generated prefix is replaced; a prefix that came from a definition is
                // kept even if a different name is offered.
                if (nsNode.isMadeUp())
                {
                    name = checkDupPrefix(name);
                    nsNode.setName(name);
                    nsNode.setMadeUp(false);
                    modified(0);
                }
            }
        }

        return nsNode;
    }

    public NamespaceNode getDefaultNamespace()
    {
        if (getDefaultNamespaceUri() == null)
        {
            return null;
        }

        for (int i = 0, len = _namespaceRoot.getChildCount(); i < len; i++)
        {
            NamespaceNode nsNode = (NamespaceNode)_namespaceRoot.getChildAt(i);
            if (nsNode.getNamespaceUri().equals(getDefaultNamespaceUri()))
            {
                return nsNode;
            }
        }

        return null;
    }

    /**
     * Create a prefix for use when one does not exist in the definition.
     */
    protected void generateNsPrefix(NamespaceNode nsNode)
    {
        // The counter keeps rising across calls, so generated prefixes are never reused; taken
        // ones such as "ns2" are skipped.
        do
        {
            _generatedSeq++;
            String genPrefix = "ns" + _generatedSeq;
            if (findNamespaceByPrefix(genPrefix) == null)
            {
                nsNode.setName(genPrefix);
                nsNode.setMadeUp(true);
                break;
            }
        }
        while (true);
    }

    /**
     * Used for a single namespaceContainer. If the prefix is already in the
     * export set, then change it.
     */
    private void addToMerged(NamespaceNode nsNode,
      Map<String, NamespaceNode> mergedMap,
      Map<String, NamespaceNode> mergedPrefixMap)
    {
        // If we already have the URI, we don't care if there is a name
        // colision
        if (mergedMap.get(nsNode.getNamespaceUri()) != null)
        {
            return;
        }

        // If the prefix exists in the already merged namespaces, we have to
        // change the prefix
        NamespaceNode newNsNode;
        // Each clash appends one underscore to a new copy, for example "p" becomes "p_" then
        // "p__", so the container's own node is never renamed.
        while (mergedPrefixMap.get(nsNode.getPrefix()) != null)
        {
            // We need to make a new node since the old one has a namespace
            // prefix that already exists
            String newPrefix = nsNode.getPrefix() + "_";
            String nsUri = nsNode.getNamespaceUri();
            newNsNode =
              (NamespaceNode)nsNode.getBaseTypeNode().createNode();
            newNsNode.setNamespaceUri(nsUri);
            newNsNode.setNamespaceContainer(nsNode.getNamespaceContainer());
            newNsNode.setPrefix(newPrefix);
            nsNode = newNsNode;
        }

        mergedMap.put(nsNode.getNamespaceUri(), nsNode);
        mergedPrefixMap.put(nsNode.getPrefix(), nsNode);
    }

    /**
     * Adds all namespaces below the given root to the merged maps, except
     * the default namespace of the merge context.
     */
    private void addContainerToMerged(CombineContext mergeContext,
      BaseNode ncRoot,
      Map<String, NamespaceNode> mergedMap,
      Map<String, NamespaceNode> mergedPrefixMap)
    {
        for (int i = 0, len = ncRoot.getChildCount(); i < len; i++)
        {
            NamespaceNode nsNode = (NamespaceNode)ncRoot.getChildAt(i);
            // Do not add the default namespace
            if ((mergeContext._defaultNamespace == null) ||
              !nsNode.getNamespaceUri().equals(
                mergeContext._defaultNamespace.getNamespaceUri()))
            {
                addToMerged(nsNode, mergedMap, mergedPrefixMap);
            }
        }
    }

    private class CombineContext
    {
        NamespaceNode              _defaultNamespace;

        Map<String, NamespaceNode> _mergedMap;

        /**
         * Keyed by prefix; it holds the same nodes as the URI map and feeds
         * getNamespacesFromMerge.
         */
        Map<String, NamespaceNode> _mergedPrefixMap =
          new HashMap<String, NamespaceNode>();

        CombineContext(Map<String, NamespaceNode> mergedMap)
        {
            _mergedMap = mergedMap;
        }
    }

    /**
     * Adds this namespace container to the encompassing map. Prefix conflicts
     * are resolved as the map is built up.
     */
    public Object addToMap(Object context,
      Map<String, NamespaceNode> mergeContext, String preferredDefaultUri)
    {
        CombineContext cc = (CombineContext)context;

        if (cc == null)
        {
            cc = new CombineContext(mergeContext);
        }

        // Use the namespace with the preferred URI as the default one
        if (preferredDefaultUri != null)
        {
            BaseNode ncRoot = getNamespaceRoot();
            for (int i = 0, len = ncRoot.getChildCount(); i < len; i++)
            {
                NamespaceNode nsNode = (NamespaceNode)ncRoot.getChildAt(i);
                // There is no break, so if several nodes share the preferred URI the last one is
                // chosen. A default chosen in an earlier call stays when this container has no
                // match.
                if (nsNode.getNamespaceUri().equals(preferredDefaultUri))
                {
                    cc._defaultNamespace = nsNode;
                }
            }
        }

        // We have the preferred URI (or maybe not found)
        // Now we can add all the others.
        addContainerToMerged(cc, getNamespaceRoot(), cc._mergedMap,
          cc._mergedPrefixMap);

        return cc;
    }

    public static NamespaceNode getDefaultNamespaceFromMerge(Object mergeContext)
    {
        if (mergeContext == null)
        {
            return null;
        }

        CombineContext cc = (CombineContext)mergeContext;
        return cc._defaultNamespace;
    }

    public static Iterator<NamespaceNode> getNamespacesFromMerge(
      Object mergeContext)
    {
        if (mergeContext == null)
        {
            return null;
        }

        CombineContext cc = (CombineContext)mergeContext;
        // Returns null when no merge has been started.
        return cc._mergedPrefixMap.values().iterator();
    }

    public Map<String, NamespaceNode> getMap()
    {
        Map<String, NamespaceNode> map = new HashMap<String, NamespaceNode>();

        BaseNode ncRoot = getNamespaceRoot();
        for (int i = 0, len = ncRoot.getChildCount(); i < len; i++)
        {
            NamespaceNode nsNode = (NamespaceNode)ncRoot.getChildAt(i);

            map.put(nsNode.getNamespaceUri(), nsNode);
        }

        return map;
    }

    public void addToMap(Map<String, NamespaceNode> map, String uri,
      NamespaceNode nsNode)
    {
        map.put(uri, nsNode);
    }

    public void postCloneFixup(BaseNode oldObject, int guiState)
    {
        if (_namespaceRoot != null)
        {
            // The root is fixed up against this container so its namespaces point to the clone.
            _namespaceRoot.postCloneFixup(this, 0);
        }

        super.postCloneFixup(this, guiState);
    }

    public void doExport(ImportExportContext context) throws IOException
    {
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.NAMESPACE_CONTAINER, version);

        // Version 1 variables
        if (version >= 1)
        {
            context.exportObject(_namespaceRoot, "namespaceRoot");
        }

        // Version 2 variables
        if (version >= 2)
        {
            context.exportPropString(_defaultNamespaceUri, DEFAULTNAMESPACEURI);
        }

        super.doExport(context);
    }

    public void doImportProperties(ImportExportContext context)
      throws IOException
    {
        // A zero version means the data carried no container version, so the namespace node
        // version is read instead.
        _version = context.importVersion(NodeTypeNumbers.NAMESPACE_CONTAINER, CURRENT_VERSION);
        if (_version == 0)
        {
            // Version of namespace node
            _version = context.importVersion(NodeTypeNumbers.NAMESPACE, CURRENT_VERSION);
        }

        // Version 2
        if (_version >= 2)
        {
            // Read directly rather than through the setter, so an empty string is not turned into
            // null here.
            _defaultNamespaceUri = context.importPropString(DEFAULTNAMESPACEURI);
        }

        super.doImportProperties(context);
    }

    public void doImportObjects(ImportExportContext context)
      throws IOException
    {
        if (_version >= 1)
        {
            // Replaces the root created at construction with the imported one.
            _namespaceRoot = (NamespaceNode)context.importObject("namespaceRoot");
        }

        super.doImportObjects(context);
    }
}
