package ru.fentetec.platform.hibernate.type;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.engine.jdbc.CharacterStream;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.jdbc.BasicBinder;
import org.hibernate.type.descriptor.jdbc.ClobJdbcType;

/**
 * Класс, реализующий пользовательское описание для JDBC с типом базы данных CLOB (Oracle). Values
 * are bound as a character stream of known length, so text of any size goes in without a
 * temporary LOB and whatever the Java side holds (String, Clob, char[]); values are read through
 * the standard CLOB extractor.
 */
public class ClobTypeCustomDescriptor extends ClobJdbcType {

	private static final long serialVersionUID = 1L;

	public static final ClobTypeCustomDescriptor INSTANCE = new ClobTypeCustomDescriptor();

	@Override
	protected <X> BasicBinder<X> getClobBinder(final JavaType<X> javaType) {
		// Overriding getClobBinder changes only the binder the parent hands out for CLOB binding;
		// extraction is untouched.
		return new BasicBinder<X>(javaType, this) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options) throws SQLException {
				CharacterStream stream = javaType.unwrap(value, CharacterStream.class, options);
				// The length is counted in characters. The reader is consumed when the statement
				// runs, so each bind unwraps a fresh stream.
				st.setCharacterStream(index, stream.asReader(), stream.getLength());
			}

			@Override
			protected void doBind(CallableStatement st, X value, String name, WrapperOptions options) throws SQLException {
				CharacterStream stream = javaType.unwrap(value, CharacterStream.class, options);
				st.setCharacterStream(name, stream.asReader(), stream.getLength());
			}
		};
	}
}
