package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * This implements the types allowed in an XDBI schema.
 * 
 */
public class Types {

  /**
   * Used for compatibility failures, unknown type codes and emitted casts. The debug text also
   * changes what typeToString returns.
   */
  private static final Log _log = LoggerSupport.makeLogger();

  public static final int NONE = 0;

  /**
   * The start of the normal types, for UI purposes.
   */
  public static final int TYPES_START = 1;

  public static final int BOOLEAN = 1;
  public static final int STRING = 2;
  public static final int BINARY = 3;
  public static final int QNAME = 4;
  public static final int CHARACTER = 5;

  public static final int INT_START = 10;

  // These are signed
  public static final int SINT8 = 10;
  public static final int SINT16 = 11;
  public static final int SINT32 = 12;
  public static final int SINT64 = 13;

  public static final int UINT8 = 14;
  public static final int UINT16 = 15;
  public static final int UINT32 = 16;
  public static final int UINT64 = 17;

  public static final int INT_END = 17;

  public static final int FLOAT = 20;
  public static final int DOUBLE = 21;
  public static final int FLOAT_START = FLOAT;
  public static final int FLOAT_END = DOUBLE;
  public static final int DECIMAL = 22;
  public static final int DURATION = 23;

  public static final int NUMBER_START = INT_START;
  public static final int NUMBER_END = DURATION;

  public static final int DATE_TIME = 30;
  public static final int DATE = 31;
  public static final int TIME = 32;

  public static final int DATE_START = DATE_TIME;
  public static final int DATE_END = TIME;

  // Beginning and end of "simple" types
  public static final int SIMPLE_START = TYPES_START;
  public static final int SIMPLE_END = DATE_END;

  public static final int STREAM = 41;
  public static final int IO = 42;
  public static final int PROPERTY = 43;
  public static final int IGNORE = 44;
  public static final int VALUE_MAPPING = 45;
  public static final int CHOICE_VALUE = 46;

  /**
   * This is a "trigger" type that indicates that there are more child nodes than one. This generates a sequence
   * instead of a single.
   */
  public static final int SEQUENCE = 0x10000000;

  // Aliases for the integer types, used where the sign does not matter

  public static final int BYTE = SINT8;
  public static final int SHORT = SINT16;
  public static final int INT = SINT32;
  public static final int LONG = SINT64;

  public static final int SBYTE = SINT8;
  public static final int SSHORT = SINT16;
  public static final int SINT = SINT32;
  public static final int SLONG = SINT64;

  public static final int UBYTE = UINT8;
  public static final int USHORT = UINT16;
  public static final int UINT = UINT32;

  /*****************************************************************************
   * Categories of types.
   ****************************************************************************/

  public static final int CAT_NUMBER_INT = TYPES_START + 99;
  public static final int CAT_NUMBER = TYPES_START + 100;
  public static final int CAT_NUMBER_FLOAT = TYPES_START + 101;
  public static final int CAT_DATE_OR_TIME = TYPES_START + 102;
  public static final int CAT_SIMPLE = TYPES_START + 103;
  public static final int CAT_SIMPLE_OR_PROPERTY = TYPES_START + 104;
  public static final int CATEGORIES_START = TYPES_START + 99;

  /*****************************************************************************
   * End of categories of types.
   ****************************************************************************/

  public static boolean isCategory(int t1, int t2) {
    // If they send us a sequence, just strip it off
    t2 &= ~Types.SEQUENCE;

    // t1 must be a category code. Any other t1 ends with false, even when t1 equals t2.
    switch (t1) {
    case CAT_NUMBER_INT:
      // The integer range is SINT8..UINT64 (10..17). The unused codes 18 and 19 would fall outside
      // it.
      if ((t2 >= SINT8 && t2 <= UINT64) || t2 == CAT_NUMBER_INT) {
        return true;
      }
      return false;

    case CAT_NUMBER:
      // The numeric range runs from SINT8 to DURATION, so FLOAT, DOUBLE, DECIMAL and DURATION
      // count as numbers, along with the three numeric categories.
      if ((t2 >= SINT8 && t2 <= DURATION) || t2 == CAT_NUMBER || t2 == CAT_NUMBER_INT || t2 == CAT_NUMBER_FLOAT)
        return true;
      return false;

    case CAT_NUMBER_FLOAT:
      if ((t2 >= FLOAT_START && t2 <= FLOAT_END) || t2 == CAT_NUMBER_FLOAT)
        return true;
      return false;

    case CAT_DATE_OR_TIME:
      if ((t2 >= DATE_START && t2 <= DATE_END) || t2 == CAT_DATE_OR_TIME)
        return true;
      return false;

    case CAT_SIMPLE:
      // The range 1..32 also takes in unused codes between the defined ones. Every category except
      // CAT_SIMPLE_OR_PROPERTY is itself treated as simple.
      if ((t2 >= SIMPLE_START && t2 <= SIMPLE_END) || t2 == CAT_SIMPLE || t2 == CAT_DATE_OR_TIME || t2 == CAT_NUMBER
          || t2 == CAT_NUMBER_INT || t2 == CAT_NUMBER_FLOAT)
        return true;
      return false;

    case CAT_SIMPLE_OR_PROPERTY:
      // PROPERTY is the only type added on top of the simple category.
      return isCategory(CAT_SIMPLE, t2) || t2 == PROPERTY;
    }

    // Not a category type, we can't help
    return false;
  }

