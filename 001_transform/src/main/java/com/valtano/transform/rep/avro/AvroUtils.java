/*
 * Converts TDM runtime element nodes into Avro names and Avro schema types, and parses character
 * slices of text into Avro values according to a field schema. Names go through toAvroName, and
 * toFieldName, toTypeName and toSymbolName all build on it. toAvroType checks three things in
 * order: the node's record shape, then whether it holds enum values, then its data type code,
 * which it looks up in a static table filled once at class load. toAvroValue dispatches on the
 * schema type to the parse helpers, and parseEnum falls back to getPrimitiveDefaultValue for
 * unknown symbols.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.util.StringUtils;
import org.bouncycastle.util.encoders.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericFixed;

public class AvroUtils
{
    /**
     * Used by toAvroName in place of every character that is neither a letter, a digit nor an
     * underscore.
     */
    public static final String AVSC_NAME_SUBSTITUTE_CHAR = "_";
    public final static char AVSC_NAME_SEPARATOR = '.';
    /**
     * Literal Avro schema JSON keywords and primitive type names.
     */
    public static final String AVSC_INT = "int";
    public static final String AVSC_FLOAT = "float";
    public static final String AVSC_DOUBLE = "double";
    public static final String AVSC_LONG = "long";
    public static final String AVSC_BOOLEAN = "boolean";
    public static final String AVSC_NAMESPACE = "namespace";
    public static final String AVSC_RECORD = "record";
    public static final String AVSC_FIELDS = "fields";
    public static final String AVSC_ENUM = "enum";
    public static final String AVSC_SYMBOLS = "symbols";
    public static final String AVSC_DECIMAL = "decimal";
    public static final String AVSC_FIXED = "fixed";
    public static final String AVSC_NAME = "name";
    public static final String AVSC_SIZE = "size";
    public static final String AVSC_BYTES = "bytes";
    public static final String AVSC_STRING = "string";
    public static final String AVSC_NULL = "null";
    public static final String AVSC_ARRAY = "array";
    public static final String AVSC_TYPE = "type";
    public static final String AVSC_ITEMS = "items";
    public static final String AVSC_DOC = "doc";
    public static final String AVSC_JAVACLASS = "java-class";
    public static final String AVSC_JAVASTRING = "avro.java.string";

    // Keys are TDM data type codes
    private static final Map<Integer, Type> _tdmTypeToAvro = new HashMap<Integer, Type>();
    /**
     * Runs once when the class loads; a data type code missing from the table makes get return
     * null.
     */
    static
    {
        _tdmTypeToAvro.put(0, Type.STRING);
        _tdmTypeToAvro.put(2, Type.STRING);
        _tdmTypeToAvro.put(10, Type.INT);
        _tdmTypeToAvro.put(11, Type.INT);
        _tdmTypeToAvro.put(12, Type.INT);
        _tdmTypeToAvro.put(13, Type.LONG);
        _tdmTypeToAvro.put(14, Type.INT);
        _tdmTypeToAvro.put(15, Type.INT);
        _tdmTypeToAvro.put(16, Type.LONG);
        _tdmTypeToAvro.put(20, Type.FLOAT);
        _tdmTypeToAvro.put(21, Type.DOUBLE);
        _tdmTypeToAvro.put(23, Type.STRING);
        _tdmTypeToAvro.put(30, Type.LONG);
        _tdmTypeToAvro.put(31, Type.STRING);
        _tdmTypeToAvro.put(32, Type.STRING);
        _tdmTypeToAvro.put(1, Type.BOOLEAN);
        _tdmTypeToAvro.put(3, Type.BYTES);
        _tdmTypeToAvro.put(22, Type.STRING);
    }

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private AvroUtils()
    {
    }

    public static String toSymbolName(String pTdmName)
    {
        return toAvroName(pTdmName);
    }

    public static String toFieldName(RuntimeElemNode pTdmNode)
    {
        return toAvroName(pTdmNode.getName());
    }

    /**
     * The converted name is passed to StringUtils.capitalize, so a field and its type share the
     * same base name.
     */
    public static String toTypeName(RuntimeElemNode pTdmNode)
    {
        return StringUtils.capitalize(toAvroName(pTdmNode.getName()));
    }

    /**
     * Keeps the length unchanged apart from one prefix character, e.g. "1st name" gives "_" then
     * "1st", the space becomes "_", and the result is "_1st_name"; a null name throws
     * NullPointerException.
     */
    public static String toAvroName(String pTdmName)
    {
        StringBuffer sb = new StringBuffer(pTdmName.length());

        for (int i = 0; i < pTdmName.length(); i++) {
            char c = pTdmName.charAt(i);
            // Only index 0 is checked, because Avro names may not start with a digit but may
            // contain digits later.
            if (i == 0 && Character.isDigit(c)) {
                sb.append("_");
            }
            // The underscore is kept explicitly since Character.isLetterOrDigit returns false for
            // it.
            sb.append(
                    !Character.isLetterOrDigit(c) && c != '_' ? AVSC_NAME_SUBSTITUTE_CHAR : c);
        } // end for
        return sb.toString();
    } // end toAvroName()

    /**
     * Indicate the main type of the node, this will not indicate the name of
     * the type in the case of a child record.
     */
    public static Type toAvroType(RuntimeElemNode pTdmNode)
    {
        // Record and enum checks come before the table lookup, so group nodes and nodes holding
        // values never consult their data type code.
        if (isRecord(pTdmNode)) {
            return Type.RECORD;
        }

        if (isEnum(pTdmNode)) {
            return Type.ENUM;
        }

        // An unmapped data type code leaves type null, and the following type.equals call then
        // throws NullPointerException.
        Type type = _tdmTypeToAvro.get(pTdmNode.getDataType());

        // Look for Fixed types only for byte arrays where we know the size
        // and it is not variable
        if (type.equals(Type.BYTES) && pTdmNode.getMaxSize() > 0 &&
                pTdmNode.getMinSize() == pTdmNode.getMaxSize()) {
            // For example min and max size both 16 give FIXED, while min 0 with max 16, or a max
            // of 0, stay BYTES.
            return Type.FIXED;
        }

        return type;
    }

    public static boolean isEnum(RuntimeElemNode pTdmNode)
    {
        // Holding values alone makes a node an enum, whatever its data type code.
        return pTdmNode.containsValues();
    }

    public static boolean isRecord(RuntimeElemNode pTdmNode)
    {
        // Root nodes and group types 1 and 3 are records; any other group type falls through to
        // the enum and data type checks.
        if (pTdmNode.isRoot() ||
                pTdmNode.getGroupType() == 1 ||
                pTdmNode.getGroupType() == 3) {
            return true;
        }

        else {
            return false;
        }
    }

    /**
     * Is this node a type that has a name (record, enum, or fixed).
     */
    public static boolean isNamedType(RuntimeElemNode pTdmNode)
    {
        // The full toAvroType rules apply, so a bytes node with equal positive min and max sizes
        // counts as named because it maps to FIXED.
        return isNamedType(AvroUtils.toAvroType(pTdmNode));
    }

    public static boolean isNamedType(Type pAvroType)
    {
        if (pAvroType == null) {
            return false;
        }

        if (pAvroType.equals(Type.RECORD) || pAvroType.equals(Type.ENUM) ||
                pAvroType.equals(Type.FIXED)) {
            return true;
        }

        else {
            return false;
        }

    }

    /**
     * Reads pLength characters starting at pStart; RECORD, ARRAY and MAP schemas throw
     * IllegalArgumentException, and parse errors from the helpers propagate to the caller.
     */
    public static Object toAvroValue(Schema pFieldSchema, char[] pBuffer, int pStart,
            int pLength)
    {
        switch (pFieldSchema.getType())
        {
        case RECORD:
            throw new IllegalArgumentException("Unsupported type for node " +
                    pFieldSchema);
        case ENUM:
            return parseEnum(pFieldSchema, pBuffer, pStart, pLength);
        case ARRAY:
            throw new IllegalArgumentException("Unsupported type for node " +
                    pFieldSchema);
        case MAP:
            throw new IllegalArgumentException("Unsupported type for node " +
                    pFieldSchema);
        case UNION:
            List<Schema> types = pFieldSchema.getTypes();
            // Branches are tried in schema order and the first non-null one is used whether or not
            // the text fits it, e.g. ["null","int"] with "42" skips null and returns 42 from
            // parseInt.
            for (Schema type : types) {
                if (type.getType().equals(Type.NULL)) {
                    continue;
                }
                return toAvroValue(type, pBuffer, pStart, pLength);
            }

            // Should never get here? - all unions should be a type and "null"
            // so unless the data has no value at all, the code above should
            // always find
            // an answer
            return null;
        case FIXED:
            return parseFixed(pFieldSchema, pBuffer, pStart, pLength);
        case STRING:
            // Characters are copied unchanged, including any surrounding spaces.
            return new String(pBuffer, pStart, pLength);
        case BYTES:
            return parseBytes(pBuffer, pStart, pLength);
        case INT:
            return parseInt(pBuffer, pStart, pLength);
        case LONG:
            return parseLong(pBuffer, pStart, pLength);
        case FLOAT:
            // Float.valueOf and Double.valueOf throw NumberFormatException on text that is not a
            // number.
            return Float.valueOf(new String(pBuffer, pStart, pLength));
        case DOUBLE:
            return Double.valueOf(new String(pBuffer, pStart, pLength));
        case BOOLEAN:
            // Boolean.valueOf yields true only for "true" in any letter case; every other text
            // yields false.
            return Boolean.valueOf(new String(pBuffer, pStart, pLength));
        case NULL:
            return null;
        }

        // Java needs a statement after a switch without a default; every current Type constant
        // returns or throws inside the switch.
        throw new IllegalArgumentException("Unsupported type for node " + pFieldSchema);
    }

    /**
     * Each character is turned into c - '0' and accumulated without checking that it is a digit,
     * and values beyond the int range wrap silently. For "-123", the sign becomes -1, the loop
     * builds 123, and the method returns -123.
     */
    public static int parseInt(char[] pBuffer, int pStart, int pLength)
    {
        int integerStart = pStart;
        int result = 0;
        int sign = 1;

        // A zero length is read as "0", so no character outside the value is read.
        char c = pLength > 0 ? pBuffer[integerStart] : '0';

        if (c == '-') {
            sign = -1;
        }
        else {
            result = c - '0';
        }

        // Steps past the first character whether it was a sign or a digit; with pLength 0 the loop
        // bound is below the start, so the method returns 0.
        integerStart++;

        for (int i = integerStart; i < pStart + pLength; i++) {
            c = pBuffer[i];
            result = result * 10 + c - '0';
        }

        // The sign is applied last, so a lone "-" gives 0.
        return sign * result;
    }

    // The characters hold Base64 encoded data
    public static ByteBuffer parseBytes(char[] pBuffer, int pStart, int pLength)
    {
        try {
            // Encodes the text as UTF-8 bytes, decodes them as Base64 and wraps the result without
            // copying, so array() returns the whole decoded array.
            return ByteBuffer.wrap(Base64.decode(new String(pBuffer, pStart, pLength).getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e) {
            // Will not happen
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Works exactly like parseInt but accumulates in a long, so for example "-9000000000" is
     * returned intact.
     */
    public static long parseLong(char[] pBuffer, int pStart, int pLength)
    {
        int integerStart = pStart;
        long result = 0;
        long sign = 1;

        // As in parseInt, an empty slice is read as "0".
        char c = pLength > 0 ? pBuffer[integerStart] : '0';

        if (c == '-') {
            sign = -1;
        }
        else {
            result = c - '0';
        }

        integerStart++;

        for (int i = integerStart; i < pStart + pLength; i++) {
            c = pBuffer[i];
            result = result * 10 + c - '0';
        }

        return sign * result;
    }

    public static GenericFixed parseFixed(Schema pFieldSchema, char[] pBuffer,
            int pStart, int pLength)
    {
        // GenericData.Fixed allocates a byte array of the schema's fixed size.
        GenericFixed fixed = new GenericData.Fixed(pFieldSchema);

        // Exactly getFixedSize bytes are copied; longer decoded data is truncated, and shorter
        // data makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(parseBytes(pBuffer, pStart, pLength).array(), 0,
                fixed.bytes(), 0, pFieldSchema.getFixedSize());

        return fixed;
    }

    public static GenericEnumSymbol parseEnum(Schema pFieldSchema, char[] pBuffer,
            int pStart, int pLength)
    {
        // The text is normalized before lookup, so "in-progress" matches the symbol "in_progress".
        String enumName = AvroUtils.toSymbolName(new String(pBuffer, pStart, pLength));
        if (pFieldSchema.hasEnumSymbol(enumName)) {
            // Converting a second time leaves the name unchanged, since it already holds only
            // letters, digits and underscores and cannot start with a digit.
            return new GenericData.EnumSymbol(pFieldSchema, AvroUtils.toSymbolName(enumName));
        }
        else {
            // Invalid enum value, so instead we will use the first one.
            return (GenericEnumSymbol) getPrimitiveDefaultValue(pFieldSchema);
        }
    }

    /**
     * Returns the default value of the named attribute child, or null when the node has no such
     * attribute.
     */
    private static String getAttributeValue(RuntimeElemNode pTdmNode, String pAttrName)
    {
        RuntimeElemNode attr = RuntimeElemHelper.getAttribute(pTdmNode, pAttrName);
        return attr == null ? null : attr.getDefaultValue();
    }

    /**
     * Returns a zero or empty value for each primitive type and the first symbol for enums.
     */
    public static Object getPrimitiveDefaultValue(Schema pSchema)
    {
        switch (pSchema.getType())
        {
        case ENUM:
            return new GenericData.EnumSymbol(pSchema, pSchema.getEnumSymbols().get(0));
        case STRING:
            return "";
        case BYTES:
            // An empty ByteBuffer is returned here.
            return ByteBuffer.wrap(new byte[0]);
        case INT:
            return 0;
        case LONG:
            return 0L;
        case FLOAT:
            return 0.0F;
        case DOUBLE:
            return 0.0D;
        case BOOLEAN:
            return false;
        case NULL:
            return null;
        // Covers RECORD, ARRAY, MAP, UNION and FIXED, which have no default here.
        default:
            return null;
        }

    }

}
