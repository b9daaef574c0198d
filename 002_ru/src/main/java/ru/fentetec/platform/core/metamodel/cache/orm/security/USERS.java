/*
 * Maps one row of a USERS table to an object stored in an Ignite cache and indexed for SQL, keyed
 * by an inner key class that holds the USERNAME column. The same constructor fills an instance
 * from any MetaStreamExtractor by reading each column by name, so one code path serves both a JSON
 * file and a JDBC query. Each createExtractor variant returns an anonymous extractor whose
 * extract() builds one USERS from the current record and pairs it with its key.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.security;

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

public class USERS implements IMetaObject<USERS.USERS$PK, USERS>
{
    /**
     * Because this is a non-static inner class, every key keeps a reference to the USERS object
     * that created it.
     */
    public class USERS$PK implements Serializable {
        
        /**
         * A one-column ordered index group named after the primary key.
         */
        @QuerySqlField(name="USERNAME", orderedGroups={ @QuerySqlField.Group(
            name = "PK_USERS_USERNAME", order = 1) }) 
        private String username;

        public USERS$PK(MetaStreamExtractor extractor) throws Exception
        {
            this.username = extractor.getString("USERNAME");
        }
    }
    
    private USERS$PK primaryKey;

    @QuerySqlField(name="USERID") 
    private Long userId;

    @QuerySqlField(name="NAME") 
    private String name;

    @QuerySqlField(name="TYPE") 
    private String type;

    @QuerySqlField(name="PROPERTIES") 
    private String properties;

    @QuerySqlField(name="DATE_LOCK") 
    private Date dateLock;

    @QuerySqlField(name="DATE_UNLOCK") 
    private Date dateUnlock;

    @QuerySqlField(name="LOCK_STATUS") 
    private String lockStatus;

    @QuerySqlField(name="CREATED") 
    private Date created;

    @QuerySqlField(name="USER_CREATED") 
    private String userCreated;

    /**
     * OS_DOMAIN and OS_USER form one two-column index group, domain at position 1 and user at
     * position 2, so the index orders by domain first.
     */
    @QuerySqlField(name="OS_DOMAIN", orderedGroups={ @QuerySqlField.Group(
        name = "UNQ_USERS_OS_DOMAIN_USER", order = 1) }) 
    private String osDomain;

    @QuerySqlField(name="OS_USER", orderedGroups={ @QuerySqlField.Group(
        name = "UNQ_USERS_OS_DOMAIN_USER", order = 2) }) 
    private String osUser;

    @QuerySqlField(name="DESCRIPTION") 
    private String description;

    @QuerySqlField(name="USER_LOCKED") 
    private String userLocked;

    /**
     * Leaves the key and every column field null.
     */
    public USERS() {
    }

    public USERS(MetaStreamExtractor extractor) throws Exception
    {
        // The key reads USERNAME from the same extractor before the remaining columns are read.
        this.primaryKey = new USERS$PK(extractor);
        this.userId = extractor.getLong("USERID");
        this.name = extractor.getString("NAME");
        this.type = extractor.getString("TYPE");
        this.properties = extractor.getString("PROPERTIES");
        this.dateLock = extractor.getDate("DATE_LOCK");
        this.dateUnlock = extractor.getDate("DATE_UNLOCK");
        this.lockStatus = extractor.getString("LOCK_STATUS");
        this.created = extractor.getDate("CREATED");
        this.userCreated = extractor.getString("USER_CREATED");
        this.osDomain = extractor.getString("OS_DOMAIN");
        this.osUser = extractor.getString("OS_USER");
        this.description = extractor.getString("DESCRIPTION");
        this.userLocked = extractor.getString("USER_LOCKED");
    }

    @Override
    public USERS$PK getKey()
    {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes()
    {
        // Key class first, then value class, in the same order as the generic parameters of
        // IMetaObject.
        return new Class[] {USERS$PK.class, USERS.class};
    }

    @Override
    public JsonMetaStreamExtractor<USERS$PK, USERS> createExtractor(final String filePath) throws Exception
    {
        return new JsonMetaStreamExtractor<USERS$PK, USERS>(filePath)
        {
            @Override
            public Map.Entry<USERS$PK, USERS> extract() throws Exception
            {
                // The extractor passes itself in, so the constructor reads the record the
                // extractor currently points at.
                USERS c = new USERS(this);
                // T2 is Ignite's pair type and serves here as the Map.Entry of key and value.
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<USERS$PK, USERS> createExtractor(Connection connection) throws Exception
    {
        // Selects every column, which covers all the column names the constructor reads.
        return createExtractor(connection, "SELECT * FROM USERS");
    }

    @Override
    public DatabaseMetaStreamExtractor<USERS$PK, USERS> createExtractor(
        Connection connection,
        String sql) throws Exception
    {
        // A custom query must return columns with the names the constructor reads, because each
        // value is fetched by name.
        return new DatabaseMetaStreamExtractor<USERS$PK, USERS>(connection, sql)
        {
            @Override
            public Map.Entry<USERS$PK, USERS> extract() throws Exception
            {
                USERS c = new USERS(this);
                return new T2<>(c.getKey(), c);
            }
        };

    }
}
