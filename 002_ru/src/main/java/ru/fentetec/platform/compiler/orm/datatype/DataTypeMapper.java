/*
 * Maps between the model's type names (such as "NUMBER", "DATE", "OLE" or "REFERENCE"), Java
 * classes, the database type names held in Constants, and JDBC type codes, using case-insensitive
 * if/else chains. getSimpleMetaType turns a model type, optionally refined by a subtype, into a
 * Java class. The two convertSimpleMetaType2RTType methods turn a fully qualified Java class name
 * back into a database type name, and convertRTType2RTTableType turns such a name into its
 * collection type. getJavaTypeByDDL picks a Java class from JDBC column metadata. All methods are
 * static and keep no state, and input they do not recognise falls back to String,
 * CORE_TYPE_VARCHAR2 or CORE_TYPE_STRINGTABLE.
 */
package ru.fentetec.platform.compiler.orm.datatype;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Date;

import ru.fentetec.platform.compiler.orm.constants.Constants;

/**
 * Класс, служащий для отображения Ядерных типов на типы данных.
 */
public class DataTypeMapper {

    /**
     * True for every type except REFERENCE, STRUCTURE and TABLE, compared case-insensitively;
     * COLLECTION and OLE count as simple here, unlike in isScalar. A null type throws
     * NullPointerException because equalsIgnoreCase is called on it.
     */
    public static Boolean isSimpleMetaType(String type) {
        return !(type.equalsIgnoreCase("REFERENCE") || type.equalsIgnoreCase("STRUCTURE") || type
                .equalsIgnoreCase("TABLE"));
    }

    public static Boolean isStructure(String type) {
        return type.equalsIgnoreCase("STRUCTURE");
    }

    /**
     * Narrower than isSimpleMetaType because it also excludes COLLECTION and OLE, so "ole" gives
     * false here but true there.
     */
    public static Boolean isScalar(String type) {
        return !(type.equalsIgnoreCase("REFERENCE") || type.equalsIgnoreCase("STRUCTURE")
                || type.equalsIgnoreCase("COLLECTION") || type.equalsIgnoreCase("TABLE") || type
                    .equalsIgnoreCase("OLE"));
    }

    public static Class<?> getSimpleMetaType(String type) {
        // Without a subtype, DATE yields java.util.Date and OLE yields Long.
        return getSimpleMetaType(type, null);
    }

    /**
     * returns java-type by ORACLE type
     */
    public static Class<?> getSimpleMetaType(String type, String subType) {
        // Starts at String, so any type not named below, such as "MEMO" or an unknown "TEXT",
        // comes back as String.
        Class<?> rv = String.class;
        if (type.equalsIgnoreCase("BOOLEAN")) {
            rv = Boolean.class;
        } else if (type.equalsIgnoreCase("COLLECTION")) {
            rv = Long.class;
        } else if (type.equalsIgnoreCase("REFERENCE")) {
            rv = Long.class;
        } else if (type.equalsIgnoreCase("DATE")) {
            // The constant is the receiver, so a null subType is allowed here and simply selects
            // java.util.Date.
            if ("TIMESTAMP".equalsIgnoreCase(subType)) {
                rv = Timestamp.class;
            } else {
                rv = Date.class;
            }
        } else if (type.equalsIgnoreCase("TIMESTAMP")) {
            rv = Timestamp.class;
        } else if (type.equalsIgnoreCase("MEMO")) {
            rv = String.class;
        } else if (type.equalsIgnoreCase("NUMBER")) {
            rv = BigDecimal.class;
        } else if (type.equalsIgnoreCase("OLE")) {
            // The null subType is checked first because the later branches call equalsIgnoreCase
            // on it; an unrecognised subtype also falls back to Long.
            if (subType == null) {
                rv = Long.class;
            } else if (subType.equalsIgnoreCase("BLOB")) {
                rv = Blob.class;
            } else if (subType.equalsIgnoreCase("CLOB")) {
                rv = Clob.class;
            } else if (subType.equalsIgnoreCase("RAW")) {
                rv = Clob.class;
            } else {
                rv = Long.class;
            }
        }
        return rv;
    }

    /**
     * returns ORACLE type column by Java-type
     *
     * @param type - java class
     */
    public static String convertSimpleMetaType2RTType(String type) {
        // Expects a fully qualified name as returned by Class.getName(): "java.math.BigDecimal"
        // gives CORE_TYPE_NUMBER, while a simple name such as "Long", or "java.lang.String", ends
        // at this VARCHAR2 default.
        String rv = Constants.CORE_TYPE_VARCHAR2;
        if (type.equalsIgnoreCase("java.lang.Long") || type.equalsIgnoreCase("java.math.BigDecimal")) {
            rv = Constants.CORE_TYPE_NUMBER;
        } else if (type.equalsIgnoreCase("java.lang.Boolean")) {
            rv = Constants.CORE_TYPE_BOOLEAN;
        } else if (type.equalsIgnoreCase("java.sql.Timestamp")) {
            // Timestamp and java.util.Date both collapse to the DATE type, so a round trip through
            // getSimpleMetaType does not keep the TIMESTAMP subtype.
            rv = Constants.CORE_TYPE_DATE;
        } else if (type.equalsIgnoreCase("java.util.Date")) {
            rv = Constants.CORE_TYPE_DATE;
        } else if (type.equalsIgnoreCase("java.sql.Blob")) {
            rv = Constants.CORE_TYPE_BLOB;
        } else if (type.equalsIgnoreCase("java.sql.Clob")) {
            rv = Constants.CORE_TYPE_CLOB;
        }
        return rv;
    }

