package com.valtano.transform;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.util.HexFormatter;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import org.bouncycastle.util.encoders.Base64;
import org.eclipse.core.runtime.IStatus;
import com.valtano.utillog.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/*
 * Common methods for converting data encodings.
 */

public class DataFormatConverterBinary
{
  private static final Log _log = LoggerSupport.makeLogger();

  /*
   * File data is always '.'
   */
  private static final char DECIMAL_SEPARATOR = '.';
  
  protected ExecutionStatusInternal _results;

  protected MapExecutionContextInternal _ec;

  /*
   * The result of the conversion. Internally we do everything in char.
   */
  protected char[] _outputBuffer;

  protected Map<String, Boolean> _encodingTypes;

  // TODO: think about making this an argument on the call
  public final static boolean INPUT = true;

  // TODO: make this an argument on call
  public final static boolean ALREADY_ENCODED = true;

  public DataFormatConverterBinary(MapExecutionContextInternal ec)
  {
    _ec = ec;
    _results = ec.getExecutionStatusInternal();
    _encodingTypes = new HashMap<String, Boolean>();
    _outputBuffer = new char[4096];

    _log.debug("DataFormatConverterBinary created");

  }

  /**
   * The array may be replaced on any convert call, so it must be fetched again after each one, and
   * only the returned length read from it.
   */
  public char[] getOutputBuffer()
  {
    return _outputBuffer;
  }

  protected void logConvert(char[] ch, int start, int len, int dataType, int dataFormat,
                            String encoding)
  {
    byte[] data = new byte[len];
    for (int i = 0; i < len; i++) {
      data[i] = (byte) ch[start + i];
    }
    _log.debug("convert: " + Types.typeToString(dataType) + "/"
               + RuntimeElemNodeImpl.getDataFormatAsString(dataFormat) + " value: (len " + len
               + "\n" + HexFormatter.dump(data, true, encoding));
  }

  /**
   * Implements all the data type conversions and decoding. Also handles node
   * dataFormat type side effects.
   */
  public int convert(boolean input, byte[] bytes, int start, int len, int minSize,
                     int dataType, int dataFormat, String elemName, String encoding,
                     boolean bigEndian, boolean alreadyEncoded, boolean insertDecimalSeparator,
                     int decimalPositions)
  {
    char[] ch = new char[bytes.length];
    for (int i = 0; i < ch.length; i++) {
      ch[i] = (char) (bytes[i] & 0xff);
    }

    return convert(input, ch, start, len, minSize, dataType, dataFormat, elemName, encoding,
                   bigEndian, alreadyEncoded, insertDecimalSeparator, decimalPositions);
  }

