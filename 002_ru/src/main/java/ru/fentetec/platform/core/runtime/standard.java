/*
 * Implements a library of built-in SQL-style functions as static methods over the runtime value
 * types, so callers get text, number, date, interval, LOB, regular-expression and character-set
 * operations from one class. Most methods first handle Java null and SQL-null inputs and then
 * delegate to methods of the value types themselves. A few (sqlerrm, empty LOBs, time-zone
 * functions, sys_guid) delegate to a StandardService, and conversions that depend on session
 * settings read NLS parameters through an NlsService. Both services are looked up on first use and
 * cached in static fields shared by all callers. The regular-expression functions translate
 * bracket character classes and single-letter match options into java.util.regex patterns and
 * flags. The interval functions build day-second or year-month text that a Dsinterval or
 * Yminterval then parses.
 */
package ru.fentetec.platform.core.runtime;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.ApplicationErrorException;
import ru.fentetec.platform.core.runtime.exception.ArgumentIsOutOfRangeException;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.InconsistentDatatypesException;
import ru.fentetec.platform.core.runtime.exception.IntervalNotRecognizedException;
import ru.fentetec.platform.core.runtime.exception.LeadingPrecisionOfTheIntervalIsTooSmallException;
import ru.fentetec.platform.core.runtime.exception.StatementIgnoredException;
import ru.fentetec.platform.core.runtime.exception.ThisCharacterSetConversionIsNotSupportedException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.service.NlsService;
import ru.fentetec.platform.core.runtime.service.StandardService;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Dsinterval;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.RowId;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.type.XmlType;
import ru.fentetec.platform.core.runtime.type.Yminterval;
import ru.fentetec.platform.core.runtime.util.DateUtil;
import ru.fentetec.platform.core.runtime.util.Hex;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.core.runtime.util.StringLibrary;

/**
 * Methods carrying PackageImplFunction record a function name, a result base type and, through
 * PackageImplFunctionParam, parameter names, base types and default values. The many unannotated
 * overloads are plain static helpers with the same names that differ only in argument types.
 */
@PackageImplementation
public final class standard extends Package {
    private static final long serialVersionUID = 1L;

    /**
     * Both service references start as null and are filled by their getters on first use. After
     * that every later call in the JVM reuses the same instance.
     */
    private static StandardService standardService;
    private static NlsService nlsService;

    /**
     * Looks the NLS service up through ServiceUtils only while the cached field is still null,
     * then returns the cached instance. Every session-dependent conversion in this class reaches
     * it through getNlsParameter.
     */
    private static NlsService getNlsService() {
        if (nlsService == null) {
            nlsService = ServiceUtils.lookup(NlsService.class);
        }
        return nlsService;
    }

    /**
     * Same lazy lookup-and-cache pattern as getNlsService, for the service behind sqlerrm,
     * empty_blob, empty_clob, the time-zone functions and sys_guid.
     */
    private static StandardService getStandardService() {
        if (standardService == null) {
            standardService = ServiceUtils.lookup(StandardService.class);
        }
        return standardService;
    }

    /**
     * Index-by table with Number keys and Number values, built from traits made of a null Number
     * and the Number value class. createValue supplies a fresh Number for each element the base
     * table needs to create.
     */
    public static final class NumberTable extends
            IndexByTable<Number, Number> {
        private static final long serialVersionUID = 1L;

        public NumberTable() {
            super(new TableTraits<Number, Number>(Null
                    .toNumber(), Number.class));
        }

        @Override
        protected Number createValue() {
            return new Number();
        }

        /**
         * Builds a new empty NumberTable and fills it through assign, so the result is a distinct
         * table object of the same subclass rather than the receiver itself.
         */
        @Override
        public NumberTable copy() {
            NumberTable tbl = new NumberTable();
            tbl.assign(this);
            return tbl;
        }

    }

    /**
     * Same shape as NumberTable, but the values are Varchar2 and createValue returns an empty
     * Varchar2.
     */
    public static final class StringTable extends
            IndexByTable<Number, Varchar2> {
        private static final long serialVersionUID = 1L;

        public StringTable() {
            super(new TableTraits<Number, Varchar2>(Null
                    .toNumber(), Varchar2.class));
        }

        @Override
        protected Varchar2 createValue() {
            return new Varchar2();
        }

        /**
         * Returns a new StringTable populated by assign from this one; the receiver is left
         * unchanged.
         */
        @Override
        public StringTable copy() {
            StringTable tbl = new StringTable();
            tbl.assign(this);
            return tbl;
        }

    }

    /**
     * Default-constructed values that serve as search keys in greatest and least, where a binary
     * search for them decides whether the result is null.
     */
    private final static Date nullDate = new Date();
    private final static Varchar2 nullVarchar2 = new Varchar2();
    private final static Number nullNumber = new Number();
    private final static String SYMBOL_SMALL_BULLET = new String("\u2219"); // маленькой точки
    private final static String SYMBOL_BLACK_SQUARE = new String("\u25A0"); // большой черной точки
    private final static String SYMBOL_MIDDLE_DOT = new String(new byte[] { (byte) 0xB7 }); // средней точки
    private final static String SYMBOL_NUMERO_SIGN = new String("\u2116"); // знака номера №
    /**
     * Unlike the symbols above, this holds a backslash escape sequence rather than a character. It
     * is only ever passed as the pattern argument of replaceAll, which reads the sequence as a
     * regular-expression escape.
     */
    private final static String SYMBOL_DOUBLE_ENDING_QUOTATION_MARK = "\\x94"; // direct quotation mark
    
    /**
     * Passed as the second argument of makeTemporary whenever this class creates a temporary LOB,
     * in substr for Clob and in to_blob.
     */
    public static final Number session = new Number(10);

    /**
     * Delegates entirely to the standard service. The annotation gives error_code a default of
     * null, so the service must cope with a null or SQL-null code.
     */
    @PackageImplFunction(name = "sqlerrm", resbase = "varchar2")
    public static Varchar2 sqlerrm(
            @PackageImplFunctionParam(name = "error_code", base = "number", def = "null") Number error_code) {
        return getStandardService().sqlerrm(error_code);
    }

    /**
     * A Java null argument yields a null Number. A SQL-null Number is passed on to its own ceil
     * method.
     */
    @PackageImplFunction(name = "ceil", resbase = "number")
    public static Number ceil(
            @PackageImplFunctionParam(name = "value", base = "number") Number value) {
    	if (value == null) {
    		return Null.toNumber();
    	}
        return value.ceil();
    }

    /**
     * Returns a null Varchar2 for a Java null or SQL-null source string before touching _from and
     * _to. Otherwise handling of null mapping strings is left to Varchar2.translate.
     */
    @PackageImplFunction(name = "translate", resbase = "varchar2")
    public static Varchar2 translate(
            @PackageImplFunctionParam(name = "str", dir = "in", base = "varchar2") Varchar2 str,
            @PackageImplFunctionParam(name = "_from", dir = "in", base = "varchar2") Varchar2 _from,
            @PackageImplFunctionParam(name = "_to", dir = "in", base = "varchar2") Varchar2 _to) {
        if (str == null || str.isNull_booleanValue()) {
            return Null.toVarchar2();
        }
        return str.translate(_from, _to);
    }
    
    /**
     * No null guard here, so a Java null argument throws NullPointerException instead of returning
     * a null value.
     */
    @PackageImplFunction(name = "chr", resbase = "varchar2")
    public static Varchar2 chr(
            @PackageImplFunctionParam(name = "n", base = "number") Number n)
    {
        return n.chr();
    }

    /**
     * Converts text to a day-to-second interval of precision 9 and 9. After leading spaces are
     * trimmed, text starting with P or -P is read as a duration with D, T, H, M and S designators
     * and rewritten as "[-]D H:M:S.F" text. Any other text goes unchanged to Dsinterval.assign,
     * which does the parsing. Example: "PT1.5S" becomes "0 0:0:1.5", and "P1DT25H" becomes "2
     * 1:0:0.0" after the hour carry.
     */
    public static Dsinterval to_dsinterval(Varchar2 object) {
        Varchar2 newObject = new Varchar2();
        newObject.assign(object.ltrim(" "));

        if (newObject.instr("P").eq(1).booleanValue() || newObject.instr("-P").eq(1).booleanValue()) {
            Varchar2 subStr = new Varchar2();
            Varchar2 numStr = new Varchar2();
            Varchar2 signStr = new Varchar2();
            // Counts the numeric fields stored so far. Indexes 0 to 3 address days, hours, minutes
            // and whole seconds in massValueInterval, and values above 3 mean the fractional part
            // has been read.
            int idx_razd = 0;
            // The three arrays run in parallel. Each pattern extracts one designator segment, the
            // matching entry in massRegexpChr is the marker stripped from it to leave the digits,
            // and massRegexpRazdel holds the separators used when the result text is assembled.
            String[] massRegexpStr = {"\\d*D", "T\\d*", "\\d*H", "\\d*M", "\\d*\\.", "\\.\\d*", "\\d*S"};
            String[] massRegexpChr = {"D", "T", "H", "M", ".", "", "S"}; 
            String[] massRegexpRazdel = {"", " ", ":", ":", "."};
            Integer[] massValueInterval  = {0, 0, 0, 0};
            double miliSec = 0;            
            
            // Time designators are accepted only when a T directly follows D or P. For example
            // "P1D2H" has neither "DT" nor "PT" but contains H, so it is rejected.
            if (newObject.instr("DT").eq(0).booleanValue() && newObject.instr("PT").eq(0).booleanValue()) {
                if (newObject.instr("T").gt(0).booleanValue() || newObject.instr("H").gt(0).booleanValue()
                        || newObject.instr("M").gt(0).booleanValue() || newObject.instr("S").gt(0).booleanValue()) {
                    throw new IntervalNotRecognizedException();
                }
            }
            
            // Keeps a leading minus so it can be put back in front of the rebuilt text. The
            // substring taken from P onwards then drops the minus from the text being parsed.
            subStr.assign(regexp_substr(newObject, new Varchar2("^-")));
            signStr.assign((!subStr.isNull_booleanValue() && !subStr.isEmptyString()) ? subStr.toString() : "");
            
            newObject.assign(newObject.substr(newObject.instr("P")));                        
            // Translate turns "-" into "@" and drops every other listed character, and the replace
            // then removes the "@" signs. Anything left is a character outside the duration
            // alphabet, so it is rejected. For example "P1X" leaves "X".
            subStr.assign(newObject.translate(new Varchar2("-0123456789PDTHM.S"), new Varchar2("@")).replace(new Varchar2("@"), new Varchar2("")));
            
            if (!subStr.isNull_booleanValue() && !subStr.isEmptyString()) {
                throw new IntervalNotRecognizedException();
            }
            
            for (int i = 0; i < massRegexpStr.length; i++) {
                subStr.assign(regexp_substr(newObject, new Varchar2(massRegexpStr[i])));

                // The fraction patterns are optional. When they find nothing the iteration is
                // skipped without advancing idx_razd, so whole seconds still land in slot 3.
                if ((massRegexpChr[i] == ".") || (massRegexpChr[i] == "")) { // MILI SEC
                    if (subStr.isNull_booleanValue() || subStr.isEmptyString()) {
                        continue;
                    }
                }
                numStr.assign(subStr.replace(new Varchar2(massRegexpChr[i]), new Varchar2("")));

                // A designator that matched but carries no digits is malformed. For example
                // "PDT1H" yields "D" and leaves an empty number string.
                if (!subStr.isNull_booleanValue() && (numStr.isNull_booleanValue() || numStr.isEmptyString())) {
                    throw new IntervalNotRecognizedException();
                }
                
                // Once a fraction has been read (idx_razd above 3), an S designator must follow.
                // "PT1.5" therefore fails here while "PT1.5S" passes.
                if ((massRegexpChr[i] == "S") && idx_razd > 3 && (subStr.isNull_booleanValue() || subStr.isEmptyString())) {
                    throw new IntervalNotRecognizedException();
                }                
                // The T segment only separates date and time parts. After a fraction, the S
                // segment was already consumed by the "." and fraction steps, so neither stores a
                // value nor advances the counter.
                if((massRegexpChr[i] == "T") || ((massRegexpChr[i] == "S") && idx_razd > 3)) {
                    continue;
                }
                if (!numStr.isNull_booleanValue() && !numStr.isEmptyString()) {
                	// Integer fields may have at most 9 digits. The fraction keeps its leading
                	// dot, so lengths 2 to 11 allow 1 to 10 digits; ".5" has length 2 and is
                	// parsed as 0.5.
                	if(idx_razd <= 3) {
	                    if(numStr.length().gt(9).booleanValue()) {
	                        throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
	                    }
	                    massValueInterval[idx_razd] = Integer.parseInt(numStr.toString());
                	} else {
	                    if (numStr.length().lt(2).booleanValue()) {
	                        throw new IntervalNotRecognizedException();
	                    }
	                    if (numStr.length().gt(11).booleanValue()) {
	                        throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
	                    }
	                    miliSec = Double.parseDouble(numStr.toString());                		
                	}
                }
                // idx_razd advances even when the segment was absent (empty numStr), so an
                // unmatched designator still claims its slot.
                idx_razd++;
            }                        
            
            // Если секунд больше или равно 60
            if(massValueInterval[3] > 59) {
                // Carries are applied from seconds upward, so an overflow in one unit can feed the
                // next. For example 90 minutes becomes 1 hour 30 minutes, and 25 hours becomes 1
                // day 1 hour.
                int i = massValueInterval[3] / 60;
                
                massValueInterval[2] += i;
                massValueInterval[3] -= i * 60;
            }

            // Если минут больше или равно 60
            if(massValueInterval[2] > 59) {
                int i = massValueInterval[2] / 60;
                
                massValueInterval[1] += i;
                massValueInterval[2] -= i * 60;
            }

            // Если часов больше или равно 24
            if(massValueInterval[1] > 23) {
            	int i = massValueInterval[1] / 24;
                
                massValueInterval[0] += i;
                massValueInterval[1] -= i * 24;
            }            
            
            // The fraction is printed from the double: "0.5" loses its "0." prefix to give "5",
            // "0.05" gives "05", and no fraction gives "0". The dot separator is always emitted,
            // so the text always ends in ".F".
            newObject.assign(signStr.concat(massValueInterval[0].toString()).concat(massRegexpRazdel[1])
                    .concat(massValueInterval[1].toString()).concat(massRegexpRazdel[2])
                    .concat(massValueInterval[2].toString()).concat(massRegexpRazdel[3])
                    .concat(massValueInterval[3].toString()).concat(massRegexpRazdel[4])
                    .concat(String.valueOf(miliSec).replace("0.", "").replace(".", ""))
                    );
            
        }
        // Non-duration input reaches this line with only its leading spaces trimmed.
        return new Dsinterval(9, 9).assign(newObject);
    }

