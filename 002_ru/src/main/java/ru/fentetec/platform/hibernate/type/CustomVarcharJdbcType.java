/*
 * A VARCHAR descriptor whose recommended Java type is always String, whatever length or scale the
 * column declares. INSTANCE gives one shared descriptor for registration.
 */
package ru.fentetec.platform.hibernate.type;

import org.hibernate.type.descriptor.java.BasicJavaType;
import org.hibernate.type.descriptor.jdbc.VarcharJdbcType;
import org.hibernate.type.spi.TypeConfiguration;

/**
 * Класс, реализующий пользовательское описание для JDBC с типом базы данных VARCHAR.
 */
public class CustomVarcharJdbcType extends VarcharJdbcType {

	private static final long serialVersionUID = 2266851987550645792L;

	public static final CustomVarcharJdbcType INSTANCE = new CustomVarcharJdbcType();

	@SuppressWarnings("unchecked")
	@Override
	public <T> BasicJavaType<T> getJdbcRecommendedJavaTypeMapping(Integer length, Integer scale, TypeConfiguration typeConfiguration) {
		// The cast is unchecked: callers get the String descriptor and must treat T as String.
		return (BasicJavaType<T>) typeConfiguration.getJavaTypeRegistry().getDescriptor(String.class);
	}

}
