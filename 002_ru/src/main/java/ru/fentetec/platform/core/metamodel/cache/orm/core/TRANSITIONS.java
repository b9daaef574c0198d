/*
 * Maps one transition record, keyed by ID alone, into an Ignite-queryable object. It holds class
 * and state ids, check and transition method names, a position, a short name, a modification date
 * and a tag. JSON-file and JDBC extractors both pass their current record to the extractor
 * constructor and return the key with the object as one entry. Besides the key, the non-key fields
 * belong to two composite indexes. IDX_TRANS_CLASS_STATE_POS covers CLASS_ID, INITIAL_STATE_ID and
 * POSITION in that order. UNQ_TRANSITIONS_CLSID_SNAME covers CLASS_ID, then SHORT_NAME.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.core;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.T2;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

public class TRANSITIONS implements IMetaObject<TRANSITIONS.PK, TRANSITIONS> {

    public class PK implements Serializable {

        /**
         * ID is the sole member of PK_TRANSITIONS_ID, so that index covers the key column alone.
         */
        @QuerySqlField(
                name = "ID",
                orderedGroups = @QuerySqlField.Group(name = "PK_TRANSITIONS_ID", order = 1)
        )

        private String transitionId;

        public PK(MetaStreamExtractor extractor) throws Exception {

            transitionId = extractor.getString("ID");

        }

    }

    private PK primaryKey;

    /**
     * CLASS_ID is order 1 in both groups, so a filter on class alone matches the leading column of
     * either index.
     */
    @QuerySqlField(name = "CLASS_ID", orderedGroups = {
            @QuerySqlField.Group(name = "IDX_TRANS_CLASS_STATE_POS", order = 1),
            @QuerySqlField.Group(name = "UNQ_TRANSITIONS_CLSID_SNAME", order = 1)
    })
    private String classId;

    @QuerySqlField(name = "NAME")
    private String name;

    @QuerySqlField(name = "USER_DRIVEN")
    private String userDriven;

    /**
     * Second column of IDX_TRANS_CLASS_STATE_POS: rows sharing a CLASS_ID are ordered by this
     * value, then by POSITION.
     */
    @QuerySqlField(
            name = "INITIAL_STATE_ID",
            orderedGroups = @QuerySqlField.Group(name = "IDX_TRANS_CLASS_STATE_POS", order = 2))
    private String initialStateId;

    @QuerySqlField(name = "FINAL_STATE_ID")
    private String finalStateId;

    @QuerySqlField(name = "CHECK_METHOD_SN")
    private String checkMethodSn;

    @QuerySqlField(name = "TRANS_METHOD_SN")
    private String transMethodSn;

    /**
     * Last column of IDX_TRANS_CLASS_STATE_POS; for example, two rows with equal CLASS_ID and
     * INITIAL_STATE_ID and positions 1 and 2 sort in that order. The value is read with getLong.
     */
    @QuerySqlField(
            name = "POSITION",
            orderedGroups = @QuerySqlField.Group(name = "IDX_TRANS_CLASS_STATE_POS", order = 3))
    private Long position;

    /**
     * Second column of UNQ_TRANSITIONS_CLSID_SNAME, following CLASS_ID.
     */
    @QuerySqlField(
            name = "SHORT_NAME",
            orderedGroups = @QuerySqlField.Group(name = "UNQ_TRANSITIONS_CLSID_SNAME", order = 2)
    )

    private String shortName;

    @QuerySqlField(name = "MODIFIED")
    private Date modified;

    @QuerySqlField(name = "TAG")
    private String tag;

    /**
     * Leaves the key and all fields null, so getKey returns null.
     */
    public TRANSITIONS() {

    }

    /**
     * The key is built first, and then the eleven value columns are read by name from the same
     * current record.
     */
    public TRANSITIONS(MetaStreamExtractor extractor) throws Exception {

        primaryKey = new PK(extractor);

        classId = extractor.getString("CLASS_ID");
        name = extractor.getString("NAME");
        userDriven = extractor.getString("USER_DRIVEN");
        initialStateId = extractor.getString("INITIAL_STATE_ID");
        finalStateId = extractor.getString("FINAL_STATE_ID");
        checkMethodSn = extractor.getString("CHECK_METHOD_SN");
        transMethodSn = extractor.getString("TRANS_METHOD_SN");
        position = extractor.getLong("POSITION");
        shortName = extractor.getString("SHORT_NAME");
        modified = extractor.getDate("MODIFIED");
        tag = extractor.getString("TAG");

    }

    @Override
    public PK getKey() {

        return primaryKey;

    }

    @Override
    public Class<?>[] getTypes() {

        // Key class first, then this record class.
        return new Class[]{
                PK.class,
                TRANSITIONS.class
        };

    }

    @Override
    public JsonMetaStreamExtractor<PK, TRANSITIONS> createExtractor(String filePath) throws Exception {

        return new JsonMetaStreamExtractor<PK, TRANSITIONS>(filePath) {

            @Override
            public Map.Entry<PK, TRANSITIONS> extract() throws Exception {

                TRANSITIONS metaObject = new TRANSITIONS(this);

                return new T2<>(metaObject.getKey(), metaObject);

            }

        };

    }

    @Override
    public DatabaseMetaStreamExtractor<PK, TRANSITIONS> createExtractor(Connection connection) throws Exception {

        // Loads every row of TRANSITIONS through the sql overload.
        return createExtractor(connection, "SELECT * FROM TRANSITIONS");

    }

    @Override
    public DatabaseMetaStreamExtractor<PK, TRANSITIONS> createExtractor(Connection connection, String sql) throws Exception {

        // Custom SQL must return ID plus the eleven value columns the constructor reads by name.
        return new DatabaseMetaStreamExtractor<PK, TRANSITIONS>(connection, sql) {

            @Override
            public Map.Entry<PK, TRANSITIONS> extract() throws Exception {

                TRANSITIONS metaObject = new TRANSITIONS(this);

                return new T2<>(metaObject.getKey(), metaObject);

            }

        };

    }

}
