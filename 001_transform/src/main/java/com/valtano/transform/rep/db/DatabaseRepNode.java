package com.valtano.transform.rep.db;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.util.StringUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.List;

/**
 * The database representation of a struct: which database (and, for a single-table struct, which
 * table, primary key and key generation) the struct's elements are read from and written to. The
 * settings are kept in the rep's DatabaseRepRuntimeImpl.
 */
public class DatabaseRepNode extends RepNode
{
    private static final Log _log            = LoggerSupport.makeLogger();

    /**
     * Version written on export and checked on import.
     */
    public static final int  CURRENT_VERSION = 1;

    public DatabaseRepNode()
    {
        this(null);
    }

    public DatabaseRepNode(BaseTypeNode type)
    {
        super(type);

        // 694 is the database rep runtime
        _runtime = new DatabaseRepRuntimeImpl(type != null ? type.findType(694) : null);
        _runtime.setName(getName());
    }

    protected DatabaseRepRuntimeImpl getDatabaseRuntime()
    {
        return (DatabaseRepRuntimeImpl)_runtime;
    }

    /**
     * @return the display form of a Hibernate key generation strategy ("none" when there is none)
     */
    public static String genStrategyToString(String generationStrategy)
    {
        if (StringUtils.isEmpty(generationStrategy))
        {
            return "none"; //$NON-NLS-1$
        }
        return generationStrategy;
    }

    public DatabaseNode getDatabase()
    {
        return getDatabaseRuntime().getDatabase();
    }

    public void setDatabase(DatabaseNode database)
    {
        getDatabaseRuntime().setDatabase(database);
    }

    public String getTable()
    {
        return getDatabaseRuntime().getTable();
    }

    /**
     * A rep given a table stands for that one table; without a table it is a multi-table rep.
     */
    public void setTable(String table)
    {
        getDatabaseRuntime().setTable(table);
        getDatabaseRuntime().setSingleTableRep(table != null);
    }

    /**
     * @return the elements of the primary key (single-table reps only)
     */
    public List getPrimaryKey()
    {
        return getDatabaseRuntime().getPrimaryKey();
    }

    public void setPrimaryKey(List primaryKey)
    {
        getDatabaseRuntime().setPrimaryKey(primaryKey);
    }

    public boolean isHasGenerationStrategy()
    {
        return getDatabaseRuntime().isHasGenerationStrategy();
    }

    public void setGenerationStrategy(String generationStrategy)
    {
        getDatabaseRuntime().setGenerationStrategy(generationStrategy);
    }

    public void setGenerationSequence(String generationSequence)
    {
        getDatabaseRuntime().setGenerationSequence(generationSequence);
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        context.exportVersion(NodeTypeNumbers.REP_DATABASE, CURRENT_VERSION);
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        context.importVersion(NodeTypeNumbers.REP_DATABASE, CURRENT_VERSION);
        super.doImportProperties(context);
    }
}
