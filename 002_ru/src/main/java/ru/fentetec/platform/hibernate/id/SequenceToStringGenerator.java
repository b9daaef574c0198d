/*
 * Takes each identifier from Hibernate's sequence-style generator and returns it as its String
 * form, so 42 becomes "42".
 */
package ru.fentetec.platform.hibernate.id;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.enhanced.SequenceStyleGenerator;

public class SequenceToStringGenerator extends SequenceStyleGenerator {

	@Override
	public Object generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
		return String.valueOf(super.generate(session, object));
	}
}
