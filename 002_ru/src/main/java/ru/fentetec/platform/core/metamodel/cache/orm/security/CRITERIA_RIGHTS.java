/*
 * Loads CRITERIA_RIGHTS rows into cache entries in which all six read columns, TO_PRINTER and
 * TO_FILE included, sit in the key, and the value holds nothing but that key. Two createExtractor
 * factories wrap a JSON file or a JDBC query in anonymous extractors, whose extract builds an
 * instance and pairs its key with it. Because every column is in the key, two rows that differ in
 * any one of them become distinct entries, while fully identical rows yield the same key.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.security;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.T2;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

public class CRITERIA_RIGHTS implements IMetaObject<CRITERIA_RIGHTS.CRITERIA_RIGHTS$PK, CRITERIA_RIGHTS> {
    private CRITERIA_RIGHTS$PK primaryKey;

    public  CRITERIA_RIGHTS() {}

    public CRITERIA_RIGHTS(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new CRITERIA_RIGHTS$PK(extractor);
    }

    @Override
    public CRITERIA_RIGHTS.CRITERIA_RIGHTS$PK getKey() {
        return primaryKey;
    }

    public class CRITERIA_RIGHTS$PK implements Serializable {
        /**
         * Each column gets its own single-field index through index = true rather than a grouped
         * composite index, so a filter on any one of the six can use an index by itself.
         */
        @QuerySqlField(index = true, name = "TO_PRINTER") private String toPrinter;
        @QuerySqlField(index = true, name = "TO_FILE") private String toFile;
        @QuerySqlField(index = true, name = "SUBJ_ID") private String subjId;
        @QuerySqlField(index = true, name = "OBJ_ID") private String objId;
        @QuerySqlField(index = true, name = "CLASS_ID") private String classId;
        @QuerySqlField(index = true, name = "IMPLICIT") private String implicit;

        /**
         * Reads the six columns in field-declaration order. With no value fields, the outer
         * constructor has nothing else to read.
         */
        public CRITERIA_RIGHTS$PK(MetaStreamExtractor extractor) throws Exception {
            toPrinter = extractor.getString("TO_PRINTER");
            toFile = extractor.getString("TO_FILE");
            subjId = extractor.getString("SUBJ_ID");
            objId = extractor.getString("OBJ_ID");
            classId = extractor.getString("CLASS_ID");
            implicit = extractor.getString("IMPLICIT");
        }
}

    @Override
    public Class<?>[] getTypes() {
        return new Class[] {
                CRITERIA_RIGHTS.CRITERIA_RIGHTS$PK.class,
                CRITERIA_RIGHTS.class
        };
    }

    @Override
    public JsonMetaStreamExtractor<CRITERIA_RIGHTS.CRITERIA_RIGHTS$PK, CRITERIA_RIGHTS> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<CRITERIA_RIGHTS.CRITERIA_RIGHTS$PK, CRITERIA_RIGHTS>(filePath) {
            @Override
            public Map.Entry<CRITERIA_RIGHTS.CRITERIA_RIGHTS$PK, CRITERIA_RIGHTS> extract() throws Exception {
                CRITERIA_RIGHTS c = new CRITERIA_RIGHTS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CRITERIA_RIGHTS.CRITERIA_RIGHTS$PK, CRITERIA_RIGHTS> createExtractor(Connection connection) throws Exception {
        // SELECT * brings every column of the table; any column beyond the six read by the key
        // constructor is ignored.
        return createExtractor(connection, "SELECT * FROM CRITERIA_RIGHTS");
    }

    @Override
    public DatabaseMetaStreamExtractor<CRITERIA_RIGHTS.CRITERIA_RIGHTS$PK, CRITERIA_RIGHTS> createExtractor(Connection connection, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<CRITERIA_RIGHTS.CRITERIA_RIGHTS$PK, CRITERIA_RIGHTS>(connection, sql) {
            @Override
            public Map.Entry<CRITERIA_RIGHTS.CRITERIA_RIGHTS$PK, CRITERIA_RIGHTS> extract() throws Exception {
                // A fresh instance per call, built from this extractor and returned with its key
                // as a T2 entry.
                CRITERIA_RIGHTS c = new CRITERIA_RIGHTS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
