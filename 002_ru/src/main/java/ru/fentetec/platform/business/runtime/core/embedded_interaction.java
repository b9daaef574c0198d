/*
 * Reports whether an embedded interaction service is available and routes its post, get and
 * get_resource calls. The mode comes from option CORE.EIS.MODE, and init() stores in the shared
 * static IMPLEMENTATION the name prefix taken from an option or a system setting. Each
 * APIFunctions constant appends its suffix to IMPLEMENTATION and resolves the result to a
 * MetaMethod. The invokers then return a default when nothing resolves, call the
 * ServiceUtils-provided Service when MethodFactory flags the method as core-1, and otherwise run
 * the method through MethodAdapter inside the DAO of its owner class. Until is_available() has
 * called init(), IMPLEMENTATION is empty, so lookups use bare names such as ".POST".
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.dao.DataSourceService;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodFactory;
import ru.fentetec.platform.core.container.FunctionBlock;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.ProcedureBlock;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class embedded_interaction extends Package {
	private static final long serialVersionUID = -4297112692219518675L;
	/**
	 * Mode codes are kept as strings because they are compared with option values and returned to
	 * callers as Varchar2 results.
	 */
	private static final String MODE_OFF = "0";
	private static final String MODE_LIC = "1";
	private static final String MODE_PKG_DISTR = "2";
	private static final String MODE_PKG_ANY = "3";
	private static final String OBJECT_TYPE = "METHODS";
	
	private static final Varchar2 MODE_OPTION_ID = new Varchar2("CORE.EIS.MODE");
	private static final Varchar2 IMPLEMENTATION_OPTION_ID = new Varchar2("CORE.EIS.IMPLEMENTATION");
	private static final Varchar2 REQUIRED_OPTION_ID = new Varchar2("CORE.EIS.REQUIRED");
	
	/**
	 * Written by init() and read by every APIFunctions lookup, so one init() call changes which
	 * methods all later calls resolve to.
	 */
	private static String IMPLEMENTATION = "";
	
	public interface Service {
		void post(Varchar2 request) throws CoreRuntimeException;
		Varchar2 get(Varchar2 request) throws CoreRuntimeException;
		String get_resource();
	}
	
	/**
	 * INSTANCE is looked up only when it is first read, through class initialization, so no lookup
	 * happens unless the core-1 branch is taken.
	 */
	private static class ServiceHolder {
		private static final Service INSTANCE = ServiceUtils.lookup(Service.class);		
	}
	
	@Override
	public void initialize() {
		// empty
	}

	/**
	 * Each constant caches the method it last resolved, keyed by the full name it was built from.
	 */
	private enum APIFunctions {
		POST(".POST", new Class<?>[] { Varchar2.class }),
		GET(".GET", new Class<?>[] { Varchar2.class }),
		/**
		 * GET_RESOURCE takes no arguments, so both its argument classes and the argument values
		 * passed for it are null.
		 */
		GET_RESOURCE(".GET_RESOURCE", null)
		;
		
		private final Class<?>[] argClasses;
		private final String propertyName;
		private String fullFunctionName;
		private String functionName;
		private MetaMethod method;
		
		APIFunctions(String propertyName, Class<?>[] argClasses) {
			this.argClasses = argClasses;
			this.propertyName = propertyName;
		}

		/**
		 * Skips the lookup when the name is unchanged. For example, with IMPLEMENTATION "PKG" the
		 * name is "PKG.GET"; a second call returns at once, and a later init() that yields "PKG2"
		 * forces a new lookup.
		 */
		private synchronized void resolve() {
			// IMPLEMENTATION is read on each use, so later calls to init() are picked up here.
			String name = IMPLEMENTATION + propertyName;
			if (name.equals(fullFunctionName)) {
				return;
			}
			// MethodAdapter fills this holder as an output parameter, and its value becomes the
			// short function name used at invocation.
			Varchar2 functionName = new Varchar2("");
			method = getMethodByFunctionName(name, functionName);
			this.functionName = functionName.getValue();
			fullFunctionName = name;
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
		 * Also the step that triggers resolve(). Callers must call it before getMethod() or
		 * getFunctionName(), which only return what the last resolve stored.
		 */
		public boolean isEmpty() {
			resolve();
			return fullFunctionName == null || fullFunctionName.isEmpty() || method == null;
		}
		
		/**
		 * Reads method without a null check, so it is called only after isEmpty() has returned
		 * false.
		 */
		public boolean isCore1Method() {
			return MethodFactory.isCore1Method(method.getId());
		}
		
		private static MetaMethod getMethodByFunctionName(String fullFunctionName, Varchar2 functionName) {
			if (fullFunctionName != null && !fullFunctionName.isEmpty()) {
				return MethodAdapter.getMethodByFunctionName(fullFunctionName, functionName);
			}
			return null;
		}
	}
	
	private static abstract class BaseInvoker<T> {
		protected final APIFunctions function;
		
		protected BaseInvoker(APIFunctions function) {
			this.function = function;
		}
	}

	private static class FunctionInvoker<T> extends BaseInvoker<T> {
		private final OraFunctionInvoker<T> oraInvoker;
		
		private FunctionInvoker(APIFunctions function, OraFunctionInvoker<T> oraInvoker) {
			super(function);
			this.oraInvoker = oraInvoker;
		}

		/**
		 * A method that does not resolve yields defaultValue. A core-1 method runs the service
		 * callback, or also yields defaultValue if no callback was given. Any other method runs
		 * through MethodAdapter, and a result of the wrong type fails clazz.cast inside the try,
		 * so it surfaces as a CoreRuntimeException.
		 */
		public T invoke(final Object[] argValues, Class<T> clazz, T defaultValue) throws CoreRuntimeException {
			if (function.isEmpty()) {
				return defaultValue;
			}
			if (function.isCore1Method()) {
				return oraInvoker != null ? oraInvoker.invoke() : defaultValue;
			}
			return OperationContext.get().doWithDAO(new FunctionBlock<T>() {
				@Override
				public T invoke() {
					try {
						Object result = MethodAdapter.invokeMethod(function.getMethod(), function.getFunctionName(), function.getArgClasses(), argValues);
						return clazz.cast(result);
					} catch (Exception e) {
						throw new CoreRuntimeException(e);
					}
				}				
			}, DataSourceService.getClassDAO(function.getMethod().getOwnerClass().getId()));
		}	
	}

	private static class ProcedureInvoker extends BaseInvoker<Object> {
		private final OraProcedureInvoker oraInvoker;
		
		private ProcedureInvoker(APIFunctions function, OraProcedureInvoker oraInvoker) {
			super(function);
			this.oraInvoker = oraInvoker;
		}
		
		/**
		 * Same routing as FunctionInvoker but with no result. Nothing happens when the method does
		 * not resolve.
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
						MethodAdapter.invokeMethod(function.getMethod(), function.getFunctionName(), function.getArgClasses(), argValues);
					} catch (Exception e) {
						throw new CoreRuntimeException(e);
					}
				}
			}, DataSourceService.getClassDAO(function.getMethod().getOwnerClass().getId()));
		}
	}

	private interface OraFunctionInvoker<T> {
		T invoke();
	}

	private interface OraProcedureInvoker {
		void invoke();
	}

	/**
	 * Calls init() first, so IMPLEMENTATION reflects the current options before any lookup. Mode
	 * "1" returns "0" when the prefix is empty, because check_package_name rejected it or it was
	 * unset. Mode "2" defers to the license check and mode "3" only to whether the prefix
	 * resolves.
	 */
	public static Varchar2 is_available() throws CoreRuntimeException {
		init();
		
		switch (get_eis_mode()) {
			case MODE_LIC:
				if (IMPLEMENTATION.isEmpty()) {
					return new Varchar2(MODE_OFF);
				}
				return new Varchar2(MODE_LIC);
			case MODE_PKG_DISTR:
				return is_licensed();
			case MODE_PKG_ANY:
				return is_package_exists();
			case MODE_OFF:
				return new Varchar2(MODE_OFF);
		}
		// Reached only if the mode matches no case. The switch has no default, so the method needs
		// this return.
		return new Varchar2(MODE_OFF);
	}
	
	/**
	 * Clears IMPLEMENTATION first, so mode "0" leaves it empty rather than holding a prefix from
	 * an earlier call.
	 */
	private static void init() {
		IMPLEMENTATION = "";
		
		String v_mode = get_eis_mode();
		
		if (v_mode.equals(MODE_LIC)) {
			IMPLEMENTATION = get_eis_lic_impl();
		} else if (v_mode.equals(MODE_PKG_DISTR) || v_mode.equals(MODE_PKG_ANY)) {
			IMPLEMENTATION = get_eis_param_impl();
		}
	}
	
	/**
	 * A mode of "0", "1" or "3" is returned as read.
	 */
	private static String get_eis_mode() {
		Varchar2 v_eis_mode =  opt_mgr.get_limit(MODE_OPTION_ID);
		if (v_eis_mode.eq(MODE_OFF).booleanValue() || v_eis_mode.eq(MODE_LIC).booleanValue() || v_eis_mode.eq(MODE_PKG_ANY).booleanValue()) {
			return v_eis_mode.toString();
		}
		// any other value falls back to the package distribution mode
		return MODE_PKG_DISTR;
	}

	private static String get_eis_lic_impl() {
		return check_package_name(opt_mgr.get_limit(IMPLEMENTATION_OPTION_ID)).toString();
	}

	/**
	 * May return null when the setting is absent. is_licensed() tests for that case.
	 */
	private static String get_eis_param_impl() {
		String result = GlobalSettings.get().getSystemSettingsValue("NOVO.EIS_IMPL");
		if (result != null && !result.isEmpty()) {
			result = result.toUpperCase();		
		}
		return result;
	}

	/**
	 * Accepts only names made of letters, digits, "_", "$" and "#". For example, "MY PKG" contains
	 * a space and yields an empty string.
	 */
	private static Varchar2 check_package_name(Varchar2 p_package_name) {
		if (p_package_name.isEmptyString() || standard.regexp_like(p_package_name, new Varchar2("^[[:alnum:]\\_\\$\\#]+$")).booleanValue() == false) {
			return new Varchar2("");
		}
		return p_package_name;
	}

	private static Varchar2 is_licensed() {
		if (IMPLEMENTATION == null) {
			return new Varchar2(MODE_OFF);
		}
		
		// The trailing "." asks MethodAdapter to match the prefix itself. If nothing matches, the
		// result is "0" without consulting the license manager.
		MetaMethod method = MethodAdapter.getMethodByFunctionName(IMPLEMENTATION + ".", new Varchar2());
		if (method == null) {
			return new Varchar2(MODE_OFF);
		}
		Varchar2 classId = new Varchar2(method.getOwnerClass().getId());
		Varchar2 shortName = new Varchar2(method.getShortName());
		
		// Licensing is checked against the owner class id and short name of the resolved method,
		// under the object type "METHODS".
		Varchar2 result = opt_mgr.obj_licensed(new Varchar2(OBJECT_TYPE), classId, shortName);
		
		return result;
	}

	private static Varchar2 is_package_exists() {
		MetaMethod method = MethodAdapter.getMethodByFunctionName(IMPLEMENTATION + ".", new Varchar2());
		
		if (method == null) {
			return new Varchar2(MODE_OFF);
		}
		
		return new Varchar2(MODE_LIC);
	}
	
	/**
	 * Only modes "1" and "2" consult the REQUIRED option. For example, mode "3" always yields "0".
	 */
	public static Varchar2 is_required() {
		String v_eis_mode = get_eis_mode();
		if (!v_eis_mode.equals(MODE_LIC) && !v_eis_mode.equals(MODE_PKG_DISTR)) {
			return new Varchar2(MODE_OFF);
		}
		
		return get_eis_required();
	}
	
	private static Varchar2 get_eis_required() {
		Varchar2 v_limit = opt_mgr.get_limit(REQUIRED_OPTION_ID);
		
		// A missing limit or a null boolean value gives "0". Any other limit gives "1", whatever
		// its content.
		if (v_limit == null || v_limit.isNull_booleanValue() == true) {
			return new Varchar2(MODE_OFF);
		}
		
		return new Varchar2(MODE_LIC);
	}

	public static void post(final Varchar2 request) {
		// Used only when the resolved POST method is a core-1 method. It forwards the same request
		// to the looked-up Service.
		OraProcedureInvoker oraInvoker = new OraProcedureInvoker() {
			@Override
			public void invoke() {
				ServiceHolder.INSTANCE.post(request);
			}
		};
		ProcedureInvoker invoker = new ProcedureInvoker(APIFunctions.POST, oraInvoker);
		Object[] argValues = new Object[] { request };
		invoker.invoke(argValues);		
	}

	public static Varchar2 get(final Varchar2 request) {
		OraFunctionInvoker<Varchar2> oraInvoker = new OraFunctionInvoker<Varchar2>() {
			@Override
			public Varchar2 invoke() {
				return ServiceHolder.INSTANCE.get(request);
			}
		}; 
		FunctionInvoker<Varchar2> invoker = new FunctionInvoker<Varchar2>(APIFunctions.GET, oraInvoker);
		Object[] argValues = new Object[] { request };
		// An empty Varchar2 is returned when no GET method resolves.
		return invoker.invoke(argValues, Varchar2.class, new Varchar2(""));
	}

	public static String get_resource() {
		OraFunctionInvoker<Clob> oraInvoker = new OraFunctionInvoker<Clob>() {
			@Override
			public Clob invoke() {
				return new Clob(ServiceHolder.INSTANCE.get_resource());
			}
		}; 
		FunctionInvoker<Clob> invoker = new FunctionInvoker<Clob>(APIFunctions.GET_RESOURCE, oraInvoker);
		// The result is converted to a String, so an unresolved method gives the text of an empty
		// Clob.
		return invoker.invoke(null, Clob.class, new Clob("")).toString();
	}
}
