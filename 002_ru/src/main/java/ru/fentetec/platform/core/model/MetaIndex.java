/*
 * Describes one index declared on a metaclass: its name, class id, uniqueness, primary key marker,
 * qualifier and an ordered collection of MetaIndexColumn entries. Name and class id are stored in
 * upper case; the other text fields keep their case. The column list is created lazily, so
 * getColumns may return null until addColumn or removeColumn runs. Equality covers the columns
 * while the hash leaves them out, which still keeps equal indexes hashing alike.
 */
package ru.fentetec.platform.core.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import ru.fentetec.platform.core.model.util.Strings;

/**
 * Сведения об индексах, описанных в метаклассе
 */


//<B>MetaIndex</B> содержит данные об индексах, описанных в метаклассе.

public class MetaIndex implements Identifiable, IMetaObject, IMetaDisplayName {
    private static final long serialVersionUID = 1L;

    /**
     * Index kinds, each pairing a database code with the word used in the grammar. The codes do
     * not follow declaration order (GLOBAL is "2", PRIMARY_KEY is "1"), so ordinal() cannot stand
     * in for dbValue.
     */
    public enum Globality {
        LOCAL ("0","LOCAL"),
        GLOBAL("2","GLOBAL"),
        PRIMARY_KEY("1","PRIMARY_KEY");

        String  grammarValue;
        String dbValue;

        Globality (String dbValue, String grammarValue) {
            this.dbValue = dbValue;
            this.grammarValue = grammarValue;
        }

        public String getGrammarValue() {
            return grammarValue;
        }
    }
    private String name;             //Наименование индекса
    private String primaryKey;
    /**
     * Unlike name and classId, the qualifier keeps the case it was given.
     */
    private String qual;             //Квалификатор таблицы или раздела
    private String uniqueness;       //Уникальность индекса
    private MetaClass metaClass;     //Описание класса
    private String classId;          //Id класса
    private Collection<MetaIndexColumn> columns;    //Cписок полей индекса


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = Strings.toUpperCase(name);
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getQual() {
        return qual;
    }

    public void setQual(String qual) {
        this.qual = qual;
    }

    public String getUniqueness() {
        return uniqueness;
    }

    public void setUniqueness(String uniqueness) {
        this.uniqueness = uniqueness;
    }

    public MetaClass getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    public String getClassId() { return this.classId; }

    public void setClassId(String classId) { this.classId = Strings.toUpperCase(classId); }

    public Collection<MetaIndexColumn> getColumns() {
        return columns;
    }

    public void setColumns(Collection<MetaIndexColumn> columns) {
        this.columns = columns;
    }

    private Collection<MetaIndexColumn> getColumnsWithInitialization() {
        if (columns == null) {
            setColumns(new ArrayList<>());
        }
        return getColumns();
    }

    /**
     * Appends without checking for duplicates, and without setting the column's index or
     * indexName, so the caller must link the column back.
     */
    public MetaIndexColumn addColumn(MetaIndexColumn classIndColumn) {
        getColumnsWithInitialization().add(classIndColumn);
        return classIndColumn;
    }

    /**
     * Collection.remove uses MetaIndexColumn.equals, so it removes the first column equal by index
     * name, qualifier, position and sort order, which need not be the same instance.
     */
    public MetaIndexColumn removeColumn(MetaIndexColumn classIndColumn) {
        getColumnsWithInitialization().remove(classIndColumn);
        return classIndColumn;
    }

    @Override
    public Identifier getIdentifier() {
        return new Identifier(MetaIndex.class, getName());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        MetaIndex that = (MetaIndex) other;
        // columns is compared last: an index whose list is still null is not equal to one holding
        // an empty list, and order matters because the list is an ArrayList.
        return  Objects.equals(classId, that.classId) &&
                Objects.equals(name, that.name) &&
                Objects.equals(uniqueness, that.uniqueness) &&
                Objects.equals(primaryKey, that.primaryKey) &&
                Objects.equals(qual, that.qual) &&
                Objects.equals(columns,that.columns);
    }

    @Override
    public int hashCode() {
        // Columns are left out of the hash, so adding a column does not change it, while two equal
        // indexes still share a hash.
        return Objects.hash(classId, name, uniqueness, primaryKey, qual);
    }

    @Override
    public String getDisplayName() {
        return new StringBuilder("[").append(getClassId()).append("].").append(getName()).toString();
    }
}
