/*
 * Manages Ignite caches that hold the metamodel, one cache per metaclass and scheme, with the
 * scheme name upper-cased before use. initialize creates the caches and can also deserialize the
 * local model. load replaces cache contents from a JDBC connection, while loadLocal streams a
 * filtered subset of selected tables. clear destroys the caches. load and loadLocal write through
 * data streamers into caches found by name, the same names initialize uses. loadPublic separately
 * registers the SQL functions of STANDARD in the PUBLIC schema.
 */
package ru.fentetec.platform.core.metamodel.cache.load;

import java.sql.Connection;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteDataStreamer;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.MetaClasses;
import ru.fentetec.platform.core.metamodel.cache.callable.STANDARD;
import ru.fentetec.platform.core.metamodel.cache.logging.LogManager;
import ru.fentetec.platform.core.metamodel.cache.logging.Logger;
import ru.fentetec.platform.core.metamodel.cache.serialize.IMetaCacheSerializer;
import ru.fentetec.platform.core.metamodel.cache.serialize.MetaCacheSerializerImpl;

/**
 * K and V only type the cache handle in load and the serializer; the cache configurations use
 * String keys.
 */
public class MetaCacheLoaderImpl<K, V> implements  IMetaCacheLoader{
	private static final Logger LOGGER = LogManager.getLogger(MetaCacheLoaderImpl.class);
	private static final String CALLABLE_CACHE = "SQL$Callable";
	private static final String PUBLIC_SCHEME = "PUBLIC";
	/**
	 * Keeps RTL entries with ID below 1000, plus those at 1000 or above whose NAME starts with one
	 * of the listed prefixes or whose METHOD_ID matches MESSAGE. It is a FROM-clause tail, used
	 * both as the RTL_ENTRIES query and as the subquery for RTL_PARAMETERS, so the two selections
	 * stay consistent.
	 */
	private static final String RTL_ENTRIES_RULE = "RTL_ENTRIES where ID < 1000 or (ID >= 1000 and (NAME like 'RTL.%' or NAME like 'CALENDAR.%' or NAME like 'DBMS_LOB.%' or NAME like 'EXECUTOR.%' or NAME like 'INST_INFO.%' or NAME like 'NAV.%' or NAME like 'SECADMIN.%' or NAME like 'SECURITY.%' or NAME like 'STDLIB.%' or NAME like 'SYSINFO.%' or NAME like 'UTL_RAW.%' or NAME like 'VALMGR.%' or NAME like 'XRC_XMLDOM.%' or NAME like 'XRC_XMLPARSER.%' or NAME like 'MESSAGE.%'or NAME like 'PASS.%' or NAME like 'LIB.%' or NAME like 'DBMS_SQL.%' or NAME like 'DBMS_XMLGEN.%' or NAME like 'DBF.%' or NAME like 'STDIO.%' or NAME like 'UTILS.%' or NAME like 'RULES.%' or METHOD_ID like 'MESSAGE'))";
	/**
	 * Limits CLASSES to the listed type IDs; this tail is appended after "select * from".
	 */
	private static final String CLASSES_RULE = "CLASSES where id in ('OBJECT','RUNTIME','COLLECTION','REFERENCE','DATE','NUMBER','STRING','BOOLEAN','LONG','LONG RAW','BLOB','CLOB','BFILE','ROWID','RAW','BINARY_FLOAT','BINARY_DOUBLE','NCLOB')";

	private Ignite ignite;

	private IMetaCacheSerializer metaCacheSerializer;

	public MetaCacheLoaderImpl (Ignite ignite) {
		this.ignite = ignite;
		this.metaCacheSerializer = new MetaCacheSerializerImpl<K, V>(ignite);
	}

	/**
	 * Creates the callable cache that registers the SQL functions of STANDARD in the public schema
	 */
	@Override
	public void loadPublic() {
		CacheConfiguration<String, String> cfg = new CacheConfiguration<>(CALLABLE_CACHE);
		cfg.setSqlFunctionClasses(STANDARD.class);
		cfg.setSqlSchema(PUBLIC_SCHEME);
		ignite.createCache(cfg);
	}

