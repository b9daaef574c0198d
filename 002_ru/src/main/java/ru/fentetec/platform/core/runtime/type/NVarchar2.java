/*
 * Wraps a Java string as a nullable character value with an optional maximum length and SQL-style
 * semantics. The empty string is stored as a null value, and comparisons with a null side yield
 * Boolean.NULL rather than true or false. Most operations return a fresh instance built through
 * the String constructor. Constructors and conversions funnel into assign(String), which enforces
 * the length limit and records whether an empty string was given. LIKE matching turns a pattern
 * with % and _ wildcards and an optional one-character escape into a regex, kept in a static cache
 * shared by all instances; ordering, equality and hashing use only the stored value.
 */
package ru.fentetec.platform.core.runtime.type;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;

import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.util.Pair;
import ru.fentetec.platform.core.runtime.util.SoftLimitMRUCache;
import ru.fentetec.platform.core.runtime.util.StringLibrary;

/**
 * Instances change only through the assign overloads. The size is fixed at construction and is not
 * carried over by copy(), concat or the other operations, whose results all have size 0.
 */
public class NVarchar2 implements Comparable<NVarchar2>, Element<NVarchar2>, Serializable, Clonable<NVarchar2>, Nullable, TableKey<NVarchar2> {

	private static final long serialVersionUID = 1L;

	/**
	 * Used as one of the pattern cache's bounds, and multiplied by eight as the other.
	 */
	private static final int DEFAULT_CACHE_SIZE = 256;

	/**
	 * Maps the two LIKE wildcards to regex fragments. like() copies this map before adding an
	 * escape character, so the shared map is unchanged after the static initializer.
	 */
	private static final Map<Character, String> INITIAL_PAIRS = new HashMap<Character, String>();

	/**
	 * Characters allowed right after an escape character; like() appends the escape itself, so a
	 * doubled escape stands for one literal escape.
	 */
	private static final String INITIAL_CONTROL = "%_";

	/**
	 * Shared by every instance; keys are Pair(pattern, escape) and values are compiled Pattern
	 * objects.
	 */
	private static SoftLimitMRUCache PATTERNS_CACHE;

	/**
	 * Null means SQL null, and it is never the empty string, because assign(String) turns "" into
	 * null.
	 */
	private String value;

	/**
	 * Set true when assign(String) receives "" and false when it receives null or non-empty text,
	 * so callers can tell the two apart even though value is null in both.
	 */
	private boolean isEmptyString;

	/**
	 * Maximum length in chars, checked in assign(String); 0 means no limit.
	 */
	private int size = 0;

	static {
		// % matches any run of characters, including none and, thanks to the (?s) flag added in
		// like(), line breaks; _ matches exactly one character.
		INITIAL_PAIRS.put('%', ".*");
		INITIAL_PAIRS.put('_', ".");
		// The two bounds are 256 and 2048.
		PATTERNS_CACHE = new SoftLimitMRUCache(DEFAULT_CACHE_SIZE, DEFAULT_CACHE_SIZE * 8);
	}

	public NVarchar2() {
		super();
	}

	/**
	 * A negative size is ignored and leaves 0, i.e. no limit.
	 */
	public NVarchar2(int size) {
		this();
		if (size >= 0) {
			this.size = size;
		}
	}

	/**
	 * Takes only the value; the new instance has size 0, so it cannot fail the length check.
	 */
	public NVarchar2(NVarchar2 other) {
		this();
		if (other != null){
			assign(other);
		}
	}

	/**
	 * The size is set before assign, so a value longer than size throws ValueErrorException here.
	 */
	public NVarchar2(int size, NVarchar2 other) {
		this(size);
		if (other != null){
			assign(other);
		}
	}

	/**
	 * Stores BigDecimal.toString, which can produce exponent notation such as 1E+3.
	 */
	public NVarchar2(BigDecimal other) {
		this();
		if (other != null) {
			assign(other.toString());
		}
	}

	public NVarchar2(int size, BigDecimal other) {
		this(size);
		if (other != null) {
			assign(other.toString());
		}
	}

	/**
	 * Stores the object's toString; a toString of "" yields a null value.
	 */
	public NVarchar2(Object other) {
		this();
		if (other != null) {
			assign(other.toString());
		}
	}
        
	public NVarchar2(Dsinterval other) {
		this();
		if (other != null){
			assign(other.toString());
		}
	}
	
	public NVarchar2(Yminterval other) {
		this();
		if (other != null){
			assign(other.toString());
		}
	}	

	public NVarchar2(int size, Object other) {
		this(size);
		if (other != null) {
			assign(other.toString());
		}
	}

	public NVarchar2(Raw other) {
		this();
		if (other != null)
			assign(other.toNVarchar2());
		}

	public NVarchar2(int size, Raw other) {
		this(size);
		if (other != null){
			assign(other.toNVarchar2());
		}
	}

	public NVarchar2(NClob other) {
		this();
		if (other != null) {
			assign(other);
		}
	}

	public NVarchar2(int size, NClob other) {
		this(size);
		if (other != null) {
			assign(other);
		}
	}

	/**
	 * Null and "" both give a null value and differ only in isEmptyString.
	 */
	public NVarchar2(String other) {
		this();
		assign(other);
	}

