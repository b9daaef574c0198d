/*
 * Stores one namespace prefix and URI pair, plus a link to a NamespaceNode and a used flag, and
 * writes the pair to and reads it from an import/export stream. doExport writes a version header,
 * then the URI, then the prefix, and only after that the superclass's data. doImportProperties
 * reads these back in the same order before delegating, so the two methods must change together.
 */
package com.valtano.transform;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.namespacecontainer.NamespaceNode;

import java.io.IOException;

/**
 * NamespaceEntryNode holds a namespace prefix and its URI
 */

public class NamespaceEntryNode extends BaseNodeImpl
{
	// Used during export and import
    String       _namespaceUri;
    String       _namespacePrefix;

    /**
     * Neither exported nor imported here, so on an imported entry it stays null until setNsNode is
     * called.
     */
    NamespaceNode _nsNode;

    /**
     * Starts true for every new entry and is not serialized, so an imported entry is marked used.
     */
    boolean      _used = true;

    private static final  int CURRENT_VERSION = 1;
    /**
     * Records the version read on import, which may be lower than CURRENT_VERSION when older data
     * is loaded.
     */
    private int             _version;

    public NamespaceEntryNode(BaseTypeNode node)
    {
        super(node);
    }
    
    public String getNamespaceUri()
    {
        return _namespaceUri;
    }

    public void setNamespaceUri(String namespace)
    {
        _namespaceUri = namespace;
    }

    public String getNamespacePrefix()
    {
        return _namespacePrefix;
    }

    public void setNamespacePrefix(String namespacePrefix)
    {
        _namespacePrefix = namespacePrefix;
    }

    public NamespaceNode getNsNode() 
    {
        return _nsNode;
    }

    public void setNsNode(NamespaceNode _nsNode) 
    {
        this._nsNode = _nsNode;
    }

    public boolean isUsed()
    {
        return _used;
    }

    public void setUsed(boolean used)
    {
        _used = used;
    }

    public void doExport(ImportExportContext context) throws IOException
    {
        int version = CURRENT_VERSION;
        // 161 is the type code of a namespace entry
        context.exportVersion(NodeTypeNumbers.STRUCT_NAMESPACE_ENTRY,version);
        context.exportPropString(_namespaceUri, "namespaceUri");
        context.exportPropString(_namespacePrefix, "namespacePrefix");
        super.doExport(context);
    }

    public void doImportProperties(ImportExportContext context) throws IOException
    {
        _version = context.importVersion(NodeTypeNumbers.STRUCT_NAMESPACE_ENTRY,CURRENT_VERSION);
        // If the version read is below 1, both properties stay unset, which leaves them null on a
        // freshly built entry.
        if (_version>=1)
        {
            _namespaceUri = context.importPropString("namespaceUri");
            _namespacePrefix = context.importPropString("namespacePrefix");
        }
        super.doImportProperties(context);
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // String concatenation renders a missing prefix or URI as null, e.g. null:null for an
        // unset entry.
        return _namespacePrefix + ":" + _namespaceUri;
    }

}
