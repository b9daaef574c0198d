/*
 * Reads one CRITERIA row and its CRITERIA_COLUMNS rows over JDBC, then writes them as one
 * gzip-compressed, Java-serialized map to a file. serialize runs the two private queries. The
 * metaclass extractor turns each query's rows into a map keyed by primary key. serialize then
 * stores both maps under their table names.
 */
package ru.fentetec.platform.core.metamodel.cache.load;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import ru.fentetec.platform.core.metamodel.cache.MetaClasses;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CRITERIA;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CRITERIA_COLUMNS;

public class CriteriaExtensionCacheLoader {

	public void serialize(Connection connection, String criteriaId, File file) throws Exception {
		Map<CRITERIA.CRITERIA$PK, CRITERIA> criteria = getCriteria(connection, criteriaId);
		Map<CRITERIA_COLUMNS.CRITERIA_COLUMNS$PK, CRITERIA_COLUMNS> columns = getColumns(connection, criteriaId);

		// The keys are the table names, so whoever reads the file can find each map by table; each
		// value is the extractor's primary-key map.
		Map<String, Map<?, ?>> all = new HashMap<>();
		all.put("CRITERIA", criteria);
		all.put("CRITERIA_COLUMNS", columns);

		// The streams are nested, so closing the object stream also writes the gzip trailer and
		// closes the file. A failure while writing is rethrown as RuntimeException naming the
		// file, while query failures from the two calls above propagate as declared.
		try (ObjectOutputStream os = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			os.writeObject(all);
		} catch (Exception e) {
			throw new RuntimeException("Error in serializing criteria " + file, e);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<CRITERIA.CRITERIA$PK, CRITERIA> getCriteria(Connection connection, String criteriaId) throws Exception {
	    // With an ID of O'X, the literal becomes 'O''X'.
	    String sql = String.format("SELECT * FROM CRITERIA WHERE ID = '%s'", escape(criteriaId));
		return (Map<CRITERIA.CRITERIA$PK, CRITERIA>) MetaClasses.getInstance(CRITERIA.class).createExtractor(connection, sql).extractAll();
	}

	@SuppressWarnings("unchecked")
	private Map<CRITERIA_COLUMNS.CRITERIA_COLUMNS$PK, CRITERIA_COLUMNS> getColumns(Connection connection, String criteriaId) throws Exception {
	    String sql = String.format("SELECT * FROM CRITERIA_COLUMNS WHERE CRITERIA_ID = '%s'", escape(criteriaId));
	    return (Map<CRITERIA_COLUMNS.CRITERIA_COLUMNS$PK, CRITERIA_COLUMNS>) MetaClasses.getInstance(CRITERIA_COLUMNS.class).createExtractor(connection, sql).extractAll();
	}

	// Doubles single quotes so the value stays inside the SQL string literal
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
