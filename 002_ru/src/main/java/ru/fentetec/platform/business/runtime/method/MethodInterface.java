/*
 * Abstract base for runtime method forms (operations). It holds the per-form state: the wrapped
 * method metadata, the class metadata, the object ID, the Java class object, the database type, an
 * external-control flag and a map of sub-methods. Subclasses supply the feature, grid, control and
 * result operations and create sub-methods through createSubMethod. beginSubMethod registers each
 * sub-method under a random key that later calls must pass back. prepareOperation is forwarded to
 * each registered sub-method. The static getParamName helper normalises qualifier strings.
 */
package ru.fentetec.platform.business.runtime.method;

import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodFeature;
import ru.fentetec.platform.core.dao.DatabaseType;

/**
 * Базовый объект для рантайм форм (методов)
 */
public abstract class MethodInterface implements IMethod
{
    /**
     * A fixed serial version lets serialized instances of this class and its subclasses be read
     * back while the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public static final String SET_ZERO = "0";
    public static final String SET_ONE = "1";
    public static final String SET_FOUR = "4";

    /**
     * Флаги для работы с именами
     */
    public static final String CONTROL_VAR = "%VAR%.";
    /**
     * Each control prefix ends with a dot, so getParamName strips the marker together with its
     * separator and leaves the bare qualifier.
     */
    public static final String CONTROL_PAR = "%PARAM%.";
    public static final String CONTROL_THIS = "%THIS%.";
    public static final String CONTROL_SYSTEM = "%SYSTEM%.";

    /**
     * Префиксы для параметров и переменных
     */
    public static final String VAR_PREFIX = "V_";
    public static final String PARAM_PREFIX = "P_";
    public static final String PARAM_PREFIX2 = "P#";

    /**
     * Параметр для возврата результата
     */
    public static final String PARAM_RESULT = "RESULT";

    /**
     * Текущий мета-объект
     */
    private MetaMethodWrapper method = null;

    /**
     * Текущий объект (класс)
     */
    private MetaClass cls = null;

    /**
     * ID-объекта
     */
    private String objectId = null;

    /**
     * Возвращает ID текущего класса
     * @return ID класса
     */
    @Override
    public abstract String getCurrentClassId();

    @Override
    public abstract void setFeatureValue(MetaMethodFeature feature, Integer index, String qual, Object value) throws Exception;

    @Override
    public abstract Object getFeatureValue(MetaMethodFeature feature, Integer index, String qual) throws Exception;

    @Override
    public abstract String getArgByQualString(String qual) throws Exception;

    @Override
    public abstract Object getResultAsObject();

    public abstract void setGridCommandColumnValue(String qual, Integer index, String value) throws Exception;

    public abstract void setGridCommandRowAppend(String qual, Integer index) throws Exception;

    @Deprecated
    public abstract void setGridCommandColumnAppend(String qual, Integer index) throws Exception;

    public abstract void setGridCommandRowDelete(String qual, Integer index, Integer countRow) throws Exception;

    @Deprecated
    public abstract void setGridCommandColumnDelete(String qual, Integer index, Integer countColumn) throws Exception;

    public abstract void setGridCommandRowInsert(String qual, Integer index, Integer countRow) throws Exception;

    @Deprecated
    public abstract void setGridCommandColumnInsert(String qual, Integer index, Integer countColumn) throws Exception;

    public abstract void setGridCommandRowMove(String qual, Integer indexFrom, Integer indexTo) throws Exception;

    @Deprecated
    public abstract void setGridCommandColumnMove(String qual, Integer indexFrom, Integer indexTo) throws Exception;

    public abstract void setControlValueByQual(String qual, String value) throws Exception;

    /**
     * Установить бланк операции
     * @param metaMethod
     */
    public void setMethod(MetaMethod metaMethod)
    {
        // A new wrapper is always created here, whereas setMethodId keeps the existing wrapper
        // when the ID matches.
        method = new MetaMethodWrapper(metaMethod);
    }

