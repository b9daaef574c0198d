package com.valtano.transform.func.functions;

import org.eclipse.core.resources.IFile;

/**
 * A database function that works on one table, named by a table string of the form
 * /project(.folders)/database.extension.table.
 */
public interface DatabaseTableNode
{
    /**
     * @return the single-table struct file of the table, or null if no table is given
     */
    public IFile getIFileForTable(String table);
}