	public NVarchar2(int size, String other) {
		this(size);
		assign(other);
	}

	/**
	 * Size 1 is exactly enough for the one character.
	 */
	public NVarchar2(char other) {
		this(1);
		assign(Character.valueOf(other));
	}
	
	/**
	 * Size is the length of the decimal text, including any minus sign; for example -42 gives size
	 * 3 for "-42", so the assignment always fits.
	 */
	public NVarchar2(long other) {
		this(String.valueOf(other).length());
		assign(Long.valueOf(other));
	}
	
	public String getValue() {
		return value;
	}

	public int getSize() {
		return size;
	}

	@Override
	public Boolean isNull() {
		return Boolean.valueOf(isNull_booleanValue());
	}

	@Override
	public boolean isNull_booleanValue() {
		return value == null;
	}

	/**
	 * Non-null objects go through toString and assign(String); null only clears value and leaves
	 * isEmptyString as it was.
	 */
	public void assign(Object other) {
		if (other == null) {
			this.value = null;
		} else {
			assign(other.toString());
		}
	}

	public void assign(String other) {
		if (other == null) {
			setIsEmptyString(false);
			this.value = null;
		} else if (other.length() == 0) {
			setIsEmptyString(true);
			this.value = null;
		} else {
			// The check counts UTF-16 chars: with size 3, "abc" is stored and "abcd" throws.
			if (size > 0 && other.length() > size) {
				throw new ValueErrorException("буфер символьных строк слишком маленький");
			}
			setIsEmptyString(false);
			this.value = other;
		}
	}

	public void assign(Raw r) {
		if (r == null) {
			setIsEmptyString(false);
			this.value = null;
		} else {
			assign(r.toNVarchar2());
		}
	}

	/**
	 * Goes through assign(String), so this instance's size limit applies to the copied value.
	 */
	public void assign(NVarchar2 other) {
		if (other != null){
			assign(other.getValue());
			 }
		else {
			setIsEmptyString(false);
			this.value = null;
		}
	}

	/**
	 * A null NClob, or one reporting null, leaves value null; otherwise the NClob's NVarchar2
	 * conversion is assigned.
	 */
	public void assign(NClob other) {
		if (other == null || other.isNull_booleanValue()) {
			this.value = null;
		} else {
			assign(other.toNVarchar2());
		}
	}

	/**
	 * Производит конкатенацию текущей строки с переданной в качестве
	 * параметра.</br>
	 * Результатом является новая строка
	 * 
	 * @param augend
	 *            другое слагаемое
	 * @return {@link NVarchar2} результат конкатенации строк
	 */
	public NVarchar2 concat(final NVarchar2 augend) {
		// A null augend leaves the text as it is, but the result is still a new instance.
		if (augend == null) {
			return new NVarchar2(getValue());
		}
		return concat(augend.getValue());
	}

	public NVarchar2 concat(final Raw augend) {
		if (augend == null) {
			return new NVarchar2(getValue());
		}
		return concat(augend.toNVarchar2());
	}

	public NVarchar2 concat(final NClob augend) {
		if (augend == null) {
			return new NVarchar2(getValue());
		}
		return concat(augend.toNVarchar2());
	}

	public NVarchar2 concat(final Number augend) {
		if (augend == null) {
			return new NVarchar2(getValue());
		}
		return concat(augend.toNVarchar2());
	}

	/**
	 * Every concat overload ends here. Null acts as the empty string unless both sides are null:
	 * null concat "x" gives "x", and "ab" concat null gives "ab". Only null concat null gives
	 * Null.toNVarchar2(). Results carry size 0, so concatenation never hits a length limit.
	 */
	public NVarchar2 concat(final String augend) {
		if (getValue() == null && augend == null) {
			return Null.toNVarchar2();
		}
		if (getValue() == null) {
			return new NVarchar2(augend);
		}
		if (augend == null) {
			return new NVarchar2(getValue());
		}
		return new NVarchar2(getValue().concat(augend));
	}

	public NVarchar2 substr(Number position, Number length) {
        if (position.isNull_booleanValue() || length.isNull_booleanValue()) {
            return Null.toNVarchar2();
        }
        return substr(position.getIntValue(), length.getIntValue());
    }

    public NVarchar2 substr(Number position) {
        if (position.isNull_booleanValue()) {
            return Null.toNVarchar2();
        } else {
            return substr(position.getIntValue());
        }
    }

	/**
	 * Positions are 1-based: 0 acts like 1 and a negative position counts back from the end. On
	 * "Hello", substr(2, 3) gives beginIndex 1 and endIndex 4, so "ell"; substr(-3, 2) gives
	 * beginIndex 2, so "ll". A length running past the end is clipped. A start beyond either end,
	 * or a length of 0 or less, gives null.
	 */
	public NVarchar2 substr(int position, int length) {
        if (getValue() == null || length <= 0) {
            return Null.toNVarchar2();
        }

        int beginIndex = 0;
        if (position < 0) {
            beginIndex = getValue().length() + position;
        } else if (position > 0) {
            beginIndex = position - 1;
        }

        // Also catches a negative offset larger than the string, such as -9 on "Hello", which
        // makes beginIndex -4.
        if (beginIndex < 0 || beginIndex >= getValue().length()) {
            return Null.toNVarchar2();
        }

        int endIndex = beginIndex + length;
        return new NVarchar2(endIndex > getValue().length()
                ? getValue().substring(beginIndex)
                : getValue().substring(beginIndex, endIndex));
    }

