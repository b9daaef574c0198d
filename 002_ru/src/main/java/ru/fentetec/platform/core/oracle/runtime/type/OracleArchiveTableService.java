/*
 * Implements archive-log storage on Oracle for ArchiveTable. Each method works on the table named
 * by info.getLogTableName(), under the $$$ prefix that is passed through JDBCUtil.replaceOwner.
 * log_vals$ inserts one entry, get$vals loads the entries for an object and qualifier within a
 * time window into a collection, and del_vals$ deletes entries that match optional filters.
 * get$arch rebuilds the state in effect at a given time. SQLExceptions from these methods are
 * rethrown as CoreRuntimeException, and get$vals and get$arch do the same for any exception.
 */
package ru.fentetec.platform.core.oracle.runtime.type;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.dao.BusinessDAO;
import ru.fentetec.platform.business.runtime.type.ArchiveTable;
import ru.fentetec.platform.business.runtime.type.ArchiveTableInfo;
import ru.fentetec.platform.business.runtime.util.QueryHelper;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.JDBCUtil;
import ru.fentetec.platform.core.packages.constant.archive_rec_t;
import ru.fentetec.platform.core.packages.constant.archive_rec_tbl_t;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.Statement;
import ru.fentetec.platform.hibernate.SQLDialect;
import ru.fentetec.platform.hibernate.SQLQuery;
import ru.fentetec.platform.hibernate.ScrollableResults;

public class OracleArchiveTableService implements ArchiveTable.SpecificDBService {

	@Override
	public boolean isSuitableFor() {
		// Chosen only when the current session's dialect reports an Oracle database.
		return OperationContext.get().getCurrentSession().getSQLDialect().getDatabase() == SQLDialect.Database.ORACLE;
	}

	@Override
	public void log_vals$(Number objId, Varchar2 qual, final Varchar2 base, Varchar2 value, Date time, Varchar2 user, ArchiveTableInfo info) {
		// Object id and qualifier are required; when either is SQL null, nothing is written.
		if (objId.isNull_booleanValue() || qual.isNull_booleanValue()) {
			// Не сохраняем архив в случае пустых значений основных полей
			return;
		}

		final Date time_ = new Date(time);
		final Varchar2 value_ = new Varchar2(value);
		final Varchar2 user_ = new Varchar2(user);
		final Varchar2 base_ = new Varchar2(base);

		// A null user falls back to Packages.rtl().usr(), and a null time falls back to
		// standard.systimestamp().
		if (user_.isNull_booleanValue()) {
			user_.assign(Packages.rtl().usr());
		}

		if (time_.isNull_booleanValue()) {
			time_.assign(standard.systimestamp());
		}

		PreparedStatement ps = null;

		try {
			// The insert runs inside an anonymous PL/SQL block; the six placeholders follow the
			// column list id, qual, time, username, base_id, value.
			ps = BusinessDAO.get().getCurrentConnection().prepareStatement(JDBCUtil.replaceOwner(
					"begin insert into $$$." + info.getLogTableName() + "(id,qual,time,username,base_id,value) values(?,?,?,?,?,?); end;"));
			Statement.set(ps, 1, objId);
			Statement.set(ps, 2, qual);
			Statement.set(ps, 3, time_);
			Statement.set(ps, 4, user_);
			Statement.set(ps, 5, base_);
			Statement.set(ps, 6, value_);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		} finally {
			// Runs whether the insert succeeded or threw.
			Statement.close(ps);
		}
	}