    /**
     * Year-to-month counterpart of to_dsinterval. It validates the same designator syntax, but
     * only the year and month numbers are kept, and months above 11 are carried into years.
     * Example: "P1Y14M" reads years 1 and months 14, then returns "2-2". Text not starting with P
     * or -P is left to Yminterval.assign.
     */
    public static Yminterval to_yminterval(Varchar2 object) {
        Varchar2 newObject = new Varchar2();
        newObject.assign(object.ltrim(" "));
        
        if (newObject.instr("P").eq(1).booleanValue() || newObject.instr("-P").eq(1).booleanValue()) {
            Varchar2 subStr = new Varchar2();
            Varchar2 numStr = new Varchar2();
            Varchar2 signStr = new Varchar2();
            int idx_razd = 0;
            // Two patterns end in M. A month M directly follows Y or P, while a minute M follows T
            // or H, so which slot an M fills depends on the preceding letter. Day and time entries
            // are matched only to validate the text; their numbers are never stored.
            String[] massRegexpStr = { "\\d*Y", "[Y|P]\\d*M", "\\d*D", "T\\d*", "\\d*H", "[T|H]\\d*M", "\\d*\\.", "\\.\\d*", "\\d*S"};
            String[] massRegexpChr = { "Y", "M", "D", "T", "H", "M", ".", "", "S" };
            String Razdel = "-";
            Integer[] massValueInterval  = {0, 0};
            
            // Without "DT", "MT" or "YT" no time part is allowed, so a T, an H or a fraction dot
            // makes the text unrecognised.
            if (newObject.instr("DT").eq(0).booleanValue() && newObject.instr("MT").eq(0).booleanValue() && newObject.instr("YT").eq(0).booleanValue()) {
                if (newObject.instr("T").gt(0).booleanValue() || newObject.instr("H").gt(0).booleanValue()
                        || !regexp_substr(newObject, new Varchar2(massRegexpStr[6])).isNull_booleanValue()) {
                    throw new IntervalNotRecognizedException();
                }
            }                                    

            subStr.assign(regexp_substr(newObject, new Varchar2("^-")));
            signStr.assign((!subStr.isNull_booleanValue() && !subStr.isEmptyString()) ? subStr.toString() : "");

            newObject.assign(newObject.substr(newObject.instr("P")));
            // Unlike the day-second version, "-" is not in the allowed set. Only the leading sign,
            // already removed by the substring from P, may carry a minus.
            subStr.assign(newObject.translate(new Varchar2("0123456789YPDTHM.S"), new Varchar2("@")).replace(new Varchar2("@"), new Varchar2("")));
            
            if (!subStr.isNull_booleanValue() && !subStr.isEmptyString()) {
                throw new IntervalNotRecognizedException();
            }            
                        
            for (int i = 0; i < massRegexpStr.length; i++) {
                subStr.assign(regexp_substr(newObject, new Varchar2(massRegexpStr[i])));

                if ((massRegexpChr[i] == ".") || (massRegexpChr[i] == "")) { // MILI SEC
                    if (subStr.isNull_booleanValue() || subStr.isEmptyString()) {
                        continue;
                    }
                }
                numStr.assign(subStr.replace(new Varchar2(massRegexpChr[i]), new Varchar2("")));
                
                // Both month and minute matches keep their leading designator letter, for example
                // "Y14M" then "Y14" after the M is removed. The P, Y, T and H letters are stripped
                // so only digits remain.
                if(massRegexpChr[i] == "M") {
                	numStr.assign(
                    		numStr
                    			.replace(new Varchar2("P"), new Varchar2(""))
                    			.replace(new Varchar2("Y"), new Varchar2(""))
                    			.replace(new Varchar2("T"), new Varchar2(""))
                    			.replace(new Varchar2("H"), new Varchar2(""))
                    			);
                }

                if (!subStr.isNull_booleanValue() && (numStr.isNull_booleanValue() || numStr.isEmptyString())) {
                    throw new IntervalNotRecognizedException();
                }
                
                // As in to_dsinterval, a fraction must be followed by S, but here the threshold is
                // 5 because six slots (Y, M, D, H, M and the fraction) come before it.
                if ((massRegexpChr[i] == "S") && idx_razd > 5 && (subStr.isNull_booleanValue() || subStr.isEmptyString())) {
                    throw new IntervalNotRecognizedException();
                }                
                if((massRegexpChr[i] == "T") || ((massRegexpChr[i] == "S") && idx_razd > 5)) {
                    continue;
                }
                if (!numStr.isNull_booleanValue() && !numStr.isEmptyString()) {
                	// Only the first two slots, years and months, are stored. Later fields are
                	// checked for digits and length but discarded.
                	if (idx_razd < 2) {
	                    if(numStr.length().gt(9).booleanValue()) {
	                        throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
	                    }
	                    massValueInterval[idx_razd] = Integer.parseInt(numStr.toString());
                	}
                }
                idx_razd++;
            }                        
            
            // Если месяцев больше или равно 12
            if(massValueInterval[1] > 11) {                
                // For example 14 months gives i = 1, so years grow by 1 and 2 months remain.
                int i = massValueInterval[1] / 12;
                
                massValueInterval[0] += i;
                massValueInterval[1] -= i * 12;
            }            
                        
            newObject.assign(signStr.concat(massValueInterval[0].toString()).concat(Razdel)
                            .concat(massValueInterval[1].toString())
                    );
        }
        return new Yminterval(9).assign(newObject);
    }


    /**
     * Converts a number of days, hours, minutes or seconds into "[-]D H:M:S.fffffffff" text for a
     * Dsinterval(9, 9). A negative value is converted as its magnitude with the sign put back in
     * front. A SQL-null value yields a null interval, and an unknown unit raises
     * ValueErrorException. Example: 1.5 DAY gives "1 12:0:0.000000000".
     */
    public static Dsinterval numtodsinterval(Number _value, Varchar2 type) {
        Integer 	intDay 	= 0;
        Integer 	intHour = 0;
        Integer 	intMim 	= 0;
        // Works on a copy so the caller's Number is never modified by the assign calls below.
        Number		value 	= new Number(_value);
        Double		dtmp 	= 0.0d;
        String		sign 	= "";
        
    	if (value.isNull_booleanValue()) {
    		return new Dsinterval(9, 9); 
    	}
    	
    	if (value.lt(0.0d).booleanValue()) {
    		sign = "-";
    		value.assign(value.multiply(-1.0d));
    	}

        // The unit is matched after trimming and upper-casing, so " hour" and "HOUR" behave the
        // same. Each branch leaves whole units in the Integer fields and the seconds, including
        // their fraction, in value.
        switch (type.toString().trim().toUpperCase()) {
            case "DAY":
            	// The whole part becomes days, then the remainder is scaled to hours and minutes.
            	// Whatever is left becomes seconds only when minutes were computed; otherwise
            	// value stays at the zero remainder.
            	intDay	= value.getValue().intValue(); // Целое количество дней
            	
            	value.assign(value.subtract(intDay).getValue().doubleValue()); // Остаток - для дальнейших расчетов

            	if (value.gt(0).booleanValue()) {
		            value.assign(value.multiply(24)); //переводим остаток >= 0 в часы
		            intHour = value.getValue().intValue();	// Целое количество часов
		            value.assign(value.subtract(intHour));
		            
	            	if (value.gt(0).booleanValue()) {
			            value.assign(value.multiply(60)); // переводим остаток в минуты
			            intMim = value.getValue().intValue(); // Целое количество минут
			            
			            value.assign(value.subtract(intMim));
			            value.assign(value.multiply(60)); // Остаток в секундах
	        		}
            	} 
            	
            	dtmp = value.getValue().doubleValue();
            	
            	// Remainders this small come from binary rounding of the scaled fraction. A
            	// positive value below 1e-10 seconds is multiplied by 10. For a negative value
            	// below 1e-9, zero days drops the sign so the result is not a negative zero, while
            	// positive days with 5e-10 to 1e-9 borrow one day and become 23:59:59.999999999 of
            	// the previous day.
            	if(dtmp > 0) {
            		// Если секунд меньше 10^-10 для "+" и меньше 10^-9 для "-", то переводим в 10^-9            		
            		if(dtmp < 1e-10d && sign != "-") {// Если равно 10^-10 и положительный интервал - вернется значение с точность 10^-9
            			dtmp = dtmp * 10d;
            		} else if(dtmp < 1e-9d && sign == "-") {
                		if(intDay == 0 && dtmp < 1e-9d) { // 0 дней 0:0:N (N < 10^-9) for "-" --> 0 0:0:0
                			if(dtmp < 1e-11d) { // Исключение на 10^-11
                				dtmp = dtmp * 10d; // 10^-10
                				sign = "";
                			} else {
                				sign = "";
                			}
                		} else if(intDay > 0 && ((dtmp < 1e-9d) & (dtmp >= 5e-10d))) { // 0 дней -> 23:59:59.999999999; -1 дней -> 23:59:60
                			intDay--;
                			intHour		= 23;
                			intMim 		= 59;
                			dtmp 		= 59.999999999;
                		}
            		}
            	}
            	value.assign(dtmp);
                break;
            case "HOUR":
                // The whole part is hours and the fractional hours stay in dtmp. For example 25.5
                // HOUR gives 1 day, 1 hour, then 0.5 * 60 = 30 minutes, so the result is "1
                // 1:30:0.000000000".
                intHour = value.getValue().intValue();
                dtmp = value.subtract(intHour).getValue().doubleValue();

                if (intHour > 23) { //Если целое колчество часов больше 23 - переводим в дни
                    intDay	= intHour / 24;
                    intHour = intHour - intDay * 24;
                }
                
            	// Если секунд меньше 10^-13 для "+" и меньше 10^-12 для "-", то переводим в 10^-12                            	
            	if(dtmp < 1e-13d) {
            		if(sign == "-") {
            			if(intHour == 0) { // 0:0:N (N < 10^-11) for "-" --> 0 0:0:0
            				sign = "";
                		}
            			dtmp=dtmp * 3600; // N * 60 * 60 --> M*10^-9
            		} else if(dtmp < 5e-14d) {
            			dtmp = dtmp * 100000;
            		} else {
                    	dtmp = dtmp * 10000; // Переводим часы
            		}
            	} else if(dtmp < 1e-12d) { //для "+" и меньше 10^-12 для "-", то переводим в 10^-12
            		if(sign == "-") {
            			if(intHour == 0 && dtmp < 5e-13d) { // 0 дней 0:0:N (N < 10^-11) for "-" --> 0 0:0:0
            				sign = "";
                		}
            			dtmp=dtmp * 3600; // N * 60 * 60 --> M*10^-9
            		} else if(dtmp < 5e-13d) {
            			dtmp = dtmp * 10000;
            		} else {
                    	dtmp = dtmp * 60 * 60; // Переводим часы
            		}
            	} else if(dtmp > 0) {
                    dtmp = dtmp * 60; // Переводим часы
                    intMim = dtmp.intValue(); // Целое колчество минут
                    dtmp = dtmp - intMim; //Остаток (секунды) переводим
                    dtmp=dtmp * 60; // Остаток (секунды) переводим
            	}
            	value.assign(dtmp);
                break;
            case "MINUTE":
                // Whole minutes stay in intMim and the fraction becomes seconds. Sub-1e-10
                // fractions are rescaled, and a negative tiny remainder with non-zero minutes
                // borrows one minute as 59.999999999 seconds. The carry into hours and days runs
                // after this, so 125 MINUTE ends as 0 days, 2 hours, 5 minutes.
                intMim = value.getValue().intValue();
                dtmp = value.subtract(intMim).getValue().doubleValue();

                // Если минут меньше 10^-11 для "+" и меньше 10^-10 для "-", то переводим в 10^-10                            	
            	if(dtmp < 1e-11d) {
            		if(sign == "-") {
            			if(intMim == 0) { // 0:0:N (N < 10^-11) for "-" --> 0 0:0:0
            				sign = "";
                		}
            		} else if(dtmp < 5e-12d) {
            			dtmp = dtmp * 1000;
            		} else {
            			dtmp = dtmp * 100; // переводим минуты в секунды
            		}
            	} else if(dtmp < 1e-10d) { //для "+" и меньше 10^-10 для "-", то переводим в 10^-10
            		if(dtmp < 5e-11d) {
            			dtmp = dtmp * 100; // переводим минуты в остаток секунд
            		} else {
                        dtmp = dtmp * 60; // переводим минуты в остаток секунд            			
            		}
            		if(sign == "-") {
            			if(intMim == 0 && dtmp < 1e-9d) { // 0:0:N (N < 10^-10/1e-9) for "-" --> 0 0:0:0
            				sign = "";
                		} else if(intMim != 0 && dtmp < 1e-9d) { // n:m:N (N < 10^-10/1e-9) for "-" --> n:m-1:59.999999999
                			intMim--;
                			dtmp = 59.999999999;
                		}
            		}
            	} else if(dtmp > 0) {
                        dtmp = dtmp * 60; // переводим минуты в остаток секунд
            	}

            	if (intMim > 59) { //Если целое колчество минут больше 59 - переводим в часы
            		intHour = intMim / 60;
            		intMim = intMim - intHour * 60;
            		if (intHour > 23) { //Если целое колчество часов больше 23 - переводим в дни
                        intDay = intHour / 24;
                        intHour = intHour - intDay * 24;
                    }
                }
            	
                value.assign(dtmp);
                break;
            case "SECOND":
                // Seconds above 59 are split into minutes, hours and days in turn. For example
                // 3725.25 seconds gives 62 minutes and 5.25 seconds, then 1 hour 2 minutes, so the
                // result is "0 1:2:5.250000000".
                dtmp = value.getValue().doubleValue();
                
                if(dtmp.intValue() > 59) { // Если секунд больше или равно 60
                    intMim = dtmp.intValue() / 60; //Целое колчество минут
                    dtmp = dtmp - intMim * 60;
                    
                    if (intMim > 59) { //Если целое колчество минут больше или равно 60 - переводим в часы
                    	intHour = intMim / 60; // Целое колчество часов
                    	intMim = intMim - intHour * 60;
                        if (intHour > 23) { // Если целое колчество часов больше или равно 24 - переводим в дни
                            intDay = intHour / 24;
                            intHour = intHour - intDay * 24;
                        }
                    }
                }                
                
            	// The whole seconds are kept in itmp. The fraction is then taken again from the
            	// original magnitude, not from dtmp, so it does not pick up error from the
            	// subtraction above.
            	int itmp = dtmp.intValue();
            	dtmp = value.subtract(value.getValue().intValue()).getValue().doubleValue();
            	
            	// Fractions below 1e-9 cannot be shown in nine decimals. With zero whole seconds a
            	// negative sign is dropped. Otherwise a negative value with a fraction of 5e-10 or
            	// more borrows a second as .999999999, and a positive value above 9e-12 is raised
            	// to one nanosecond.
            	if(dtmp < 1e-9d) {
            		if(sign == "-" && ((dtmp >= 1e-10d) || (dtmp < 1e-10d)) && itmp == 0) {
            			sign = "";
            		} else if (dtmp >= 5e-10d && sign == "-") { 
        				if (itmp > 0) {
        					itmp--;
        					dtmp = .999999999d;
        				} else {
        					dtmp = dtmp * 10;
        				}
        			} else if (dtmp > 9e-12 && sign != "-") { 
            			dtmp = 1e-9d;
            		}
            	}
            	
            	value.assign(dtmp);
                value.assign(value.add(itmp));
                break;
            default:
                throw new ValueErrorException();
        }
        // The seconds are rounded to nine digits and printed with "%.9f". That format uses the
        // default locale, which may print a decimal comma, so the comma is replaced by a dot for
        // Dsinterval.assign.
        return new Dsinterval(9, 9).assign(sign.concat(intDay.toString()).concat(" ").concat(intHour.toString()).concat(":").concat(intMim.toString()).concat(":").concat(String.format("%.9f",value.round(new Number(9)).getValue().doubleValue()).replace(",",".")));        
    }

