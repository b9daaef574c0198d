/*
 * Finds the objects that refer to a given object by its id. A database-specific SpecificDBService
 * is chosen once at class load: it is the first ServiceLoader entry whose isSuitableFor returns
 * true. For each reference column from the metamodel, that service builds the query and supplies
 * the connection. The id is bound as the query's only parameter, and each result row becomes one
 * Backreference. When per-row class information is needed, the metamodel resolves the referencing
 * class from the row's CLASS_ID.
 */
package ru.fentetec.platform.business.runtime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.Backreference;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClassTabColumn;
import ru.fentetec.platform.core.container.util.JDBCUtil;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class BackreferenceService {
	
	static final ILogger LOGGER = Logger.getLogger(BackreferenceService.class);

	/**
	 * Stays null when no loaded implementation reports itself suitable; it is shared by all
	 * callers.
	 */
	static SpecificDBService service = null;

	static {
        try {
            ServiceLoader<SpecificDBService> loader = ServiceLoader.load(SpecificDBService.class);
            for(SpecificDBService implClass: loader) {
                if(implClass.isSuitableFor()) {
                    service = implClass;
                    break;
                }
            }
        } catch (Exception e) {
            throw new ServiceConfigurationError("No one "+SpecificDBService.class.getCanonicalName()+ " found");
        }
    }

	/**
	 * Получение объектов, ссылающихся на объект, по идентификатору объекта
	 * 
	 * @param objectId идентификатор объекта, для которого ищутся ссылающиеся объекты
	 * @param objectClass класс объекта, для которого ищутся ссылающиеся объекты
	 * @param referenceOwnerClass класс владельца колонки, содержащей ссылку
	 * 
	 * @return объекты, ссылающиеся на заданный объект
	 */
	public static Collection<Backreference> getObjectBackreferences(String objectId, final MetaClass objectClass,
			MetaClass referenceOwnerClass) {
		// An empty column collection yields an empty result, and no query is run.
		Collection<Backreference> backreferences = new ArrayList<>();
		
		Collection<MetaClassTabColumn> columns = MetamodelDataAccess.getInstance().getReferenceColumns(objectClass,
				referenceOwnerClass);
		
		for (MetaClassTabColumn column : columns) {
			// Per-row class information is requested only when an owner class filter is given and
			// that column's owner class has children; the row's CLASS_ID then names the concrete
			// referencing class.
			boolean isNeedChildInfo = referenceOwnerClass != null && column.getOwnerClass().hasChildren();
			String query = service.getObjectBackreferences(column, referenceOwnerClass, isNeedChildInfo);

			LOGGER.debug("Using query [" + query + "]");

			PreparedStatement statement = null;

			try {
				statement = service.getConnection().prepareStatement(query);
				// The id is bound with a SQL type taken from the referenced class's interface
				// through getSqlTypeOf, so numeric and string ids compare with the matching column
				// type.
				statement.setObject(1, objectId, getSqlTypeOf(column.getSelfClass().getClassInterface()));

				backreferences.addAll(getObjectBackreferencesByStatement(column, column.getOwnerClass(), isNeedChildInfo,
						statement));
			} catch (SQLException e) {
				// Any SQL failure on any column aborts the whole lookup; references collected so
				// far are discarded.
				throw new CoreRuntimeException(e);
			} finally {
				// The statement is closed after each column even if the query fails; the
				// connection is left open because the service supplies it.
				JDBCUtil.closeQuietly(statement);
			}
		}

		return backreferences;
	}

    /**
     * Exact, case-sensitive match: "NUMBER" maps to NUMERIC, and any other value, for example
     * "VARCHAR2" or "number", maps to VARCHAR.
     */
    private static int getSqlTypeOf(String type) {
        if(type.equals("NUMBER")) {
            return Types.NUMERIC;
        } else {
            return Types.VARCHAR;
        }
    }

	private static Collection<Backreference> getObjectBackreferencesByStatement(MetaClassTabColumn column,
			MetaClass ownerClass, boolean isNeedChildInfo, PreparedStatement statement) throws SQLException {
		Collection<Backreference> backreferences = new ArrayList<>();
		ResultSet result = null;
		try {
			result = statement.executeQuery();
			// Each row adds its own Backreference and nothing is deduplicated, so several rows
			// from one column give several entries.
			while (result.next()) {
				Backreference backreference = new Backreference();
				if (isNeedChildInfo) {
					backreference.setReferencingClass(MetamodelDataAccess.getInstance().getClassById(
							result.getString("CLASS_ID")));
				} else {
					backreference.setReferencingClass(ownerClass);
				}
				backreference.setReferenceColumn(column);
				backreferences.add(backreference);
			}
		} finally {
			// Only the result set is closed here; the caller owns and closes the statement.
			JDBCUtil.closeQuietly(result);
		}
		return backreferences;
	}

    /**
     * Database-specific part: builds the lookup SQL with one bind parameter, tells whether it fits
     * the current environment, and supplies the connection for the query.
     */
    public interface SpecificDBService {

        String getObjectBackreferences(MetaClassTabColumn column, MetaClass referenceOwnerClass, boolean isNeedChildInfo);

        boolean isSuitableFor();

        Connection getConnection();
    }
}
