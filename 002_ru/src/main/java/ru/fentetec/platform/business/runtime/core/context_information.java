/*
 * Exposes four database-side API functions as static calls. Their names come from system settings
 * and are resolved once, when the enum initializes, to MetaMethod objects. Each call goes through
 * an invoker with three outcomes. If the setting or method is missing, it returns a default or
 * does nothing. If the method is a core1 method, it delegates to a Service found through
 * ServiceUtils. Otherwise it calls MethodAdapter inside OperationContext.doWithDAO, using the DAO
 * of the method's owner class. load_data keeps only the controls whose type is in a
 * comma-separated list and serializes each one that need_show approves.
 */
package ru.fentetec.platform.business.runtime.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.fentetec.platform.business.runtime.IBusinessAPI;
import ru.fentetec.platform.business.runtime.dao.DataSourceService;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodFactory;
import ru.fentetec.platform.core.container.FunctionBlock;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.ProcedureBlock;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Only static entry points carry behaviour; the package instance has an empty initialize.
 */
public class context_information extends ru.fentetec.platform.core.runtime.type.Package {
    private static final long serialVersionUID = -3120619715756626065L;

    /**
     * Holder-class idiom: ServiceUtils.lookup runs once, when getProxyService is first called, not
     * when context_information loads.
     */
    private static class ServiceHolder {
        private static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    public static Service getProxyService() {
        return ServiceHolder.INSTANCE;
    }

    /**
     * Strips apostrophes and whitespace from the control-type list, so "'BUTTON', 'LINK'" becomes
     * "BUTTON,LINK" before it is split on the delimiter.
     */
    private static final String SPECIFIC_SYMBOLS_REGEX = "'|\\s";
    private static final String CONTROL_TYPES_DELIMITER = ",";
    /**
     * Object type passed to opt_mgr.obj_licensed in is_available.
     */
    private static final String OBJECT_TYPE = "METHODS";
    /**
     * Initial result of is_available, returned unchanged when every function is empty.
     */
    private static final Varchar2 FALSE_VARCHAR_REPRESENTATION = new Varchar2("");

    /**
     * Each constant reads its setting and resolves its method in the constructor into final
     * fields, so later changes to the settings are not seen until the class reloads.
     */
    private enum APIFunctions {
        NEED_SHOW(
                "NOVO.CI_NEED_SHOW_FUNCTION",
                new Class<?>[]{Varchar2.class, Varchar2.class, Varchar2.class,
                               Varchar2.class, Varchar2.class, Varchar2.class,
                               Varchar2.class, Varchar2.class}
        ),
        SAVE_FEEDBACK(
                "NOVO.CI_FEEDBACK_FUNCTION",
                new Class<?>[]{Varchar2.class, Varchar2.class, Varchar2.class,
                               Varchar2.class, Varchar2.class,
                               ru.fentetec.platform.core.runtime.type.Number.class, Varchar2.class}
        ),
        REMIND_LATER(
                "NOVO.CI_REMIND_LATER_FUNCTION",
                new Class<?>[]{Varchar2.class, Varchar2.class, Varchar2.class, Varchar2.class}
        ),
        /**
         * Takes no arguments, so its argClasses is null and get_standard_comments passes null
         * argument values.
         */
        GET_STANDARD_COMMENTS("NOVO.CI_GET_COMMENTS_FUNCTION", null);

        private final Class<?>[] argClasses;
        private final String fullFunctionName;
        private final String functionName;
        private final MetaMethod method;

        /**
         * functionName is an out parameter: an empty Varchar2 is handed to MethodAdapter, and its
         * value is read back after the lookup.
         */
        APIFunctions(String propertyName, Class<?>[] argClasses) {
            this.argClasses = argClasses;
            this.fullFunctionName = getFullFunctionName(propertyName);
            Varchar2 functionName = new Varchar2("");
            this.method = getMethodByFunctionName(fullFunctionName, functionName);
            this.functionName = functionName.getValue();
        }

        public Class<?>[] getArgClasses() {
            return argClasses;
        }

        public String getFunctionName() {
            return functionName;
        }

        public MetaMethod getMethod() {
            return method;
        }