    /**
     * Converts a number of years or months into "[-]Y-M" text for a Yminterval(9). Fractional
     * months are rounded to a whole month rather than kept. A SQL-null value yields a null
     * interval, and an unknown unit raises ValueErrorException.
     */
    public static Yminterval numtoyminterval(Number _value, Varchar2 type) {
        Integer 	intYear 	= 0;
        Integer 	intMonth 	= 0;
        Double		dtmp 		= 0.0d;
        String		sign 		= "";
        Number		value 		= new Number(_value);
        
    	if (value.isNull_booleanValue()) {
    		return new Yminterval(9); 
    	}
    	
    	if (value.lt(0).booleanValue()) {
    		sign = "-";
    		value.assign(value.multiply(-1));
    	}    	
    	
        switch (type.toString().trim().toUpperCase()) {
            case "YEAR":
            	// The fractional year is scaled to months. For example 1.3 YEAR gives 3.6 months,
            	// so month 3 with remainder 0.6, which the rounding below turns into month 4,
            	// giving "1-4".
            	intYear = value.getValue().intValue();
                dtmp = value.subtract(intYear).getValue().doubleValue();
                if(dtmp > 0) {
	                dtmp = dtmp * 12f; //Переводим остаток
	                intMonth = dtmp.intValue(); // Целое колчество месяцев
	                dtmp = dtmp - intMonth; // Остаток
                }
            	break;
            case "MONTH":
            	// Whole months above 11 carry into years. For example 14.0 MONTH gives "1-2".
            	intMonth = value.getValue().intValue();
                dtmp = value.subtract(intMonth).getValue().doubleValue();

                if(intMonth > 11) { // Если целое колчество месяцев больше 11, т.е. 12+ - переводим в годы
                    intYear = intMonth / 12;
                    intMonth = intMonth - intYear * 12;
                }
            	break;
        	default:
            	throw new ValueErrorException();
        }
        // A leftover fraction of at least 0.5 adds a month. A positive value with zero whole
        // months also rounds up from 0.01, so 0.02 MONTH gives "0-1". A negative value that
        // reduces to zero years and zero months loses its sign.
        if(((dtmp >= 0.01d) && (intMonth == 0) && (sign != "-")) || (dtmp >= 0.5d)) { // Если остаток не меньше 0.5 или у положительного значения 0-го месяца остаток не меньше 0.01d - переводим в один месяц
                intMonth = intMonth + 1;
        	} else if(dtmp >= 0 && (intMonth == 0 && intYear == 0 && sign == "-")) { // Если отрицательное значение 0-го месяца 0+ переводим в нулевое значение 
                sign = "";
    	}        
        return new Yminterval(9).assign(sign.concat(intYear.toString()).concat("-").concat(intMonth.toString()));
    }

    /**
     * Returns one field of a day-second interval as text, with a minus in front when the interval
     * is negative. Java null or a SQL-null interval gives a null Varchar2. The field name is
     * trimmed and upper-cased, and any name other than DAY, HOUR, MINUTE or SECOND raises
     * ValueErrorException.
     */
    public static Varchar2 extract(Dsinterval object, Varchar2 type) {
        Varchar2 retVal = new Varchar2();
    	
        if (object == null || object.isNull_booleanValue()) {
        	return Null.toVarchar2(); 
        }
        
        // BEGIN Вернуть разряды интервальной даты
        switch (type.toString().trim().toUpperCase()) {
        case "DAY":
        	retVal.assign(object.getDay());
            break;
	    case "HOUR":
		    retVal.assign(object.getHour());
		    break;
		case "MINUTE":
		    retVal.assign(object.getMinute());
		    break;
		case "SECOND":
		    // Milliseconds are added into the seconds value only when they are present. Whole
		    // seconds are used as they are otherwise.
		    if (object.getMilliseconds() > 0) {
		        retVal.assign(object.getSeconds() + object.getMilliseconds());
		    } else {
		        retVal.assign(object.getSeconds());
		    }
		    break;
		default:
		    throw new ValueErrorException();
        }
        // END Вернуть разряды интервальной даты

        if (object.getSign() < 0) {
            retVal.assign(new Varchar2("-").concat(retVal));
        }
        return retVal;
    }

    /**
     * Null and SQL-null numbers give a null Varchar2. Otherwise the number is assigned to a
     * Dsinterval and the DAY, HOUR, MINUTE or SECOND field is taken from that interval.
     */
    public static Varchar2 extract(Number object, Varchar2 type) {
        Dsinterval V_DS  = new Dsinterval(9, 9);
        
        if (object == null || object.isNull_booleanValue()) {
        	return Null.toVarchar2();
        }
        V_DS.assign(object);
        return extract(V_DS, type);
    }
    
    /**
     * Year-month version: only YEAR and MONTH are accepted, and the interval sign is prefixed the
     * same way as for day-second intervals.
     */
    public static Varchar2 extract(Yminterval object, Varchar2 type) {
        Varchar2 retVal = new Varchar2();
    	
        if (object == null || object.isNull_booleanValue()) {
        	return Null.toVarchar2(); 
        }
        
        // BEGIN Вернуть разряды интервальной даты
        switch (type.toString().trim().toUpperCase()) {
        case "YEAR":
        	retVal.assign(object.getYear());
            break;
        case "MONTH":
		    retVal.assign(object.getMonth());
		    break;
		default:
		    throw new ValueErrorException();
        }
        // END Вернуть разряды интервальной даты

        if (object.getSign() < 0) {
            retVal.assign(new Varchar2("-").concat(retVal));
        }
        return retVal;
    }    

    /**
     * No null guard; a Java null left argument throws NullPointerException.
     */
    public static Date to_date(Varchar2 left, Varchar2 right) {
        return left.toDate(right);
    }

    @Deprecated
    @PackageImplFunction(name = "to_date", resbase = "date")
    public static Date to_date(
            @PackageImplFunctionParam(name = "left", base = "varchar2") Varchar2 left,
            @PackageImplFunctionParam(name = "format", base = "varchar2", def = "null") Varchar2 format,
            @PackageImplFunctionParam(name = "nlsparams", base = "varchar2", def = "null") Varchar2 nlsparams) {
    	// Delegates parsing to Varchar2.toDate with the explicit format and NLS parameters.
    	// Session settings are not consulted here.
    	return left.toDate(format, nlsparams);
    }

	/**
	 * Formats the date with the session date format and parses the text back with the same format.
	 * Any part the session format does not print, such as the time of day, is therefore dropped. A
	 * SQL-null date gives a new null Date.
	 */
	public static Date to_date(Date left) {
    	if (left.isNull_booleanValue()) {
    		return new Date();
    	}
		String sessionDF;
    	return left.to_char(sessionDF = getNlsParameter("NLS_DATE_FORMAT")).toDate(sessionDF);
	}

	public static Date to_date(Date left, Varchar2 format) {
    	if (left.isNull_booleanValue()) {
    		return new Date();
    	}
    	// The date is printed with the session date format but parsed with format. The given
    	// format must therefore describe the same layout as the session format, or parsing fails.
    	return left.to_char(getNlsParameter("NLS_DATE_FORMAT")).toDate(format);
	}
	
    public static Date to_date(Varchar2 left) {
    	if (left.isNull_booleanValue()) {
    		return new Date();
    	}
		// getNlsParameter may return null, in which case parsing falls back to Varchar2's own
		// default format.
		String format = getNlsParameter("NLS_DATE_FORMAT");
    	return format == null ? left.toDate() : left.toDate(format);
    }

    /**
     * Returns a new Number built from right, so later changes to the result are not made through
     * the caller's reference.
     */
    public static Number to_number(Number right) {
		return new Number(right);
	}
    
    @Deprecated
    @PackageImplFunction(name = "to_number", resbase = "number")
    public static Number to_number(
            @PackageImplFunctionParam(name = "stroka", base = "varchar2") Varchar2 stroka,
            @PackageImplFunctionParam(name = "format", base = "varchar2", def = "null") Varchar2 format,
            @PackageImplFunctionParam(name = "nlsparams", base = "varchar2", def = "null") Varchar2 nlsparams) {
    	if (stroka == null) {
    		return Null.toNumber();
    	}
    	// The session NLS_NUMERIC_CHARACTERS value is passed alongside the explicit nlsparams, and
    	// Varchar2.toNumber decides which one applies.
    	return stroka.toNumber(format, nlsparams, getNlsParameter("NLS_NUMERIC_CHARACTERS"));
    }
    
    public static Number to_number(Varchar2 stroka, Varchar2 format) {
    	if (stroka == null) {
    		return Null.toNumber();
    	}
    	return stroka.toNumber(format, getNlsParameter("NLS_NUMERIC_CHARACTERS"));
    }    

    public static Number to_number(Varchar2 left) {
    	if (left == null) {
    		return Null.toNumber();
    	}
    	// With no session numeric characters set, the no-argument parse is used.
    	String sessionNC = getNlsParameter("NLS_NUMERIC_CHARACTERS");
    	return sessionNC == null ? left.toNumber() : left.toNumber(sessionNC);
    }
    
    public static Number to_number(Raw left, Varchar2 right) {
    	if (left == null) {
    		return Null.toNumber();
    	}
    	// The raw value is first turned into text and then parsed with the format right.
    	return new Number(left.toVarchar2(), right);
    }

    /**
     * Returns a new Varchar2 made from s rather than s itself.
     */
    public static Varchar2 to_char(Varchar2 s) {
    	return new Varchar2(s);
    }

    public static Varchar2 to_char(Raw s) {
    	return new Varchar2(s);
    }
    
    public static Varchar2 to_char(Clob s) {
    	return to_char(s.toVarchar2());
    }
    
    /**
     * The text is first parsed as a number using the session decimal and group characters, then
     * formatted with fmt and the session currency. A string that is not numeric fails in the
     * Number constructor.
     */
    public static Varchar2 to_char(Varchar2 input, Varchar2 fmt) {
    	if (input.isNull_booleanValue()) {
    		return new Varchar2();
    	}
    	String sessionNC;
    	Number chislo = new Number(input.getValue(), sessionNC = getNlsParameter("NLS_NUMERIC_CHARACTERS"));
    	return chislo.to_char(fmt, sessionNC, getNlsParameter("NLS_CURRENCY")); 
    }

    @PackageImplFunction(name = "to_char", resbase = "varchar2")
    public static Varchar2 to_char(
    		@PackageImplFunctionParam(name = "input", base = "varchar2") Varchar2 input, 
    		@PackageImplFunctionParam(name = "fmt", base = "varchar2", def = "null") Varchar2 fmt, 
    		@PackageImplFunctionParam(name = "params", base = "varchar2", def = "null") Varchar2 params) {
    	if (input.isNull_booleanValue()) {
    		return new Varchar2();
    	}
    	String sessionNC;
    	// Same text-to-number-to-text path as the two-argument form, with params added for the
    	// formatter.
    	Number chislo = new Number(input.getValue(), sessionNC = getNlsParameter("NLS_NUMERIC_CHARACTERS"));
    	return chislo.to_char(fmt, params, sessionNC, getNlsParameter("NLS_CURRENCY")); 
    }
    
