/*
 * Turns each CLASS_CONSTRAINTS row into a cache entry whose key holds all four columns and whose
 * value object holds nothing but that key. Rows come from either a JSON file or a JDBC query. In
 * both cases extract() passes the extractor itself to the row constructor, which hands it to the
 * key constructor to read NAME, CLASS_ID, CONDITION and STATUS by column name. extract() then
 * pairs the object with its own key in a T2, so the caller gets a ready key/value entry.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.core;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.T2;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

public class CLASS_CONSTRAINTS implements IMetaObject<CLASS_CONSTRAINTS.CLASS_CONSTRAINTS$PK, CLASS_CONSTRAINTS> {

    private CLASS_CONSTRAINTS$PK primaryKey;


    /**
     * Every table column lives in the key, and each has a separate single-column index. As an
     * inner (non-static) class, each key instance is bound to the row object whose constructor
     * created it.
     */
    public class CLASS_CONSTRAINTS$PK implements Serializable {

        @QuerySqlField(name = "NAME", index = true)
        private String name;

        @QuerySqlField(name = "CLASS_ID", index = true)
        private String classId;

        @QuerySqlField(name = "CONDITION", index = true)
        private String condition;

        @QuerySqlField(name = "STATUS", index = true)
        private String status;
        public CLASS_CONSTRAINTS$PK(MetaStreamExtractor streamObj) throws Exception {
            this.name = streamObj.getString("NAME");
            this.classId = streamObj.getString("CLASS_ID");
            this.condition = streamObj.getString("CONDITION");
            this.status = streamObj.getString("STATUS");
        }
    }
    /**
     * Leaves primaryKey null, so getKey returns null. getTypes and the extractor factories read no
     * fields, so an instance built this way can still be used to call them.
     */
    public CLASS_CONSTRAINTS(){}

    public CLASS_CONSTRAINTS(MetaStreamExtractor streamObj) throws Exception {
        this.primaryKey = new CLASS_CONSTRAINTS$PK(streamObj);
    }

    @Override
    public CLASS_CONSTRAINTS$PK getKey(){
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Returns the key class first and the value class second.
        return new Class[] {CLASS_CONSTRAINTS$PK.class, CLASS_CONSTRAINTS.class};
    }

    @Override
    public JsonMetaStreamExtractor<CLASS_CONSTRAINTS$PK, CLASS_CONSTRAINTS> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<CLASS_CONSTRAINTS$PK, CLASS_CONSTRAINTS>(filePath) {
            @Override
            public Map.Entry<CLASS_CONSTRAINTS$PK, CLASS_CONSTRAINTS> extract() throws Exception {
                // `this` is the extractor itself, so the constructor reads the current record's
                // fields through it.
                CLASS_CONSTRAINTS classConstraints = new CLASS_CONSTRAINTS(this);
                return new T2<>(classConstraints.getKey(), classConstraints);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_CONSTRAINTS$PK, CLASS_CONSTRAINTS> createExtractor(Connection connection) throws Exception {
        // Reads the whole table. The two-argument overload accepts narrower SQL, but the key
        // constructor still reads the four named columns from whatever that query returns.
        return createExtractor(connection, "SELECT * FROM CLASS_CONSTRAINTS");
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_CONSTRAINTS$PK, CLASS_CONSTRAINTS> createExtractor(Connection connection, String query) throws Exception {
        return new DatabaseMetaStreamExtractor<CLASS_CONSTRAINTS$PK, CLASS_CONSTRAINTS>(connection, query) {
            @Override
            public Map.Entry<CLASS_CONSTRAINTS$PK, CLASS_CONSTRAINTS> extract() throws Exception {
                // Same construction as the JSON path, so a database row and a JSON record with
                // equal column values give equal field contents.
                CLASS_CONSTRAINTS classConstraints = new CLASS_CONSTRAINTS(this);
                return new T2<>(classConstraints.getKey(), classConstraints);
            }
        };
    }


}
