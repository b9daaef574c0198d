package com.valtano.transform;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;

/**
 * A main node (struct or map) whose elements carry namespaces. The elements hold only an index
 * into the holder's namespace entries; the holder, through its NamespaceHolderDelegate, turns the
 * index into a namespace, a URI or a qualified name, using the namespace containers of its XML
 * rep.
 */
public interface NamespaceHolder extends BaseMainNode
{
    /**
     * @param refNode
     *            the element asking, or null for the holder's own delegate
     */
    public NamespaceHolderDelegate getNsHolderDelegate(NamespaceHolderElem refNode);

    /**
     * Adds the namespace to the holder's entries (or finds it there).
     * 
     * @return the index to store in the element
     */
    public int addElemNamespace(NamespaceNode nsNode, NamespaceHolderElem refNode);

    /**
     * Resolves the namespace index stored in refNode through this holder's entries.
     */
    public NamespaceNode getElemNamespace(NamespaceHolderElem refNode);

    /**
     * With ignoreDefault true an element in the default namespace gives null, as in
     * NamespaceHolderElem.getNamespaceUri(boolean).
     */
    public String getElemNamespaceUri(NamespaceHolderElem refNode, boolean ignoreDefault);

    /**
     * @return the local name with the prefix of the element's namespace
     */
    public String getElemQName(String localname, NamespaceHolderElem refNode);

    /**
     * @param refNode
     *            the node asking, or null
     * @return the XML rep whose namespace containers are used, or null if there is none
     */
    public XmlRepRuntimeImpl getXmlRepRuntime(BaseNode refNode);
}
