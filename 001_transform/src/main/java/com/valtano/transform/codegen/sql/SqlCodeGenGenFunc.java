/*
 * Turns a function-call expression tree into SQL-like query text appended to a StringBuffer,
 * choosing the output form from the concrete FuncNode class of each expression. SqlCodeGenGenExpr
 * builds this generator and passes itself in, and each operand inside generateText is rendered by
 * calling back into that expression generator. That generator sends plain SQL functions back here
 * and routes map element references and iterator-style functions to the XQuery generator.
 * Functions this class does not recognize also go out through the expression generator's switch to
 * XQuery, which closes the quoted query before the XQuery output and reopens it after. No state is
 * kept between calls beyond the two collaborators fixed at construction.
 */
package com.valtano.transform.codegen.sql;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenExprEmit;
import com.valtano.transform.codegen.CodeGenGenFuncIter;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.BinaryOpNode;
import com.valtano.transform.func.functions.BooleanNode;
import com.valtano.transform.func.functions.BooleanNotNode;
import com.valtano.transform.func.functions.CompareNode;
import com.valtano.transform.func.functions.ConcatNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.DatabaseColumnBaseNode;
import com.valtano.transform.func.functions.DatabaseColumnNode;
import com.valtano.transform.func.functions.DatabaseFunctionNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;
import org.eclipse.core.runtime.IStatus;

/**
 * Generates a function call
 */
public class SqlCodeGenGenFunc extends BaseNodeImpl implements CodeGenGenExpr
{
    private final static Log _log = LoggerSupport.makeLogger();

    private final static Log _logTrace = LoggerSupport
        .makeLogger("com.valtano.transform.runtime.Trace");

    /**
     * Owning expression generator; all operand recursion and the XQuery fallback go through it, so
     * output order depends on its generateText appending in place to the same buffer.
     */
    protected SqlCodeGenGenExpr _exprGen;

    protected CodeGenGenFuncIter _iterFuncGen;

    public SqlCodeGenGenFunc(CodeGenGenExprEmit exprGen,
        CodeGenGenFuncIter funcIter)
    {
        // The cast throws ClassCastException if any other CodeGenGenExprEmit is passed in.
        _exprGen = (SqlCodeGenGenExpr)exprGen;
        _iterFuncGen = funcIter;
    }

    public CodeGenGenExpr getGenFunc()
    {
        return this;
    }

    /**
     * Returns the iterator generator given at construction, which is null when built by the
     * SqlCodeGenGenExpr constructor.
     */
    public CodeGenGenExpr getGenFuncIter()
    {
        return _iterFuncGen;
    }

    /**
     * Each branch writes its text straight into sb and returns gcc unchanged, discarding whatever
     * the child generateText calls return; the context must be a SqlCodeGenContext or the cast
     * below fails.
     */
    public GenerateCallContext generateText(
        StringBuffer sb,
        ExprNode exprNode,
        int type,
        ExprNode userFuncExpr,
        CodeGenContext context,
        GenerateCallContext gcc)
    {
        SqlCodeGenContext sqlContext = (SqlCodeGenContext)context;
        FuncNode funcNode = exprNode.getFunc();

        if (funcNode instanceof ConcatNode)
        {
            // Arguments are joined with commas and passed the fixed type code 2; for arguments a,
            // b, c the output is concat(a,b,c), and with no arguments it is concat().
            int childCount = exprNode.getArgCount(userFuncExpr);

            sb.append("concat(");

            for (int i = 0; i < childCount; i++)
            {
                ExprNode childNode = (ExprNode)exprNode.getArgValue(i,
                    userFuncExpr);
                if (i > 0)
                {
                    sb.append(",");
                }
                _exprGen.generateText(sb, childNode,
                    2, userFuncExpr, context, gcc);
            }
            sb.append(")");
            return gcc;
        }

        if (funcNode instanceof CompareNode)
        {
            // This is done totally differently because we have to generate the
            // columns before the comparison operator

            ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
            // If the first argument node has no child expression, nothing at all is written for
            // the comparison.
            if (childNode.getArgCount(userFuncExpr) == 0)
            {
                // The argument isn't there, bail
                return gcc;
            }
            childNode = (ExprNode)childNode.getChildAt(0);
            // The first operand's return type is reused for the second operand as well.
            int firstType = childNode.getReturnType();
            _exprGen.generateText(sb, childNode, firstType, userFuncExpr,
                                  context, gcc);

            // Codes 1 to 6 map to =, !=, >, >=, < and <=; any other code writes no operator, so
            // the two operands end up side by side.
            switch (((CompareNode)funcNode).getComparison())
            {

                case 1 :
                    sb.append(" = ");
                    break;

                case 2 :
                    sb.append(" != ");
                    break;

                case 3 :
                    sb.append(" > ");
                    break;

                case 4 :
                    sb.append(" >= ");
                    break;

                case 5 :
                    sb.append(" < ");
                    break;

                case 6 :
                    sb.append(" <= ");
                    break;

                default :
                    break;
            }

            // Now write out the second operand (which may be undefined in which
            // case we can't do anything)
            childNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);
            // Returning here leaves the first operand and the operator already written into sb.
            if (childNode.getArgCount(userFuncExpr) == 0)
            {
                // The argument isn't there, bail
                return gcc;
            }
            childNode = (ExprNode)childNode.getChildAt(0);
            _exprGen.generateText(sb, childNode, firstType, userFuncExpr,
                                  context, gcc);
            return gcc;
        }