    /**
     * Uses the same position rules as the two-argument form and keeps the rest of the string;
     * substr(-2) on "Hello" gives "lo".
     */
    public NVarchar2 substr(int position) {
        if (getValue() == null) {
            return Null.toNVarchar2();
        }

        int beginIndex = 0;
        if (position < 0) {
            beginIndex = getValue().length() + position;
        } else if (position > 0) {
            beginIndex = position - 1;
        }

        if (beginIndex < 0 || beginIndex >= getValue().length()) {
            return Null.toNVarchar2();
        }

        return new NVarchar2(getValue().substring(beginIndex));
    }

	/**
     * замена всех вхождений указанной подстроки в строке
     *
     * @param oldsub - заменяемая строка
     * @param _newsub - строка на замену
     * @return новая строка
     */
    public NVarchar2 replace(NVarchar2 oldsub, NVarchar2 _newsub) {
        if (getValue() == null) {
            return Null.toNVarchar2();
        }
        // Returns this very instance, not a copy, when oldsub is null-valued.
        if (oldsub.getValue() == null) {
            return this;
        }

        // A missing or null-valued replacement deletes each occurrence. If that leaves "", the
        // constructor stores null; for example "aa" with oldsub "a" becomes null.
        return new NVarchar2(getValue().replace(oldsub.getValue(), (_newsub != null && !_newsub.isNull_booleanValue()) ? _newsub.getValue() : ""));
    }

	/**
     * удаляет из начала строки все символы, содержащиеся в trim_exp
     */
    public NVarchar2 ltrim(NVarchar2 trim_exp) {
        if (getValue() == null || trim_exp.getValue() == null) {
            return Null.toNVarchar2();
        }

        return ltrim(trim_exp.getValue());
    }

    /**
     * удаляет из начала строки все пробелы
     */
    public NVarchar2 ltrim() {
        if (getValue() == null) {
            return Null.toNVarchar2();
        }

        return ltrim(" ");
    }

    /**
     * удаляет из начала строки все символы, содержащиеся в trim_exp
     *
     * @param trim_exp
     * @return новую строку
     */
    public NVarchar2 ltrim(String trim_exp) {
        if (getValue() == null || trim_exp == null) {
            return Null.toNVarchar2();
        }

        int i, k;
        k = getValue().length();

        // Skips each leading char that appears anywhere in trim_exp, so trim_exp is a set of
        // characters, not a prefix: "xyxab" ltrim("xy") gives "ab".
        for (i = 0; i < k && trim_exp.contains(getValue().subSequence(i, i + 1)); i++);

        // Trimming every character yields null, not an empty value.
        if (i == k) return Null.toNVarchar2();

        return new NVarchar2(getValue().substring(i));
    }

	/**
     * удаляет из конца строки все символы, содержащиеся в trim_exp
     */
    public NVarchar2 rtrim(NVarchar2 trim_exp) {
        if (getValue() == null || trim_exp.getValue() == null) {
            return Null.toNVarchar2();
        }

        return rtrim(trim_exp.getValue());
    }

    /**
     * удаляет из конца строки все пробелы
     */
    public NVarchar2 rtrim() {
        if (getValue() == null) {
            return Null.toNVarchar2();
        }

        return rtrim(" ");
    }

    /**
     * удаляет из конца строки все символы, содержащиеся в trim_exp
     *
     * @param trim_exp
     */
    public NVarchar2 rtrim(String trim_exp) {
        if (getValue() == null || trim_exp == null) {
            return Null.toNVarchar2();
        }

        int i;

        // Scans back from the end, leaving i as the length to keep: "abyxy" rtrim("xy") stops at i
        // = 2 and gives "ab".
        for (i = getValue().length(); i > 0 && trim_exp.contains(getValue().subSequence(i - 1, i)); i--);

        if (i == 0) return Null.toNVarchar2();

        return new NVarchar2(getValue().substring(0, i));
    }

    /**
     * удаляет из начала и из конца строки все пробелы
     */
    public NVarchar2 trim() {
        if (getValue() == null) {
            return Null.toNVarchar2();
        }

        // String.trim drops every leading and trailing char up to U+0020, including tabs and line
        // breaks, while ltrim() and rtrim() remove only spaces. A blank string trims to "" and so
        // becomes null.
        return new NVarchar2(getValue().trim());
    }

    /**
     * дополняет строку слева символами, указанными в строке _pad, до длины,
     * указанной в len. Если _pad равен null, дополнение производится пробелами;
     * если значение _pad равно null, результирующая строка тоже равна null.
     * Символы справа от len отбрасываются
     *
     * @param len - результирующая длина строки
     * @param _pad - символы для дополнения строки
     */
    public NVarchar2 lpad(Number len, NVarchar2 _pad) {

        if (getValue() == null || len.isNull_booleanValue()) {
            return Null.toNVarchar2();
        }

        int _len = len.castToInt();

        if (_len < 1) {
            return Null.toNVarchar2();
        }

        // A null _pad object means pad with spaces, while a _pad whose value is null gives null.
        String pad = " ";
        if (_pad != null) {
            if (_pad.getValue() == null) {
                return Null.toNVarchar2();
            }
            pad = _pad.getValue();
        }

        // For "abc" padded to 6 with "xy": _len2 is 3, the builder grows to "xyxy", is cut to
        // "xyx", and the result is "xyxabc". A string at least _len long keeps only its first _len
        // chars: "abcdef" to 4 gives "abcd".
        if (getValue().length() < _len) {
            int _len2 = _len - getValue().length();
            StringBuilder b = new StringBuilder();
            while (b.length() < _len2) {
                b.append(pad);
            }
            return new NVarchar2(b.substring(0, _len2) + getValue());
        } else {
            return new NVarchar2(getValue().substring(0, _len));
        }

    }