    @Override
    public String getMethodId()
    {
        // Returns null until setMethod or setMethodId has been called.
        return method == null ? null : method.getId();
    }

    /**
     * Установить бланк операции по его ID
     * @param metaMethodId
     */
    public void setMethodId(String metaMethodId)
    {
        // The lookup goes through the shared metamodel access; an unknown ID fails with a
        // RuntimeException and leaves the current method untouched.
        MetaMethod metaMethod = MetamodelDataAccess.getInstance().getMethodById(metaMethodId);
        if (metaMethod == null) {
            throw new RuntimeException("Операция не найдена (ID=" + metaMethodId + ")");
        }

        // The wrapper is rebuilt only when the ID changes, so repeated calls with the same ID keep
        // the same wrapper instance and whatever state it carries.
        if (this.method == null || !this.method.getId().equals(metaMethod.getId())) {
            this.method = new MetaMethodWrapper(metaMethod);
        }
    }

    /**
     * Установить значение ID-объекта
     * @param objectId - значение
     */
    protected void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    /**
     * Получить значение ID-объекта (если значение не установлено, то возвращается null)
     * @return значение
     */
    protected String getObjectId()
    {
        return objectId;
    }

    /**
     * Получить значение ID-объекта (если значение не установлено, то берется из объекта)
     * @return значение
     */
    @Override
    public String getExactObjectId()
    {
        // The value is derived lazily from the class object and cached. An empty or null result is
        // recomputed on the next call, while a non-empty one sticks even if setClassObj later
        // changes the object.
        if (objectId == null || objectId.length() == 0) {
            objectId = MethodUtils.valueToString(MethodUtils.getValueFromObject(getClassObj()));
        }

        return objectId;
    }

    /**
     * Получить ID-класса
     * @return значение
     */
    public String getClassId()
    {
        // Returns null while no class metadata has been set through setMetaClass.
        return this.cls == null ? null : cls.getId();
    }

    /**
     * Установить мета-данные класса
     * @param metaClass
     */
    public void setMetaClass(MetaClass metaClass)
    {
        this.cls = metaClass;
    }

    /**
     * Получить мета-данные класса
     * @return мета-данные класса
     */
    public MetaClass getMetaClass()
    {
        return this.cls;
    }

    /**
     * Получить мета-данные метода (бланка операции)
     * @return объект
     */
    @Override
    public MetaMethodWrapper getMethod()
    {
        return this.method;
    }

    /**
     * Only stored and returned here; the caller decides which database type the form runs against.
     */
    private DatabaseType dbType;

    @Override
    public void setDatabaseType(DatabaseType type)
    {
        this.dbType = type;
    }

    @Override
    public DatabaseType getDatabaseType()
    {
        return dbType;
    }
    
    /**
     * Keys are generated by beginSubMethod and are unique within this instance; the map is
     * iterated by prepareOperation.
     */
    private Map<String, ISubMethod> subMethods = new HashMap<String, ISubMethod>();


    @Override
    public String beginSubMethod(String subMethodId) throws RuntimeException {
        // The sub-method is created before a key is reserved, so if creation throws, the map is
        // left unchanged.
        ISubMethod subMethod = createSubMethod(subMethodId);
        String subMethodKey = null;
        SessionContext context = SessionContext.get();
        do
        {
            // Random IDs are drawn again until one is not already in the map, which rules out
            // overwriting a live sub-method.
            subMethodKey = context.generateRandomId();
        } while (subMethods.containsKey(subMethodKey));
        subMethods.put(subMethodKey, subMethod);
        return subMethodKey;
    }

    protected abstract ISubMethod createSubMethod(String subMethodId) throws RuntimeException;


    @Override
    public void endSubMethod(String subMethodKey) throws IllegalArgumentException {
        // An unknown key fails before removal, so ending the same sub-method twice throws on the
        // second call.
        checkSubMethod(subMethodKey);
        subMethods.remove(subMethodKey);
    }