  public static boolean isWideningCastable(int from, int to) {

    // Strip out sequences if they pass them in
    from &= ~Types.SEQUENCE;
    to &= ~Types.SEQUENCE;

    // NONE widens to any type. Equal codes after stripping SEQUENCE also pass, so a sequence and a
    // single of the same type count as castable.
    if (from == to || from == NONE) {
      return true;
    }

    switch (to) {
    case DOUBLE: {
      // Double accepts values of either floating point type
      if (FLOAT <= from && from <= DOUBLE) {
        return true;
      } else {
        return false;
      }
    }

    case DECIMAL: {
      // Every code from SINT8 to DURATION widens to DECIMAL, including both float types and
      // DURATION.
      if (SINT8 <= from && from <= DURATION) {
        return true;
      } else {
        return false;
      }
    }

    // Only the DATE_TIME, DATE and TIME codes widen to DATE_TIME. Any other target apart from
    // DOUBLE and DECIMAL only accepts its own type.
    case DATE_TIME: {
      if (DATE_TIME <= from && from <= TIME) {
        return true;
      } else {
        return false;
      }
    }
    }

    // In some cases we don't care
    return false;
  }

  public static int getByteCount(int type) {
    type &= ~Types.SEQUENCE;

    // The aliases equal the signed codes, so INT is SINT32, LONG is SINT64, and so on. Any type
    // without a fixed width, such as DECIMAL, STRING or a category, gives -1.
    if (type == INT || type == FLOAT || type == UINT) {
      return 4;
    } else if (type == SHORT || type == USHORT) {
      return 2;
    } else if (type == LONG || type == UINT64 || type == DOUBLE) {
      return 8;
    } else if (type == BYTE || type == UBYTE) {
      return 1;
    }

    return -1;
  }

  /**
   * Format string used for xsd generation
   */
  protected static Object[] XSD_FORMATS = {
    "hexBinary", Integer.valueOf(502), "base64Binary", //$NON-NLS-1$ //$NON-NLS-2$
    Integer.valueOf(501), "gYear", Integer.valueOf(307), //$NON-NLS-1$
    "gYearMonth", Integer.valueOf(306), //$NON-NLS-1$
  };

  /**
   * Mapping between XSD data types and the data types listed above.
   */
  protected static Object[] XSD_TYPES = { "string", Integer.valueOf(STRING), //$NON-NLS-1$
      "byte", Integer.valueOf(BYTE), "short", Integer.valueOf(SHORT), //$NON-NLS-1$ //$NON-NLS-2$
      "integer", Integer.valueOf(SINT32), "long", Integer.valueOf(LONG), "decimal", Integer.valueOf(DECIMAL), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      "float", Integer.valueOf(FLOAT), "double", Integer.valueOf(DOUBLE), "double", Integer.valueOf(CAT_NUMBER_FLOAT), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      "dateTime", Integer.valueOf(DATE_TIME), "date", Integer.valueOf(DATE), "time", Integer.valueOf(TIME), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      "boolean", Integer.valueOf(BOOLEAN), //$NON-NLS-1$
      "duration", Integer.valueOf(DURATION), //$NON-NLS-1$

      "hexBinary", Integer.valueOf(STRING), //$NON-NLS-1$

          "integer", Integer.valueOf(Types.CAT_NUMBER_INT), "decimal", Integer.valueOf(Types.CAT_NUMBER), "anyAtomicType", Integer.valueOf(Types.STRING),

          "QName", Integer.valueOf(Types.QNAME), "ID", Integer.valueOf(Types.STRING), "IDREF", Integer.valueOf(Types.STRING), "ENTITY", Integer.valueOf(Types.STRING),
          "token", Integer.valueOf(Types.STRING), "NCName", Integer.valueOf(Types.STRING), "Name", Integer.valueOf(Types.STRING), "anyURI", Integer.valueOf(Types.STRING), "anySimpleType", Integer.valueOf(Types.STRING),
          "base64Binary", Integer.valueOf(Types.STRING), "NOTATION", Integer.valueOf(Types.STRING), "NMTOKEN", Integer.valueOf(Types.STRING), "anyType", Integer.valueOf(Types.STRING), "normalizedString", Integer.valueOf(Types.STRING),
          "language", Integer.valueOf(Types.STRING),

          "nonNegativeInteger", Integer.valueOf(INT), "nonPositiveInteger", Integer.valueOf(INT), "positiveInteger", Integer.valueOf(INT), "negativeInteger", Integer.valueOf(INT), "int", Integer.valueOf(INT),

          "unsignedByte", Integer.valueOf(UBYTE), "unsignedShort", Integer.valueOf(USHORT), "unsignedInt", Integer.valueOf(UINT), "unsignedLong", Integer.valueOf(LONG),

          "gYear", Integer.valueOf(DATE), "gMonth", Integer.valueOf(SHORT), "gDay", Integer.valueOf(SHORT), "gYearMonth", Integer.valueOf(DATE),
      "gMonthDay", Integer.valueOf(INT), };

