/*
 * Gives business code static access to per-operation and per-session runtime state: the current
 * JDBC connection, cursors, the exception stack, SQL error code and message, session packages and
 * user context items. Almost every method fetches OperationContext.get() or SessionContext.get()
 * and delegates to it. User context setup reads a profile resource that names a business method,
 * calls it through the nested Service and stores the returned string as a context item.
 * sys_context later reads those items back under length limits, and synchronizeUserContext and
 * downloadUserContext move them over the current connection.
 */
package ru.fentetec.platform.business.runtime;

import java.sql.Connection;
import java.sql.SQLException;

import ru.fentetec.platform.business.runtime.core.executor;
import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.dao.IDataSourceService;
import ru.fentetec.platform.business.runtime.method.BusinessPackage;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodUtils;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.business.runtime.type.Cursor;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.ProcedureBlock;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.ProfileDataAccess;
import ru.fentetec.platform.core.container.orm.Resource;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Содержит различные методы для получения и установки разных данных
 */
public class Context {

	private static final ILogger logger = Logger.getLogger(Context.class);
	private static final IDataSourceService DATASOURCE_SERVICE = ServiceUtils.lookup(IDataSourceService.class);
	/**
	 * Looked up with a null argument and a false flag; getContextService treats a null result as
	 * absent and falls back to DEFAULT_SERVICE.
	 */
	static final Service SERVICE = ServiceUtils.lookup(Service.class, null, false);
	static final Service DEFAULT_SERVICE = new Service.DefaultContextService();
	/**
	 * These names serve both as user context item keys and as the resource names initContext looks
	 * up per profile.
	 */
	public static final String USER_CONTEXT = "USER_CONTEXT";
	public static final String USER_LOCK_OPEN = "USER_LOCK_OPEN";
	
	/**
	 * Cap used by sys_context when the requested length is above it and the stored value is at
	 * least that long.
	 */
	private static final int max_contetnt_length = 4000;
	/**
	 * Requested lengths above this make sys_context return a null Varchar2.
	 */
	private static final int max_content_param_value = 4096;
	
	private static Service getContextService() {
		return SERVICE != null ? SERVICE : DEFAULT_SERVICE;
	}
	
	/**
	 * Сервис вызова метода по имени
	 */
	public interface Service {
		/**
		 * Runs the business method named by methodName and returns its result as a string;
		 * initContext stores that string as a user context item.
		 */
		String invokeMethod(String methodName);
		
		public static class DefaultContextService implements Service {

			/**
			 * Resolves the upper-cased name to a MetaMethod, with funcName filled as an out value,
			 * then runs it inside doWithDAO using the DAO of the method's owner class. The result
			 * leaves the anonymous block through the final Varchar2 holder, because the block
			 * cannot return a value.
			 */
			@Override
			public String invokeMethod(String methodName) {
				final Varchar2 result = new Varchar2();
				final Varchar2 funcName = new Varchar2();
				final MetaMethod method = MethodAdapter.getMethodByFunctionName(methodName.toUpperCase(), funcName);

				// An unknown name is not an error; the string form of the still-unassigned
				// Varchar2 is returned.
				if (method == null) {
					return result.toString();
				}
				
				OperationContext.get().doWithDAO(new ProcedureBlock() {

					@Override
					public void invoke() {
						// Session-scope marking of packages is switched on only for this call, and
						// the finally switches it off even when the invocation fails, so the flag
						// does not stay set after an exception.
						SessionContext.get().setMarkPackagesWithSessionScope(true);
						try {
							result.assign(MethodUtils.valueToString(MethodAdapter.getValueFromObject(MethodAdapter.invokeMethod(method, funcName.upper().getValue()))));
						} catch (Exception e) {
							// Any failure, checked or unchecked, leaves this block as a
							// CoreRuntimeException.
							throw new CoreRuntimeException(e);
						} finally {
							SessionContext.get().setMarkPackagesWithSessionScope(false);
						}
					}
				}, DATASOURCE_SERVICE.getClassDAO(method.getOwnerClass().getId()));
				return result.toString();
			}
		}
	}
	
	private Context() {
	}
	
	/**
	 * Закрывает соединение
	 */
	@Deprecated	
	public static void closeConnection(Connection connection) {
		// An SQLException from close is swallowed, so the caller gets no signal that closing
		// failed.
		try {
			connection.close();
		} catch (SQLException ignored) {}
	}
	
	/**
	 * Получает соединение.
	 */
	@Deprecated
	public static Connection getConnection() {
		return OperationContext.get().getCurrentConnection();
	}
	
	/**
	 * Создает курсор
	 */
	public static SqlCursor SQL() {
		return new Cursor();
	}
	
