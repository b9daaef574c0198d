/*
 * Reference whose external id is a composite key, loading its entity through the DAO with that key
 * object as given.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.hibernate.SpecialEntity;

public abstract class RefWithCompositeId<
		EXT extends IExtId<EXT, INT>,
		INT extends IIntId<EXT, INT>> extends InstanceRef<EXT, INT> {

	protected RefWithCompositeId(ArchiveCondition archiveCondition) {
		super(archiveCondition);
	}

	protected RefWithCompositeId(EXT id, ArchiveCondition archiveCondition) {
		super(id, archiveCondition);
	}

	/**
	 * Loads the referenced instance through getDAO().getInstance, passing the composite id
	 * together with the requested classes.
	 */
	@Override
	protected <I extends SpecialEntity> I get$Instance(Class<I> clasz, Class<? extends I> entityClass, boolean exactly) {
        return getDAO().getInstance(clasz, entityClass, id, exactly);
	}
}