  /**
   * Implements all the data type conversions and decoding. Also handles node
   * dataFormat type side effects.
   */
  public int convert(boolean input, char[] ch, int start, int len, int minSize, int dataType,
                     int dataFormat, String elemName, String encoding, boolean bigEndian,
                     boolean alreadyEncoded, boolean insertDecimalSeparator, int decimalPositions)
  {
    int outlen = -1;

    boolean ebcdic;
    // Cache whether each encoding is EBCDIC
    Boolean cachedEbcdic = _encodingTypes.get(encoding);
    if (cachedEbcdic == null) {
      cachedEbcdic = new Boolean(Util.isEbcdic(encoding));
      _encodingTypes.put(encoding, cachedEbcdic);
    }
    ebcdic = cachedEbcdic.booleanValue();

    // If it's already encoded, then make sure it doesn't get
    // re-encoded
    if (alreadyEncoded)
      encoding = null;

    switch (dataType) {
    case 2: {
      // Character data
      if (_log.isDebugEnabled())
        logConvert(ch, start, len, dataType, dataFormat, encoding);

      String out = null;
      if (input) {

        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {

          // Null terminated format stops at the first 0
          if (dataFormat == 503
              && ch[start] == 0) {
            len = i;
            break;
          }

          bytes[i] = (byte) ch[start++];
        }
        try {
          if (encoding != null) {
            out = new String(bytes, 0, len, encoding);
          } else {
            out = new String(bytes, 0, len);
          }
        } catch (UnsupportedEncodingException e) {
          Util.impossible(e);
        }

        outlen = out.length();
        // The buffer only grows and is never shrunk; callers must read just the first outlen
        // chars.
        if (_outputBuffer.length < outlen) {
          _outputBuffer = new char[outlen];
        }

        out.getChars(0, outlen, _outputBuffer, 0);

      } else {
        // CHAR does not do fixed size
        if (encoding != null) {
          String str = new String(ch, start, len);
          byte[] bytes = null;
          try {
            bytes = str.getBytes(encoding);
          } catch (UnsupportedEncodingException e) {
            Util.impossible(e);
          }
          // Null-terminated output reserves one extra slot for the terminator, which is set to 0
          // after the data is copied.
          outlen = dataFormat == 503
                                    ? bytes.length + 1
                                    : bytes.length;
          if (_outputBuffer.length < outlen) {
            _outputBuffer = new char[outlen];
          }
          for (int i = 0; i < bytes.length; i++) {
            _outputBuffer[i] = (char) bytes[i];
          }
          if (dataFormat == 503) {
            _outputBuffer[bytes.length] = 0;
          }
        } else {
          outlen = dataFormat == 503
                                    ? len + 1
                                    : len;
          if (_outputBuffer.length < outlen) {
            _outputBuffer = new char[outlen];
          }
          for (int i = 0; i < len; i++) {
            _outputBuffer[i] = ch[i + start];
          }
          if (dataFormat == 503) {
            _outputBuffer[len] = 0;
          }
        }
      }
    }
      break;

    case 3:
      // Binary data, carried as base64
      if (input) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
          bytes[i] = (byte) ch[start++];
        }
        // Input bytes are Base64-encoded, so the output is 4 chars for every 3 input bytes,
        // rounded up; 5 bytes become 8 chars.
        byte[] outbytes = Base64.encode(bytes);
        outlen = outbytes.length;
        if (_outputBuffer.length < outlen)
          _outputBuffer = new char[outlen];

        for (int i = 0; i < outlen; i++) {
          _outputBuffer[i] = (char) outbytes[i];
        }
      } else {
        // Output decodes Base64 text back into raw bytes, one byte per char.
        byte[] out = Base64.decode(new String(ch, start, len));
        outlen = out.length;
        if (_outputBuffer.length < outlen)
          _outputBuffer = new char[outlen];

        for (int i = 0; i < outlen; i++) {
          _outputBuffer[i] = (char) out[i];
        }
      }
      break;

    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16: {
      // TODO: move this up higher DEFAULT_NUM_FORMAT
      if (dataFormat == 0) {
        dataFormat = bigEndian ? 103
                              : 102;
      }

      if (_log.isDebugEnabled())
        logConvert(ch, start, len, dataType, dataFormat, encoding);

      if (dataFormat == 213) {

        // Skip the leading spaces and 0s
        int pos = 0;
        for (int i = 0; i < len; i++) {
          if (ch[start + i] == ' ' || ch[start + i] == '0') {
            pos++;
          } else {
            break;
          }
        }

        if (input) {
          // TODO: DEC numbers with negative values
          if (pos == len) {
            // We lost every character
            outlen = 1;
            // A field of only spaces and zeros reads as "0".
            _outputBuffer[0] = '0';
          } else {
            outlen = len - pos;
            for (int i = 0; i < outlen; i++) {
              _outputBuffer[i] = ch[pos + start + i];
            }
          }
        } else {
          outlen = minSize;
          // (outlen - len) + pos is the number of pad spaces. If len exceeds minSize this goes
          // negative, and the later copy then starts inside the value, dropping its leftmost
          // chars.
          for (int i = 0; i < (outlen - len) + pos; i++) {
            _outputBuffer[i] = ' ';
          }
          for (int i = (outlen - len) + pos; i < outlen; i++) {
            _outputBuffer[i] = ch[i + start - outlen + len];
          }
        }
        break;
      }

      if (input) {
        // Reads exactly Types.getByteCount(dataType) bytes from start; len is not consulted, so
        // the field must be at least that long.
        int minElemSize = Types.getByteCount(dataType);
        long value;
        if (dataFormat == 103) {
          value = Util.fromCharBig(minElemSize, ch, start);
        } else {
          value = Util.fromCharLittle(minElemSize, ch, start);
        }

        // Sign extend the values read from the narrower types
        switch (dataType) {
        case 10:
          if ((value & 0x80) != 0) {
            value = (byte) value;
          }
          break;

        case 11:
          if ((value & 0x8000) != 0) {
            value = (short) value;
          }
          break;

        case 12:
          if ((value & 0xffffffff80000000l) != 0) {
            value = (int) value;
          }
          break;

        default:
          break;
        }

        Long lv = new Long(value);
        char[] chars = lv.toString().toCharArray();

        System.arraycopy(chars, 0, _outputBuffer, 0, chars.length);
        outlen = chars.length;
      } else {
        // Throws NumberFormatException on non-numeric or empty text. The value is truncated to
        // writeLen bytes with no range check.
        long value = Long.parseLong(new String(ch, start, len));
        int writeLen = Types.getByteCount(dataType);
        if (dataFormat == 103) {
          Util.toCharBig(value, writeLen, _outputBuffer, 0);
        } else {
          Util.toCharLittle(value, writeLen, _outputBuffer, 0);
        }
        outlen = writeLen;
      }
    }
      break;

