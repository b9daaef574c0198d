package com.valtano.transform.codegen;

/**
 * Code generation node of an io function: the map element is read from or written to a document
 * of its own.
 */
public interface CodeGenIoNode
    extends CodeGenExprNode
{
    /**
     * @return true if an element has to be generated around the document so that the generated
     *         code stays well formed
     */
    public boolean needsDummyElem(CodeGenContext context);
}