  /**
   * Mapping between java types and the data types listed above.
   */
  protected static Object[] JAVA_TYPES = { String.class, Integer.valueOf(STRING),

      Byte.TYPE, Integer.valueOf(BYTE), Byte.class, Integer.valueOf(BYTE), Short.TYPE, Integer.valueOf(SHORT),
      Short.class, Integer.valueOf(SHORT), Integer.TYPE, Integer.valueOf(INT), Integer.class, Integer.valueOf(INT),
      Long.TYPE, Integer.valueOf(LONG), Long.class, Integer.valueOf(LONG),

      Float.TYPE, Integer.valueOf(FLOAT), Float.class, Integer.valueOf(FLOAT), Double.TYPE, Integer.valueOf(DOUBLE),
      Double.class, Integer.valueOf(DOUBLE),

      Integer.TYPE, Integer.valueOf(DURATION), Integer.class, Integer.valueOf(DURATION),

      java.util.Date.class, Integer.valueOf(DATE_TIME), java.util.Date.class, Integer.valueOf(DATE),
      java.util.Date.class, Integer.valueOf(TIME),

      java.util.Calendar.class, Integer.valueOf(DATE_TIME), java.util.GregorianCalendar.class,
      Integer.valueOf(DATE_TIME),

      java.sql.Date.class, Integer.valueOf(DATE), java.sql.Time.class, Integer.valueOf(TIME),
      java.sql.Timestamp.class, Integer.valueOf(DATE_TIME),

      Boolean.TYPE, Integer.valueOf(BOOLEAN), Boolean.class, Integer.valueOf(BOOLEAN),

      java.lang.reflect.Array.newInstance(Byte.TYPE, 0).getClass(), Integer.valueOf(BINARY),

      BigDecimal.class, Integer.valueOf(DECIMAL) };

  /**
   * Mapping between SQL types and our own. The types here should be ordered by preference.
   */
  protected static Object[] JAVA_SQL_TYPES = { Integer.valueOf(12), Integer.valueOf(STRING), Integer.valueOf(-1),
      Integer.valueOf(STRING), Integer.valueOf(-6), Integer.valueOf(BYTE), Integer.valueOf(5), Integer.valueOf(SHORT),
      Integer.valueOf(4), Integer.valueOf(INT), Integer.valueOf(1), Integer.valueOf(STRING), Integer.valueOf(-5),
        Integer.valueOf(LONG), Integer.valueOf(-2), Integer.valueOf(BINARY),

      Integer.valueOf(6), Integer.valueOf(FLOAT), Integer.valueOf(7), Integer.valueOf(FLOAT), Integer.valueOf(8),
      Integer.valueOf(DOUBLE),

      Integer.valueOf(93), Integer.valueOf(DATE_TIME), Integer.valueOf(91), Integer.valueOf(DATE), Integer.valueOf(92),
      Integer.valueOf(TIME),

      Integer.valueOf(16), Integer.valueOf(BOOLEAN),

      Integer.valueOf(-7), Integer.valueOf(BOOLEAN),

      Integer.valueOf(3), Integer.valueOf(DECIMAL), Integer.valueOf(2), Integer.valueOf(DECIMAL),

        Integer.valueOf(-2), Integer.valueOf(BINARY), Integer.valueOf(-3), Integer.valueOf(BINARY), Integer.valueOf(-4),
        Integer.valueOf(BINARY) };

  /****************************************************************************
   * Manipulation methods
   ****************************************************************************/

  /**
   * The types and categories that a given type is compatible with.
   */
  protected static class Compat {
    /**
     * The arrays are kept as passed in, and the lookups read them directly.
     */
    Compat(int[] types, int[] categories) {
      _types = types;
      _categories = categories;
    }

    // The compatible data types
    int[] _types;
    // The compatible categories
    int[] _categories;
  }

  /**
   * The keys are Integer codes with the SEQUENCE bit removed, and the values are Compat entries.
   * This map is filled once in the static block below.
   */
  protected final static Map COMPATIBILITIES = new HashMap();

