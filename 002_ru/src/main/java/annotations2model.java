import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.fentetec.platform.business.runtime.core.lib;
import ru.fentetec.platform.business.runtime.test.framework.pass;
import ru.fentetec.platform.business.runtime.util.PackageTools;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplType;
import ru.fentetec.platform.core.runtime.annotation.PackageImplTypeField;
import ru.fentetec.platform.core.runtime.annotation.PackageImplTypeFields;
import ru.fentetec.platform.core.runtime.annotation.PackageImplVariable;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.crpwd.util.Base64;

/**
 * Генератор файла <i>.model</i> на основе аннотаций Java-классов пакетов. <br>
 *  Генерация файла производится на основе:
 * <ul>
 *    <li>поля с аннотацией PackageImplType - преобразуются в строки TYPE, VAR, SUBTYPE; для RECORD добавляются строки FIELD
 *        из аннотаций PackageImplTypeField и PackageImplTypeFields</li>
 *    <li>поля с аннотацией PackageImplVariable - преобразуются в строку VAR</li>
 *    <li>поля с аннотацией PackageImplFunction - преобразуются в строку FUNC или PROC</li>
 *    <li>методы, содержащие аннотацию PackageImplFunction с заданным resbase, преобразуются в строку FUNC</li>  
 *    <li>методы, содержащие аннотацию PackageImplFunction без resbase, преобразуются в строку PROC</li>
 *    <li>параметры методов с аннотацией PackageImplFunctionParam преобразуются в строки PARAM</li>  
 * </ul>
 * По умолчанию результирующий файл имеет имя ".dbi"
 *
 */
public class annotations2model { 
	/**
	 * Shared across all generator methods. main replaces it with a fresh builder before each
	 * class, so a class's output never carries lines from the class before it.
	 */
	private static StringBuilder packagesImplInfo = new StringBuilder(); // строка, в которой формируется данные для записи в файл
	private static final String NL = "\r\n"; // константа перевода строки
	private static final String CLASS_FOR_CHECKER = "DBI#API"; // имя класса, в рамках которого генерируются записи в файле
	private static final String VAR_STRING = "VAR id=%s,name=%s" + NL;
	private static final String SUBTYPE_STRING = "SUBTYPE name=%s,type=%s" + NL;
	private static final String TYPE_CASE_STRING = "TYPE name=%s,id=%s,case=%s" + NL;
	private static final String TYPE_STRING = "TYPE name=%s,id=%s" + NL;
	private static final String FIELD_STRING = "FIELD name=%s" + NL;
	
	/**
	 * Set by processClass before any lines are generated. genTypeDescString reads it to build UDT
	 * definitions, so it must hold the class being processed.
	 */
	private static String currentClass; // имя текущего класса, из которого генерируются данные