        if (funcNode instanceof ConstNode)
        {
            ConstNode node = (ConstNode)funcNode;
            // The constant's text comes from the ConstNode itself, not from argument expressions.
            emitConstValue(sb, node, exprNode, sqlContext);
            return gcc;
        }

        if (funcNode instanceof BinaryOpNode)
        {
            ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);

            // Both operands are generated with the fixed type code 101, whatever type was
            // requested for the whole expression.
            _exprGen.generateText(sb, childNode, 101,
                                  userFuncExpr, context, gcc);

            // The operator text is appended as given with no spaces added, so any spacing must
            // come from getOperation or the operand text.
            sb.append(((BinaryOpNode)funcNode).getOperation());

            childNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);

            _exprGen.generateText(sb, childNode, 101,
                                  userFuncExpr, context, gcc);

            return gcc;
        }

        if (funcNode instanceof BooleanNode)
        {
            // Arguments are separated by the node's condition word with a space on each side;
            // three arguments x, y, z with condition and give (x and y and z), and none gives ().
            sb.append("(");
            int childCount = exprNode.getArgCount(userFuncExpr);
            for (int i = 0; i < childCount; i++)
            {
                ExprNode childNode = (ExprNode)exprNode.getArgValue(i,
                    userFuncExpr);
                if (i > 0)
                {
                    sb.append(" ");
                    sb.append(((BooleanNode)funcNode).getCondition());
                    sb.append(" ");
                }
                _exprGen.generateText(sb, childNode,
                    1, userFuncExpr, context, gcc);
            }
            sb.append(")");
            return gcc;
        }

        if (funcNode instanceof BooleanNotNode)
        {
            // Only argument 0 is read; any further arguments produce no output.
            sb.append("not(");
            ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
            _exprGen.generateText(sb, childNode,
                1, userFuncExpr,
                context, gcc);
            sb.append(")");
            return gcc;
        }

        if (funcNode instanceof DatabaseColumnNode)
        {
            DatabaseColumnNode dbColumnNode = (DatabaseColumnNode)funcNode;

            // A column from another database adds an error status item pointing at this
            // expression, but generation carries on and still emits the column.
            if (!dbColumnNode.getDatabaseNode(exprNode, userFuncExpr)
                .getResource().equals(sqlContext._database.getResource()))
            {
                // The column belongs to a different database than the one
                // being generated for, report it
                StatusItemImpl re = context.getResults().addItem(
                    IStatus.ERROR, 3009);
                re.addNode(exprNode);
            }

            // Entity setup runs for every column, including a mismatched one, before any column
            // text is written.
            dbColumnNode.setupDatabaseEntity(context.getResults(), context._codeGen
                .getMapRuntime(), exprNode, userFuncExpr);

            // The caller's flag chooses between the bare column name and the entity-qualified form
            // from getEntityDotColumn.
            if (sqlContext._onlyColumnName)
            {
                sb.append(DatabaseColumnBaseNode.getJustColumn(dbColumnNode
                    .getColumn()));
            }
            else
            {
                sb.append(dbColumnNode.getEntityDotColumn(exprNode,
                    userFuncExpr));
            }
            return gcc;
        }

        if (funcNode instanceof DatabaseFunctionNode)
        {
            DatabaseFunctionNode dbFunctionNode = (DatabaseFunctionNode)funcNode;
            // The function name is written verbatim followed by its arguments; for a function
            // upper with one argument x the output is upper(x).
            sb.append(dbFunctionNode.getFunction());
            sb.append("(");
            int childCount = exprNode.getArgCount(userFuncExpr);
            for (int i = 0; i < childCount; i++)
            {
                ExprNode childNode = (ExprNode)exprNode.getArgValue(i,
                    userFuncExpr);
                if (i > 0)
                {
                    sb.append(",");
                }
                _exprGen.generateText(sb, childNode,
                    2, userFuncExpr, context, gcc);
            }
            sb.append(")");
            return gcc;
        }

        // This isn't a function we know about, switch to the XQuery generator
        // and do it the direct way
        return _exprGen.switchToXQueryGen(sb, exprNode, type, userFuncExpr,
            context, gcc);
    }

    /**
     * Handles the special case to emit a value mapping, when it turns out to be
     * constant
     */
    private void emitValueMapping(
        StringBuffer sb,
        ExprNode childNode,
        ExprNode userFuncExpr,
        CodeGenContext context,
        GenerateCallContext gcc)
    {
        // Only an element reference whose target is an ElemNode of kind ELEM_VALUE is emitted as a
        // literal; everything else goes through the normal generator with type code 2.
        if (childNode instanceof ExprElemRefNode)
        {
            ExprElemRefNode elemRef = (ExprElemRefNode)childNode;

            if (elemRef.getReferencedNode() instanceof ElemNode)
            {
                ElemNode elemNode = (ElemNode)elemRef.getReferencedNode();
                if (elemNode.getElemType() == ElemNode.ELEM_VALUE)
                {
                    // This is it, we can just generate the constant value directly.
                    sb.append("'");
                    // The node's name, not a computed value, becomes the literal, and it is
                    // appended without escaping.
                    sb.append(childNode.getName());
                    sb.append("'");
                    return;
                }
            }
        }

        // Go ahead and generate the expression the normal way
        _exprGen.generateText(sb, childNode, 2,
            userFuncExpr, context, gcc);
    }

    /**
     * @param sb -
     *            just a string
     * @param node -
     *            contains the data
     * @param exprNode -
     *            expression node of parent
     * @param context -
     *            the context, may be null
     */
    protected void emitConstValue(
        StringBuffer sb,
        ConstNode node,
        ExprNode exprNode,
        CodeGenContext context)
    {

        // Only Types.STRING constants are quoted; every other data type has its value appended
        // unchanged, so a numeric constant 42 becomes 42.
        if (node.getDataType() == Types.STRING)
        {
            // This is a string, emit the value
            // in quotes escaping quotes in the value
            sb.append("''");
            // The value is passed through XmlUtils.escapeString and wrapped in two single quotes
            // on each side, so abc becomes ''abc''.
            sb.append(XmlUtils.escapeString(node.getValue()));
            sb.append("''");
        }
        else
        {
            // No need for quotes for anything but a string
            sb.append(node.getValue());
        }
    }

    /**
     * No closing text is needed for SQL functions, so this only hands back the call context.
     */
    public GenerateCallContext generateTextFinish(
        StringBuffer sb,
        ExprNode expr,
        int type,
        ExprNode userFuncExpr,
        CodeGenContext context,
        GenerateCallContext gcc)
    {
        return gcc;
    }

}