        /**
         * Callers must check this before isCore1Method or getMethod, which dereference method and
         * fail when it is null.
         */
        public boolean isEmpty() {
            return fullFunctionName == null || fullFunctionName.isEmpty() || method == null;
        }

        public boolean isCore1Method() {
            return MethodFactory.isCore1Method(method.getId());
        }

        /**
         * Uppercases a non-blank setting value; null or empty is returned as is, and the
         * constructor treats both as "not configured".
         */
        private static String getFullFunctionName(String propertyName) {
            String result = GlobalSettings.get().getSystemSettingsValue(propertyName);
            if (result != null && !result.isEmpty()) {
                result = result.toUpperCase();
            }
            return result;
        }

        private static MetaMethod getMethodByFunctionName(String fullFunctionName, Varchar2 functionName) {
            if (fullFunctionName == null || fullFunctionName.isEmpty()) {
                return null;
            }
            return MethodAdapter.getMethodByFunctionName(fullFunctionName, functionName);
        }
    }

    /**
     * Holds the enum constant whose setting and method decide how the subclasses dispatch.
     */
    private static abstract class BaseInvoker<T> {
        protected final APIFunctions function;

        protected BaseInvoker(APIFunctions function) {
            this.function = function;
        }
    }

    /**
     * Pairs a function with an optional core1 callback that produces a result of type T.
     */
    private static class FunctionInvoker<T> extends BaseInvoker<T> {
        private final OraFunctionInvoker<T> oraInvoker;

        private FunctionInvoker(APIFunctions function, OraFunctionInvoker<T> oraInvoker) {
            super(function);
            this.oraInvoker = oraInvoker;
        }

        /**
         * Returns defaultValue when the function is not configured. For a core1 method it uses
         * oraInvoker, or defaultValue if oraInvoker is null. Otherwise it calls the method through
         * MethodAdapter. For example, need_show passes a null oraInvoker, so a core1 NEED_SHOW
         * would yield the empty default.
         */
        public T invoke(final Object[] argValues, final Class<T> clazz, T defaultValue) throws CoreRuntimeException {
            if (function.isEmpty()) {
                return defaultValue;
            }

            if (function.isCore1Method()) {
                return oraInvoker != null ? oraInvoker.invoke() : defaultValue;
            }

            // The block runs with the DAO of the method's owner class. Any exception, including a
            // ClassCastException from clazz.cast when the result is not a T, is rethrown wrapped
            // in CoreRuntimeException.
            return OperationContext.get().doWithDAO(new FunctionBlock<T>() {
                @Override
                public T invoke() {
                    try {
                        Object result = MethodAdapter.invokeMethod(function.getMethod(), function.getFunctionName(),
                                function.getArgClasses(), argValues);
                        return clazz.cast(result);
                    } catch (Exception e) {
                        throw new CoreRuntimeException(e);
                    }
                }
            }, DataSourceService.getClassDAO(function.getMethod().getOwnerClass().getId()));
        }
    }

    /**
     * Procedure form of FunctionInvoker with no result.
     */
    private static class ProcedureInvoker extends BaseInvoker<Object> {
        private final OraProcedureInvoker oraInvoker;

        private ProcedureInvoker(APIFunctions function, OraProcedureInvoker oraInvoker) {
            super(function);
            this.oraInvoker = oraInvoker;
        }

        /**
         * On the core1 path oraInvoker is called without a null check, so each caller must supply
         * one.
         */
        public void invoke(final Object[] argValues) throws CoreRuntimeException {
            if (function.isEmpty()) {
                return;
            }

            if (function.isCore1Method()) {
                oraInvoker.invoke();
                return;
            }

            OperationContext.get().doWithDAO(new ProcedureBlock() {
                @Override
                public void invoke() {
                    try {
                        MethodAdapter.invokeMethod(function.getMethod(), function.getFunctionName(),
                                function.getArgClasses(), argValues);
                    } catch (Exception e) {
                        throw new CoreRuntimeException(e);
                    }
                }
            }, DataSourceService.getClassDAO(function.getMethod().getOwnerClass().getId()));
        }
    }

	@Override
	public void initialize() {
	}    