	/**
	 * Перевод строки в кодировке UTF-8 в кодировку BASE64 без переводов строк
	 *  
	 * @param String str -- строка в кодировке UTF-8 
	 * @return String -- строка в кодировке BASE64
	 */
	private static String toBase64(String str) {
		try {
			// The replacement strips every CR and LF that the encoder may insert, so the value
			// stays on one line of the output file. Returns null if the charset is not found.
			return Base64.encode(str.getBytes("UTF8")).replaceAll("[" + NL + "]", "");
		} catch (UnsupportedEncodingException e) {
			System.out.println("Error: " +  e.getMessage());
			return null;
		}
	}
	/**
	 * Общий функционал для генерации строк свойств в формате строки для model.dbi
	 * 
	 * @param ns -- префикс имён свойств
	 * @param basecase -- свойство "case" объекта-аннотации
	 * @param base -- свойство "base" объекта-аннотации или "def name" для UDT
	 * @param size -- размер, строкой. При пустой строке "size=" не выводится. null нельзя
	 * @return строка свойства для model.dbi
	 * 
	 */
	private static String genTypeDescString(String ns, String basecase, String base, String size) {
		// Every property is prefixed with ",ns.". For example, ns "type" with basecase "DBT" and
		// base "X" gives ",type.case=DBT,type.def=X".
		String pfx = ',' + ns + '.';
		// UDT builds a definition under the current class. DBT uses def=, DBO uses class=, REF
		// uses target=, and any other case uses base=. size is appended only when it is non-empty;
		// a null size throws.
		return pfx + "case=" + basecase + pfx
				+ (
					basecase.equalsIgnoreCase("UDT") 
						? "def=PL/SQL." + currentClass + '.' + base 
						:  (
							((basecase.equalsIgnoreCase("DBT")) ? "def=" : 
							(basecase.equalsIgnoreCase("DBO") ? "class=" : 
							                                    (basecase.equalsIgnoreCase("REF") ? "target=" : "base="))) + base
						  ) 
				)
				+ (size.isEmpty() ? "" : pfx + "size=" + size);
	}
	/**
	 * По аннотации генерируется суффикс ",type.case=?.base=?,type.size=?"
	 * 
	 * @param Annotation -- аннотация. Может быть аннотацией проанализированного поля <b>PackageImplTypeField, PackageImplType, PackageImplVariable, PackageImplFunction, PackageImplFunctionParam</b>.
	 * 
     * @return строку типа, как если бы она могла быть записана в составе соответствующей строки FIELD, TYPE, VAR, FUNC или PROC в model.dbi,
     * либо null для не поддерживаемой аннотации.
     */
	private static String genTypeDesc(String ns, Annotation ann) {
		// The order of the checks does not matter, since one annotation is an instance of only one
		// of these types.
		if (ann instanceof PackageImplType) {
			PackageImplType typ = (PackageImplType)ann;
			return genTypeDescString(ns, typ.basecase().toUpperCase(), typ.base().toUpperCase(), typ.size().toUpperCase());
		} else if (ann instanceof PackageImplVariable) {
			PackageImplVariable var = (PackageImplVariable)ann;
			return genTypeDescString(ns, var.basecase().toUpperCase(), var.base().toUpperCase(), var.size().toUpperCase());
		} else if (ann instanceof PackageImplTypeField) {
			PackageImplTypeField typ = (PackageImplTypeField)ann;
			// Type fields and function params take their case from selfcase. Types and variables
			// take it from basecase.
			return genTypeDescString(ns, typ.selfcase().toUpperCase(), typ.base().toUpperCase(), typ.size().toUpperCase());
		} else if (ann instanceof PackageImplFunctionParam) {
			PackageImplFunctionParam typ = (PackageImplFunctionParam)ann;
			// Params and function results never write a size, so an empty string is passed.
			return genTypeDescString(ns, typ.selfcase().toUpperCase(), typ.base().toUpperCase(), new String() /* пустая строка */);
		} else if (ann instanceof PackageImplFunction) {
			PackageImplFunction typ = (PackageImplFunction)ann;
			return genTypeDescString(ns, typ.rescase().toUpperCase(), typ.resbase().toUpperCase(), new String() /* пустая строка */);
		}
		// Callers concatenate the result directly, so an unsupported annotation produces the
		// literal text "null".
		return null;
	}
		
	
	/**
	 * Генерация строк FIELD.
	 * 
	 * @param Annotation[] annotations -- все аннотации, проанализированного поля. Из них выбираются аннотации <b>PackageImplTypeField</b> и <b>PackageImplTypeFields</b>, 
	 * по которым формируются сами строки FIELD и добавляются в packagesImplInfo.
	 */
	private static void genFields(Annotation[] annotations) {
		for (Annotation ann: annotations) {
			if (ann instanceof PackageImplTypeField) {
				PackageImplTypeField fld = (PackageImplTypeField)ann;
				packagesImplInfo.append(String.format(FIELD_STRING, fld.name().toUpperCase() + genTypeDesc("type", fld)));
				
			} else if (ann instanceof PackageImplTypeFields) {
                // This is the container form, used when PackageImplTypeField is repeated on one
                // field. Each element gives its own FIELD line.
                for(PackageImplTypeField fld : ((PackageImplTypeFields) ann).value()){
                    packagesImplInfo.append(String.format(FIELD_STRING, fld.name().toUpperCase() + genTypeDesc("type", fld)));
                }
            }
		}
	}
	