    public static Varchar2 to_char(Number input, Varchar2 fmt, Varchar2 params) {
    	if (input.isNull_booleanValue()) {
    		return new Varchar2();
    	}
    	return input.to_char(fmt, params, getNlsParameter("NLS_NUMERIC_CHARACTERS"), getNlsParameter("NLS_CURRENCY")); 
    }

    public static Varchar2 to_char(Number input, Varchar2 fmt) {
    	if (input.isNull_booleanValue()) {
    		return new Varchar2();
    	}
    	return input.to_char(fmt, getNlsParameter("NLS_NUMERIC_CHARACTERS"), getNlsParameter("NLS_CURRENCY"));
    }    

    public static Varchar2 to_char(Number input) {
    	if (input.isNull_booleanValue()) {
    		return new Varchar2();
    	}
    	// An empty format string stands for the default number format. The session numeric
    	// characters and currency still apply.
    	return input.to_char(new Varchar2(""), getNlsParameter("NLS_NUMERIC_CHARACTERS"), getNlsParameter("NLS_CURRENCY"));
    }
    
    @Deprecated
    public static Varchar2 to_char(Date left, Varchar2 right, Varchar2 params) {
        return left.to_char(right, params);
    }

    public static Varchar2 to_char(Date left, Varchar2 right) {
        return left.to_char(right);
    }

    public static Varchar2 to_char(Date left) {
    	if (left.isNull_booleanValue()) {
    		return new Varchar2();
    	}
    	// Without an explicit format the session date format and language are used. A SQL-null
    	// date gives an empty Varchar2 before they are read.
    	return left.to_char(getNlsParameter("NLS_DATE_FORMAT"), getNlsParameter("NLS_LANGUAGE"));
    }

    public static Varchar2 to_char(Timestamp left, Varchar2 right) {
        // The timestamp is wrapped in a Date first, so formatting follows the Date rules.
        return new Date(left).to_char(right);
    }
    
    public static Varchar2 to_char(Dsinterval input) {
    	if (input.isNull_booleanValue()) {
    		return new Varchar2();
    	}
    	return input.toVarchar2();
    }
    
    public static Varchar2 to_char(Yminterval input) {
    	if (input.isNull_booleanValue()) {
    		return new Varchar2();
    	}
    	return input.toVarchar2();
    }
    
    /**
     * The argument-less overload always returns a null Varchar2.
     */
    public static Varchar2 to_char() {
    	return Null.toVarchar2();
    }
    
	public static Varchar2 to_char(RowId input) {
    	if (input.isNull_booleanValue()) {
    		return new Varchar2();
    	}
    	return input.toVarchar2();
	}	    

    @PackageImplFunction(name = "lower", resbase = "varchar2")
    public static Varchar2 lower(
            @PackageImplFunctionParam(name = "par", base = "varchar2") Varchar2 par) {
        // Uses Java's String.toLowerCase, which follows the JVM default locale. A Java null
        // argument or a null inner value gives a null Varchar2.
        if (par == null || par.getValue() == null) {
            return Null.toVarchar2();
        }
        return new Varchar2(par.getValue().toLowerCase());
    }

    @PackageImplFunction(name = "length", resbase = "natural")
    public static Number length(
            @PackageImplFunctionParam(name = "ch", base = "varchar2") Varchar2 ch) {
        return ch.length();
    }
    
    /**
     * A Java null Clob raises ValueErrorException instead of returning a null length.
     */
    public static Number length(Clob cl) {
        if (cl == null) {
            throw new ValueErrorException();
        }
        return cl.getLength();
    }    

    /**
     * Position-only form; the occurrence defaults are left to Varchar2.instr.
     */
    public static Number instr(Varchar2 str1, Varchar2 str2, Number pos) {
        return str1.instr(str2, pos);
    }

    @PackageImplFunction(name = "instr", resbase = "pls_integer")
    public static Number instr(
            @PackageImplFunctionParam(name = "str1", base = "varchar2") Varchar2 str1, 
            @PackageImplFunctionParam(name = "str1", base = "varchar2") Varchar2 str2,
            @PackageImplFunctionParam(name = "pos", base = "pls_integer", def = "1") Number pos, 
            @PackageImplFunctionParam(name = "nth", base = "pls_integer", def = "1") Number nth) {
        return str1.instr(str2, pos, nth);
    }

    public static Number instr(Varchar2 str1, Varchar2 str2) {
        return str1.instr(str2);
    }

    public static Number instr(Clob str1, Clob str2, Number pos, Number nth) {
    	return str1.instr(str2, pos, nth);
    }
    
    /**
     * Fills in occurrence 1 for the three-argument Clob form. A Java null source raises
     * ValueErrorException.
     */
    public static Number instr(Clob str1, Clob str2, Number pos) {
        if (str1 == null) {
        	throw new ValueErrorException();
        }
        return str1.instr(str2, pos, Number.ONE());
    }
    
    public static Number instr(Clob str1, Clob str2) {
        if (str1 == null) {
        	throw new ValueErrorException();
        }
        // Starts at position 1 and looks for the first occurrence.
        return str1.instr(str2, Number.ONE(), Number.ONE());
    }

    /**
     * A Java null string raises ValueErrorException. A SQL-null string is handled by
     * Varchar2.substr.
     */
    public static Varchar2 substr(Varchar2 str1, Number pos) {
    	if (str1 == null) {
    		throw new ValueErrorException();
    	}
        return str1.substr(pos);
    }

    @PackageImplFunction(name = "substr", resbase = "varchar2")
    public static Varchar2 substr(
            @PackageImplFunctionParam(name = "str1", base = "varchar2") Varchar2 str1, 
            @PackageImplFunctionParam(name = "pos", base = "number") Number pos,
            @PackageImplFunctionParam(name = "len", base = "number", def = "2147483647") Number len) {
    	if (str1 == null) {
    		throw new ValueErrorException();
    	}
        return str1.substr(pos, len);
    }
    
    /**
     * Returns a Clob section of up to amount_ characters starting at offset_. Java nulls raise
     * ValueErrorException, and any SQL-null argument gives a plain new Clob. Offsets or amounts
     * strictly between 0 and 1 raise ArgumentIsOutOfRangeException. An empty source, or an offset
     * past the end, gives an empty temporary Clob, and an amount of zero or less gives a plain new
     * Clob.
     */
    public static Clob substr(Clob lob_loc, Number offset_, Number amount_) {
    	if (lob_loc == null || amount_ == null || offset_ == null) {
    		throw new ValueErrorException();
    	}
		Clob cl = new Clob();   
		if (!lob_loc.isNull_booleanValue() && !amount_.isNull_booleanValue() && !offset_.isNull_booleanValue()) {
    		if (offset_.gt(0).booleanValue() & offset_.lt(1).booleanValue()) {
    			throw new ArgumentIsOutOfRangeException();
    		} 
    		if (amount_.gt(0).booleanValue() & amount_.lt(1).booleanValue()) {
    			throw new ArgumentIsOutOfRangeException();
    		} 
    		Number n = lob_loc.getLength(); 
    		if (n.eq(0).booleanValue()) {
    			cl.makeTemporary(Boolean.TRUE, session);
    			return cl; 
    		}
    		if (amount_.le(0).booleanValue()) {
    			return cl;
    		}
    		// Offsets and amounts are cut to integers, and offset 0 is treated as 1.
    		Number offset = new Number(offset_.castToInt());
    		Number amount = new Number(amount_.castToInt());
    		if (offset.eq(0).booleanValue()) {
    			offset.assign(1);
    		}
    		if (offset.gt(n).booleanValue()) {
    			cl.makeTemporary(Boolean.TRUE, session);
    			return cl;
    		}
    		// A negative offset counts back from the end as offset + n + 1. With n = 10 and offset
    		// -3 this gives 8, so reading covers characters 8 to 10 at most. An offset that is
    		// still negative gives an empty temporary Clob.
    		if (offset.lt(0).booleanValue()) {
    			offset.assign(offset.add(n).add(1));
    			if (offset.lt(0).booleanValue()) {
        			cl.makeTemporary(Boolean.TRUE, session);
        			return cl;
    			}
    		}
			Varchar2 res = new Varchar2();
			lob_loc.read(amount, offset, res);
			return new Clob(res);
		}
		return cl;
    }
    
	public static Clob substr(Clob cl, Number pos) {
		if (cl == null || pos == null) {
			throw new ValueErrorException();
		}
		if (cl.isNull_booleanValue() || pos.isNull_booleanValue()) {
			return new Clob();
		}
		// Uses the whole source length as the amount, so everything from pos to the end is
		// returned.
		return standard.substr(cl, pos, cl.getLength());
	}    
    
    @PackageImplFunction(name = "replace", resbase = "varchar2")
    public static Varchar2 replace(
            @PackageImplFunctionParam(name = "srcstr", base = "varchar2") Varchar2 srcstr, 
            @PackageImplFunctionParam(name = "oldsub", base = "varchar2") Varchar2 oldsub, 
            @PackageImplFunctionParam(name = "_newsub", base = "varchar2", def = "null") Varchar2 _newsub) {
        // No null guard on srcstr, so a Java null source throws NullPointerException. A Java null
        // _newsub is passed through unchanged to Varchar2.replace.
        return srcstr.replace(oldsub, _newsub);
	}    

    /**
     * Java null and SQL-null inputs give a null Number. Otherwise the result is -1, 0 or 1 from
     * comparisons with zero.
     */
    @PackageImplFunction(name = "sign", resbase = "number")
    public static Number sign(
            @PackageImplFunctionParam(name = "value", base = "number") Number value) {
       if (value == null || value.isNull_booleanValue()) {
    	   return Null.toNumber();
       }
        if(value.lt(0).booleanValue()) {
        	return new Number(-1);
        } else if(value.gt(0).booleanValue()) {        	
        	return new Number(1);
        } else {
        	return new Number(0);
        }
    }
    
    public static Varchar2 replace(Varchar2 srcstr, Varchar2 oldsub) {
        // The two-argument form passes null as the replacement string to Varchar2.replace.
        return srcstr.replace(oldsub, null);
	}
    
	/**
	 * Each Clob overload converts its arguments to Varchar2, performs the Varchar2 replace and
	 * wraps the result in a new Clob. Content is therefore limited to what a Varchar2 can hold.
	 */
	public static Clob replace(Clob srcstr, Clob oldsub, Clob _newsub) {
        return new Clob(srcstr.toVarchar2().replace(oldsub.toVarchar2(), _newsub.toVarchar2()));
	}
	
	public static Clob replace(Clob srcstr, Varchar2 oldsub, Varchar2 _newsub) {
        return new Clob(srcstr.toVarchar2().replace(oldsub, _newsub));
	}

	public static Clob replace(Clob srcstr, Clob oldsub) {
        return new Clob(srcstr.toVarchar2().replace(oldsub.toVarchar2(), null));
	}
	
	public static Clob replace(Clob srcstr, Varchar2 oldsub) {
        return new Clob(srcstr.toVarchar2().replace(oldsub, null));
}

    /**
     * The String overloads wrap the raw Java string in a Varchar2 before trimming. A Java null
     * gives a null Varchar2.
     */
    public static Varchar2 rtrim(String _str1) {
        return (_str1 == null) ? Null.toVarchar2() : (new Varchar2(_str1)).rtrim();
    }

    public static Varchar2 rtrim(Varchar2 _str1) {
        return (_str1 == null) ? Null.toVarchar2() : _str1.rtrim();
    }

    public static Varchar2 ltrim(Varchar2 _str1) {
        return (_str1 == null) ? Null.toVarchar2() : _str1.ltrim();
    }

    public static Varchar2 ltrim(String _str1) {
        return (_str1 == null) ? Null.toVarchar2() : (new Varchar2(_str1)).ltrim();
    }

    @PackageImplFunction(name = "rtrim", resbase = "varchar2")
    public static Varchar2 rtrim(
            @PackageImplFunctionParam(name = "_str1", base = "varchar2") Varchar2 _str1, 
            @PackageImplFunctionParam(name = "_str2", base = "varchar2", def = "' '") Varchar2 _str2) {
        // Delegates to Varchar2.rtrim with the trim set; the annotation defaults the set to a
        // single space.
        return _str1 == null ? Null.toVarchar2() : _str1.rtrim(_str2);
    }

    @PackageImplFunction(name = "ltrim", resbase = "varchar2")
    public static Varchar2 ltrim(
            @PackageImplFunctionParam(name = "_str1", base = "varchar2") Varchar2 _str1, 
            @PackageImplFunctionParam(name = "_str2", base = "varchar2", def = "' '") Varchar2 _str2) {
        return _str1 == null ? Null.toVarchar2() : _str1.ltrim(_str2);
    }
    
    @PackageImplFunction(name = "trim", resbase = "varchar2")
    public static Varchar2 trim(
            @PackageImplFunctionParam(name = "_str1", base = "varchar2") Varchar2 _str1, 
            @PackageImplFunctionParam(name = "_str2", base = "varchar2", def = "' '") Varchar2 _str2) {
    	// A trim set longer than one character raises error -30001. Otherwise the string is
    	// trimmed on the right and then on the left with the same set, which a null or
    	// single-character set allows.
    	if(_str2 != null && !_str2.isNull_booleanValue() && _str2.length().gt(1).booleanValue()) {
        	throw new CoreRuntimeException("trim set should have only one character", -30001, "параметр SET функции TRIM должен иметь только один символ");
    	}

    	return ltrim(rtrim(_str1, _str2), _str2);
    }

    public static Varchar2 trim(Varchar2 _str1) {
    	// Trims only the default blanks from both ends. There is no null guard, so a Java null
    	// throws NullPointerException.
    	return _str1.rtrim().ltrim();
    }    

	/**
	 * The Clob trim overloads go through Varchar2 and wrap the result in a new Clob.
	 */
	public static Clob rtrim(Clob clob) {
		return new Clob(rtrim(clob.toVarchar2()));
	}

