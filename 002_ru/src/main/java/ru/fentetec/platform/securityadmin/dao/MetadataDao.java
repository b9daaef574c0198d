/*
 * Reads security-administration metadata (classes, methods, criteria, transitions, class tables
 * and their columns) from the database. Each lookup runs one prepared SqlCursor query on the
 * connection given to setConnection, which must be called before any lookup. Single-row lookups
 * treat a NO_DATA_FOUND SecadminException as absence and return null, false or an empty
 * collection; other errors propagate. Method and transition lookups climb the class parent chain
 * through getObjectInHierarchy until a class defines the short name. getObjects builds a paged
 * search over a union of all four object kinds: it runs a count query, then a limited page query,
 * binding the same filter values to both.
 */
package ru.fentetec.platform.securityadmin.dao;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fentetec.platform.core.model.MetaClass;
import ru.fentetec.platform.core.model.MetaClassTable;
import ru.fentetec.platform.core.model.MetaClassTableColumn;
import ru.fentetec.platform.core.model.MetaCriteria;
import ru.fentetec.platform.core.model.MetaCriteriaColumn;
import ru.fentetec.platform.securityadmin.Messages;
import ru.fentetec.platform.securityadmin.SecadminException;
import ru.fentetec.platform.securityadmin.model.IMetaObject;
import ru.fentetec.platform.securityadmin.model.MetaObjectImpl;
import ru.fentetec.platform.securityadmin.utils.FilterClauseBuilder;

public class MetadataDao implements IMetadataDao {

	private static Logger logger = LoggerFactory.getLogger(MetadataDao.class);

	/**
	 * Whitelist that maps each accepted lower-case sortBy key to the SQL expression used in ORDER
	 * BY. The "shortname" key sorts by classname || '.' || shortname, so entries group by their
	 * class first.
	 */
	private static final Map<String, String> SORT_METAOBJECTS_COLUMN = new HashMap<String, String>() {{
		put("classname", "classname");
		put("shortname", "classname || '.' || shortname");
		put("fullname", "fullname");
	}};

	/**
	 * Accepted sort directions, compared after lower-casing, so "ASC" and "Desc" also pass.
	 */
	private static final Set<String> ORDER_TYPE_COLUMNS = new HashSet<>(Arrays.asList("asc", "desc"));

	/**
	 * Shared by every query here; each method opens and closes its own SqlCursor on it.
	 */
	protected Connection connection;

	@Override
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public String getSetting(String name) {
		return "";
	}

