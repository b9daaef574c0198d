/*
 * Translates function-call expression nodes into XQuery source text. generateText checks the
 * expression's function node against a chain of instanceof tests and either writes the text inline
 * or hands it to a private emitNode helper. Each helper appends to the caller's StringBuffer and
 * sends every argument back through the shared expression generator, so nested expressions recurse
 * through that generator and back here. Aggregates wrap each argument in the iteration generator's
 * genAgIterText/genAgIterTextFinish pair. Database lookups build their SQL pieces through a
 * second, SQL-producing generator, and many functions become calls to named runtime-support
 * functions. Mapping problems such as missing columns or bad constants are recorded as status
 * items on the context's results.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.TreePath;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenExprEmit;
import com.valtano.transform.codegen.CodeGenGenFuncIter;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.Messages;
import com.valtano.transform.codegen.RequiresSqlCodeGen;
import com.valtano.transform.codegen.sql.SqlCodeGenContext;
import com.valtano.transform.codegen.sql.SqlCodeGenGenExpr;
import com.valtano.transform.db.DatabaseNameFixer;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.UserFuncNode;
import com.valtano.transform.func.functions.AddToDateTimeNode;
import com.valtano.transform.func.functions.AgConcatNode;
import com.valtano.transform.func.functions.AgNumericNode;
import com.valtano.transform.func.functions.AnyConcatNode;
import com.valtano.transform.func.functions.BinaryConversionNode;
import com.valtano.transform.func.functions.BinaryOpNode;
import com.valtano.transform.func.functions.BooleanNode;
import com.valtano.transform.func.functions.BooleanNotNode;
import com.valtano.transform.func.functions.ChoiceNode;
import com.valtano.transform.func.functions.ChoiceValueNode;
import com.valtano.transform.func.functions.CompareNode;
import com.valtano.transform.func.functions.ConcatFirstPresentNode;
import com.valtano.transform.func.functions.ConcatNode;
import com.valtano.transform.func.functions.CondValidateReportNode;
import com.valtano.transform.func.functions.ConstIfBlankNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.DatabaseColumnBaseNode;
import com.valtano.transform.func.functions.DatabaseColumnNode;
import com.valtano.transform.func.functions.DatabaseLookupAndUpdateNode;
import com.valtano.transform.func.functions.DatabaseLookupNode;
import com.valtano.transform.func.functions.ExecuteMapNode;
import com.valtano.transform.func.functions.ExtractBytesNode;
import com.valtano.transform.func.functions.ExtractFromDateTimeNode;
import com.valtano.transform.func.functions.GetBytesUrlNode;
import com.valtano.transform.func.functions.GetCurrentDateTimeNode;
import com.valtano.transform.func.functions.GetElemPropNode;
import com.valtano.transform.func.functions.GetPropNode;
import com.valtano.transform.func.functions.GetSequenceFromLocalFileNode;
import com.valtano.transform.func.functions.GetVariableNode;
import com.valtano.transform.func.functions.HasValueNode;
import com.valtano.transform.func.functions.IfThenNode;
import com.valtano.transform.func.functions.IndexOfNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.func.functions.MapValuesNode;
import com.valtano.transform.func.functions.NVPairLookupNode;
import com.valtano.transform.func.functions.ParseDateTimeNode;
import com.valtano.transform.func.functions.PropNode;
import com.valtano.transform.func.functions.PutBytesUrlNode;
import com.valtano.transform.func.functions.SetElemNode;
import com.valtano.transform.func.functions.SetVariableNode;
import com.valtano.transform.func.functions.TrimNode;
import com.valtano.transform.func.functions.ValidateGroupNode;
import com.valtano.transform.func.functions.ValidateReportNode;
import com.valtano.transform.func.functions.ValueMappingNode;
import com.valtano.transform.func.functions.VariableNode;
import com.valtano.transform.func.functions.XPathNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.rep.db.RuntimeSupportDatabase;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.ValidationElem;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.osgi.util.NLS;

/**
 * Function-side generator for XQuery output. Its fields are set only in the constructor. Per-call
 * state travels in the StringBuffer, the CodeGenContext and the GenerateCallContext, and every
 * emit helper returns the GenerateCallContext it was given.
 */