	/**
	 * Получает соединение.
	 */
	@Deprecated
	public static Connection getCurrentConnection() {
		return OperationContext.get().getCurrentConnection();
	}
	
	/**
	 * Помещает Exception в стек исключений
	 */
	public static CoreRuntimeException pushException(Throwable e) {
		// Like the other exception-stack methods below, this only delegates to the current
		// OperationContext, which holds the stack.
		return OperationContext.get().pushException(e);
	}
	
	/**
	 * Помещает CoreRuntimeException в стек исключений
	 */
	public static CoreRuntimeException pushException(CoreRuntimeException e) {
		return OperationContext.get().pushException(e);
	}

	/**
	 * Удаляет CoreRuntimeException из стека исключений
	 */
	public static void popException(CoreRuntimeException e) {
		OperationContext.get().popException(e);
	}

	/**
	 * Оборачивает последнее исключение из стека в CoreRuntimeException и пробрасывает его
	 */
	public static void throwException() {
		OperationContext.get().throwException();
	}

	/**
	 * Получает последнее исключение из стека
	 */
	public static CoreRuntimeException getException() {
		return OperationContext.get().getException();
	}
	
	/**
	 * Получает список всех исключений из стека
	 */
	public static CoreRuntimeException[] getExceptionStack() {
		return OperationContext.get().getExceptionStack();
	}
	
	/**
	 * Очищает стек исключений
	 */
	public static void clearExceptions() {
		OperationContext.get().clearExceptions();
	}

	/**
	 * Возвращает замерженный пакет.
	 */
	public static <T extends Package> T getBaseMergePackage(Class<T> clasz) {
		// Passes false as the second getPackage argument where getBasePackage passes true. Both
		// then call markNoProxy on BusinessPackage instances; other Package types come back
		// unmarked.
		T p = SessionContext.get().getPackage(clasz, false);
		if (p instanceof BusinessPackage) {
			((BusinessPackage)p).markNoProxy();
		}
		return p;
	}

	/**
	 * Возвращает базовый пакет без прокси
	 */
	public static <T extends Package> T getBasePackage(Class<T> clasz) {
		T p = SessionContext.get().getPackage(clasz, true);
		if (p instanceof BusinessPackage) {
			((BusinessPackage)p).markNoProxy();
		}
		return p;
	}

	/**
	 * Возвращает пакет.
	 */
	public static <T extends Package> T getPackage(Class<T> clasz) {
		return SessionContext.get().getPackage(clasz);
	}
	
	/**
	 * Получает имя пакета с бизнес идентификаторами
	 */
	private static String getRuntimePackage() {
		return GlobalSettings.get().getBusinessPackage();
	}
	
	/**
	 * Получает имя пакета с моделью дз
	 */
	public static String getModelPackage() {
		return GlobalSettings.get().getBusinessModelPackage();
	}

	/**
	 * Возвращает код последней ошибки в виде Number
	 */
	public static Number SQLCODE() {
		return new Number(OperationContext.get().SQLCODE());
	}

	/**
	 * Возвращает сообщение последней ошибки в виде Varchar2
	 */
	public static Varchar2 SQLERRM() { 
		return new Varchar2(OperationContext.get().SQLERRM());
	}
	
	/**
	 * Возращает сообщение, соответствующее коду ошибки
	 */
	public static Varchar2 SQLERRM(Number error_code) {
		return standard.sqlerrm(error_code);
	}
	
	/**
	 * Set user lock open context to session context
	 */
	public static void initUserLockOpen() {
		initContext(USER_LOCK_OPEN);
	}
	
	/**
	 * Set user context to session context
	 */
	public static void initUserContext(boolean reinit) {
		// With reinit, the SYSTEM object and the SYS_DATE setting are reloaded first; without it,
		// the current setting value is copied as is.
		if (reinit) {
			Varchar2 class_id = new Varchar2("SYSTEM");
			// valmgr._static yields the id of the SYSTEM object; a null id skips the refresh.
			Varchar2 id = valmgr._static(class_id);
			if (!id.isNull_booleanValue()) {
				// refresh System object
				try {
					BaseObject object = (BaseObject) valmgr.getObject(id, class_id);
					object.refresh$();
				} catch (CoreRuntimeException e) {
					logger.error("db.System refresh error: " + e.toString());
				}
			}
			Packages.stdio().init_setting("SYS_DATE");
		}
		SessionContext.get().putUserContextItem("SYS_DATE", Packages.stdio().setting("SYS_DATE").getValue());
		Varchar2 sysName = new Varchar2();
		try {
			// Any failure leaves sysName unassigned, and that unassigned value is still stored as
			// SYS_NAME.
			sysName.assign(executor.get_limit(new Varchar2("SYS_NAME")).getValue());
		} catch(Exception ignored) {}
		SessionContext.get().putUserContextItem("SYS_NAME", sysName.getValue());
		// STDLIB.USERID is filled only when the business application is not ignored. It always
		// goes through DEFAULT_SERVICE, not the looked-up SERVICE.
		if (!GlobalSettings.get().isContainerSettingEnabled("ignore.business.application")) {
			String result = DEFAULT_SERVICE.invokeMethod("Z$RUNTIME_STDLIB.USERID");
			SessionContext.get().putUserContextItem("STDLIB.USERID", result);
		}
		
		// USER_CONTEXT is resolved last, after the other items are in place.
		initContext(USER_CONTEXT);
	}
	
