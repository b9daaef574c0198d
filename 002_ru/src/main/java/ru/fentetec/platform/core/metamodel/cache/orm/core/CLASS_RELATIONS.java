/*
 * Turns each CLASS_RELATIONS row into a cache entry keyed by child and parent id, with DISTANCE as
 * the only value column. A JSON-file or JDBC extractor's extract() passes itself to the row
 * constructor. The constructor builds the key, reads DISTANCE, and returns through extract() as a
 * T2 entry. The three composite index groups mix key fields and the value field, so each index
 * covers columns from both the key and the row object.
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

public class CLASS_RELATIONS implements IMetaObject<CLASS_RELATIONS.CLASS_RELATIONS$PK, CLASS_RELATIONS> {
    
    private CLASS_RELATIONS$PK primaryKey;

    /**
     * DISTANCE is second in both unique groups, for example UNQ_CLS_REL_PRNT_DIST_CHILD =
     * (PARENT_ID, DISTANCE, CHILD_ID). Searches for one parent's descendants at a given distance
     * can use that index.
     */
    @QuerySqlField(name = "DISTANCE",      orderedGroups = {
            @QuerySqlField.Group(name = "UNQ_CLS_REL_PRNT_DIST_CHILD", order = 2),
            @QuerySqlField.Group(name = "UNQ_CLS_REL_CHLD_DIST", order = 2)
    })
    private Long distance;

    

    /**
     * Being an inner (non-static) class, each key instance is bound to the row object that created
     * it.
     */
    public class CLASS_RELATIONS$PK implements Serializable {
    
        /**
         * PARENT_ID is first in UNQ_CLS_REL_PRNT_DIST_CHILD, third in UNQ_CLS_REL_CHLD_DIST =
         * (CHILD_ID, DISTANCE, PARENT_ID) and second in PK_CLS_REL_CHILD_PARENT = (CHILD_ID,
         * PARENT_ID).
         */
        @QuerySqlField(name = "PARENT_ID",      orderedGroups = {
                @QuerySqlField.Group(name = "UNQ_CLS_REL_PRNT_DIST_CHILD", order = 1),
                @QuerySqlField.Group(name = "UNQ_CLS_REL_CHLD_DIST", order = 3),
                @QuerySqlField.Group(name = "PK_CLS_REL_CHILD_PARENT", order = 2)
        })
        private String parentId;

        /**
         * CHILD_ID leads two of the groups, so lookups starting from a child, such as listing its
         * ancestors by distance, hit an index.
         */
        @QuerySqlField(name = "CHILD_ID",      orderedGroups = {
                @QuerySqlField.Group(name = "UNQ_CLS_REL_PRNT_DIST_CHILD", order = 3),
                @QuerySqlField.Group(name = "UNQ_CLS_REL_CHLD_DIST", order = 1),
                @QuerySqlField.Group(name = "PK_CLS_REL_CHILD_PARENT", order = 1)
        })
        private String childId;
        
        public CLASS_RELATIONS$PK(MetaStreamExtractor streamObj) throws Exception {
            this.childId = streamObj.getString("CHILD_ID");
            this.parentId = streamObj.getString("PARENT_ID");
        }
    }
    public CLASS_RELATIONS(){}

    public CLASS_RELATIONS(MetaStreamExtractor streamObj) throws Exception {
        // Identity is the child/parent pair only. Two rows for the same pair with different
        // DISTANCE values produce equal key contents.
        this.primaryKey = new CLASS_RELATIONS$PK(streamObj);
        this.distance = streamObj.getLong("DISTANCE");
    }

    @Override
    public CLASS_RELATIONS$PK getKey(){
        // Returns null for an instance built with the no-argument constructor.
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Returns the key class first and the value class second.
        return new Class[] {CLASS_RELATIONS$PK.class, CLASS_RELATIONS.class};
    }

    @Override
    public JsonMetaStreamExtractor<CLASS_RELATIONS$PK, CLASS_RELATIONS> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<CLASS_RELATIONS$PK, CLASS_RELATIONS>(filePath) {
            @Override
            public Map.Entry<CLASS_RELATIONS$PK, CLASS_RELATIONS> extract() throws Exception {
                CLASS_RELATIONS classRelations = new CLASS_RELATIONS(this);
                return new T2<>(classRelations.getKey(), classRelations);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_RELATIONS$PK, CLASS_RELATIONS> createExtractor(Connection connection) throws Exception {
        // Loads every relation. The overload below takes a caller's query that must still return
        // CHILD_ID, PARENT_ID and DISTANCE.
        return createExtractor(connection, "SELECT * FROM CLASS_RELATIONS");
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_RELATIONS$PK, CLASS_RELATIONS> createExtractor(Connection connection, String query) throws Exception {
        return new DatabaseMetaStreamExtractor<CLASS_RELATIONS$PK, CLASS_RELATIONS>(connection, query) {
            @Override
            public Map.Entry<CLASS_RELATIONS$PK, CLASS_RELATIONS> extract() throws Exception {
                // Uses the same construction as the JSON path, so both sources yield the same
                // entry shape.
                CLASS_RELATIONS classRelations = new CLASS_RELATIONS(this);
                return new T2<>(classRelations.getKey(), classRelations);
            }
        };
    }
}
