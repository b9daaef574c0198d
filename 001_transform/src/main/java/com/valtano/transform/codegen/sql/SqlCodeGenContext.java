package com.valtano.transform.codegen.sql;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.utillog.Log;

/**
 * SQL-side generation context; it is linked back to the XQuery context it came from so generation
 * can switch between the two.
 */
public class SqlCodeGenContext extends CodeGenContext
{
    private final static Log _log = LoggerSupport.makeLogger();

    public DatabaseNode _database;

    // This is the CodeGenContext we inherited from the XQuery expr generator,
    // so we can easily get back to it (saves having to re-find it).
    public CodeGenContext _enclosingContext;

    public boolean _onlyColumnName;

    // Set to suppress the cast( ... as <type>) wrapper around an expression
    public boolean _omitCast;

    public SqlCodeGenContext(BaseTypeNode parseNode)
    {
        super(parseNode);
    }

    public void init(CodeGenBaseNode codeGenRoot)
    {
    }

    /**
     * Sibling children are separated by ", ", so a list of columns or arguments comes out comma
     * separated.
     */
    public GenerateCallContext generateSubclassSeparator(
        CodeGenBaseNode prevChild,
        CodeGenBaseNode nextChild,
        GenerateCallContext gcc)
    {
        getCurrentSb().append(", ");
        return gcc;
    }

    public GenerateCallContext createGenCallContext()
    {
        // Calls made through this context get a SQL-specific call context.
        return new SqlGenerateCallContext();
    }

}
