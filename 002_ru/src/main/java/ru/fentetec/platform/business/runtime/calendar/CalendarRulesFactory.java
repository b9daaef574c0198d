/*
 * Builds a CalendarRules implementation at runtime from calendar settings. It reads the calendar
 * rows through CalendarRulesDataAccess and writes PL/Plus source for a check_date function, with
 * one branch per calendar. plib.plp_parse translates that source to Java, which is wrapped in
 * class plp$CalendarRules and compiled with StringSourceCompiler. The resulting instance is cached
 * together with a hash of the calendar lists and calendar values it was built from. A rebuild
 * happens under the write lock when the cache is empty or when a refresh finds that hash changed.
 */
package ru.fentetec.platform.business.runtime.calendar;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.core.calendar_mgr;
import ru.fentetec.platform.business.runtime.core.plib;
import ru.fentetec.platform.business.runtime.dynamic.DynamicUtils;
import ru.fentetec.platform.compiler.java.dynamic.CompilerException;
import ru.fentetec.platform.compiler.java.dynamic.CompilerOptions;
import ru.fentetec.platform.compiler.java.dynamic.StringSource;
import ru.fentetec.platform.compiler.java.dynamic.StringSourceCompiler;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.orm.Calendars;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Фабрика получения скомпилированных правил работы с календарём.
 */
public class CalendarRulesFactory {
	private static final ILogger LOGGER = Logger.getLogger(CalendarRulesFactory.class);

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static CalendarRulesFactory instance = null;
	/**
	 * Compiled rules in use; null makes the next getCalendarRules call build them.
	 */
	private CalendarRules calendarRules = null;
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Hash of the data the cached rules were built from; 0 before any build and after clearRules.
	 */
	private int hashRules = 0;

	/**
	 * Создать, если необходимо, фабрику правил работы с календарём и вернуть её.
	 * Обеспечивает одноэлементность.
	 * @return singleton instance
	 */
	public static final CalendarRulesFactory getInstance() {
		if (instance == null) {
			instance = new CalendarRulesFactory();
		}
		return instance;
	}

	/**
	 * Очистить правила работы с календарём, если ранее они были созданы.
	 */
	public void clearRules() {
	  // Both fields are reset, so the next getCalendarRules sees null and regenerates.
	  calendarRules = null;
	  hashRules = 0;
	}

	/**
	 * Получить правила работы с календарём и проверить их актуальность.
	 * Если настройки календаря были изменены, информация будет обновлена.
	 * @return объект правил работы с календарём
	 */
	public CalendarRules getCalendarRules() {
		boolean refresh = false;
		// The hash comparison runs only when the global Java check_date setting is off; otherwise
		// the cached rules are returned unless none exist yet.
		if (!GlobalSettings.get().getEnableJavaCalendarCheckDate()) {
			int hash = getHash();
		  if (hash != hashRules) {
			  refresh = true;
		  }
		}
		return getCalendarRules(refresh);
	}

	private int getHash() {
		int hashCal = getHash(CalendarRulesDataAccess.getInstance().getCalendars());
		int	hashCalValue = getHash(CalendarRulesDataAccess.getInstance().getCalendarValue());
		// The two list hashes are combined with XOR, so a change in either list usually changes
		// the result.
		return hashCal ^ hashCalValue;
	}

	/**
	 * XOR of element hash codes, skipping nulls, so element order does not matter and an empty
	 * list gives 0. Example: hashes 5 and 3 give 6, while two elements with equal hashes cancel to
	 * 0.
	 */
	private int getHash(List<?> list) {
		int hash = 0;
		for (Object elem : list) {
			if (elem != null) {
				hash ^= elem.hashCode();
			}
		}
		return hash;
	}