public class XQueryCodeGenGenFunc implements CodeGenGenExpr
  {
    /**
     * Used only by the generic XPath template path, to log the final substituted text when debug
     * logging is on.
     */
    private static final Log _log = LoggerSupport.makeLogger();
    private static final Log _logTrace = LoggerSupport
      .makeLogger("com.valtano.transform.runtime.Trace");

    /**
     * The generator every argument expression is sent back through. The helpers call its
     * generateText with a requested type code, and its map-element path and text helpers for
     * element references.
     */
    protected CodeGenGenExprEmit _exprGen;

    /**
     * Opens and closes the per-argument iteration that the aggregate functions (AgConcat and
     * AgNumeric) need around each argument's text.
     */
    protected CodeGenGenFuncIter _iterFuncGen;

    /**
     * SQL generator used only by emitNodeDatabaseLookup, to write column names and lookup
     * conditions. It is created in the constructor only when the expression generator is not
     * itself a SQL generator; otherwise it stays null.
     */
    protected SqlCodeGenGenExpr _sqlExprGen;

    /**
     * Stores the two collaborating generators. When the expression generator produces XQuery
     * rather than SQL, it also builds and links the SQL generator that database lookups need.
     */
    public XQueryCodeGenGenFunc(CodeGenGenExprEmit exprGen,
      CodeGenGenFuncIter funcIter)
      {
        _exprGen = exprGen;
        _iterFuncGen = funcIter;
        // When not already generating SQL, create a separate SQL
        // generator for the parts that need SQL text
        if (!(exprGen instanceof SqlCodeGenGenExpr))
          {
            // The SQL generator is made through the type lookup on the expression generator's node
            // and linked back through _xqExprGen, so SQL generation can call into XQuery
            // generation. The cast requires any non-SQL expression generator to be an
            // XQueryCodeGenGenExpr.
            _sqlExprGen = (SqlCodeGenGenExpr)((BaseNode)exprGen)
              .findType(313)
              .createNode(5);
            _sqlExprGen._xqExprGen = (XQueryCodeGenGenExpr)_exprGen;
          }

      }

    /**
     * Returns this object, so callers asking the generator for its function generator get the same
     * instance.
     */
    @Override
    public CodeGenGenExpr getGenFunc()
      {
        return this;
      }

    /**
     * Exposes the iteration generator passed to the constructor, which the aggregate branches also
     * use directly.
     */
    @Override
    public CodeGenGenExpr getGenFuncIter()
      {
        return _iterFuncGen;
      }

    /**
     * Dispatches on the function node's class. Only the first matching instanceof branch runs, so
     * a function class that extends an earlier-tested class is handled by the earlier branch. That
     * is why ConstIfBlankNode, CondValidateReportNode, ValidateGroupNode and
     * DatabaseLookupAndUpdateNode are handled inside their parent helpers. Function nodes that
     * produce their own XQuery are tried only after every known class has failed to match.
     */
    @Override
    public GenerateCallContext generateText(StringBuffer sb, ExprNode exprNode,
      int type, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
      {
        // The function node decides the branch; the argument values themselves are always read
        // through exprNode with userFuncExpr, so user-function bodies resolve their arguments
        // against the enclosing call.
        FuncNode funcNode = exprNode.getFunc();

        if (funcNode instanceof ConcatNode)
          {
            return emitNodeConcat(sb, exprNode, type, userFuncExpr, context,
              gcc, funcNode);
          }
        else if (funcNode instanceof ConcatFirstPresentNode)
          {
            return emitNodeConcatFirstPresent(sb, exprNode, userFuncExpr,
              context, gcc);
          }
        else if (funcNode instanceof MapValuesNode)
          {
            return emitNodeMapValues(sb, exprNode, userFuncExpr, context, gcc);
          }
        else if (funcNode instanceof AgConcatNode)
          {
            // Aggregate concatenation: the output is fn:string-join((arg1, arg2, ...), ''), with
            // each argument's text produced inside its own iteration. For two arguments a and b,
            // the result is fn:string-join((<iter a>, <iter b>), '').
            AgConcatNode node = (AgConcatNode)funcNode;
            int childCount = exprNode.getArgCount(userFuncExpr);

            sb.append("fn:string-join(");
            sb.append("(");
            // In the first-present form, the joined list becomes a FLWOR that keeps only items
            // with a non-empty string value and takes the first one. So the string-join receives
            // at most one item.
            if (node.isFirstPresent())
              {
                sb.append("(for $c in (");
              }
            for (int i = 0; i < childCount; i++)
              {
                ExprNode childNode = (ExprNode)exprNode.getArgValue(i,
                  userFuncExpr);
                ExprNode childIterExpr = childNode.getIterExpr();

                // An argument with no iteration expression cannot be aggregated. It is reported as
                // a warning, with the argument and its enclosing node attached, and left out of
                // the generated list.
                if (childIterExpr == null)
                  {
                    StatusItemImpl re = context.getResults().addItem(IStatus.WARNING, 206);
                    re.addNode(childNode);
                    re.addNode(101, childNode.getEnclosingNode());
                    continue;
                  }

                // Assume we are only getting a text value from a simple node
                if (i > 0)
                  {
                    sb.append(", ");
                  }

                // genAgIterText may redirect output to another buffer, so sb is re-read from the
                // context after it and again after genAgIterTextFinish. Writing to the old
                // reference would put text in the wrong place.
                GenerateCallContext gccInner = _iterFuncGen.genAgIterText(sb,
                  childIterExpr, userFuncExpr, context, gcc);
                sb = context.getCurrentSb();

                // The argument's value is generated between the iteration open and finish calls,
                // so it is evaluated once per iterated item.
                _exprGen.generateText(sb, childNode, 2, userFuncExpr,
                  context, gcc);

                _iterFuncGen.genAgIterTextFinish(sb, childIterExpr,
                  userFuncExpr, context, gccInner);
                sb = context.getCurrentSb();
                sb.append("\n");
              }
            // Closes the FLWOR opened above. The cast to xs:string? keeps items whose value is an
            // empty sequence from failing the string-length test.
            if (node.isFirstPresent())
              {
                sb.append(")\n");
                sb
                  .append("where fn:string-length($c cast as xs:string?) > 0 return $c)[1]\n");
              }
            // The first parenthesis closes the sequence given to fn:string-join; the empty string
            // that follows is its separator, so items are joined with nothing between them.
            sb.append(")");
            sb.append(", '')");
            return gcc;
          }
        else if (funcNode instanceof AgNumericNode)
          {
            // Numeric aggregates emit the function named by getFunctionType, such as fn:count,
            // applied to the argument values. With more than one argument, an extra pair of
            // parentheses turns them into a single sequence argument, because these functions take
            // one sequence.
            AgNumericNode node = (AgNumericNode)funcNode;
            int childCount = exprNode.getArgCount(userFuncExpr);

            sb.append(node.getFunctionType());
            sb.append("(");

            if (childCount > 1)
              {
                sb.append("(");
              }
            for (int i = 0; i < childCount; i++)
              {
                ExprNode childNode = (ExprNode)exprNode.getArgValue(i,
                  userFuncExpr);
                ExprNode childIterExpr = childNode.getIterExpr();

                // As in the concatenation aggregate, an argument lacking an iteration expression
                // is reported as a warning and skipped.
                if (childIterExpr == null)
                  {
                    StatusItemImpl re = context.getResults().addItem(IStatus.WARNING, 206);
                    re.addNode(childNode);
                    re.addNode(101, childNode.getEnclosingNode());
                    continue;
                  }

                // Assume we are only getting a text value from a simple node
                if (i > 0)
                  {
                    sb.append(", ");
                  }

                GenerateCallContext iterContext = _iterFuncGen.genAgIterText(
                  sb, childIterExpr, userFuncExpr, context, gcc);
                sb = context.getCurrentSb();

                // fn:count is special-cased. It asks for type code 104 and counts whatever items
                // come back. Every other aggregate asks for code 101 and casts each value to the
                // matching optional XQuery type, for example producing (value cast as xs:<type>?
                // ).
                boolean isCountFunc = node.getFunctionType().equals(
                  "fn:count");
                int expectedType = (!isCountFunc) ? 101 : 104;

                if (!isCountFunc)
                  {
                    // Cast the value so the function gets a single
                    // numeric value
                    sb.append("(");
                  }
                _exprGen.generateText(sb, childNode, expectedType,
                  userFuncExpr, context, gcc);
                if (!isCountFunc)
                  {
                    sb.append(" cast as xs:"
                      + Types.xQueryType(expectedType) + "? )");
                  }

                // Each argument's iteration is closed before the next one opens, and the buffer is
                // re-read because the finish call may have switched it back.
                _iterFuncGen.genAgIterTextFinish(sb, childIterExpr,
                  userFuncExpr, context, iterContext);
                sb = context.getCurrentSb();
              }
            // Closes the extra sequence parentheses added for several arguments, then the
            // aggregate function call itself.
            if (childCount > 1)
              {
                sb.append(")");
              }
            sb.append(")");

            return gcc;
          }
        else if (funcNode instanceof AnyConcatNode)
          {
            return emitNodeAnyConcat(sb, exprNode, userFuncExpr, context, gcc);
          }
        else if (funcNode instanceof BinaryOpNode)
          {
            return emitNodeBinaryOp(sb, exprNode, userFuncExpr, context, gcc,
              funcNode);
          }
        else if (funcNode instanceof BooleanNode)
          {
            return emitNodeBoolean(sb, exprNode, userFuncExpr, context, gcc,
              funcNode);
          }
        else if (funcNode instanceof BooleanNotNode)
          {
            return emitNodeBooleanNot(sb, exprNode, userFuncExpr, context, gcc);
          }
        else if (funcNode instanceof HasValueNode)
          {
            return emitNodeHasValue(sb, exprNode, userFuncExpr, context, gcc);
          }
        else if (funcNode instanceof CompareNode)
          {
            return emitNodeCompare(sb, exprNode, userFuncExpr, context, gcc,
              (CompareNode)funcNode);
          }
        else if (funcNode instanceof ValidateReportNode)
          {
            return emitNodeValidateReport(
              sb,
              exprNode,
              userFuncExpr,
              context,
              gcc,
              funcNode);
          }
        else if (funcNode instanceof ConstNode)
          {
            return emitNodeConst(
              sb,
              exprNode,
              userFuncExpr,
              context,
              gcc,
              funcNode);
          }
        else if (funcNode instanceof JavaNode)
          {
            return emitNodeJava(
              sb,
              exprNode,
              userFuncExpr,
              context,
              gcc,
              funcNode);
          }
        else if (funcNode instanceof SetElemNode)
          {
            // This is a no-op
            return gcc;
          }
        else if (funcNode instanceof XPathNode)
          {
            return emitNodeXPath(
              sb,
              exprNode,
              userFuncExpr,
              context,
              gcc,
              funcNode);
          }
        else if (funcNode instanceof TrimNode)
          {
            return emitNodeTrim(sb, exprNode, userFuncExpr, context, gcc);
          }
        else if (funcNode instanceof IndexOfNode)
          {
            return emitNodeIndexOf(sb, exprNode, userFuncExpr, context, gcc);
          }
        else if (funcNode instanceof IfThenNode)
          {
            return emitNodeIfThen(sb, exprNode, userFuncExpr, context, gcc);
          }
        else if (funcNode instanceof ChoiceNode)
          {
            return emitNodeChoice(sb, exprNode, userFuncExpr, context, gcc);
          }
        else if (funcNode instanceof GetCurrentDateTimeNode)
          {
            return emitNodeGetCurrentDateTime(sb, gcc);

          }
        else if (funcNode instanceof ParseDateTimeNode)
          {
            return emitNodeParseDateTime(
              sb,
              exprNode,
              userFuncExpr,
              context,
              gcc,
              funcNode);
          }
        else if (funcNode instanceof ExtractFromDateTimeNode)
          {
            return emitNodeExtractFromDateTime(
              sb,
              exprNode,
              userFuncExpr,
              context,
              gcc,
              funcNode);
          }
        else if (funcNode instanceof AddToDateTimeNode)
          {
            return emitNodeAddToDateTime(
              sb,
              exprNode,
              userFuncExpr,
              context,
              gcc,
              funcNode);
          }
        else if (funcNode instanceof GetSequenceFromLocalFileNode)
          {
            return emitNodeGetSequenceFromLocalFile(sb, gcc, funcNode);
          }
        else if (funcNode instanceof NVPairLookupNode)
          {
            return emitNodeNVPairLookup(sb, exprNode, type, userFuncExpr,
              context, gcc);
          }
        else if (funcNode instanceof UserFuncNode)
          {
            return emitNodeUserFunc(sb, exprNode, type, context, gcc, funcNode);
          }
        else if (funcNode instanceof GetElemPropNode)
          {
            return emitNodeGetElemProp(
              sb,
              exprNode,
              userFuncExpr,
              context,
              gcc,
              funcNode);
          }
        else if (funcNode instanceof GetVariableNode)
          {
            return emitNodeGetVariable(sb, gcc, funcNode);
          }
        else if (funcNode instanceof SetVariableNode)
          {
            return emitNodeSetVariable(
              sb,
              exprNode,
              userFuncExpr,
              context,
              gcc,
              funcNode);
          }
        else if (funcNode instanceof GetBytesUrlNode)
          {
            return emitNodeGetBytesUrl(sb, exprNode, userFuncExpr, context, gcc);
          }
        else if (funcNode instanceof PutBytesUrlNode)
          {
            return emitNodePutBytesUrl(sb, exprNode, userFuncExpr, context, gcc);

          }
        else if (funcNode instanceof ExtractBytesNode)
          {
            return emitNodeExtractBytes(sb, exprNode, userFuncExpr, context,
              gcc);

          }
        else if (funcNode instanceof BinaryConversionNode)
          {
            return emitNodeBinaryConversion(
              sb,
              exprNode,
              userFuncExpr,
              context,
              gcc,
              funcNode);
          }
        else if (funcNode instanceof ExecuteMapNode)
          {
            return emitNodeExecuteMap(
              sb,
              exprNode,
              userFuncExpr,
              context,
              gcc,
              funcNode);
          }
        else if (funcNode instanceof GetPropNode)
          {
            return emitNodeGetProp(sb, gcc, funcNode);
          }
        else if (funcNode instanceof PropNode)
          {
            return emitNodeProp(sb, exprNode, userFuncExpr, context, gcc,
              funcNode);
          }
        else if (funcNode instanceof DatabaseLookupNode)
          {
            return emitNodeDatabaseLookup(sb, exprNode, userFuncExpr, context,
              gcc, funcNode);
          }
        else if (funcNode instanceof RequiresSqlCodeGen)
          {
            // Functions that can only be generated as SQL cannot appear in XQuery output. An error
            // status is recorded and nothing is written for the expression.
            return reportRequiresSqlCodeGen(exprNode, context, gcc);
          }
        else if (funcNode.providesXQueryCodeGen())
          {
            // A specialized node that does its own code generation
            // for XQuery
            funcNode.getXQueryText(sb, type, exprNode, userFuncExpr, context);
            // The function node writes its own text into sb. The type and argument context are
            // passed through unchanged.
            return gcc;
          }
        else
          {
            // Reached only when no branch matched. The return of null below happens only if
            // Util.impossible returns normally.
            Util.impossible("XQuery code gen on undefined func: " + exprNode);
          }

        // Should not get here
        return null;
      }

    /**
     * Records status 3011 against the expression and writes no text. The caller gets its context
     * back unchanged.
     */
    private GenerateCallContext reportRequiresSqlCodeGen(ExprNode exprNode,
      CodeGenContext context, GenerateCallContext gcc)
      {
        StatusItemImpl re = context.getResults().addItem(IStatus.ERROR, 3011);
        re.addNode(exprNode);
        return gcc;
      }

    /**
     * Emits a runtime call of the form databaseLookup('lookupColumn','columnToUse','table',
     * fn:concat('<condition>', ''), <update>, <cache>). The column and condition text come from
     * the SQL generator, working in a SqlCodeGenContext chained to the current XQuery context.
     */
    private GenerateCallContext emitNodeDatabaseLookup(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        DatabaseLookupNode dbLookupNode = (DatabaseLookupNode)funcNode;

        // The entity needs to be set up so we can emit the SQL
        dbLookupNode.setupDatabaseEntity(context.getResults(), context._codeGen
          .getMapRuntime(), exprNode, userFuncExpr);
        // A fresh SQL context is created per lookup. It carries the lookup's database node and the
        // enclosing XQuery context, so SQL generation can refer back to XQuery values.
        SqlCodeGenContext sqlContext = (SqlCodeGenContext)funcNode
          .findType(314).createBaseNode(5);
        sqlContext._database = dbLookupNode.getDatabaseNode(exprNode,
          userFuncExpr);
        sqlContext._enclosingContext = context;
        sqlContext.setCodeGen(context.getCodeGen());

        String outputColumn = null;
        ExprNode childOutput = (ExprNode)exprNode.getArgValue(dbLookupNode
          .getOutputColumnArg(), userFuncExpr);
        String columnToUse = null;
        String table = null;

        // The output column is either a column node reached through the output argument, or the
        // plain column string stored on the lookup node.
        DatabaseColumnNode dbColNode = dbLookupNode.findOutputColumn(exprNode,
          userFuncExpr);
        // The output argument holds an expression but no column node was found for it. Status 3019
        // is reported and nothing is written, so the lookup call is left out entirely.
        if (childOutput != null && dbColNode == null
          && childOutput.getChildCount() > 0)
          {
            // The output column argument is present but its column
            // could not be found
            StatusItemImpl re = context.getResults().addItem(IStatus.ERROR, 3019);
            re.addNode(exprNode);
            return gcc;
          }

        if (dbColNode != null)
          {
            // This is from a node mapping to column
            outputColumn = dbColNode.getColumn();

            // Generate the text for just the column name, presumably
            // something like "col1", but could be tab1.col1 or the
            // name may have to change because there are two different
            // tables involved.
            StringBuffer colBuffer = new StringBuffer();
            // The column name goes into a private buffer, not the main one, so it can be placed as
            // a quoted literal in the call.
            sqlContext.setMainSb(colBuffer);

            // Both flags are switched on only for the column-name generation and reset straight
            // after. Otherwise the condition generated later would also lose its table prefixes or
            // casts.
            sqlContext._onlyColumnName = true;
            // We don't care about the cast at this point, the
            // database will convert.
            sqlContext._omitCast = true;
            _sqlExprGen.generateText(colBuffer, childOutput, 0,
              userFuncExpr, sqlContext, gcc);
            columnToUse = colBuffer.toString();

            sqlContext._onlyColumnName = false;
            sqlContext._omitCast = false;
          }
        else
          {
            // This is a string based column

            outputColumn = dbLookupNode.getColumn();
            // For a string column such as tab1.col1, the column part is used as the column to use,
            // and the table part supplies the entity name below.
            columnToUse = DatabaseColumnBaseNode.getJustColumn(outputColumn);
          }

        // The table part of the output column is turned into an entity name before being quoted
        // into the call.
        table = DatabaseNameFixer.entityNameFromTableName(DatabaseColumnBaseNode
          .getTable(outputColumn));

        // From here on the SQL generator writes into the main buffer, because the condition is
        // written in place inside the call text.
        sqlContext.setMainSb(sb);
        RuntimeSupportDatabase
          .emitRuntimeSupportCall(sb, "databaseLookup");

        // The first three call arguments are single-quoted literals: the full output column, the
        // column to use, and the table entity name.
        sb.append("('");
        sb.append(outputColumn); // lookup column
        sb.append("'");
        sb.append(",");
        sb.append("'");
        sb.append(columnToUse); // column to use
        sb.append("'");
        sb.append(",");
        sb.append("'");
        sb.append(table); // table
        sb.append("'");
        sb.append(",");

        // Now add the condition
        sb.append("fn:concat('");
        // The condition is the first child of argument 0. If that argument has no child, the
        // fn:concat receives just the two empty strings, so the condition is empty.
        ExprNode conditionArg = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        if (conditionArg.getChildCount() > 0)
          {
            ExprNode conditionExpr = (ExprNode)conditionArg.getChildAt(0);
            _sqlExprGen.generateText(sb, conditionExpr, 1,
              userFuncExpr, sqlContext, gcc);
          }
        // Supply an empty second arg for fn:concat because
        // 1) there has to be at least two arguments
        // 2) There could be mismatching data types in the arguments
        sb.append("', '')");

        // Only the lookup-and-update variant supplies update text, taken from the first child of
        // argument 1 and wrapped in fn:concat the same way. A plain lookup passes an empty string.
        if (funcNode instanceof DatabaseLookupAndUpdateNode)
          {
            ExprNode childNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);
            childNode = (ExprNode)childNode.getChildAt(0);
            sb.append(",fn:concat('");
            _sqlExprGen.generateText(sb, childNode, 0, userFuncExpr,
              sqlContext, gcc);
            sb.append("', '')");
          }
        else
          {
            sb.append(",''");
          }
        // The last argument is the lookup node's cache setting, written as its string form without
        // quotes.
        sb.append("," + dbLookupNode.getLookupCache() + ")");
        return gcc;
      }

    /**
     * Emits either a property's name or its value, depending on _genParameters in the call
     * context: 1 selects argument 0 and the stored property name, 2 selects argument 1 and the
     * stored value. emitNodeExecuteMap sets this flag before each call, so the same property node
     * is generated twice to produce a name and a value.
     */
    private GenerateCallContext emitNodeProp(StringBuffer sb, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc,
      FuncNode funcNode)
      {
        PropNode mapProp = (PropNode)funcNode;

        // The gen parameter selects whether the name or the value is emitted
        ExprNode childNode = null;
        String genString = null;
        // The cast requires the call context to be an XQueryGenerateCallContext. Any flag value
        // other than 1 or 2 goes to Util.impossible.
        switch (((XQueryGenerateCallContext)gcc)._genParameters)
          {
          case 1:
            childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
            genString = mapProp.getPropName();
            break;

          case 2:
            childNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);
            genString = mapProp.getValue();
            break;

          default:
            Util
              .impossible("Invalid gen parameter: "
                + ((XQueryGenerateCallContext)gcc)._genParameters);
          }

        // Check for this being a constant
        if (childNode.getChildCount() == 0)
          {
            sb.append("'");
            sb.append(genString);
            sb.append("'");
          }
        else
          {
            // When the argument has an expression, its first argument value is generated as text.
            // Otherwise the stored name or value is quoted as a literal, unescaped.
            childNode = (ExprNode)childNode.getArgValue(0, userFuncExpr);
            _exprGen.generateText(sb, childNode, 2, userFuncExpr,
              context, gcc);
          }
        return gcc;
      }

    /**
     * Emits getExecProperty('<name>'), inserting the property name between single quotes as it is
     * stored.
     */
    private GenerateCallContext emitNodeGetProp(StringBuffer sb,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        GetPropNode getProp = (GetPropNode)funcNode;
        RuntimeSupport.emitRuntimeSupportCall(sb, "getExecProperty");
        sb.append("('");
        sb.append(getProp.getProperty());
        sb.append("')");
        return gcc;
      }

    /**
     * Emits executeMap(<map path>, (name1, value1, name2, value2, ...)). The map path comes from
     * the first argument's expression if present, otherwise from the node's stored path. The
     * properties become one flat sequence of alternating names and values.
     */
    private GenerateCallContext emitNodeExecuteMap(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        ExecuteMapNode execMap = (ExecuteMapNode)funcNode;
        RuntimeSupport.emitRuntimeSupportCall(sb, "executeMap");
        sb.append("(");
        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        childNode = (ExprNode)childNode.getArgValue(0, userFuncExpr);
        // An expression for the map path takes precedence over the stored path.
        if (childNode != null)
          {
            _exprGen.generateText(sb, childNode, 2, userFuncExpr,
              context, gcc);
          }
        else if (execMap.getMapPath() != null)
          {
            sb.append("'");
            sb.append(execMap.getMapPath());
            sb.append("'");
          }
        else
          {
            // With neither an expression nor a stored path, error 3007 is reported, but generation
            // continues, so the property list is still written after an empty first argument.
            StatusItemImpl re = context.getResults().addItem(IStatus.ERROR, 3007);
            re.addNode(exprNode);
          }

        // Now the properties
        sb.append(", ");
        // Argument 1 holds the property nodes. Each one is a PropNode expression that emitNodeProp
        // can render as either a name or a value.
        childNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);

        // Wrap it in parens because otherwise it is interpreted as a path
        sb.append("(");

        // For properties p and q, the loop writes (pName, pValue, qName, qValue). With no
        // properties it writes ().
        int len = childNode.getArgCount(userFuncExpr);
        for (int i = 0; i < len; i++)
          {
            ExprNode propChildNode = (ExprNode)childNode.getArgValue(i,
              userFuncExpr);

            if (i > 0)
              {
                sb.append(", ");
              }

            ((XQueryGenerateCallContext)gcc)._genParameters = 1;
            // Setting the flag to 1 before this call and to 2 before the next makes emitNodeProp
            // emit the name and then the value from the same node. The flag is left at 2 when the
            // loop ends.
            _exprGen.generateText(sb, propChildNode, 2, userFuncExpr,
              context, gcc);

            sb.append(", ");

            ((XQueryGenerateCallContext)gcc)._genParameters = 2;
            _exprGen.generateText(sb, propChildNode, 2, userFuncExpr,
              context, gcc);
          }
        sb.append(")");
        sb.append(")");
        return gcc;
      }

    /**
     * Emits convertDataFromBinary(<direction>, <type>, <format>, (), <value>). Converting from
     * binary passes true() with the node's data type and format. Converting to binary passes
     * false() with the fixed codes 3 and 0.
     */
    private GenerateCallContext emitNodeBinaryConversion(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        BinaryConversionNode binConv = (BinaryConversionNode)funcNode;

        RuntimeSupport.emitRuntimeSupportCall(sb, "convertDataFromBinary");

        sb.append("(");

        if (binConv.isFromBinary())
          {
            // to text
            sb.append("true(),");
            // The type and format are written as bare numbers, not quoted strings.
            sb.append(binConv.getDataType());
            sb.append(",");
            sb.append(binConv.getDataFormat());
          }
        else
          {
            // to binary
            sb.append("false(),");
            sb.append(3);
            sb.append(",");
            sb.append(0);
          }

        // The fourth argument is always the empty sequence.
        sb.append(",(),");

        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);

        // We are not generating content, but the generate knows to
        // switch based on the argument type.
        if (!binConv.isFromBinary())
          {
            ((ExprFuncArgNode)childNode).getFuncArg().setArgType(
              binConv.getDataType());
          }
        // For a conversion to binary, the argument's declared type is set to the node's data type
        // before generation, and that same code is requested, so the expression generator renders
        // the value in that type. A conversion from binary requests code 3 instead.
        _exprGen.generateText(sb, childNode,
          binConv.isFromBinary() ? 3 : binConv
            .getDataType(), userFuncExpr, context, gcc);
        sb.append(")");

        return gcc;
      }

    /**
     * Emits fn:subsequence(<bytes>, (<start>) + 1, <length>). The bytes are requested with code 3,
     * and start and length with code 13. For example, a start of 0 and length 4 selects items 1
     * through 4.
     */
    private GenerateCallContext emitNodeExtractBytes(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
      {
        sb.append("fn:subsequence(");
        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        _exprGen.generateText(sb, childNode, 3, userFuncExpr,
          context, gcc);
        sb.append(", (");
        childNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);
        _exprGen.generateText(sb, childNode, 13, userFuncExpr,
          context, gcc);
        // Add one to the start position because we are 0 based but xquery
        // is 1 based
        sb.append(") + 1, ");
        childNode = (ExprNode)exprNode.getArgValue(2, userFuncExpr);
        _exprGen.generateText(sb, childNode, 13, userFuncExpr,
          context, gcc);
        sb.append(")");

        return gcc;
      }

    /**
     * Emits putBytesUrl(<url>, <bytes>): the first argument is generated with code 2 and the
     * second with code 3.
     */
    private GenerateCallContext emitNodePutBytesUrl(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
      {
        RuntimeSupport.emitRuntimeSupportCall(sb, "putBytesUrl");
        sb.append("(");
        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);

        _exprGen.generateText(sb, childNode, 2, userFuncExpr, context,
          gcc);
        sb.append(",");
        childNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);
        _exprGen.generateText(sb, childNode, 3, userFuncExpr,
          context, gcc);
        sb.append(")");

        return gcc;
      }

    /**
     * Emits getBytesUrl(<url>) with its one argument generated using code 2.
     */
    private GenerateCallContext emitNodeGetBytesUrl(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
      {
        RuntimeSupport.emitRuntimeSupportCall(sb, "getBytesUrl");
        sb.append("(");
        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        _exprGen.generateText(sb, childNode, 2, userFuncExpr, context,
          gcc);
        sb.append(")");

        return gcc;
      }

    /**
     * Emits setVariable('<name>', <value>). The variable name comes from the node and is quoted
     * without escaping; the value is argument 0, generated with code 2.
     */
    private GenerateCallContext emitNodeSetVariable(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        RuntimeSupport.emitRuntimeSupportCall(sb, "setVariable");
        VariableNode node = (VariableNode)funcNode;
        sb.append("('");
        sb.append(node.getVariableName());
        sb.append("',");
        // Get the first argument, which is what to set the variable to
        ExprNode valueNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        _exprGen.generateText(sb, valueNode, 2, userFuncExpr, context,
          gcc);
        sb.append(")");

        return gcc;
      }

    /**
     * Emits getVariable('<name>') using the name stored on the node. No arguments are generated.
     */
    private GenerateCallContext emitNodeGetVariable(StringBuffer sb,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        RuntimeSupport.emitRuntimeSupportCall(sb, "getVariable");
        GetVariableNode node = (GetVariableNode)funcNode;
        sb.append("('");
        sb.append(node.getVariableName());
        sb.append("')");
        return gcc;
      }

    /**
     * Emits a property of a map element. Property 1 is the element name; property 2 is its nesting
     * level. The target defaults to the node enclosing this expression. It is replaced by the
     * referenced element when the argument selected by getArgElem holds an element reference.
     */
    private GenerateCallContext emitNodeGetElemProp(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        GetElemPropNode node = (GetElemPropNode)funcNode;

        NamespaceHolderElem targetNode = ((NamespaceHolderElem)exprNode
          .getEnclosingNode());
        ExprFuncArgNode exprArg = (ExprFuncArgNode)exprNode.getArgValue(node
          .getArgElem(), userFuncExpr);
        // A missing argument or an empty argument keeps the enclosing node as the target.
        if (exprArg != null)
          {
            ExprMapElemRefNode elemExpr = (ExprMapElemRefNode)exprArg
              .getChildAt(0);

            if (elemExpr != null)
              {
                targetNode = (NamespaceHolderElem)elemExpr.getReferencedNode();
              }
          }

        // The target is used as a MapElemNode from here on, in both property branches.
        MapElemNode targetMapElem = (MapElemNode)targetNode;

        switch (node.getProperty())
          {
          case 1:
            {
              // An input element's name is only known at run time, so fn:node-name is applied to
              // its path. An output element's name is known while generating, so it is written as
              // a literal.
              if (targetMapElem.isInput())
                {
                  sb.append("fn:node-name(");
                  _exprGen.getPathForMapElem(targetMapElem, sb, userFuncExpr,
                    context, gcc);
                  sb.append(")");
                }
              else
                {
                  sb.append("'");
                  sb.append(context._codeGen.getElemName(targetNode));
                  sb.append("'");
                }
              break;
            }

          case 2:
            {
              if (!(targetNode instanceof MapElemNode))
                {
                  Util
                    .impossible("Level can only be used on a map elem; make this a better error");
                }

              // For an input element, the level is its ancestor count plus one, computed at run
              // time. For example, an element at /a/b/c has two ancestors and gets level 3.
              if (targetMapElem.isInput())
                {
                  _exprGen.getPathForMapElem(targetMapElem, sb, userFuncExpr,
                    context, gcc);
                  sb.append("/fn:count(ancestor::*) + 1");
                }
              else
                {
                  // For output count the visible elements on the path
                  // to the root
                  TreePath treePath = targetMapElem.getTreePathToRoot();
                  // For an output element, the level is the number of visible elements on the tree
                  // path from the root, so hidden structural elements do not count.
                  int len = treePath.getPathCount();

                  int count = 0;
                  for (int i = 0; i < len; i++)
                    {
                      MapElemNode mapElemNode = (MapElemNode)treePath
                        .getPathComponent(i);
                      if (mapElemNode.isVisible())
                        {
                          count++;
                        }
                    }

                  // If we are in a recursive element, the level is hidden in
                  // the recursive variable. For now we only support one
                  // nested recursive element. For more than one we would need
                  // to count the number of intervening CodeGenContextElems.
                  int levelCount = 0;
                  // The walk goes outward through the enclosing context elements. Each one with a
                  // level variable contributes that variable, and the static count is reduced by
                  // one for it. For example, four visible elements inside one recursive element
                  // give "$level + 3", where $level is the variable's name. A second level
                  // variable goes to Util.impossible.
                  CodeGenContextElem contextElem = context
                    .getCurrentContextElem();
                  while (contextElem != null)
                    {
                      if (contextElem._levelVariable != null)
                        {
                          if (++levelCount > 1)
                            {
                              Util
                                .impossible("Level not supported with more than one nested resursive element");
                            }
                          sb.append(contextElem._levelVariable);
                          sb.append(" + ");
                          count--;
                        }
                      contextElem = contextElem._enclosingContextElem;
                    }

                  // The remaining static count is appended last, so the result is either a plain
                  // number or variable + number.
                  sb.append(count);
                }
              break;
            }
          default:
            Util.impossible("Invalid _property: " + node.getProperty());
          }

        return gcc;
      }

    /**
     * A user function call is generated by generating its body expression. exprNode is passed as
     * the user-function expression, so argument lookups inside the body, which all take that
     * parameter, resolve against this call's arguments. A body with no expression writes nothing
     * at all.
     */
    private GenerateCallContext emitNodeUserFunc(StringBuffer sb,
      ExprNode exprNode, int type, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        UserFuncNode node = (UserFuncNode)funcNode;

        // This really just generates the code for the
        // expression
        if (node.getExpr(0) == null)
          {
            // No expression means return nothing
            return gcc;
          }

        _exprGen.generateText(sb, node.getExpr(0), type, exprNode, context, gcc);
        return gcc;
      }

    private GenerateCallContext emitNodeNVPairLookup(StringBuffer sb,
      ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc)
      {
        // Looks a name up in a run of sibling elements laid out as name, value, name, value.
        // Argument 0 is the value to compare. Arguments 1 and 2 hold references to the first and
        // last sibling of the run.
        ExprNode compareNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        ExprMapElemRefNode startExpr = (ExprMapElemRefNode)((ExprFuncArgNode)exprNode
          .getArgValue(1, userFuncExpr)).getChildAt(0);
        ExprMapElemRefNode endExpr = (ExprMapElemRefNode)((ExprFuncArgNode)exprNode
          .getArgValue(2, userFuncExpr)).getChildAt(0);

        MapElemNode mapElemStart = startExpr.getMapElem();
        MapElemNode mapElemEnd = endExpr.getMapElem();

        // The name/value pairs are the siblings from start to end
        MapElemNode parentMapElem = (MapElemNode)startExpr.getMapElem()
          .getParentBaseNode();
        // The start element needs a parent to find its siblings. Without one, error 7 is reported
        // with the start reference and enclosing node, and nothing is emitted.
        if (parentMapElem == null)
          {
            StatusItemImpl re = context.getResults().addItem(IStatus.ERROR, 7);
            re.addNode(startExpr);
            re.addNode(101, exprNode.getEnclosingNode());
            return gcc;
          }
        // Both ends must be children of the start element's parent, with the end not before the
        // start. Otherwise error 7 is reported in the same way.
        int startInd = parentMapElem.getIndex(mapElemStart);
        int endInd = parentMapElem.getIndex(mapElemEnd);

        if (endInd < startInd || endInd == -1 || startInd == -1)
          {
            StatusItemImpl re = context.getResults().addItem(IStatus.ERROR, 7);
            re.addNode(startExpr);
            re.addNode(101, exprNode.getEnclosingNode());
            return gcc;
          }

        sb.append("(");
        int count = 0;
        // Pairs are taken two at a time from the start index. For start 2 and end 5, the output is
        // (if (k = child2) then child3 else (), if (k = child4) then child5 else ()). The result
        // is a sequence that holds only the matching values.
        for (int i = startInd; i <= endInd; i += 2)
          {
            if (count++ > 0)
              {
                sb.append(", ");
              }

            sb.append("if (");
            // The compare expression is generated again for every pair, so it appears once per
            // pair in the output.
            _exprGen.generateText(sb, compareNode, type, userFuncExpr, context,
              gcc);
            sb.append(" = ");
            _exprGen.getTextForMapElem((MapElemNode)parentMapElem.getChildAt(i),
              sb, type, userFuncExpr, context, gcc, 0);
            sb.append(") then ");
            _exprGen.getTextForMapElem((MapElemNode)parentMapElem.getChildAt(i + 1),
              sb, type, userFuncExpr, context, gcc, 0);
            sb.append(" else () ");
          }
        sb.append(")");
        return gcc;
      }

    /**
     * Emits getFileSequenceNumber('<path>') with the node's file path quoted as stored.
     */
    private GenerateCallContext emitNodeGetSequenceFromLocalFile(
      StringBuffer sb, GenerateCallContext gcc, FuncNode funcNode)
      {
        GetSequenceFromLocalFileNode node = (GetSequenceFromLocalFileNode)funcNode;
        RuntimeSupport.emitRuntimeSupportCall(sb, "getFileSequenceNumber");
        sb.append("('");
        sb.append(node.getFilePath());
        sb.append("')");
        return gcc;
      }

    /**
     * Emits addToDateTime(<what>, <arg0>, <arg1>, '<enclosing node>'). The "what" code is written
     * as a bare value, argument 0 is requested with code 12 and argument 1 with code 2, and the
     * enclosing node's string form is quoted last.
     */
    private GenerateCallContext emitNodeAddToDateTime(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        AddToDateTimeNode addToNode = (AddToDateTimeNode)funcNode;

        RuntimeSupport.emitRuntimeSupportCall(sb, "addToDateTime");

        sb.append("(");

        sb.append(addToNode.getWhat());
        sb.append(",");

        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        _exprGen.generateText(sb, childNode, 12, userFuncExpr,
          context, gcc);
        sb.append(",");

        childNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);
        _exprGen.generateText(sb, childNode, 2, userFuncExpr, context,
          gcc);
        sb.append(",");
        sb.append("'");
        // This is only used for errors
        sb.append(exprNode.getEnclosingNode().toString());
        sb.append("')");
        return gcc;
      }

    /**
     * Emits extractFromDateTime(<what>, <value>, '<enclosing node>'), with the value requested
     * using code 2 and the node text quoted for the runtime's error reporting.
     */
    private GenerateCallContext emitNodeExtractFromDateTime(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        ExtractFromDateTimeNode extractNode = (ExtractFromDateTimeNode)funcNode;

        RuntimeSupport.emitRuntimeSupportCall(sb, "extractFromDateTime");

        sb.append("(");

        sb.append(extractNode.getWhat());
        sb.append(",");

        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        _exprGen.generateText(sb, childNode, 2, userFuncExpr, context,
          gcc);
        sb.append(",");
        sb.append("'");
        // This is only used for errors
        sb.append(exprNode.getEnclosingNode().toString());
        sb.append("')");
        return gcc;
      }

    /**
     * Emits parseDateTime('<pattern>', <value>, '<enclosing node>'). A null pattern becomes the
     * empty literal ''.
     */
    private GenerateCallContext emitNodeParseDateTime(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        ParseDateTimeNode parseNode = (ParseDateTimeNode)funcNode;

        RuntimeSupport.emitRuntimeSupportCall(sb, "parseDateTime");

        sb.append("('");
        if (parseNode != null && parseNode.getPattern() != null)
          {
            // Single quotes in the pattern are doubled, which is how a quote is written inside an
            // XQuery single-quoted literal. For example, yyyy-MM-dd'T'HH becomes
            // yyyy-MM-dd''T''HH.
            sb.append(parseNode.getPattern().replace("'", "''"));
          }
        sb.append("',");

        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        _exprGen.generateText(sb, childNode, 2, userFuncExpr, context,
          gcc);
        sb.append(",");
        sb.append("'");
        // This is only used for errors
        sb.append(exprNode.getEnclosingNode().toString());
        sb.append("')");
        return gcc;
      }

    /**
     * Emits getCurrentDateTime() with no arguments.
     */
    private GenerateCallContext emitNodeGetCurrentDateTime(StringBuffer sb,
      GenerateCallContext gcc)
      {
        RuntimeSupport.emitRuntimeSupportCall(sb, "getCurrentDateTime");
        sb.append("()");
        return gcc;
      }

    /**
     * Builds a chain of if-then-else from the choices in order. The default choice's value closes
     * the chain wherever it appears. For example, choices (A→X), default D, (B→Y) give "if (A)
     * then X else if (B) then Y else D". With no default, the chain ends in ().
     */
    private GenerateCallContext emitNodeChoice(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
      {
        int childCount = exprNode.getArgCount(userFuncExpr);
        ExprNode defaultExpr = null;

        // No choices produce the empty sequence.
        if (childCount == 0)
          {
            // No choices, no result
            sb.append("()");
            return gcc;
          }

        for (int i = 0; i < childCount; i++)
          {
            // Each choice is a call whose argument 0 wraps the condition and argument 1 wraps the
            // value. The actual expressions are the first argument values of those wrappers.
            ExprNode childNode = (ExprNode)exprNode.getArgValue(i, userFuncExpr);
            // This is some kind of ChoiceValueNode

            // Get the expression for the condition and the value mapping
            ExprNode condition = (ExprNode)((ExprNode)childNode.getArgValue(0,
              userFuncExpr)).getArgValue(0, userFuncExpr);
            ExprNode valueArg = (ExprNode)((ExprNode)childNode.getArgValue(1,
              userFuncExpr)).getArgValue(0, userFuncExpr);
            ChoiceValueNode cvNode = (ChoiceValueNode)childNode.getFunc();
            // A default choice is remembered rather than emitted at once. It is written
            // immediately only when it is the sole choice or the last one, closing whatever chain
            // came before it.
            if (cvNode.isDefault())
              {
                defaultExpr = valueArg;
                // If there is only one choice and that choice is the
                // default, we just emit that.
                // If we get to the end, and the last node
                // was the default, we have to emit it.
                if (childCount == 1 || i == childCount - 1)
                  {
                    _exprGen.generateText(sb, defaultExpr,
                      104, userFuncExpr, context, gcc);
                    return gcc;
                  }
              }
            else
              {
                // A non-default choice missing either its condition or its value adds no branch to
                // the chain. It can still close the chain if it is the last choice.
                if (condition != null && valueArg != null)
                  {
                    sb.append("if (");
                    // Get the expression for the condition
                    _exprGen.generateText(sb, condition, 1,
                      userFuncExpr, context, gcc);
                    sb.append(") then ");
                    // Get the expression for the output value
                    _exprGen.generateText(sb, valueArg, 104,
                      userFuncExpr, context, gcc);
                    sb.append(" else ");
                  }

                // When the last choice is not the default, the chain is closed with the remembered
                // default, or with () if no default was seen.
                if (i == childCount - 1)
                  {
                    // This is the last value and it's not a default
                    if (defaultExpr != null)
                      {
                        _exprGen.generateText(sb, defaultExpr, 104,
                          userFuncExpr, context, gcc);
                      }
                    else
                      {
                        sb.append("()");
                      }
                  }
              }
          }

        return gcc;
      }

    /**
     * Emits ( if (<cond>) then <then> else <else> ). The condition is requested with code 1 and
     * both branches with code 104. With only two arguments the else branch is the empty sequence.
     */
    private GenerateCallContext emitNodeIfThen(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
      {
        sb.append("( if (");
        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);

        _exprGen.generateText(sb, childNode, 1, userFuncExpr,
          context, gcc);
        sb.append(") then ");
        childNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);
        _exprGen.generateText(sb, childNode, 104,
          userFuncExpr, context, gcc);
        sb.append(" else ");
        if (exprNode.getArgCount(userFuncExpr) == 3)
          {
            childNode = (ExprNode)exprNode.getArgValue(2, userFuncExpr);
            _exprGen.generateText(sb, childNode, 104,
              userFuncExpr, context, gcc);
          }
        else
          {
            sb.append("()");
          }
        sb.append(")");
        return gcc;
      }

    /**
     * Emits indexOf(<string>, <search>), with both arguments requested using code 2.
     */
    private GenerateCallContext emitNodeIndexOf(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
      {
        RuntimeSupport.emitRuntimeSupportCall(sb, "indexOf");
        sb.append("(");

        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);

        // The first child is the string to look in
        _exprGen.generateText(sb, childNode, 2, userFuncExpr, context,
          gcc);
        sb.append(",");

        childNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);

        // The second child is the string to look for
        _exprGen.generateText(sb, childNode, 2, userFuncExpr, context,
          gcc);
        sb.append(")");

        return gcc;
      }

    /**
     * Emits trimString(arg1, arg2, ...) with every argument requested using code 2. With no
     * arguments it emits () and no call.
     */
    private GenerateCallContext emitNodeTrim(StringBuffer sb, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
      {
        int childCount = exprNode.getArgCount(userFuncExpr);

        if (childCount == 0)
          {
            // No arguments, no results
            sb.append("()");
            return gcc;
          }

        RuntimeSupport.emitRuntimeSupportCall(sb, "trimString");

        sb.append("(");
        for (int i = 0; i < childCount; i++)
          {
            ExprNode childNode = (ExprNode)exprNode.getArgValue(i, userFuncExpr);
            if (i > 0)
              {
                sb.append(",");
              }

            _exprGen.generateText(sb, childNode, 2, userFuncExpr,
              context, gcc);
          }
        sb.append(")");
        return gcc;
      }

    /**
     * Generates a function defined by an XPath text template. Substring, Left and Right are first
     * turned into fn:substring calls whose start and length can come from either an argument
     * expression or the node's start/length properties.
     */
    private GenerateCallContext emitNodeXPath(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        // Substring, Left and Right are special cased because their
        // start and length may come from properties instead of arguments;
        // they all become fn:substring.

        boolean isSubStringFunc = "Substring".equals(funcNode
          .getName());
        boolean isLeftStringFunc = "Left".equals(funcNode
          .getName());
        boolean isRightStringFunc = "Right".equals(funcNode
          .getName());
        boolean isNormalizeSpaceStringFunc = "NormalizeSpace"
          .equals(funcNode.getName());

        // The argument holding the length is argument 1 for Left and Right, but argument 2 for
        // Substring, which also takes a start.
        if (isSubStringFunc || isLeftStringFunc || isRightStringFunc)
          {
            int argCount = 2;
            XPathNode node = (XPathNode)funcNode;
            // Resulting shapes: Substring gives fn:substring(s, start, length). Left gives
            // fn:substring(s, 1, length). Right gives fn:substring(s, fn:string-length(s) - length
            // + 1), with no third argument.
            sb.append("fn:substring(");
            // This is common to all of the substr variations
            ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
            _exprGen.generateText(sb, childNode, 2, userFuncExpr,
              context, gcc);
            if (isSubStringFunc)
              {
                argCount = 3;
                sb.append(", ");

                // start
                childNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);
                // A start argument with no expression falls back to the "start" property. If that
                // is also null, nothing is written between the commas.
                if (childNode.getChildCount() > 0)
                  {
                    _exprGen.generateText(sb, childNode, 12,
                      userFuncExpr, context, gcc);
                  }
                else
                  {
                    Object value = exprNode.getFunc().getProperty(
                      "start");
                    if (value != null)
                      {
                        sb.append(value.toString());
                      }
                  }
              }

            // First arg
            sb.append(", ");
            if (isLeftStringFunc)
              {
                // Left - always starts at character 1
                sb.append("1, ");
              }
            else if (isRightStringFunc)
              {
                // Right - figure out the start value
                // Desired end - start + 1
                // which is, (desired end + 1) - start
                sb.append("fn:string-length(");
                // Right regenerates the source string inside fn:string-length, so the source
                // expression appears twice in the output.
                childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
                _exprGen.generateText(sb, childNode, 2, userFuncExpr,
                  context, gcc);
                sb.append(") - ");
              }

            // Second arg
            // For Substring
            // the end is expected as the length not end position

            childNode = (ExprNode)exprNode.getArgValue(argCount - 1, userFuncExpr);
            // Length follows the same rule as start: the argument expression if it has one,
            // otherwise the "length" property, otherwise nothing.
            if (childNode.getChildCount() > 0)
              {
                _exprGen.generateText(sb, childNode, 12,
                  userFuncExpr, context, gcc);
              }
            else
              {
                Object value = exprNode.getFunc().getProperty(
                  "length");
                if (value != null)
                  {
                    sb.append(value.toString());
                  }
              }

            // Completes the Right start position. For example, "abcdef" with length 2 gives 6 - 2
            // + 1 = 5, and fn:substring from position 5 to the end yields "ef".
            if (isRightStringFunc)
              {
                // Desired end - start + 1
                // which is, (desired end + 1) - start
                sb.append(" + 1");
              }

            sb.append(")");
            return gcc;
          }

        // All other XPath functions start from the template returned by getFunctionName. In it,
        // %a<i> is replaced by argument i, %v by all arguments joined with commas, and %p<name> by
        // the value of the named property.
        XPathNode node = (XPathNode)funcNode;
        String result = node.getFunctionName();

        // Collect all the arguments
        StringBuffer argsSb = new StringBuffer();
        // The current buffer is saved because each argument is generated with the context's buffer
        // pointed at its own StringBuffer, so nested generators that write through the context
        // also land there.
        StringBuffer saveSb = context.getCurrentSb();

        int childCount = exprNode.getArgCount(userFuncExpr);
        for (int i = 0; i < childCount; i++)
          {
            StringBuffer singleArgSb = new StringBuffer();
            // Each argument gets a fresh buffer so its text can be substituted for its own
            // placeholder, and also added to the joined %v list.
            context.getCurrentContextElem()._sb = singleArgSb;
            ExprNode childNode = (ExprNode)exprNode.getArgValue(i, userFuncExpr);
            if (i > 0)
              {
                argsSb.append(",");
              }

            // Get rid of the multiple flag that might
            // be present on the return type, because
            // the function only needs single values
            _exprGen.generateText(singleArgSb, childNode, childNode
              .getReturnType()
              & 0xefffffff, userFuncExpr, context, gcc);

            argsSb.append(singleArgSb.toString());
            // For a template fn:upper-case(%a0) and argument text $x, the result becomes
            // fn:upper-case($x) after this iteration.
            result = StringUtils.replace(result, "%a" + i, singleArgSb
              .toString());
          }

        // The saved buffer is restored before anything else is written, so later generation
        // continues in the caller's buffer.
        context.getCurrentContextElem()._sb = saveSb;
        result = StringUtils.replace(result, "%v", argsSb.toString());

        // Get the bean info
        PropertyDescriptor[] pd = exprNode.getPropertyDescriptors();

        // Fix up all the property references
        for (int i = 0; i < pd.length; i++)
          {
            String propName = pd[i].getName();

            // Only bean properties flagged with an XPathParameter attribute take part in
            // substitution. Flagged properties whose value is null leave their %p placeholder in
            // the text.
            if (pd[i].getValue("XPathParameter") == null)
              {
                continue;
              }

            Object value = exprNode.getFunc().getProperty(propName);
            if (value != null)
              {
                result = StringUtils.replace(result, "%p" + propName, value
                  .toString());
              }
          }
        sb.append(result);
        if (_log.isDebugEnabled())
          {
            _log.debug("result: " + result);
          }
        return gcc;
      }

    /**
     * Emits a prefixed function call, <mangled class name>:<method>(args). Every argument is
     * generated with code 104, and the arguments are separated by commas.
     */
    private GenerateCallContext emitNodeJava(StringBuffer sb, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc,
      FuncNode funcNode)
      {
        JavaNode node = (JavaNode)funcNode;

        // Emit the mangled class name and the method as the function name
        sb.append(node.getMangledClassName());
        sb.append(":");
        sb.append(node.getMethodName());
        sb.append("(");
        int childCount = exprNode.getArgCount(userFuncExpr);
        for (int i = 0; i < childCount; i++)
          {
            ExprNode childNode = (ExprNode)exprNode.getArgValue(i, userFuncExpr);

            if (i > 0)
              {
                sb.append(",");
              }

            _exprGen.generateText(sb, childNode, 104,
              userFuncExpr, context, gcc);
          }
        sb.append(")");
        return gcc;
      }

    /**
     * Emits a constant. The if-blank variant wraps it as ( if (<arg>) then <arg> else <constant>
     * ). The XQuery effective boolean value of argument 0 picks the branch, and that argument is
     * generated twice, once for the test and once for the result.
     */
    private GenerateCallContext emitNodeConst(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        boolean ifBlank = (funcNode instanceof ConstIfBlankNode);
        ConstNode node = (ConstNode)funcNode;

        if (ifBlank)
          {
            // Use the argument when it has a value, else the constant
            sb.append("( if (");
            ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
            _exprGen.generateText(sb, childNode, 104,
              userFuncExpr, context, gcc);
            sb.append(") then ");

            childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);

            _exprGen.generateText(sb, childNode, 104,
              userFuncExpr, context, gcc);
            sb.append(" else ");
          }

        emitConstValue(sb, node, exprNode, context);

        if (ifBlank)
          {
            sb.append(")");
          }
        return gcc;
      }

    /**
     * Emits a validation report. The conditional forms wrap it so it runs only when the condition
     * of argument 0 is false, giving (:cvr:) ( if ( fn:not ((<cond>)) ) then <report> else ()
     * )(:cvr:). The (:cvr:) markers are XQuery comments and do not affect evaluation.
     */
    private GenerateCallContext emitNodeValidateReport(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        boolean conditional = ((funcNode instanceof CondValidateReportNode) || (funcNode instanceof ValidateGroupNode));

        if (conditional)
          {
            ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);

            // If we have a condition but no value, there is no need to
            // execute
            // the output mapping because it will result in nothing anyway
            if (childNode.getArgValue(0, userFuncExpr) == null)
              {
                sb.append("()");
                return gcc;
              }

            // The whole argument 0 is generated as the condition, with code 1.
            sb.append("(:cvr:) ( if ( fn:not ((");
            _exprGen.generateText(sb, childNode, 1, userFuncExpr,
              context, gcc);
            sb.append(")) ) then ");
          }

        // Group nodes supply only the conditional wrapper here; the report itself is written by
        // ValidationElem for every other kind.
        if (!(funcNode instanceof ValidateGroupNode))
          {
            ValidationElem validationElem = new ValidationElem(exprNode);
            validationElem.emitValidationReport(sb, context, gcc);
          }
        if (conditional)
          {
            sb.append(" else () )(:cvr:) ");
          }
        return gcc;
      }

    /**
     * Emits (<left> <op> <right>). If either side's argument has no value, the output is just (),
     * the empty sequence.
     */
    private GenerateCallContext emitNodeCompare(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, CompareNode compareNode)
      {
        sb.append("(");
        ExprNode childArgNodeOne = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        ExprNode childArgNodeTwo = (ExprNode)exprNode.getArgValue(1, userFuncExpr);

        // If there is no value for either side we return an empty sequence.
        if (childArgNodeOne.getArgCount(userFuncExpr) == 0
          || childArgNodeTwo.getArgCount(userFuncExpr) == 0)
          {
            sb.append(")");
            return gcc;
          }

        emitCompareValue(sb, compareNode, exprNode, context, userFuncExpr, gcc);
        sb.append(")");
        return gcc;
      }

    /**
     * For an input map element, the test is true only when the element has a text child and
     * carries no xsi:nil attribute. For example, an empty element gives false, and <a
     * xsi:nil="true"/> gives false. Any other argument is generated with code 2 and its value is
     * used as-is.
     */
    private GenerateCallContext emitNodeHasValue(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
      {
        // We have to determine if this is an input map element because
        // we have to know that the value is null or not to get the right
        // boolean value.
        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);

        // Get the expression part, because the
        // has value might be an IfValue or similar
        childNode = (ExprNode)childNode.getArgValue(0, userFuncExpr);

        ExprMapElemRefNode exprMapElemRef = null;
        if (childNode instanceof ExprMapElemRefNode)
          {
            exprMapElemRef = (ExprMapElemRefNode)childNode;
            // References to output elements fall through to the plain generation path.
            if (!exprMapElemRef.getMapElem().isInput())
              {
                exprMapElemRef = null;
              }
          }

        if (exprMapElemRef != null)
          {
            // This is an input map element, check that it has text
            // and is not nil
            sb.append("(let $hasVal := ");
            // The element is bound once with let, so its path is generated a single time and used
            // in both the text and nil checks.
            _exprGen.generateText(sb, childNode, 268435456, userFuncExpr,
              context, gcc);

            sb
              .append(" return $hasVal/text() and fn:not($hasVal[@xsi:nil])) ");
          }
        else
          {
            // Otherwise we can just do the default thing
            _exprGen.generateText(sb, childNode, 2, userFuncExpr,
              context, gcc);
          }

        return gcc;
      }

    /**
     * Process a boolean not
     */
    private GenerateCallContext emitNodeBooleanNot(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
      {
        // Emits fn:not(<arg>), with the single argument requested as code 1.
        sb.append("fn:not(");
        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        // There is only one child
        _exprGen.generateText(sb, childNode, 1, userFuncExpr,
          context, gcc);
        sb.append(")");
        return gcc;
      }

    /**
     * Process a boolean condition
     */
    private GenerateCallContext emitNodeBoolean(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        // Emits (a <cond> b <cond> c), where the joining word comes from the node's getCondition
        // and each operand is requested with code 1. With no arguments the output is ().
        sb.append("(");
        int childCount = exprNode.getArgCount(userFuncExpr);
        for (int i = 0; i < childCount; i++)
          {
            ExprNode childNode = (ExprNode)exprNode.getArgValue(i, userFuncExpr);
            if (i > 0)
              {
                sb.append(" ");
                sb.append(((BooleanNode)funcNode).getCondition());
                sb.append(" ");
              }
            _exprGen.generateText(sb, childNode, 1, userFuncExpr,
              context, gcc);
          }
        sb.append(")");
        return gcc;
      }

    /**
     * Emits (<left><op><right>), with both operands requested using code 22. No spaces are added,
     * so any spacing must come from getOperation's text.
     */
    private GenerateCallContext emitNodeBinaryOp(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode)
      {
        sb.append("(");
        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        _exprGen.generateText(sb, childNode, 22, userFuncExpr,
          context, gcc);

        sb.append(((BinaryOpNode)funcNode).getOperation());

        childNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);
        _exprGen.generateText(sb, childNode, 22, userFuncExpr,
          context, gcc);

        sb.append(")");
        return gcc;
      }

    /**
     * Each argument is generated with type code 0 and the arguments are placed on separate lines.
     * Every value therefore lands in the resulting sequence as produced.
     */
    private GenerateCallContext emitNodeAnyConcat(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
      {
        // Generates a comma delimited sequence of the arguments
        // Outer parens are not necessary, but are more convenient
        int childCount = exprNode.getArgCount(userFuncExpr);

        sb.append("\n(\n");
        for (int i = 0; i < childCount; i++)
          {
            ExprNode childNode = (ExprNode)exprNode.getArgValue(i, userFuncExpr);

            if (i > 0)
              {
                sb.append("\n,\n");
              }
            _exprGen.generateText(sb, childNode, 0, userFuncExpr,
              context, gcc);
          }
        sb.append("\n)\n");
        return gcc;
      }

    /**
     * Rewrites value mappings as an if-then-else chain on the source value. For example, mappings
     * 'A'→'1', 'B'|'C'→'2' and default 'X' give: if (src = 'A') then '1' else if (src = 'B' or src
     * = 'C') then '2' else 'X'. The source expression is generated again for every comparison.
     */
    private GenerateCallContext emitNodeMapValues(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
      {
        // The first argument we expect to be a map elem ref,
        // but with the exact same output as the referenced map elem,
        // so we just emit that
        ExprNode sourceMapElemArg = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        ExprNode valuesArg = (ExprNode)exprNode.getArgValue(1, userFuncExpr);

        int childCount = valuesArg.getArgCount(userFuncExpr);
        boolean generated = false;
        ExprNode defaultExpr = null;

        // With no mappings, the source value passes through unchanged.
        if (childCount == 0)
          {
            // No mappings - we can only just take the value, we do
            // not even generate the value mapping node
            _exprGen.generateText(sb, sourceMapElemArg, 2,
              userFuncExpr, context, gcc);
            return gcc;
          }

        for (int i = 0; i < childCount; i++)
          {
            ExprNode childNode = (ExprNode)valuesArg.getArgValue(i, userFuncExpr);
            ValueMappingNode vmNode = (ValueMappingNode)childNode.getFunc();
            // As with choices, a default mapping is held back and closes the chain. It is emitted
            // at once only when it is the only mapping or the last one.
            if (vmNode.isDefault())
              {
                defaultExpr = childNode;
                // If there is only one choice and that choice is the
                // default, we just emit that.
                // If we get to the end, and the last node
                // was the default, we have to emit it.
                if (childCount == 1 || i == childCount - 1)
                  {
                    emitValueMapping(sb, defaultExpr, userFuncExpr, context, gcc);
                    return gcc;
                  }
              }
            else
              {
                sb.append("if (");
                ExprNode inExprArg = (ExprNode)childNode
                  .getArgValue(1, userFuncExpr);
                int inValuesCount = inExprArg.getArgCount(userFuncExpr);
                generated = true;
                // Input values given as expressions are OR-ed together as equality tests against
                // the source value.
                if (inValuesCount != 0)
                  {
                    // Put in all the comparisons into the condition
                    for (int inValueInd = 0; inValueInd < inValuesCount; inValueInd++)
                      {
                        ExprNode valueNode = (ExprNode)inExprArg.getArgValue(
                          inValueInd,
                          userFuncExpr);
                        if (inValueInd > 0)
                          {
                            sb.append(" or ");
                          }
                        // This is the source map elem
                        _exprGen.generateText(sb, sourceMapElemArg,
                          2, userFuncExpr, context, gcc);
                        sb.append(" = ");
                        _exprGen.generateText(sb, valueNode, 2,
                          userFuncExpr, context, gcc);
                      }
                  }
                else
                  {
                    // No values presented, use the constant input value
                    if (!StringUtils.isEmpty(vmNode.getInputValue()))
                      {
                        _exprGen.generateText(sb, sourceMapElemArg,
                          2, userFuncExpr, context, gcc);
                        sb.append(" = ");
                        sb.append("'");
                        sb.append(XmlUtils.escapeString(vmNode.getInputValue()));
                        sb.append("'");
                      }
                    else
                      {
                        // A blank input value matches no string value
                        // for the map elem
                        sb.append("fn:string-length(");
                        _exprGen.generateText(sb, sourceMapElemArg,
                          2, userFuncExpr, context, gcc);
                        sb.append(") = 0");
                      }
                  }

                sb.append(") then ");
                emitValueMapping(sb, childNode, userFuncExpr, context, gcc);
                sb.append(" else ");
                // A non-default last mapping closes the chain with the held default, or with ()
                // when none was seen.
                if (i == childCount - 1)
                  {
                    if (defaultExpr != null)
                      {
                        emitValueMapping(sb, defaultExpr, userFuncExpr, context, gcc);
                      }
                    else
                      {
                        sb.append("()");
                      }
                  }
              }
          }
        // Writes () when the loop added no non-default branch.
        if (!generated)
          {
            // No mappings were generated, so we just produce nothing
            sb.append("()");
          }
        return gcc;
      }

    /**
     * Emits (for $c in (a, b, ...) where fn:string-length($c cast as xs:string?) > 0 return
     * $c)[1], which picks the first argument with a non-empty string value. For example, ("", "x",
     * "y") gives "x", and all-empty arguments give the empty sequence.
     */
    private GenerateCallContext emitNodeConcatFirstPresent(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
      {
        // Selects the first argument that has a non-empty value
        int childCount = exprNode.getArgCount(userFuncExpr);

        sb.append("(for $c in (");
        for (int i = 0; i < childCount; i++)
          {
            ExprNode childNode = (ExprNode)exprNode.getArgValue(i, userFuncExpr);
            if (i > 0)
              {
                sb.append(",");
              }
            _exprGen.generateText(sb, childNode, 2, userFuncExpr,
              context, gcc);
          }
        sb.append(")\n");
        sb.append("where fn:string-length($c cast as xs:string?) > 0 return $c)[1]\n");
        return gcc;
      }

    /**
     * Emits string concatenation. With no arguments the output is (). With one argument it is that
     * argument alone, with no fn:concat wrapper. With several, the output is fn:concat(...),
     * wrapped in fn:substring when a join string is set.
     */
    private GenerateCallContext emitNodeConcat(StringBuffer sb,
      ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc, FuncNode funcNode)
      {
        ConcatNode concatNode = (ConcatNode)funcNode;
        int childCount = exprNode.getArgCount(userFuncExpr);
        if (childCount == 0)
          {
            sb.append("()");
            return gcc;
          }

        // We do not emit fn:concat for only one child
        if (childCount > 1)
          {
            // The fn:substring opened here is closed after fn:concat, with a start position that
            // skips the leading join string.
            if (concatNode.getJoinString() != null)
              {
                sb.append("fn:substring(");
              }
            sb.append("fn:concat(");
          }

        String joinString = concatNode.getJoinString();
        if (joinString == null)
          {
            for (int i = 0; i < childCount; i++)
              {
                ExprNode childNode = (ExprNode)exprNode
                  .getArgValue(i, userFuncExpr);
                if (i > 0)
                  {
                    sb.append(",");
                  }
                _exprGen.generateText(sb, childNode, 2, userFuncExpr,
                  context, gcc);
              }
          }
        else
          {
            // The join string is best handled using concat's idiosyncratic
            // property of simply ignoring empty sequences. It goes before
            // every value that is there, and fn:substring drops the first one.
            for (int i = 0; i < childCount; i++)
              {
                ExprNode childNode = (ExprNode)exprNode
                  .getArgValue(i, userFuncExpr);
                if (i > 0)
                  {
                    sb.append(",");
                  }

                // Each value is bound once so it can be both tested for emptiness and
                // concatenated.
                sb.append("let $val := ");
                _exprGen.generateText(sb, childNode, 2, userFuncExpr,
                  context, gcc);
                // An empty value becomes (), which fn:concat ignores, so no join string is added
                // for it.
                sb.append(" return ( if (fn:string-length($val) = 0) then () else fn:concat('', ");
                // A single argument gets no join string, matching the absence of the fn:substring
                // wrapper in that case.
                if (childCount > 1)
                  {
                    sb.append("'");
                    sb.append(joinString);
                    sb.append("', ");
                  }
                sb.append("$val)) ");
              }
          }
        if (childCount > 1)
          {
            sb.append(")");
            if (joinString != null)
              {
                sb.append(", ");
                // The start position is the join string's length in code points plus one. For
                // example, join ", " with values "a", "" and "b" yields ", a, b", and fn:substring
                // from position 3 gives "a, b".
                sb.append(joinString.codePointCount(0, joinString.length()) + 1);
                sb.append(")");
              }
          }
        return gcc;
      }

    /**
     * Determines the data type to use for the comparison and reports
     * types that are not comparable.
     *
     * @return the target type for comparison
     */
    private int checkCompareTypes(ExprNode exprNode, ExprNode reqNode,
      ExprNode retNode, ExecutionStatusInternal results)
      {
        int reqType = reqNode.getReturnType();
        int retType = retNode.getReturnType();
        int defaultType = reqType;

        if (!Types.isComparable(reqType, retType))
          {
            // The code made it through validation with non-comparable types.
            // Report the nodes that are not dates.
            StatusItemImpl re = results.addItem(IStatus.ERROR, 3020);
            re.setText(Messages.XQueryCodeGenGenFunc_ConvertingDate);
            if (!Types.isDateType(reqType))
              {
                re.addNode(reqNode);
              }
            if (!Types.isDateType(retType))
              {
                re.addNode(retNode);
              }
            re.addNode(101, exprNode.getEnclosingNode());
            return defaultType;
          }

        if (Types.hasCastableQName(reqType, retType))
          {
            // One of the values might be castable to a qname, so
            // force the comparison to be done with text.
            return 2;
          }

        return defaultType;
      }

    /**
     * Both sides are the first child of their argument wrappers. Both are generated with the type
     * checkCompareTypes picks, and the comparison token is turned into its XQuery operator text
     * between them.
     */
    private void emitCompareValue(StringBuffer sb, CompareNode compareNode,
      ExprNode exprNode, CodeGenContext context, ExprNode userFuncExpr,
      GenerateCallContext gcc)
      {
        ExprNode childNodeOne = (ExprNode)((ExprNode)exprNode.getArgValue(0,
          userFuncExpr)).getChildAt(0);
        ExprNode childNodeTwo = (ExprNode)((ExprNode)exprNode.getArgValue(1,
          userFuncExpr)).getChildAt(0);
        int comparableType = checkCompareTypes(exprNode, childNodeOne,
          childNodeTwo, context.getResults());

        // The arguments are not wrapped in parens, the caller supplies them
        _exprGen.generateText(sb, childNodeOne, comparableType, userFuncExpr,
          context, gcc);
        sb.append(" "
          + ExprParser.convertCompareTokenToRef(compareNode.getComparison())
          + " ");
        _exprGen.generateText(sb, childNodeTwo, comparableType, userFuncExpr,
          context, gcc);
      }

    /**
     * Writes a value mapping's output: the output expression if there is one, otherwise the
     * XML-escaped constant output value in quotes. A blank constant gives the empty sequence.
     */
    private void emitValueMapping(StringBuffer sb, ExprNode vmExpr,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
      {
        ExprNode outExprArg = (ExprNode)vmExpr.getArgValue(0, userFuncExpr);
        ValueMappingNode vmNode = (ValueMappingNode)vmExpr.getFunc();

        ExprNode outExprValue = (ExprNode)outExprArg.getArgValue(0,
          userFuncExpr);
        if (outExprValue != null)
          {
            // There is an output expression
            _exprGen.generateText(sb, outExprValue, 2, userFuncExpr,
              context, gcc);
          }
        else
          {
            // No output expression, implies a constant value mapping node
            if (!StringUtils.isEmpty(vmNode.getOutputValue()))
              {
                sb.append("'");
                sb
                  .append(XmlUtils.escapeString(vmNode.getOutputValue()));
                sb.append("'");
              }
            else
              {
                // There is no output value from this value mapping node. This is
                // an
                // empty sequence.
                sb.append("()");
              }
          }
      }

    /**
     * Writes a constant according to the node's data type. A null constant becomes a fixed quoted
     * marker literal. Strings are quoted and XML-escaped, and a null string value becomes ''.
     * QNames are built with the namespace map. Booleans become fn:true() or fn:false(). Any other
     * type is written as its raw value. Protected so subclasses can reuse it.
     */
    protected void emitConstValue(StringBuffer sb, ConstNode node,
      ExprNode exprNode, CodeGenContext context)
      {
        if (node.isNull())
          {
            sb.append("'");
            sb.append("_osdt987Null");
            sb.append("'");
          }
        else if (node.getDataType() == Types.STRING)
          {
            sb.append("'");
            if (node.getValue() != null)
              {
                sb.append(XmlUtils.escapeString(node.getValue()));
              }
            sb.append("'");

          }
        else if (node.getDataType() == Types.QNAME)
          {
            sb.append(RuntimeElemHelper.emitQName(node.getValue(),
              exprNode, context._codeGen.getNamespaceMap(), context
                .getResults()));
          }
        else if (node.getDataType() == Types.BOOLEAN)
          {
            // Boolean text is matched without regard to case, so "TRUE" and "False" are accepted.
            // Any other text reports error 7, naming the expected values, and writes nothing for
            // the constant.
            if (node.getValue().equalsIgnoreCase("true"))
              {
                sb.append("fn:true()");
              }
            else if (node.getValue().equalsIgnoreCase("false"))
              {
                sb.append("fn:false()");
              }
            else
              {
                StatusItemImpl re = context.getResults().addItem(IStatus.ERROR, 7);
                re.setText(NLS.bind(Messages.XQueryCodeGenGenFunc_ExpectedBoolean, 
                  new String[]{"true","false",node.getValue()}));
                re.addNode(exprNode);
                re.addNode(101, exprNode
                  .getEnclosingNode());
              }
          }
        else
          {
            sb.append(node.getValue());
          }
      }

    /**
     * Function calls need no closing text after generation, so the context is returned unchanged.
     */
    @Override
    public GenerateCallContext generateTextFinish(StringBuffer sb,
      ExprNode expr, int type, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
      {
        return gcc;
      }
  }