  static {

    // None
    Integer none = Integer.valueOf(0);
    // NONE may go to NONE or STRING.
    COMPATIBILITIES.put(none,
        new Compat(new int[] {
          NONE, STRING }, new int[] {}));

    // Ignore - no restrictions
    COMPATIBILITIES.put(Integer.valueOf(IGNORE), new Compat(
        new int[] { IGNORE }, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_DATE_OR_TIME, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    // General strings - no restrictions
    COMPATIBILITIES.put(Integer.valueOf(STRING), new Compat(
        new int[] {
          NONE }, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_DATE_OR_TIME, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    // Binary
    COMPATIBILITIES.put(Integer.valueOf(BINARY), new Compat(
        new int[] {
          BINARY }, new int[] {}));

    // QNames can convert up to string and cast string down to a QName
    COMPATIBILITIES.put(Integer.valueOf(QNAME), new Compat(
        new int[] {
          STRING }, new int[] {
          CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    // The integer types list no exact types. Every target, another integer width included, is
    // reached only through category membership.
    COMPATIBILITIES.put(Integer.valueOf(SBYTE), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    COMPATIBILITIES.put(Integer.valueOf(SSHORT), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    COMPATIBILITIES.put(Integer.valueOf(SINT), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    COMPATIBILITIES.put(Integer.valueOf(SLONG), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    COMPATIBILITIES.put(Integer.valueOf(UBYTE), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    COMPATIBILITIES.put(Integer.valueOf(USHORT), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    COMPATIBILITIES.put(Integer.valueOf(UINT), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    COMPATIBILITIES.put(Integer.valueOf(UINT64), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    COMPATIBILITIES.put(Integer.valueOf(DECIMAL), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    COMPATIBILITIES.put(Integer.valueOf(FLOAT), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    COMPATIBILITIES.put(Integer.valueOf(DOUBLE), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    // For booleans
    COMPATIBILITIES.put(Integer.valueOf(BOOLEAN), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    // Duration is also compatible with string
    COMPATIBILITIES.put(Integer.valueOf(DURATION), new Compat(
        new int[] {
          DURATION, STRING }, new int[] {}));

    // All date types can be put into any other date type
    COMPATIBILITIES.put(Integer.valueOf(DATE_TIME), new Compat(
        new int[] {}, new int[] {
          CAT_DATE_OR_TIME, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));
    COMPATIBILITIES.put(Integer.valueOf(DATE), new Compat(
        new int[] {}, new int[] {
          CAT_DATE_OR_TIME, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    // Time also accepts the number categories
    COMPATIBILITIES.put(Integer.valueOf(TIME), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_NUMBER, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    // Sequences are obviously compatible with other sequences
    COMPATIBILITIES.put(Integer.valueOf(SEQUENCE), new Compat(
        new int[] {
          SEQUENCE }, new int[] {}));

    // STREAM and IO are each compatible only with themselves
    COMPATIBILITIES.put(Integer.valueOf(STREAM), new Compat(
        new int[] {
          STREAM }, new int[] {}));
    COMPATIBILITIES.put(Integer.valueOf(IO), new Compat(
        new int[] {
          IO }, new int[] {}));

    // The category code here sits in the types array, so it matches only when the target is
    // exactly CAT_SIMPLE_OR_PROPERTY.
    COMPATIBILITIES.put(Integer.valueOf(PROPERTY), new Compat(
        new int[] {
            PROPERTY, CAT_SIMPLE_OR_PROPERTY }, new int[] {}));

    COMPATIBILITIES.put(Integer.valueOf(VALUE_MAPPING), new Compat(
        new int[] {
          VALUE_MAPPING }, new int[] {}));

    COMPATIBILITIES.put(Integer.valueOf(CHOICE_VALUE), new Compat(
        new int[] {
          CHOICE_VALUE }, new int[] {}));

    // Compatibilities for categories
    COMPATIBILITIES.put(Integer.valueOf(CAT_NUMBER), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER, CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    // All three numeric categories accept one another as well as CAT_SIMPLE, so a category-typed
    // value passes wherever a number or simple category is expected.
    COMPATIBILITIES.put(Integer.valueOf(CAT_NUMBER_INT), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER, CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    COMPATIBILITIES.put(Integer.valueOf(CAT_NUMBER_FLOAT), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER, CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    // Don't bother adding other categories here
    COMPATIBILITIES.put(Integer.valueOf(CAT_SIMPLE), new Compat(
        new int[] {}, new int[] {
          CAT_NUMBER, CAT_NUMBER_INT, CAT_NUMBER_FLOAT, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    // The date/time category is only compatible with the date/time, simple and simple-or-property categories
    COMPATIBILITIES.put(Integer.valueOf(CAT_DATE_OR_TIME), new Compat(
        new int[] {}, new int[] {
          CAT_DATE_OR_TIME, CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));

    // CHARACTER is compatible with STRING directly, and with any simple type through the
    // categories.
    COMPATIBILITIES.put(Integer.valueOf(CHARACTER), new Compat(
        new int[] {
          STRING }, new int[] {
          CAT_SIMPLE, CAT_SIMPLE_OR_PROPERTY }));
  }

  /**
   * Return type based on the number of digits. Note the minus sign is not counted, so it can return a type that cannot
   * fit.
   */
  public static int decimalDigitsToIntType(int digits) {
    // Nine digits reach at most 999,999,999, which fits in an int. Ten or more go to SLONG. A sign
    // adds no digit, so a nine-digit negative value still maps to SINT.
    if (digits <= 9) {
      return Types.SINT;
    } else {
      return Types.SLONG;
    }
  }

  /**
   * @return Whether the types are the same, or toType is compatible with fromType according to the compatibilities
   * defined for fromType.
   */
  public static boolean isCompatible(int fromType, int toType) {
    if (fromType == toType) {
      return true;
    }

    // When both sides carry the SEQUENCE bit, any two sequences are compatible, whatever their
    // element types, and the table is never consulted.
    boolean fromSeq = (fromType & Types.SEQUENCE) != 0;
    boolean toSeq = (toType & Types.SEQUENCE) != 0;
    // The check needs both bits. A single value flowing to a sequence, or a sequence flowing to a
    // single, falls through and is judged on the element types alone.
    if (fromSeq && toSeq) {
      // Both sequences allow everything
      return true;
    }

    // Strip off any seqences, so we can compare the individual values.
    fromType &= ~Types.SEQUENCE;
    toType &= ~Types.SEQUENCE;

    // Compatibility is determined by the FROM type
    Compat compat = (Compat) COMPATIBILITIES.get(Integer.valueOf(fromType));

    // No compatibilities defined indicates a missing case - define it.
    if (compat == null) {
      // A from type with no table entry is never compatible with anything but itself.
      // CAT_SIMPLE_OR_PROPERTY, for example, has no entry.
      return false;
    }

    // Look through each type
    for (int i = 0; i < compat._types.length; i++) {
      // These are exact matches only. A category placed in _types, as PROPERTY does with
      // CAT_SIMPLE_OR_PROPERTY, matches only that exact code and none of its members.
      if (toType == compat._types[i]) {
        return true;
      }
    }

    // Now check the categories
    for (int i = 0; i < compat._categories.length; i++) {
      // A listed category matches when toType is that category itself or a member of it. Since
      // CAT_SIMPLE spans 1..32, every number type lists it and so is compatible with STRING and
      // BOOLEAN.
      if (toType == compat._categories[i] || Types.isCategory(compat._categories[i], toType)) {
        return true;
      }
    }

    // typeToString also logs a warning for an unknown code, so logging a failure here can add
    // warnings of its own.
    _log.debug("Type: " + Types.typeToString(toType) + " is not compatible with " + Types.typeToString(fromType));

    return false;
  }

  public static boolean isDateType(int type) {
    int newType = Types.simpleType(type);
    if (newType == Types.DATE || newType == Types.DATE_TIME || newType == Types.TIME || newType == Types.DURATION) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if a value of type fromType can be compared with a value of type toType.
   * 
   * For comparison, a date or time must be compared with that same type.
   * 
   */
  public static boolean isComparable(int toType, int fromType) {
    // DURATION counts as a date type here, so a DURATION compared with a DECIMAL is not
    // comparable, even though both are numbers elsewhere.
    boolean fromIsDateType = isDateType(fromType);
    boolean toIsDateType = isDateType(toType);

    if (!fromIsDateType && !toIsDateType) {
      // Neither is a date, so anything goes
      return true;
    }

    // One of the types is a date type, so the types must be the same, ignoring
    // sequences

    int newToType = Types.simpleType(toType);
    int newFromType = Types.simpleType(fromType);
    // Once either side is a date type, only an identical type is comparable, so DATE against
    // DATE_TIME gives false. The SEQUENCE bit is ignored.
    if (newToType == newFromType) {
      return true;
    }

    return false;
  }

  public static String typeToString(int type) {
    String ret = null;
    boolean isSequence = (type & Types.SEQUENCE) != 0;
    type &= ~Types.SEQUENCE;

    // Integer values of 100 and above are "categories"
    if (type < CATEGORIES_START) {
      for (int i = 0; i < TYPES_ENUM.length; i += 2) {
        if (type == ((Integer) TYPES_ENUM[i + 1]).intValue()) {
          ret = (String) TYPES_ENUM[i];
          break;
        }
      }

      // TYPES_ENUM and OTHER_TYPES_ENUM hold disjoint codes, so at most one of the two loops finds
      // a match.
      for (int i = 0; i < OTHER_TYPES_ENUM.length; i += 2) {
        if (type == ((Integer) OTHER_TYPES_ENUM[i + 1]).intValue()) {
          ret = (String) OTHER_TYPES_ENUM[i];
          break;
        }
      }
    } else {
      for (int i = 0; i < TYPE_CATEGORIES_ENUM.length; i += 2) {
        if (type == ((Integer) TYPE_CATEGORIES_ENUM[i + 1]).intValue()) {
          ret = (String) TYPE_CATEGORIES_ENUM[i];
          break;
        }
      }
    }

    if (ret == null) {
      // An unknown code returns early, so it gets neither the "/Sequence" suffix nor the debug
      // number.
      ret = "Unknown type: " + Integer.toString(type);
      _log.warn(ret);
      return ret;
    }

    if (isSequence) {
      ret += "/Sequence";
    }

    if (_log.isDebugEnabled()) {
      // With debug logging on, the numeric code is appended, e.g. "Integer(12)". The result
      // therefore depends on the log level and is only good for display.
      ret += "(" + Integer.toString(type) + ")";
    }

    return ret;
  }

  /**
   * Return a string referring to a name for the anonymous JSON parse.
   */
  public static String jsonAnonTypeToString(int type) {
    // The SEQUENCE bit is not stripped here, so any sequence type, like every unlisted type, gives
    // the "Null" name.
    switch (type) {
    case Types.BOOLEAN:
      return Types.ANON + "Boolean";
    case Types.STRING:
      return Types.ANON + "String";
    case Types.DOUBLE:
      return Types.ANON + "Double";
    case Types.DECIMAL:
      return Types.ANON + "Decimal";
    }

    return Types.ANON + "Null";
  }

  public static int simpleType(int type) {
    type &= ~Types.SEQUENCE;
    return type;
  }

  /**
   * Return true if the type should be surrounded by quotes when used inside a JSON structure.
   */
  public static boolean requiresQuotes(int type) {
    type = Types.simpleType(type);
    if (type == Types.STRING || type == Types.NONE || type == Types.QNAME || type == Types.BINARY || type == Types.CHARACTER)

    {
      return true;
    }
    return false;
  }

  /**
   * Return the default value expression for the type.
   */
  public static String getDefaultValue(int type) {
    type = Types.simpleType(type);
    if (type == Types.STRING || type == Types.NONE || type == Types.QNAME || type == Types.BINARY || type == Types.CHARACTER)

    {
      return ""; //$NON-NLS-1$
    }
    // CAT_NUMBER spans SINT8 to DURATION, so DURATION also defaults to "0".
    if (isCategory(Types.CAT_NUMBER, type)) {
      return "0"; //$NON-NLS-1$
    } else if (type == Types.BOOLEAN) {
      return "fn:false()"; //$NON-NLS-1$
    } else if (isCategory(Types.CAT_DATE_OR_TIME, type)) {
      // "()" is the empty XQuery sequence, used as the "no value" default for dates and times.
      return "()"; //$NON-NLS-1$
    }
    // Categories other than numbers and dates, and the non-simple types such as STREAM, reach this
    // point. If Util.impossible returns, null is given back.
    Util.impossible("Can't get default value for type: " + type); //$NON-NLS-1$
    return null;
  }

  /**
   * Returns true if this type can have a null value assigned to it.
   */
  public static boolean isNullable(int type) {
    type = Types.simpleType(type);
    // For QName and Binary we put in the empty string
    if (type == Types.STRING || type == Types.NONE || type == Types.QNAME || type == Types.BINARY || isCategory(Types.CAT_DATE_OR_TIME, type)) {
      return true;
    }
    return false;
  }

  public static String xQueryType(int type) {
    type &= ~Types.SEQUENCE;
    String ret = null;
    for (int i = 0; i < XSD_TYPES.length; i += 2) {
      // The first pair whose code matches wins, so the order of XSD_TYPES decides the name. SINT32
      // gives "integer" rather than "int", and CAT_NUMBER_FLOAT gives "double".
      if (type == ((Integer) (XSD_TYPES[i + 1])).intValue()) {
        ret = (String) (XSD_TYPES[i]);
        break;
      }
    }
    if (ret == null) {
      String err = "No Xquery type available for " + Types.typeToString(type);
      // Any code with no XSD_TYPES entry throws here, for example STREAM or PROPERTY.
      throw new DesignException(106, err);
    }
    return ret;
  }

  /**
   * Convert the xsi type string into our type.
   */
  public static int xsdTypeToType(String type) {
    int ret = 0;
    for (int i = 0; i < XSD_TYPES.length; i += 2) {
      // The first pair whose name matches wins. "integer", "decimal" and "double" therefore
      // resolve to SINT32, DECIMAL and DOUBLE, and their later category pairs are only reached by
      // code. An unknown name returns 0 (NONE), and a null name throws NullPointerException.
      if (type.equals(XSD_TYPES[i])) {

        ret = ((Integer) (XSD_TYPES[i + 1])).intValue();
        break;
      }
    }
    return ret;
  }

  /**
   * Convert the xsi type to a data format value for use in the data formatting mask.
   */
  public static int xsdTypeToDataFormat(String type) {

    for (int i = 0; i < XSD_FORMATS.length; i += 2) {
      if (type.equals(XSD_FORMATS[i])) {
        return ((Integer) (XSD_FORMATS[i + 1])).intValue();
      }
    }
    return 0;
  }

  /**
   * Convert the java class into a type value for XDBI.
   */
  public static int javaClassToType(Class cls) {
    int ret = 0;
    for (int i = 0; i < JAVA_TYPES.length; i += 2) {
      // The first match wins. Integer.class maps to INT, so the DURATION pairs are only reached
      // through typeToJavaClass, and java.util.Date always gives DATE_TIME. A class that is not
      // listed gives 0 (NONE).
      if (cls.equals(JAVA_TYPES[i])) {

        ret = ((Integer) (JAVA_TYPES[i + 1])).intValue();
        break;
      }
    }
    return ret;
  }

  /**
   * Return a java type for an XDBI type value.
   */
  public static Class typeToJavaClass(int type) {
    Class ret = null;
    for (int i = 0; i < JAVA_TYPES.length; i += 2) {
      // The first match wins. INT gives the primitive Integer.TYPE, and DATE gives java.util.Date
      // rather than java.sql.Date. An unlisted type gives null.
      if (type == ((Integer) (JAVA_TYPES[i + 1])).intValue()) {
        ret = (Class) (JAVA_TYPES[i]);
        break;
      }
    }
    return ret;
  }

  /**
   * Convert the java SQL type into a type value for XDBI.
   */
  public static int javaSqlTypeToType(int sqlType) {
    int ret = 0;
    Integer searchType = Integer.valueOf(sqlType);
    for (int i = 0; i < JAVA_SQL_TYPES.length; i += 2) {
      // The first pair with that SQL code wins, which is why the table is kept in preference
      // order. Codes that are not listed give 0 (NONE).
      if (searchType.equals(JAVA_SQL_TYPES[i])) {
        ret = ((Integer) (JAVA_SQL_TYPES[i + 1])).intValue();
        break;
      }
    }
    return ret;
  }

  // The emitted expression always refers to the variable $castVar
  public static void emitCastCheck(StringBuffer sb, String in, int fromType, int toType) {
    // The in and fromType arguments do not affect the text. The trailing "?" makes the XQuery test
    // also accept an empty sequence.
    sb.append("$castVar castable as xs:");
    sb.append(xQueryType(toType));
    sb.append("?");
  }

  public static void emitCast(StringBuffer sb, String in, int fromType, int toType) {
    // The "?" lets an empty sequence pass through the cast instead of raising an error. The same
    // $castVar naming applies as in emitCastCheck.
    sb.append("$castVar cast as xs:");
    sb.append(xQueryType(toType));
    sb.append("?");

    if (_log.isDebugEnabled()) {
      _log.debug("emitted cast from: " + Types.typeToString(fromType) + " to: " + Types.typeToString(toType));
    }
  }

  /**
   * Check to see if it is possible to convert an instance of one type to another.
   */
  public static void checkCompatible(BaseNode node, int fromType, int toType) throws DesignException {

    // Compatibility is judged from fromType's table entry. Swapping the arguments can change the
    // result.
    if (!Types.isCompatible(fromType, toType)) {
      String err = NLS.bind(Messages.Types_NotCompatible,
          new Object[] {
              node.toString(), Types.typeToString(fromType), Types.typeToString(toType)
          });
      throw new DesignException(106, err);
    }
  }

  public static int getTypeFromOldType(long oldType) {
    for (int i = 0; i < OLD_TO_NEW.length; i += 2) {
      // Pairs are stored as (new, old), so the old value sits at the odd index. Old and new codes
      // differ even for SEQUENCE (0x08000000 old, 0x10000000 new).
      if (OLD_TO_NEW[i + 1] == oldType) {
        return ((int) OLD_TO_NEW[i]);
      }
    }
    // An unknown old value is reported through Util.impossible. If that returns, 0 (NONE) is used.
    Util.impossible("Old type not found: " + oldType);
    return 0;
  }

  /**
   * Widen one of the two types as necessary to make them compatible. Return 0 if they cannot be widened to be
   * compatible.
   */
  public static int widenTypes(int fromType, int toType) {
    // Returns the wider of the two types, trying both directions. The result 0 is NONE, which
    // callers must read as "cannot widen". FLOAT with DOUBLE gives DOUBLE, since DOUBLE is the
    // target that accepts both.
    if (isWideningCastable(fromType, toType)) {
      return toType;
    } else if (isWideningCastable(toType, fromType)) {
      return fromType;
    }

    return 0;
  }

  /**
   * Check to see if we can pass a qname by casting it to a string, or pass a string by casting it to a qname, this is
   * the case when we are passing a qname return type as a string.
   */
  public static boolean hasCastableQName(int type1, int type2) {
    int simpleType1 = Types.simpleType(type1);

    // The check is asymmetric. A QName is tested as the source going to type2, while a STRING is
    // tested as the target receiving type2.
    if ((Types.QNAME == simpleType1 && Types.isCompatible(type1, type2))
        || (Types.STRING == simpleType1 && Types.isCompatible(type2, type1))) {
      return true;
    }
    return false;
  }

  /**
   * Pairs of display name and code. typeToString scans these first for codes below
   * CATEGORIES_START, and the first match wins.
   */
  public static Object[] TYPES_ENUM = new Object[] {
    Messages.Types_String, Integer.valueOf(Types.STRING),
    Messages.Types_Byte, Integer.valueOf(Types.BYTE),
    Messages.Types_Character, Integer.valueOf(Types.CHARACTER),
    Messages.Types_Short, Integer.valueOf(Types.SHORT),
    Messages.Types_Integer, Integer.valueOf(Types.INT),
    Messages.Types_Long, Integer.valueOf(Types.LONG),
    Messages.Types_UnsignedByte, Integer.valueOf(Types.UBYTE),
    Messages.Types_UnsignedShort, Integer.valueOf(Types.USHORT),
    Messages.Types_UnsighedInt, Integer.valueOf(Types.UINT),
    Messages.Types_Decimal, Integer.valueOf(Types.DECIMAL),
    Messages.Types_Float, Integer.valueOf(Types.FLOAT),
    Messages.Types_Double, Integer.valueOf(Types.DOUBLE),
    Messages.Types_DateTime, Integer.valueOf(Types.DATE_TIME),
    Messages.Types_Date, Integer.valueOf(Types.DATE),
    Messages.Types_Time, Integer.valueOf(Types.TIME),
    Messages.Types_Boolean, Integer.valueOf(Types.BOOLEAN),
    Messages.Types_Duration, Integer.valueOf(Types.DURATION),
    Messages.Types_Binary, Integer.valueOf(Types.BINARY),
    Messages.Types_QName, Integer.valueOf(Types.QNAME),
    Messages.Types_None, Integer.valueOf(Types.NONE),
  };

  /**
   * These are display names for the non-simple codes, which sit outside the 1..32 simple range.
   */
  public static Object[] OTHER_TYPES_ENUM = new Object[] {
    Messages.Types_Stream, Integer.valueOf(Types.STREAM),
    Messages.Types_IO, Integer.valueOf(Types.IO),
    Messages.Types_Property, Integer.valueOf(Types.PROPERTY),
    Messages.Types_Ignore, Integer.valueOf(Types.IGNORE),
    Messages.Types_ValueMapping, Integer.valueOf(VALUE_MAPPING),
    Messages.Types_ChoiceValue, Integer.valueOf(CHOICE_VALUE),
  };

  /**
   * Category names are plain literals, used only when the code is at or above CATEGORIES_START.
   */
  public static Object[] TYPE_CATEGORIES_ENUM = new Object[] {
    "Integer Category", Integer.valueOf(Types.CAT_NUMBER_INT),
    "Number Category", Integer.valueOf(Types.CAT_NUMBER),
    "Floating Point Number Category", Integer.valueOf(Types.CAT_NUMBER_FLOAT),
    "Simple Category", Integer.valueOf(Types.CAT_SIMPLE),
    "Date/Time Category", Integer.valueOf(Types.CAT_DATE_OR_TIME),
    "Simple or Property Category", Integer.valueOf(Types.CAT_SIMPLE_OR_PROPERTY),
  };

  /**
   * This prefix starts every name that jsonAnonTypeToString returns.
   */
  public static final String ANON = "_anon";

  /**
   * Map between old type bit values and new types, as pairs of new type and old value.
   */
  final public static long[] OLD_TO_NEW = new long[] {
      NONE, 0x000000,
      STRING, 0x000002,
      SINT8, 0x000010,
      SINT16, 0x000020,
      SINT32, 0x000040,
      SINT64, 0x000080,
      UINT8, 0x200000,
      UINT16, 0x400000,
      UINT32, 0x800000,
      FLOAT, 0x000100,
      DOUBLE, 0x000200,
      BOOLEAN, 0x001000,
      DATE_TIME, 0x002000,
      DATE, 0x004000,
      TIME, 0x008000,
      BINARY, 0x010000,
      DECIMAL, 0x080000,
      DURATION, 0x100000,
      SEQUENCE, 0x08000000,
      STREAM, 0x10000000,
      IO, 0x20000000
  };

  /**
   * This old flag, like the one below, has no entry in OLD_TO_NEW, so getTypeFromOldType does not
   * accept it.
   */
  final static public long OLD_DATE_YYYYMMDD = 0x020000;
  final static public long OLD_TIME_HHMM = 0x040000;
}
