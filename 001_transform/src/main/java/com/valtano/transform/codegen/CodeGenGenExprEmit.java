package com.valtano.transform.codegen;

import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.map.MapElemNode;

/**
 * The expression generator of a code generator, as used by the code generation nodes: besides
 * expressions it emits the paths and values of map elements.
 */
public interface CodeGenGenExprEmit
    extends CodeGenGenExpr
{
    /**
     * Emits the path to the referenced map element from the context element.
     */
    public void emitPath(StringBuffer sb, ExprMapElemRefNode exprMapElemRef, int type,
        ExprNode userFuncExpr, CodeGenContext context, CodeGenContextElem contextElem,
        MapElemNode mapElemAncestor, MapElemNode contextLoopAncestor,
        GenerateCallContext gcc);

    /**
     * Emits the path to the input map element from the current context.
     */
    public GenerateCallContext getPathForMapElem(MapElemNode mapElemNode, StringBuffer sb,
        ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc);

    /**
     * Emits the value of the map element as the type.
     */
    public GenerateCallContext getTextForMapElem(MapElemNode mapElemNode, StringBuffer sb,
        int type, ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc,
        int codeGenUseType);

    /**
     * Emits the name of the element the expression refers to.
     */
    public void emitElemNameText(StringBuffer sb, ExprNode exprNode, ExprNode userFuncExpr,
        CodeGenContext context, GenerateCallContext gcc);

    /**
     * Emits the call of a recursive loop to itself.
     */
    public void emitRecursiveCall(IterNode iterNode, ExprNode exprNode,
        ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc);
}
