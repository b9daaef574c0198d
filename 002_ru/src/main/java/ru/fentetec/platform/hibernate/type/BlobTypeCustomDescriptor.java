/*
 * Describes BLOB columns to Hibernate. It reports a fixed type code and name, binds values as a
 * length-bounded byte stream, and returns the driver's Blob to the attribute's JavaType on
 * reading. Binders and extractors are created per JavaType and capture only that JavaType and this
 * descriptor. The bytea subclass in the dialect package keeps the code and name but replaces both
 * binding and extraction.
 */
package ru.fentetec.platform.hibernate.type;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.engine.jdbc.BinaryStream;
import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.jdbc.BasicBinder;
import org.hibernate.type.descriptor.jdbc.BasicExtractor;
import org.hibernate.type.descriptor.jdbc.JdbcType;

/**
 * Класс, реализующий пользовательское описание для JDBC с типом базы данных BLOB (Oracle). Values
 * are bound as a binary stream of known length, so data of any size goes in without a temporary
 * LOB and whatever the Java side holds (byte[], Blob); values are read
 * with getBlob.
 */
public class BlobTypeCustomDescriptor implements JdbcType {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared instance. The descriptor has no fields.
	 */
	public static final BlobTypeCustomDescriptor INSTANCE = new BlobTypeCustomDescriptor();

	@Override
	public int getJdbcTypeCode() {
		// Reported as the JDBC type of the column. The bytea subclass inherits this code.
		return Types.BLOB;
	}

	@Override
	public String getFriendlyName() {
		// Name shown for this type. It is inherited unchanged by subclasses.
		return "BLOB";
	}

	@Override
	public <X> ValueBinder<X> getBinder(final JavaType<X> javaType) {
		return new BasicBinder<X>(javaType, this) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options) throws SQLException {
				// The JavaType turns byte[] or Blob values into a BinaryStream that carries both
				// the input stream and its length.
				BinaryStream stream = javaType.unwrap(value, BinaryStream.class, options);
				// This is the JDBC 4 overload with a long length, so the driver reads exactly
				// getLength bytes from the stream.
				st.setBinaryStream(index, stream.getInputStream(), stream.getLength());
			}

			@Override
			protected void doBind(CallableStatement st, X value, String name, WrapperOptions options) throws SQLException {
				BinaryStream stream = javaType.unwrap(value, BinaryStream.class, options);
				// Same stream binding for named parameters of callable statements.
				st.setBinaryStream(name, stream.getInputStream(), stream.getLength());
			}
		};
	}

	@Override
	public <X> ValueExtractor<X> getExtractor(final JavaType<X> javaType) {
		return new BasicExtractor<X>(javaType, this) {
			private static final long serialVersionUID = 1L;

			@Override
			protected X doExtract(ResultSet rs, int paramIndex, WrapperOptions options) throws SQLException {
				// The driver's Blob is passed to wrap unread. Reading its bytes, if any reading
				// happens, is done by the JavaType.
				return javaType.wrap(rs.getBlob(paramIndex), options);
			}

			@Override
			protected X doExtract(CallableStatement statement, int index, WrapperOptions options) throws SQLException {
				// OUT parameters, by index or by name, are read as Blob objects in the same way.
				return javaType.wrap(statement.getBlob(index), options);
			}

			@Override
			protected X doExtract(CallableStatement statement, String name, WrapperOptions options) throws SQLException {
				return javaType.wrap(statement.getBlob(name), options);
			}
		};
	}
}
