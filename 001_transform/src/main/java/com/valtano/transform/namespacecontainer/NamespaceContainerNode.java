/*
 * Describes a main node that keeps namespaces as children of one root, each named by its prefix,
 * and also holds a default namespace URI. Namespaces can be looked up by prefix or URI and added
 * by name and URI, and the container's namespaces can be merged into maps keyed by URI.
 */
package com.valtano.transform.namespacecontainer;

import com.valtano.transform.TransformMainNode;

import java.util.Map;

public interface NamespaceContainerNode extends TransformMainNode
{
    /**
     * The property key under which the default namespace URI is exported and imported.
     */
    static final String DEFAULTNAMESPACEURI = "defaultNamespaceUri";

    NamespaceNode getNamespaceRoot();

    void setNamespaceRoot(NamespaceNode namespaceRoot);

    String getDefaultNamespaceUri();

    void setDefaultNamespaceUri(String defaultNamespaceUri);

    NamespaceNode findNamespaceByPrefix(String name);

    NamespaceNode findNamespaceByUri(String uri);

    NamespaceNode addNamespace(String name, String uri);

    NamespaceNode getDefaultNamespace();

    Map<String, NamespaceNode> getMap();

    /**
     * In the implementation, the returned context collects merged namespaces across calls. Pass
     * null on the first call and the previous result on each later one.
     */
    Object addToMap(
      Object mergeContext,
      Map<String, NamespaceNode> usedNsMap,
      String preferredDefaultUri);

    void addToMap(
      Map<String, NamespaceNode> usedNsMap,
      String uri,
      NamespaceNode nsNode);
}
