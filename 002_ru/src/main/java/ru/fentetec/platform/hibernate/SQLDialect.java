/*
 * Identifies the connected database and supplies sequence and select SQL in that database's
 * syntax.
 */
package ru.fentetec.platform.hibernate;

public interface SQLDialect {
    enum Database {
        ORACLE, POSTGRESQL, OTHER
    }

    Database getDatabase();

    String getSequenceNextValString(String sequenceName);

    String getSelectSequenceNextValString(String sequenceName);

    String transformSelectString(String sql);
}