    /*
     * Дополняет строку справа паттерном указанной длины
     */
    public NVarchar2 rpad(Number len, NVarchar2 pad) {

        if (len == null || len.isNull_booleanValue()) {
            return Null.toNVarchar2();
        }

        // A null pad object defaults to a space; a null-valued pad passes null and so yields null.
        return rpad(len.getIntValue(), pad == null ? " " : pad.getValue());
    }

    public NVarchar2 rpad(int len, String pad) {
        // Rejecting an empty pad matters, because appending "" never lengthens the builder and the
        // loop below would not end.
        if (getValue() == null || pad == null || pad.isEmpty() || len < 1) {
            return Null.toNVarchar2();
        }

        // For "ab" padded to 5 with "xyz", the builder becomes "abxyz", already 5 long. For
        // "abcdef" to 3 the else path gives "abc".
        if (getValue().length() < len) {
            StringBuilder b = new StringBuilder(getValue());
            while (b.length() < len) {
                b.append(pad);
            }
            return new NVarchar2(b.substring(0, len));
        }

        return new NVarchar2(getValue().substring(0, len));
    }

    public NVarchar2 upper() {
        if (getValue() == null) {
            return Null.toNVarchar2();
        } else {
            // String.toUpperCase without a locale argument uses the default locale.
            return new NVarchar2(getValue().toUpperCase());
        }
    }

    public NVarchar2 lower() {
        if (getValue() == null) {
            return Null.toNVarchar2();
        }

        return new NVarchar2(getValue().toLowerCase());
    }

    public Number length() {
        if (getValue() == null) {
            return Null.toNumber();
        }

        // Counts UTF-16 chars, so a supplementary character counts as two.
        return new Number(getValue().length());
    }
	
	/**
	 * Преобразует строку в логическое значение
	 */
	public Boolean toBoolean() {
		if (getValue() == null) {
			return Boolean.NULL;
		}
		// Only the exact text "0" is FALSE; any other non-null text, such as "false" or "00", is
		// TRUE.
		return (eq("0").booleanValue()) ? Boolean.FALSE : Boolean.TRUE;
	}
	
	public Number instr(NVarchar2 substring, Number position, Number occurrence) {

        if (substring.getValue() == null || position.isNull_booleanValue() || occurrence.isNull_booleanValue()) {
            return Null.toNumber();
        }
        return instr(substring.getValue(), position.getIntValue(), occurrence.getIntValue());
    }

    public Number instr(NVarchar2 substring, Number position) {

        if (substring.getValue() == null || position.isNull_booleanValue()) {
            return Null.toNumber();
        }
        return instr(substring.getValue(), position.getIntValue());
    }

    public Number instr(NVarchar2 substring) {
        if (substring.getValue() == null) {
            return Null.toNumber();
        }
        return instr(substring.getValue());
    }

    /**
     * Returns the 1-based position of the occurrence-th match. It returns 0 when there are too few
     * matches or when position is 0, and throws when occurrence is below 1.
     */
    public Number instr(String substring, int position, int occurrence) {

        if (getValue() == null) {
            return Null.toNumber();
        }

        if (position == 0) {
            return new Number(0);
        }
        if (occurrence <= 0) {
            throw new ValueErrorException();
        }
        int index;
        int occur = occurrence;
        // Forward search: index starts at position-2 because each step searches from index+1. For
        // "abcabc", "bc", 1, 2: the first indexOf from 0 finds 1, the next from 2 finds 4, and the
        // result is 5.
        if (position > 0) {
            index = position - 2;
            do {
                index = getValue().indexOf(substring, index + 1);
                if (index == -1) {
                    return new Number(0);
                }
            } while (--occur > 0);
        } else {
            // Backward search from length+position: for "abcabc", "bc", -1, 1, index starts at 6,
            // lastIndexOf from 5 finds 4, and the result is 5.
            index = getValue().length() + position + 1;
            do {
                index = getValue().lastIndexOf(substring, index - 1);
                if (index == -1) {
                    return new Number(0);
                }

            } while (--occur > 0);
        }
        return new Number(index + 1);
    }

    public Number instr(String substring, int position) {
        return instr(substring, position, 1);
    }

    public Number instr(String substring) {
        return instr(substring, 1, 1);
    }

	/**
	 * Compares with the interval's toString text, so the result depends on that exact formatting.
	 */
	public Boolean eq(Dsinterval other) {
		return (getValue() == null || other.isNull_booleanValue()) ? Boolean.NULL : Boolean.valueOf(getValue().equals(other.toString()));
	}
	
