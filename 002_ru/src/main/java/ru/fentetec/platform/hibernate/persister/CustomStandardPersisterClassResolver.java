package ru.fentetec.platform.hibernate.persister;

import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.persister.internal.StandardPersisterClassResolver;

/**
 * Класс, реализующий создание экземпляров классов пресистенера.
 */
public class CustomStandardPersisterClassResolver extends StandardPersisterClassResolver {

	private static final long serialVersionUID = 1L;

	/**
	 * Hands Hibernate the single-table persister for single-table entity mappings (the load
	 * listener and the dirty-column check rely on it); every other mapping strategy keeps the
	 * standard resolver's choice.
	 */
	@Override
	public Class<? extends EntityPersister> singleTableEntityPersister() {
		return SingleTableEntityPersister.class;
	}

}
