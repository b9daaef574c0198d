/*
 * Turns each CLASS_REC_FIELDS row into a cache entry keyed by class id plus qualifier. The value
 * holds position, field, the self, base and target class ids, and flags. A JSON-file or JDBC
 * extractor's extract() passes itself to the row constructor. That constructor builds the key from
 * CLASS_ID and QUAL, then reads the six value columns, and extract() returns the pair as a T2.
 * Index groups cover the key pair and the target class id.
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

public class CLASS_REC_FIELDS implements IMetaObject<CLASS_REC_FIELDS.CLASS_REC_FIELDS$PK, CLASS_REC_FIELDS> {

    private CLASS_REC_FIELDS$PK primaryKey;

    /**
     * Value columns like this one have no index and are only visible to SQL.
     */
    @QuerySqlField(name = "POSITION")
    private Long position;

    @QuerySqlField(name = "FIELD")
    private String field;

    @QuerySqlField(name = "SELF_CLASS_ID")
    private String selfClassId;

    @QuerySqlField(name = "BASE_CLASS_ID")
    private String baseClassId;

    /**
     * TARGET_CLASS_ID is the only member of IDX_CLS_REC_FLDS_TARGET, which makes it a
     * single-column index. Lookups of every record field that points at a given class can use this
     * index.
     */
    @QuerySqlField(name = "TARGET_CLASS_ID", orderedGroups = {
            @QuerySqlField.Group(name = "IDX_CLS_REC_FLDS_TARGET", order = 1),
    })
    private String targetClassId;

    @QuerySqlField(name = "FLAGS")
    private String flags;

    

    /**
     * Being an inner (non-static) class, each key instance is bound to the row object whose
     * constructor created it.
     */
    public class CLASS_REC_FIELDS$PK implements Serializable {
    
        /**
         * CLASS_ID (order 1) and QUAL (order 2) form the composite PK_CLS_REC_FLDS_CLS_ID_QUAL.
         * All qualifiers of one class sit together in that index, sorted by qualifier.
         */
        @QuerySqlField(name = "CLASS_ID",      orderedGroups = @QuerySqlField.Group(name = "PK_CLS_REC_FLDS_CLS_ID_QUAL", order = 1))
        private String classId;

        @QuerySqlField(name = "QUAL",      orderedGroups = @QuerySqlField.Group(name = "PK_CLS_REC_FLDS_CLS_ID_QUAL", order = 2))
        private String qualifier;
        
        /**
         * QUAL is read before CLASS_ID. The fields are independent, so the order does not matter.
         */
        public CLASS_REC_FIELDS$PK(MetaStreamExtractor streamObj) throws Exception {
            this.qualifier = streamObj.getString("QUAL");
            this.classId = streamObj.getString("CLASS_ID");
        }
    }
    public CLASS_REC_FIELDS(){}

    public CLASS_REC_FIELDS(MetaStreamExtractor streamObj) throws Exception {
        // The key is built first from the same extractor, then the value columns. Two rows with
        // the same class id and qualifier give equal key contents even if their position or flags
        // differ.
        this.primaryKey = new CLASS_REC_FIELDS$PK(streamObj);
        this.position = streamObj.getLong("POSITION");
        this.field = streamObj.getString("FIELD");
        this.selfClassId = streamObj.getString("SELF_CLASS_ID");
        this.baseClassId = streamObj.getString("BASE_CLASS_ID");
        this.targetClassId = streamObj.getString("TARGET_CLASS_ID");
        this.flags = streamObj.getString("FLAGS");
    }

    @Override
    public CLASS_REC_FIELDS$PK getKey(){
        // Returns null when the object came from the no-argument constructor.
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Returns the key class first and the value class second.
        return new Class[] {CLASS_REC_FIELDS$PK.class, CLASS_REC_FIELDS.class};
    }

    @Override
    public JsonMetaStreamExtractor<CLASS_REC_FIELDS$PK, CLASS_REC_FIELDS> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<CLASS_REC_FIELDS$PK, CLASS_REC_FIELDS>(filePath) {
            @Override
            public Map.Entry<CLASS_REC_FIELDS$PK, CLASS_REC_FIELDS> extract() throws Exception {
                CLASS_REC_FIELDS classRecFields = new CLASS_REC_FIELDS(this);
                return new T2<>(classRecFields.getKey(), classRecFields);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_REC_FIELDS$PK, CLASS_REC_FIELDS> createExtractor(Connection connection) throws Exception {
        // Loads the full table. The overload below accepts a narrower query that still returns the
        // columns read above.
        return createExtractor(connection, "SELECT * FROM CLASS_REC_FIELDS");
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_REC_FIELDS$PK, CLASS_REC_FIELDS> createExtractor(Connection connection, String query) throws Exception {
        return new DatabaseMetaStreamExtractor<CLASS_REC_FIELDS$PK, CLASS_REC_FIELDS>(connection, query) {
            @Override
            public Map.Entry<CLASS_REC_FIELDS$PK, CLASS_REC_FIELDS> extract() throws Exception {
                // Passes the extractor as the field source, matching the JSON path.
                CLASS_REC_FIELDS classRecFields = new CLASS_REC_FIELDS(this);
                return new T2<>(classRecFields.getKey(), classRecFields);
            }
        };
    }
}