    case 20: {
      // TODO: move this up higher DEFAULT_NUM_FORMAT
      if (dataFormat == 0) {
        dataFormat = bigEndian ? 103
                              : 102;
      }

      if (_log.isDebugEnabled())
        logConvert(ch, start, len, dataType, dataFormat, encoding);

      if (input) {
        int minElemSize = Types.getByteCount(dataType);
        long value;
        // Floats follow the EBCDIC flag for byte order: EBCDIC data is always read big-endian,
        // whatever dataFormat says.
        if (!ebcdic && dataFormat != 103) {
          value = Util.fromCharLittle(minElemSize, ch, start);
        } else {
          value = Util.fromCharBig(minElemSize, ch, start);
        }

        // Do IBM floating point conversion here.
        // TODO: This is probably already supported
        // in some library
        if (ebcdic && value != 0) {

          // FLOAT (IBM)
          // The 32 bits in each floating point value are
          // partitioned as follows:
          // Bits 0 Sign bit for the mantissa
          // Bits 1 - 7 Exponent bits
          // Bits 8 - 31 Mantissa bits
          // Exponent in excess 64 (base 16) format.

          // bit 0 is the sign of the mantissa, m
          int sign = (int) ((value & 0xffffffff80000000l) >>> 31);

          int exp = 0;

          // Bits 1-7 are the exponent, 7 bits
          // extract and remove the bias
          int excess = (int) ((value & 0x7f000000) >>> 24);
          if (excess != 0) {
            exp = excess - 0x40;
          }

          // calculate for base 2
          exp = exp * 4 - 1;

          // bits 8-31 are the mantissa
          int mantissa = (int) (value & 0xffffff);

          // Normalize the mantissa
          while (mantissa > 0 && (mantissa & 0x00800000) == 0) {
            // shift left one
            mantissa = mantissa << 1;
            exp--;
          }

          value = 0;
          // A zero mantissa with a nonzero exponent still produces a nonzero bit pattern here.
          // Only an all-zero input is guaranteed to give 0.0.
          if (mantissa != 0 || exp != 0) {
            // OR in the mantissa value
            value = mantissa & 0x7fffff;
            // OR in the exponent bits
            value |= (long) (exp + 0x7f << 23);

            value |= (long) (sign << 31);
          }
        }

        float fValue = 0;
        // Keeps 0 as positive zero.
        if (value != 0) {
          fValue = Float.intBitsToFloat((int) (value));
        }

        Float lv = new Float(fValue);
        char[] chars = lv.toString().toCharArray();

        System.arraycopy(chars, 0, _outputBuffer, 0, chars.length);
        outlen = chars.length;

      } else {
        float fValue = Float.parseFloat(new String(ch, start, len));
        long value = Float.floatToIntBits(fValue);

        if (ebcdic) {
          // Convert to IBM floating point here

          if (fValue == 0 || fValue == -0) {
            for (int i = 0; i < 4; i++) {
              _outputBuffer[i] = 0;
            }
            outlen = 4;
            break;
          }

          // ibmExponent = log2(ibmMantissa) - log2(ieeeMantissa) + ieeeExponent

          int sign = (int) ((value & 0xffffffff80000000l) >>> 31);

          // store the ieee exponent
          int excess = (int) ((value & 0x7f800000) >>> 23);
          // Unbiased IEEE exponent plus 1, moving from 1.x to 0.x fraction form. Example: 1.0f
          // gives exp 1.
          int exp = excess - 0x7f + 1;

          int orMask = 0x00800000;

          int mantissa = (int) (value & 0x7fffff | orMask);

          // The ibm exponent must be divisible by 4, so the mantissa
          // must be shifted to correspond
          int r = exp % 4;
          int shift = 0;
          // Java % keeps the dividend's sign, so a negative exp gives r in -3..0, and -r is the
          // shift that reaches the next multiple of 4.
          if (r <= 0)
            shift = -1 * r;
          else
            shift = 4 - r;

          // excess 64
          exp = (exp + shift) / 4;
          mantissa = mantissa >> shift;

          // store in value
          value = mantissa;
          value = value | (long) (exp + 0x40 << 24);
          value = value | (long) (sign << 31);
        }

        // The byte order choice must match the read path above so that values round-trip.
        int writeLen = Types.getByteCount(dataType);

        if (!ebcdic && dataFormat != 103) {
          Util.toCharLittle(value, writeLen, _outputBuffer, 0);
        } else {
          Util.toCharBig(value, writeLen, _outputBuffer, 0);
        }

        outlen = writeLen;
      }
    }
      break;