	public static Clob ltrim(Clob clob) {
		return new Clob(ltrim(clob.toVarchar2()));
	}

	public static Clob rtrim(Clob clob1, Clob clob2) {
		return new Clob(standard.rtrim(clob1.toVarchar2(), clob2.toVarchar2()));
	}

	public static Clob rtrim(Clob clob1, Varchar2 clob2) {
		return new Clob(standard.rtrim(clob1.toVarchar2(), clob2));
	}

	public static Clob ltrim(Clob clob1, Clob clob2) {
		return new Clob(standard.ltrim(clob1.toVarchar2(), clob2.toVarchar2()));
	}

	public static Clob ltrim(Clob clob1, Varchar2 clob2) {
		return new Clob(standard.ltrim(clob1.toVarchar2(), clob2));
	}
	
	public static Clob trim(Clob clob1, Clob clob2) {
		// Unlike trim(Clob, Varchar2), this form does not check that the set has one character. It
		// trims right then left with the full set.
		return new Clob(standard.ltrim(standard.rtrim(clob1.toVarchar2(), clob2.toVarchar2()), clob2.toVarchar2()));
	}
	
	public static Clob trim(Clob clob1, Varchar2 clob2) {
		return new Clob(standard.trim(clob1.toVarchar2(), clob2));
	}
	
	public static Clob trim(Clob clob) {
		return new Clob(standard.trim(clob.toVarchar2()));
	}

	public static Varchar2 lpad(Varchar2 str1, Number len) {
		// Passes null as the pad string, leaving the default padding to Varchar2.lpad.
		return str1.lpad(len, null);
	}

	@PackageImplFunction(name = "lpad", resbase = "varchar2")
	public static Varchar2 lpad(
            @PackageImplFunctionParam(name = "str1", dir = "in", base = "varchar2") Varchar2 str1, 
			@PackageImplFunctionParam(name = "len", dir = "in", base = "pls_integer") Number len, 
            @PackageImplFunctionParam(name = "pad", dir = "in", base = "varchar2", def = "' '") Varchar2 pad) {
		return str1.lpad(len, pad);
	}

    @PackageImplFunction(name = "upper", resbase = "varchar2")
    public static Varchar2 upper(
            @PackageImplFunctionParam(name = "ch", base = "varchar2") Varchar2 ch) {
        // No null guard; a Java null argument throws NullPointerException.
        return ch.upper();
    }
    
	public static Clob upper(Clob clob) {
		return new Clob(clob.toVarchar2().upper());
	}    

    /**
     * The timestamp is wrapped in a Date and truncated by Date.trunc without a format.
     */
    public static Date trunc(Timestamp left) {
        return new Date(left).trunc();
    }

    public static Date trunc(Date left) {
        return left.trunc();
    }

    public static Varchar2 trunc(Varchar2 left) {
        // The text is parsed as a number with the default parser, truncated, and turned back into
        // text. Non-numeric text fails while parsing.
        return standard.trunc(left.toNumber()).toVarchar2();
    }
    
	public static Number trunc(Number left) {
	    return left.trunc();
	}

    public static Number trunc(Number left, Varchar2 right) {
        if (left == null || left.isNull_booleanValue()) {
            return Null.toNumber();
        }
        // The digit count arrives as text and is parsed to a Number before truncating. A Java null
        // or SQL-null left gives a null Number.
        return left.trunc(right.toNumber());
    }
    
    @PackageImplFunction(name = "trunc", resbase = "number")
    public static Number trunc(
            @PackageImplFunctionParam(name = "left", base = "number") Number left, 
            @PackageImplFunctionParam(name = "right", base = "pls_integer", def = "0") Number right) {
        if (left == null || left.isNull_booleanValue()) {
            return Null.toNumber();
        }
        // The annotation defaults right to 0, which truncates to an integer.
        return left.trunc(right);
    }

    public static Date trunc(Date left, Varchar2 right) {
        return left.trunc(right);
    }

	@PackageImplFunction(name = "sysdate", resbase = "date")
    public static Date sysdate() {
        // The database-style clock comes from DateUtil.getSysTimestamp, whereas systimestamp and
        // current_date read the JVM clock directly.
        return new Date(DateUtil.getSysTimestamp());
    }
	
	@PackageImplFunction(name = "systimestamp", resbase = "timestamp")
	public static Date systimestamp() {
		return new Date(new Timestamp(System.currentTimeMillis()));
	}

    @PackageImplFunction(name = "add_months", resbase = "date")
    public static Date add_months(
            @PackageImplFunctionParam(name = "left", base = "date") Date left,
            @PackageImplFunctionParam(name = "right", base = "number") Number right) {
    	// Only a Java null date is rejected, with ValueErrorException. SQL nulls are left to
    	// Date.add_months.
    	if (left == null) {
    		throw new ValueErrorException();
    	}
        return left.add_months(right);
    }

    public static Date add_months(Number left, Date right) {
        // Accepts the arguments in reverse order and swaps them before delegating.
        return standard.add_months(right, left);
    }

    @PackageImplFunction(name = "round", resbase = "number")
    public static Number round(
    		@PackageImplFunctionParam(name = "left", base = "number", def = "") Number left,
            @PackageImplFunctionParam(name = "right", base = "integer", def = "null") Number right) {
        return left.round(right);
    }

    public static Date round(Date left, Varchar2 right) {
        return left.round(right);
    }
    
    public static Date round(Date left) {
    	// Rounds with the "DD" format, i.e. to the day.
    	return round(left, new Varchar2("DD"));
    }
    
    public static Date next_day(Date left, Varchar2 right) {
    	if (left == null) {
    		throw new ValueErrorException();
    	}
		return left.next_day(right);
	}    

    public static Number round(Number left, Varchar2 right) {
		// The digit count arrives as text and is parsed with Varchar2.toNumber.
		return left.round(right.toNumber());
	}
    
    public static Number round(Number left) {
    	// Rounds to zero decimal places.
    	return round(left, Number.ZERO());
    }

    @PackageImplFunction(name = "abs", resbase = "number")
    public static Number abs(
            @PackageImplFunctionParam(name = "n", base="number") Number n) {
        return Number.abs(n);
    }

    /**
     * The keepstack flag is ignored. Every raise_application_error overload ends by throwing
     * ApplicationErrorException with the number and message, and the variants taking a
     * CoreRuntimeException attach it as the cause.
     */
    public static void raise_application_error(
            Number error_number, Varchar2 message, Boolean keepstack) throws CoreRuntimeException {
        standard.raise_application_error(error_number, message);
    }

    public static void raise_application_error(Number error_number, Varchar2 message, CoreRuntimeException e) throws CoreRuntimeException {
        standard.raise_application_error(error_number.getIntValue(), message.getValue(), e);
    }
    
    public static void raise_application_error(Number error_number, Varchar2 message) throws CoreRuntimeException {
        standard.raise_application_error(error_number.getIntValue(), message.getValue());
    }

    public static void raise_application_error(int error_number, String message, boolean keepstack) throws CoreRuntimeException {
        raise_application_error(error_number, message);
    }

    public static void raise_application_error(int error_number, String message) throws CoreRuntimeException {
        throw new ApplicationErrorException(error_number, message);
    }
    
    public static void raise_application_error(int error_number, String message, CoreRuntimeException e) throws CoreRuntimeException {
        throw new ApplicationErrorException(error_number, message, e);
    }
    
    public static Date nvl(Timestamp x1, Timestamp x2) {
        // Only a Java null counts as missing here. When x1 is null the result wraps x2, whatever
        // it holds.
        return x1 != null ? new Date(x1) : new Date(x2);
    }

    public static Date nvl(Timestamp x1, Date x2) {
        return x1 != null ? new Date(x1) : x2;
    }

    public static Date nvl(Date x1, Date x2) {
        // A SQL-null Date counts as missing as well as a Java null. The chosen argument is
        // returned as it is, not copied.
        return (x1 != null && !x1.isNull_booleanValue()) ? x1 : x2;
    }

    public static XmlType nvl(XmlType x1, XmlType x2) {
        // Only a Java null is treated as missing for the XmlType, BigDecimal, Integer and String
        // overloads.
        return (x1 != null) ? x1 : x2;
    }

    public static Number nvl(BigDecimal x1, Number x2) {
        return (x1 != null) ? new Number(x1) : x2;
    }

    @PackageImplFunction(name = "nvl", resbase = "number")
    public static Number nvl(
            @PackageImplFunctionParam(name = "x1", base = "number") Number x1, 
            @PackageImplFunctionParam(name = "x2", base = "number") Number x2) {
        // Returns x1 itself when it holds a value, otherwise x2, which may also be null.
        return (x1 != null && !x1.isNull_booleanValue()) ? x1 : x2;
    }

    public static Integer nvl(Integer x1, Integer x2) {
        return x1 != null ? x1 : x2;
    }
    
    public static Clob nvl(Clob x1, Clob x2) {
        return (x1 != null && !x1.isNull_booleanValue()) ? x1 : x2;
    }

    @PackageImplFunction(name = "nvl", resbase = "varchar2")
    public static Varchar2 nvl(
            @PackageImplFunctionParam(name = "x1", base = "varchar2") Varchar2 x1, 
            @PackageImplFunctionParam(name = "x2", base = "varchar2") Varchar2 x2) {
        return (x1 != null && !x1.isNull_booleanValue()) ? x1 : x2;
    }
    
    public static Varchar2 nvl(Varchar2 x1, String x2) {
        // Whichever argument is chosen, the result is always a new Varchar2 built from it.
        return new Varchar2(( (x1 != null && !x1.isNull_booleanValue()) ? x1 : x2));
    }

    public static String nvl(String x1, String x2) {
        return x1 != null ? x1 : x2;
    }

    @PackageImplFunction(name = "nvl", resbase = "boolean")
    public static Boolean nvl(
            @PackageImplFunctionParam(name = "x1", base = "boolean") Boolean x1, 
            @PackageImplFunctionParam(name = "x1", base = "boolean") Boolean x2) {
        return (x1 != null && !x1.isNull_booleanValue()) ? x1 : x2;
    }

	public static Boolean nvl(java.lang.Boolean x1, Boolean x2) {
		// A Java Boolean is converted with Boolean.valueOf. Only a Java null falls through to x2.
		return x1 != null ? Boolean.valueOf(x1) : x2;
	}
	
	public static Raw nvl(Raw x1, Raw x2) {
		return (x1 != null && !x1.isNull_booleanValue()) ? x1 : x2;
	}

    /**
     * Returns the first argument that is neither a Java null nor a SQL null. When none qualifies,
     * vars_count equals the argument count: zero or one argument raises StatementIgnoredException,
     * while two or more give a new null Number. The same rule holds for the Varchar2, Clob, Date
     * and Boolean overloads.
     */
    public static Number coalesce(Number... vars) {
        Number vars_count = new Number(0);
        for (Number var_obj: vars) {
            if ((var_obj != null) && !var_obj.isNull_booleanValue()) {
                return var_obj;
            }
            vars_count.inc();
        }
        if (vars_count.le(1).booleanValue()) {
            throw new StatementIgnoredException();
        }
        return new Number();
    }

    @PackageImplFunction(name = "coalesce", resbase = "varchar2")
    public static Varchar2 coalesce(
            @PackageImplFunctionParam(name = "vars", base = "varchar2") Varchar2... vars) {
        Number vars_count = new Number(0);
        for(Varchar2 var_obj: vars) {
            if ((var_obj != null) && !var_obj.isNull_booleanValue()) {
                return var_obj;
            }
            vars_count.inc();
        }
        if (vars_count.le(1).booleanValue()) {
            throw new StatementIgnoredException();
        }
        return new Varchar2();
    }

    public static Clob coalesce(Clob... vars) {
        Number vars_count = new Number(0);
        for(Clob var_obj: vars) {
            if ((var_obj != null) && !var_obj.isNull_booleanValue()) {
                return var_obj;
            }
            vars_count.inc();
        }
        if (vars_count.le(1).booleanValue()) {
            throw new StatementIgnoredException();
        }
        return new Clob();
    }    
    
    public static Date coalesce(Date... vars) {
        Number vars_count = new Number(0);
        for (Date var_obj: vars) {
            if ((var_obj != null) && !var_obj.isNull_booleanValue()) {
                return var_obj;
            }
            vars_count.inc();
        }
        if (vars_count.le(1).booleanValue()) {
            throw new StatementIgnoredException();
        }
        return new Date();
    }

    public static Boolean coalesce(Boolean... vars) {
        Number vars_count = new Number(0);
        for (Boolean var_obj: vars) {
            if ((var_obj != null) && !var_obj.isNull_booleanValue()) {
                return var_obj;
            }
            vars_count.inc();
        }
        if (vars_count.le(1).booleanValue()) {
            throw new StatementIgnoredException();
        }
        return new Boolean();
    }

    /**
     * This overload checks the values only for a Java null: when there are at least two arguments
     * it returns the first one that is not null, or null when all of them are.
     */
    public static Clonable<?> coalesce(Clonable<?>... vars) {
        // All arguments are counted before any is inspected, so a single argument raises
        // StatementIgnoredException even when it holds a value, unlike the other coalesce
        // overloads.
        Number vars_count = new Number(0);
        for (Clonable<?> var_obj: vars) {
        	vars_count.inc();
        }
        if (vars_count.le(1).booleanValue()) {
            throw new StatementIgnoredException();
        }
        for (Clonable<?> var_obj: vars) {
            if (var_obj != null) {
                return var_obj;
            }
        }
        return vars[0];
    }

    @PackageImplFunction(name = "greatest", resbase = "number")
    public static Number greatest(
            @PackageImplFunctionParam(name = "x", base = "number") Number... x) {
        // Sorts the caller's varargs array in place, so an array passed directly is reordered. If
        // a value equal to the default null Number is found the result is null; otherwise it is a
        // copy of the last, largest element. With no arguments, the last-element index is -1 and
        // throws ArrayIndexOutOfBoundsException.
        Arrays.sort(x);
        if(Arrays.binarySearch(x, standard.nullNumber) >= 0) {
            return new Number();
        }
        return new Number(x[x.length - 1]);
    }

