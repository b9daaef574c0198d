/*
 * Common contract for methods and sub-methods. It covers method, class and object ids, reading and
 * writing features (optionally by grid row and column), argument lookup by qualifier, lock cleanup
 * and database type.
 */
package ru.fentetec.platform.business.runtime.method;

import java.io.Serializable;

import ru.fentetec.platform.core.container.OperationAware;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodFeature;
import ru.fentetec.platform.core.dao.DatabaseType;

public interface IBaseMethod extends OperationAware, Serializable {
    MetaMethodWrapper getMethod();
    
    String getMethodId();
    String getCurrentClassId();
    String getExactObjectId();
    
    void setFeatureValue(MetaMethodFeature feature, Integer gridRow, String gridCol, Object value) throws Exception;
    /**
     * Defaults to null, so only implementations that override it give a name.
     */
    default Object getFeatureName () throws Exception { return null; }
    
    void setFeatureValue2(MetaMethodFeature feature, Integer gridRow, String gridCol, Object value) throws Exception;
    Object getFeatureValue(MetaMethodFeature feature, Integer gridRow, String gridCol) throws Exception;
    default Object getFeatureName (MetaMethodFeature feature, Integer gridRow, String gridCol) throws Exception { return null; }

    String getArgByQualString(String qualifier) throws Exception;

    Object getResultAsObject();

    Object getBindingValue(Object bindingMetaObject, String className, String qualifier, String parentId);

    void setExternalControl(boolean flag);

    void insureClearLocks();

    DatabaseType getDatabaseType();
    void setDatabaseType(DatabaseType databaseType);

    /**
     * Defaults to false, so only implementations that override it report being a proxy.
     */
    default boolean isProxy() { return false; }
}