    case 21: {
      // TODO: move this up higher DEFAULT_NUM_FORMAT
      if (dataFormat == 0) {
        dataFormat = bigEndian ? 103
                              : 102;
      }

      if (_log.isDebugEnabled())
        logConvert(ch, start, len, dataType, dataFormat, encoding);

      if (input) {
        int minElemSize = Types.getByteCount(dataType);
        long value;
        if (!ebcdic && dataFormat != 103) {
          value = Util.fromCharLittle(minElemSize, ch, start);
        } else {
          value = Util.fromCharBig(minElemSize, ch, start);
        }

        // Do IBM floating point conversion here.
        // TODO: This is probably already supported
        // in some library
        if (ebcdic && value != 0) {

          // FLOAT (IBM)
          // The 64 bits in each floating point value are
          // partitioned as follows:
          // Bits 0 Sign bit for the mantissa
          // Bits 1 - 7 Exponent bits
          // Bits 8 - 63 Mantissa bits
          // Exponent in excess 64 (base 16) format.

          // bit 0 is the sign of the mantissa, m
          int sign = (int) ((value & 0x8000000000000000l) >>> 63);

          int exp = 0;

          // Bits 1-7 are the exponent, 7 bits
          // extract and remove the bias
          int excess = (int) ((value & 0x7f00000000000000l) >>> 56);
          if (excess != 0) {
            exp = excess - 0x40;
          }

          // bits 8-63 are the mantissa
          long mantissa = value & 0x00ffffffffffffffl;

          // calculate for base 2
          if (mantissa != 0) {
            exp = exp * 4 - 1;
          }

          // Three of the 56 bits of the mantissa fall out here
          mantissa = mantissa >>> 3;

          // Normalize the mantissa
          while (mantissa > 0 && (mantissa & 0x0010000000000000l) == 0) {
            // shift left one
            mantissa = mantissa << 1;
            exp--;
          }

          value = 0;
          if (mantissa != 0 || exp != 0) {
            // OR in the mantissa value
            value = mantissa & 0x000fffffffffffffl;
            // OR in the exponent bits
            value |= ((long) (exp + 0x3ff) << 52);
            value |= ((long) sign << 63);
          }
        }

        double dValue = 0;
        if (value != 0) {
          dValue = Double.longBitsToDouble(value);
        }

        Double lv = new Double(dValue);
        char[] chars = lv.toString().toCharArray();

        System.arraycopy(chars, 0, _outputBuffer, 0, chars.length);
        outlen = chars.length;

      } else {
        double dValue = Double.parseDouble(new String(ch, start, len));
        long value = Double.doubleToLongBits(dValue);

        if (ebcdic) {
          // Convert to IBM floating point here

          if (dValue == 0 || dValue == -0) {
            for (int i = 0; i < 8; i++) {
              _outputBuffer[i] = 0;
            }
            outlen = 8;
            break;
          }

          // TODO Way faster to call intBitsToFloat
          // and do the floating point manipulation there.

          // ibmExponent = log2(ibmMantissa) - log2(ieeeMantissa) + ieeeExponent

          int sign = (int) ((value & 0x8000000000000000l) >>> 63);

          // 11-bit IEEE double exponent; 0x3ff is the bias.
          int excess = (int) ((value >> 52l) & 0x07ffl);
          int exp = excess - 0x3ff + 1;

          long orMask = 0x0010000000000000l;

          long mantissa = (value & 0x000fffffffffffffl) | orMask;

          // The ibm exponent must be divisible by 4, so the mantissa
          // must be shifted to correspond
          int r = exp % 4;
          int shift = 0;
          if (r <= 0)
            shift = -1 * r;
          else
            shift = 4 - r;

          // excess 64
          exp = (exp + shift) / 4;
          mantissa >>= shift;
          // the three bits that get lost are restored
          mantissa <<= 3;

          // store in value
          value = mantissa;
          value = value | ((long) (exp + 64) << 56);
          value = value | ((long) sign << 63);
        }

        int writeLen = Types.getByteCount(dataType);

        if (!ebcdic && dataFormat != 103) {
          Util.toCharLittle(value, writeLen, _outputBuffer, 0);
        } else {
          Util.toCharBig(value, writeLen, _outputBuffer, 0);
        }

        outlen = writeLen;
      }
    }
      break;