    @PackageImplFunction(name = "greatest", resbase = "date")
    public static Date greatest(
            @PackageImplFunctionParam(name = "x", base = "date") Date... x) {
        // Same sort-then-search scheme as the Number version, using the default null Date as the
        // search key.
        Arrays.sort(x);
        if(Arrays.binarySearch(x, standard.nullDate) >= 0) {
            return new Date();
        }
        return new Date(x[x.length - 1]);
    }

    @PackageImplFunction(name = "greatest", resbase = "varchar2")
    public static Varchar2 greatest(
            @PackageImplFunctionParam(name = "x", base = "varchar2") Varchar2... x) {
        // Varchar2 elements are ordered by their own compareTo. The null key is the
        // default-constructed Varchar2.
        Arrays.sort(x);
        if(Arrays.binarySearch(x, standard.nullVarchar2) >= 0) {
            return new Varchar2();
        }
        return new Varchar2(x[x.length - 1]);
    }

    public static Clob greatest(Clob... x) {
        Arrays.sort(x);
        // Uses Null.toClob() as the key instead of a cached field.
        if(Arrays.binarySearch(x, Null.toClob()) >= 0) {
            return new Clob();
        }
        return new Clob(x[x.length - 1]);
    }
    
    @PackageImplFunction(name = "least", resbase = "number")
    public static Number least(
            @PackageImplFunctionParam(name = "x", base = "number") Number... x) {
        // Sorts in place and returns a copy of the first, smallest element. As with greatest,
        // finding the null sentinel gives a null result.
        Arrays.sort(x);
        if(Arrays.binarySearch(x, standard.nullNumber) >= 0) {
            return new Number();
        }
        return new Number(x[0]);
    }

    @PackageImplFunction(name = "least", resbase = "date")
    public static Date least(
            @PackageImplFunctionParam(name = "x", base = "date") Date... x) {
        Arrays.sort(x);
        if(Arrays.binarySearch(x, standard.nullDate) >= 0) {
            return new Date();
        }
        return new Date(x[0]);
    }

    @PackageImplFunction(name = "least", resbase = "varchar2")
    public static Varchar2 least(
            @PackageImplFunctionParam(name = "x", base = "varchar2") Varchar2... x) {
        Arrays.sort(x);
        if(Arrays.binarySearch(x, standard.nullVarchar2) >= 0) {
            return new Varchar2();
        }
        return new Varchar2(x[0]);
    }

    public static Varchar2 rpad(Varchar2 var, Number len) {
        // Passes null as the pad string, leaving the default padding to Varchar2.rpad.
        return var.rpad(len, null);
    }

    @PackageImplFunction(name = "rpad", resbase = "varchar2")
    public static Varchar2 rpad(
    		@PackageImplFunctionParam(name = "var", base = "varchar2") Varchar2 var, 
    		@PackageImplFunctionParam(name = "len", base = "pls_integer") Number len, 
    		@PackageImplFunctionParam(name = "pad", base = "varchar2", def = "' '") Varchar2 pad) {
        return var.rpad(len, pad);
    }

    @PackageImplFunction(name = "mod", resbase = "number")
    public static Number mod(
    		@PackageImplFunctionParam(name = "div", base = "number") Number div, 
    		@PackageImplFunctionParam(name = "divisor", base = "number") Number divisor) {
    	// Java null or SQL-null operands give a null Number.
    	if (div == null || div.isNull_booleanValue()) {
    		return Null.toNumber();
    	}
    	if (divisor == null || divisor.isNull_booleanValue()) {
    		return Null.toNumber();
    	}
    	// A zero divisor returns a copy of the dividend instead of dividing.
    	if (divisor.eq(BigDecimal.ZERO).booleanValue()) {
    		return new Number(div);
    	}    	
    	// BigDecimal.divideAndRemainder gives a remainder with the sign of the dividend. For
    	// example mod(-7, 3) gives -1 and mod(7, -3) gives 1.
    	return new Number(div.getValue().divideAndRemainder(divisor.getValue())[1]);
	} 
    
    @PackageImplFunction(name = "floor", resbase = "number")
    public static Number floor(
    		@PackageImplFunctionParam(name = "num", base = "number") Number num) {
        // A SQL-null argument gives a null Number; a Java null throws NullPointerException.
        if(num.isNull_booleanValue()) {
            return Null.toNumber();
        }
        return num.floor();
    }
    
    @Deprecated
    public static Date new_time(Date left, Varchar2 right, Varchar2 nls) {
        // Always throws, whatever the arguments.
        throw new CoreRuntimeException("standart.new_time(Date,Varchar2,Varchar2");
    }
    
	@PackageImplFunction(name = "last_day", resbase = "date")
	public static Date last_day(
			@PackageImplFunctionParam(name = "date", base = "date") Date date) {
		// Java null or SQL-null dates give a null Date.
		if (date == null || date.isNull_booleanValue()) {
			return Null.toDate();
		}
		Timestamp tm = new Timestamp(date.getValue().getTime());
		// Uses the JVM default time zone and keeps the time of day. Setting day 1, adding a month
		// and stepping back a day gives the last day of the original month. For example 15
		// February of a leap year goes to 1 February, then 1 March, then 29 February.
		Calendar lFrom = Calendar.getInstance();
		lFrom.setTime(tm); 
        lFrom.set(Calendar.DAY_OF_MONTH, 1);
        lFrom.add(Calendar.MONTH, 1);
        lFrom.add(Calendar.DATE, -1);
		java.util.Date newDate = lFrom.getTime();
        return new Date(new Timestamp(newDate.getTime()));
	}	
	
	@PackageImplFunction(name = "power", resbase = "number")
	public static Number power(
			@PackageImplFunctionParam(name = "value", base = "number") Number value, 
			@PackageImplFunctionParam(name = "power_value", base = "number") Number power_value) {
		if (value == null || value.isNull_booleanValue()) {
			return Null.toNumber();
		}
		return value.power(power_value);
	}	
	
	@PackageImplFunction(name = "log", resbase = "number")
	public static Number log(
			@PackageImplFunctionParam(name = "base", base = "number") Number base, 
			@PackageImplFunctionParam(name = "value", base = "number") Number value) {
		// Null base or value gives a null Number. The value is the receiver and the base the
		// argument, so log(2, 8) computes 8.log(2).
		if (base == null || base.isNull_booleanValue())  {
			return Null.toNumber();
		}
		if (value == null || value.isNull_booleanValue()) {
			return Null.toNumber();
		}
		return value.log(base);
	}
	
	public static Number ln(Number value) {
		if (value == null || value.isNull_booleanValue()) {
			return Null.toNumber();
		}
		return value.ln();
	}
	
	@PackageImplFunction(name = "months_between", resbase = "number")
	public static Number months_between(
			@PackageImplFunctionParam(name = "date1", base = "date") Date date1, 
			@PackageImplFunctionParam(name = "date2", base = "date") Date date2) {
		// Any Java null or SQL-null date gives a null Number; otherwise date1 is the receiver, so
		// the sign follows date1 relative to date2.
		if (date1 == null || date2 == null  || date1.isNull_booleanValue() || date2.isNull_booleanValue()) {
			return Null.toNumber();
		}
		return date1.months_between(date2);
	}
	
	@PackageImplFunction(name = "initcap", resbase = "varchar2")
    public static Varchar2 initcap(
    		@PackageImplFunctionParam(name = "value", base = "varchar2") Varchar2 value) {
        // No null guard; a Java null argument throws NullPointerException.
        return value.initcap();
    }
	
	@PackageImplFunction(name = "ascii", resbase = "number")
	public static Number ascii(
			@PackageImplFunctionParam(name = "value", base = "varchar2") Varchar2 value) {
		// Only a Java null is handled here. A SQL-null value is passed to Varchar2.ascii.
		if (value == null) {
			return Null.toNumber();
		}
		return value.ascii();
	}

	public static Date to_timestamp(Varchar2 left) {
		// No null guard; the raw string goes to the Date constructor, which does the parsing.
		return new Date(left.getValue());
	}

	public static Date to_timestamp(Varchar2 left, Varchar2 format) {
		// Only Java nulls give a null Date. The two strings are passed to Date's constructor for
		// parsing.
		if (left == null || format == null) {
			return Null.toDate();
		}
		return new Date(left.getValue(), format.getValue());
	}	

	@PackageImplFunction(name = "to_clob", resbase = "clob")
	public static Clob to_clob(
			@PackageImplFunctionParam(name = "right", dir = "in", base = "varchar2") Varchar2 right) {
		// Java null or SQL-null text gives a null Clob; otherwise the text is wrapped in a new
		// Clob.
		if (right == null || right.isNull_booleanValue()) {
			return Null.toClob();
		}
		return new Clob(right);
	}
	
	public static Blob to_blob(Raw right) {
		if (right == null || right.isNull_booleanValue()) {
			return Null.toBlob();
		}
		// Creates a temporary Blob with the shared session value and writes all of the raw's bytes
		// starting at offset 1, the first position.
		Blob retVal = new Blob();
		retVal.makeTemporary(Boolean.TRUE, session);
		retVal.write(right.length(), new Number(1), right);
		return retVal;
	}
	
	public static Raw to_raw(Blob right) {
		if (right == null || right.isNull_booleanValue()) {
			return Null.toRaw();
		}
		// Builds a Raw from the Blob's value; Java null or SQL-null Blobs give a null Raw.
		return new Raw(right.getValue());
	}
	
	@Deprecated
	public static Date current_date() {
		// Reads the JVM clock directly, like systimestamp.
		return new Date(new Timestamp(new java.util.Date().getTime()));
	}
	
	@PackageImplFunction(name = "bitand", resbase = "number")
	public static Number bitand(
			@PackageImplFunctionParam(name = "n1", dir = "in", base = "number") Number n1, 
			@PackageImplFunctionParam(name = "n2", dir = "in", base = "number") Number n2) {
		// Both operands are reduced to long before the AND, so values outside the long range
		// cannot be represented. For example bitand(12, 10) gives 8. A SQL-null operand gives a
		// null Number.
		if (!n1.isNull_booleanValue() && !n2.isNull_booleanValue()) {
			return new Number(n1.getLongValue() & n2.getLongValue());
		}
		return Null.toNumber();
	}
	
	public static Number sqrt(Number n) {
		if (n.isNull_booleanValue()) {
			return Null.toNumber();
		}
		// Negative input raises ValueErrorException rather than returning a non-number.
		if (n.lt(0).booleanValue()) {
			throw new ValueErrorException();
		}
		return n.sqrt();
	}
	
	public static Number exp(Number n) {
		if (n.isNull_booleanValue()) {
			return Null.toNumber();
		}
		// A SQL-null argument gives a null Number.
		return n.exp();
	}
	
	private static String convertUnmapped(String src, String dst_charset, String src_charset) {
	    if ((src_charset == "IBM866") && (dst_charset == "WINDOWS-1251")) {
	        src = src.replaceAll(standard.SYMBOL_SMALL_BULLET, standard.SYMBOL_MIDDLE_DOT);   
	    } else if ((src_charset == "WINDOWS-1251") && (dst_charset == "IBM866")) {
	        src = src.replaceAll(standard.SYMBOL_MIDDLE_DOT, standard.SYMBOL_SMALL_BULLET);
	    } else if ((src_charset == "ISO-8859-5") && (dst_charset == "KOI8-R")) {
	        src = src.replaceAll(standard.SYMBOL_DOUBLE_ENDING_QUOTATION_MARK, standard.SYMBOL_BLACK_SQUARE);
	        src = src.replaceAll(standard.SYMBOL_NUMERO_SIGN, standard.SYMBOL_BLACK_SQUARE);
	    }
	    return src;
	}
	
	public static Varchar2 convert(Varchar2 src, Varchar2 destcset) {
		// The two-argument forms assume the source character set "CL8ISO8859P5".
		return standard.convert(src, destcset, new Varchar2("CL8ISO8859P5"));
	}

	public static Clob convert(Clob src, Varchar2 destcset) {
		return standard.convert(src, destcset, new Varchar2("CL8ISO8859P5"));
	}

	public static Clob convert(Clob src, Varchar2 dst_charset, Varchar2 src_charset) {
		// The Clob is converted through its Varchar2 form and the result is wrapped in a new Clob.
		return new Clob(standard.convert(new Varchar2(src), dst_charset, src_charset));
	}
	
