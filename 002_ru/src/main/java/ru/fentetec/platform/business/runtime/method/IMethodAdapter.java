/*
 * Full adapter contract: initialization with method, object and class, then control values,
 * arguments, message and info texts, locking, validation, execution and result. MethodChecker
 * reads getMethod, getClassId, getExactObjectId, getMethodId and isReadOnly from an adapter and
 * calls its checkMethodPriority during the checks. MethodFactoryService supplies MethodAdapter
 * instances for this contract.
 */
package ru.fentetec.platform.business.runtime.method;

import java.util.Collection;
import java.util.Set;
import java.util.SortedMap;

import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodParameter;

public interface IMethodAdapter extends IMethod {

    String INFO_OK = "OK";
    String INFO_CANCEL = "CANCEL";
    String INFO_NEXT = "NEXT";

    String VALIDATE = "VALIDATE";
    String EXECUTE = "EXECUTE";
    /**
     * Underscore-prefixed forms of the EXECUTE and VALIDATE names above.
     */
    String METHOD_EXECUTE = "_EXECUTE";
    String METHOD_VALIDATE = "_VALIDATE";
    String CLASS_PREFIX_PLAYER = "$$$_";

    /**
     * Date-time pattern of day, month, four-digit year, then 24-hour time to the second, separated
     * by slashes and colons.
     */
    String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

    void init(MetaMethod method, String exactObjectId, String classId, boolean readOnly, boolean init) throws Exception;
    /**
     * Same as the overload above, plus lockClassId, a separate class id for locking that
     * setLockObjectClassId can also set.
     */
    void init(MetaMethod method, String exactObjectId, String classId, String lockClassId, boolean readOnly, boolean init) throws Exception;

    void setObjectId(String exactObjectId);

    /**
     * Изменение идентификатора класса.
     */
    void setClassId(String classId) throws Exception;
    String getClassId();

    void setReadOnly(boolean readOnly);
    /**
     * MethodChecker passes this flag to the security package when deciding whether a data-changing
     * method may run.
     */
    boolean isReadOnly();
    
    void setDebugLevel(String level);

    void setCalledFromAnotherMethod(Boolean value);
    void setLockObjectClassId(String lockClassId);
    void refreshInterfacePackage() throws Exception;

    /**
     * Обновление значений контролов
     */
    void setChangedControlsValues(Collection<ControlChange> controlChanges) throws Exception;

    /*
     * Множество значений всех контролов.
     */
    Set<ControlChange> getAllControlsValues();

    /**
     *  Значения контролов, упорядоченные по возрастанию position.
     */
    SortedMap<Integer, ControlChange> getControlsValuesSortedByPos();

    /**
     * Получаем все изменённые значения контролов
     */
    Set<ControlChange> getChangedControlsValues() throws Exception;

    void updateChangedControlsValues(boolean updateChanged) throws Exception;

    //Установка значения одного контрола
    void setControlValue(MetaMethodControl control, String value) throws Exception;

    void setArgByMethodParameter(MetaMethodParameter arg, Object value);

    void setArgByPosition(int pos, Object value, String colType);

    void setMessage(String message);

    String getMessage();

    String getInfo();

    void setInfo(String info);

    String getStringValueFromObject(Object value);

    Object getRemoteObject(Class<?> remoteInterface, String value);

    void setDoLock(boolean doLockOnDBLevel);

    void validate() throws Exception;

    void execute() throws Exception;

    String getResult();

    boolean isInited();
    
    String getLockObjectClassId();

    void changeObject(String exactObjectId) throws Exception;

    /**
     * MethodChecker.check calls this between the belong-group check and the read-only check.
     */
    void checkMethodPriority();

    void setMethod(MetaMethod method);
}