    case 22: {
      if (_log.isDebugEnabled())
        logConvert(ch, start, len, dataType, dataFormat, encoding);
      switch (dataFormat) {
      // Explicit character numerics and ASCII leading-space strings are both read as decimal text;
      // blank text reads as "0".
      case 0: // DEFAULT_NUM_FORMAT, happens for explicit char type
      case 206: // Ascii string, leading spaces
        if (input) {
          // Just read it into the output buffer so the input buffer is free
          // for another packet.
          byte[] bytes = new byte[len];
          for (int i = 0; i < len; i++) {
            bytes[i] = (byte) ch[start++];
          }

          // Decode with the encoding unless the string is already encoded
          String out = null;
          try {
            if (encoding != null) {
              out = new String(bytes, 0, len, encoding);
            } else {
              out = new String(bytes, 0, len);
            }
          } catch (UnsupportedEncodingException e) {
            Util.impossible(e);
          }
          // Blank or empty string defaults to 0
          if (StringUtils.isBlankOrIgnorable(out)) {
            out = "0";
          }

          char[] c = charsToDecimalChars(out.toCharArray(), 0, out.length(), insertDecimalSeparator, decimalPositions);
          outlen = c.length;
          _outputBuffer = store(c, 0, outlen, _outputBuffer);

        } else {
          // TODO: this doesn't really support decimals because the input
          // value is arbitrary char data

          StringBuffer outBuff = new StringBuffer(len + 1);
          // ch[start] is read before any length check, so len must be at least 1 here.
          int end = start + len;

          // Keep a leading sign
          if (ch[start] == '-' || ch[start] == '+') {
            outBuff.append(ch[start]);
            start++;
          }
          // Strip off the leading 0s
          while (start < end && ch[start] == '0')
            start++;

          int bytesWritten = end - start;
          // Zeros are inserted after any sign. Example: "-42" with minSize 5 gives "-00042".
          // minSize counts digits only.
          if (bytesWritten < minSize) {
            for (int i = bytesWritten; i < minSize; i++) {
              outBuff.append('0');
            }
          }
          // Append the remaining digits
          for (int i = start; i < end; i++) {
            outBuff.append(ch[i]);
          }
          // For asciiStringLeadingSpaces only, any 0s are
          // replaced with spaces (only if the whole string is 0s)
          // TODO: probaly this isn't relevant for decimal places
          // TODO: DEC: Fix brittle dependency on exact length
          if (dataFormat == 206) {
            // Format 206 blanks a value only when every char is '0'. A signed zero like "-000" is
            // left as is.
            boolean zeros = true;
            char[] buffCh = outBuff.toString().toCharArray();
            for (int i = 0; i < buffCh.length; i++) {
              if (buffCh[i] != '0') {
                zeros = false;
                break;
              }
            }
            if (zeros) {
              outBuff = new StringBuffer(StringUtils.replace(outBuff.toString(), "0", " "));
            }
          }

          if (encoding != null) {
            byte[] bytes = null;
            try {
              bytes = outBuff.toString().getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
              Util.impossible(e);
            }
            outlen = bytes.length;
            if (_outputBuffer.length < outlen) {
              _outputBuffer = new char[outlen];
            }
            for (int i = 0; i < bytes.length; i++) {
              _outputBuffer[i] = (char) bytes[i];
            }
          } else {
            outlen = outBuff.length();
            if (_outputBuffer.length < outlen) {
              _outputBuffer = new char[outlen];
            }
            outBuff.getChars(0, outlen, _outputBuffer, 0);
          }
        }
        break;

      case 200:
      case 202: {
        // Packed decimal
        if (input) {
          // Each packed byte holds two digits, so len bytes give at most 2*len digits. Slot 0 is
          // reserved for '-'.
          char[] c = new char[(len * 2) + 1];
          // Start from the 2nd byte, so we can add the minus sign
          // if the value is negative
          int outInd = 1;
          int end = start + len;
          int inInd = start;
          boolean startSecond = false;

          // Ignore the leading 0s
          while (inInd < end - 1) {
            char val = (char) (ch[inInd] >>> 4);
            if (val == 0) {
              // High order half is zero, check the other one
              val = (char) (ch[inInd] & 0x0f);
              if (val == 0) {
                // Both are zero
                inInd++;
              } else {
                // Start with the second portion of byte
                startSecond = true;
                break;
              }
            } else {
              // Start with the first portion of the byte
              break;
            }
          }

          // Convert everything except the last byte
          for (; inInd < end - 1; inInd++) {
            if (!startSecond) {
              c[outInd++] = (char) ((ch[inInd] >>> 4) + '0');
            }
            c[outInd++] = (char) ((ch[inInd] & 0x0f) + '0');
            startSecond = false;
          }

          // Process the last byte, for the sign
          c[outInd++] = (char) ((ch[end - 1] >>> 4) + '0');
          // Get the sign information on last byte
          int outStart = 1;
          int sign = (ch[end - 1] & 0x0f);
          if (sign == 0x0d) {
            c[0] = '-';
            outStart = 0;
            // Shifts the copy window one char left so it includes the '-' at index 0; outlen stays
            // digit count plus one.
            outInd++;
          } else if (sign != 0x0c && sign != 0x0f) {
            // Unknown sign nibble, the value becomes all 0s
            Arrays.fill(c, '0');
          }

          outlen = outInd - 1;
          c = charsToDecimalChars(c, outStart, outlen, insertDecimalSeparator, decimalPositions);
          outlen = c.length;

          _outputBuffer = store(c, 0, outlen, _outputBuffer);

        } else {
          int end = start + len;
          boolean minusSign = false;
          // Strip the minus sign
          if (ch[start] == '-') {
            minusSign = true;
            start++;
          }
          ch = impliedDecimalDigits(ch, start, end, decimalPositions);
          start = 0;
          end = ch.length;

          outlen = 0;
          // Pad with 0 bytes up to the minimum size
          int bytesWritten = ((end - start) / 2) + 1;
          if (bytesWritten < minSize) {
            for (int i = bytesWritten; i < minSize; i++) {
              _outputBuffer[outlen++] = 0;
            }
          }

          // If the number is even we have to write the first half of the
          // first byte
          if ((end - start) % 2 == 0) {
            char outByte = (char) (ch[start] - '0');
            _outputBuffer[outlen++] = outByte;
            start++;
          }

          // Write all except the last byte
          for (int i = start; i < end - 1; i += 2) {
            char outByte = (char) ((ch[i] - '0') << 4);
            outByte += (ch[i + 1] - '0');
            _outputBuffer[outlen++] = outByte;
          }

          // Write the last byte
          char outByte = (char) ((ch[end - 1] - '0') << 4);
          if (minusSign) {
            outByte += 0x0d;
          } else {
            // Format 200 writes the unsigned 0xF sign nibble; 202 writes 0xC. Both use 0xD when
            // negative.
            if (dataFormat == 200) {
              // Unsigned
              outByte += 0x0f;
            } else {
              // Positive
              outByte += 0x0c;
            }
          }
          _outputBuffer[outlen++] = outByte;
        }
      }
        break;

      case 201:
      case 203:
      case 204:
      case 205:
      case 207:
      case 208:
      case 209:
      case 210: {

        // TODO This stuff should be shared with CharWriter
        boolean leading = false;
        boolean separate = false;

        // Formats 203, 204 and 208 put the sign first; 205, 204, 210 and 209 keep it as a separate
        // char rather than as the zone of a digit.
        if (dataFormat == 203
            || dataFormat == 204
            || dataFormat == 208
            || dataFormat == 204) {
          leading = true;
        }

        if (dataFormat == 205
            || dataFormat == 204
            || dataFormat == 210
            || dataFormat == 209) {
          separate = true;
        }
        
        int positiveMask;
        int negativeMask;
        int charMask;
        int minusChar;
        int plusChar;
        int spaceChar;
        
        // A zoned digit is the zone bits OR'd with the digit nibble. EBCDIC digits are 0xF0-0xF9,
        // with 0xC0/0xD0 zones for sign. The ASCII form uses '0' zone for positive and 'p' (0x70)
        // for negative; for example -5 becomes 'u'.
        if (ebcdic) {
          /* EBCDIC */
          positiveMask = 0xc0;
          negativeMask = 0xd0;
          charMask = 0xf0;
          minusChar = 0x60;
          plusChar = 0x4e;
          spaceChar = 0x40;
        } else {
          /* ASCII */
          positiveMask = '0';
          negativeMask = 'p';
          charMask = '0';
          minusChar = '-';
          plusChar = '+';
          spaceChar = ' ';
        }
        
        int end = start + len;
        if (input) {
          // See if the last character has a zoned sign in it
          int signInd = end - 1;
          // A leading sign uses the first char, so the digits begin one char later. A trailing
          // separate sign drops off the end; a trailing embedded sign stays inside the last digit.
          if (leading) {
            signInd = start;
            // Start by the sign
            start++;
          }
          if (!leading && separate) {
            end--;
          }

          char[] c = new char[len+1]; // Buffer so we can add minus if needed
          int outInd = 1; // 0 is buffer for potential minus.

          // Only the low nibble of each char is kept, which removes zone and embedded sign bits
          // alike.
          for (int inInd = start; inInd < end; inInd++) {
            c[outInd++] = (char) ((ch[inInd] & 0xf) + '0');
          }

          boolean negative = false;

          if (!separate && (ch[signInd] & 0xf0) == negativeMask) {
            negative = true;
          } else if (separate && ch[signInd] == minusChar) {
            negative = true;
          }

          int outStart = 1;
          if (negative) {
            c[0] = '-';
            outStart = 0;
            outInd++;
          }
          outlen = outInd - 1;

          // For these formats any 0s are replaced with spaces
          // (only if the whole string is 0s)
          // TODO: probably this isn't relevant for decimal places.
          if (dataFormat == 207
              || dataFormat == 210
              || dataFormat == 208
              || dataFormat == 209) {
            boolean zeros = true;
            for (int i = outStart; i < outStart + outlen; i++) {
              if (c[i] != '0') {
                zeros = false;
                break;
              }
            }
            if (zeros) {
              for (int i = outStart; i < outStart + outlen; i++) {
                c[i] = ' ';
              }
            }
          }

          c = charsToDecimalChars(c, outStart, outlen, insertDecimalSeparator, decimalPositions);
          outlen = c.length;

          _outputBuffer = store(c, 0, outlen, _outputBuffer);

        } else {

          // Strip the minus sign
          boolean negative = false;
          if (ch[start] == '-') {
            negative = true;
            start++;
          }
          ch = impliedDecimalDigits(ch, start, end, decimalPositions);
          start = 0;
          end = ch.length;

          outlen = 0;
          if (leading) {
            // Move over for the sign
            outlen++;
          }

          // Strip off the leading 0s
          while (start < end && ch[start] == '0')
            start++;

         // Ignore the sign for writing zeros
          if (leading || separate) {
            // When the sign takes its own char, minSize is reduced by one so that the zero padding
            // plus digits plus sign together equal the original minSize.
            minSize--;
          }

          int bytesWritten = end - start;
          if (bytesWritten < minSize) {
            for (int i = bytesWritten; i < minSize; i++) {
              _outputBuffer[outlen++] = (char) charMask;
            }
          }

          for (int i = start; i < end; i++) {
            // The zone is added to the digit nibble of the plain digits.
            _outputBuffer[outlen++] = (char) ((ch[i] & 0xf) + charMask);
          }


          // Add the sign
          char signMask = 0;
          if (negative) {
            if (!separate) {
              signMask = (char) negativeMask;
            } else {
              signMask = (char) minusChar;
            }
          } else {
            if (separate) {
              signMask = (char) plusChar;
            } else {
              signMask = (char) positiveMask;
            }
          }

          if (leading) {
            _outputBuffer[0] = signMask;
          } else if (separate) {
            // Trailing separate
            _outputBuffer[outlen++] = signMask;
          } else {
            // An embedded trailing sign replaces the last digit's zone with the sign zone.
            // Example, EBCDIC -12: 0xF1 0xD2.
            _outputBuffer[outlen - 1] = (char) ((_outputBuffer[outlen - 1] & 0xf) | signMask);
          }

          // For these formats a value of all 0s is replaced
          // with all spaces
          if (dataFormat == 207
              || dataFormat == 210
              || dataFormat == 208
              || dataFormat == 209) {
            boolean zeros = true;
            for (int i = 0; i < outlen; i++) {
              // Checks only low nibbles, so the sign char is counted as zero when its nibble is 0.
              // A value of zero can then be blanked even with a sign present.
              if ((_outputBuffer[i] & 0xf) != 0) {
                zeros = false;
                break;
              }
            }
            if (zeros) {
              for (int i = 0; i < outlen; i++) {
                _outputBuffer[i] = (char) spaceChar;
              }
            }
          }
        }
      }
        break;

      case 211:
        Util.implementmeDie();
        break;

      // Format 212 moves a trailing sign to the front on read and back to the end on write, with
      // blanks dropped and width kept at len. Example: "42-" read in gives "-42".
      case 212: {

        boolean minusSign = false;

        outlen = len;

        if (input) {
          // Need to move the bytes around
          int i;
          // Scans from the right over spaces and '-'; i ends on the last digit, or at -1 if there
          // are none.
          for (i = len - 1; i > -1; i--) {
            if (ch[start + i] == '-') {
              minusSign = true;
            } else if (ch[start + i] == ' ') {
              // Ignore embeded blanks
            } else {
              break;
            }
          }
          int j = i + (minusSign ? 1 : 0) + 1;

          System.arraycopy(ch, start + j, _outputBuffer, 0, len - j);
          // A field with no digits becomes '0' in its last slot. The rest of outlen comes from
          // whatever was copied above.
          if (j == 0) {
            // Only spaces
            _outputBuffer[len - 1] = '0';
          } else {
            if (minusSign) {
              _outputBuffer[len - j] = '-';
            }
            System.arraycopy(ch, start, _outputBuffer, len - i - 1, i + 1);
          }
        } else {
          int i;
          // Skips leading '-', spaces and zeros; the remaining digits are copied to the front and
          // followed by '-' if one was seen.
          for (i = 0; i < len; i++) {
            if (ch[start + i] == '-') {
              minusSign = true;
            } else if (ch[start + i] == ' ' || ch[start + i] == '0') {
              // Ignore embeded blanks and zeros
            } else {
              break;
            }
          }

          System.arraycopy(ch, start + i, _outputBuffer, 0, len - i);

          if (minusSign) {
            _outputBuffer[len - i] = '-';
          }

          int j = len - i + (minusSign ? 1 : 0);
          // Pads the tail with spaces so the output is always exactly len chars.
          for (int k = 0; k < len - j; k++) {
            _outputBuffer[j + k] = ' ';
          }

        }
      }
        break;

      default:
        // An unknown numeric format records a status item and returns -1, since outlen was not
        // set.
        StatusItemImpl re = _ec.getExecutionStatusInternal().addItem(IStatus.ERROR, 326);
        re.addDescription(Messages.DataFormatConverterBinary_Element_Name, elemName);
        re.addDescription(201, Messages.DataFormatConverterBinary_0, Integer.valueOf(dataFormat));
      }
    }
      break;
    } // End dataType

    // -1 only for an unhandled dataType or format. Otherwise it is the count of valid chars at the
    // start of getOutputBuffer().
    return outlen;
  }

  /**
   * Stores the given data in the output buffer. If the output
   * buffer is smaller it is replaced with a new one.
   * 
   * @return the output buffer
   */
  protected static char[] store(char[] data, int pos, int len, char[] outputBuffer)
  {
    char[] buffer = outputBuffer;
    if (buffer.length < len)
      buffer = new char[len];

    System.arraycopy(data, pos, buffer, 0, len);

    return buffer;
  }

  /**
   * Copies outlen chars from outStart into an array of exactly that length, then adds the decimal
   * separator if asked; the result length is the converted value's length.
   */
  protected static char[] charsToDecimalChars(char[] c, int outStart, int outlen, boolean insertDecimalSeparator,
      int decimalPositions)
  {
    char[] out = new char[outlen];
    System.arraycopy(c, outStart, out, 0, outlen);
    if (insertDecimalSeparator)
      out = insertDecimalSeparator(out, decimalPositions, DECIMAL_SEPARATOR);

    return out;
  }

  /**
   * The digits from start to end with the decimal separator taken out, as packed and zoned fields
   * store their decimals implied: the fraction is cut or filled up with 0s to decimalPositions
   * digits, so 12.3 with 2 positions gives 1230. Text without a separator is returned as it is.
   */
  protected static char[] impliedDecimalDigits(char[] ch, int start, int end, int decimalPositions)
  {
    String s = new String(ch, start, end - start);
    int sep = s.indexOf(DECIMAL_SEPARATOR);
    if (sep < 0)
      return s.toCharArray();
    StringBuilder digits = new StringBuilder(s.substring(0, sep));
    for (int i = 1; i <= decimalPositions; i++)
      digits.append(sep + i < s.length() ? s.charAt(sep + i) : '0');
    return digits.toString().toCharArray();
  }

  /*
   * Inserts a decimal separator decimalPositions from the right, unless one is
   * already there. If there are too few digits it is prefixed with 0s, eg.
   * 123 with 3 positions -> 0.123
   */
  public static char[] insertDecimalSeparator(char[] decimal, int decimalPositions,
                                              char decimalSep)
  {
    if (decimalPositions <= 0 || contains(decimal, decimalSep))
      return decimal;
    // A minus sign goes before any prefixed 0s: -5 with 2 positions -> -0.05
    if (decimal.length > 0 && decimal[0] == '-')
      return ("-" + new String(insertDecimalSeparator(Arrays.copyOfRange(decimal, 1, decimal.length),
          decimalPositions, decimalSep))).toCharArray();

    // sepPos of 0 (as many digits as positions) falls through to the zero-prefixed form, so "12"
    // with 2 positions gives "0.12" rather than ".12".
    int sepPos = decimal.length - decimalPositions;
    if (sepPos > 0) {
      char[] out = new char[decimal.length + 1];
      System.arraycopy(decimal, 0, out, 0, sepPos);
      out[sepPos] = decimalSep;
      System.arraycopy(decimal, sepPos, out, sepPos + 1, decimalPositions);
      return out;
    }

    // In this case, we have to add more digits
    // and add a 0
    char[] out = new char[decimalPositions + 2];
    // Count of leading '0' fill chars before the digits are right-aligned into out; index 1 is
    // always overwritten by the separator.
    int decs = out.length - decimal.length;
    for (int i = 0; i < decimalPositions + 2; i++) {
      if (i == 1)
        out[i] = decimalSep;
      else if (i >= decs)
        out[i] = decimal[i - decs];
      else
        out[i] = '0';
    }

    return out;
  }
  
  public static boolean contains(char[] array, char c)
  {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == c) {
        return true;
      }
    }
    return false;
  }
}