	/**
	 * Loads one Classes row by id, passing name, parent_id and a flag that is true when kernel is
	 * neither null nor empty. Returns null when no row matches, and that null is what ends the
	 * parent walk in getObjectInHierarchy.
	 */
	@Override
	public IMetaObject getClass(String classId) throws SecadminException {
		try {
			SqlCursor sql = new SqlCursor(connection);
			sql.prepare("select Name, parent_id, kernel from Classes where Id = ?");
			sql.setString(1, classId);
			sql.open(true);
			try {
				// A NO_DATA_FOUND raised here is caught below and mapped to null; the finally
				// block closes the cursor before that happens.
				sql.fetchExactlyOne();
				return new MetaObjectImpl(classId, sql.getString(1), sql.getString(2),
						!Strings.isNullOrEmpty(sql.getString(3)));
			} finally {
				sql.close();
			}
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * Resolves a method by short name in classId or else in the nearest ancestor that defines it.
	 * The getter logs any other SecadminException and returns null, so a failed query in one class
	 * lets the walk continue to the parent instead of aborting.
	 */
	@Override
	public IMetaObject getMethod(String classId, String shortname) throws SecadminException {
		UnaryOperator<IMetaObject> getObject = (o) -> {
			try {
				return getMethodInClass(o.getClassId(), shortname);
			} catch (SecadminException e) {
				logger.error(e.getMessage());//ошибка
				return null;
			}
		};
		return getObjectInHierarchy(classId, shortname, getObject);
	}

	/**
	 * Looks up a method by id alone, with no hierarchy walk; returns null when absent.
	 */
	@Override
	public IMetaObject getMethodById(String id) throws SecadminException {
		try {
			SqlCursor sql = new SqlCursor(connection);
			sql.prepare("select Class_Id, Short_Name, Name, Flags from Methods where ID = ?");
			sql.setString(1, id);
			sql.open(true);
			try {
				sql.fetchExactlyOne();
				return new MetaObjectImpl(id, sql.getString(1), sql.getString(2), sql.getString(3), sql.getString(4));
			} finally {
				sql.close();
			}
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * Looks up a criterion by short name across all classes; the id and class id come from the row
	 * itself.
	 */
	@Override
	public IMetaObject getCriteria(String shortname) throws SecadminException {
		try {
			SqlCursor sql = new SqlCursor(connection);
			sql.prepare("select Id, Class_id, Name, Flags from Criteria where Short_Name = ?");
			sql.setString(1, shortname);
			sql.open(true);
			try {
				sql.fetchExactlyOne();
				return new MetaObjectImpl(sql.getString(1), sql.getString(2), shortname, sql.getString(3),
						sql.getString(4));
			} finally {
				sql.close();
			}
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return null;
			}
			throw e;
		}
	}

	@Override
	public IMetaObject getCriteriaById(String id) throws SecadminException {
		try {
			SqlCursor sql = new SqlCursor(connection);
			sql.prepare("select Class_Id, Short_Name, Name, Flags from Criteria where ID = ?");
			sql.setString(1, id);
			sql.open(true);
			try {
				sql.fetchExactlyOne();
				return new MetaObjectImpl(id, sql.getString(1), sql.getString(2), sql.getString(3), sql.getString(4));
			} finally {
				sql.close();
			}
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * Same hierarchy walk as getMethod, but against Transitions; errors other than no-data are
	 * logged and treated as not found in that class.
	 */
	@Override
	public IMetaObject getTransition(String classId, String shortname) throws SecadminException {
		UnaryOperator<IMetaObject> getObject = (o) -> {
			try {
				return getTransitionInClass(o.getClassId(), shortname);
			} catch (SecadminException e) {
				logger.error(e.getMessage());//ошибка
				return null;
			}
		};
		return getObjectInHierarchy(classId, shortname, getObject);
	}

	/**
	 * Returns true when a live (deleted = '0') column with this qual belongs to a class related to
	 * classId through class_relations as parent. FETCH FIRST ROW ONLY limits the result to one
	 * row, so one fetch settles the check.
	 */
	@Override
	public boolean isQualExists(String classId, String qual) throws SecadminException {
		try {
			SqlCursor sql = new SqlCursor(connection);
			sql.prepare("select 1 from class_tables ct, class_tab_columns ctc, class_relations cr\r\n"
					+ "         where ct.class_id = ctc.class_id\r\n" + "           and ctc.class_id= cr.parent_id\r\n"
					+ "           and ctc.qual = ?\r\n" + "           and ctc.deleted = '0'\r\n"
					+ "           and cr.child_id = ?\r\n" + "         order by cr.distance\r\n"
					+ "         FETCH FIRST ROW ONLY");
			sql.setString(1, qual);
			sql.setString(2, classId);
			sql.open(true);
			try {
				sql.fetchExactlyOne();
				return true;
			} finally {
				sql.close();
			}
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return false;
			}
			throw e;
		}
	}

	/**
	 * Maps an attribute's column name to its qual, searching classes related to classId as
	 * parents. Ordering by cr.distance makes the row from the related class with the smallest
	 * distance win. Returns null when no live column matches.
	 */
	@Override
	public String getColumn(String classId, String attributeId) throws SecadminException {
		try {
			SqlCursor sql = new SqlCursor(connection);
			sql.prepare("select ctc.qual\r\n" + "          from class_tables ct, class_tab_columns ctc, class_relations cr\r\n"
					+ "         where ct.class_id = ctc.class_id\r\n" + "           and ctc.class_id= cr.parent_id\r\n"
					+ "           and ctc.column_name = ?\r\n" + "           and ctc.deleted = '0'\r\n"
					+ "           and cr.child_id = ?\r\n" + "         order by cr.distance\r\n"
					+ "         FETCH FIRST ROW ONLY");
			sql.setString(1, attributeId);
			sql.setString(2, classId);
			sql.open(true);
			try {
				sql.fetchExactlyOne();
				return sql.getString(1);
			} finally {
				sql.close();
			}
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * Walks from classId up the parent_id chain and calls getter once per class with a probe
	 * object built from that class. It returns the first non-null result, or whatever the getter
	 * gave for a class with no parent, or null if an id does not resolve through getClass.
	 * Example: with C → B → A and method M defined only on A, C yields null, B yields null, and A
	 * yields M.
	 */
	private IMetaObject getObjectInHierarchy(String classId, String shortname, UnaryOperator<IMetaObject> getter) throws SecadminException {
		IMetaObject objectClass = getClass(classId);
		while (objectClass != null) {
			IMetaObject object = getter.apply(new MetaObjectImpl(null, objectClass.getShortname(), shortname, null, null));
			if (object != null || Strings.isNullOrEmpty(objectClass.getParentId())) {
				return object;
			}
			objectClass = getClass(objectClass.getParentId());
		}
		return null;
	}
	
	/**
	 * Exact match on class id and short name within one class, used only as the per-class step of
	 * getTransition.
	 */
	private IMetaObject getTransitionInClass(String classId, String shortname) throws SecadminException {
		try {
			SqlCursor sql = new SqlCursor(connection);
			sql.prepare("select Id, Name from Transitions where Class_Id = ? and Short_Name = ?");
			sql.setString(1, classId);
			sql.setString(2, shortname);
			sql.open(true);
			try {
				sql.fetchExactlyOne();
				return new MetaObjectImpl(sql.getString(1), classId, shortname, sql.getString(2), null);
			} finally {
				sql.close();
			}
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return null;
			}
			throw e;
		}		
	}
	
	/**
	 * Per-class step of getMethod: returns the method's id, name and flags, or null when this
	 * class does not define the short name.
	 */
	private IMetaObject getMethodInClass(String classId, String shortname) throws SecadminException {
		try {
			SqlCursor sql = new SqlCursor(connection);
			sql.prepare("select Id, Name, Flags from Methods where Class_Id = ? and Short_Name = ?");
			sql.setString(1, classId);
			sql.setString(2, shortname);
			sql.open(true);
			try {
				sql.fetchExactlyOne();
				return new MetaObjectImpl(sql.getString(1), classId, shortname, sql.getString(2), sql.getString(3));
			} finally {
				sql.close();
			}
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return null;
			}
			throw e;
		}		
	}
			
	/**
	 * Id lookup with no hierarchy walk; no flags column is read, so the last constructor argument
	 * is null.
	 */
	@Override
	public IMetaObject getTransitionById(String id) throws SecadminException {
		try {
			SqlCursor sql = new SqlCursor(connection);
			sql.prepare("select Class_Id, Short_Name, Name from Transitions where ID = ?");
			sql.setString(1, id);
			sql.open(true);
			try {
				sql.fetchExactlyOne();
				return new MetaObjectImpl(id, sql.getString(1), sql.getString(2), sql.getString(3), null);
			} finally {
				sql.close();
			}
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return null;
			}
			throw e;
		}
	}
	
	/**
	 * Joins the class to its Class_Tables row and stores key_attr as the table's old id source.
	 * Returns null, not an exception, when there is no such row.
	 */
	@Override
	public MetaClassTable getClassTable(String classId) throws SecadminException {
		MetaClassTable classTable = null;
		try {
			SqlCursor sql = new SqlCursor(connection);
			sql.prepare("SELECT ct.Table_Name, ct.Param_Group, c.key_attr\r\n"
						+ "      FROM Classes c, Class_Tables ct\r\n"
						+ "     WHERE ct.Class_Id=c.Id and c.Id=?");
			sql.setString(1, classId);
			sql.open(true);
			try {
				sql.fetchExactlyOne();
				classTable = new MetaClassTable();
				classTable.setTableName(sql.getString(1));
				classTable.setParamGroup(sql.getString(2));
				classTable.setOldIdSource(sql.getString(3));
			} finally {
				sql.close();
			}
		} catch (SecadminException e) {
			if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				throw e;
			}
		}
		return classTable;
	}

	/**
	 * Collects live columns from every class related to classId as parent in Class_Relations,
	 * keyed by upper-cased column name. The query has no ORDER BY, so when two related classes
	 * declare the same column name only the row fetched last is kept.
	 */
	@Override
	public Collection<MetaClassTableColumn> getClassTableColumns(String classId) throws SecadminException {
		Map<String, MetaClassTableColumn> columns = new HashMap<>();
		try {
			SqlCursor sql = new SqlCursor(connection);
			sql.prepare("SELECT CT.Class_Id, CT.Table_Name, CTC.Column_Name,\r\n"
						+ "               CTC.SELF_CLASS_ID, CTC.BASE_CLASS_ID, CTC.TARGET_CLASS_ID, CTC.Qual, CTC.Flags\r\n"
						+ "          FROM Class_Tables CT, Class_Tab_Columns CTC, Class_Relations CR\r\n"
						+ "         WHERE CTC.Class_Id = CR.Parent_Id AND CR.Child_Id = ?\r\n"
						+ "           AND CTC.Deleted = '0' AND CT.Class_Id = CTC.Class_Id");
			sql.setString(1, classId);
			sql.open(true);
			try {
			while (sql.fetch()) {
				MetaClassTableColumn column = new MetaClassTableColumn();
				column.setClassId(sql.getString(1));
				column.setTableName(sql.getString(2));
				// Upper-casing makes the map key case-insensitive, so 'Name' and 'NAME' collapse
				// into one entry.
				String columnName = sql.getString(3).toUpperCase();
				column.setColumnName(columnName);
				column.setSelfClassId(sql.getString(4));
				column.setBaseClassId(sql.getString(5));
				column.setTargetClassId(sql.getString(6));
				column.setQual(sql.getString(7));
				column.setFlags(sql.getString(8));
				columns.put(columnName, column);
			}
			} finally {
				sql.close();
			}
		} catch (SecadminException e) {
			if (!e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				throw e;
			}
			return Collections.emptyList();
		}		
		// The HashMap's values view is returned, in hash order rather than query order.
		return columns.values();
	}

	/**
	 * Picks the access criterion for a class: flags 'Z', def 2 or 3, no '|NoRowNum' in properties,
	 * and either defined on the class itself (distance 0) or on a related class with propagate =
	 * '1'. Sorting by distance and taking one row chooses the nearest such criterion; returns null
	 * when none exists.
	 */
	@Override
	public MetaCriteria findCriteriaForAccessByAttribute(String classId) throws SecadminException {
		final String SQL = "SELECT c.id, c.short_name\n FROM criteria c \n \tJOIN class_relations cr ON c.class_id = cr.parent_id\n WHERE \n \t(cr.distance = 0 OR c.propagate = '1') \n \tAND cr.child_id = ?\n \tAND c.flags = 'Z'\n \tAND c.def IN ('2', '3')\n\t\tAND INSTR(c.properties,'|NoRowNum') = 0\n ORDER BY\n \tcr.distance\n FETCH FIRST 1 ROW ONLY";
		SqlCursor sql = new SqlCursor(connection);
		sql.prepare(SQL);
		sql.setString(1, classId);
		sql.open(true);
		// The cursor is closed once the lookup finishes.
		try {
			sql.fetchExactlyOne();
			MetaCriteria criteria = new MetaCriteria();
			criteria.setClassId(classId);
			criteria.setId(sql.getString(1));
			criteria.setShortName(sql.getString(2));
			return criteria;			
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return null;
			}
			throw e;
		} finally {
			sql.close();
		}
	}

	/**
	 * Returns at most two visible, non-reference columns with a positive position, in position
	 * order, for the given criterion id; a null unvisible counts as visible.
	 */
	@Override
	public Collection<MetaCriteriaColumn> getCriteriaColumnsForAccessByAttribute(String criteriId) throws SecadminException {
		final String SQL = "SELECT cc.position, cc.NAME \n FROM\n\t\tVW_CRITERIA_COLUMNS cc\n WHERE\n\t\tcc.criteria_id = ?\n \tAND cc.position > 0\n \tAND nvl(cc.unvisible, '0') = '0'\n \tAND cc.base <> 'REFERENCE'\n ORDER BY cc.position\n FETCH FIRST 2 ROW ONLY";
		SqlCursor sql = new SqlCursor(connection);
		sql.prepare(SQL);
		sql.setString(1, criteriId);
		sql.open(true);
		Collection<MetaCriteriaColumn> result = new ArrayList<>();
		try {
			while (sql.fetch()) {
				MetaCriteriaColumn column = new MetaCriteriaColumn();
				column.setPosition(sql.getInteger(1));
				column.setName(sql.getString(2));
				result.add(column);
			}
			return result;
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return Collections.emptyList();
			}
			throw e;
		} finally {
			sql.close();
		}		
	}

