/*
 * Base for business method packages, holding a running flag and proxy type label. It fills fields
 * marked with IdentifierSelect from SQL queries and writes start and finish log entries according
 * to the method's COMPILER property. Both the field filling and the logging find the method's
 * metadata through getMetaMethod. Field filling walks the class chain and runs each query through
 * a String or Long QueryResults helper. Logging reads its level once per instance, under a lock on
 * the concrete class.
 */
package ru.fentetec.platform.business.runtime.method;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.fentetec.platform.business.runtime.annotation.IdentifierSelect;
import ru.fentetec.platform.business.runtime.core.method;
import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.util.QueryHelper;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.hibernate.ScrollableResults;
import ru.fentetec.platform.hibernate.StandardBasicTypes;
import ru.fentetec.platform.hibernate.exception.HibernateException;
import ru.fentetec.platform.hibernate.exception.HibernateExceptionHandleService;

public abstract class BusinessPackage extends ru.fentetec.platform.core.runtime.type.Package implements Serializable 
{

	private static final long serialVersionUID = 1L;
	
    /**
     * Log level taken from the first character of the COMPILER property; 0 writes nothing, and it
     * stays 0 until the metadata is found.
     */
    private byte methodLogProperty = 0;
    private String methodId = "";
    /**
     * Set only when metadata was found, so a missing MetaMethod makes every later log call try to
     * read it again.
     */
    private boolean isLogPropertySet = false;

    private String proxyType;

    /**
     * Container setting key; when enabled, a substituting query that returns no row yields the
     * helper's default of -1 instead of throwing no_data_found.
     */
    public final static String DISABLE_NO_DATA_FOUND = "method.calculate.expressions.disable-no-data-found";

    //признак того, что расчет запущен
    private boolean running = false;

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    /**
     * Runs an IdentifierSelect query and converts its ID column; each subclass supplies the
     * conversion, the scalar type and the default for an empty result.
     */
    private abstract static class QueryResults<T>
    {

        /**
         * A null or empty query throws no_data_found. With substitute, a missing row throws
         * no_data_found or gives the default when the setting is on, and a RuntimeException goes
         * to the handler with too_many_rows as the replacement for NonUniqueObjectException.
         * Without substitute, only the first scrolled row is read, and no row leaves the result
         * null.
         */
        T get(final DAO dao, final String queryString, final Class<?> cls, final boolean substitute)
        {
            T id = null;
            if (queryString != null && !queryString.isEmpty())
            {
                if (substitute)
                {
                    Object result = null;
                    try
                    {
                        result = QueryHelper
                                .uniqueResult(dao.createSQLQuery(queryString).addSynchronizedEntityClass(cls)
                                        .addScalar("ID", getScalarType()).setCacheable(true).setFetchSize(2));
                        if (result == null)
                        {
                            if (!GlobalSettings.get().isContainerSettingEnabled(DISABLE_NO_DATA_FOUND))
                            {
                                throw new ru.fentetec.platform.core.packages.rtl.no_data_found();
                            }
                            else
                            {
                                id = getDefValue();
                            }
                        }
                        else
                        {
                            id = getValue(result);
                        }
                    }
                    catch (final RuntimeException e)
                    {
                        throw HibernateExceptionHandleService.handle(e,
                                HibernateException.NonUniqueObjectException,
                                () -> new ru.fentetec.platform.core.packages.rtl.too_many_rows());
                    }
                    catch (final SQLException e)
                    {
                        throw new CoreRuntimeException(e);
                    }
                }
                else
                {
                    // Declared before try so that finally can close the scroll on every path,
                    // including exceptions.
                    ScrollableResults sres = null;
                    try
                    {
                        sres = QueryHelper
                            .scroll(QueryHelper.createExtendedSQLQuery(queryString, dao).addSynchronizedEntityClass(cls)
                                .addScalar("ID", getScalarType()).setCacheable(true).setFetchSize(1));
                        if (sres.next())
                        {
                            id = getValue(sres.get()[0]);
                        }
                    }
                    catch (final RuntimeException e)
                    {
                        throw HibernateExceptionHandleService.handle(e,
                            HibernateException.HibernateException, () -> new CoreRuntimeException(e));
                    }
                    catch (final SQLException e)
                    {
                        throw new CoreRuntimeException(e);
                    }
                    finally
                    {
                        if (sres != null)
                        {
                            sres.close();
                        }
                    }
                }
                return id;
            }
            else
            {
                throw new ru.fentetec.platform.core.packages.rtl.no_data_found();
            }
        }

        abstract T getValue(final Object resultSet) throws SQLException;

        abstract T getDefValue();

        abstract StandardBasicTypes getScalarType();
    };

    /**
     * String fields take ID as a string; the default is the text -1.
     */
    private static QueryResults<String> stringQueryResults = new QueryResults<String>()
    {
        @Override
        String getValue(final Object resultSet) throws SQLException
        {
            return (String) resultSet;
        }
        StandardBasicTypes getScalarType()
        {
            return StandardBasicTypes.STRING;
        }
        String getDefValue()
        {
            return "-1";
        }
    };

    /**
     * Long fields take ID as BigDecimal and keep its long value, so 12.7 becomes 12; the default
     * is -1.
     */
    private static QueryResults<Long> longQueryResults = new QueryResults<Long>()
    {
        @Override
        Long getValue(final Object resultSet) throws SQLException
        {
            return ((BigDecimal) resultSet).longValue();
        }
        StandardBasicTypes getScalarType()
        {
            return StandardBasicTypes.BIG_DECIMAL;
        }
        Long getDefValue()
        {
            return -1L;
        }
    };

