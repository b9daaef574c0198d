/*
 * Checks the text FilterClauseBuilder.getFilterClause builds from field names and a search
 * argument. With "?", each field becomes lower(field) like ?, joined with or. With an empty
 * argument, each field is compared with itself. No fields give an empty string.
 */
package ru.fentetec.platform.securityadmin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class FilterClauseBuilderTest {

    @Test
    void searchTextBecomesOneLikeParameterPerFieldJoinedWithOr() {
        // The DAOs pass "?" and bind "%text%" once per field, in field order.
        assertEquals("lower(username) like ? or lower(name) like ?",
                FilterClauseBuilder.getFilterClause(Arrays.asList("username", "name"), "?"));
    }

    @Test
    void withoutSearchTextEachFieldMatchesItself() {
        assertEquals("username = username", FilterClauseBuilder.getFilterClause(Collections.singletonList("username"), ""));
    }

    @Test
    void noFieldsGiveAnEmptyClause() {
        assertEquals("", FilterClauseBuilder.getFilterClause(Collections.emptyList(), "?"));
    }
}