	/**
	 * Lists classes with has_instances = '1' (null counts as '0') that own a criterion with def 2
	 * or 3. The join yields one row per matching criterion, so a class with two such criteria
	 * appears twice.
	 */
	@Override
	public Collection<MetaClass> findAccessClasses() throws SecadminException {
		final String SQL = "SELECT cls.id, cls.name \nFROM classes cls\nJOIN criteria c ON c.class_id = cls.ID AND c.def IN ('2', '3')\nWHERE nvl(cls.has_instances, '0')= '1'";
		SqlCursor sql = new SqlCursor(connection);
		sql.prepare(SQL);
		sql.open(true);
		Collection<MetaClass> result = new ArrayList<>();
		try {
			while (sql.fetch()) {
				MetaClass cls = new MetaClass();
				cls.setId(sql.getString(1));
				cls.setName(sql.getString(2));
				result.add(cls);
			}
			return result;
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return Collections.emptyList();
			}
			throw e;
		} finally {
			sql.close();
		}		
	}

	/**
	 * Builds the search SQL over a union of four kinds, tagged by type: 0 for classes (classname
	 * and shortname are both the class id), 1 for criteria, 2 for methods, 3 for transitions, each
	 * with its owning class id as classname. whereClause and orderClause apply inside the wrapper,
	 * fields is selected outside it, and limitClause follows the closing alias directly, so it
	 * must begin with a space, as " limit ? offset ?" does.
	 */
	public String getObjectsQuery(String fields, String whereClause, String orderClause, String limitClause) {
		String query = "select " + fields + " from (\r\n" + 
				"    select a.*\r\n" + 
				"    from (\r\n" + 
				"        select\r\n" + 
				"            c.id as classname,\r\n" + 
				"            c.id as shortname,\r\n" + 
				"            c.name as fullname,\r\n" + 
				"            0 as type\r\n" + 
				"        from classes c\r\n" + 
				"        union all\r\n" + 
				"        select\r\n" + 
				"            c2.id as classname,\r\n" + 
				"            c.short_name AS shortname,\r\n" + 
				"            c.name as fullname,\r\n" + 
				"            1 as type\r\n" + 
				"        from criteria c\r\n" + 
				"        join classes c2 on c2.id = c.class_id \r\n" + 
				"        union all\r\n" + 
				"        select\r\n" + 
				"            c2.id as classname,\r\n" + 
				"            c.short_name AS shortname,\r\n" + 
				"            c.name as fullname,\r\n" + 
				"            2 as type\r\n" + 
				"        from methods c\r\n" + 
				"        join classes c2 on c2.id = c.class_id\r\n" + 
				"        union all\r\n" + 
				"        select\r\n" + 
				"            c2.id as classname,\r\n" + 
				"            c.short_name AS shortname,\r\n" + 
				"            c.name as fullname,\r\n" + 
				"            3 as type\r\n" + 
				"        from transitions c\r\n" + 
				"        join classes c2 on c2.id = c.class_id\r\n" + 
				"    ) a\r\n" + 
				whereClause + "\r\n" +
				orderClause + "\r\n" +
				") a" + limitClause;
		return query;
	}

	/**
	 * Checks sortBy and orderType against the whitelists before either reaches the SQL and throws
	 * SecadminException with the rejected value otherwise; a null for either also fails. Every
	 * returned object carries totalRows from the count query, so a caller can page without a
	 * second call.
	 */
	@Override
	public Collection<IMetaObject> getObjects(Integer page, Integer size, List<String> searchFields, String searchText,
			List<Integer> types, String sortBy, String orderType) throws SecadminException {
		// sortBy is matched case-insensitively. Example: 'ShortName' with orderType 'desc' gives
		// "order by lower(classname || '.' || shortname) desc". The clause uses orderType as
		// given, not its lower-cased form.
		boolean haveSortColumn = sortBy != null && SORT_METAOBJECTS_COLUMN.containsKey(sortBy.toLowerCase(Locale.ROOT));
		if (!haveSortColumn) {
			throw new SecadminException(String.format(Messages.Secadmin_WrongField, sortBy));
		}
		boolean validOrderType = orderType != null && ORDER_TYPE_COLUMNS.contains(orderType.toLowerCase(Locale.ROOT));
		if (!validOrderType) {
			throw new SecadminException(String.format(Messages.Secadmin_WrongOrderSort, orderType));
		}
		// An empty types list means all four kinds; types must not be null.
		List<Integer> whereClauseTypes = types.isEmpty() ? Arrays.asList(0, 1, 2, 3) : types;
		// Разбираемся с условиями WHERE
		String filterClause = FilterClauseBuilder.getFilterClause(searchFields, "?");
		// The filter uses '?' placeholders and falls back to 1 = 1 when it is empty. Example:
		// types [1, 2] gives "where (...) and type in (1,2)".
		String whereClause = String.format("where (%s) and type in (%s)",
				Strings.isNullOrEmpty(filterClause) ? "1 = 1" : filterClause, Joiner.on(",").join(whereClauseTypes));
		// Разбираемся с сортировкой
		String orderClause = String.format("order by lower(%s) %s", SORT_METAOBJECTS_COLUMN.get(sortBy.toLowerCase(Locale.ROOT)), orderType);
		// Начинаем строить запрос
		Collection<IMetaObject> result = new ArrayList<>();
		try {
			int statementIndex = 1, totalRows = 0;
			SqlCursor sqlCount = new SqlCursor(connection);
			// The count query reuses the same where and order clauses with no limit, so it binds
			// the same filter parameters as the page query.
			String queryCount = getObjectsQuery("count(a.*)", whereClause, orderClause, "");
			sqlCount.prepare(queryCount);
			// Заполняем параметры
			for (String field : searchFields) {
				// Binds one lower-cased, %-wrapped search text per search field, in field order,
				// so the filter clause must hold exactly searchFields.size() placeholders.
				// Example: text 'Acc' with two fields binds '%acc%' twice.
				sqlCount.setString(statementIndex++, "%" + searchText.toLowerCase(Locale.ROOT) + "%");
			}
			// Выполняем запрос
			sqlCount.open(true);
			try {
				while (sqlCount.fetch()) {
					// The count comes back as one row; the loop keeps its value, and totalRows
					// stays 0 if no row is fetched.
					totalRows = sqlCount.getInteger(1);
				}
			} finally {
				sqlCount.close();
			}
			// Строим запрос
			statementIndex = 1;
			SqlCursor sql = new SqlCursor(connection);
			// In the page query, the filter parameters are bound again from index 1, followed by
			// limit and offset.
			String query = getObjectsQuery("a.*", whereClause, orderClause, " limit ? offset ?");
			sql.prepare(query);
			// Заполняем параметры
			for (String field : searchFields) {
				sql.setString(statementIndex++, "%" + searchText.toLowerCase(Locale.ROOT) + "%");
			}
			sql.setInteger(statementIndex++, size);
			// Offset for 1-based page numbers: page 3 with size 20 gives limit 20 offset 40, and
			// page 1 starts at 0.
			sql.setInteger(statementIndex++, (page - 1) * size);
			// Выполняем запрос
			sql.open(true);
			try {
				while (sql.fetch()) {
					// Columns 1 to 4 are classname, shortname, fullname and type, all read as
					// strings; the remaining constructor arguments are 0 and the total row count.
					result.add(new MetaObjectImpl(sql.getString(1), sql.getString(2), sql.getString(3),
							sql.getString(4), 0, totalRows));
				}
			} finally {
				sql.close();
			}
			return result;
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return Collections.emptyList(); // Нет элементов - пустой результат
			}
			throw e;
		}
	}
}
