package com.valtano.transform.codegen;

/**
 * State passed along while the code of a node and its expressions is generated; each generator
 * extends it with what it needs.
 */
public abstract class GenerateCallContext
{
    /** Set when the generation failed; what was generated is not used */
    public boolean _failed;

    /** Set when the value must be cast even where the types match */
    public boolean _forceCast;

    /** Set to generate no trace calls */
    public boolean _suppressTrace;

    /** Set to generate the check for missing input elements */
    public boolean _useMissingElemCheck;
}