	public Boolean eq(Yminterval other) {
		return (getValue() == null || other.isNull_booleanValue()) ? Boolean.NULL : Boolean.valueOf(getValue().equals(other.toString()));
	}	

	/**
	 * Проверяет эквивалентность строк
	 * 
	 * @param other
	 *            строка, с которой сравнивается
	 * 
	 * @return {@link Boolean} результат сравнения строк
	 */
	@Override
	public Boolean eq(NVarchar2 other) {
		// Null on either side gives NULL; otherwise it is exact, case-sensitive String.equals.
		return (getValue() == null || other.getValue() == null) ? Boolean.NULL : Boolean.valueOf(getValue().equals(other.getValue()));
	}

	public Boolean eq(Raw other) {
		return (other == null) ? Boolean.NULL : eq(other.toNVarchar2());
	}
                
        /**
         * Compares with the plain decimal text of other: "42" equals 42, but "042" does not.
         */
        public Boolean eq(long other) {
            return (getValue() == null) ? Boolean.NULL :
			Boolean.valueOf(getValue().equals(Long.toString(other)));
        }

	/**
	 * An empty other counts as null, in line with assign storing "" as null.
	 */
	public Boolean eq(String other) {
		return (getValue() == null || other == null || other.length() == 0) ? Boolean.NULL : Boolean.valueOf(getValue().equals(other));
	}

	public Boolean eq(NClob other) {
		return (getValue() == null || other == null || other.isNull_booleanValue()) ? Boolean.NULL : Boolean.valueOf(getValue()
				.equals(other.toString()));
	}

        public Boolean ne(Dsinterval other) {
		// Negates eq through Boolean.not, so it follows eq's handling of null.
		return Boolean.not(eq(other));
	}
        
	public Boolean ne(Yminterval other) {
		return Boolean.not(eq(other));
	}        

	@Override
	public Boolean ne(NVarchar2 other) {
		return Boolean.not(eq(other));
	}

	public Boolean ne(Raw other) {
		return Boolean.not(eq(other));
	}
        
        public Boolean ne(long other) {
		// Converts through Number's NVarchar2 form, whereas eq(long) uses Long.toString.
		return ne(new Number(other).toNVarchar2());
	}

	public Boolean ne(String other) {
		return Boolean.not(eq(other));
	}

