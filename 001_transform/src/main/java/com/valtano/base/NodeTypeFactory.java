package com.valtano.base;

/**
 * Gives the node class for node types whose class depends on more than the type, e.g. on the
 * code generation back end in use
 */
public interface NodeTypeFactory
{
    /**
     * The class of the nodes to make for the type, null if the factory has none
     * 
     * @param qualifier
     *            chooses among the factory's variants; 0 for its default
     */
    public Class getNodeClass(BaseTypeNode type, int qualifier);
}