    /**
     * Checks licensing for each configured function in enum order and returns the first result
     * that rtl.char_bool reads as false. If all pass, it returns the last function's result; if
     * none is configured, it returns FALSE_VARCHAR_REPRESENTATION.
     */
    public static Varchar2 is_available() throws CoreRuntimeException {
        Varchar2 result = FALSE_VARCHAR_REPRESENTATION;
        for (APIFunctions function : APIFunctions.values()) {
            if (!function.isEmpty()) {
                Varchar2 classId = new Varchar2(function.getMethod().getOwnerClass().getId());
                Varchar2 shortName = new Varchar2(function.getMethod().getShortName());
                result = opt_mgr.obj_licensed(new Varchar2(OBJECT_TYPE), classId, shortName);
                if (!rtl.char_bool(result).booleanValue()) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Routing depends on NEED_SHOW only. With no setting it does nothing, a core1 method goes to
     * the proxy Service, and anything else is handled by the private overload.
     */
    public static void load_data(MetaMethod method, String controlTypes, IBusinessAPI.DataSerializer serializer) throws CoreRuntimeException {
        APIFunctions function = APIFunctions.NEED_SHOW;
        if (function.isEmpty()) {
            return;
        }

        if (function.isCore1Method()) {
            getProxyService().load_data(method, controlTypes, serializer);
            return;
        }

        load_data(function, method, controlTypes, serializer);
    }

    /**
     * controlTypes must not be null, since replaceAll is called on it directly.
     */
    private static void load_data(APIFunctions function, MetaMethod method, String controlTypes, IBusinessAPI.DataSerializer serializer) {
        // Uses the source method, when there is one, for the class id, the short name and the
        // controls.
        method = getSourceMethodIfExists(method);
        Varchar2 classId = new Varchar2(method.getOwnerClass().getId());
        Varchar2 shortName = new Varchar2(method.getShortName());

        // These out parameters are created once and reused for every control, so a value left by
        // one need_show call stays for the next unless that call overwrites it.
        Varchar2 headline = new Varchar2("");
        Varchar2 description = new Varchar2("");
        Varchar2 link = new Varchar2("");
        Varchar2 settings = new Varchar2("");
        Varchar2 context = new Varchar2("");

        controlTypes = controlTypes.replaceAll(SPECIFIC_SYMBOLS_REGEX, "");
        // contains does an exact, case-sensitive match, so a control whose type differs only in
        // case is skipped.
        List<String> controlTypesList = new ArrayList<String>(Arrays.asList(controlTypes.split(CONTROL_TYPES_DELIMITER)));

        for (MetaMethodControl control : method.getControls()) {
            String controlType = control.getControl();
            if (!controlTypesList.contains(controlType)) {
                continue;
            }

            Varchar2 controlId = new Varchar2(control.getValidateName());
            boolean needShow = need_show(function, classId, shortName, controlId, headline, description,
                    link, settings, context);
            if (needShow) {
                serializer.serializeData(controlId.getValue(), headline.getValue(), description.getValue(),
                        link.getValue(), settings.getValue(), context.getValue());
            }
        }
    }

    private static MetaMethod getSourceMethodIfExists(MetaMethod method) {
        return method.getSourceMethod() != null ? method.getSourceMethod() : method;
    }

    private static boolean need_show(APIFunctions function, Varchar2 p_class_id, Varchar2 p_short_name,
                                     Varchar2 p_control_id, Varchar2 p_headline, Varchar2 p_description,
                                     Varchar2 p_link, Varchar2 p_settings, Varchar2 p_context)
            throws CoreRuntimeException {
        Object[] argValues = new Object[]{p_class_id, p_short_name, p_control_id, p_headline, p_description,
                p_link, p_settings, p_context};
        // No core1 callback is needed here, because load_data routes core1 methods to the proxy
        // Service before reaching this code.
        FunctionInvoker<Varchar2> invoker = new FunctionInvoker<Varchar2>(function, null);
        // An empty Varchar2 is the default result when the function is not configured.
        return rtl.char_bool(invoker.invoke(argValues, Varchar2.class, new Varchar2(""))).booleanValue();
    }

    public static Varchar2 save_feedback(Varchar2 p_class_id, Varchar2 p_short_name, Varchar2 p_control_id,
                                         Varchar2 p_feedback, Varchar2 p_feedback_other,
                                         ru.fentetec.platform.core.runtime.type.Number p_rating,
                                         Varchar2 p_context) throws CoreRuntimeException {
        // Final copies of the parameters let the anonymous core1 callback capture them.
        final Varchar2 p_class_id_f = p_class_id;
        final Varchar2 p_short_name_f = p_short_name;
        final Varchar2 p_control_id_f = p_control_id;
        final Varchar2 p_feedback_f = p_feedback;
        final Varchar2 p_feedback_other_f = p_feedback_other;
        final ru.fentetec.platform.core.runtime.type.Number p_rating_f = p_rating;
        final Varchar2 p_context_f = p_context;

        // Used only when SAVE_FEEDBACK resolves to a core1 method; otherwise argValues go to
        // MethodAdapter.
        OraFunctionInvoker<Varchar2> oraInvoker = new OraFunctionInvoker<Varchar2>() {
            @Override
            public Varchar2 invoke() {
                return getProxyService().save_feedback(p_class_id_f, p_short_name_f,
                        p_control_id_f, p_feedback_f, p_feedback_other_f, p_rating_f, p_context_f);
            }
        };

        Object[] argValues = {p_class_id, p_short_name, p_control_id, p_feedback, p_feedback_other,
                p_rating, p_context};

        FunctionInvoker<Varchar2> invoker = new FunctionInvoker<Varchar2>(APIFunctions.SAVE_FEEDBACK, oraInvoker);
        return invoker.invoke(argValues, Varchar2.class, new Varchar2(""));
    }

    public static void remind_later(Varchar2 p_class_id, Varchar2 p_short_name, Varchar2 p_control_id,
                                    Varchar2 p_context) throws CoreRuntimeException {
        final Varchar2 p_class_id_f = p_class_id;
        final Varchar2 p_short_name_f = p_short_name;
        final Varchar2 p_control_id_f = p_control_id;
        final Varchar2 p_context_f = p_context;

        OraProcedureInvoker oraInvoker = new OraProcedureInvoker() {
            public void invoke() {
                getProxyService().remind_later(p_class_id_f, p_short_name_f, p_control_id_f, p_context_f);
            }
        };

        ProcedureInvoker invoker = new ProcedureInvoker(APIFunctions.REMIND_LATER, oraInvoker);
        Object[] argValues = new Object[]{p_class_id, p_short_name, p_control_id, p_context};
        invoker.invoke(argValues);
    }

    /**
     * Passes null argument values to match the null argClasses of GET_STANDARD_COMMENTS; the empty
     * default is returned when no function is configured.
     */
    public static Varchar2 get_standard_comments() throws CoreRuntimeException {
        OraFunctionInvoker<Varchar2> oraInvoker = new OraFunctionInvoker<Varchar2>() {
            @Override
            public Varchar2 invoke() {
                return getProxyService().get_standard_comments();
            }
        };

        FunctionInvoker<Varchar2> invoker = new FunctionInvoker<Varchar2>(APIFunctions.GET_STANDARD_COMMENTS, oraInvoker);
        return invoker.invoke(null, Varchar2.class, new Varchar2(""));
    }

	/* ---------- Интерфейсы ---------- */

    private static interface OraFunctionInvoker<T>{
        /**
         * Runs the core1 path of a function and returns its result.
         */
        T invoke();
    }

    private static interface OraProcedureInvoker{
        /**
         * Runs the core1 path of a procedure.
         */
        void invoke();
    }

    /**
     * Implementation found through ServiceUtils.lookup. Each method is called only on the core1
     * path, except is_available, which this class never calls through the Service.
     */
    public interface Service {
        Varchar2 is_available() throws CoreRuntimeException;
        void load_data(MetaMethod method, String controlTypes, IBusinessAPI.OraDataSerializer serializer) throws CoreRuntimeException;
        Varchar2 save_feedback(Varchar2 p_class_id, Varchar2 p_short_name, Varchar2 p_control_id,
                               Varchar2 p_feedback, Varchar2 p_feedback_other,
                               ru.fentetec.platform.core.runtime.type.Number p_rating, Varchar2 p_context);
        void remind_later(Varchar2 p_class_id, Varchar2 p_short_name, Varchar2 p_control_id, Varchar2 p_context);
        Varchar2 get_standard_comments();
    }
}
