/*
 * Helpers for locating and calling business methods. They build the Java class name for a method
 * from its owner class id and short name, and load that class directly or through the business
 * application factory. They also pick a reflective Method by name and number of parameters, and
 * turn values into strings. The two static services are looked up once, when this class
 * initialises, and every caller shares them, TransactionManager included.
 */
package ru.fentetec.platform.business.runtime.method;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;

import ru.fentetec.platform.business.api.BusinessApplicationFactory;
import ru.fentetec.platform.business.runtime.IBusinessAPI;
import ru.fentetec.platform.core.container.ContainerBootstrap;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.audit.IAuditService;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.osgi.ServicesFactory;
import ru.fentetec.platform.core.container.util.ThreadSafeDateParser;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.util.ReflectionUtils;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class MethodUtils {

	public static final IBusinessAPI BUSINESS_API = ServiceUtils
			.lookup(IBusinessAPI.class);
	public static final IAuditService AUDIT_SERVICE = ServiceUtils
			.lookup(IAuditService.class);
	private static final String PACK_NAME_SEP = ".";
	
	public static String getMethodShortName(final String methodShortName) {
		return escapeMethodShortName(methodShortName);
	}

	/**
	 * Replaces every '#' with '$' so that a method short name can be part of a Java class name;
	 * null is returned as null.
	 */
	public static String escapeMethodShortName(final String methodShortName) {
		if (methodShortName == null)
			return null;
		return methodShortName.replace("#", "$");
	}
	
	/**
	 * Проверка, начинается ли строка (чаще всего идентификатор класса) с $$$_
	 */
	public static boolean isClassIdHas$$$(String id) {
		return (id != null && id.startsWith("$$$_"));
	}
	
	public static Class<? extends Package> getMethodClass(MetaMethod method)
			throws Exception {
		// Определяется Java класс пакета, которому принадлежит метод
		return getMethodClass(method.getOwnerClass().getId(), method
				.getShortName());
	}

	/**
	 * Example: classId "ORDER" with short name "calc#1" gives <business package>.order.CALC$1. The
	 * id is lower-cased, and the short name is upper-cased and then escaped.
	 */
	public static Class<? extends Package> getMethodClass(String classId,
			String methodShortName) throws Exception {
		// Формируется имя Java класа, который описывает функционал инвокации метода
		String javaClassName = GlobalSettings.get().getBusinessPackage()
				+ PACK_NAME_SEP + classId.toLowerCase() + PACK_NAME_SEP
				+ getMethodShortName(methodShortName.toUpperCase());
		return getMethodClass(javaClassName);
	}

	public static Class<? extends Package> getMethodClass(String javaClassName) throws Exception {
		// Определяется Java класс пакета, которому принадлежит метод
		try {
			return (Class<? extends Package>) ReflectionUtils.classForName(javaClassName);
		} catch (ClassNotFoundException e) {
			final BusinessApplicationFactory baf = ServicesFactory.getBusinessApplicationFactory();
			if (baf == null) {
				if(ContainerBootstrap.isRegisteredBusinessApplication()) {
					throw new Exception("Приложение занято обновлением компонентов. Повторите попытку через несколько минут.");
				}
				throw e;
			}
			return baf.getJavaClass(javaClassName);
		}			
	}

	/**
	 * Names match without regard to case. With paramsCount -1 the overload with the most
	 * parameters wins, and the first one found wins a tie. Any other count takes only overloads of
	 * exactly that many parameters. A single such overload is returned as is. Among several, the
	 * first whose parameter types all pass checkMethodParameterType is returned. If none passes,
	 * the result is null, because memo is only set in the -1 mode.
	 */
	public static Method getMethodWithParameters(Method methods[],
			String methodName, int paramsCount) {
		ArrayList<Method> methodsArray = new ArrayList<Method>();
		Method memo = null;
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (m.getName().equalsIgnoreCase(methodName)) {
				if (paramsCount == -1) {
					if (memo == null)
						memo = m;
					else if (memo.getParameterTypes().length < m
							.getParameterTypes().length) {
						memo = m;
					}
				} else {
					if (m.getParameterTypes().length == paramsCount)
						methodsArray.add(m);
				}

			}
		}
		if (methodsArray.size() == 1) {
			return methodsArray.get(0);
		} else {
			for (Method m : methodsArray) {
				boolean allTypesValid = true;
				for (Class cls : m.getParameterTypes()) {
					if (!(BUSINESS_API
							.checkMethodParameterType(cls))) {
						allTypesValid = false;
						break;
					}
				}
				if (allTypesValid)
					return m;
			}
		}
		return memo;
	}

	public static String valueToString(Object value) {
		if (value == null)
			return null;
		// Timestamps are written as day/month/year with a 24-hour time.
		if (value instanceof Timestamp) {
			return ThreadSafeDateParser.format(
					((Timestamp) value).getTime(), "dd/MM/yyyy HH:mm:ss");
		} else if (value instanceof BigDecimal) {
			// compareTo ignores scale, so 0.00 and 0E-10 both come out as "0" instead of their
			// toString forms.
			if (((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
				return "0";
			} else {
				return value.toString();
			}
		} else {
			return value.toString();
		}
	}	
	
	public static Object getValueFromObject(final Object obj) {
		return BUSINESS_API.getValueFromObject(obj);
	}	

}
