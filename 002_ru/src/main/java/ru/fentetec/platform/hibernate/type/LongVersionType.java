package ru.fentetec.platform.hibernate.type;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.java.LongJavaType;
import org.hibernate.type.descriptor.jdbc.BigIntJdbcType;

/**
 * Тип версионного столбца (su): значение Long, хранимое как BIGINT. Регистрируется typedef
 * "long_version" держателя sessionFactory; LongJavaType даёт ему начальное и следующее значение версии.
 */
public class LongVersionType extends AbstractSingleColumnStandardBasicType<Long> {

	private static final long serialVersionUID = 1L;

	public LongVersionType() {
		// The value is a Java Long and the column is a JDBC BIGINT.
		super(BigIntJdbcType.INSTANCE, LongJavaType.INSTANCE);
	}

	@Override
	public String getName() {
		// Must equal the typedef name "long_version" that mappings use, or lookups of the type by
		// that name fail.
		return "long_version";
	}
}
