/*
 * Customizes Hibernate's OracleDialect, fixed at database version 10. It registers custom JDBC
 * descriptors for CHAR, VARCHAR, BOOLEAN, ROWID, CLOB and BLOB, adds an Oracle array type, and
 * resolves integral NUMERIC columns to the NUMERIC descriptor. FOR UPDATE clauses take their wait
 * from a static value, which each construction reads from the container setting
 * lock.forupdate.time. Select strings get two comment markers rewritten, and multi-table insert
 * and mutation fall back to CTE strategies.
 */
package ru.fentetec.platform.hibernate;

import java.sql.Types;

import org.hibernate.boot.model.TypeContributions;
import org.hibernate.dialect.DatabaseVersion;
import org.hibernate.dialect.OracleArrayJdbcType;
import org.hibernate.dialect.OracleDialect;
import org.hibernate.metamodel.mapping.EntityMappingType;
import org.hibernate.metamodel.spi.RuntimeModelCreationContext;
import org.hibernate.query.sqm.mutation.internal.cte.CteInsertStrategy;
import org.hibernate.query.sqm.mutation.internal.cte.CteMutationStrategy;
import org.hibernate.query.sqm.mutation.spi.SqmMultiTableInsertStrategy;
import org.hibernate.query.sqm.mutation.spi.SqmMultiTableMutationStrategy;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.descriptor.jdbc.JdbcType;
import org.hibernate.type.descriptor.jdbc.ObjectJdbcType;
import org.hibernate.type.descriptor.jdbc.spi.JdbcTypeRegistry;

import ru.fentetec.platform.core.runtime.service.SettingService;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.hibernate.type.BlobTypeCustomDescriptor;
import ru.fentetec.platform.hibernate.type.ClobTypeCustomDescriptor;
import ru.fentetec.platform.hibernate.type.CustomBooleanJdbcType;
import ru.fentetec.platform.hibernate.type.CustomVarcharJdbcType;

public class Oracle10gCustomDialect extends OracleDialect {
	
	private static final String LOCK_FORUPDATETIME = "lock.forupdate.time";
	private static int TYPE_TIMESTAMP_WITH_TIMEZONE = -101;
	private static int TYPE_TIMESTAMP_WITH_LOCAL_TIMEZONE = -102;
	private static int TYPE_BINARY_FLOAT = 100;
	private static int TYPE_BINARY_DOUBLE = 101;
	/**
	 * Shared by all dialect instances and threads: null means NOWAIT, and a positive value means
	 * WAIT for that many seconds.
	 */
	private static Integer forUpdateNum = null;

	/**
	 * Markers rewritten by transformSelectString: the alias marker is removed, and the minus
	 * marker becomes the minus keyword.
	 */
	private static final String ALIAS_PLACEHOLDER = "/*___AS___*/";
	private static final String MINUS_PLACEHOLDER = "/*___MINUS___*/";
	private static final String MINUS_KEYWORD = "minus";

	@Override
	public void contributeTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
		super.contributeTypes(typeContributions, serviceRegistry);

		final JdbcTypeRegistry jdbcTypeRegistry = typeContributions.getTypeConfiguration().getJdbcTypeRegistry();

		// CHAR, VARCHAR and ROWID all map to the same custom varchar descriptor.
		jdbcTypeRegistry.addDescriptor(Types.CHAR, CustomVarcharJdbcType.INSTANCE);

		jdbcTypeRegistry.addDescriptor( Types.VARCHAR, CustomVarcharJdbcType.INSTANCE );

		jdbcTypeRegistry.addDescriptor(Types.BOOLEAN, CustomBooleanJdbcType.INSTANCE);
		jdbcTypeRegistry.addDescriptor(Types.ROWID, CustomVarcharJdbcType.INSTANCE);

		typeContributions.contributeJdbcType(new OracleArrayJdbcType("", ObjectJdbcType.INSTANCE));