	@Override
	public void initialize(String scheme, boolean loadLocalModel) {
		if (scheme == null) {
			throw new IllegalArgumentException("scheme is null");
		}
		// Upper-casing means "core" and "CORE" resolve to the same cache names.
		String mScheme = scheme.toUpperCase();
		// getOrCreateCache returns an existing cache of the same name as it is, so calling
		// initialize again keeps the caches already present.
		MetaClasses.getMetaClassesStream().forEach(c -> ignite.getOrCreateCache(getCacheConfiguration(mScheme, MetaClasses.getInstance(c))));
		// Runs after the loop, so each metaclass cache for mScheme has been requested before the
		// local model is deserialized.
		if (loadLocalModel) {
			metaCacheSerializer.deserializeLocal(mScheme);
		}
		LOGGER.info(String.format("Metamodel has been created successfully, scheme is %s", mScheme));
	}

	@Override
	public void load(String scheme, Connection connection) {
		// The connection is checked first, so when both arguments are null the message names the
		// connection.
		if (connection == null) {
			throw new IllegalArgumentException("connection is null");
		}
		if (scheme == null) {
			throw new IllegalArgumentException("scheme is null");
		}
		String mScheme = scheme.toUpperCase();
		// Only metaclasses accepted by MetaClasses.toLoad are reloaded; all other caches keep
		// their contents.
		MetaClasses.getMetaClassesStream()
			.filter(MetaClasses::toLoad)
			.forEach(cls -> {
				String cacheName = MetaClasses.getCacheName(mScheme, cls);
				IgniteCache<K, V> cache = ignite.cache(cacheName);
				// ignite.cache returns null when no cache of that name exists, and the clear is
				// then skipped; otherwise emptying first drops rows no longer in the database.
				if (cache != null) {
					cache.removeAll();
				}
				// Closing the streamer flushes its buffered entries. Any failure aborts the
				// remaining metaclasses as a RuntimeException, and caches handled earlier stay
				// reloaded.
				try (IgniteDataStreamer stmr = ignite.dataStreamer(cacheName)) {
					MetaClasses.getInstance(cls).createExtractor(connection).extractAll(stmr);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		LOGGER.info(String.format("Metamodel has been loaded successfully, scheme is %s", mScheme));
	}

	@Override
	public void loadLocal(String scheme, Connection connection) {
		if (connection == null) {
			throw new IllegalArgumentException("connection is null");
		}
		if (scheme == null) {
			throw new IllegalArgumentException("scheme is null");
		}
		String mScheme = scheme.toUpperCase();
		// Unlike load, this method does not clear the caches first, and a streamer by default does
		// not overwrite keys already present.
		MetaClasses.getMetaClassesStream()
			.filter(MetaClasses::toExportLocal)
			.forEach(cls -> {
				String cacheName = MetaClasses.getCacheName(mScheme, cls);
                String sql = null;
                // Picks a filtering query by simple class name. A null sql keeps the extractor's
                // default query, as for ENTITIES and SEQUENCE. Any other class name throws, so
                // each class accepted by toExportLocal needs a case here.
                switch (cls.getSimpleName()) {
                    case "RTL_ENTRIES":
                        sql = "select * from " + RTL_ENTRIES_RULE;
                        break;
                    case "CLASSES":
                        sql = "select * from " + CLASSES_RULE;
                        break;
                    case "RTL_PARAMETERS":
                        // Parameters are limited to the entries chosen by RTL_ENTRIES_RULE, reused
                        // here as a subquery.
                        sql =   "select * from RTL_PARAMETERS where RTL_ID in " +
                                "(select ID from " + RTL_ENTRIES_RULE + ")";
                        break;
                    case "ENTITIES":
                    case "SEQUENCE":
                        break;
					case "DBA_OBJECTS":
						// The dictionary queries keep only the listed objects, synonyms, table
						// columns and types, and several of them name their columns instead of
						// using select *.
						sql =   "select OBJECT_TYPE, OBJECT_ID, OBJECT_NAME, SUBOBJECT_NAME, OWNER " +
								"from DBA_OBJECTS where OBJECT_NAME in ('DUAL', 'DIARY_EXEC', 'DIARY_UADMIN', 'VALUES_HISTORY', " +
								"'OBJECT_COLLECTION_HISTORY', 'OBJECT_STATE_HISTORY', 'IBS_VALSH', 'IBS_OSH', 'IBS_OCH', 'TYPE_NUMBER_TABLE')";
						break;
					case "DBA_SYNONYMS":
						sql = "select * from DBA_SYNONYMS where SYNONYM_NAME in ('DUAL', 'VALUES_HISTORY', 'OBJECT_COLLECTION_HISTORY', 'OBJECT_STATE_HISTORY')";
						break;
					case "DBA_TAB_COLUMNS":
						sql =   "SELECT OWNER, COLUMN_ID, TABLE_NAME, COLUMN_NAME, DATA_TYPE_OWNER, DATA_TYPE_MOD, " +
								"DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE from DBA_TAB_COLUMNS where TABLE_NAME  in " +
								"('DUAL', 'DIARY_EXEC', 'DIARY_UADMIN', 'VALUES_HISTORY', 'OBJECT_COLLECTION_HISTORY', " +
								"'OBJECT_STATE_HISTORY', 'IBS_VALSH', 'IBS_OSH', 'IBS_OCH')";
						break;
					case "DBA_TYPES":
						sql = "select OWNER, TYPE_NAME, TYPECODE from DBA_TYPES where TYPE_NAME = 'TYPE_NUMBER_TABLE'";
						break;
					case "DBA_COLL_TYPES":
						// LENGTH, PRECISION and SCALE are double-quoted so they are read as column
						// names.
						sql =   "select OWNER, TYPE_NAME, COLL_TYPE, ELEM_TYPE_NAME, UPPER_BOUND, ELEM_TYPE_OWNER, ELEM_TYPE_MOD, " +
								"\"LENGTH\", \"PRECISION\", \"SCALE\" from DBA_COLL_TYPES where TYPE_NAME = 'TYPE_NUMBER_TABLE'";
						break;
					case "DBA_TYPE_METHODS":
						sql = "select distinct OWNER, TYPE_NAME, METHOD_NAME from DBA_TYPE_METHODS where OWNER = 'SYS' and TYPE_NAME = 'XMLTYPE'";
						break;
					case "METHODS":
						sql = "select * from METHODS where id = 'RTL'";
						break;
                    default:
                        throw new RuntimeException(String.format("Load is not supported for '%s'", cls.getSimpleName()));
                }
                try (IgniteDataStreamer stmr = ignite.dataStreamer(cacheName)) {
                    // sql is null only for ENTITIES and SEQUENCE, because every other case sets it
                    // and the default throws.
                    if (sql == null) {
                        MetaClasses.getInstance(cls).createExtractor(connection).extractAll(stmr);
                    }
                    else {
                        MetaClasses.getInstance(cls).createExtractor(connection, sql).extractAll(stmr);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
		LOGGER.info(String.format("Metamodel has been loaded successfully, scheme is %s", mScheme));
	}

	@Override
	public void clear(String scheme) {
		if (scheme == null) {
			throw new IllegalArgumentException("scheme is null");
		}
		String mScheme = scheme.toUpperCase();
		// Destroys the cache of every metaclass for the scheme, not only those selected by toLoad
		// or toExportLocal.
		MetaClasses.getMetaClassesStream().forEach(cls -> ignite.destroyCache(MetaClasses.getCacheName(mScheme, cls)));
		LOGGER.info(String.format("Metamodel has been removed successfully, scheme is %s", mScheme));
	}

	/**
	 * Each cache is partitioned with zero backups, so data on a node that leaves is lost. Read-
	 * and write-through are off, atomicity is MVCC transactional snapshot, and the SQL schema is
	 * the scheme. The indexed types come from the metaclass.
	 */
	private CacheConfiguration<String, ? extends IMetaObject> getCacheConfiguration(String scheme, IMetaObject meta) {
		String cacheName = MetaClasses.getCacheName(scheme, meta.getClass());
		CacheConfiguration<String, ? extends IMetaObject> cfg = new CacheConfiguration<>(cacheName);
		cfg.setIndexedTypes(meta.getTypes());
		cfg.setCacheMode(CacheMode.PARTITIONED);
		cfg.setBackups(0);
		cfg.setReadThrough(false);
		cfg.setWriteThrough(false);
		cfg.setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL_SNAPSHOT);
		cfg.setSqlSchema(scheme);
		return cfg;
	}

	/**
	 * Gives other code the name of the callable cache that loadPublic creates.
	 */
	public static String getCallableCache() {
		return CALLABLE_CACHE;
	}

}
