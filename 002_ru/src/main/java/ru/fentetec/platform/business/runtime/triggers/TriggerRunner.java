/*
 * Runs before-trigger packages for one business object change and writes the values the trigger
 * changed back into the object. The constructor captures the object's identity, the caller's
 * mutable state array and per-qualifier field info with old and new values. invoke filters by the
 * BeforeTrigger annotation and, for updates, by changes in the listed attributes. invokeTrigger
 * publishes each attribute as a qual_info row through valmgr.set_quals and calls the package's
 * _EXECUTE method under a per-session running flag. setNewState then reads the rows back, pushes
 * changed ones through setters and updates state in place.
 */
package ru.fentetec.platform.business.runtime.triggers;

import static ru.fentetec.platform.core.runtime.exception.CoreRuntimeException.OTHER_EXCEPTION_ERROR_CODE;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ru.fentetec.platform.business.runtime.annotation.BeforeTrigger;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.core.valmgr.qual_info;
import ru.fentetec.platform.business.runtime.core.valmgr.qual_table;
import ru.fentetec.platform.business.runtime.method.BusinessPackage;
import ru.fentetec.platform.business.runtime.method.IMethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodFactory;
import ru.fentetec.platform.business.runtime.method.MethodUtils;
import ru.fentetec.platform.business.runtime.type.AttrsMap;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.business.runtime.type.InstanceWithStringId;
import ru.fentetec.platform.business.runtime.type.JavaName;
import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.business.runtime.type.RefWithStringId;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.dao.trigger.FieldInfo;
import ru.fentetec.platform.core.dao.trigger.TriggerService;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class TriggerRunner {

    private static final ILogger LOGGER = Logger.getLogger(TriggerRunner.class);

    private static final String ERROR_INVOKE_ATTRIBUTE_SETTER = "Error occured while invoke attribute setter: %s";
    private static final String DOT = ".";
    /**
     * Used to parse date strings coming back from the trigger; it gives the same layout as the
     * YYYY-MM-DD HH24:MI:SS pattern prop2Varchar2 writes with, so dates round-trip.
     */
    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String EXCEPTION_ID = "TRIGGER_EXCEPTION";

    /**
     * Shared by all runners and resolved once when the class loads.
     */
    private static TriggerService triggerService = ServiceUtils.lookup(TriggerService.class);

    private final BaseObject thisObj;
    private final String ownClassId;
    /**
     * The caller's array, indexed like propertyNames; setNewState overwrites slots in place, so
     * the caller sees the trigger's changes.
     */
    private final Object[] state;
    private final String[] propertyNames;

    private final String identifier;
    private final String classId;
    private final String objectClassName;
    /**
     * Keyed by qualifier; a dotted key such as A.B names an attribute held by a nested owner
     * object. Never null or empty once the constructor has returned.
     */
    private final Map<String, FieldInfo> fieldsInfo;

    /**
     * Fails fast: any lookup error or an empty field map ends in a CoreRuntimeException, so later
     * methods can rely on fieldsInfo having entries. The predicate handed to the trigger service
     * keeps only classes assignable to JavaName.
     */
    public TriggerRunner(Session session, BaseObject thisObj, String ownClassId, Object[] state, Object[] oldState, String[] propertyNames) {

        this.thisObj = thisObj;
        this.ownClassId = ownClassId;
        this.state = state;
        this.propertyNames = propertyNames;

        this.identifier = thisObj.getIdentifier().toString();
        this.classId = thisObj.getClassId().toString();
        this.objectClassName = thisObj.getClass().getName();

        try {
            fieldsInfo = triggerService.getOjectFieldsInfo(session, thisObj, JavaName.class::isAssignableFrom, state, oldState, propertyNames);
        } catch (Exception e) {
            throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, "Error while getting object fields", e);
        }

        if (fieldsInfo == null || fieldsInfo.isEmpty()) {
            throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, String.format("Not found %s object fields for trigger methods", objectClassName));
        }
    }

    /**
     * Does nothing unless the annotation lists this event and, for updates, a watched attribute
     * actually changed.
     */
    public void invoke(Class<? extends BusinessPackage> trigger, TriggerEvent event) {
        if (getEvents(trigger).contains(event) && existChangesInControlledAttributes(event, trigger)) {
            invokeTrigger(trigger, event);
        }
    }

    private void invokeTrigger(Class<? extends BusinessPackage> javaClass, TriggerEvent event) {
        String triggerMethod = javaClass.getSimpleName();

        // The entry point is found by convention: the trigger class's simple name plus _EXECUTE,
        // shortened by MethodUtils. The metamodel method is looked up by the plain simple name
        // within ownClassId, and both must exist.
        Method javaMethod = MethodUtils.getMethodWithParameters(javaClass.getMethods(), MethodUtils.getMethodShortName(triggerMethod + "_EXECUTE"), -1);
        MetaMethod method = MetamodelDataAccess.getInstance().getMethodByShortName(triggerMethod, ownClassId);
        if (javaMethod == null || method == null) {
            throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, String.format("Error while getting trigger method %s", triggerMethod));
        }

        Class<?>[] argClasses = javaMethod.getParameterTypes();

        IMethodAdapter adapter = MethodFactory.createAdapter(method.getId());

        // The trigger method gets four arguments, converted by the adapter to its parameter types:
        // object id, class id, event name and a fixed "-1". The Java method must therefore take at
        // least four parameters.
        Object[] argValues = new Object[4];

        argValues[0] = adapter.getRemoteObject(argClasses[0], identifier);
        argValues[1] = adapter.getRemoteObject(argClasses[1], classId);
        argValues[2] = adapter.getRemoteObject(argClasses[2], event.toString());
        argValues[3] = adapter.getRemoteObject(argClasses[3], "-1");

        // Rows are numbered from 1 in map iteration order, and only for fields with a non-empty
        // base class id. With three fields where the second has an empty base, the rows are 1 and
        // 2.
        qual_table attrList = new qual_table();
        int i = 0;
        for (Entry<String, FieldInfo> entry : fieldsInfo.entrySet()) {
            FieldInfo fieldInfo = entry.getValue();
            if (!fieldInfo.getBaseClassId().isEmpty()) {
                valmgr.qual_info qual = createQualInfo(fieldInfo.getBaseClassId(), fieldInfo.getSelfClassId(), fieldInfo.getTargetClassId(), entry.getKey(),
                        fieldInfo.getOldValue(), fieldInfo.getNewValue());
                attrList.set(new ru.fentetec.platform.core.runtime.type.Number(++i), qual);
            }
        }

        // The table is handed to the value manager before the call so the trigger can read and
        // change it; attrList is later passed to setNewState as the before-image.
        valmgr.set_quals(attrList);

        BusinessPackage businessPackage = SessionContext.get().getPackage(javaClass);
        // Prevents the same package from being re-entered in this session. The check comes before
        // setRunning, so this throw leaves the outer run's flag untouched. The finally block
        // clears the flag after success or after any exception, including one from setNewState.
        if (businessPackage.isRunning()) {
            throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, String.format("Trigger %s already running in current session", triggerMethod));
        }
        businessPackage.setRunning(true);

        try {
            // setNewState runs only if the trigger returned normally; its CoreRuntimeExceptions
            // are not among the caught types and propagate unchanged.
            javaMethod.invoke(businessPackage, argValues);
            setNewState(attrList);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // An InvocationTargetException from Method.invoke carries no message of its own, so
            // the cause's message is used. A trigger failing with "bad value" gives "Error while
            // execute trigger method X: bad value".
            String reasonText = e.getMessage();
            Throwable throwable = e.getCause();
            if ((reasonText == null || reasonText.isEmpty()) && throwable != null) {
                reasonText = throwable.getMessage();
            }
            throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, String.format("Error while execute trigger method %s: %s", triggerMethod, reasonText),
                    e);
        } finally {
            businessPackage.setRunning(false);
        }
    }

    /**
     * Maps the annotation's insert, update and delete flags to events; the trigger class is
     * expected to carry BeforeTrigger.
     */
    private Set<TriggerEvent> getEvents(Class<? extends BusinessPackage> javaClass) {
        Set<TriggerEvent> events = new HashSet<>();
        BeforeTrigger annotation = javaClass.getAnnotation(BeforeTrigger.class);
        if (annotation.insert()) {
            events.add(TriggerEvent.INSERTING);
        }
        if (annotation.update()) {
            events.add(TriggerEvent.UPDATING);
        }
        if (annotation.delete()) {
            events.add(TriggerEvent.DELETING);
        }
        return Collections.unmodifiableSet(events);
    }

    /**
     * Returns false only for UPDATING with a non-empty updatedFields list where no listed
     * attribute differs between its old and new value. INSERTING, DELETING and updates without
     * listed fields always return true. For example, updatedFields {"name"} becomes NAME, and an
     * update where NAME goes from a to a skips the trigger.
     */
    private boolean existChangesInControlledAttributes(TriggerEvent event, Class<? extends BusinessPackage> javaClass) {
        BeforeTrigger annotation = javaClass.getAnnotation(BeforeTrigger.class);

        List<String> quals = Arrays.asList(annotation.updatedFields()).stream().map(String::toUpperCase).collect(Collectors.toList());
        if (TriggerEvent.UPDATING.equals(event) && (!TriggerEvent.UPDATING.equals(event) || !quals.isEmpty())) {
            for (FieldInfo fieldInfo : getControlledFields(quals)) {
                Object oldValue = fieldInfo.getOldValue() == null ? null : fieldInfo.getOldValue();
                Object newValue = fieldInfo.getNewValue() == null ? null : fieldInfo.getNewValue();
                // Objects.equals treats two nulls as equal, so null to null is no change, while
                // null to a value counts as one.
                if (!Objects.equals(oldValue, newValue)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Each listed name matches either its exact key or, for a structured attribute, every key
     * under it: ADDR selects ADDR.CITY and ADDR.ZIP. A name matching nothing throws, and the set
     * drops a field reached twice.
     */
    private Set<FieldInfo> getControlledFields(List<String> quals) {
        Set<FieldInfo> result = new HashSet<>();
        for (String qual : quals) {
            FieldInfo fieldInfo = fieldsInfo.get(qual);
            if (fieldInfo != null) {
                result.add(fieldInfo);
            } else {
                Set<FieldInfo> fieldsInfoSet = fieldsInfo.entrySet()
                        .stream()
                        .filter(x -> x.getKey().startsWith(qual + DOT))
                        .map(Entry::getValue)
                        .collect(Collectors.toSet());
                if (fieldsInfoSet.isEmpty()) {
                    throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, String.format("Object %s doesn't contain attribute with qualifier %s.", objectClassName, qual));
                }
                result.addAll(fieldsInfoSet);
            }
        }
        return result;
    }

    /**
     * Old and new values go through prop2Varchar2, so OLDV and NEWV are never filled from null.
     */
    private qual_info createQualInfo(String baseClassId, String classId, String refClass, String qualName, Object oldValue, Object newValue) {
        valmgr.qual_info qual = new valmgr.qual_info();
        qual.QUAL.assign(qualName);
        qual.BASE.assign(baseClassId);
        qual.CLASS.assign(classId);
        qual.REFCLASS.assign(refClass);
        qual.OLDV.assign(prop2Varchar2(oldValue));
        qual.NEWV.assign(prop2Varchar2(newValue));
        return qual;
    }

    /**
     * Produces the text form the trigger sees. Null becomes an empty string and strings pass
     * unchanged. Known JDBC and Java types are wrapped in runtime types and formatted with the
     * date pattern; any other type goes to MethodAdapter as it is.
     */
    private Varchar2 prop2Varchar2(Object obj) {
        if (obj == null) {
            return new Varchar2("");
        }
        if (obj instanceof String) {
            return new Varchar2(obj);
        }

        Object valueForGetVarchar2 = obj;

        if (obj instanceof Boolean) {
            valueForGetVarchar2 = new ru.fentetec.platform.core.runtime.type.Boolean((Boolean) obj);
        } else if (obj instanceof Date) {
            valueForGetVarchar2 = new ru.fentetec.platform.core.runtime.type.Date((Date) obj);
        } else if (obj instanceof Timestamp) {
            valueForGetVarchar2 = new ru.fentetec.platform.core.runtime.type.Date((Date) obj);
        } else if (obj instanceof Long) {
            valueForGetVarchar2 = new ru.fentetec.platform.core.runtime.type.Number((Long) obj);
        } else if (obj instanceof BigDecimal) {
            valueForGetVarchar2 = new ru.fentetec.platform.core.runtime.type.Number((BigDecimal) obj);
        } else if (obj instanceof Clob) {
            valueForGetVarchar2 = new ru.fentetec.platform.core.runtime.type.Clob((Clob) obj);
        } else if (obj instanceof Blob) {
            valueForGetVarchar2 = new ru.fentetec.platform.core.runtime.type.Blob((Blob) obj);
        }
        return MethodAdapter.getVarchar2ValueFromObject(valueForGetVarchar2, "YYYY-MM-DD HH24:MI:SS");
    }

    /**
     * The table read back from valmgr is diffed against the before-image by qualifier. In the
     * first loop, each property whose scalar qualifier changed is set through its setter, and its
     * state slot is replaced with the converted value. The second loop sets dotted qualifiers on
     * their owner objects and never touches state.
     */
    private void setNewState(qual_table oldAttrsList) {
        qual_table newAttrsList = new qual_table();
        valmgr.get_quals(newAttrsList);

        AttrsMap attrsMap = new AttrsMap(oldAttrsList, newAttrsList);
        Map<String, qual_info> diff = attrsMap.diff();

        for (int i = 0; i < propertyNames.length; i++) {
            String propertyName = propertyNames[i];
            String qual = scalarQualFromPropertyName(propertyName);
            if (diff.containsKey(qual)) {
                qual_info qualInfo = diff.get(qual);
                if (qualInfo != null) {
                    Object newValue = qualInfo.NEWV;
                    Object newNewValue = null;
                    try {
                        // The setter's result is what goes into state: the same Varchar2 for plain
                        // types, or the resolved instance when the setter takes a Ref or
                        // RefWithStringId.
                        newNewValue = callAttrSetter(qual, qualInfo, newValue);
                    } catch (Exception e) {
                        throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, String.format(ERROR_INVOKE_ATTRIBUTE_SETTER, e.getMessage()));
                    }
                    // With a null state array only the object itself is updated.
                    if (state != null) {

                        try {
                            // The attribute's own field, found among the declared fields of the
                            // object's classes, so a non-public property is converted by its type
                            // too.
                            Field field = getAttrField(qual);
                            Class<?> stateType = field.getType();
                            // The declared field type picks the conversion; a BigDecimal field
                            // whose new text is 12.50 gets new BigDecimal("12.50").
                            state[i] = varchar2ToFieldType(stateType, newNewValue, qual, qualInfo);
                        } catch (Exception e) {//на всякий случай резервный вариант - если поменять не удалось первым, а надо, то менняем типом предыдущим значения
                            LOGGER.error(e);
                            Object _state = state[i];
                            // If the slot's previous value was null, the slot becomes null.
                            newNewValue = varchar2ToFieldType(_state, newNewValue, qual, qualInfo);
                            state[i] = newNewValue;
                        }
                    }
                }
            }
        }

        // В диффе могут быть ключи с незаполненным ref(если ссылка стала null),
        // поэтому обработка идет отдельно по ключам и только если в quals есть разыменовывание
        for (String qual : attrsMap.getAllQuals()) {
            if (qual != null && qual.contains(DOT) && diff.containsKey(qual)) {
                qual_info qualInfo = diff.get(qual);
                if (qualInfo != null) {
                    Varchar2 newValue = qualInfo.NEWV;

                    try {
                        callAttrSetter(qual, qualInfo, newValue);
                    } catch (Exception e) {
                        throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, String.format(ERROR_INVOKE_ATTRIBUTE_SETTER, e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * The state argument is either a Class, the field type, or the slot's current value; each
     * check accepts both forms. Conversion works from value.toString(). Boolean is true only for
     * text equal to true ignoring case. Timestamp parses SIMPLE_DATE_FORMAT. BigDecimal and Long
     * throw NumberFormatException on non-numeric text.
     */
    private Object varchar2ToFieldType(Object state, Object value, String qual, qual_info qualInfo) {
        if (state == null) {
            return null;
        }

        if (Boolean.class.equals(state) || state instanceof Boolean) {
            return new Boolean(value.toString());
        }

        if (Timestamp.class.equals(state) || state instanceof Timestamp) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(SIMPLE_DATE_FORMAT);

            try {
                Date parsedDate = dateFormat.parse(value.toString());
                return new Timestamp(parsedDate.getTime());
            } catch (ParseException e) {
                throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, String.format(ERROR_INVOKE_ATTRIBUTE_SETTER, e.getMessage()));
            }
        }

        if (BigDecimal.class.equals(state) || state instanceof BigDecimal) {
            return new BigDecimal(value.toString());
        }

        if (Long.class.equals(state) || state instanceof Long) {
            return new Long(value.toString());
        }

        // Ref and RefWithStringId are refused with NotImplemented; in the first attempt of
        // setNewState this is caught and logged.
        if (Ref.class.equals(state) || state instanceof Ref) {
            throw new NotImplemented(String.format(ERROR_INVOKE_ATTRIBUTE_SETTER, "Ref type"));
        }

        if (RefWithStringId.class.equals(state) || state instanceof RefWithStringId) {
            throw new NotImplemented(String.format(ERROR_INVOKE_ATTRIBUTE_SETTER, "RefWithStringId type"));
        }

        // Instance-typed fields take the value unchanged, which after a reference setter is the
        // instance returned by get$ExactInstance; for a Class, subclasses of Instance match too.
        if (state instanceof Class ? Instance.class.isAssignableFrom((Class<?>) state) : state instanceof Instance) {
            return value;
        }

        if (InstanceWithStringId.class.equals(state) || state instanceof InstanceWithStringId) {
            return value;
        }

        // Every remaining type ends up as a String.
        return value.toString();
    }

    /**
     * Writes one qualifier's new value through a public setter. The field comes from fieldsInfo
     * and the setter is matched by name. The setter's single parameter type is instantiated and
     * filled by setParameterValue. A plain qualifier is set on thisObj and returns the converted
     * value; a dotted one is set on the owner object recorded in FieldInfo and returns null. A
     * missing field, owner or setter throws a CoreRuntimeException.
     */
    private Object callAttrSetter(String qual, qual_info qualInfo, Object newValue) throws IllegalAccessException, InvocationTargetException, InstantiationException {
        Method instanceMethod = null;
        // Output list that the chosen finder fills with the setter's parameter type.
        List<Class<?>> parametersClasses = new ArrayList<>();
        /* определяем поле, которое надо установить*/
        Field field = getAttrField(qual);

        if (field == null) {
            throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, String.format(ERROR_INVOKE_ATTRIBUTE_SETTER, "attribute field not found"));
        }
        /* пытаемся найти метод установки */
        if ("REFERENCE".equals(qualInfo.BASE.getValue()) && qualInfo.REFCLASS != null && !qualInfo.REFCLASS.isEmptyString()) {
            instanceMethod = findSetReferenceMethod(field, parametersClasses);
        } else {
            instanceMethod = findSetMethod(field, parametersClasses);
        }
        /* устанавливаем значение, полученное на триггере */
        if (instanceMethod != null && !parametersClasses.isEmpty()) {
            Class<?> parameterClass = parametersClasses.get(0);
            // newInstance needs an accessible no-argument constructor; when it fails, the
            // exception reaches setNewState, which wraps it in a CoreRuntimeException.
            java.lang.Object instanceArgument = parameterClass.newInstance();
            Object newNewValue = setParameterValue(instanceArgument, newValue);

            if (!qual.contains(DOT)) {
                instanceMethod.invoke(thisObj, instanceArgument);
                return newNewValue;
            } else {
                if (fieldsInfo.containsKey(qual)) {
                    FieldInfo fieldInfo = fieldsInfo.get(qual);
                    Field structField = fieldInfo.getField();
                    Object structObject = fieldInfo.getOwner();
                    if (structField != null && structObject != null) {
                        instanceMethod.invoke(structObject, instanceArgument);
                    } else {
                        throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, String.format(ERROR_INVOKE_ATTRIBUTE_SETTER, String.format("field not found for qual %s", qual)));
                    }
                    return null;
                } else {
                    throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, String.format(ERROR_INVOKE_ATTRIBUTE_SETTER, String.format("field not found for qual %s", qual)));
                }
            }

        } else {
            throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, String.format("Setter not found for: %s", qual));
        }
    }

    /**
     * Returns null for an unknown qualifier; callAttrSetter turns that into an error.
     */
    private Field getAttrField(String qual) {
        if (fieldsInfo.containsKey(qual)) {
            return fieldsInfo.get(qual).getField();
        }
        return null;
    }

    /**
     * Fills a freshly constructed setter argument from the trigger's text, and accepts only a
     * Varchar2 input. Varchar2 and Number arguments assign directly, and Date parses
     * SIMPLE_DATE_FORMAT. Ref takes the text as a numeric id and RefWithStringId as a string id;
     * for these two the resolved instance is returned instead of the text. Arguments of other
     * types stay as constructed, and the text is returned.
     */
    private Object setParameterValue(java.lang.Object instanceArgument, java.lang.Object newValue) {
        if (!(newValue instanceof Varchar2)) {
            throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, "Error occured while setting parameter value: unsupported type!");
        }

        Object newNewValue = newValue;

        if (instanceArgument instanceof Varchar2) {
            ((Varchar2) instanceArgument).assign(((Varchar2) newValue));

        } else if (instanceArgument instanceof ru.fentetec.platform.core.runtime.type.Number) {
            ((ru.fentetec.platform.core.runtime.type.Number) instanceArgument).assign(((Varchar2) newValue));

        } else if (instanceArgument instanceof ru.fentetec.platform.core.runtime.type.Date) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(SIMPLE_DATE_FORMAT);

            try {
                Date parsedDate = dateFormat.parse(((Varchar2) newValue).toString());
                ((ru.fentetec.platform.core.runtime.type.Date) instanceArgument).assign(new Timestamp(parsedDate.getTime()));
            } catch (ParseException e) {
                throw new CoreRuntimeException(EXCEPTION_ID, OTHER_EXCEPTION_ERROR_CODE, String.format("Error occured while setting parameter: %s", e.getMessage()));
            }

        } else if (instanceArgument instanceof Ref) {
            ((Ref) instanceArgument).setId(((Varchar2) newValue).toNumber());
            newNewValue = ((Ref) instanceArgument).get$ExactInstance();

        } else if (instanceArgument instanceof RefWithStringId) {
            ((RefWithStringId) instanceArgument).setId(((Varchar2) newValue).getValue());
            newNewValue = ((RefWithStringId) instanceArgument).get$ExactInstance();
        }

        return newNewValue;
    }

    /**
     * The setter name is "set" plus the field name with its first letter upper-cased, so field
     * amount gives setAmount. Only public methods are searched, inherited ones included, and
     * Class.getMethods returns them in no defined order.
     */
    private Method findSetMethod(Field field, List<Class<?>> parametersClasses) {
        Class<?> fieldOnwerClazz = field.getDeclaringClass();
        String methodName = "set" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);

        Method[] methods = fieldOnwerClazz.getMethods();
        for (Method method : methods) {
            String currentMethodName = method.getName();
            if (methodName.equals(currentMethodName)) {
                int parameterCount = method.getParameterCount();
                if (parameterCount == 1) {
                    parametersClasses.add(method.getParameters()[0].getType());
                    return method;// может быть несколько, но надо ли?
                }
            }
        }

        return null;
    }

    /**
     * Like findSetMethod, but skips an overload whose parameter is exactly the field type. For a
     * field of type X with setF(X) and setF(Y), setF(Y) is chosen.
     */
    private Method findSetReferenceMethod(Field field, List<Class<?>> parametersClasses) {
        Class<?> fieldOnwerClazz = field.getDeclaringClass();
        String methodName = "set" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);
        Class<?> fieldType = field.getType();

        Method[] methods = fieldOnwerClazz.getMethods();
        for (Method method : methods) {
            String currentMethodName = method.getName();
            if (methodName.equals(currentMethodName)) {
                int parameterCount = method.getParameterCount();
                if (parameterCount == 1 && method.getParameters()[0].getType() != fieldType) {
                    parametersClasses.add(method.getParameters()[0].getType());
                    return method;// может быть несколько, но надо ли?
                }
            }
        }

        return null;
    }

    /**
     * Returns the first non-dotted qualifier whose propName equals propertyName. Returns null for
     * a null or empty name, or when nothing matches.
     */
    private String scalarQualFromPropertyName(String propertyName) {
        if (propertyName != null && !propertyName.isEmpty()) {
            for (Entry<String, FieldInfo> fieldInfo : fieldsInfo.entrySet()) {
                String qual = fieldInfo.getValue().getQual();
                if (qual != null && !qual.contains(DOT) && propertyName.equals(fieldInfo.getValue().getPropName())) {
                    return qual;
                }
            }
        }
        return null;
    }
}