		jdbcTypeRegistry.addDescriptor(Types.CLOB, ClobTypeCustomDescriptor.INSTANCE);
		jdbcTypeRegistry.addDescriptor(Types.BLOB, BlobTypeCustomDescriptor.INSTANCE);
	}

	@Override
	public JdbcType resolveSqlTypeDescriptor(String columnTypeName, int jdbcTypeCode, int precision, int scale, JdbcTypeRegistry jdbcTypeRegistry) {

		// Integral numbers with a scale of 0 or below, such as NUMBER(10), resolve to the
		// registry's NUMERIC descriptor; other codes and scales go to OracleDialect.
		if (jdbcTypeCode == Types.NUMERIC && scale <= 0) {
			return jdbcTypeRegistry.getDescriptor(Types.NUMERIC);
		}

		return super.resolveSqlTypeDescriptor(columnTypeName, jdbcTypeCode, precision, scale, jdbcTypeRegistry);
	}

	public Oracle10gCustomDialect() {
		super(DatabaseVersion.make(10));
		
		// The setting is read at each construction. When it is missing, empty or not an integer
		// (for example "abc", whose NumberFormatException is swallowed), the previous static value
		// stays.
		SettingService setting = ServiceUtils.lookup(SettingService.class);
		String s = setting.getContainerSetting(LOCK_FORUPDATETIME);
		try {
			if(s != null && !s.isEmpty()) {
				setForUpdateNum(Integer.parseInt(s));
			}
		} catch (Exception e) {
		}
	}
	
	private String getUpdateNumString() {
		
		// A null value gives "nowait"; 5 gives "wait 5".
		if(forUpdateNum == null) return "nowait";
		
		return new StringBuilder("wait ").append(forUpdateNum.toString()).toString();
	}
	
	@Override
	public String getForUpdateNowaitString() {

		// For example, " for update wait 5" or " for update nowait".
		return new StringBuilder(" for update ").append(getUpdateNumString()).toString();
	}

	@Override
	public String getForUpdateNowaitString(String aliases) {

		// For example, aliases "t.id" with a wait of 5 give getForUpdateString() followed by " of
		// t.id wait 5".
		return new StringBuilder(String.valueOf(getForUpdateString())).append(" of ").
				append(aliases).append(" ").
				append(getUpdateNumString()).toString();
	}
	
	public static void setForUpdateNum(Integer forUpdateNum) {

		// Zero or a negative value clears the wait, so 0 leads to nowait while 30 leads to wait
		// 30; null also means nowait.
		if(forUpdateNum != null && forUpdateNum <= 0) {
			Oracle10gCustomDialect.forUpdateNum = null;
		} else {
			Oracle10gCustomDialect.forUpdateNum = forUpdateNum;
		}
	}
	
	public static Integer getForUpdateNum() {
		return forUpdateNum;
	}

	@Override
	public String transformSelectString(String select) {

		// replace rewrites every occurrence, so a select with two minus markers gets two minus
		// keywords.
		if(select.contains("/*___AS___*/")) {
			select = select.replace("/*___AS___*/", "");
		}

		if(select.contains("/*___MINUS___*/")) {
			select = select.replace("/*___MINUS___*/", MINUS_KEYWORD);
		}
		return select;
	}

	@Override
	public SqmMultiTableInsertStrategy getFallbackSqmInsertStrategy(
			EntityMappingType rootEntityDescriptor,
			RuntimeModelCreationContext runtimeModelCreationContext) {
		// Multi-table inserts here, and updates and deletes below, use CTE-based strategies, in
		// line with supportsNonQueryWithCTE returning true.
		return new CteInsertStrategy(rootEntityDescriptor, runtimeModelCreationContext);
	}

	@Override
	public SqmMultiTableMutationStrategy getFallbackSqmMutationStrategy(
			EntityMappingType entityDescriptor,
			RuntimeModelCreationContext runtimeModelCreationContext) {
		return new CteMutationStrategy(entityDescriptor, runtimeModelCreationContext);
	}

	@Override
	public boolean supportsNonQueryWithCTE() {
		return true;
	}

	@Override
	public boolean supportsValuesList() {
		return true;
	}
}