    /**
     * Scans only fields declared on clz itself; annotated fields that are not String or Long are
     * skipped. A new instance of the annotation's cls supplies the DAO, and accessibility is reset
     * in finally whatever happens.
     */
    private void calcConditionSelectedFields(final Class<?> clz) {
        for (final Field f : clz.getDeclaredFields()) {
            if (f.isAnnotationPresent(IdentifierSelect.class)) {
                final Class<?> fieldClass = f.getType();
                try {
                    f.setAccessible(true);
                    final IdentifierSelect annotation = f.getAnnotation(IdentifierSelect.class);
                    if (fieldClass == String.class) {
                        f.set(this, stringQueryResults.get(((BaseObject) annotation.cls().newInstance()).getDAO(),
                                annotation.query(), annotation.cls(), annotation.substitute()));
                    } else if (fieldClass == Long.class) {
                        f.set(this, longQueryResults.get(((BaseObject) annotation.cls().newInstance()).getDAO(),
                                annotation.query(), annotation.cls(), annotation.substitute()));
                    }
                } catch (IllegalArgumentException | IllegalAccessException | InstantiationException e) {
                    throw new CoreRuntimeException(e);
                } finally {
                    f.setAccessible(false);
                }
            }
        }
    }

    public void fillConditionSelectedFields() {

        Class<?> clz = this.getClass();
        Class<?> clzz = clz.getSuperclass();
        final List<Class<?>> clzs = new ArrayList<>();

        final MetaMethod mm = getMetaMethod();

        // United extension means the standalone extension property equals the text 0; a null
        // MetaMethod counts as not united.
        final boolean unitedExtension = mm != null && "0".equals(mm.getPropertyStr(method.standalone_extension_property.getValue()));

        // Example: with R extends E extends B extends BusinessPackage, the loop ends with clz = B,
        // so the list is [E, B] when united or [B] otherwise, and R's own fields are not filled. A
        // class that directly extends BusinessPackage skips the loop and is filled alone.
        while (clzz != BusinessPackage.class) {
            clz = clzz;
            // Reaching the top of the chain without meeting BusinessPackage returns without
            // filling anything.
            if (clz == null) {
                return;
            }
            clzz = clz.getSuperclass();
            if (unitedExtension && clzz != null && clzz.getSuperclass() == BusinessPackage.class) {
                clzs.add(clz);
            }

        }
        clzs.add(clz);
        clzs.forEach(cls -> calcConditionSelectedFields(cls));
    }

    public abstract String getClassId();
    public abstract String getShortName();

    /**
     * Locks on the concrete class object, so instances of one class read metadata one at a time;
     * the flag is checked again inside the lock.
     */
    private void setLogPropery()
    {
        synchronized (this.getClass())
        {
            if (!isLogPropertySet)
            {
                MetaMethod mm = getMetaMethod();
                if (mm != null)
                {
                    methodLogProperty = Byte.valueOf(mm.getPropertyStr("COMPILER")
                        .substring(0, 1));
                    isLogPropertySet = true;
                    methodId = mm.getId();
                }
            }
        }
    }

    public void markNoProxy()
    {
    }

    public void markExecValidExt()
    {
    }

    /**
     * Writes START for any level above 0, through rtl.writelog for levels above 2 and
     * rtl.write_log otherwise.
     */
    public void write_log_start(final Varchar2 p_topic, final Varchar2 p_text, final ru.fentetec.platform.core.runtime.type.Number p_id)
    {
        if (!isLogPropertySet)
        {
            setLogPropery();
        }
        if (methodLogProperty > 0)
        {
            if (methodLogProperty > 2)
            {
                rtl.writelog(p_topic, p_text.concat(".START"), p_id, new Varchar2(methodId));
            }
            else
            {
                rtl.write_log(p_topic, p_text.concat(".START"), p_id, new Varchar2(methodId));
            }
        }
    }

    public void write_log_finish(final Varchar2 p_topic, final Varchar2 p_text, final ru.fentetec.platform.core.runtime.type.Number p_id)
    {
        if (!isLogPropertySet)
        {
            setLogPropery();
        }
        // The subtraction is the remainder of division by 2, so FINISH is written only for even
        // levels: 1 logs start only, 2 both through write_log, 3 start only through writelog, and
        // 4 both through writelog.
        if (methodLogProperty > 0 && methodLogProperty - (methodLogProperty / 2) * 2 == 0)
        {
            if (methodLogProperty > 2)
            {
                rtl.writelog(p_topic, p_text.concat(".FINISH"), p_id, new Varchar2(methodId));
            }
            else
            {
                rtl.write_log(p_topic, p_text.concat(".FINISH"), p_id, new Varchar2(methodId));
            }
        }
    }

    /**
     * Tries the short name with the class id first, then the Java class. Any Throwable gives null,
     * so every caller must allow for null.
     */
    public MetaMethod getMetaMethod()
    {
        try
        {
            MetaMethod mm = null;
            mm = MetamodelDataAccess.getInstance().getMethodByShortName(getShortName(), getClassId());
            if (mm != null)
            {
                return mm;
            }
            mm = MetaMethod.getMethodByJavaClass(this.getClass());
            return mm;
        }
        catch (Throwable ex)
        {
            return null;
        }
    }
}
