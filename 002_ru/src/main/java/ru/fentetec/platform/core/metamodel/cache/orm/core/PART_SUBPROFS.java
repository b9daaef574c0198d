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

/**
 * The persistent class for the PART_SUBPROFS database table.
 * @see PART_SUBPROFS$PK
 */
public class PART_SUBPROFS implements IMetaObject<PART_SUBPROFS.PART_SUBPROFS$PK, PART_SUBPROFS> {

    /**
     * The persistent primary key class for the PART_SUBPROFS database table.
     */
    public class PART_SUBPROFS$PK implements Serializable {

        /*
         * Attributes
         */
        @QuerySqlField(name = "ID", orderedGroups = @QuerySqlField.Group(name = "PK_PART_SUBPROFILES_ID", order = 1))
        private String id;

        /*
         * Constructors
         */
        public PART_SUBPROFS$PK(MetaStreamExtractor extractor) throws Exception {
            // The key holds only ID, so two rows with the same ID map to one cache entry and the
            // later one wins.
            this.id = extractor.getString("ID");
        }
    }

    /*
     * Attributes
     */
    private PART_SUBPROFS$PK primaryKey;

    @QuerySqlField(name = "NAME")
    private String name;

    @QuerySqlField(name = "ATTR_ID")
    private String attrId;

    @QuerySqlField(name = "SELF_CLASS_ID")
    private String selfClassId;

    @QuerySqlField(name = "TYPE")
    private String type;

    /**
     * Kept as a String, so any flag encoding in the column is passed through unchanged.
     */
    @QuerySqlField(name = "HAS_DEFAULT_PART")
    private String hasDefaultPart;

    /*
     * Constructors
     */
    public PART_SUBPROFS() {}


    /**
     * Creates {@link PART_SUBPROFS} object from {@link MetaStreamExtractor}.
     * @param extractor extracted stream object with {@link PART_SUBPROFS} data.
     */
    public PART_SUBPROFS(MetaStreamExtractor extractor) throws Exception {
        // The key is read first from the same extractor row; every field here comes from the
        // current row, so the extractor must already be positioned on it.
        primaryKey = new PART_SUBPROFS$PK(extractor);
        name = extractor.getString("NAME");
        attrId = extractor.getString("ATTR_ID");
        selfClassId = extractor.getString("SELF_CLASS_ID");
        type = extractor.getString("TYPE");
        hasDefaultPart = extractor.getString("HAS_DEFAULT_PART");
    }

    @Override
    public PART_SUBPROFS$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, value class second; the order matches the generic parameters of
        // IMetaObject and must stay in step with them.
        return new Class<?>[] {PART_SUBPROFS.PART_SUBPROFS$PK.class, PART_SUBPROFS.class};
    }

    /**
     * Returns stream extractor to read meta data from json file.
     * @param filePath path to the json file with meta data.
     * @return stream extractor to read meta data from json file.
     */
    @Override
    public JsonMetaStreamExtractor<PART_SUBPROFS.PART_SUBPROFS$PK, PART_SUBPROFS> createExtractor(String filePath) throws Exception {
        // Create the stream extractor for the class model.
        return new JsonMetaStreamExtractor<PART_SUBPROFS.PART_SUBPROFS$PK, PART_SUBPROFS>(filePath) {
            @Override
            public Map.Entry<PART_SUBPROFS.PART_SUBPROFS$PK, PART_SUBPROFS> extract() throws Exception {
                // Each call builds one object from the extractor's current row; the key in the
                // entry is the same instance the object holds.
                PART_SUBPROFS c = new PART_SUBPROFS(this);
                return new T2<PART_SUBPROFS.PART_SUBPROFS$PK, PART_SUBPROFS> (c.getKey(), c);
            }
        };
    }

    /**
     * Returns stream extractor of object data from database.
     * @param connection database connection.
     * @return stream extractor of object data from database.
     */
    @Override
    public DatabaseMetaStreamExtractor<PART_SUBPROFS.PART_SUBPROFS$PK, PART_SUBPROFS> createExtractor(Connection connection) throws Exception  {
        // Loads every row of the table with no filter; the column names read in the constructor
        // must all be present in the result.
        return createExtractor(connection, "SELECT * FROM PART_SUBPROFS");
    }

    /**
     * Returns stream extractor of object data from database according to custom sql statement.
     * @param connection database connection.
     * @param sql custom sql statement.
     * @return stream extractor of object data from database according to custom sql statement.
     */
    @Override
    public DatabaseMetaStreamExtractor<PART_SUBPROFS.PART_SUBPROFS$PK, PART_SUBPROFS> createExtractor(Connection connection, String sql) throws Exception {
        // Create the stream extractor for the class model.
        return new DatabaseMetaStreamExtractor<PART_SUBPROFS.PART_SUBPROFS$PK, PART_SUBPROFS>(connection, sql) {
            @Override
            public Map.Entry<PART_SUBPROFS.PART_SUBPROFS$PK, PART_SUBPROFS> extract() throws Exception {
                // The custom SQL must return every column the constructor reads, or reading a
                // missing one fails the whole extract call.
                PART_SUBPROFS c = new PART_SUBPROFS(this);
                return new T2<PART_SUBPROFS.PART_SUBPROFS$PK, PART_SUBPROFS> (c.getKey(), c);
            }
        };
    }
}