        public Boolean gt(Dsinterval other) {
            return (getValue() == null || other.isNull_booleanValue()) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other.toString()) > 0);
        }

	public Boolean gt(Yminterval other) {
		return (getValue() == null || other.isNull_booleanValue()) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other.toString()) > 0);
	}        

	public Boolean gt(NVarchar2 other) {
		// Order is String.compareTo, by UTF-16 code unit, so it is case-sensitive and "B" sorts
		// before "a".
		return (getValue() == null || other.getValue() == null) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other.getValue()) > 0);
	}

	public Boolean gt(String other) {
		return (getValue() == null || other == null || other.length() == 0) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other) > 0);
	}

	public Boolean lt(Dsinterval other) {
		return (getValue() == null || other.isNull_booleanValue()) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other.toString()) < 0);
	}

	public Boolean lt(Yminterval other) {
		return (getValue() == null || other.isNull_booleanValue()) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other.toString()) < 0);
	}

	public Boolean lt(NVarchar2 other) {
		return (getValue() == null || other.getValue() == null) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other.getValue()) < 0);
	}

	public Boolean lt(String other) {
		return (getValue() == null || other == null || other.length() == 0) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other) < 0);
	}

	public Boolean ge(Dsinterval other) {
		return (getValue() == null || other.isNull_booleanValue()) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other.toString()) >= 0);
	}

	public Boolean ge(Yminterval other) {
		return (getValue() == null || other.isNull_booleanValue()) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other.toString()) >= 0);
	}

        public Boolean ge(NVarchar2 other) {
		return (getValue() == null || other.getValue() == null) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other.getValue()) >= 0);
	}
        
	public Boolean ge(String other) {
		return (getValue() == null || other == null || other.length() == 0) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other) >= 0);
	}

        public Boolean le(Dsinterval other) {
		return (getValue() == null || other.isNull_booleanValue()) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other.toString()) <= 0);
	}

	public Boolean le(Yminterval other) {
		return (getValue() == null || other.isNull_booleanValue()) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other.toString()) <= 0);
	}         

	public Boolean le(NVarchar2 other) {
		return (getValue() == null || other.getValue() == null) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other.getValue()) <= 0);
	}

	public Boolean le(String other) {
		return (getValue() == null || other == null || other.length() == 0) ? Boolean.NULL : Boolean.valueOf(getValue().compareTo(other) <= 0);
	}

	/**
	 * Three-valued: TRUE on the first match, otherwise NULL if any element was null or
	 * null-valued, otherwise FALSE. "b" in ["a", null] gives NULL, while "a" in ["a", null] gives
	 * TRUE. A null or empty list gives NULL.
	 */
	@Override
	public Boolean in(NVarchar2[] list) {
		if ((getValue() == null) || (list == null || list.length == 0)) {
			return Boolean.NULL;
		} else {
			boolean indikator = false;
			for (NVarchar2 other : list) {
				if (other == null || other.isNull_booleanValue()) {
					// A null element is only noted, not returned at once, because a later element
					// may still match.
					indikator = true;
				} else if (this.eq(other).booleanValue()) {
					return Boolean.TRUE;
				}
			}
			if (indikator) {
				return Boolean.NULL;
			} else {
				return Boolean.FALSE;
			}
		}
	}

	/**
	 * Возвращает TRUE, если строка, по которой вызван метод, находится в
	 * списке, указанном в параметрах {@link String}, иначе FALSE
	 * 
	 * @param list
	 *            список строк, по которым производится поиск значений
	 * @return {@link Boolean} TRUE - если строка найдена; NULL - если строка
	 *         не найдена, а в списке есть null, либо строка или список пусты
	 */
	public Boolean in(String... list) {
		
		// Same three-valued rule with String elements; null elements make a non-match NULL.
		if ((getValue() == null) || (list == null || list.length == 0)) {
			return Boolean.NULL;
		} else {
			boolean indikator = false;
			for (String other : list) {
				if (other == null) {
					indikator = true;
				} else if (this.eq(other).booleanValue()) {
					return Boolean.TRUE;
				}
			}
			if (indikator) {
				return Boolean.NULL;
			} else {
				return Boolean.FALSE;
			}
		}
	}

	/**
	 * Возвращает TRUE, если строка, по которой был вызван метод, мачтится с
	 * паттерном (other).</br>
	 * 
	 * @param other
	 *            NVarchar2-паттерн, в соответствии с которым должна совпадать
	 *            строка, по которой вызван метод
	 * @return {@link Boolean}
	 */
	public Boolean like(NVarchar2 other) {
		// A missing pattern object becomes a null pattern, which like(String, String) answers with
		// NULL.
		return like(other == null ? null : other.getValue(), (String) null);
	}

	public Boolean like(String other) {
		return like(other, (String) null);
	}

	public Boolean like(NVarchar2 other, NVarchar2 escape) {
		return like(other, escape.getValue());
	}

	public Boolean like(NVarchar2 other, String escape) {
		return like(other.getValue(), escape);
	}

	public Boolean like(String other, NVarchar2 escape) {
		return like(other, escape.getValue());
	}

	/**
	 * Appends the regex for LIKE pattern other to b. Literal runs are quoted with Pattern.quote
	 * and wildcards replaced, while ppos marks where the pending literal run starts. The escape
	 * char is in pairs only so it gets noticed: it is skipped and the char after it is emitted
	 * literally. Returns true when an escape ends the pattern or is followed by a char outside
	 * control, such as "a/b" with escape '/'.
	 */
	private static boolean replaceAndQuote(String other, Map<Character, String> pairs, String escape, StringBuilder b, String control) {
		int ppos = 0;
		final char[] charArray = other.toCharArray();
		final Character escapeChar = (escape != null && escape.length() == 1) ? escape.charAt(0) : null;
		for (int k = 0; k < other.length(); k++) {
			final char litera = charArray[k];
			final String matchedValue = pairs.get(litera);
			// True when the current special char comes right after an escape char inside the
			// pending run.
			final boolean matchWithEscape = matchedValue != null && escapeChar != null && k > ppos
					&& charArray[k - 1] == escapeChar.charValue();
			if (matchedValue != null) {
				// An unescaped escape char is an error at the end of the pattern or before a
				// non-control char. Otherwise the loop continues without moving ppos, so the
				// escape joins the pending run and is dropped when that run is written.
				if (escapeChar != null && litera == escapeChar.charValue() && !matchWithEscape) {
					if (k == charArray.length - 1) {
						if (!matchWithEscape) {
							return true;
						}
					} else if (control.indexOf(charArray[k + 1]) < 0) {
						return true;
					} else if (!matchWithEscape) {
						continue;
					}
				}
				if (matchWithEscape) {
					// For "a/%b" with '/', at k 2 and ppos 0 the text "a" plus "%" is quoted as
					// the single literal "a%", leaving out the escape at k-1; a doubled "//"
					// likewise yields one literal "/".
					b.append(Pattern.quote((ppos == 0 && k == 1) || (ppos != 0 && k == ppos + 1) ? new String(new char[] { litera }) : (other
							.substring(ppos, k - 1) + new String(new char[] { litera }))));
				} else {
					// Writes the preceding literal run only when it is non-empty; "%ool%" becomes
					// ".*", quoted "ool", then ".*".
					if ((ppos == 0 && k != 0) || (ppos != 0 && k != ppos)) {
						b.append(Pattern.quote(other.substring(ppos, k)));
					}
					b.append(matchedValue);
				}
				ppos = k + 1;
			}
		}
		// Quotes any literal text after the last special char; "a/%b" ends with quoted "b".
		if (ppos < charArray.length) {
			b.append(Pattern.quote(other.substring(ppos)));
		}
		return false;
	}

	/**
	 * Returns NULL for a null value or a null or empty pattern, and FALSE for misused escapes. An
	 * empty escape becomes null so both share one cache key. An escape longer than one char is not
	 * applied, though it still takes part in the key.
	 */
	public Boolean like(String other, String escape) {
		if (getValue() == null || other == null || other.length() == 0) {
			return Boolean.NULL;
		}

		if (escape != null && escape.length() == 0) {
			escape = null;
		}

		final Pair<String, String> p = new Pair<String, String>(other, escape);
		Pattern pattern = (Pattern) PATTERNS_CACHE.get(p);
		if (pattern == null) {
			// With (?s) the . from % and _ also matches line breaks. matches() requires the whole
			// value to match, so "%ool%" is needed to find "ool" inside "MyCoolString".
			final StringBuilder b = new StringBuilder("(?s)");
			Map<Character, String> pairs = INITIAL_PAIRS;
			String control = INITIAL_CONTROL;
			if (escape != null && escape.length() == 1) {
				// Copies the map so the escape never ends up in the shared INITIAL_PAIRS.
				pairs = new HashMap<Character, String>(INITIAL_PAIRS);
				pairs.put(escape.charAt(0), escape);
				control = control + escape;
			}

			final boolean error = replaceAndQuote(other, pairs, escape, b, control);
			if (error) {
				// A malformed pattern returns FALSE without being cached, so each such call builds
				// it again.
				return Boolean.FALSE;
			}

			pattern = Pattern.compile(b.toString());

			PATTERNS_CACHE.put(p, pattern);

			// The first use of a pattern matches with String.matches on the same regex text; later
			// calls reuse the cached Pattern.
			return Boolean.valueOf(getValue().matches(b.toString()));
		}
		return Boolean.valueOf(pattern.matcher(getValue()).matches());
	}

	public Number toNumber() {
		return getValue() == null ? Null.toNumber() : new Number(getValue());
	}

	public Number toNumber(String sessionNC) {
		if (getValue() == null) {
			return Null.toNumber();
		} else {
			return new Number(getValue(), sessionNC);
		}
	}

	public Number toNumber(NVarchar2 format, String sessionNC) {
		if (getValue() == null || format.getValue() == null) {
			return Null.toNumber();
		} else {
			// Passes "" as the NLS parameters.
			return new Number(getValue(), format.getValue(), "", sessionNC);
		}
	}

	/*
	 * Перевод строки в число
	 */
	public Number toNumber(NVarchar2 format, NVarchar2 nlsparams, String sessionNC) {
		if (getValue() == null || format.getValue() == null) {
			return Null.toNumber();
		}
		return new Number(getValue(), format.getValue(), nlsparams != null ? nlsparams.getValue() : "", sessionNC);
	}

	/**
	 * Приводит строку к дате.
	 * 
	 * @return {@link Date}
	 */
	public Date toDate() {
		return getValue() == null ? Null.toDate() : new Date(getValue());
	}

	/**
	 * Приводит строку к дате согласно переданному формату даты.
	 * 
	 * @param format
	 *            формат даты
	 * @return {@link Date}
	 */
	public Date toDate(NVarchar2 format) {
		if (getValue() == null || format.getValue() == null) {
			return Null.toDate();
		}
		return new Date(getValue(), format.getValue());
	}

	/**
	 * Приводит строку к дате согласно переданному формату даты.
	 * 
	 * @param format
	 *            формат даты
	 * @return {@link Date}
	 */
	public Date toDate(String format) {
		if (getValue() == null || format == null || format.isEmpty()) {
			return Null.toDate();
		}
		return new Date(getValue(), format);
	}

	/**
	 * Приводит строку к дате согласно переданному формату даты и
	 * НЛС-параметрам.
	 * 
	 * @param format
	 *            формат даты
	 * @param nlsparams
	 *            НЛС-параметры
	 * @return {@link Date}
	 */
	public Date toDate(NVarchar2 format, NVarchar2 nlsparams) {
		// A null format object or an empty format gives null here, along with a null-valued
		// format.
		if (getValue() == null || format == null || format.getValue() == null || format.getValue().isEmpty()) {
			return Null.toDate();
		}
		return new Date(getValue(), format.getValue(), nlsparams != null ? nlsparams.getValue() : "");
	}

        /**
     * функция translate
     * @param _from строка символов
     * @param _to строка, на которую будут заменяться соответствующие символы _from, при этом:
     *             <ul>
     *             <li>если в from_array больше элементов, чем в to_array, то необъединенные элементы
     *             из from_array в результате пропадают</li>
     *             <li>если в to_array больше элементов, чем в from_array, то лишняя часть игнорируется</li>
     *             </ul>
     * @return строка, где каждый символ, встретившийся в from_array, заменен на соответствующий ему
     * в to_array
     */
    public NVarchar2 translate(NVarchar2 _from, NVarchar2 _to) {
        // array[1] holds per-position state: 0 untouched, REPLACED once mapped, NOTFOUND to be
        // deleted. CHARS doubles as the untouched threshold and STATE as the row index.
        char REPLACED = 1;
        char NOTFOUND = 2;
        char CHARS = 0;
        char STATE = 1;

        if (getValue() == null || _from.getValue() == null || _from.isNull_booleanValue()) {
            return Null.toNVarchar2();
        }

        if (_to.getValue() == null || _to.isNull_booleanValue()) {
            return Null.toNVarchar2();
        }

        char[] tmp = getValue().toCharArray();
        char[][] array = new char[][]{tmp, new char[tmp.length]};
        char[] from = _from.getValue().toCharArray();
        char[] to = _to.getValue().toCharArray();

        for (int i = 0; i < from.length; i++) {
            for (int j = 0; j < array[0].length; j++) {
                // Only untouched positions match, so each char is translated at most once and the
                // first from entry wins. With from "ab" and to "ba", "ab" becomes "ba" rather than
                // "aa".
                if (array[0][j] == from[i] && array[STATE][j] <= CHARS) {

                    if (to.length > i) {
                        array[0][j] = to[i];
                        array[STATE][j] = REPLACED;
                    } else {
                        // A from char with no counterpart in to marks its positions for removal:
                        // "abc" with from "ab" and to "x" gives "xc".
                        if (from.length > to.length) {
                            array[STATE][j] = NOTFOUND;
                        }
                    }
                }
            }
        }

        // Removes marked positions from both rows together so their indices stay aligned; j is not
        // advanced after a removal.
        for (int j = 0; j < array[0].length;) {

            if (array[1][j] == NOTFOUND) {
                array[0] = ArrayUtils.remove(array[0], j);
                array[1] = ArrayUtils.remove(array[1], j);
            } else {
                j++;
            }

        }

        return new NVarchar2(new String(array[0]));

    }		

	/**
     * Первую букву каждого слова переводит в верхний регистр, остальные в
     * нижний. Словом считается последовательность букв или цифр. Кроме букв
     * и цифр, в строке может быть что угодно
     *
     * @return значение в нужном регистре
     */
    public NVarchar2 initcap() {

        // Works run by run, cutting stroka down to its unconsumed tail after each pass. A run of
        // letters or digits gets its first char upper-cased and the rest lower-cased; other runs
        // are copied as they are. "hELLO wORLD" gives "Hello World".
        if (getValue() == null || getValue().isEmpty()) {
            return Null.toNVarchar2();
        }

        String stroka = getValue();
        String res = "";
        int code;
        int q;
        do {
            q = 0;
            if (Character.isLetter(code = stroka.codePointAt(0)) || Character.isDigit(code)) {
                res = res.concat(stroka.substring(0, 1).toUpperCase());
                // q stops at the first char of the other class or at the end of stroka.
                while (++q < stroka.length() && (Character.isLetter(code = stroka.codePointAt(q))
                        || Character.isDigit(code))) {
                    ;
                }
                if (stroka.length() > 1) {
                    res = res.concat(stroka.substring(1, q).toLowerCase());
                }

                if (q == stroka.length()) {
                    return new NVarchar2(res);
                }

            } else {
                res = res.concat(stroka.substring(0, 1));
                while (++q < stroka.length() && !Character.isLetter(code = stroka.codePointAt(q))
                        && !Character.isDigit(code)) {
                    ;
                }
                if (stroka.length() > 1) {
                    res = res.concat(stroka.substring(1, q));
                }
                if (q == stroka.length()) {
                    return new NVarchar2(res);
                }

            }
            stroka = stroka.substring(q);
        } while (true);
    }
    
    public NVarchar2 proper_case() {
        if (getValue() == null) {
            return Null.toNVarchar2();
        }

        return new NVarchar2(StringLibrary.properCase(getValue()));
    }

    public Number ascii() {
        if (getValue() == null) {
            return Null.toNumber();
        } else {
            return new Number(StringLibrary.ascii(getValue()));
        }
    }	

	/**
	 * Возвращает значение {@link NVarchar2} в строку
	 */
	@Override
	public String toString() {
		// Null becomes "", so the text alone cannot tell null from empty; passing it to the Object
		// constructor turns "" back into null.
		return getValue() != null ? getValue() : "";
	}

	/**
	 * Производит сравнение текущей строки с переданной в качестве параметра
	 * 
	 * @return результат сравнения строк
	 */
	@Override
	public int compareTo(NVarchar2 other) {
		// --- null==null для sorttype
		boolean otherEmpty = other.getValue() == null || other.getValue().isEmpty();
		// Null and empty compare equal and sort before any non-empty text, whereas eq gives NULL
		// for a null side.
		boolean thisEmpty = getValue() == null || getValue().isEmpty();

		if (thisEmpty && otherEmpty)
			return 0;
		else if (thisEmpty || otherEmpty)
			return thisEmpty ? -1 : 1;
		return getValue().compareTo(other.getValue());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof NVarchar2))
			return false;

		NVarchar2 other = (NVarchar2) o;
		// Equality ignores size and isEmptyString; two null values are equal, which matches
		// hashCode returning 0 for null.
		return getValue() != null ? getValue().equals(other.getValue()) : other.getValue() == null;
	}

	@Override
	public int hashCode() {
		return getValue() != null ? getValue().hashCode() : 0;
	}

	@Override
	public NVarchar2 copy() {
		// The copy has size 0 whatever this instance's size is.
		return new NVarchar2(this);
	}

	public static void main(String[] args) {
		// "%ool%" with escape "/" compiles to "(?s).*", quoted "ool", then ".*", which matches
		// "MyCoolString", so the printed result is true.
		NVarchar2 v = new NVarchar2("MyCoolString");

		System.out.println("Result: " + v.like("%ool%", "/"));
	}
	
	private void setIsEmptyString(boolean isEmpty){
		this.isEmptyString=isEmpty;
	}
	
	public boolean isEmptyString(){
		return this.isEmptyString;
	}

	@Override
	public NVarchar2 getKeyValue() {
		// Returns the instance itself, so a table key holds this mutable object and a later assign
		// changes the key.
		return this;
	}
	
}