	/**
	 * Получить правила работы с календарём.
	 * Если calRefresh = true, обновить информацию
	 * @param calRefresh необходимость обновления данных по календарю
	 * @return объект правил работы с календарём
	 */
	public CalendarRules getCalendarRules(boolean calRefresh) {
		// A requested refresh is kept only if the data hash really differs. The new hash is stored
		// before the rebuild starts.
		if (calRefresh) {
			int hash = getHash();
		  if (hash != hashRules) {
			  hashRules = hash;
		  } else {
		  	calRefresh = false;
		  }
		}
		boolean locked = false;
		// The lock is taken only when a build may happen; a cached instance is returned without
		// locking.
		if (calendarRules == null || calRefresh) {
			lock.writeLock().lock();
			locked = true;
		}
		try {
			// Checked again after locking, so a thread that waited on a null cache gets the
			// instance another thread just built.
			if (calendarRules == null || calRefresh) {
				String plplus = getPLP();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("calendar service, plp code: \n" + plplus);
				}
				String javaCode = getJava(plplus);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("calendar service, java code: \n" + javaCode);
				}
				// The steps run in order: PL/Plus source, then Java source, then a compiled
				// instance. A compile failure propagates and the finally block still releases the
				// lock.
				calendarRules = createInstance(javaCode);
			}
			return calendarRules;
		} finally {
			if (locked) {
				lock.writeLock().unlock();
			}
		}
	}

	private CalendarRules createInstance(String javaCode) {
		CompilerOptions options = new CompilerOptions();

		// Under jboss the classpath comes from every bundle visible in this class's OSGi bundle
		// context; otherwise it is derived from this class.
		if (!"jboss".equalsIgnoreCase(DynamicUtils.getWebContainer())) {
			options.setClasspath(DynamicUtils.generateClassPath(this.getClass()));
		} else {
			BundleContext bc = FrameworkUtil.getBundle(this.getClass()).getBundleContext();

			Bundle []bundles = bc.getBundles();

			options.setClasspath(DynamicUtils.generateClassPathOSGI(bundles));
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("COMPILER OPTIONS: " + options.getJavacArgs());
		}
		// A null or empty classpath makes the compiler receive null options.
		if (options.getClasspath() == null || options.getClasspath().isEmpty()) {
			options = null;
		}

		StringSourceCompiler compiler = null;
		
		if (!"jboss".equalsIgnoreCase(DynamicUtils.getWebContainer())) {
			compiler = new StringSourceCompiler(ClassLoader.getSystemClassLoader(), options);
		} else {
			compiler = new StringSourceCompiler(DynamicUtils.getBAClassloader(), options);
		}

		compiler.addSource(new StringSource(javaCode));
		CalendarRules calendarRules = null;
		try {
			// The name must match the package and class that getJava writes into the source.
			calendarRules = compiler.createInstance("ru.fentetec.platform.business.runtime.calendar.plp$CalendarRules", CalendarRules.class);
			return calendarRules;
		} catch (CompilerException e) {
			if (null != e.getDiagnostics()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(CompilerException.diagnosticToString(e.getDiagnostics()));
				}
			}
			// Compile errors become a CoreRuntimeException with code -9998 and the diagnostics
			// text; the other failures below become NotImplemented with the message.
			throw new CoreRuntimeException("ru.fentetec.platform.business.app.runtime.PLP.get_java CompilerException ", -9998, CompilerException.diagnosticToString(e.getDiagnostics()), e);
		} catch (InstantiationException e) {
			throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP.get_java InstantiationException - " + e.getMessage());
		} catch (IllegalAccessException e) {
			throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP.get_java IllegalAccessException - " + e.getMessage());
		} catch (Throwable e) {
			throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP.get_java Throwable - " + e.getMessage());
		}
	}

	private String getJava(String plplus) {
		Varchar2 javaCode = Null.toVarchar2();
		ru.fentetec.platform.core.runtime.type.Number result = Null.toNumber();
		plib parser = new plib();
		// plp_parse writes the Java text into javaCode and returns 0 on success.
		result.assign(parser.plp_parse(new Varchar2(plplus), javaCode));

		// A nonzero result throws with the result code, SQLERRM and the full PL/Plus source.
		if (!result.eq(0).booleanValue()) {
			throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP.parse " + result +
											Context.SQLERRM().getValue() + " <" + plplus + ">");
		}

		Varchar2 imports = new Varchar2(parser.get_imports());

		// The imports collected by the parser follow the package line. The generated method is
		// placed after @Override inside a class implementing CalendarRules.
		return "package ru.fentetec.platform.business.runtime.calendar;\n" + imports.getValue() +
						"\npublic class plp$CalendarRules implements ru.fentetec.platform.business.runtime.calendar.CalendarRules {\n" +
						"\t@Override\n\t" + javaCode.getValue() + "}";
	}

	/**
	 * Example: calendar 10 with rule ":d > x" and calendar 20 with no rule give "if id = 10 then
	 * if (dd > x) then return '1'; else return '0'; end if; elsif id = 20 then return '0'; end if;
	 * return null;".
	 */
	private String getPLP() {
		String plplus = "";
		String fragment = "";
		boolean isContents = false;

		List<Calendars> calendars = CalendarRulesDataAccess.getInstance().getCalendars();

		// вставляем в код заголовок функции и тип возвращаемого значения
		fragment = "\tfunction check_date(id number, d date) return varchar2 is\n" +
				"\t\tdd date := trunc(d);\n" +
				"\tbegin\n";
		plplus += fragment;
		// наращиваем объявление процедуры заголовками для if-ов
		for (Calendars cal : calendars) {
			// The first calendar opens with "if"; each later one gets the "els" prefix, making
			// "elsif".
			if (isContents) {
				fragment = "\t\tels";
			} else {
				fragment = "\t\t";
				isContents = true;
			}
			fragment += "if id = " + cal.getUniqueId().toString() + " then\n";
			// A calendar with a null or empty rule always answers '0'.
			if ((cal.getRule() == null) || (cal.getRule().length() == 0)) {
				fragment += "\t\t\treturn '0';\n";
			} else {
			  // A rule is embedded only if check_rule returns 0. Its :d and :D become the
			  // truncated date dd, and carriage returns are removed.
			  if (calendar_mgr.check_rule(new Varchar2(cal.getRule())).eq(0).booleanValue()) {
				  fragment += "\t\t\tif (" +
								  cal.getRule().replace(":d", "dd").replace(":D", "dd").replace(String.valueOf('\r'), new String()) +
								  ") then\n\t\t\t\treturn '1';\n\t\t\telse\n\t\t\t\treturn '0';\n\t\t\tend if;\n";
			  } else {
				  // A rule rejected by check_rule makes that calendar answer null.
				  fragment += "\t\t\treturn null;\n";
			  }
		  }
			plplus += fragment;
		}
		// закрываем последний if
		if (isContents) {
			// The closing "end if" is written only when at least one branch exists; with no
			// calendars the body is just "return null".
			fragment = "\t\tend if;\n";
		} else {
			fragment = "";
		}
		// в конце возвращаем null (произойдет, если будет передан неопределенный код)
		fragment += "\t\treturn null;\n\tend;";
		plplus += fragment;
		return "pragma ORIGIN('PUBLIC');\n" + plplus;
	}
}
