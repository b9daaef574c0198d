/*
 * Mutable serializable bean that maps one class attribute to one table column. Every field is a
 * plain getter and setter pair with no checks, so any of them may be null until it is set. The
 * class is kept twice, as the string classId and as the MetaClass reference, and the two are
 * filled by separate setters.
 */
package ru.fentetec.platform.core.model;

/**
 * Column of a metaclass table: the table and column that store a qualified attribute
 * (qual) of the class, with the class the column was declared in (self), its base class and,
 * for references, the target class.
 */
public class MetaClassTableColumn implements IMetaObject {
    private static final long serialVersionUID = 1L;

    private String classId;
    private String tableName;
    private String columnName;
    private String selfClassId;
    private String baseClassId;
    /**
     * Filled for reference columns as the class description says; nothing here enforces that, so
     * it can be null for other columns.
     */
    private String targetClassId;
    private String qual;
    /**
     * Kept as raw text; this bean neither parses nor checks the flags.
     */
    private String flags;
    /**
     * Object form of the owning class, alongside classId; no setter keeps the two in step, so they
     * can disagree or one can stay null.
     */
    private MetaClass metaClass;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getSelfClassId() {
        return selfClassId;
    }

    public void setSelfClassId(String selfClassId) {
        this.selfClassId = selfClassId;
    }

    public String getBaseClassId() {
        return baseClassId;
    }

    public void setBaseClassId(String baseClassId) {
        this.baseClassId = baseClassId;
    }

    public String getTargetClassId() {
        return targetClassId;
    }

    public void setTargetClassId(String targetClassId) {
        this.targetClassId = targetClassId;
    }

    public String getQual() {
        return qual;
    }

    public void setQual(String qual) {
        this.qual = qual;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public MetaClass getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }
}
