package com.valtano.transform.codegen;

/**
 * Keeps the generated code in step with the stack of context elements of a generation: what a
 * loop or a variable opens when its element is pushed is closed when it is popped.
 */
public interface CodeGenContextStackManager
{
    /**
     * Each push must be matched by a pop of the same element, innermost first, so that what it
     * opened is closed in order.
     */
    public void push(CodeGenContext context, CodeGenContextElem contextElem);

    public void pop(CodeGenContext context, CodeGenContextElem contextElem);

    /**
     * Closes whatever is still open at the end of the generation.
     */
    public void finish(CodeGenContext context);
}
