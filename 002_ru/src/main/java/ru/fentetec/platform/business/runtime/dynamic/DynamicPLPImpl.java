/*
 * Compiles PL/SQL-style source text at runtime into Java classes that implement DynamicPLP, and
 * hands out fresh instances of them. A request goes from get_dplp to get_plplus, which wraps the
 * source in an outer_vessel/inner_vessel routine chosen by the mode. Next, get_java runs the plib
 * parser and splices its Java output into a class. In that class the one EXECUTE* method matching
 * the mode is live, and the others return Null values or do nothing. A string compiler then builds
 * the class against either an OSGi bundle classpath or the system class loader. Compiled classes
 * sit in a static cache shared by every object of this class, while each object holds its own bind
 * maps (set before any "_OUT" request) and a registry of numbered cursors.
 */
package ru.fentetec.platform.business.runtime.dynamic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

import ru.fentetec.platform.business.runtime.core.plib;
import ru.fentetec.platform.business.runtime.util.RandomUtils;
import ru.fentetec.platform.compiler.java.dynamic.CompilerException;
import ru.fentetec.platform.compiler.java.dynamic.CompilerOptions;
import ru.fentetec.platform.compiler.java.dynamic.StringSource;
import ru.fentetec.platform.compiler.java.dynamic.StringSourceCompiler;
import ru.fentetec.platform.core.runtime.exception.ApplicationErrorException;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Per-object state is the bind maps and the cursor registry. Compiled classes are shared through
 * the static instances cache, so two objects asking for the same source, mode and bind shape get
 * instances of one class.
 */
public class DynamicPLPImpl {

	//Bind variables used by the "_OUT" modes
	private Map<String, Object> binds = new HashMap<String, Object>();
	/**
	 * Declared PL/SQL type for each bind name, looked up with the keys of binds. A name missing
	 * here is written as the text "null" into both the cache key and the "in out" parameter list.
	 */
	private Map<String, String> binds_type = new HashMap<String, String>();

	private static final ILogger logger = Logger.getLogger(DynamicPLPImpl.class);
	/**
	 * Compiled classes shared by every object of this class. The key is the raw source, an
	 * underscore, the mode and the binds key, taken before any trimming, so text that differs only
	 * in surrounding whitespace is compiled twice. Entries are added by computeIfAbsent and
	 * nothing in this class removes them.
	 */
	private static Map<String, Class<? extends DynamicPLP>> instances = new ConcurrentHashMap<String, Class<? extends DynamicPLP>>();
	/**
	 * Maps an open cursor number to the DynamicPLP bound to it. This class only reads the map;
	 * entries are put by callers through getCursorInstances, which returns this same map.
	 */
	private Map<Integer, DynamicPLP> cursorInstances = new HashMap<Integer, DynamicPLP>();
	/**
	 * Line separator used when joining generated PL/SQL and Java text; it is a fixed line feed
	 * whatever the platform.
	 */
	private static final String NL = String.valueOf('\n');
	/**
	 * Last cursor number handed out. open_cursor increments it before use, so starting from 0 the
	 * first cursor is 1; setCursorID moves this counter directly.
	 */
	private Integer cursor_id = 0;
	/**
	 * Numbers currently treated as open. checkCursorOpen tests membership here with a linear scan
	 * of the list.
	 */
	private Collection<Integer> cursor_ids = new ArrayList<Integer>();
	/**
	 * Error code given to ApplicationErrorException when plib.plp_parse reports a non-zero status.
	 */
	private Integer parse_err = -20100;

	/**
	 * Same as the String overload, with the mode character turned into a one-character string.
	 * Only one-letter modes such as E, N, C, D, B or J can be reached this way.
	 */
	public DynamicPLP get_dplp(Varchar2 plplus_, char mode) {

		return get_dplp(plplus_, Character.toString(mode));
	}

	/*
	 * Using PLP source code and response type, retrieves DynamicPLP java class
	 * response_type MAY BE: E - procedure N - function return number C -
	 * function return varchar2 B - function return boolean D - function return
	 * date T - plsql table as parameter
	 */
	public DynamicPLP get_dplp(Varchar2 plplus_, String mode) {
		Class<? extends DynamicPLP> plp = null;
		// Empty unless the mode contains "_OUT" after its first character. For "N_OUT" with one
		// bind x of declared type number, it is "_x:number:" followed by the class name of the
		// bound value.
		String bindsKey = getBindsKey(mode);
		// Hash-derived name such as "Key_123" that becomes the package segment of the generated
		// class. It is computed on every call, but only used when the class actually has to be
		// compiled.
		String key = getKey(plplus_.getValue() + bindsKey, mode);
		// the cache is keyed by the full source, mode and binds; key is used as the package name
		// of the generated class
		plp = instances.computeIfAbsent(plplus_.getValue() + "_" + mode + bindsKey, k -> {
			// Throwaway holders that the five-argument get_dplp fills with the generated class
			// name and Java source; nothing reads them once the class is returned.
			Varchar2 className = Null.toVarchar2();
			Varchar2 javaCode = Null.toVarchar2();
			// Compilation runs inside computeIfAbsent, so concurrent requests for the same key
			// wait for one compile instead of each compiling. If compilation throws, the exception
			// reaches the caller and no entry is stored, so the next request tries again from
			// scratch.
			return get_dplp(plplus_, mode, className, javaCode, key);
		});
		
		// A new object is created on every call, even on a cache hit, so the RESULT, PARAM and
		// binds fields of a generated class are never shared between two callers.
		return getNewInstance(plp);
	}

