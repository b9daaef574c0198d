package ru.fentetec.platform.securityadmin.utils;

import com.google.common.base.Strings;

import java.util.List;
import java.util.stream.Collectors;

import ru.fentetec.platform.securityadmin.utils.clausebuilder.Clause;

public class FilterClauseBuilder {
    private FilterClauseBuilder() {
    }

    /**
     * Метод генерации блока WHERE с учетом условия поиска по тексту и полям
     *
     * @param searchFields - список полей для поиска
     * @param searchText   - текст для поиска
     * @return условие WHERE для поиска по тексту и полям
     */
    public static String getFilterClause(List<String> searchFields, String searchText) {
        // An empty field list gives an empty string. Without search text each field is compared
        // with itself; otherwise lower(field) is matched by like against the lowercased text, and
        // all parts are joined with or.
        return searchFields.stream()
                .map(field -> Strings.isNullOrEmpty(searchText) ?
                        Clause.builder().where(field).eq(field).build() :
                        Clause.builder().where(String.format("lower(%s)", field)).like(searchText.toLowerCase()).build())
                .collect(Collectors.joining(" or "));
    }

}