	public static Varchar2	convert(Varchar2 src, Varchar2 dst_charset, Varchar2 src_charset) {
		// A missing source or target gives a null Varchar2, but a missing source character set
		// raises ThisCharacterSetConversionIsNotSupportedException.
		if (src == null || src.isNull_booleanValue() || dst_charset == null || dst_charset.isNull_booleanValue()) {
			return Null.toVarchar2();
		}
		if (src_charset == null || src_charset.isNull_booleanValue()) {
			throw new ThisCharacterSetConversionIsNotSupportedException();
		}
		// Both names must be accepted by StringLibrary before anything is converted.
		if (!StringLibrary.isOraCharacterSetConversionSupported(src_charset.getValue())
				|| !StringLibrary.isOraCharacterSetConversionSupported(dst_charset.getValue())) {
			throw new ThisCharacterSetConversionIsNotSupportedException();			
		}
		// Identical names skip conversion and return a new Varchar2 made from src.
		if (src_charset.eq(dst_charset).booleanValue()) {
			return new Varchar2(src);
		}
		// The names are mapped by StringLibrary.convertCharsetName to the forms used by the String
		// conversion.
		return new Varchar2(convert(
				src.getValue(), 
				StringLibrary.convertCharsetName(dst_charset.getValue()), 
				StringLibrary.convertCharsetName(src_charset.getValue())));
	}

	
	/**
	 * Strings here carry bytes as ISO-8859-5 characters. The source is encoded to those bytes,
	 * decoded as src_charset to get real text, adjusted for unmapped symbols, encoded in
	 * dst_charset and decoded again as ISO-8859-5. The result therefore holds the target bytes in
	 * the same form.
	 */
	public static String convert(String src, String dst_charset, String src_charset) {
		if (src_charset.equals("UTF8")) {
		    // With a "UTF8" source, any character in the Unicode range А to я raises an error.
		    // That range does not include Ё or ё.
		    Pattern patt = Pattern.compile("[А-я]");
		    Matcher matcher = patt.matcher(src);
		    if (matcher.find()) {
		        throw new ThisCharacterSetConversionIsNotSupportedException(src_charset);
		    }
		}
		byte[] bs;
		try {
			bs = src.getBytes("ISO-8859-5");
		} catch (UnsupportedEncodingException e) {
			// Each step's UnsupportedEncodingException, for an unknown charset name, is rethrown
			// as CoreRuntimeException.
			throw new CoreRuntimeException(e);
		}
		String str;
		try {
			str = new String(bs, src_charset);
		} catch (UnsupportedEncodingException e) {
			throw new CoreRuntimeException(e);
		}
		str = convertUnmapped(str, dst_charset, src_charset);
		try {
			bs = str.getBytes(dst_charset);
		} catch (UnsupportedEncodingException e) {
			throw new CoreRuntimeException(e);
		}
		try {
			return new String(bs, "ISO-8859-5");
		} catch (UnsupportedEncodingException e) {
			throw new CoreRuntimeException(e);
		}
	}
	
	@PackageImplFunction(name = "concat", resbase = "varchar2")
	public static Varchar2 concat(
			@PackageImplFunctionParam(name = "str1", base = "varchar2") Varchar2 str1,
			@PackageImplFunctionParam(name = "str2", base = "varchar2") Varchar2 str2) {
		// A Java null first operand is replaced by an empty Varchar2, so the result depends only
		// on str2. A Java null second operand goes unchanged to Varchar2.concat.
		if (str1 == null) {
			str1 = new Varchar2();
		}
		return str1.concat(str2);
	}

	public static Clob concat(Varchar2 str1, Clob str2) {
		if (str1 == null) {
			str1 = new Varchar2();
		}
		// The Varchar2 is wrapped in a Clob so the result is a Clob.
		return new Clob(str1).concat(str2);
	}
	
	public static Clob concat(Clob str1, Varchar2 str2) {
		if (str1 == null) {
			str1 = new Clob();
		}
		// str2 is wrapped in a new Clob before concatenation; only a null str1 is replaced.
		return str1.concat(new Clob(str2));
	}

	
	public static Clob concat(Clob str1, Clob str2) {
		if (str1 == null) {
			str1 = new Clob();
		}
		return str1.concat(str2);
	}

	public static Varchar2 rawtohex(Raw x) {
		if (x == null || x.isNull_booleanValue()) {
			return new Varchar2();
		}
		// Produces upper-case hexadecimal. For example the bytes 0x0A and 0xFF give "0AFF". Java
		// null or a SQL-null Raw gives an empty Varchar2.
		return new Varchar2(Hex.encodeHexString(x.getValue()).toUpperCase());
	}

	public static Raw hextoraw(Varchar2 hex) {
		if (hex == null || hex.isNull_booleanValue()) {
			return new Raw();
		}
		// Parsing of the hex text is left to the Raw constructor.
		return new Raw(hex);
	}
	
	public static Blob empty_blob() {
		return getStandardService().empty_blob();
	}
	
	public static Clob empty_clob() {
		return getStandardService().empty_clob();
	}
	
	/**
	 * May return null when the parameter is not set. Callers such as to_date(Varchar2) and
	 * to_number(Varchar2) check for that before using the value.
	 */
	public static String getNlsParameter(String name) {
		return getNlsService().getNlsParameter(name);
	}

	/**
	 * Returns the text of a subexpression of the occurrence-th match, found from a 1-based
	 * position. A null source, pattern or subexpr gives a null Varchar2, and subexpr outside 0 to
	 * 9 raises ArgumentIsOutOfRangeException. Example: source "a1b22c333", pattern "\\d+",
	 * position 1, occurrence 2 gives "22".
	 */
	@PackageImplFunction(name = "regexp_substr", resbase = "varchar2")
	public static Varchar2 regexp_substr(
			@PackageImplFunctionParam(name = "source_string", dir = "in", base = "varchar2") Varchar2 source_string,
			@PackageImplFunctionParam(name = "pattern", dir = "in", base = "varchar2") Varchar2 pattern, 
			@PackageImplFunctionParam(name = "position", dir = "in", base = "number", def = "0") Number position,
			@PackageImplFunctionParam(name = "occurrence", dir = "in", base = "Number", def = "0") Number occurrence, 
			@PackageImplFunctionParam(name = "match_parameter", dir = "in", base = "varchar2", def = "null") Varchar2 match_parameter, 
			@PackageImplFunctionParam(name = "subexpr", dir = "in", base = "varchar2", def = "0") Number subexpr) {
		if (source_string == null || source_string.isNull_booleanValue()) {
			return Null.toVarchar2();
		}
		if (pattern == null || pattern.isNull_booleanValue()) {
			return Null.toVarchar2();
		}
		if (subexpr == null || subexpr.isNull_booleanValue()) {
			return Null.toVarchar2();
		}
		if (subexpr.lt(0).booleanValue() || subexpr.gt(9).booleanValue()) {
			throw new ArgumentIsOutOfRangeException();
		}
		
		if (position != null && !position.isNull_booleanValue()) {
			// Converts the 1-based position to a 0-based index for Matcher.find(int). Position 0
			// stays 0, so it behaves like position 1.
			position = new Number(position.eq(0).booleanValue() ? 0 : position.getIntValue() - 1); // в PL/SQL нумерация с единцы 
		} else {
			position = new Number(1);
		}
		// A null occurrence becomes 1. Any value of 1 or less means the first match, because the
		// loop below never runs.
		if (occurrence == null || occurrence.isNull_booleanValue()) {
			occurrence = new Number(1);
		}
		if (match_parameter == null) {
			match_parameter = new Varchar2();
		}
		
		// POSIX classes are rewritten and match-option letters turned into Pattern flags before
		// compiling. An invalid pattern throws PatternSyntaxException from Pattern.compile.
		Pattern P = Pattern.compile(
				standard.regexp_UNICODE(pattern).getValue(), 
				standard.OracleMatchParameter2PatternFlag(match_parameter.getValue()));
		Matcher M = P.matcher(source_string.getValue());
		// Asking for a capture group the pattern does not have gives null instead of an exception
		// from group().
		if(M.groupCount() < subexpr.getIntValue()) {
			return Null.toVarchar2();
		}
		// find(int) resets the matcher and searches from that index. Later calls to find()
		// continue after the previous match.
		if (!M.find(position.getIntValue())) {
			return Null.toVarchar2();
		}

		for (int i=1; i < occurrence.getIntValue(); i++) {
			if (!M.find()) {
				return Null.toVarchar2();
			}	
		}
		
		return new Varchar2(M.group(subexpr.getIntValue()));
	}