    private void checkSubMethod(String subMethodKey) throws IllegalArgumentException {
        if (!subMethods.containsKey(subMethodKey)) {
            throw new IllegalArgumentException("Подоперация не найдена (key = " + subMethodKey + ")");
        }
    }

    @Override
    public ISubMethod getSubMethod(String subMethodKey) throws IllegalArgumentException {
        // The existence check makes an unknown key throw instead of returning null from the map.
        checkSubMethod(subMethodKey);
        return subMethods.get(subMethodKey);
    }

    /**
     * Признак внешнего контроля формы.
     */
    private boolean externalControl = false;

    @Override
    public void setExternalControl(boolean external)
    {
        this.externalControl = external;
    }

    public boolean isExternalControl()
    {
        return this.externalControl;
    }

    /**
     * Получение корректного имени параметра
     * @param qual квалификатор параметра
     * @param full признак возврата полного имени (иначе - до первой точки)
     * @return имя параметра
     */
    public static final String getParamName(String qual, Boolean full) {
        // Upper-casing first makes prefix matching case-insensitive and also upper-cases the
        // returned name. A null qual or a null full throws a NullPointerException.
        qual = qual.toUpperCase();
        // Убрать контроль (PARAM)
        if (qual.startsWith(CONTROL_PAR)) {
            // At most one control prefix is removed because of the else-if chain. For example,
            // "%param%.Doc.Name" becomes "DOC.NAME", which is returned whole when full is true and
            // as "DOC" otherwise.
            qual = qual.substring(CONTROL_PAR.length());
        }
        // Убрать контроль (VAR)
        else if (qual.startsWith(CONTROL_VAR)) {
            qual = qual.substring(CONTROL_VAR.length());
        }
        // Убрать контроль (THIS)
        else if (qual.startsWith(CONTROL_THIS)) {
            qual = qual.substring(CONTROL_THIS.length());
        }
        // Убрать контроль (SYSTEM)
        else if (qual.startsWith(CONTROL_SYSTEM)) {
            qual = qual.substring(CONTROL_SYSTEM.length());
        }
        // In short mode, the text up to the first dot is returned. A qualifier without a dot is
        // returned whole.
        if (!full) {
            int pos = qual.indexOf('.');
            if (pos != -1) {
                return qual.substring(0, pos);
            }
        }
        return qual;
    }

    public static final String getParamName(String qual) {
        // Defaults to the short form, that is, the name up to the first dot.
        return getParamName(qual, false);
    }

    @Override
    public abstract void insureClearLocks();

    // Java-объект класса
    private Object classObj = null;

    /**
     * Установить Java-объект класса
     * @param value - объект класса
     */
    public void setClassObj(Object value)
    {
        // Setting a new object does not clear a cached objectId, so getExactObjectId keeps
        // returning the earlier value once it is non-empty.
        classObj = value;
    }

    /**
     * Получить Java-объект класса
     * @return значение
     */
    public Object getClassObj()
    {
        return classObj;
    }

    @Override
    public String toString()
    {
        // This placeholder is returned while no method metadata is set.
        String res = "инфо о форме";

        if (method != null) {
            // Produces "type ownerId.shortName", with the literal "null" in place of the owner ID
            // when the method has no owner class.
            res = method.getMethodType() + " " + ((method.getOwnerClass() != null) ? method.getOwnerClass().getId() : "null") + "."
                    + method.getShortName();
        }

        return res;
    }
    
    @Override
    public void prepareOperation(){
        // The call is forwarded to every registered sub-method in HashMap iteration order, which
        // is not specified; with no sub-methods this does nothing.
        for(ISubMethod subMethod: subMethods.values()){
            subMethod.prepareOperation();
        }        
    }

    protected abstract void prepareOperationInternal();
}