	@Override
	public Number get$vals(Number objId, Varchar2 qual, archive_rec_tbl_t vals_, Date time1, Date time2, ArchiveTableInfo info) {
		// With no object id or qualifier, it returns a new Number and does not touch vals_.
		if (objId.isNull_booleanValue() || qual.isNull_booleanValue()) {
			return new Number();
		}

		try {

			{
				ScrollableResults plp$select_2 = null;
				try {
					// The lower bound is exclusive and the upper bound inclusive, and a null bound
					// leaves that side open. For example, time1=10:00 and time2=11:00 keeps
					// entries after 10:00 up to and including 11:00, in time order.
					String q = "select  a1.ID v$1, a1.QUAL v$2, a1.TIME v$3, a1.USERNAME v$4, a1.BASE_ID v$5, a1.VALUE v$6\n"
							+ "from $$$." + info.getLogTableName() + " a1\n"
							+ "where TO_NUMBER(a1.ID) = :plp$2$1 and a1.QUAL = :plp$2$2 and (:plp$2$3 is NULL or a1.TIME > :plp$2$3) and (:plp$2$4 is NULL or a1.TIME <= :plp$2$4)\n"
							+ "order by a1.TIME";

					plp$select_2 = QueryHelper.scroll(QueryHelper.createSQLQuery(JDBCUtil.replaceOwner(q))
							.setBigDecimal("plp$2$1", objId.getValue()).setString("plp$2$2", qual.getValue()).setTimestamp("plp$2$3", time1.getValue())
							.setTimestamp("plp$2$4", time2.getValue()).setFetchSize(100));
					// Collection indexes start at 1 and rise by one for each row read.
					Number idx$plp$select_2 = new Number(1L);
					// The same record object is refilled for every row and passed to vals_.set.
					archive_rec_t rec$plp$select_2 = new archive_rec_t();
					// Clearing before filling means vals_ ends up holding only this query's rows.
					vals_.delete();
					while (plp$select_2.next()) {
						Object[] row$plp$select_2 = plp$select_2.get();
						rec$plp$select_2.ID.assign(row$plp$select_2[0]);
						rec$plp$select_2.QUAL.assign((String) row$plp$select_2[1]);
						rec$plp$select_2.TIME.assign((Timestamp) row$plp$select_2[2]);
						rec$plp$select_2.USERNAME.assign((String) row$plp$select_2[3]);
						rec$plp$select_2.BASE_ID.assign((String) row$plp$select_2[4]);
						rec$plp$select_2.VALUE.assign((String) row$plp$select_2[5]);

						vals_.set(idx$plp$select_2, rec$plp$select_2);
						idx$plp$select_2.inc();
					}
				} finally {
					if (plp$select_2 != null) {
						plp$select_2.close();
						plp$select_2 = null;
					}
				}
			}
			// The result is the number of entries now in vals_.
			return vals_.count();
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
	}

	@Override
	public void del_vals$(Number objId, Varchar2 qual, Date time1, Date time2, ArchiveTableInfo info) {
		// Only the object id is required; a null qualifier removes entries of every qualifier.
		if (objId.isNull_booleanValue()) {
			return;
		}

		final Varchar2 qual_ = new Varchar2(qual);
		final Date time1_ = new Date(time1);
		final Date time2_ = new Date(time2);
		PreparedStatement ps = null;

		try {
			ps = BusinessDAO.get().getCurrentConnection()
					.prepareStatement(
							JDBCUtil.replaceOwner("begin\n" + "delete from $$$." + info.getLogTableName() + " a1 where \n" +
									"a1.id = ? and (? is null or a1.qual = ?)\n" +
									"and (? is null or a1.time <= ?)\n" +
									"and (? is null or a1.time > ?);\n"
					+ "end;"));
			Statement.set(ps, 1, objId);
			Statement.set(ps, 2, qual_);
			Statement.set(ps, 3, qual_);
			Statement.set(ps, 4, time1_);
			Statement.set(ps, 5, time1_);
			Statement.set(ps, 6, time2_);
			Statement.set(ps, 7, time2_);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		} finally {
			Statement.close(ps);
		}
	}

	@Override
	public archive_rec_t get$arch(Number objId, Varchar2 qual, Date time, ArchiveTableInfo info) {
		// Entries are scanned in time order. Each entry at or before time sets USERNAME and TIME;
		// the first entry after time supplies BASE_ID and VALUE and ends the scan. For example,
		// with entries at t1 (value a) and t3 (value b), a time of t2 gives t1's user and time
		// with value b.
		archive_rec_t rec = new archive_rec_t();
		final Varchar2 qual_ = new Varchar2(qual);
		final Number objId_ = new Number(objId);
		boolean b = false;

		try {
			String q = "select t.id, t.base_id, t.value, t.username, t.time from  $$$." + info.getLogTableName() + " t\n"
					+ "where t.id = :pObjId and t.qual = :pQual order by t.time";

			SQLQuery query = QueryHelper.createSQLQuery(JDBCUtil.replaceOwner(q));
			// The object id is bound as a string, taken from the Number's toString.
			query.setString("pObjId", objId_.toString());
			query.setString("pQual", qual_.getValue());

			ScrollableResults results = query.scroll();
			try {
				while (results.next()) {
					// Index 4 is the fifth selected column, t.time.
					Date logDate = new Date((Timestamp) results.get(4)); // "time";
					if (logDate.gt(time).booleanValue()) {
						rec.BASE_ID.assign(results.get(1));
						rec.VALUE.assign(results.get(2));
						b = true;
						break;
					}

					rec.USERNAME.assign(results.get(3));
					rec.TIME.assign(logDate);
				}
			} finally {
				if (results != null) {
					results.close();
					results = null;
				}
			}

			// ID and QUAL are filled only when a later entry was found; otherwise only USERNAME
			// and TIME may be set.
			if (b) {
				rec.ID.assign(objId_);
				rec.QUAL.assign(qual_);
			}

			return rec;
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
	}
}