	public static Varchar2 regexp_substr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence, Varchar2 match_parameter) {
		// Each shorter overload fills one more default: subexpr 0 (the whole match), match options
		// "", occurrence 1 and position 1.
		return standard.regexp_substr(source_string, pattern, position, occurrence, match_parameter, new Number(0));
	}

	public static Varchar2 regexp_substr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence) {
		return standard.regexp_substr(source_string, pattern, position, occurrence, new Varchar2());
	}

	public static Varchar2 regexp_substr(Varchar2 source_string, Varchar2 pattern, Number position) {
		return standard.regexp_substr(source_string, pattern, position, new Number(1));
	}

	public static Varchar2 regexp_substr(Varchar2 source_string, Varchar2 pattern) {
		return standard.regexp_substr(source_string, pattern, new Number(1));
	}
	
    /**
     * Replaces every match from a 1-based position when occurrence is 0, or only the occurrence-th
     * match otherwise. Text before the position is copied unchanged. A null source gives null,
     * while a null pattern returns the source itself. Example: source "aaa", pattern "a",
     * replacement "b", position 2 gives "abb".
     */
    @PackageImplFunction(name = "regexp_replace", resbase = "varchar2")
	public static Varchar2 regexp_replace(
			@PackageImplFunctionParam(name = "source_string", dir = "in", base = "varchar2") Varchar2 source_string, 
			@PackageImplFunctionParam(name = "pattern", dir = "in", base = "varchar2") Varchar2 pattern, 
			@PackageImplFunctionParam(name = "replace_string", dir = "in", base = "varchar2", def = "null") Varchar2 replace_string,
			@PackageImplFunctionParam(name = "position", dir = "in", base = "number", def ="0") Number position, 
			@PackageImplFunctionParam(name = "occurrence", dir = "in", base = "number", def = "0") Number occurrence,
			@PackageImplFunctionParam(name = "match_parameter", dir = "in", base = "varchar2", def = "null") Varchar2 match_parameter) {
		if (source_string == null || source_string.isNull_booleanValue()) {
			return Null.toVarchar2();
		}
		if (pattern == null || pattern.isNull_booleanValue()) {
			return source_string;
		}
		
		String replace = null;
		if (replace_string == null || replace_string.isNull_booleanValue()) {
			replace = "";
		} else {
			// Back-references written as a backslash and a digit become Java's $-digit form, so
			// "\\1" becomes "$1". Other dollar signs and backslashes keep their meaning in
			// appendReplacement's replacement syntax.
			replace = replace_string.getValue().replaceAll("\\\\(?=\\d)", "\\$");	
		}
		
		if (position != null && !position.isNull_booleanValue()) {
			position = new Number(position.eq(0).booleanValue() ? 0 : position.getIntValue() - 1); // в PL/SQL нумерация с единцы 
		} else {
			position = new Number(1);
		}
		// The default occurrence here is 0, meaning all matches, whereas regexp_substr and
		// regexp_instr default to 1.
		if (occurrence == null || occurrence.isNull_booleanValue()) {
			occurrence = new Number(0);
		}
		
		if (match_parameter == null) {
			match_parameter = new Varchar2();
		}
		
		Pattern P = Pattern.compile(
				standard.regexp_UNICODE(pattern).getValue(), 
				standard.OracleMatchParameter2PatternFlag(match_parameter.getValue()));
		Matcher M = P.matcher(source_string.getValue());
		// With no match at or after the position, the original object is returned, not a copy.
		if (!M.find(position.getIntValue())) {
			return source_string;
		}

		StringBuffer sb = new StringBuffer();
		
		if (occurrence.getIntValue() == 0) {
			// appendReplacement copies the text between the previous match and this one before the
			// replacement. Together with appendTail this rebuilds the whole string, including the
			// prefix before the starting position.
			do {
				M.appendReplacement(sb, replace);
			} while(M.find());
		} else {
			// Skips to the requested occurrence. If it does not exist, the source is returned
			// unchanged and nothing is replaced.
			for (int i=1; i < occurrence.getIntValue(); i++) {
				if (!M.find()) {
					return source_string;
				}	
			} 
			M.appendReplacement(sb, replace);
		}
		
		M.appendTail(sb);

		return new Varchar2(sb);
	}

	
	public static Varchar2 regexp_replace(Varchar2 source_string, Varchar2 pattern, Varchar2 replace_string, Number position, Number occurrence) {
		// The shorter overloads default match options to "", occurrence to 0 (all matches),
		// position to 1 and the replacement to null, which removes every match.
		return standard.regexp_replace(source_string, pattern, replace_string, position, occurrence, new Varchar2());
	}
	
	public static Varchar2 regexp_replace(Varchar2 source_string, Varchar2 pattern, Varchar2 replace_string, Number position) {
		return standard.regexp_replace(source_string, pattern, replace_string, position, new Number(0));
	}
	
	public static Varchar2 regexp_replace(Varchar2 source_string, Varchar2 pattern, Varchar2 replace_string) {
		return standard.regexp_replace(source_string, pattern, replace_string, new Number(1));
	}
	
	public static Varchar2 regexp_replace(Varchar2 source_string, Varchar2 pattern) {
		return standard.regexp_replace(source_string, pattern, Null.toVarchar2());
	}	

	
	/**
	 * Counts non-overlapping matches starting from a 1-based position. For example "abab" with
	 * "ab" counts 2. A null source gives a null Number, while a null pattern gives 0.
	 */
	public static Number regexp_count(Varchar2 source_string, Varchar2 pattern, Number position, Varchar2 match_parameter) {
		if (source_string == null || source_string.isNull_booleanValue()) {
			return new Number();
		}

		if (pattern == null || pattern.isNull_booleanValue()) {
			return new Number(0);
		}
		
		if (position != null && !position.isNull_booleanValue()) {
			position = new Number(position.getIntValue() - 1); // в PL/SQL нумерация с единцы 
		} else {
			position = new Number(1);
		}		
		
		if (match_parameter == null) {
			match_parameter = new Varchar2();
		}
		
		Pattern P = Pattern.compile(
				standard.regexp_UNICODE(pattern).getValue(), 
				standard.OracleMatchParameter2PatternFlag(match_parameter.getValue()));
		Matcher M = P.matcher(source_string.getValue());
		
		int count = 0;
		
		// The first search starts at the converted index. Each following find() continues after
		// the previous match, and the loop ends at the first failure.
		if (M.find(position.getIntValue())) {
			count = 1;
		}
		
		while(count > 0 && M.find()) {
			count++;
		}

		return new Number(count);
	}
	
	public static Number regexp_count(Varchar2 source_string, Varchar2 pattern, Number position) {
		// Defaults match options to "" and position to 1.
		return standard.regexp_count(source_string, pattern, position, new Varchar2());
	}
	
	public static Number regexp_count(Varchar2 source_string, Varchar2 pattern) {
		return standard.regexp_count(source_string, pattern, new Number(1));
	}
	

	/**
	 * Returns the 1-based position of the start of the match or subexpression, or of the character
	 * after its end when return_option is 1. For example "hello world" with "o" and occurrence 2
	 * gives 8, and return_option 1 gives 9. No match gives 0; null source, pattern or subexpr
	 * gives a null Number.
	 */
	@PackageImplFunction(name = "regexp_instr", resbase = "number")
	public static Number regexp_instr(
			@PackageImplFunctionParam(name = "source_string", dir = "in", base = "varchar2") Varchar2 source_string,
			@PackageImplFunctionParam(name = "pattern", dir = "in", base = "varchar2") Varchar2 pattern, 
			@PackageImplFunctionParam(name = "position", dir = "in", base = "number", def ="0") Number position, 
			@PackageImplFunctionParam(name = "occurrence", dir = "in", base = "number", def = "0") Number occurrence,
			@PackageImplFunctionParam(name = "return_option", dir = "in", base = "number", def = "0") Number return_option, 
			@PackageImplFunctionParam(name = "match_parameter", dir = "in", base = "varchar2", def = "null") Varchar2 match_parameter,
			@PackageImplFunctionParam(name = "subexpr", dir = "in", base = "number", def = "0") Number subexpr) {
		
		if (source_string == null || source_string.isNull_booleanValue()) {
			return new Number();
		}
		if (pattern == null || pattern.isNull_booleanValue()) {
			return new Number();
		}
		if (position != null && !position.isNull_booleanValue()) {
			position = new Number(position.eq(0).booleanValue() ? 0 : position.getIntValue() - 1); // в PL/SQL нумерация с единцы 
		} else {
			position = new Number(1);
		}
		if (occurrence == null || occurrence.isNull_booleanValue()) {
			occurrence = new Number(1);
		}
		// Only a Java null return_option is replaced by 0. Any value other than 1 returns the
		// start.
		if (return_option == null) {
			return_option = new Number(0);
		}
		if (match_parameter == null) {
			match_parameter = new Varchar2();
		}
		
		if (subexpr == null || subexpr.isNull_booleanValue()) {
			return new Number();
		}
		if (subexpr.lt(0).booleanValue() || subexpr.gt(9).booleanValue()) {
			throw new ArgumentIsOutOfRangeException();
		}
		
		Pattern P = Pattern.compile(
				standard.regexp_UNICODE(pattern).getValue(), 
				standard.OracleMatchParameter2PatternFlag(match_parameter.getValue()));
		Matcher M = P.matcher(source_string.getValue());
		// A missing group gives 0 instead of an exception from start() or end().
		if(M.groupCount() < subexpr.getIntValue()) {
			return new Number(0);
		}
		
		if (!M.find(position.getIntValue())) {
			return new Number(0);
		}

		for (int i=1; i < occurrence.getIntValue(); i++) {
			if (!M.find()) {
				return new Number(0);
			}	
		}
		
		// Matcher indexes are 0-based and end() is exclusive, so adding 1 gives the 1-based start,
		// or the position just after the match.
		return new Number(return_option.getIntValue() == 1 ? M.end(subexpr.getIntValue()) : M.start(subexpr.getIntValue())).add(1);
	}
	
	public static Number regexp_instr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence, Number return_option, Varchar2 match_parameter) {
		// The shorter overloads default subexpr to 0, match options to "", return_option to 0,
		// occurrence to 1 and position to 1.
		return standard.regexp_instr(source_string, pattern, position, occurrence, return_option, match_parameter, new Number(0));
	}
	
	public static Number regexp_instr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence, Number return_option) {
		return standard.regexp_instr(source_string, pattern, position, occurrence, return_option, new Varchar2());
	}
	
	public static Number regexp_instr(Varchar2 source_string, Varchar2 pattern, Number position, Number occurrence) {
		return standard.regexp_instr(source_string, pattern, position, occurrence, new Number(0));
	}
	
	public static Number regexp_instr(Varchar2 source_string, Varchar2 pattern, Number position) {
		return standard.regexp_instr(source_string, pattern, position, new Number(1));
	}
	
	public static Number regexp_instr(Varchar2 source_string, Varchar2 pattern) {
		return standard.regexp_instr(source_string, pattern, new Number(1));
	}

	
	@PackageImplFunction(name = "regexp_like", resbase = "boolean")
	public static Boolean regexp_like(
			@PackageImplFunctionParam(name = "source_string", dir = "in", base = "varchar2") Varchar2 source_string,
			@PackageImplFunctionParam(name = "pattern", dir = "in", base = "varchar2") Varchar2 pattern, 
			@PackageImplFunctionParam(name = "match_parameter", dir = "in", base = "varchar2", def = "null") Varchar2 match_parameter) {
		
		// A null source or pattern gives a null Boolean, not FALSE.
		if (source_string == null || source_string.isNull_booleanValue()) {
			return Null.toBoolean();
		}
		if (pattern == null || pattern.isNull_booleanValue()) {
			return Null.toBoolean();
		}
		if (match_parameter == null) {
			match_parameter = new Varchar2();
		}
		Pattern P = Pattern.compile(
				standard.regexp_UNICODE(pattern).getValue(), 
				standard.OracleMatchParameter2PatternFlag(match_parameter.getValue()));
		Matcher M = P.matcher(source_string.getValue());
		// find() succeeds on a match anywhere in the string. The pattern needs explicit anchors to
		// require a match of the whole value.
		if (M.find()) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public static Boolean regexp_like(Varchar2 source_string, Varchar2 pattern) {
		return standard.regexp_like(source_string, pattern, new Varchar2());
	}

	/**
	 * Turns option letters into Pattern flags; a null string gives no flags. For case sensitivity
	 * the later of i and c wins: indexOf gives -1 when a letter is absent, so "i" or "ci" set
	 * CASE_INSENSITIVE, while "ic", "c" and "" do not. m adds MULTILINE, n adds DOTALL and x adds
	 * COMMENTS.
	 */
	private static int OracleMatchParameter2PatternFlag(String match_parameter) {
		int pattern_flags = 0; 
		if (match_parameter != null) {
			
			int i = match_parameter.indexOf("i");
			int c = match_parameter.indexOf("c");
			int n = match_parameter.indexOf("n");
			int m = match_parameter.indexOf("m");
			int x = match_parameter.indexOf("x");
			
			if (c < i) {
				pattern_flags |= Pattern.CASE_INSENSITIVE;
			}
			
			// * есть m и нет n -> LF, CR, CRLF
			// * есть m и есть n -> LF, CRLF 
			if (0 <= m) {
				pattern_flags |= Pattern.MULTILINE;
		    }
			
			// * n -> LF, CRLF 
		    if (0 <= n) {
				pattern_flags |= Pattern.DOTALL;
		    }
			
			// позволит разрывать паттерн с помощью пробелов 
		    if (0 <= x) {
				pattern_flags |= Pattern.COMMENTS;
		    }
		}
		return pattern_flags;
	}
	
	/**
	 * Holds a POSIX class name, the matching Java property class and an extra set of Cyrillic
	 * characters. getUTS joins the last two so they can replace the POSIX name in a pattern.
	 */
	private static final class character_class {
		public String POSIX, US, RU;
		public character_class(String posix, String us, String ru) {
			POSIX = posix;
			US = us;
			RU = ru;
		}
		public String getUTS() {
			return US + RU;
		}
	}
	
	/**
	 * Java initialises these constants in textual order, and ALNUM and PRINT read the RU parts of
	 * earlier constants. DIGIT and ALPHA must therefore stay before ALNUM, and ALNUM and PUNCT
	 * before PRINT, or class initialisation fails with a NullPointerException.
	 */
	private static final character_class
	
	UPPER = new character_class("[:upper:]", "\\p{Upper}", "[\\p{Lu}&&\\p{InCyrillic}]")
	,LOWER = new character_class("[:lower:]", "\\p{Lower}", "[\\p{Ll}&&\\p{InCyrillic}]")
	,ALPHA = new character_class("[:alpha:]", "\\p{Alpha}", "\\p{InCyrillic}")
	,DIGIT = new character_class("[:digit:]", "\\p{Digit}", "")
	,ALNUM = new character_class("[:alnum:]", "\\p{Alnum}", standard.DIGIT.RU + standard.ALPHA.RU)
	,SPACE = new character_class("[:space:]", "\\p{Space}", "")
	,PUNCT = new character_class("[:punct:]", "\\p{Punct}", "")
	,CNTRL = new character_class("[:cntrl:]", "\\p{Cntrl}", "")
	,PRINT = new character_class("[:print:]", "\\p{Print}", standard.ALNUM.RU + standard.PUNCT.RU)
	,XDIGIT = new character_class("[:xdigit:]", "\\p{XDigit}", "")
	;

	/*Строковые классы
	Оракловские классы символов [:alpha:] и другие не поддерживаются в Джава, 
	но здесь сделана попытка создавать русифицированные аналоги
	 */
	private static Varchar2 regexp_UNICODE(Varchar2 regexp_POSIX) {
		// Replaces each POSIX class name with Java's property class plus its Cyrillic extension.
		// Inside a bracket expression, "[[:alpha:]]" becomes "[\\p{Alpha}\\p{InCyrillic}]", a
		// union of both sets. A Java null pattern gives a null Varchar2.
		if (regexp_POSIX == null) {
			return Null.toVarchar2();
		} else {
			String res = regexp_POSIX.getValue();
			res = res.replace(standard.ALPHA.POSIX, standard.ALPHA.getUTS());
			res = res.replace(standard.LOWER.POSIX, standard.LOWER.getUTS());
			res = res.replace(standard.UPPER.POSIX, standard.UPPER.getUTS());
			res = res.replace(standard.DIGIT.POSIX, standard.DIGIT.getUTS());
			res = res.replace(standard.ALNUM.POSIX, standard.ALNUM.getUTS());
			res = res.replace(standard.SPACE.POSIX, standard.SPACE.getUTS());
			res = res.replace(standard.PUNCT.POSIX, standard.PUNCT.getUTS());
			res = res.replace(standard.CNTRL.POSIX, standard.CNTRL.getUTS());
			res = res.replace(standard.PRINT.POSIX, standard.PRINT.getUTS());
			res = res.replace(standard.XDIGIT.POSIX, standard.XDIGIT.getUTS());
			return new Varchar2(res);
		}
	}

	
	/**
	 * Extracts a date field with a Calendar in the JVM default time zone. Only YEAR, MONTH, DAY,
	 * HOUR, MINUTE and SECOND are recognised, after upper-casing; any other name returns the text
	 * "UNKNOWN" instead of raising an error. A Java null date throws NullPointerException.
	 */
	@PackageImplFunction(name = "extract", resbase = "varchar2")
	public static Varchar2 extract(
			@PackageImplFunctionParam(name = "t", base = "date") Date date,
			@PackageImplFunctionParam(name = "interval", base = "varchar2") Varchar2 interval) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date.getValue());
	    String i = interval.upper().getValue();
	    // полученные значения имеют разный размер. Необходимо сравнивать извлеченную часть даты с переданным pls значением 
	    if ("YEAR".equals(i)) {
	    	return new Varchar2(10, cal.get(Calendar.YEAR));
	    } else if ("MONTH".equals(i)) {
	    	// Calendar numbers months from 0, so January is 0 and needs the +1.
	    	return new Varchar2(2, cal.get(Calendar.MONTH) + 1); // нумерация месяцев c 0!
	    } else if ("DAY".equals(i)) {
	    	return new Varchar2(2, cal.get(Calendar.DAY_OF_MONTH));
	    } else if ("HOUR".equals(i)) {
	    	return new Varchar2(2, cal.get(Calendar.HOUR_OF_DAY));
	    } else if ("MINUTE".equals(i)) {
	    	return new Varchar2(2, cal.get(Calendar.MINUTE));
	    } else if ("SECOND".equals(i)) {
	    	return new Varchar2(2, cal.get(Calendar.SECOND));
	    }
	    return new Varchar2("UNKNOWN");
	}

	public static Date nullif(Date expr1, Date expr2) {
		// A Java null first argument raises InconsistentDatatypesException. Otherwise the result
		// is null when equals reports the two values equal, else expr1 itself.
		if (expr1 == null) {
			throw new InconsistentDatatypesException();
		}
		if (expr1.equals(expr2)) {
			return Null.toDate();
		}
		return expr1;
	}

	public static Number nullif(Number expr1, Number expr2) {
		if (expr1 == null) {
			throw new InconsistentDatatypesException();
		}
		if (expr1.equals(expr2)) {
			return Null.toNumber();
		}
		return expr1;
	}

	public static Varchar2 nullif(Varchar2 expr1, Varchar2 expr2) {
		if (expr1 == null) {
			throw new InconsistentDatatypesException();
		}
		if (expr1.equals(expr2)) {
			return Null.toVarchar2();
		}
		return expr1;
	}

	public static Boolean nullif(Boolean expr1, Boolean expr2) {
		if (expr1 == null) {
			throw new InconsistentDatatypesException();
		}
		if (expr1.equals(expr2)) {
			return Null.toBoolean();
		}
		return expr1;
	}

	public static Date localtimestamp() {
		// Same JVM-clock value as systimestamp.
		return standard.systimestamp();
	}
	
	public static Varchar2 dbtimezone() {
		// The time-zone functions, to_timestamp_tz and sys_guid all delegate unchanged to the
		// standard service.
		return getStandardService().dbtimezone();
	}
	
	public static Varchar2 sessiontimezone() {
		return getStandardService().sessiontimezone();
	}
	
	public static Varchar2 tz_offset(Varchar2 time_zone) {
		return getStandardService().tz_offset(time_zone);
	}
	
	public static Date to_timestamp_tz(Varchar2 left, Varchar2 format) {
		return getStandardService().to_timestamp_tz(left, format);
	}

	@PackageImplFunction(name = "sys_guid", resbase = "raw")
	public static Raw sys_guid() {
		return getStandardService().sys_guid();
	}

	/**
	 * Intentionally empty; the class has no per-instance state to set up.
	 */
	@Override
	public void initialize() {
	}
}
