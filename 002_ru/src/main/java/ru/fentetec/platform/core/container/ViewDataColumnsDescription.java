/*
 * Ordered collection of view column descriptions, with lookup by alias or by position. Each lookup
 * scans the list in order. Alias matching ignores case. Position matching uses the stored position
 * field, not the list index, so the two can differ for columns added as copies.
 */
package ru.fentetec.platform.core.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ViewDataColumnsDescription {
    /**
     * Returned directly by getColumns, so callers can add or remove entries without going through
     * addColumn.
     */
    private final List<ViewDataColumnDescription> columns = new ArrayList<>();

    public List<ViewDataColumnDescription> getColumns() {
        return columns;
    }

    public String getColumnsList() {
        return columns.stream().map(ViewDataColumnDescription::getColumnText).collect(Collectors.joining(", "));
    }

    /**
     * Stores a copy that keeps the source's position; later changes to the argument do not reach
     * the stored entry.
     */
    public ViewDataColumnDescription addColumn(ViewDataColumnDescription column) {
        ViewDataColumnDescription columnDescription = new ViewDataColumnDescription(column);
        columns.add(columnDescription);
        return columnDescription;
    }
    
    public ViewDataColumnDescription addColumn(String alias) {
        ViewDataColumnDescription columnDescription = new ViewDataColumnDescription();
        columnDescription.setAlias(alias);
        columnDescription.setColumnText(alias);
        // Position is the list size before adding, e.g. the third column added gets 2; duplicates
        // are not checked.
        columnDescription.setPosition(columns.size());
        columns.add(columnDescription);
        return columnDescription;
    }

    /**
     * With several equal positions the first in list order wins; returns null when none matches.
     */
    public String getColumnName(int position) {
        return columns.stream()
                .filter(c -> c.getPosition() == position)
                .map(ViewDataColumnDescription::getAlias)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the first case-insensitive match, e.g. id finds ID; null when no alias matches.
     */
    public ViewDataColumnDescription get(String alias) {
        return columns.stream()
                .filter(c -> c.getAlias().equalsIgnoreCase(alias))
                .findFirst()
                .orElse(null);
    }

    public boolean containHighPrecisionDateColumn(int position) {
        return columns.stream().anyMatch(c -> c.getPosition() == position && c.isHighPrecisionDate());
    }

    public boolean containVarchar2Column(String alias) {
        return columns.stream().anyMatch(c -> c.getAlias().equalsIgnoreCase(alias) && c.isVarcharColumn());
    }

    public boolean containVarchar2Column(int position) {
        return columns.stream().anyMatch(c -> c.getPosition() == position && c.isVarcharColumn());
    }

    public boolean containNVarchar2Column(String alias) {
        return columns.stream().anyMatch(c -> c.getAlias().equalsIgnoreCase(alias) && c.isNVarcharColumn());
    }
    
    /**
     * A set of aliases: its order is not guaranteed, and aliases that differ only by case stay
     * separate.
     */
    public Set<String> getHighPrecisionDateColumns(){
        return columns.stream().filter(ViewDataColumnDescription::isHighPrecisionDate).map(ViewDataColumnDescription::getAlias).collect(Collectors.toSet());
    }
    
    public Set<String> getVarchar2Columns(){
        return columns.stream().filter(ViewDataColumnDescription::isVarcharColumn).map(ViewDataColumnDescription::getAlias).collect(Collectors.toSet());
    }
}