    /**
     * returns ORACLE row type column by Java-type
     *
     * @param type - java class
     */
    public static String convertSimpleMetaType2RTTypeRow(String type) {
        // Uses the same table as convertSimpleMetaType2RTType except that it has no Boolean
        // branch, so "java.lang.Boolean" falls through to VARCHAR2 here.
        String rv = Constants.CORE_TYPE_VARCHAR2;
        if (type.equalsIgnoreCase("java.lang.Long") || type.equalsIgnoreCase("java.math.BigDecimal")) {
            rv = Constants.CORE_TYPE_NUMBER;
        } else if (type.equalsIgnoreCase("java.sql.Timestamp")) {
            rv = Constants.CORE_TYPE_DATE;
        } else if (type.equalsIgnoreCase("java.util.Date")) {
            rv = Constants.CORE_TYPE_DATE;
        } else if (type.equalsIgnoreCase("java.sql.Blob")) {
            rv = Constants.CORE_TYPE_BLOB;
        } else if (type.equalsIgnoreCase("java.sql.Clob")) {
            rv = Constants.CORE_TYPE_CLOB;
        }
        return rv;
    }

    /**
     * returns ORACLE row type collection by ORACLE base type
     *
     * @param type - ORACLE base type
     */
    public static String convertRTType2RTTableType(String type) {
        // The argument is compared with the scalar constants, so the expected input is an output
        // of the two methods above; CORE_TYPE_VARCHAR2, CORE_TYPE_BOOLEAN or any unknown name
        // yields the string table type.
        String rv = Constants.CORE_TYPE_STRINGTABLE;
        if (type.equalsIgnoreCase(Constants.CORE_TYPE_NUMBER)) {
            rv = Constants.CORE_TYPE_NUMBERTABLE;
        } else if (type.equalsIgnoreCase(Constants.CORE_TYPE_BLOB)) {
            rv = Constants.CORE_TYPE_BLOBTABLE;
        } else if (type.equalsIgnoreCase(Constants.CORE_TYPE_DATE)) {
            rv = Constants.CORE_TYPE_DATETABLE;
        } else if (type.equalsIgnoreCase(Constants.CORE_TYPE_CLOB)) {
            rv = Constants.CORE_TYPE_CLOBTABLE;
        }
        return rv;
    }

    /**
     * returns java-type by JDBC type
     *
     * @param sqlType       - JDBC type
     * @param columnSize    - column size
     * @param decimalDigits - decimal digits
     * @return Class - java-type
     */
    public static Class<?> getJavaTypeByDDL(int sqlType, int columnSize, int decimalDigits) {
        // This is the default for unlisted JDBC codes such as CLOB or BINARY; columnSize and
        // decimalDigits are read only for DECIMAL and NUMERIC.
        Class<?> rv = String.class;
        if (sqlType == java.sql.Types.CHAR || sqlType == java.sql.Types.VARCHAR) {
            rv = String.class;
        } else if (sqlType == java.sql.Types.INTEGER) {
            rv = Integer.class;
        } else if (sqlType == java.sql.Types.DOUBLE) {
            rv = Double.class;
        } else if (sqlType == java.sql.Types.DATE) {
            rv = Date.class;
        } else if (sqlType == java.sql.Types.TIMESTAMP) {
            // DATE, TIMESTAMP and TIME all map to java.util.Date.
            rv = Date.class;
        } else if (sqlType == java.sql.Types.TIME) {
            rv = Date.class;
        } else if (sqlType == java.sql.Types.BOOLEAN) {
            rv = Boolean.class;
        } else if (sqlType == java.sql.Types.SMALLINT) {
            rv = Short.class;
        } else if (sqlType == java.sql.Types.BIT) {
            rv = Byte.class;
        } else if (sqlType == java.sql.Types.BIGINT) {
            rv = Long.class;
        } else if (sqlType == java.sql.Types.DECIMAL || sqlType == java.sql.Types.NUMERIC) {
            // Zero decimal digits means an integral number sized by its precision: size 1 gives
            // Byte, 4 gives Short, 9 gives Integer, and 10 or more gives Long.
            if (decimalDigits == 0) {
                if (columnSize == 1) {
                    rv = Byte.class;
                } else if (columnSize < 5) {
                    rv = Short.class;
                } else if (columnSize < 10) {
                    rv = Integer.class;
                } else {
                    rv = Long.class;
                }
            } else {
                // With a fractional part, a precision below 9 gives Float (NUMERIC(8,2)) and
                // anything larger gives Double (NUMERIC(12,2)).
                if (columnSize < 9) {
                    rv = Float.class;
                } else {
                    rv = Double.class;
                }
            }
        } else if (sqlType == java.sql.Types.FLOAT || sqlType == java.sql.Types.REAL) {
            rv = Float.class;
        }

        return rv;
    }
}
