/*
 * Describes one table a metaclass stores its data in: the table and journal table names, the
 * owners, the storage groups, the caching type, the generator key, a partitioning profile and the
 * set of table columns. Setters for class id, table name, journal table, storage group and LOB
 * storage group pass values through Strings.toUpperCase, while owner, journal owner, old id source
 * and flags are stored as given, so code comparing those names must allow for that difference in
 * case. The column set starts empty rather than null, and the table keeps no link between its
 * classId and its metaClass reference.
 */
package ru.fentetec.platform.core.model;

import java.util.HashSet;
import java.util.Set;

import ru.fentetec.platform.core.model.util.Strings;

/**
 * Сведения о типовых таблицах.
 */


//<B>MetaClassTable</B> содержит данные о таблицах, используемых в метаклассах и их фрагментах.

public class MetaClassTable implements IMetaObject {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the class id as a string, separate from metaClass; setting one does not update the
     * other, so the two can disagree.
     */
    private String classId;
    private Integer cached;             //Тип кеширования
    private Integer currentKey;         //Номер текущего ключа генератора
    private String flags;               //Флаги
    private String lobParamGroup;       //Группа хранения объектов типа LOB
    private String logOwner;            //Владелец таблицы журнала
    private String logTable;            //Имя таблицы журнала
    private String oldIdSource;         //Источник старых идентификаторов
    private String owner;               //Владелец таблицы
    private String paramGroup;          //Группа хранения
    private String tableName;           //Имя таблицы
    private MetaClass metaClass;
    private MetaPartitioningProfile partitioningProfile;

    /**
     * Created as an empty HashSet so getColumns returns a set without any prior call; a HashSet
     * keeps no column order.
     */
    private Set<MetaClassTableColumn> columns = new HashSet<>();


    public String getClassId() {
        return classId;
    }

    /**
     * Stored in upper case, matching MetaClassPart.setBaseClassId, so ids set through either class
     * compare the same way.
     */
    public void setClassId(String classId) {
        this.classId = Strings.toUpperCase(classId);
    }

    public Integer getCached() {
        return cached;
    }

    public void setCached(Integer cached) {
        this.cached = cached;
    }

    public Integer getCurrentKey() {
        return currentKey;
    }

    public void setCurrentKey(Integer currentKey) {
        this.currentKey = currentKey;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public String getLobParamGroup() {
        return lobParamGroup;
    }

    public void setLobParamGroup(String lobParamGroup) {
        this.lobParamGroup = Strings.toUpperCase(lobParamGroup);
    }

    public String getLogOwner() {
        return logOwner;
    }

    public void setLogOwner(String logOwner) {
        this.logOwner = logOwner;
    }

    public String getLogTable() {
        return logTable;
    }

    public void setLogTable(String logTable) {
        this.logTable = Strings.toUpperCase(logTable);
    }

    public String getOldIdSource() {
        return oldIdSource;
    }

    public void setOldIdSource(String oldIdSource) {
        this.oldIdSource = oldIdSource;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * The owner is kept in the case given, unlike tableName, so an owner and table name read back
     * together may differ in case.
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getParamGroup() {
        return paramGroup;
    }

    public void setParamGroup(String paramGroup) {
        this.paramGroup = Strings.toUpperCase(paramGroup);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = Strings.toUpperCase(tableName);
    }

    public MetaClass getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    public MetaPartitioningProfile getPartitioningProfile() {
        return partitioningProfile;
    }

    public void setPartitioningProfile(MetaPartitioningProfile partitioningProfile) {
        this.partitioningProfile = partitioningProfile;
    }

    public Set<MetaClassTableColumn> getColumns() {
        return columns;
    }

    /**
     * Stores the caller's set itself, so later changes to it show through getColumns; passing null
     * makes getColumns return null.
     */
    public void setColumns(Set<MetaClassTableColumn> columns) {
        this.columns = columns;
    }
}
