package com.valtano.transform.codegen;

/**
 * Code generation node of an output map element.
 */
public interface CodeGenMapElemNode
    extends CodeGenBaseNode
{
    /**
     * True when the output of the element is produced inside a loop.
     */
    public boolean isRequiresIterOutput();

    /**
     * Set when the element's output is produced inside a loop. isRequiresIterOutput reports the
     * same value.
     */
    public void setRequiresIterOutput(boolean requiresIterOutput);

    /**
     * Marks the element as an optional leaf: no element is produced when it has no value.
     */
    public void setOptionalLeaf(boolean optionalLeaf);
}
