package com.valtano.transform.codegen;

import com.valtano.base.BaseNode;
import com.valtano.transform.map.MapElemNode;

/**
 * A node of the code generation tree built from a map: each node generates the code of one part
 * of the map element it is attached to, then the code of its children.
 */
public interface CodeGenBaseNode
    extends BaseNode
{
    public MapElemNode getMapElemNode();

    public void setMapElemNode(MapElemNode node);

    /**
     * True when the node generates nothing of its own.
     */
    public boolean isEmpty();

    /**
     * An empty node generates nothing of its own. generate still goes on to its children.
     */
    public void setEmpty(boolean empty);

    /**
     * Creates the context of a generation starting at this node; there is one context per
     * generation, so later calls return the same one.
     */
    public CodeGenContext createContext(CodeGen codeGen);

    /**
     * @return the context of the last generation of this node
     */
    public CodeGenContext getContext();

    /**
     * Generates this node within the context, then its children.
     */
    public GenerateCallContext generate(CodeGenContext context, GenerateCallContext gcc);

    /**
     * Adds the child at the index of the children (getChildCount() to add it at the end).
     */
    public void insert(CodeGenBaseNode child, int index);
}
