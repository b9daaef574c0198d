/*
 * Describes one column of an index: its position, sort direction and its grammar form, a
 * qualifier, attribute names, and a back reference to the owning MetaIndex and its name. Equality
 * and hashing use the index name, qualifier, position and sort direction, so
 * MetaIndex.removeColumn and MetaIndex.equals match columns by those four values. No setter
 * changes the case of its value, unlike MetaIndex.setName.
 */
package ru.fentetec.platform.core.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * Сведения о поле индекса, описанном в метаклассе
 */

//<B>MetaIndexColumn</B> содержит данные об индексных полях, описанных в метаклассе.

public class MetaIndexColumn implements IMetaObject {
    private static final long serialVersionUID = 1L;

    private String descending;         //Сортировка ключа
    /**
     * Back reference to the owning index; it is not part of equals and is not set by
     * MetaIndex.addColumn.
     */
    private MetaIndex index;           //Описание индекса
    private String indexName;          //наименование индекса
    private String descendingGrammar;
    private String qual;
    private long position;
    private Collection<String> attributes; //атрибуты поля индекса

    public String getIndexName() {
        return indexName;
    }

    /**
     * Stored in the case given, while MetaIndex upper-cases its name, so comparing the two is
     * case-sensitive.
     */
    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getDescending() {
        return descending;
    }

    public void setDescending(String descending) {
        this.descending = descending;
    }

    public String getQual() {
        return qual;
    }

    public void setQual(String qual) {
        this.qual = qual;
    }

    public String getDescendingGrammar() {
        return descendingGrammar;
    }

    public void setDescendingGrammar(String descendingGrammar) {
        this.descendingGrammar = descendingGrammar;
    }

    public MetaIndex getIndex() {
        return index;
    }

    public void setIndex(MetaIndex index) {
        this.index = index;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setAttributes(Collection<String> attributes) {
        this.attributes = attributes;
    }

    public Collection<String> getAttributes() {
        // With no attributes set, an immutable empty list is returned, so calling add on it throws
        // UnsupportedOperationException.
        return attributes != null ? attributes : Collections.emptyList();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        MetaIndexColumn that = (MetaIndexColumn) other;
        // The index reference, descendingGrammar and attributes are left out, so columns that
        // differ only in those fields are equal.
        return  Objects.equals(indexName, that.indexName) &&
                Objects.equals(qual, that.qual) &&
                Objects.equals(position, that.position) &&
                Objects.equals(descending, that.descending);
    }

    @Override
    public int hashCode() {
        return Objects.hash(indexName, qual, position, descending);
    }
}
