/*
 * Loads, saves and deletes Resource records by profile and method name, through one implementation
 * that ServiceUtils.lookup resolves when the interface is initialized.
 */
package ru.fentetec.platform.core.container.dao;

import java.util.List;

import ru.fentetec.platform.core.container.orm.Resource;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public interface ProfileDataAccess {

    ProfileDataAccess INSTANCE = ServiceUtils.lookup(ProfileDataAccess.class);

    static ProfileDataAccess getInstance() {
        return INSTANCE;
    }

    Resource getResource(String methodName, String profile);

    List<Resource> getResources(String profile, String methodName);

    /**
     * Passes null as the method name, so how a null name is handled is left to the implementation.
     */
    default List<Resource> getResources(String profile) {
        return getResources(profile, null);
    }

    void save(Resource resource);

    void delete(Resource resource);

}
