/*
 * Checks the fluent Clause builder: where names the left side, an operator method writes the right
 * side, and and() or or() insert connectors, with build joining everything in call order. No
 * parentheses are added, so SQL precedence applies, and in the first example and binds before or.
 */
package ru.fentetec.platform.securityadmin.utils.clausebuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ClauseTest {

    @Test
    void conditionsAreJoinedInTheOrderWritten() {
        String clause = Clause.builder().where("type").eq("?")
                .and().where("lower(name)").like("?")
                .or().where("userid").ge(10)
                .build();
        assertEquals("type = ? and lower(name) like ? or userid >= 10", clause);
    }

    @Test
    void eachOperatorWritesItsSqlText() {
        assertEquals("a <> ?", Clause.builder().where("a").ne("?").build());
        assertEquals("a < ?", Clause.builder().where("a").lt("?").build());
        assertEquals("a > ?", Clause.builder().where("a").gt("?").build());
        assertEquals("a <= ?", Clause.builder().where("a").le("?").build());
        assertEquals("a not like ?", Clause.builder().where("a").notLike("?").build());
    }
}