	/**
	 * Генерация строк TYPE, VAR и SUBTYPE.
	 * 
	 * @param Annotation[] annotations -- все аннотации, проанализированного поля. Из них выбираются аннотации <b>PackageImplType</b>, 
	 * по которым формируются сами строки TYPE, VAR, SUBTYPE и затем добавляются в packagesImplInfo.
	 */
	private static void genType(Annotation[] annotations) {
		for (Annotation ann: annotations) {
			if (ann instanceof PackageImplType) {
				PackageImplType typ= (PackageImplType)ann;
				// The field's name is used both as name and as id. selfcase picks the line kind,
				// and any unmatched value falls to a plain TYPE line.
				switch (typ.selfcase().toUpperCase()) {
					case "VAR":
						packagesImplInfo.append(String.format(VAR_STRING, typ.name().toUpperCase(), typ.name().toUpperCase() + genTypeDesc("type", typ)));
						break;
					case "SUBTYPE":
						// SUBTYPE writes only the raw base, with no case or size properties.
						packagesImplInfo.append(String.format(SUBTYPE_STRING, typ.name().toUpperCase(), typ.base().toUpperCase()));
						break;
					case "RECORD":
						packagesImplInfo.append(String.format(TYPE_CASE_STRING, typ.name().toUpperCase(), typ.name().toUpperCase(), typ.selfcase().toUpperCase()));
						// A RECORD's FIELD lines must follow its TYPE line directly. They are read
						// from the same field's annotations.
						genFields(annotations);
						break;
					case "TABLE": 
						// A TABLE describes its element type under the "el" prefix. A REFCURSOR
						// describes its result under "res".
						packagesImplInfo.append(String.format(TYPE_CASE_STRING, typ.name().toUpperCase(), typ.name().toUpperCase(), typ.selfcase().toUpperCase() + genTypeDesc("el", typ)));
						break;
					case "REFCURSOR": 
						packagesImplInfo.append(String.format(TYPE_CASE_STRING, typ.name().toUpperCase(), typ.name().toUpperCase(), typ.selfcase().toUpperCase() + genTypeDesc("res", typ)));
						break;
					default:  
						packagesImplInfo.append(String.format(TYPE_STRING, typ.name().toUpperCase(), typ.name().toUpperCase() + genTypeDesc("type", typ)));
				}
			}
		}
	}
	/**
	 * Генерация строк VAR.
	 * 
	 * @param Annotation[] annotations -- все аннотации, проанализированного поля. Из них выбираются аннотации <b>PackageImplVariable</b>, 
	 * по которым формируются сами строки VAR и затем добавляются в packagesImplInfo.
	 */
	private static void genVar(Annotation[] annotations) {
		for (Annotation ann: annotations) {
			if (ann instanceof PackageImplVariable) {
				PackageImplVariable var = (PackageImplVariable)ann;
				packagesImplInfo.append(String.format(VAR_STRING, var.name().toUpperCase(), var.name().toUpperCase() + genTypeDesc("type", var)));
			}
		}
	}	
	/**
	 * Замена значения direction, на значение, которое записывается в .model (если необходимо)
	 * 
	 * @param dir Исходное значение
	 * @return Значение, в котором все заглавные буквы, и, если найдено соответствие, итоговое значение
	 */	
	private static String dirReplace (String dir) {
		// Known one-letter codes are expanded. Any other value is passed through in upper case, so
		// "in" becomes "IN".
		return switch (dir.toUpperCase()) {
		case "I" -> "IN";
		case "O" -> "OUT";
		case "B" -> "INOUT";
		case "D" -> "DEF";
		default -> dir.toUpperCase();
		};
	}
	/**
	 * Генерация параметров процедур и функций.
	 * 
	 * @param Parameter[] params -- набор параметров процедуры или функции. Перебираются аннотации всех параметров, из которых формируются строки вида
	 * <b> PARAM name=name,dir=dir{,type...}</b>
	 */	
	private static void genParams (Parameter[] params){
		for (Parameter param : params) {
			for (Annotation ann : param.getAnnotations()) {
				if (ann instanceof PackageImplFunctionParam) {
					PackageImplFunctionParam par = (PackageImplFunctionParam)ann;
					// Any non-empty def forces dir=DEF, whatever dir holds.
					packagesImplInfo.append("PARAM name=" + par.name().toUpperCase() + ",dir=" + (par.def().isEmpty() ? dirReplace(par.dir()).toUpperCase() : "DEF") + genTypeDesc("type", par) + NL);
				}
			}
		}
	}
	/**
	 * Генерация строк FUNC и PROC.
	 * <ul> 
	 * <li> В зависимости от наличия в аннотации описания результата либо записывается "FUNC", либо "PROC"
     * <li> Генерируются параметры процедуры, записываемые после строки, описывающей функцию или процедуру
     * </ul>
	 * @param Method method -- рассматриваемый метод. Из него выбирается аннотация <b>PackageImplFunction</b>
	 * по которой формируются сами строки FUNC и PROC
	 */	
	private static void genFuncOrProc(Method method) {
		Annotation[] annotations = method.getAnnotations();
		for (Annotation ann: annotations) {
			if (ann instanceof PackageImplFunction) {
				PackageImplFunction annProc = (PackageImplFunction)ann;
				// A non-empty resbase means the function has a result, so it is written as FUNC
				// with its result type. Otherwise it is written as PROC with no type. In both
				// cases the PARAM lines follow.
				if (!annProc.resbase().isEmpty()) {
					packagesImplInfo.append("FUNC name=" + annProc.name().toUpperCase() + ",id=" + annProc.name().toUpperCase() + genTypeDesc("res", annProc) +NL);
					genParams(method.getParameters());
				} else {
					packagesImplInfo.append("PROC name=" + annProc.name().toUpperCase() + ",id=" + annProc.name().toUpperCase() + NL);
					genParams(method.getParameters());
				}
				// Only the first PackageImplFunction found on the method is used.
				return;
			}
		}
	}
	/**
	 * Генерация строк PROC и FUNC для поля {@link Annotation}[] annotations. Отличается от genFuncOrProc тем, что
	 * не выполняется запись самих параметров процедуры, так как предназначен для полей (переменных) класса. 
	 * 
	 * @param Annotation[] annotations -- все аннотации, проанализированного поля. Из них выбирается аннотация <b>PackageImplFunction</b>,
	 * по которой формируются сами строки FUNC и PROC, которые добавляются в packagesImplInfo.
	 */
	private static void genVarAsFunc (Annotation[] annotations) {
		for (Annotation ann: annotations) {
			if (ann instanceof PackageImplFunction) {
				PackageImplFunction annProc = (PackageImplFunction)ann;
				if (annProc.resbase().isEmpty()) {
					packagesImplInfo.append( "PROC name=" + annProc.name().toUpperCase() + ",id=" + annProc.name().toUpperCase() +NL);
				} else {
					packagesImplInfo.append("FUNC name=" + annProc.name().toUpperCase() + ",id=" + annProc.name().toUpperCase() + genTypeDesc("res", annProc) +NL);
				}
				// This works like genFuncOrProc but writes no PARAM lines, because a field has no
				// parameters.
				return;
			}
		}
	}
	/**
	 * Генерация строк для одного класса {@link Class}, рассматривается в метаданных поля {@link Field} и методы {@link Method}
	 * объекта класса {@link Class}. Результирующие строки записываются в глобальную переменную packagesImplInfo, которая статична.
	 * 
	 * @param Class<?> checkClass -- класс, метаданные которого необходимы для генерации
	 * @return String -- если строки записи записаны для указанного класса, генерация произошла, иначе - null
	 */
	private static String processClass(Class<?> checkClass) {
		// Берем аннотацию от класса
		Annotation packageAnnotation = checkClass.getAnnotation(PackageImplementation.class);
		// Если генерация вернет пустые данные для класса, то строка с классом из итогового документа
		// будет исключена
		if (packageAnnotation instanceof PackageImplementation) {
			// The upper-cased simple name is used as id and name, and is read later by
			// genTypeDescString.
			currentClass = checkClass.getSimpleName().toUpperCase();
			// Гененрация строк для класса. 
			packagesImplInfo.append(   "METH id=" + currentClass 
			                + ",name=" + currentClass
			                + ",flag=L"
			                + ",fullname=" + toBase64((checkClass.getSimpleName()).toUpperCase()) + NL);  
			//  Получаем все поля
			Field fields[] = checkClass.getFields();
			// Для того, чтобы, поля расположились в алфавитном порядке для удобства использования
			// утилит сравнения результатов компиляции, применяется лямбда-компаратор
			Arrays.sort(fields, (Field a, Field b) -> a.getName().compareTo(b.getName()));
			
			// A type or variable annotation handles the whole field and stops the scan. For
			// function annotations there is no break, so a later type or variable annotation on
			// the same field would also be written.
			for (Field f : fields) {
				for (Annotation ann: f.getAnnotations()) {
					if (ann instanceof PackageImplType) {
						genType(f.getAnnotations());
						break;
					}
					if (ann instanceof PackageImplVariable) {
						genVar(f.getAnnotations());
						break;
					}
					if (ann instanceof PackageImplFunction) {
						genVarAsFunc(f.getAnnotations());
					}
				}
			} 
			// getMethods includes inherited public methods, so annotated methods from superclasses
			// are written too.
			Method[] methods = checkClass.getMethods();	
			// Сортировка, для того чтобы методы отображались в алфавитном порядке для удобства проверки и утилит сравнения кода
			// В отличие от полей, методы могут оказаться перегруженными, тогда приходится вводить дополнительные поправки на этот случай
			// при сортировки методов
			Arrays.sort(methods, (Method o1, Method o2) -> {
			    // The names are compared by reference, not by equals. Equal names that are
			    // different String objects fall through to compareTo, which still orders them by
			    // name.
			    if (o1.getName() == o2.getName()) {
			        if (o1.getReturnType().equals(o2.getReturnType())) {
			            Class<?>[] o1Parameters = o1.getParameterTypes();
			            Class<?>[] o2Parameters = o2.getParameterTypes();
			            if (o1Parameters.length == o2Parameters.length) {
			                for (int i = 0; i < o1Parameters.length; i++) {
			                    if (o1Parameters[i] != o2Parameters[i]) {
			                        // Parameter types are compared by their toString, for example
			                        // "class java.lang.String", so the order is stable between
			                        // runs.
			                        return o1Parameters[i].toString().compareTo(o2Parameters[i].toString()); 
			                    } 
			                }
			                return 0;
			            } else {
			                // If the leading types match, fewer parameters sort first.
			                return o1Parameters.length - o2Parameters.length;
			            }
			        } else {
			            return o1.getReturnType().toString().compareTo(o2.getReturnType().toString());
			        }
			    }
			    return o1.getName().compareTo(o2.getName());
			});
			for (Method m: methods) {
				for (Annotation ann: m.getAnnotations()) {
					if (ann instanceof PackageImplFunction) {
						// genFuncOrProc is called once for each PackageImplFunction annotation on
						// the method. It always takes the first one, so several such annotations
						// repeat the same lines.
						genFuncOrProc(m);
					}
				}
			}
		} 
		// A class without PackageImplementation adds nothing here, so the builder stays empty and
		// null is returned.
		if (packagesImplInfo.length() != 0) {
			return packagesImplInfo.toString();
		}
		return null;
	}
	/**
	 * Запуск генерации строк model.dbi.
	 * @param String[] args -- список именованных аргументов. Допустимые имена:
	 * <ol>
	 * <li>"-c" имя пакета, классы которого рассматриваются. Если ничего не указано, используется пакет "ru.fentetec.platform".
	 * <li>"-f" имя результирующего файла. Если ничего не указано, генерируется файл ".dbi" в текущем каталоге.
	 */
	public static void main(String[] args) {
		String searchPackage = "ru.fentetec.platform";
		String outFile = ".dbi";
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			// A flag given as the last argument with no value throws
			// ArrayIndexOutOfBoundsException. Unknown arguments are ignored.
			case "-c": searchPackage = args[++i]; 
				break;
			case "-f": outFile = args[++i]; 
			    break;
			}
		}
		System.out.println("START .model generate to file: " + outFile);
		Map<String, Class<ru.fentetec.platform.core.runtime.type.Package>> checkClasses = PackageTools.getClassesInPackage(searchPackage, ru.fentetec.platform.core.runtime.type.Package.class, true);
		// The set removes duplicates when the classes added below are already among those found by
		// the scan.
		HashSet<Class<?>> classesList = new HashSet<>(checkClasses.values());
		// Делаем вручную
		classesList.add(pass.class);
		classesList.add(lib.class);
		
		List<Class<?>> classList = new ArrayList<>(classesList);
		// Sorting by fully qualified name keeps the file order stable between runs.
		Collections.sort(classList, (Class<?> a, Class<?> b) -> a.getName().compareTo(b.getName()));
		File file = new File(outFile);
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			// The header line is written even when no class produces output.
			writer.write("CLASS name=" + CLASS_FOR_CHECKER + ",aggregate=STRUCTURE,fullname=" + toBase64(CLASS_FOR_CHECKER) + ",kernel=0" + ",entity=TYPE" + NL);
			for (Class<?> checkClass: classList) {
				// The builder is reset so that each class's lines are written only once.
				packagesImplInfo = new StringBuilder();
				String classInfo = processClass(checkClass);
				if (classInfo != null) {
				    writer.write(classInfo);
				}
			}
		} catch (IOException e) {
			System.out.println("Error: " + e.getMessage());
			// Exiting with a non-zero status signals the failure to the calling build.
			System.exit(1);
		}
		System.out.println("FINISH .model generate");
	}

}
