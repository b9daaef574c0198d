/*
 * Converts a value between built-in types identified by integer codes. The branch is chosen first
 * by the runtime class of the input (String, Number or Boolean) and then by the masked output
 * code. A null input gives null. Any pair without a case is reported through Util.impossible,
 * after which null is returned.
 */
package com.valtano.transform;

import com.valtano.base.LoggerSupport;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts values between the basic built-in types.
 */

public class TypeConverter {

    private static final Log _log = LoggerSupport.makeLogger();

    public static Object convert(int inputType, int inputFormat, Object input,
            int outputType) {

        if (input == null) {
            return null;
        }

        // Mask off the format bit
        inputType = inputType & 0xefffffff;
        // Clearing bit 0x10000000 leaves the base code, so an output code of 0x1000000C is handled
        // as 12.
        outputType = outputType & 0xefffffff;

        if (input instanceof String) {
            // The text is trimmed before parsing, so " 42 " with code 12 gives the Integer 42.
            // Malformed numeric text makes the wrapper constructor throw NumberFormatException.
            String strInput = ((String) input).trim();
            switch (outputType) {
            case 2:
                // Code 2 returns the original string, untrimmed.
                return input;

            case 10:
                return new Byte(strInput);

            case 1:
                // Boolean parsing never fails: only "true" in any letter case gives true, and all
                // other text gives false.
                return new Boolean(strInput);

            case 11:
                return new Short(strInput);

            case 12:
                return new Integer(strInput);

            case 13:
                return new Long(strInput);

            case 20:
                return new Float(strInput);

            case 21:
                return new Double(strInput);

            // Codes 14, 15 and 16 produce the same wrapper classes as codes 11, 12 and 13.
            case 14:
                return new Short(strInput);

            case 15:
                return new Integer(strInput);

            case 16:
                return new Long(strInput);

            case 22:
                return new BigDecimal(strInput);

            case 17:
                return new BigInteger(strInput);
            }

        } else if (input instanceof Number) {
            Number numInput = (Number) input;

            switch (outputType) {
            case 2:
                return input.toString();

            // Narrowing conversions keep only the low-order bits, so 300 becomes the byte 44.
            // There is no case for output 1 from a Number, so that falls through to the
            // impossible report.
            case 10:
                return new Byte(numInput.byteValue());

            case 11:
                return new Short(numInput.shortValue());

            case 12:
                return new Integer(numInput.intValue());

            case 13:
                return new Long(numInput.longValue());

            case 20:
                return new Float(numInput.floatValue());

            case 21:
                return new Double(numInput.doubleValue());

            case 14:
                return new Short(numInput.shortValue());

            case 15:
                return new Integer(numInput.intValue());

            case 16:
                return new Long(numInput.longValue());

            case 22:
                if (input instanceof BigDecimal) {
                    return input;
                }
                // Other inputs go through their decimal text, so 2.75 stays 2.75.
                return new BigDecimal(numInput.toString());

            case 17:
                if (input instanceof BigInteger) {
                    return input;
                }
                // A BigDecimal is truncated toward zero, so 7.9 gives 7 and -7.9 gives -7. Other
                // Numbers go through longValue, which turns a Double of 7.9 into 7.
                if (input instanceof BigDecimal) {
                    return ((BigDecimal) input).toBigInteger();
                }
                return BigInteger.valueOf(numInput.longValue());
            }
        } else if (input instanceof Boolean) {
            // A Boolean converts only to text or to itself. Asking for a numeric code falls
            // through to the impossible report.
            switch (outputType) {
            case 2:
                return input.toString();

            case 1:
                return input;
            }
        }

        // This should only be getting builtin types
        Util.impossible("Can't convert: " + input + " to: " + outputType);

        // Not reached
        return null;
    }
}
