/*
 * Mutable bean describing one column of a view's data. ViewDataColumnsDescription finds entries by
 * alias or position and reads the type flags to answer its queries.
 */
package ru.fentetec.platform.core.container;

/**
 * Описание данных колонки,
 * кроме информации о названии и позиции колонки мы храним тут выражение,
 * которое и используется для отбора данных в виде, это выражение может быть как сложным (например функция)*/
public class ViewDataColumnDescription {
    private String alias;
    /**
     * Zero-based when assigned by ViewDataColumnsDescription.addColumn(String), which uses the
     * list size at insert time.
     */
    private int position;
    /**
     * Expression put in the select list; it may differ from the alias for computed columns, and
     * getColumnsList joins these values.
     */
    private String columnText;
    private String baseClassId;
    private boolean isHighPrecisionDate;
    private boolean isVarcharColumn;
    private boolean isNVarcharColumn;

    public ViewDataColumnDescription(){
    }

    /**
     * Copies each field through its setter; the strings are shared, not cloned. A null argument
     * throws NullPointerException on the first getter.
     */
    public ViewDataColumnDescription(ViewDataColumnDescription column){
        setAlias(column.getAlias());
        setPosition(column.getPosition());
        setColumnText(column.getColumnText());
        setBaseClassId(column.getBaseClassId());
        setHighPrecisionDate(column.isHighPrecisionDate());
        setVarcharColumn(column.isVarcharColumn());
        setNVarcharColumn(column.isNVarcharColumn());
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getColumnText() {
        return columnText;
    }

    public void setColumnText(String columnText) {
        this.columnText = columnText;
    }

    public String getBaseClassId() {
        return baseClassId;
    }

    public void setBaseClassId(String baseClassId) {
        this.baseClassId = baseClassId;
    }

    public boolean isHighPrecisionDate() {
        return isHighPrecisionDate;
    }

    public void setHighPrecisionDate(boolean isHighPrecisionDate) {
        this.isHighPrecisionDate = isHighPrecisionDate;
    }

    public boolean isVarcharColumn() {
        return isVarcharColumn;
    }

    public void setVarcharColumn(boolean isVarcharColumn) {
        this.isVarcharColumn = isVarcharColumn;
    }

    public boolean isNVarcharColumn() {
        return isNVarcharColumn;
    }

    public void setNVarcharColumn(boolean isNVarcharColumn) {
        this.isNVarcharColumn = isNVarcharColumn;
    }
}
