package ru.fentetec.platform.securityadmin.dao;

/**
 * Base of the security administration components that work through the user administration and
 * metadata DAOs. Both are set from outside (SecurityadminAdapter) before the first call.
 */
public abstract class AbstractDao implements IDao {

    private IUadmDao uadmDao;
    private IMetadataDao metadataDao;

    @Override
    public IUadmDao getUadmDao() {
        // Null until setUadmDao is called. Nothing here checks it.
        return uadmDao;
    }

    public void setUadmDao(IUadmDao uadmDao) {
        this.uadmDao = uadmDao;
    }

    @Override
    public IMetadataDao getMetadataDao() {
        return metadataDao;
    }

    public void setMetadataDao(IMetadataDao metadataDao) {
        this.metadataDao = metadataDao;
    }
}
