/*
 * Holds a table's name and id, the list of its column descriptions, and a coded flag. It has no
 * no-argument constructor, so every instance is built with a name and an id, though either may be
 * null. toString returns the table name alone.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MetaTableInfo extends MetaElement implements Serializable {
    private static final long serialVersionUID = 1L;
    private String tableName = null;
    private String tableId = null;
    /**
     * Starts as an empty list. getColumns returns this same list, so callers can add columns to it
     * directly, and setColumns replaces it.
     */
    private List<MetaTableColumnInfo> columns = new ArrayList<MetaTableColumnInfo>();
    private boolean coded = false;

    public MetaTableInfo(String name, String id) {
        super();
        this.tableName = name;
        // Goes through the setter, which here has the same effect as assigning the field directly.
        this.setTableId(id);
    }

    public String toString() {
        // Returns null when the name is null.
        return tableName;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setColumns(List<MetaTableColumnInfo> val) {
        this.columns = val;
    }

    public List<MetaTableColumnInfo> getColumns() {
        return columns;
    }

    public void setCoded(boolean val) {
        this.coded = val;
    }

    public boolean isCoded() {
        return coded;
    }

}