	/**
	 * Creates an object through the class's accessible no-argument constructor. Reflective
	 * failures become NotImplemented, carrying only the original message.
	 */
	private DynamicPLP getNewInstance(Class<? extends DynamicPLP> plp) {
		try {
			return plp.newInstance();
		} catch (InstantiationException e) {
			throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP.get_java InstantiationException - "
					+ e.getMessage());
		} catch (IllegalAccessException e) {
			throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP.get_java IllegalAccessException - "
					+ e.getMessage());
		}
	}

	/**
	 * Char overload of the compile-only entry point; it turns the mode into a one-character string
	 * and delegates.
	 */
	public Class<? extends DynamicPLP> get_dplp(Varchar2 plplus_, char mode, Varchar2 className, Varchar2 javaCode,
			String packageName) {
		return get_dplp(plplus_, Character.toString(mode), className, javaCode, packageName);
	}

	/**
	 * Builds and compiles a class without touching the cache. It wraps the source, translates and
	 * splices it into Java, then compiles in the container-specific way. className and javaCode
	 * are out-parameters that end up holding the class name and the full Java source.
	 */
	public Class<? extends DynamicPLP> get_dplp(Varchar2 plplus_, String mode, Varchar2 className, Varchar2 javaCode,
			String packageName) {
		// Returns null when plplus_ is null or holds a null value. In that case get_java returns
		// at once, javaCode stays null, and the compiler below receives the empty string as
		// source.
		String plplus = get_plplus(plplus_, mode);

		// Both out-parameters are cleared first, so values a caller passed in cannot leak through
		// when get_java returns early.
		className.assign(Null.toVarchar2());
		javaCode.assign(Null.toVarchar2());
		get_java(plplus, mode, className, javaCode, packageName);
		String code = "";
		// Only a non-null result from get_java replaces the empty default.
		if (!javaCode.isNull_booleanValue())
			code = javaCode.getValue();
		// Untranslated source kept only for the debug log written when compilation fails.
		String originalCode = "";
		if (plplus_ != null && !plplus_.isNull_booleanValue())
			originalCode = plplus_.getValue();
		// Called on every compile, before the container name is read that picks the compile path
		// below.
		DynamicUtils.initalize();
		String webContainer = DynamicUtils.getWebContainer();
		// A container name equal to jboss in any letter case selects compilation against the
		// classpath of every installed OSGi bundle. Any other value, including null, falls through
		// to the system class loader path.
		if ("jboss".equalsIgnoreCase(webContainer)) {
			// Goes to standard output rather than through the logger, so log levels do not affect
			// it.
			System.out.println("Generating osgi classpath");
			return get_djava_osgi(code, className.getValue(), originalCode, packageName);
		}

		return get_djava(code, className.getValue(), originalCode, packageName);
	}

	/**
	 * Compiles javaCode inside an OSGi framework: the classpath lists every bundle known to this
	 * class's bundle context, and the parent loader comes from DynamicUtils.
	 * FrameworkUtil.getBundle returns null for a class not loaded from a bundle, so this path
	 * works only when this class is deployed as a bundle.
	 */
	private Class<? extends DynamicPLP> get_djava_osgi(String javaCode, String className, String originalCode,
			String packageName) {
		CompilerOptions options = new CompilerOptions();
		// The context of this class's own bundle is used only to enumerate the installed bundles;
		// their list feeds the classpath built on the next lines.
		BundleContext bc = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
		Bundle[] bundles = bc.getBundles();

		options.setClasspath(DynamicUtils.generateClassPathOSGI(bundles));

		StringSourceCompiler compiler = new StringSourceCompiler(DynamicUtils.getBAClassloader(), options);

		// The whole generated class is one source unit; its fully qualified name is first given to
		// the compiler in createInstance below.
		StringSource source = new StringSource(javaCode);
		compiler.addSource(source);
		// The created object serves only to obtain its class. It is discarded here, and get_dplp
		// makes the instances it hands out.
		DynamicPLP d_plp = null;
		try {
			// The fully qualified name must match the package line get_java writes:
			// "ru.fentetec.platform.business.runtime." + packageName + "." + className.
			d_plp = compiler.createInstance("ru.fentetec.platform.business.runtime." + packageName + "." + className,
					DynamicPLP.class);
		} catch (CompilerException e) {
			// Compiler diagnostics, the original source and the generated Java go to the log only
			// at debug level. The thrown CoreRuntimeException always carries code -9998 and the
			// diagnostics text, whatever the log level.
			if (e.getDiagnostics() != null) {
				if (logger.isDebugEnabled()) {
					logger.debug(CompilerException.diagnosticToString(e.getDiagnostics()));
					logger.debug("PLPLUS=<" + originalCode + ">");
					logger.debug("JAVA=<" + javaCode + ">");
				}
			}
			throw new CoreRuntimeException("ru.fentetec.platform.business.app.runtime.PLP.get_java CompilerException ",
					-9998, CompilerException.diagnosticToString(e.getDiagnostics()), e);
		} catch (InstantiationException e) {
			throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP.get_java InstantiationException - "
					+ e.getMessage());
		} catch (IllegalAccessException e) {
			throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP.get_java IllegalAccessException - "
					+ e.getMessage());
		} catch (Throwable e) {
			throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP.get_java Throwable - " + e.getMessage());
		}

		// The cast is unchecked, but createInstance was asked for a DynamicPLP, so the class it
		// returns implements that interface.
		return (Class<? extends DynamicPLP>) d_plp.getClass();
	}

	/**
	 * The mode is appended after the source before hashing, so the same text in two modes normally
	 * lands in two different packages.
	 */
	private String getKey(String source, String mode) {
		// Worked case: if str.hashCode() were Integer.MIN_VALUE, widening gives -2147483648L and
		// Math.abs gives 2147483648, so the key is "Key_2147483648". The int overload of Math.abs
		// would have left that value negative.
		String str = source + "_" + mode;
		// Math.abs on the widened hash keeps the result non-negative, so the key has no minus sign
		// and can serve in a package name.
		return "Key_" + Math.abs((long) str.hashCode());
	}

	/**
	 * Describes the binds of an "_OUT" mode (names, declared types and value classes) in the
	 * order they are written into the generated code; other modes give an empty string.
	 */
	private String getBindsKey(String mode) {
		// The index must be positive, so "E_OUT" (index 1) and "N_T_OUT" (index 3) count as bind
		// modes, while "E" (index -1) yields the empty string.
		if (mode.indexOf("_OUT") <= 0)
			return "";
		StringBuilder sb = new StringBuilder();
		// HashMap order is unspecified but stays the same while the map is unchanged. get_plplus
		// and get_java walk this same map, so the key, the PL/SQL parameter list and the Java
		// locals all list the binds in one order.
		for (Entry<String, Object> pair : binds.entrySet()) {
			Object value = pair.getValue();
			// Each bind adds "_name:type:class", e.g. "_x:number:java.lang.String" for bind x
			// declared number holding a String; a null value adds "null" as the class part. The
			// value class is part of the key because get_java declares each bind local with that
			// runtime class, so a different class needs a different compiled class.
			sb.append('_').append(pair.getKey()).append(':').append(binds_type.get(pair.getKey()))
					.append(':').append(value == null ? "null" : value.getClass().getName());
		}
		return sb.toString();
	}

	/*
	 * ENGLISH: Wraps PLP source code to PLP dynamic method to cut response type.
	 * RUSSIAN: Процедура по оборачиванию исходного PL/SQL кода внутренней функцией
	 */
	private String get_plplus(Varchar2 plplus_, String res_type_)
	{
		//ENGLISH: Local variables indicates parameters for PL/SQL package
		//RUSSIAN: Локальные переменные для параметров PL/SQL пакета
		String res_type = res_type_;
		// Set when the mode asks for table parameters. It switches the helper declarations from
		// the PARAM vessel to the three table variables.
		boolean tbl_ex = false;
		String head = "";
		String part = "";
		// Stays empty for modes without binds, so outer_vessel and inner_vessel are then declared
		// with no parameter list at all.
		String bind_vars_decl = "";
		// Used only in the call to inner_vessel, so without binds the call is written
		// "inner_vessel()".
		String bind_vars_pass_decl = "()";

		// A null reference or a null value skips all wrapping, and the method returns null at the
		// end.
		if (plplus_ != null && !plplus_.isNull_booleanValue())
		{
			//ENGLISH: Local variable, indicates PL/SQL source code
			//RUSSIAN: Самостоятельная переменная для расшифровки исходного кода
			String plplus = plplus_.getValue();
			//ENGLISH: Evaluations of response type
			//RUSSIAN: Проверка не является ли это вызов процедуры, использующей таблицы
			// plsql в качестве параметра
			if (res_type.indexOf("_T") > 0) {
				// Removes the first "_T" and keeps the rest: "N_T" becomes "N", "CLOB_T" becomes
				// "CLOB" and "C_T_OUT" becomes "C_OUT". The switch below therefore sees only the
				// return type, plus any "_OUT" that is cut later.
				res_type = res_type.substring(0, res_type.indexOf("_T")) + res_type.substring(res_type.indexOf("_T") + 2);

				tbl_ex = true;
			}
			//ENGLISH: Trims PL/SQL source
			//RUSSIAN: Обрезаем исходный код
			plplus = plplus.trim();
			//ENGLISH: PL/SQL parameter for processing different input types
			//RUSSIAN: Условие для опеределения типа нашего блока
			// declare или begin
			if (!plplus.regionMatches(true, 0, "BEGIN", 0, 5))
			{
				// The keyword tests ignore letter case. A DECLARE prefix is removed only in mode
				// E: "DECLARE x number; BEGIN null; END;" becomes " x number; BEGIN null; END;",
				// which then follows "procedure inner_vessel is" and serves as that procedure's
				// declarations and body.
				if (plplus.regionMatches(true, 0, "DECLARE", 0, 7) && res_type.equals("E"))
				{
					// Keeps everything after the seven letters of the keyword, including the space
					// that followed it.
					plplus = plplus.substring(7);
				} else
				{
					// Every mode other than J encloses the text in a nested block. For example,
					// "RESULT := 1;" in mode N becomes "BEGIN RESULT := 1; END;", and a DECLARE
					// block outside mode E becomes "BEGIN DECLARE ... END;". Text in mode J is
					// passed on unwrapped.
					if (!res_type.equals("J")){
						plplus = "BEGIN " + plplus + " END;";
					}
				}
			}
			//ENGLISH: Local variables for blocks of dynamic method
			//RUSSIAN: Локальные переменные для кода-обертки
			String params = "";
			// Table modes declare str_params, clob_params and blob_params. These declarations sit
			// in outer_vessel ahead of inner_vessel, so the wrapped source can refer to them as
			// enclosing-scope variables.
			if (tbl_ex) {
				params  = NL + "str_params constant.STRING_TABLE;" + NL + "clob_params dbms_sql.clob_table;" + NL
						+ "blob_params dbms_sql.blob_table;" + NL;
			}
			else
			{
				// Non-table modes give the wrapped source a PARAM table of varchar2 indexed by
				// binary_integer. On the Java side these modes fill the PARAM field of the new
				// object from PARAM_STRING through FILL_PARAM.
				params = NL +  "type vessel_type is table of varchar2(32767) index by binary_integer;" + NL +
						"PARAM vessel_type;" + NL;
			}
			// Each bind is written twice: as a formal "name in out type" for both vessel
			// declarations, and as an actual argument for the call. For example, binds a:number
			// and b:varchar2 give "(a in out number, b in out varchar2)" and "(a, b)".
			if (res_type.indexOf("_OUT") > 0)
			{
				bind_vars_decl = "(";
				bind_vars_pass_decl = "(";
				Iterator<Entry<String, Object>> it = binds.entrySet().iterator();
				while (it.hasNext())
				{
					Entry<String, Object> pair = it.next();
			        // A comma is added only when the list already has an entry, which is detected
			        // by the text still being the bare "(".
			        bind_vars_decl += (bind_vars_decl.equals("(") ? "" : ", ") + pair.getKey() + " in out " + binds_type.get(pair.getKey());
			        bind_vars_pass_decl += (bind_vars_pass_decl.equals("(") ? "" : ", ") + pair.getKey();
			    }
				bind_vars_decl += ")";
				bind_vars_pass_decl += ")";
				// Cuts the mode at "_OUT", so "N_OUT" becomes "N". Together with the earlier "_T"
				// removal, only the return-type code reaches the switch.
				res_type = res_type.substring(0, res_type.indexOf("_OUT"));
			}
			//ENGLISH: Local variables for dynamic method body
			//RUSSIAN: Переменные для тела конструктора
			String body = "";
			// Each return type gets its own outer_vessel header. A function also declares RESULT
			// of the returned type inside outer_vessel; the wrapped source assigns it, and
			// inner_vessel returns it.
			switch (res_type)
			{
				case "E" :
				{
					// Procedure mode: the source, starting either with BEGIN or with the
					// declarations left after DECLARE, is itself the whole body of inner_vessel,
					// so no "begin" is added.
					head = "procedure outer_vessel" + bind_vars_decl + " is " + params  +
						"procedure inner_vessel" + bind_vars_decl + " is ";
					break;
				}
				case "N" :
				{
					// Number function. The closing text added further down returns RESULT from
					// inner_vessel, and outer_vessel returns inner_vessel's value.
					head = "function outer_vessel" + bind_vars_decl + " return number is RESULT number;" + params +
						"function inner_vessel" + bind_vars_decl + " return number is ";
					break;
				}
				case "C" :
				{
					// RESULT is varchar2(32767), the same size as each entry of the PARAM vessel
					// table.
					head = "function outer_vessel" + bind_vars_decl + " return varchar2 is RESULT varchar2(32767);" + params +
						"function inner_vessel" + bind_vars_decl + " return varchar2 is ";
					break;
				}
				case "D" :
				{
					// Date function, built on the same pattern as the number case with RESULT
					// declared as date.
					head = "function outer_vessel" + bind_vars_decl + " return date is RESULT date;" + params +
						"function inner_vessel" + bind_vars_decl + " return date is ";
					break;
				}
				case "B" :
				{
					// Boolean function, again declaring a RESULT of the returned type in
					// outer_vessel.
					head = "function outer_vessel" + bind_vars_decl + " return boolean is RESULT boolean;" + params +
						"function inner_vessel" + bind_vars_decl + " return boolean is ";
					break;
				}
				case "BLOB" :
				{
					// Reached only by the full mode name BLOB, optionally followed by "_T" or
					// "_OUT", never by a single letter.
					head = "function outer_vessel" + bind_vars_decl + " return blob is RESULT blob;" + params +
						"function inner_vessel" + bind_vars_decl + " return blob is ";
					break;
				}
				case "CLOB" :
				{
					// Reached only by the full mode name CLOB, optionally followed by "_T" or
					// "_OUT".
					head = "function outer_vessel" + bind_vars_decl + " return clob is RESULT clob;" + params +
						"function inner_vessel" + bind_vars_decl + " return clob is ";
					break;
				}
				case "J" :
				{
					// J gets no vessel routines at all: only the parameter declarations are put in
					// front of the untouched source.
					head = params;
					break;
				}
				default :
					// Any return code not listed, e.g. "X" or "N_X", ends here before anything has
					// been parsed or compiled.
					throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP: invalid mode = " + res_type);
			}

			//ENGLISH: Local body's of method
			//RUSSIAN: Завершающий код внутренней функции
			if (res_type.equals("E"))
				part = "begin inner_vessel" + bind_vars_pass_decl + "; end;";
			else if(res_type.equals("J"))
			{
				// J appends nothing after the source.
				part = "";
			} else
			{
				// Functions close inner_vessel after the source with "return RESULT; end;", then
				// give outer_vessel a body that returns inner_vessel's result. head gets "begin "
				// so that the source's own BEGIN ... END; nests inside inner_vessel's body.
				part = " return RESULT; end; " +
						"begin return inner_vessel" + bind_vars_pass_decl + "; end;";
					head += "begin ";
			}

			body = "pragma ORIGIN('PUBLIC');" + NL
					+head + plplus + part;

			return(body);
		}
		// Reached only for a null source or a source holding a null value.
		return null;
	}

	/*
	 * ENGLISH: Creates the java class source and the class name
	 * RUSSIAN: Создает java класс и имя класа
	 */
	private void get_java(String plplus, String mode, Varchar2 className, Varchar2 strCode, String packageName)
	{
		// Nothing is generated for an empty wrapper, so both out-parameters keep whatever the
		// caller set, which is Null in get_dplp.
		if (plplus == null || plplus.length() == 0) {
			return;
		}
		ru.fentetec.platform.core.runtime.type.Number num = Null.toNumber();
		Varchar2 java_code = Null.toVarchar2();
		plib the_plib = new plib();
		// plp_parse writes the translated Java into java_code and returns a status; zero means
		// success.
		num.assign(the_plib.plp_parse(new Varchar2(plplus), java_code));
		// On a non-zero status, the status, the parser message and the wrapped source are logged
		// at error level, and the parser message is thrown with code -20100; nothing is compiled.
		if (!num.eq(0).booleanValue()) {
			Varchar2 plp$err_text = the_plib.get_plp$err_text();
			logger.error(String.format("%s(%d): %s.\r\n\r\n<%s>", "ru.fentetec.platform.business.app.runtime.PLP.parse",
					num.getIntValue(), plp$err_text, plplus));
			throw new ApplicationErrorException(parse_err.intValue(), plp$err_text.getValue());
		}
		// Import lines produced by the same parse; they are placed right after the generated
		// package line.
		Varchar2 imps = new Varchar2(the_plib.get_imports());
		String str = java_code.getValue();
		int ind;
		String class_name, class_instance;
		String tail = "";
		String head = "";
		String part = "";

		// Every mode not starting with J expects the parser output to contain a "final class"
		// declaration whose members close with "};", followed by a field of that class type
		// initialised with its constructor call. The text is cut into those pieces and rebuilt as
		// a public DynamicPLP class.
		if (!mode.startsWith("J")) {
			ind = str.indexOf("final class");
			// The class name is the text between "final class" (11 characters) and the next "{",
			// trimmed, so "final class Foo {" gives "Foo".
			className.assign(new Varchar2(class_name = str.substring(ind + 11, str.indexOf("{", ind)).trim()));
			// Anything before "final class" in the parser output is dropped; only the imports from
			// get_imports are kept.
			str = str.substring(ind);
			ind = str.indexOf(" {");
			head = str.substring(0, ind);
			// part becomes, for example, "final Foo", the start of the instance declaration that
			// follows the class body.
			part = head;
			part = part.replace(" class ", " ");
			ind = str.indexOf(part);
			// tail runs from that instance declaration to the end of the parser output.
			tail = str.substring(ind);
			// Worked case: for "final class Foo { int a; }; final Foo inst = new Foo(); rest",
			// part first becomes " { int a; }; ". The slice between the two-character " {" and the
			// last "};" then leaves " int a; ", the members moved into the generated class.
			part = str.substring(head.length(), ind);
			ind = part.lastIndexOf("};");
			part = part.substring(2, ind);
			// The instance name is the text between the class name and the first "=" in tail; in
			// the worked case it is "inst".
			class_instance = tail.substring(tail.indexOf(class_name) + class_name.length(), tail.indexOf("=")).trim();

			// The package line must match the name requested in get_djava and get_djava_osgi.
			// head.substring(6) drops "final ", so the class becomes public with the parser's own
			// name, e.g. "public class Foo". The clob_table and blob_table imports serve the
			// unqualified types in the _TBL signatures, and binds starts as an empty HashMap until
			// SET_BINDS replaces it.
			str = "package ru.fentetec.platform.business.runtime." + packageName + ";" + NL + imps.getValue() + NL
					+ "import ru.fentetec.platform.business.runtime.SqlPackage.clob_table;" + NL
					+ "import ru.fentetec.platform.business.runtime.SqlPackage.blob_table;" + NL
					+ "import java.util.HashMap;" + NL
					+ "import java.util.Map;" + NL + NL
					+ "public " + head.substring(6)
					+ " implements ru.fentetec.platform.business.runtime.dynamic.DynamicPLP {" + NL
					+ "private constant.StringTable PARAM = new constant.StringTable();" + NL
					+ "private constant.StringTable STR_PARAMS = new constant.StringTable();" + NL
					+ "private clob_table CLOB_PARAMS = new clob_table();" + NL
					+ "private blob_table BLOB_PARAMS = new blob_table();" + NL
					+ "private Map<String, Object> binds = new HashMap<>();";
			// The first "Foo();" in tail is the constructor call that ends the instance
			// declaration. Everything up to and including it becomes the first statement of the
			// method opened in the switch below.
			head = class_name + "();";
			ind = tail.indexOf(head);
			// This "_T" test and the case chosen below read the same mode. So in every case that
			// appends head, code reading STR_PARAMS_, CLOB_PARAMS_ and BLOB_PARAMS_ lands in a
			// _TBL method that has those parameters, and code reading PARAM_STRING and DELIMITER
			// lands in a method that has those.
			if (mode.indexOf("_T") > 0)
			{
				// Because the generated class keeps the parser's class name, the declaration
				// creates a new object of the generated class itself. Each non-null table argument
				// is then assigned, via copy(), into that object's fields, not into this.
				head = tail.substring(0, ind+=head.length()) + NL +
						"    if (STR_PARAMS_ != null && !STR_PARAMS_.isNull_booleanValue())" + NL +
						"    \t" + class_instance + ".STR_PARAMS = STR_PARAMS_.copy();" + NL +
						"    if (CLOB_PARAMS_ != null && !CLOB_PARAMS_.isNull_booleanValue())" + NL +
						"    \t" + class_instance + ".CLOB_PARAMS = CLOB_PARAMS_.copy();" + NL +
						"    if (BLOB_PARAMS_ != null && !BLOB_PARAMS_.isNull_booleanValue())" + NL +
						"    \t" + class_instance + ".BLOB_PARAMS = BLOB_PARAMS_.copy();";
			} else
			{
				// Non-table modes instead split PARAM_STRING by DELIMITER into the new object's
				// PARAM table through FILL_PARAM.
				head = tail.substring(0, ind+=head.length()) + NL +
						"getPackage(ru.fentetec.platform.business.app.runtime.PLP.class).FILL_PARAM(" + class_instance
								+ ".PARAM, PARAM_STRING , DELIMITER); ";
			}
			// The rest of the parser output after the constructor call continues the opened
			// method. The method headers written below carry no closing brace of their own.
			tail = tail.substring(ind);
		} else {
			// J modes take the parser output whole, without splitting, under the name TextJob_
			// followed by a random int. That name is fixed once the compiled class is cached.
			class_name = "TextJob_" + RandomUtils.getRandomInt();
			className.assign(class_name);
			// The J header declares no PARAM, STR_PARAMS, CLOB_PARAMS, BLOB_PARAMS or binds fields
			// and imports no Map. The methods written for J below therefore compile only if the
			// parser output supplies those names, FILL_PARAM and initialize.
			String strImpl = "package ru.fentetec.platform.business.runtime." + packageName + ";" + NL + imps.getValue() + NL
					+ "import ru.fentetec.platform.business.runtime.SqlPackage.clob_table;" + NL
					+ "import ru.fentetec.platform.business.runtime.SqlPackage.blob_table;" + NL
					+ "public class " + class_name + " implements ru.fentetec.platform.business.runtime.dynamic.DynamicPLP {"
					+ NL;
			str = strImpl + str;
		}

		String bind_vars_decl = "";
		String bind_vars_set_decl = "";
		// For "_OUT" modes each bind becomes a typed local read from the binds map. The locals are
		// placed where bind_vars_decl is prepended to tail at the end of this method.
		if (mode.indexOf("_OUT") > 0)
		{
			bind_vars_decl += NL;
			Iterator<Entry<String, Object>> it = binds.entrySet().iterator();
			while (it.hasNext())
			{
				Entry<String, Object> pair = it.next();
				// Worked case: bind "x" holding a java.lang.String gives "java.lang.String X =
				// (java.lang.String) binds.get("x");". The value's runtime class names the type,
				// so every bind value must be non-null here. The local name is upper-cased while
				// the map key keeps its original case.
				bind_vars_decl += (pair.getValue().getClass().getName() + " " + pair.getKey().toUpperCase()
						+ " = (" +  pair.getValue().getClass().getName() + ") binds.get(\"" +  pair.getKey() + "\");" + NL);
			}
			// Only "_OUT" is stripped here; unlike get_plplus, "_T" stays, because the switch has
			// separate table cases such as "N_T".
			mode = mode.substring(0, mode.indexOf("_OUT"));

			// With binds, the generated SET_BINDS keeps the caller's map object, which the bind
			// locals read when the method runs. SET_BINDS therefore has to be called before the
			// EXECUTE method, or the locals read from the empty default map.
			bind_vars_set_decl = NL + "@Override" + NL + "public void SET_BINDS(java.util.Map<String, Object> binds) { this.binds = binds; }" + NL;
		}	else
		{
			// Without binds, the generated SET_BINDS ignores its argument.
			bind_vars_set_decl = NL + "@Override" + NL + "public void SET_BINDS(java.util.Map<String, Object> binds) { }" + NL;
		}


		// Each case appends the lifted members, the header of the one method matching the mode and
		// the head statements. It then builds tail with every other DynamicPLP method as a stub
		// that does nothing or returns the matching Null value.
		switch (mode) {
		case "E": { // Procedure
			// Mode E: EXECUTE(PARAM_STRING, DELIMITER) receives the parser's procedure body. No
			// RESULT field is declared, since nothing is returned.
			str = str + part + NL + "@Override" + NL + "public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {" + NL + head;
			// For mode E the fetching methods and all _TBL methods are stubs. Calling
			// EXECUTE_AND_FETCH_NUMBER on an E class, for example, just returns Null.toNumber()
			// without running the source.
			tail = NL + tail + "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"
					+NL + "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";
			
			break;
		}
		case "E_T": {
			// Mode E_T: the body goes into EXECUTE_TBL, whose three table parameters are exactly
			// what the copy statements in head read.
			str = str + part + NL
			+ "@Override" + NL
			+ "public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) {" + NL + head;
			
			// Here plain EXECUTE is the empty stub, so an E_T class runs the source only when
			// called through EXECUTE_TBL.
			tail = NL + tail + "@Override" + NL
						+ " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {  }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"+ NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";
			
			break;
		}
		case "N": { // function return number
			// Mode N: a Number RESULT field is declared ahead of the lifted members, and the body
			// goes into EXECUTE_AND_FETCH_NUMBER.
			str = str + NL + "private ru.fentetec.platform.core.runtime.type.Number RESULT = new ru.fentetec.platform.core.runtime.type.Number(); "
					+ part + NL + "@Override" + NL + "public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {" + NL + head;
			// In this case tail is not prefixed with a line break, so the leftover parser text and
			// the first stub join on one line. Every method except EXECUTE_AND_FETCH_NUMBER is
			// stubbed.
			tail = tail + "@Override" + NL + " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"+ NL
					+ "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";
			break;
		}
		case "N_T": { // function return number
			// Mode N_T: the same Number RESULT field, with the body in
			// EXECUTE_AND_FETCH_NUMBER_TBL.
			str = str + NL + "private ru.fentetec.platform.core.runtime.type.Number RESULT = new ru.fentetec.platform.core.runtime.type.Number(); "
					+ part + NL + "@Override" + NL + "public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) {" + NL + head;
			// Both the plain EXECUTE_AND_FETCH_NUMBER and EXECUTE_TBL are stubs here, so only the
			// _TBL fetch runs the source.
			tail = NL + tail + "@Override" + NL
						+ " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {  }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"+ NL
						+ "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";
			break;
		}
		case "C": { // function return varchar2
			// Mode C: RESULT is a Varchar2, and the body goes into EXECUTE_AND_FETCH_VARCHAR2,
			// matching the varchar2 outer_vessel written by get_plplus.
			str = str + NL + "private ru.fentetec.platform.core.runtime.type.Varchar2 RESULT = new ru.fentetec.platform.core.runtime.type.Varchar2(); "
					+ part + NL + "@Override" + NL + "public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {" + NL + head;
			// Every method except EXECUTE_AND_FETCH_VARCHAR2 is stubbed; for example,
			// EXECUTE_AND_FETCH_VARCHAR2_TBL returns Null.toVarchar2().
			tail = NL + tail + "@Override" + NL + " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"+ NL
					+ "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";
			break;
		}
		case "C_T": { // function return varchar2
			// Mode C_T: the Varchar2 RESULT field, with the body in EXECUTE_AND_FETCH_VARCHAR2_TBL
			// reading the table parameters.
			str = str + NL + "private ru.fentetec.platform.core.runtime.type.Varchar2 RESULT = new ru.fentetec.platform.core.runtime.type.Varchar2(); "
					+ part + NL + "@Override" + NL + "public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) {" + NL + head;
			// Stubs cover everything except EXECUTE_AND_FETCH_VARCHAR2_TBL, including the plain
			// Varchar2 fetch.
			tail = NL + tail + "@Override" + NL
						+ " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {  }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"+ NL
						+ "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";
			break;
		}

		case "D": { // function return date
			// Mode D: a Date RESULT field, with the body in EXECUTE_AND_FETCH_DATE.
			str = str + NL + "private ru.fentetec.platform.core.runtime.type.Date RESULT = new ru.fentetec.platform.core.runtime.type.Date(); "
					+ part + NL + "@Override" + NL + "public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {" + NL + head;
			// Every method except EXECUTE_AND_FETCH_DATE is stubbed.
			tail = NL + tail + "@Override" + NL + " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"+ NL
					+ "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";
			break;
		}
		case "D_T": { // function return date
			// Mode D_T: the Date RESULT field, with the body in EXECUTE_AND_FETCH_DATE_TBL.
			str = str + NL + "private ru.fentetec.platform.core.runtime.type.Date RESULT = new ru.fentetec.platform.core.runtime.type.Date(); "
					+ part + NL + "@Override" + NL + "public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) {" + NL + head;
			// Stubs cover everything except EXECUTE_AND_FETCH_DATE_TBL.
			tail = NL + tail + "@Override" + NL
						+ " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {  }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"+ NL
						+ "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";
			break;
		}

		case "B": { // function return boolean
			// Mode B: a Boolean RESULT field, with the body in EXECUTE_AND_FETCH_BOOLEAN.
			str = str + NL + "private ru.fentetec.platform.core.runtime.type.Boolean RESULT = new ru.fentetec.platform.core.runtime.type.Boolean(); "
					+ part + NL + "@Override" + NL + "public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {" + NL + head;
			// Every method except EXECUTE_AND_FETCH_BOOLEAN is stubbed.
			tail = NL + tail + "@Override" + NL + " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"+ NL
					+ "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";
			break;
		}
		case "B_T": { // function return boolean
			// Mode B_T: the Boolean RESULT field, with the body in EXECUTE_AND_FETCH_BOOLEAN_TBL.
			str = str + NL + "private ru.fentetec.platform.core.runtime.type.Boolean RESULT = new ru.fentetec.platform.core.runtime.type.Boolean(); "
					+ part + NL + "@Override" + NL + "public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) {" + NL + head;
			// Stubs cover everything except EXECUTE_AND_FETCH_BOOLEAN_TBL.
			tail = NL + tail + "@Override" + NL
						+ " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {  }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"+ NL
						+ "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";
			break;
		}

		case "J": {
			// J's EXECUTE fills this object's own PARAM from PARAM_STRING and DELIMITER, then
			// calls initialize(). The method is complete here, so tail holds only stubs.
			str = str + NL + "@Override" + NL + "public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {" + NL
					+ "    getPackage(ru.fentetec.platform.business.app.runtime.PLP.class).FILL_PARAM(PARAM, PARAM_STRING , DELIMITER);" + NL
					+ "    initialize();" + NL + "}" + NL;
			// Unlike the other modes, tail is rebuilt from stubs alone, because J kept no leftover
			// parser text to carry over.
			tail = NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"+ NL
					+ "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";

			break;

		}

		case "J_T": {
			// EXECUTE_TBL first empties the three tables, then assigns each non-null argument, so
			// values from an earlier call on the same object do not linger. It finally calls
			// initialize().
			str = str + NL + "@Override" + NL + "public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) {" + NL + 
					"    STR_PARAMS.delete();" + NL + "    CLOB_PARAMS.delete();" + NL + "    BLOB_PARAMS.delete();" + NL + 
					"    if (STR_PARAMS_ != null && !STR_PARAMS_.isNull_booleanValue())" + NL +
					"    \tSTR_PARAMS.assign(STR_PARAMS_);" + NL +
					"    if (CLOB_PARAMS_ != null && !CLOB_PARAMS_.isNull_booleanValue())" + NL +
					"    \tCLOB_PARAMS.assign(CLOB_PARAMS_);" + NL +
					"    if (BLOB_PARAMS_ != null && !BLOB_PARAMS_.isNull_booleanValue())" + NL +
					"    \tBLOB_PARAMS.assign(BLOB_PARAMS_);" + NL +
					"    initialize();" + NL + "}" + NL;
			// Plain EXECUTE is a stub for J_T, so such a class runs only through EXECUTE_TBL.
			tail = NL
					+ "@Override" + NL
					+ " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {  }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"+ NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";

			break;

		}

		case "CLOB": { // function return clob
			// Mode CLOB: a Clob RESULT field, with the body in EXECUTE_AND_FETCH_CLOB.
			str = str + NL + "private ru.fentetec.platform.core.runtime.type.Clob RESULT = new ru.fentetec.platform.core.runtime.type.Clob(); "
					+ part + NL + "@Override" + NL + "public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {" + NL + head;
			// Every method except EXECUTE_AND_FETCH_CLOB is stubbed.
			tail = NL + tail + "@Override" + NL + " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";
			break;
		}

		case "CLOB_T": { // function return clob
			// Mode CLOB_T: the Clob RESULT field, with the body in EXECUTE_AND_FETCH_CLOB_TBL.
			str = str + NL + "private ru.fentetec.platform.core.runtime.type.Clob RESULT = new ru.fentetec.platform.core.runtime.type.Clob(); "
					+ part + NL + "@Override" + NL + "public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) {" + NL + head;
			// Stubs cover everything except EXECUTE_AND_FETCH_CLOB_TBL.
			tail = NL + tail + "@Override" + NL
						+ " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {  }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"+ NL
						+ "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }";
			break;
		}

		case "BLOB": { // function return blob
			// Mode BLOB: a Blob RESULT field, with the body in EXECUTE_AND_FETCH_BLOB.
			str = str + NL + "private ru.fentetec.platform.core.runtime.type.Blob RESULT = new ru.fentetec.platform.core.runtime.type.Blob(); "
					+ part + NL + "@Override" + NL + "public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {" + NL + head;
			// Every method except EXECUTE_AND_FETCH_BLOB is stubbed.
			tail = NL + tail + "@Override" + NL + " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }" + NL
					+ "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
					+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";
			break;
		}

		case "BLOB_T": { // function return blob
			// Mode BLOB_T: the Blob RESULT field, with the body in EXECUTE_AND_FETCH_BLOB_TBL.
			str = str + NL + "private ru.fentetec.platform.core.runtime.type.Blob RESULT = new ru.fentetec.platform.core.runtime.type.Blob(); "
					+ part + NL + "@Override" + NL + "public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) {" + NL + head;
			// Stubs cover everything except EXECUTE_AND_FETCH_BLOB_TBL.
			tail = NL + tail + "@Override" + NL
						+ " public void EXECUTE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) {  }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Blob EXECUTE_AND_FETCH_BLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toBlob(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB(ru.fentetec.platform.core.runtime.type.Varchar2 PARAM_STRING, ru.fentetec.platform.core.runtime.type.Varchar2 DELIMITER) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }"+ NL
						+ "@Override" + NL + " public void EXECUTE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toNumber(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toVarchar2(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toDate(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_){ return ru.fentetec.platform.core.runtime.type.Null.toBoolean(); }" + NL
						+ "@Override" + NL + " public ru.fentetec.platform.core.runtime.type.Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable STR_PARAMS_, clob_table CLOB_PARAMS_, blob_table BLOB_PARAMS_) { return ru.fentetec.platform.core.runtime.type.Null.toClob(); }";
			break;
		}
		default:
			break;
		}	
			
		// After the method header, the class body ends with the bind locals, the leftover parser
		// text plus stubs, SET_BINDS and the class's closing brace. For J the bind locals
		// therefore fall after the already closed EXECUTE method, at class level.
		tail = bind_vars_decl + tail + bind_vars_set_decl + NL + "}";
		str = str + tail;
		// strCode receives the complete source that get_dplp hands to the compiler.
		strCode.assign(str);
	}

	/**
	 * Compiles javaCode outside OSGi, with the system class loader as parent and the classpath
	 * DynamicUtils builds for this class.
	 */
	private Class<? extends DynamicPLP> get_djava(String javaCode, String className, String originalCode,
			String packageName) {
		CompilerOptions options = new CompilerOptions();
		options.setClasspath(DynamicUtils.generateClassPath(this.getClass()));

		// The arguments are logged before the empty-classpath check below, so the log can show
		// options that are then dropped.
		if (logger.isDebugEnabled()) {
			logger.debug("OPTIONS: " + options.getJavacArgs());
		}

		// With no classpath, the options object is replaced by null, which leaves the compiler to
		// its own defaults.
		if (options.getClasspath() == null || options.getClasspath().isEmpty()) {
			options = null;
		}

		StringSourceCompiler compiler = new StringSourceCompiler(ClassLoader.getSystemClassLoader(), options);

		StringSource source = new StringSource(javaCode);
		compiler.addSource(source);
		DynamicPLP d_plp = null;
		try {
			// Same naming rule as the OSGi path: the package from get_java plus the class name it
			// reported.
			d_plp = compiler.createInstance("ru.fentetec.platform.business.runtime." + packageName + "." + className,
					DynamicPLP.class);
		} catch (CompilerException e) {
			// Failure handling mirrors the OSGi path: details go to the debug log, and the thrown
			// exception carries code -9998 with the diagnostics text.
			if (e.getDiagnostics() != null) {
				if (logger.isDebugEnabled()) {
					logger.debug(CompilerException.diagnosticToString(e.getDiagnostics()));
					logger.debug("PLPLUS=<" + originalCode + ">");
					logger.debug("JAVA=<" + javaCode + ">");
				}
			}
			throw new CoreRuntimeException("ru.fentetec.platform.business.app.runtime.PLP.get_java CompilerException ",
					-9998, CompilerException.diagnosticToString(e.getDiagnostics()), e);
		} catch (InstantiationException e) {
			throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP.get_java InstantiationException - "
					+ e.getMessage());
		} catch (IllegalAccessException e) {
			throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP.get_java IllegalAccessException - "
					+ e.getMessage());
		} catch (Throwable e) {
			throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP.get_java Throwable - " + e.getMessage());
		}

		// Unchecked cast; createInstance was asked for a DynamicPLP, so the class implements that
		// interface.
		return (Class<? extends DynamicPLP>) d_plp.getClass();
	}

	/**
	 * Returns the instance registered for an open cursor. An open number with no registered
	 * instance gives null; a closed or null number throws.
	 */
	public DynamicPLP get_dplp(ru.fentetec.platform.core.runtime.type.Number cur) {
		checkCursorOpen(cur);
		return cursorInstances.get(cur.getIntValue());
	}

	/**
	 * Increments, then records. Starting from 0 the first call returns 1, and after
	 * setCursorID(10) the next call returns 11.
	 */
	public ru.fentetec.platform.core.runtime.type.Number open_cursor() {
		cursor_ids.add((cursor_id = cursor_id.intValue() + 1));
		return new ru.fentetec.platform.core.runtime.type.Number(cursor_id.intValue());
	}

	/**
	 * A null Number, or a number not in cursor_ids, fails with NotImplemented naming the value.
	 */
	public void checkCursorOpen(ru.fentetec.platform.core.runtime.type.Number c) {
		if (c.isNull_booleanValue() || !cursor_ids.contains(c.getIntValue())) {
			throw new NotImplemented("ru.fentetec.platform.business.app.runtime.PLP.checkCursorOpen=" + c);
		}
	}

	/**
	 * Returns the live map, not a copy; this is how callers bind instances to cursor numbers.
	 */
	public Map<Integer, DynamicPLP> getCursorInstances() {
		return cursorInstances;
	}

	/**
	 * Sets the counter that open_cursor increments. Setting it below an already issued number lets
	 * later calls issue that number again, adding a second copy to cursor_ids.
	 */
	public void setCursorID(int i) {
		this.cursor_id = i;
	}

	/**
	 * Live list, which callers can also use to drop a closed cursor; this class has no method of
	 * its own that removes ids.
	 */
	public Collection<Integer> getCursorIds() {
		return cursor_ids;
	}

	/**
	 * Stores the caller's maps themselves, so later changes to them alter the bind key and the
	 * generated code of any later compile. Call this before get_dplp in an "_OUT" mode, since the
	 * cache key, the vessel parameters and the Java locals are all read from these maps at that
	 * time.
	 */
	public void setBinds(Map<String, Object> binds, Map<String, String> binds_type) {
		this.binds = binds;
		this.binds_type = binds_type;
	}

	/**
	 * Replaces both fields with new empty maps instead of clearing them, so maps handed in through
	 * setBinds keep their entries for their owner.
	 */
	public void clearBinds() {
		binds = new HashMap<String, Object>();
		binds_type = new HashMap<String, String>();
	}
}
