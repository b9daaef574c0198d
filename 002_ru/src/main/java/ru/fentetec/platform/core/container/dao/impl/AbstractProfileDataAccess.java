/*
 * Reads and writes Resource records through a DAO taken from the supplier on each call, so the
 * caller decides which DAO is current at that moment. Resources are found by profile and name,
 * either as a key pair or as a profile plus an optional LIKE filter on the name.
 */
package ru.fentetec.platform.core.container.dao.impl;

import java.util.List;
import java.util.function.Supplier;

import ru.fentetec.platform.core.container.dao.DAOUtils;
import ru.fentetec.platform.core.container.dao.ProfileDataAccess;
import ru.fentetec.platform.core.container.orm.Resource;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.hibernate.Query;

public class AbstractProfileDataAccess implements ProfileDataAccess {
    private Supplier<DAO> daoSupplier;

    protected AbstractProfileDataAccess(Supplier<DAO> daoSupplier) {
        this.daoSupplier = daoSupplier;
    }

    protected DAO getDAO() {
        return daoSupplier.get();
    }

    @Override
    public Resource getResource(String profile, String name) {
        Resource resource = new Resource();
        resource.setProfile(profile);
        resource.setName(name);
        // The identifier is a Resource that holds only profile and name, so the lookup key is that
        // pair.
        return DAOUtils.getById(getDAO(), Resource.class, resource);
    }

    @Override
    public List<Resource> getResources(String profile, String nameLikeFilter) {
        String sql = "select r from ru.fentetec.platform.core.container.orm.Resource r where r.profile = :PROFILE";
        // A null filter returns every resource of the profile. The same null check guards the
        // binding below, so the bound parameters always match the query text; e.g. a filter of
        // 'INV%' adds the like clause and binds NAME_FILTER.
        if (nameLikeFilter != null) {
            sql += " and r.name like :NAME_FILTER";
        }
        Query query = getDAO().createQuery(sql);
        query.setString("PROFILE", profile);
        if (nameLikeFilter != null) {
            query.setString("NAME_FILTER", nameLikeFilter);
        }
        // Only this lookup is marked cacheable, so repeated reads with the same profile and filter
        // may be served from the query cache.
        return query.setCacheable(true).list();
    }

    @Override
    public void save(Resource metaModel) {
        getDAO().save(metaModel);
    }

    @Override
    public void delete(Resource metaModel) {
        getDAO().delete(metaModel);
    }

}
