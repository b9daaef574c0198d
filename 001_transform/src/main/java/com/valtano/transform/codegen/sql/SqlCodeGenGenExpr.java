package com.valtano.transform.codegen.sql;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenExprImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.UseIterCodeGen;
import com.valtano.transform.db.HibernateTypes;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.utillog.Log;

/**
 * This SQL code generation routine delegates to the XQuery one for various
 * things this it doesn't handle. Most significantly mapelemref and iterator
 * functions.
 */
public class SqlCodeGenGenExpr extends CodeGenGenExprImpl implements CodeGenGenExpr
{
    private final static Log _log = LoggerSupport.makeLogger();

    private final static Log _logTrace = LoggerSupport
        .makeLogger("com.valtano.transform.runtime.Trace");

    // The xquery code generator to create functions (user, iterator,
    // mapelemref, special functions
    public CodeGenGenExprImpl _xqExprGen;

    public SqlCodeGenGenExpr(BaseTypeNode parseNode)
    {
        super(parseNode);

        // Functions that create actual sql code are handled here, the rest
        // are delegates to the xquery gen func routine.
        _iterFuncGen = null;
        _funcGen = new SqlCodeGenGenFunc(this, _iterFuncGen);
    }

    protected GenerateCallContext generateExprText(
        StringBuffer sb,
        ExprNode expr,
        int type,
        ExprNode userFuncExpr,
        CodeGenContext context,
        GenerateCallContext gcc)
    {
        // Mapelemrefs and iterator-style functions go to the XQuery generator, and everything else
        // goes to the SQL function generator.
        boolean useXQuery = false;

        if (expr instanceof ExprFuncArgNode)
        {
            // Rather than generate the argument node, which is a reference to
            // a global variable, we just generate the expression which is the
            // value of the variable.
            if (expr.needsAttention() > 0)
            {
                // If the argument node needs attention, nothing is emitted and gcc comes back
                // unchanged.
                return gcc;
            }
            // The value expression is generated with the argument node's own return type, not the
            // type passed in.
            return generateText(sb, (ExprNode)expr.getArgValue(0, null), expr
                .getReturnType(), userFuncExpr, context, gcc);
        }

        // We don't really handling mapelemrefs (other than the root) either,
        // also handled by the xquery code gen plugin
        if (expr instanceof ExprMapElemRefNode)
        {
            useXQuery = true;
        }

        // Generate any functions which are designed to work with xquery too
        FuncNode funcNode = expr.getFunc();
        if (funcNode instanceof UseIterCodeGen)
        {
            useXQuery = true;
        }

        if (useXQuery)
        {
            return switchToXQueryGen(sb, expr, type, userFuncExpr, context,
                gcc);
        }
        else
        {
            return _funcGen.generateText(sb, expr, type, userFuncExpr, context, gcc);
        }
    }

    /**
     * Sets up for the xquery generation. The generator delimits the beginning
     * and ending of the hibernateql ''' so we must close out the query just
     * before the xquery generator is called, then setup that context correctly
     * and re-open the hibernate statement when the xquery returns.
     */
    GenerateCallContext switchToXQueryGen(
        StringBuffer sb,
        ExprNode expr,
        int type,
        ExprNode userFuncExpr,
        CodeGenContext context,
        GenerateCallContext gcc)
    {
        if (context instanceof SqlCodeGenContext)
        {
            // The XQuery generator expects its own context, so the enclosing one is restored here
            // and pointed back at this SQL context so it can find its way back.
            CodeGenContext xqContext = ((SqlCodeGenContext)context)._enclosingContext;
            xqContext._sqlContext = (SqlCodeGenContext)context;
            context = xqContext;
        }

        // This closes the quoted query text before the XQuery output and reopens it afterwards.
        // The two appends must stay paired or the statement's quoting breaks.
        sb.append("''',");

        gcc = _xqExprGen.generateText(sb, expr, type, userFuncExpr, context,
            gcc);

        sb.append(",'''");
        return gcc;
    }

    public GenerateCallContext emitCastEnd(
        ExprNode expr,
        int type,
        ExprNode userFuncExpr,
        CodeGenContext context,
        GenerateCallContext gcc)
    {
        // This must test the same flag as emitCastStart, or a "cast(" is left without its " as
        // type)" or the reverse. The context must be a SqlCodeGenContext, or the cast throws.
        if (((SqlCodeGenContext)context)._omitCast)
        {
            return gcc;
        }

        StringBuffer sb = context.getCurrentSb();
        sb.append(" as ");

        // The target type name comes from the Hibernate type mapped from the numeric type code.
        sb.append(HibernateTypes.typeToHibernateType(type, 0).getName());
        sb.append(")");
        return gcc;
    }

    public GenerateCallContext emitCastStart(
        ExprNode expr,
        int type,
        ExprNode userFuncExpr,
        CodeGenContext context,
        GenerateCallContext gcc)
    {
        if (((SqlCodeGenContext)context)._omitCast)
        {
            return gcc;
        }

        StringBuffer sb = context.getCurrentSb();
        sb.append("cast(");
        return gcc;
    }

    protected void emitEmpty(StringBuffer sb, CodeGenContext context)
    {
    }

    protected GenerateCallContext emitMapElemRef(
        StringBuffer sb,
        ExprNode expr,
        int type,
        ExprNode userFuncExpr,
        MapElemNode mapElem,
        MapElemNode contextLoopAncestor,
        CodeGenContextElem contextElem,
        CodeGenContext context,
        GenerateCallContext gcc)
    {
        return gcc;
    }

    protected void emitMapElemRefEmptyOutput(
        StringBuffer sb,
        MapElemNode mapElem,
        CodeGenContext context)
    {
    }

    protected void emitNvChoice(
        StringBuffer sb,
        MapElemNode mapElem,
        MapElemNode contextLoopAncestor,
        CodeGenContextElem contextElem,
        CodeGenContext context)
    {
    }

    protected void emitNvChoiceAny(
        StringBuffer sb,
        MapElemNode mapElemAncestor,
        CodeGenContextElem contextElem,
        CodeGenContext context)
    {
    }

    protected void emitNvChoiceEnd(
        StringBuffer sb,
        MapElemNode mapElem,
        MapElemNode contextLoopAncestor,
        CodeGenContextElem contextElem,
        CodeGenContext context)
    {
    }

    protected void emitNvChoiceNormal(
        StringBuffer sb,
        MapElemNode mapElemAncestor,
        CodeGenContextElem contextElem,
        CodeGenContext context)
    {
    }

    public void emitPath(
        StringBuffer sb,
        ExprMapElemRefNode exprMapElemRef,
        int type,
        ExprNode userFuncExpr,
        CodeGenContext context,
        CodeGenContextElem contextElem,
        MapElemNode mapElemAncestor,
        MapElemNode contextLoopAncestor,
        GenerateCallContext gcc)
    {
    }

}
