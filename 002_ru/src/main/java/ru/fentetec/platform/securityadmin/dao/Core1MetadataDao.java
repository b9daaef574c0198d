/*
 * Lists metadata objects of four kinds (classes, criteria, methods and transitions) in one paged,
 * searched and sorted query. getObjects first checks the sort key and direction against fixed
 * whitelists. It then builds the where, order and row-range clauses and wraps a union of the four
 * tables in a row_number window, so the database does the paging. Search values are bound first
 * and the row bounds after them, which matches the order of the placeholders. A NO_DATA_FOUND
 * error yields an empty list, and any other error is rethrown.
 */
package ru.fentetec.platform.securityadmin.dao;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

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

import ru.fentetec.platform.securityadmin.Messages;
import ru.fentetec.platform.securityadmin.SecadminException;
import ru.fentetec.platform.securityadmin.model.IMetaObject;
import ru.fentetec.platform.securityadmin.model.MetaObjectImpl;
import ru.fentetec.platform.securityadmin.utils.FilterClauseBuilder;
import ru.fentetec.platform.securityadmin.utils.RowPerPageLimits;

public class Core1MetadataDao extends MetadataDao {

	/**
	 * Maps the lower-cased sortBy key to the SQL expression placed inside lower(...). Only these
	 * three keys can reach the SQL text. "shortname" sorts by class name plus short name, so equal
	 * short names stay grouped by their class.
	 */
	private static final Map<String, String> SORT_METAOBJECTS_COLUMN = new HashMap<String, String>(){{
		put("classname", "classname");
		put("shortname", "classname || '.' || shortname");
		put("fullname", "fullname");
	}};
	/**
	 * orderType is spliced into the SQL as given, so it must match one of these values first; case
	 * is ignored.
	 */
	private static final Set<String> ORDER_TYPE_COLUMNS = new HashSet<>(Arrays.asList("asc", "desc"));

	@Override
	public Collection<IMetaObject> getObjects(Integer page, Integer size, List<String> searchFields, String searchText, List<Integer> types, String sortBy, String orderType) throws SecadminException {
		Integer from = RowPerPageLimits.from(page, size);
		Integer to = RowPerPageLimits.to(page, size);
		boolean haveSortColumn = sortBy != null && SORT_METAOBJECTS_COLUMN.containsKey(sortBy.toLowerCase(Locale.ROOT));
		if (!haveSortColumn) {
			throw new SecadminException(String.format(Messages.Secadmin_WrongField, sortBy));
		}
		boolean validOrderType = orderType != null && ORDER_TYPE_COLUMNS.contains(orderType.toLowerCase(Locale.ROOT));
		if (!validOrderType) {
			throw new SecadminException(String.format(Messages.Secadmin_WrongOrderSort, orderType));
		}
		// An empty list selects all four kinds, giving "type in (0,1,2,3)". The ids are joined
		// into the SQL text rather than bound.
		List<Integer> whereClauseTypes = types.isEmpty() ? Arrays.asList(0, 1, 2, 3) : types;
		String filterClause = FilterClauseBuilder.getFilterClause(searchFields, "?");
		// With no filter, "1 = 1" keeps "where (...) and type in (...)" valid.
		String whereClause = String.format("where (%s) and type in (%s)",
			Strings.isNullOrEmpty(filterClause) ? "1 = 1" :	filterClause, Joiner.on(",").join(whereClauseTypes)
		);
		// The row range is half-open: it runs from `from` inclusive to `to` exclusive, and both
		// bounds are bound after the search values.
		String limitClause = String.format("where row_number >= ? and row_number < ?", from, to);
		// The same clause numbers the rows inside the window and orders the outer result, so page
		// order matches the numbering. For example, sortBy "ShortName" with "desc" gives "order by
		// lower(classname || '.' || shortname) desc".
		String orderClause = String.format("order by lower(%s) %s", SORT_METAOBJECTS_COLUMN.get(sortBy.toLowerCase(Locale.ROOT)), orderType);
		Collection<IMetaObject> result = new ArrayList<>();
		try {
			int statementIndex = 1;
			SqlCursor sql = new SqlCursor(connection);
			// The outer select returns row_number, total_rows, classname, shortname, fullname and
			// type, in that order, and the fetch loop reads them by these positions.
			String query = "select a.* from (\r\n" + 
					"    select\r\n" + 
					"        row_number() over (" + orderClause + ") as row_number,\r\n" + 
					"        count(*) over (partition by 1) as total_rows,\r\n" + 
					"        a.*\r\n" + 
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
					") a\r\n" + 
					limitClause + " " + orderClause;
			sql.prepare(query);
			// Binds one value per search field, each the lower-cased text in wildcards: "Acc"
			// becomes "%acc%". searchText must be non-null whenever searchFields is non-empty, and
			// the filter clause needs one placeholder per field.
			for (String field : searchFields) {
				sql.setString(statementIndex++, "%" + searchText.toLowerCase(Locale.ROOT) + "%");
			}
			sql.setInteger(statementIndex++, from);
			sql.setInteger(statementIndex++, to);
			sql.open(true);
			try {
				while (sql.fetch()) {
					// Columns 3 to 6 carry the names and the kind; columns 1 and 2 carry the row
					// number and the total count across all pages.
					result.add(
						new MetaObjectImpl(sql.getString(3), sql.getString(4), sql.getString(5), sql.getString(6),
							sql.getInteger(1), sql.getInteger(2)
						)
					);
				}
			}
			finally {
				sql.close();
			}
		} catch (SecadminException e) {
			if (e.equalsTo(SecadminException.NO_DATA_FOUND)) {
				return Collections.emptyList();
			}
			else {
				throw e;
			}
		}
		return result;
	}

}
