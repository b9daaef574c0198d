package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.struct.ElemNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Helper methods used with RuntimeElemNode
 * 
 * 
 */
public class RuntimeElemHelper {

    /**
     * Returns the first read-only child that has an attribute named attrName whose default value
     * is value, or null. Every child must be a RuntimeElemNode or the cast fails.
     */
    public static RuntimeElemNode getChildByReadOnlyAttribute(
            BaseNode parentElem, String attrName, String value) {
        int len = parentElem.getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            RuntimeElemNode childElem = (RuntimeElemNode) parentElem
                    .getReadOnlyChildAt(i);
            RuntimeElemNode attr = getAttribute(childElem, attrName);
            if (attr != null && value.equals(attr.getDefaultValue())) {
                return childElem;
            }
        }
        return null;
    }

    public static RuntimeElemNode getAttributeHeader(
            RuntimeElemNode runtimeElem) {
        return (RuntimeElemNode) runtimeElem
                .findChildByNameReadOnly("Attributes");
    }

    /**
     * Return the attribute with the name specified
     */
    public static RuntimeElemNode getAttribute(RuntimeElemNode runtimeElem,
            String attrName) {

        // When getUseChildrenOf is set, attributes come from that element instead of this one.
        if (runtimeElem.getUseChildrenOf() != null) {
            runtimeElem = runtimeElem.getUseChildrenOf();
        }

        // First step is to find the attributes by looking for the
        // <Attributes> header element (which is commonly seen for XML files).
        // If this file came from an EDI source, the attributes came from
        // a schema, and will be directly under the element.

        RuntimeElemNode attrElem = null;
        // A match under the <Attributes> header wins over a direct child with the same name.
        BaseNode header = getAttributeHeader(runtimeElem);
        if (header != null) {
            attrElem = (RuntimeElemNode) header.findChildByNameReadOnly(attrName);
        }

        if (attrElem != null) {
            return attrElem;
        }

        // No attributes in the <Attributes> header, now look directly
        // under the element for seldom used feature of showing the
        // attributes there
        List<RuntimeElemNode> attrElems = getAttributes(runtimeElem);
        for (Iterator iterator = attrElems.iterator(); iterator.hasNext();) {
            RuntimeElemNode elem = (RuntimeElemNode) iterator.next();
            if (elem.getName().equals(attrName)) {
                return elem;
            }
        }
        return null;
    }

    /**
     * Get the attributes and return a list of them
     */
    public static List<RuntimeElemNode> getAttributes(RuntimeElemNode runtimeElem) {

        if (runtimeElem.getUseChildrenOf() != null) {
            runtimeElem = runtimeElem.getUseChildrenOf();
        }

        List<RuntimeElemNode> list = new ArrayList<>();

        // Elem type 1 marks an attribute, and an attribute has no attributes of its own, so the
        // list stays empty.
        if (runtimeElem.getElemType() != ElemNode.ELEM_ATTRIBUTE) {
            getAttributes(runtimeElem, list);
        }

        return list;
    }

    /**
     * Get the attributes and add them to the list provided
     */
    public static void getAttributes(RuntimeElemNode runtimeElem,
            List<RuntimeElemNode> list) {

        if (runtimeElem.getUseChildrenOf() != null) {
            runtimeElem = runtimeElem.getUseChildrenOf();
        }

        int len = runtimeElem.getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            RuntimeElemNode childElem = (RuntimeElemNode) runtimeElem
                    .getReadOnlyChildAt(i);

            // Attributes (type 1) are collected. Invisible children, such as the header, are
            // searched recursively. Visible children are skipped, so attributes of nested elements
            // are left out.
            if (childElem.getElemType() == ElemNode.ELEM_ATTRIBUTE) {
                list.add(childElem);
            } else {
                if (childElem.isVisible())
                    continue;
                getAttributes(childElem, list);
            }
        }
    }

    /**
     * Return true if this is an attribute or under the "Attributes" header
     */
    public static boolean isAttributeOrHeader(RuntimeElemNode re) {
        // Walks up only through group type 3 ancestors. It is true at an attribute or at a group
        // named "Attributes" and false at any other kind of node.
        if (re.getElemType() == ElemNode.ELEM_ATTRIBUTE)
            return true;
        if (re.getGroupType() == 3) {
            if (re.getName().equals("Attributes")) {
                return true;
            }

            RuntimeElemNode parent = (RuntimeElemNode) re.getParentBaseNode();
            if (parent == null)
                return false;
            return isAttributeOrHeader(parent);
        }
        return false;
    }

    /**
     * Get the enclosing element for the given attribute. This must respect the
     * concept that the <Attributes> header may be between the attribute and the
     * enclosing element.
     */
    public static RuntimeElemNode getEnclosingElemForAttribute(
            RuntimeElemNode attrElem) {
        // The search starts at the parent, so attrElem itself is never returned. The result is the
        // nearest visible ancestor of elem type 0, or null.
        RuntimeElemNode lookElem = attrElem;

        // Do an unconditional parent lookup - if this was called for an
        // attribute header,
        // we will find the proper enclosing elem
        while (true) {
            lookElem = (RuntimeElemNode) lookElem.getParentBaseNode();
            if (lookElem == null) {
                return null;
            }

            // We only use proper elements, and not sub-elements in special
            // cases
            if (lookElem.getElemType() != ElemNode.ELEM_STANDARD)
                continue;

            if (lookElem.isVisible()) {
                break;
            }
        }

        return lookElem;
    }

    /**
     * Scans the map values linearly and ignores the keys. The first node with a matching prefix
     * wins, and null means no match.
     */
    public static NamespaceNode findNamespaceUri(String prefix,
            Map<String, NamespaceNode> nsNodeMap) {

        Set<Map.Entry<String, NamespaceNode>> entries = nsNodeMap.entrySet();
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            Map.Entry<String, NamespaceNode> entry = (Map.Entry) iterator.next();
            NamespaceNode nsNode = entry.getValue();
            if (nsNode.getPrefix().equals(prefix)) {
                return nsNode;
            }
        }
        return null;
    }

    // Returned from the function below
    static public class UriLocalnamePair {
        public String _uri;

        public String _localname;
    }

    /**
     * @param value elem name as it appears in the source structure
     * @return UriLocalnamePair
     */
    static public UriLocalnamePair getUriLocalnameForElem(String value,
            ExprNode exprNode, Map<String, NamespaceNode> nsNodeMap,
            ExecutionStatusInternal es) {

        // Prefixed names should already be checked in structure load time
        // The default namespace has length(prefix) == 0
        String uri = null;

        // Handles the case that there aren't any namespaces at all
        String unprefixedValue = value;

        if (value != null) {
            int colon = value.indexOf(":");
            // ":item" gives uri "" and local name "item". The leading colon blocks the default
            // namespace.
            if (colon == 0) {
                // The : at the start of the name indicates the
                // element definitely not within a namespace
                // i.e. we're blocking the default prefix
                uri = "";
                value = value.substring(1);
            } else if (colon <= 0) {
                // There is no colon, means there
                // is no prefix, use the default if there is one
                Set<Map.Entry<String, NamespaceNode>> entries = nsNodeMap
                        .entrySet();
                // No colon here, so the URI of the default namespace is used. If several are
                // marked default, the last one in iteration order wins.
                for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
                    Map.Entry<String, NamespaceNode> entry = (Map.Entry) iterator
                            .next();
                    NamespaceNode nsNode = entry.getValue();
                    if (nsNode.isDefault()) {
                        uri = nsNode.getNamespaceUri();
                    }
                }

                if (uri == null) {
                    // No default namespace, set it to blank
                    uri = "";
                }
            } else {
                // Remove the prefix from the value
                String prefix = value.substring(0, colon);
                // For a non-default prefix the local name keeps its prefix. "p:item" is returned
                // as "p:item" with p's URI, while a default prefix gives "item".
                unprefixedValue = value.substring(colon + 1);

                if (prefix.length() > 0) {
                    // Now that we know the uri, find the local name to use
                    NamespaceNode nsNode = findNamespaceUri(prefix, nsNodeMap);
                    if (nsNode != null) {
                        uri = nsNode.getNamespaceUri();

                        // If the default prefix is used, then just send the
                        // unqualified name
                        if (nsNode.isDefault()) {
                            value = unprefixedValue;
                        }
                    }

                    // An unknown prefix records error 340 only when a status is supplied. Either
                    // way the pair comes back with a null uri.
                    if (uri == null && es != null) {
                        StatusItemInternal re = es
                                .addItem(IStatus.ERROR, 340);
                        re.setText(NLS.bind(Messages.RuntimeElemHelper_NamespacePrefix,
                                prefix));
                        if (exprNode != null) {
                            re.addNode(exprNode);
                            re.addNode(DescriptionItemInternal.REASON_ENCLOSING_ELEM,
                                    exprNode.getEnclosingNode());
                        }
                    }
                }
            }
        }
        else {
            // A null value gives an empty uri and an empty local name.
            uri = "";
            value = "";
        }
        UriLocalnamePair up = new UriLocalnamePair();
        up._localname = value;
        up._uri = uri;
        return up;
    }

    /**
     * Return an fn:QName() expression built from the namespace uri and local
     * name of the given element name
     */
    static public String emitQName(String value, ExprNode exprNode,
            Map<String, NamespaceNode> nsNodeMap, ExecutionStatusInternal es) {
        // For example, uri "urn:a" and name "item" give fn:QName('urn:a', 'item') followed by a
        // trailing space.
        UriLocalnamePair up = getUriLocalnameForElem(value, exprNode,
                nsNodeMap, es);
        StringBuffer sb = new StringBuffer();
        sb.append("fn:QName('");
        sb.append(up._uri);
        sb.append("', '");
        sb.append(up._localname);
        sb.append("') ");

        return sb.toString();
    }

}
