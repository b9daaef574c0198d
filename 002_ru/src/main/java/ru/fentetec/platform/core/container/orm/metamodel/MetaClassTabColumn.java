/*
 * Metamodel record of one table column as a class sees it: owner class, short name (qual), column
 * and table names, declaring and target classes, a mapping rule and style, and several flags held
 * as Strings. Identity rests only on ownerClass and qual. Two accessors smooth over nulls:
 * getPosition turns a missing Integer into 0, and isDef turns a null def into false and stores
 * that back.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * метакласс "класс - справочник колонок таблиц"
 * 
 */
public class MetaClassTabColumn extends CoreObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * владелец
     */
    private MetaClass ownerClass;

    /**
     * краткое наименование колонки
     */
    private String qual;

    /**
     * наименование колонки
     */
    private String columnName;

    /**
     * признак, что поле в классе описано и добавлено. Обычный тип
     */
    private String deleted;

    /**
     * признак индексированности
     */
    private String indexed;

    /**
     * класс, в котором описано поле
     */
    private MetaClass selfClass;

    /**
     * класс базовой колонки
     */
    private String baseClassId;

    /**
     * класс связанный со столбцом
     */
    private MetaClass targetClass;

    /**
     *признак логгирования поля
     */
    private String logging;

    /**
     *таблица в которой хрантся поле
     */
    private String tableName;

    /**
     *правило для вычисления (mapping)
     */
    private String mappedFrom;

    /**
     *метод для вычисления заполнения атрибута на уровне экземпляра класса
     */
    private String mapStyle;

    /**
     * номер атрибута
     */
    private Integer position;
    
    /**
     * признак редактируемости
     */
    private String editable;


    /**
     *  не кэшировать значение для класса
     */
    private String notCached;

    /**
     * дополнительные флаги настойки свойств
     */
    private String flags;

    /**
     * признак "статичности" поля, то есть не относящегося к какому либо документу.
     */
    private boolean staticColumn = false;
    
    /**
     * признак default
     */
    private Boolean def = Boolean.FALSE; 

    @ToString
    public MetaClass getOwnerClass() {
        return ownerClass;
    }

    public void setOwnerClass(MetaClass ownerClass) {
        this.ownerClass = ownerClass;
    }

    /**
     * qual is the second half of the key that equals and hashCode use, next to ownerClass.
     */
    public String getQual() {
        return qual;
    }

    public void setQual(String qual) {
        this.qual = qual;
    }

    /**
     * The physical column name is not part of identity. Two records with the same owner and qual
     * compare equal even when their column names differ.
     */
    @ToString
    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getIndexed() {
        return indexed;
    }

    public void setIndexed(String indexed) {
        this.indexed = indexed;
    }

    public MetaClass getSelfClass() {
        return selfClass;
    }

    public void setSelfClass(MetaClass selfClass) {
        this.selfClass = selfClass;
    }

    /**
     * The base class is held as a plain id String, while selfClass and targetClass are held as
     * MetaClass references.
     */
    @ToString
    public String getBaseClassId() {
        return baseClassId;
    }

    public void setBaseClassId(String baseClassId) {
        this.baseClassId = baseClassId;
    }

    public MetaClass getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(MetaClass targetClass) {
        this.targetClass = targetClass;
    }

    public String getLogging() {
        return logging;
    }

    public void setLogging(String logging) {
        this.logging = logging;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getMappedFrom() {
        return mappedFrom;
    }

    public void setMappedFrom(String mappedFrom) {
        this.mappedFrom = mappedFrom;
    }

    public String getMapStyle() {
        return mapStyle;
    }

    public void setMapStyle(String mapStyle) {
        this.mapStyle = mapStyle;
    }

    /**
     * A null position reads as 0. For example, after setPosition(null) this returns 0, the same as
     * after setPosition(0), so this getter cannot tell an unset position from zero.
     */
    public int getPosition() {
        return position != null ? position.intValue() : 0;
    }

    /**
     * Accepts null, unlike the int that getPosition returns; the null is mapped to 0 only on read.
     */
    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setEditable(String editable) {
        this.editable = editable;
    }

    public String getEditable() {
        return editable;
    }

    public String getNotCached() {
        return notCached;
    }

    public void setNotCached(String notCached) {
        this.notCached = notCached;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    /**
     * A primitive field that starts out false, so it is never null, unlike def.
     */
    public boolean isStaticColumn() {
        return staticColumn;
    }

    public void setStaticColumn(boolean staticColumn) {
        this.staticColumn = staticColumn;
    }

    public boolean isDef() {
        // setDef may have stored null. This replaces it with FALSE and keeps it, so the unboxing
        // return never meets null. For example, setDef(null) then isDef() returns false and leaves
        // def holding Boolean.FALSE.
        if (def == null) {
            def = Boolean.FALSE;
        }
        return def;
    }

    /**
     * Null is allowed here and is repaired on the next isDef call.
     */
    public void setDef(Boolean def) {
        this.def = def;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetaClassTabColumn) {
            MetaClassTabColumn other = (MetaClassTabColumn) obj;
            // Compares only ownerClass and qual from both sides. columnName, tableName, position
            // and all flags are ignored, and a non-MetaClassTabColumn or null gives false.
            return CoreObjectUtils.compositeEquals(ownerClass,
                    qual,
                    other.ownerClass,
                    other.qual);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares. Don't change them while the record is a
        // hash key.
        return CoreObjectUtils.compositeHashCode(ownerClass, qual);
    }
}
