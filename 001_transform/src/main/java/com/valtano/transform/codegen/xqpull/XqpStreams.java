package com.valtano.transform.codegen.xqpull;

/**
 * A code generation node of the pull engine that emits to a stream of its own.
 */
public interface XqpStreams
{
    /**
     * @return the stream this node emits to
     */
    public short getStream();
}