	/**
	 * Resolves the item value from the user's profile resource, then from the DEFAULT profile
	 * resource. If no resource exists or its value is empty, "0" is stored. A value starting with
	 * a single quote is stored unchanged as a literal. Any other value is stored as "1" when
	 * ignore.business.application is enabled. Otherwise it is treated as a method name, and the
	 * method's string result is stored.
	 */
	private static void initContext(String userContextName) {
		User user = SessionContext.get().getAuthenticatedUser();
		// getAuthenticatedUser must return a user here, because its profile selects the resource.
		Resource resource = ProfileDataAccess.getInstance().getResource(user.getProfile(), userContextName);
		if (resource == null || resource.getValue() == null) {
		    resource = ProfileDataAccess.getInstance().getResource("DEFAULT", userContextName);
		}

		String methodName = null;
		if (resource != null) {
		    methodName = resource.getValue();
		}

		if (methodName == null || methodName.isEmpty()) {
		    SessionContext.get().putUserContextItem(userContextName, "0");
		} else {
			// isEmpty was checked above, so substring(0, 1) has a character to read.
			if (methodName.substring(0, 1).equals("'")) {
				SessionContext.get().putUserContextItem(userContextName, methodName);
			} else {
				if (GlobalSettings.get().isContainerSettingEnabled("ignore.business.application")) {
					SessionContext.get().putUserContextItem(userContextName, "1");
					logger.warn("User context is not initialized due to container settings");
				} else {
					String result = getContextService().invokeMethod(methodName);
					SessionContext.get().putUserContextItem(userContextName, result);
				}
			}
		}
	}
	
	/**
	 * Получает постоянную информацию о текущей сессии
	 */
	public static Varchar2 userenv(Varchar2 name) {
		// Only SESSIONID is supported, in any letter case; every other name throws.
		if (name.upper().eq("SESSIONID").booleanValue()) {
			return new Varchar2(rtl.session_id);
		}
		throw new RuntimeException("Метод не реализован.");
	}
	
	/**
	 * Получает значение параметра из системной переменной
	 */
	public static Varchar2 sys_context(Varchar2 namespace, Varchar2 name) {
		// Uses a default maximum length of 256.
		return sys_context(namespace, name, new Number(256));
	}
	
	/**
	 * Получает значение параметра из системной переменной
	 */
	public static Varchar2 sys_context(Varchar2 namespace, Varchar2 name, Number param) {
		// A null argument, or a requested length over 4096, yields a null Varchar2 without any
		// lookup.
		if (namespace == null || namespace.isNull_booleanValue() || name == null || name.isNull_booleanValue() || param == null || param.gt(max_content_param_value).booleanValue()) {
			return Null.toVarchar2();
		}
		
		Varchar2 res = new Varchar2(); 
		res.assign(SessionContext.get().getContextItem(namespace.getValue(), name.getValue()));
		// Lengths are capped in two steps. With param 4096 and a 5000-character value, the first
		// branch calls substr(0, 4000). With param 300 and 500 characters, the second calls
		// substr(0, 300). With param 4096 and 4050 characters, neither applies and all 4050 are
		// returned.
		if (param.gt(max_contetnt_length).booleanValue() && res.length().ge(param).booleanValue()) {
			return res.substr(0, max_contetnt_length);
		} else if (res.length().gt(param).booleanValue()) {
			return res.substr(0, param.castToInt());
		}
		
		return res;
	}
	
	/**
	 * Uploads user context values
	 */
	public static void synchronizeUserContext() {
		// Uploads the items over the connection of the current operation; downloadUserContext
		// reads them back over the same connection.
		SessionContext.get().uploadUserContextItems(getCurrentConnection());		
	}
	
	/**
	 * Downloads user context values
	 */
	public static void downloadUserContext() {
		SessionContext.get().downloadUserContextItems(getCurrentConnection());
	}
}
