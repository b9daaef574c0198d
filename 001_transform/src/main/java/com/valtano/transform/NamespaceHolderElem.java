package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.base.TreePath;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;

import java.util.Map;

/**
 * An element with a name in a namespace. The element stores the index of its namespace in the
 * NamespaceHolder of its tree (0 for no namespace).
 */
public interface NamespaceHolderElem extends BaseNode
{
    /**
     * The index is valid only in the holder of this element's tree. A copy into another tree takes
     * over the URI (copyNamespaceUriFrom), not the index.
     */
    public int getNamespaceIndex();

    /**
     * The index should come from addElemNamespace of the same holder; 0 means no namespace.
     */
    public void setNamespaceIndex(int index);

    /**
     * @return the name without prefix
     */
    public String getLocalName();

    /**
     * @return the name with the prefix that the map gives to its namespace, or the local name if
     *         the map has none
     */
    public String getName(Map<String, NamespaceNode> nsNodeMap);

    /**
     * The URI of the element's namespace, resolved through its holder. The variant with
     * ignoreDefault decides how the default namespace is treated.
     */
    public String getNamespaceUri();

    /**
     * @param ignoreDefault
     *            true to give null for an element in the default namespace
     */
    public String getNamespaceUri(boolean ignoreDefault);

    /**
     * Puts the element in the namespace, which must be known to the namespace containers of the
     * rep.
     * 
     * @throws DesignException
     *             (115) if the URI is not known
     */
    public void setNamespaceUri(String namespaceUri, XmlRepRuntimeImpl xmlRepNode);

    /**
     * Marks the element's namespace as used by the tree.
     */
    public void markUsed();

    /**
     * @return the namespace URI the runtime uses for the element (empty for none)
     */
    public String getNamespaceUriForRuntime();

    /**
     * @return the path from the root to this element, through visible elements only
     */
    public TreePath getVisibleTreePathToRoot();

    /**
     * Appends the index of this element among its same-named siblings, between the brackets, if it
     * has such siblings.
     */
    public void appendNodeIndex(StringBuffer path, char openBracket, char closeBracket);
}
