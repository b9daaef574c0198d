package ru.fentetec.platform.hibernate.type;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.jdbc.BasicBinder;
import org.hibernate.type.descriptor.jdbc.BasicExtractor;
import org.hibernate.type.descriptor.jdbc.BooleanJdbcType;

/**
 * Класс, реализующий пользовательское описание для JDBC логического типа: the platform keeps
 * logical values in CHAR(1) columns as '1' (true) and '0' (false), so they are bound and read as
 * strings. Null stays null (bound as a CHAR null). Reading also accepts the 't'/'f' and
 * 'true'/'false' texts of a real boolean column; any other text is an error rather than a guess.
 */
public class CustomBooleanJdbcType extends BooleanJdbcType {

	private static final long serialVersionUID = 1L;

	public static final CustomBooleanJdbcType INSTANCE = new CustomBooleanJdbcType();

	/**
	 * These exact strings are written. Reading matches them exactly after trimming, while the
	 * other accepted spellings are matched ignoring case.
	 */
	public static final String TRUE_VALUE = "1";
	public static final String FALSE_VALUE = "0";

	/**
	 * "1" or "0" for a value, null for null.
	 */
	public static String toDatabaseValue(Boolean value) {
		if (value == null) {
			return null;
		}
		return value ? TRUE_VALUE : FALSE_VALUE;
	}

	/**
	 * The logical value of a column text; null for null.
	 */
	public static Boolean fromDatabaseValue(String value) {
		if (value == null) {
			return null;
		}
		// Trimming lets blank-padded CHAR values such as "1 " from a wider column read correctly;
		// an empty or blank text still ends in the exception below.
		String text = value.trim();
		if (TRUE_VALUE.equals(text) || "t".equalsIgnoreCase(text) || "true".equalsIgnoreCase(text)) {
			return Boolean.TRUE;
		}
		if (FALSE_VALUE.equals(text) || "f".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
			return Boolean.FALSE;
		}
		// The message quotes the untrimmed text, so any padding stays visible.
		throw new HibernateException("Not a logical value: '" + value + "'");
	}

	@Override
	public <X> ValueBinder<X> getBinder(final JavaType<X> javaType) {
		return new BasicBinder<X>(javaType, this) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options) throws SQLException {
				// A null Boolean would map to null here, but BasicBinder sends nulls to
				// doBindNull, which types them as CHAR.
				st.setString(index, toDatabaseValue(javaType.unwrap(value, Boolean.class, options)));
			}

			@Override
			protected void doBind(CallableStatement st, X value, String name, WrapperOptions options) throws SQLException {
				st.setString(name, toDatabaseValue(javaType.unwrap(value, Boolean.class, options)));
			}

			@Override
			protected void doBindNull(PreparedStatement st, int index, WrapperOptions options) throws SQLException {
				// CHAR matches the column type rather than the BOOLEAN code inherited from
				// BooleanJdbcType.
				st.setNull(index, Types.CHAR);
			}

			@Override
			protected void doBindNull(CallableStatement st, String name, WrapperOptions options) throws SQLException {
				st.setNull(name, Types.CHAR);
			}
		};
	}

	@Override
	public <X> ValueExtractor<X> getExtractor(final JavaType<X> javaType) {
		return new BasicExtractor<X>(javaType, this) {
			private static final long serialVersionUID = 1L;

			@Override
			protected X doExtract(ResultSet rs, int paramIndex, WrapperOptions options) throws SQLException {
				// Reading as text works both for CHAR(1) columns and for real boolean columns,
				// whose string forms the parser also accepts.
				return javaType.wrap(fromDatabaseValue(rs.getString(paramIndex)), options);
			}

			@Override
			protected X doExtract(CallableStatement statement, int index, WrapperOptions options) throws SQLException {
				return javaType.wrap(fromDatabaseValue(statement.getString(index)), options);
			}

			@Override
			protected X doExtract(CallableStatement statement, String name, WrapperOptions options) throws SQLException {
				return javaType.wrap(fromDatabaseValue(statement.getString(name)), options);
			}
		};
	}
}
