package org.hibernate.type;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.java.ObjectJavaType;
import org.hibernate.type.descriptor.jdbc.BasicBinder;
import org.hibernate.type.descriptor.jdbc.ObjectNullResolvingJdbcType;

/**
 * The type of a bare null in PostgreSQL queries, registered by PostgreSQL82CustomDialect under
 * the key "null". A null is bound as Types.OTHER, which the PostgreSQL driver sends untyped so
 * that the server infers the type from where the parameter stands; a value is bound with
 * setObject.
 */
public class NullTypePg extends NullType {

	private static final long serialVersionUID = 1L;

	private static final ObjectNullResolvingJdbcType UNTYPED_NULL = new ObjectNullResolvingJdbcType(Types.JAVA_OBJECT) {
		private static final long serialVersionUID = 1L;

		@Override
		public <X> ValueBinder<X> getBinder(final JavaType<X> javaType) {
			return new BasicBinder<X>(javaType, this) {
				private static final long serialVersionUID = 1L;

				@Override
				protected void doBindNull(PreparedStatement st, int index, WrapperOptions options) throws SQLException {
					// Types.OTHER is used rather than a concrete type so that the server infers
					// the parameter type from where it stands. A concrete type would fix it
					// regardless of context.
					st.setNull(index, Types.OTHER);
				}

				@Override
				protected void doBindNull(CallableStatement st, String name, WrapperOptions options) throws SQLException {
					// Named-parameter form for callable statements; it keeps the same untyped-null
					// rule as the positional one.
					st.setNull(name, Types.OTHER);
				}

				@Override
				protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options) throws SQLException {
					// Non-null values go through setObject, so the driver chooses the SQL type
					// from the value's Java class.
					st.setObject(index, value);
				}

				@Override
				protected void doBind(CallableStatement st, X value, String name, WrapperOptions options) throws SQLException {
					st.setObject(name, value);
				}
			};
		}
	};

	/**
	 * Shared instance, for registration under the key "null".
	 */
	public static final NullTypePg INSTANCE = new NullTypePg();

	public NullTypePg() {
		super(UNTYPED_NULL, ObjectJavaType.INSTANCE);
	}
}
