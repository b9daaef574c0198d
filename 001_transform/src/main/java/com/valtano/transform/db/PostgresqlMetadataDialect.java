package com.valtano.transform.db;

import java.sql.SQLException;

import org.hibernate.cfg.reveng.dialect.JDBCMetaDataDialect;

/**
 * Leaves search names in their original case instead of converting them.
 */
public class PostgresqlMetadataDialect extends JDBCMetaDataDialect {

    /**
     * Search names are passed through unchanged, so mixed-case names are searched exactly as
     * given. A null name stays null.
     */
    @Override
    protected String caseForSearch(String str) throws SQLException {
        if (str == null) {
            return str;
        }

        return str;
    }
}
