package com.valtano.transform;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.utillog.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;

/*
 * Converts date, time, dateTime and duration values between the data format of an element (the
 * DF_TYPES_DATE, DF_TYPES_TIME, DF_TYPES_DATETIME and DF_TYPES_DURATION codes of ElemNode, for
 * example 301 CCYYMMDD or 403 HHMMSS) and the standard (XML Schema) form of its type: CCYY-MM-DD,
 * hh:mm:ss and CCYY-MM-DDThh:mm:ss. Formats that hold only part of a date give the partial
 * standard forms: CCYY-MM, CCYY, --MM-DD, --MM and ---DD. A duration in a unit format (years, six,
 * four or three months, months, ten days, weeks, days, hours, minutes, seconds) is a whole number
 * of those units, and its standard form is an xs:duration.
 */

public class DataFormatConverterDate
{
  private static final Log _log = LoggerSupport.makeLogger();

  /*
   * Two digit years below this are in 20CC, the others in 19CC.
   */
  public static final int TWO_DIGIT_YEAR_PIVOT = 50;

  /*
   * The layout of each format. Letters stand for digits of a field: CCYY year, YY year of two
   * digits, MM month, AAA month as its three letter English abbreviation (JAN), DD day, JJJ day of
   * the year, hh hour, mm minute, ss second, ff hundredths, NNNN minutes of the day; Z is a sign
   * followed by the zone offset hhmm. Anything else is a literal.
   */
  protected static final Map<Integer, String> FORMATS = new HashMap<Integer, String>();

  /**
   * Codes 301 to 360 are dates, 401 to 404 are times, and 309 and 602 to 611 are dateTimes. The
   * calendar format 308 and the durations are handled outside this table.
   */
  static
  {
    FORMATS.put(301, "CCYYMMDD");
    FORMATS.put(302, "YYMMDD");
    FORMATS.put(303, "DDMMYY");
    FORMATS.put(304, "MMDDYY");
    FORMATS.put(305, "DDMMCCYY");
    FORMATS.put(306, "CCYY-MM");
    FORMATS.put(307, "CCYY");
    FORMATS.put(323, "CCYYMM");
    FORMATS.put(330, "YY");
    FORMATS.put(332, "YYMM");
    FORMATS.put(334, "YYAAADD");
    FORMATS.put(337, "YYJJJ");
    FORMATS.put(340, "MM");
    FORMATS.put(342, "MMYY");
    FORMATS.put(343, "AAACCYY");
    FORMATS.put(345, "MMDDCCYY");
    FORMATS.put(346, "MMDD");
    FORMATS.put(360, "DD");

    FORMATS.put(401, "hhmm");
    FORMATS.put(402, "hhmmssff");
    FORMATS.put(403, "hhmmss");
    FORMATS.put(404, "NNNNss");

    FORMATS.put(309, "CCYY-MM-DD hh:mm:ss");
    FORMATS.put(602, "CCYYMMDDhhmm");
    FORMATS.put(603, "CCYYMMDDThhmm");
    FORMATS.put(604, "CCYYMMDDhhmmss");
    FORMATS.put(605, "CCYYMMDDhhmmZ");
    FORMATS.put(606, "YYMMDDhhmm");
    FORMATS.put(607, "YYMMDDhhmmss");
    FORMATS.put(608, "DDMMYYhhmm");
    FORMATS.put(609, "DDMMCCYYhhmm");
    FORMATS.put(610, "MMDDhhmm");
    FORMATS.put(611, "DDhhmm");
  }

  // Calendar formats whose text is already the standard form
  protected static final String[] MONTH_ABBREVIATIONS = { "JAN", "FEB", "MAR", "APR", "MAY", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

  protected static final int DF_CALENDAR = 308;

  /**
   * The timestamp layout may be followed by a fraction of a second. That fraction is read and
   * written apart from the layout.
   */
  protected static final int DF_TIMESTAMP = 309;

  /**
   * ISO 8601 durations are already xs:duration text, so they pass through unchanged.
   */
  protected static final int DF_DURATION_ISO8601 = 701;

  /**
   * Groups 1 to 3 are year, month and day. Groups 4 and 5 are the --MM(-DD) form, and group 6 is
   * ---DD. Groups 7 to 10 are hour, minute, second and fraction, and group 11 is the zone. The T
   * before a time is optional, and the year may have more than four digits or a sign.
   */
  protected static final Pattern STANDARD = Pattern.compile(
    "(?:(-?\\d{4,})(?:-(\\d\\d)(?:-(\\d\\d))?)?|--(\\d\\d)(?:-(\\d\\d))?|---(\\d\\d))?"
      + "(?:T?(\\d\\d):(\\d\\d)(?::(\\d\\d)(?:\\.(\\d+))?)?)?"
      + "(Z|[+-]\\d\\d:\\d\\d)?");

  /**
   * Null when no context was given, in which case errors are only logged.
   */
  protected ExecutionStatusInternal _results;

  protected MapExecutionContextInternal _ec;

  /*
   * The result of the conversion.
   */
  protected char[] _outputBuffer;

  /*
   * The fields of one value, -1 (or null) where the value does not have them.
   */
  protected static class Fields
  {
    int _year = -1;
    int _month = -1;
    int _day = -1;
    int _dayOfYear = -1;
    int _hour = -1;
    int _minute = -1;
    int _second = -1;
    String _fraction;
    String _zone;
  }

  public DataFormatConverterDate(MapExecutionContextInternal ec)
  {
    _ec = ec;
    _results = ec == null ? null : ec.getExecutionStatusInternal();
    // A longer result replaces this buffer with a bigger one.
    _outputBuffer = new char[64];
  }

  /**
   * The array may be replaced on any convert call, so it must be fetched again after each one, and
   * only the returned length read from it.
   */
  public char[] getOutputBuffer()
  {
    return _outputBuffer;
  }

  /**
   * Converts one value.
   * 
   * @param input
   *          true - from the element's data format to the standard form, false - from the
   *          standard form to the data format
   * @param minSize
   *          not used, the data format fixes the width
   * @param maxSize
   *          not used, the data format fixes the width
   * @param dataType
   *          23 duration, 30 dateTime, 31 date, 32 time
   * @param elemName
   *          the name of the element for messages, or null to take it from elemNode
   * @param elemNode
   *          the element, or null
   * @param encoding
   *          not used, the values are characters
   * @return the length of the result in getOutputBuffer(), or -1 if the value was left as it is
   *         (no format, a format whose text is the standard form, or a value that is not valid
   *         for the format, which is reported)
   */
  public int convert(boolean input, char[] ch, int start, int len, int minSize, int maxSize,
                     int dataType, int dataFormat, String elemName, RuntimeElemNode elemNode,
                     String encoding)
  {
    // Elements without a format, and the calendar format, whose text is already the standard form,
    // pass through unchanged.
    if (dataFormat == 0 || dataFormat == -1 || dataFormat == DF_CALENDAR)
    {
      return -1;
    }

    // Blanks around fixed-width fields are dropped. A value of only blanks is left as it is.
    String value = new String(ch, start, len).trim();
    if (value.length() == 0)
    {
      return -1;
    }

    // Durations are counts of units rather than layouts from FORMATS.
    if (dataType == 23)
    {
      if (dataFormat == DF_DURATION_ISO8601)
      {
        return -1;
      }
      try
      {
        return setOutput(input ? durationToStandard(value, dataFormat)
          : durationToFormat(value, dataFormat));
      }
      catch (IllegalArgumentException ex)
      {
        error(value, dataFormat, ex.getMessage(), elemName, elemNode);
        return -1;
      }
    }

    // A date or time code missing from FORMATS (a duration code used with a date, for example) is
    // reported, not passed through.
    String format = FORMATS.get(dataFormat);
    if (format == null)
    {
      error(value, dataFormat, "data format not supported for this type", elemName, elemNode); //$NON-NLS-1$
      return -1;
    }

    String result;
    try
    {
      if (input)
      {
        Fields f = parseFormat(value, format, dataFormat);
        result = toStandard(f, dataType);
      }
      else
      {
        Fields f = parseStandard(value);
        result = toFormat(f, format, dataFormat);
      }
    }
    catch (IllegalArgumentException ex)
    {
      error(value, dataFormat, ex.getMessage(), elemName, elemNode);
      return -1;
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("convert " + (input ? "in" : "out") + " format: " + dataFormat + " '" + value
        + "' -> '" + result + "'");
    }

    return setOutput(result);
  }

  protected int setOutput(String result)
  {
    int outlen = result.length();
    // The buffer only grows, so callers must read just the returned length.
    if (_outputBuffer.length < outlen)
    {
      _outputBuffer = new char[outlen];
    }
    result.getChars(0, outlen, _outputBuffer, 0);
    return outlen;
  }

  /*
   * The duration formats other than ISO 8601 give a whole number of units: the size of each unit
   * in months (for years and months) or in seconds (for weeks, days and times).
   */
  protected static int durationMonths(int dataFormat)
  {
    switch (dataFormat)
    {
    case 702:
      return 12;
    case 703:
      return 6;
    case 704:
      return 4;
    case 705:
      return 3;
    case 706:
      return 1;
    default:
      return 0;
    }
  }

  protected static long durationSeconds(int dataFormat)
  {
    switch (dataFormat)
    {
    case 708:
      return 10L * 86400;
    case 709:
      return 7L * 86400;
    case 710:
      return 86400;
    case 711:
      return 3600;
    case 712:
      return 60;
    case 713:
      return 1;
    default:
      return 0;
    }
  }

  protected static final Pattern DURATION = Pattern
    .compile("(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?"); //$NON-NLS-1$

  /*
   * A number of units to an xs:duration.
   */
  protected String durationToStandard(String value, int dataFormat)
  {
    long count;
    try
    {
      // A number too large for a long also fails here, with the same message.
      count = Long.parseLong(value);
    }
    catch (NumberFormatException ex)
    {
      throw new IllegalArgumentException("whole number expected"); //$NON-NLS-1$
    }
    // The sign is kept apart so the count is multiplied as a positive number: -5 in 711 gives
    // -PT5H.
    String sign = count < 0 ? "-" : ""; //$NON-NLS-1$ //$NON-NLS-2$
    count = Math.abs(count);
    // Month-based units are written as months: 2 in 702 gives P24M, and 3 in 703 gives P18M.
    int months = durationMonths(dataFormat);
    if (months > 0)
    {
      return sign + "P" + (count * months) + "M"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    long seconds = durationSeconds(dataFormat);
    // Units of a day or more are written as days: 3 in 708 gives P30D, and 2 in 709 gives P14D.
    if (seconds >= 86400)
    {
      return sign + "P" + (count * seconds / 86400) + "D"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (seconds == 3600)
    {
      return sign + "PT" + count + "H"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (seconds == 60)
    {
      return sign + "PT" + count + "M"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (seconds == 1)
    {
      return sign + "PT" + count + "S"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    throw new IllegalArgumentException("duration format not supported"); //$NON-NLS-1$
  }

  /*
   * An xs:duration to a number of units; the duration must be a whole number of them.
   */
  protected String durationToFormat(String value, int dataFormat)
  {
    Matcher m = DURATION.matcher(value);
    // Every part of the pattern is optional, so "P", "PT" and a trailing empty T part would match.
    // They are rejected here.
    if (!m.matches() || value.endsWith("P") || value.endsWith("T")) //$NON-NLS-1$ //$NON-NLS-2$
    {
      throw new IllegalArgumentException("not a duration"); //$NON-NLS-1$
    }
    long[] parts = new long[6];
    for (int i = 0; i < 6; i++)
    {
      // Groups 2 to 7 are years, months, days, hours, minutes and seconds.
      parts[i] = m.group(i + 2) == null ? 0 : Long.parseLong(m.group(i + 2));
    }
    String sign = m.group(1) == null ? "" : "-"; //$NON-NLS-1$ //$NON-NLS-2$
    // Months cannot be turned into seconds because months differ in length, so the two totals stay
    // apart. P1Y6M in 703 gives 18 / 6 = 3, PT90M in 712 gives 5400 / 60 = 90, and P1M fails in a
    // day unit.
    long totalMonths = parts[0] * 12 + parts[1];
    long totalSeconds = parts[2] * 86400 + parts[3] * 3600 + parts[4] * 60 + parts[5];

    int months = durationMonths(dataFormat);
    long seconds = durationSeconds(dataFormat);
    long count;
    if (months > 0)
    {
      if (totalSeconds != 0 || totalMonths % months != 0)
      {
        throw new IllegalArgumentException("not a whole number of units"); //$NON-NLS-1$
      }
      count = totalMonths / months;
    }
    else if (seconds > 0)
    {
      if (totalMonths != 0 || totalSeconds % seconds != 0)
      {
        throw new IllegalArgumentException("not a whole number of units"); //$NON-NLS-1$
      }
      count = totalSeconds / seconds;
    }
    else
    {
      throw new IllegalArgumentException("duration format not supported"); //$NON-NLS-1$
    }
    // Zero is written without a sign, so -P0D gives 0.
    return count == 0 ? "0" : sign + count; //$NON-NLS-1$
  }

  protected void error(String value, int dataFormat, String reason, String elemName,
                       RuntimeElemNode elemNode)
  {
    // elemName wins over the node's name. With neither, the message names no element.
    String name = elemName;
    if (name == null && elemNode != null)
    {
      name = elemNode.getName();
    }
    String text = "Cannot convert '" + value + "' with data format " + dataFormat //$NON-NLS-1$
      + (name == null ? "" : " of element " + name) + ": " + reason; //$NON-NLS-1$ //$NON-NLS-2$
    // Without an execution status the problem is only logged, and the value still passes through
    // unchanged.
    if (_results == null)
    {
      _log.warn(text);
      return;
    }
    StatusItemInternal re = _results.addItem(IStatus.ERROR, 19);
    re.setText(text);
    // The item refers to the element when it is known.
    if (elemNode != null)
    {
      re.addNode(elemNode);
    }
  }

  /*
   * Reads a value laid out as the format says.
   */
  protected Fields parseFormat(String value, String format, int dataFormat)
  {
    // pos walks the value and i walks the format. Each step advances both by what it took.
    Fields f = new Fields();
    int pos = 0;
    int i = 0;
    while (i < format.length())
    {
      char c = format.charAt(i);
      int run = runLength(format, i);
      if (c == 'Z')
      {
        // A zone is a sign and four digits: +0130 becomes +01:30.
        if (pos + 5 > value.length() || (value.charAt(pos) != '+' && value.charAt(pos) != '-'))
        {
          throw new IllegalArgumentException("zone offset expected at " + (pos + 1)); //$NON-NLS-1$
        }
        int zh = digits(value, pos + 1, 2);
        int zm = digits(value, pos + 3, 2);
        f._zone = value.charAt(pos) + pad(zh, 2) + ":" + pad(zm, 2); //$NON-NLS-1$
        pos += 5;
        i++;
        continue;
      }
      if (!isField(c))
      {
        // Literals must match exactly, such as the '-' of CCYY-MM or the 'T' of CCYYMMDDThhmm.
        if (pos >= value.length() || value.charAt(pos) != c)
        {
          throw new IllegalArgumentException("'" + c + "' expected at " + (pos + 1)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        pos++;
        i++;
        continue;
      }
      if (c == 'A')
      {
        f._month = monthFromAbbreviation(value, pos);
        pos += 3;
        i += 3;
        continue;
      }
      // CCYY is one field of four digits
      if (c == 'C')
      {
        // Taking four characters also skips the YY run, which would otherwise be read again as a
        // two-digit year.
        run = 4;
      }
      int n = digits(value, pos, run);
      switch (c)
      {
      case 'C':
        f._year = n;
        break;
      case 'Y':
        // With the pivot at 50, 49 reads as 2049 and 50 reads as 1950.
        f._year = n < TWO_DIGIT_YEAR_PIVOT ? 2000 + n : 1900 + n;
        break;
      case 'M':
        f._month = n;
        break;
      case 'D':
        f._day = n;
        break;
      case 'J':
        f._dayOfYear = n;
        break;
      case 'h':
        f._hour = n;
        break;
      case 'm':
        f._minute = n;
        break;
      case 's':
        f._second = n;
        break;
      case 'f':
        // Kept as text so that leading zeros stay: 05 hundredths is .05.
        f._fraction = value.substring(pos, pos + run);
        break;
      case 'N':
        // Minutes of the day: 0750 is 12:30.
        f._hour = n / 60;
        f._minute = n % 60;
        break;
      }
      pos += run;
      i += run;
    }

    // The timestamp may carry a fraction of a second
    if (dataFormat == DF_TIMESTAMP && pos < value.length() && value.charAt(pos) == '.')
    {
      // Only a '.' with at least one digit after it is taken. A lone '.' is left and then fails as
      // trailing text.
      int end = pos + 1;
      while (end < value.length() && Character.isDigit(value.charAt(end)))
      {
        end++;
      }
      if (end > pos + 1)
      {
        f._fraction = value.substring(pos + 1, end);
        pos = end;
      }
    }
    // The whole value must be used. Extra characters are an error, not ignored.
    if (pos != value.length())
    {
      throw new IllegalArgumentException("unexpected characters after " + pos); //$NON-NLS-1$
    }

    // Month and day are worked out before check, which validates them. This needs the year, which
    // YYJJJ reads first. Day 60 is 29 February in a leap year and 1 March otherwise.
    if (f._dayOfYear != -1)
    {
      setFromDayOfYear(f);
    }
    check(f);
    return f;
  }

  /*
   * Reads a value in a standard form.
   */
  protected Fields parseStandard(String value)
  {
    Matcher m = STANDARD.matcher(value);
    if (!m.matches())
    {
      throw new IllegalArgumentException("not a standard date, time or dateTime"); //$NON-NLS-1$
    }
    Fields f = new Fields();
    if (m.group(1) != null)
    {
      f._year = Integer.parseInt(m.group(1));
      f._month = intOrNone(m.group(2));
      f._day = intOrNone(m.group(3));
    }
    else if (m.group(4) != null)
    {
      f._month = Integer.parseInt(m.group(4));
      f._day = intOrNone(m.group(5));
    }
    else if (m.group(6) != null)
    {
      f._day = Integer.parseInt(m.group(6));
    }
    if (m.group(7) != null)
    {
      f._hour = Integer.parseInt(m.group(7));
      f._minute = Integer.parseInt(m.group(8));
      // Seconds may be left out in the standard form and then count as 0.
      f._second = m.group(9) == null ? 0 : Integer.parseInt(m.group(9));
      f._fraction = m.group(10);
    }
    String zone = m.group(11);
    if (zone != null)
    {
      // Z is stored as +00:00, so every zone has the sign and hh:mm layout that toFormat cuts up.
      f._zone = "Z".equals(zone) ? "+00:00" : zone; //$NON-NLS-1$ //$NON-NLS-2$
    }
    check(f);
    return f;
  }

  /*
   * The standard form of the fields for the data type.
   */
  protected String toStandard(Fields f, int dataType)
  {
    StringBuilder sb = new StringBuilder();
    boolean hasDate = f._year != -1 || f._month != -1 || f._day != -1;
    boolean hasTime = f._hour != -1;

    // For a time type (32), any date fields are dropped.
    if (hasDate && dataType != 32)
    {
      if (f._year != -1)
      {
        sb.append(pad(f._year, 4));
        if (f._month != -1)
        {
          sb.append('-').append(pad(f._month, 2));
          if (f._day != -1)
          {
            sb.append('-').append(pad(f._day, 2));
          }
        }
      }
      else if (f._month != -1)
      {
        sb.append("--").append(pad(f._month, 2)); //$NON-NLS-1$
        if (f._day != -1)
        {
          sb.append('-').append(pad(f._day, 2));
        }
      }
      else
      {
        sb.append("---").append(pad(f._day, 2)); //$NON-NLS-1$
      }
    }

    // A dateTime always has a time, midnight when the format has none
    boolean wantTime = dataType == 32 || (dataType == 30 && (hasTime || isFullDate(f)));
    // A date type (31) never gets a time. A dateTime from a partial date such as CCYY-MM stays
    // date only.
    if (wantTime)
    {
      // A dateTime from a time-only format has no date and so no T: 401 gives hh:mm:00.
      if (dataType == 30 && sb.length() > 0)
      {
        sb.append('T');
      }
      sb.append(pad(hasTime ? f._hour : 0, 2)).append(':');
      sb.append(pad(hasTime ? f._minute : 0, 2)).append(':');
      sb.append(pad(f._second == -1 ? 0 : f._second, 2));
      if (f._fraction != null)
      {
        sb.append('.').append(f._fraction);
      }
      if (f._zone != null)
      {
        sb.append(f._zone);
      }
    }
    // Happens, for example, for a date type (31) read with a time-only format.
    if (sb.length() == 0)
    {
      throw new IllegalArgumentException("the format has no part of this type"); //$NON-NLS-1$
    }
    return sb.toString();
  }

  /*
   * Writes the fields as the format lays them out.
   */
  protected String toFormat(Fields f, String format, int dataFormat)
  {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < format.length())
    {
      char c = format.charAt(i);
      int run = runLength(format, i);
      if (c == 'Z')
      {
        // A value without a zone is written as +0000. The zone is never applied to the fields, and
        // it is dropped when the format has no Z.
        String zone = f._zone == null ? "+00:00" : f._zone; //$NON-NLS-1$
        sb.append(zone.charAt(0)).append(zone, 1, 3).append(zone, 4, 6);
        i++;
        continue;
      }
      if (!isField(c))
      {
        sb.append(c);
        i++;
        continue;
      }
      if (c == 'C')
      {
        run = 4;
      }
      // need() fails when the value lacks a field that the format writes: --05 has no year for
      // CCYYMM.
      switch (c)
      {
      case 'C':
        sb.append(pad(need(f._year, "year"), 4)); //$NON-NLS-1$
        break;
      case 'Y':
        // Only the last two digits are written, so only years 1950 to 2049 read back the same. For
        // example, 1949 comes back as 2049.
        sb.append(pad(need(f._year, "year") % 100, 2)); //$NON-NLS-1$
        break;
      case 'M':
        sb.append(pad(need(f._month, "month"), 2)); //$NON-NLS-1$
        break;
      case 'A':
        // check keeps the month in 1 to 12, so the index is 0 to 11.
        sb.append(MONTH_ABBREVIATIONS[need(f._month, "month") - 1]); //$NON-NLS-1$
        break;
      case 'D':
        sb.append(pad(need(f._day, "day"), 2)); //$NON-NLS-1$
        break;
      case 'J':
        sb.append(pad(dayOfYear(need(f._year, "year"), need(f._month, "month"), //$NON-NLS-1$ //$NON-NLS-2$
          need(f._day, "day")), 3)); //$NON-NLS-1$
        break;
      case 'h':
        sb.append(pad(need(f._hour, "hour"), 2)); //$NON-NLS-1$
        break;
      case 'm':
        sb.append(pad(need(f._minute, "minute"), 2)); //$NON-NLS-1$
        break;
      case 's':
        sb.append(pad(need(f._second, "second"), 2)); //$NON-NLS-1$
        break;
      case 'f':
        // Hundredths are padded or cut to the width of the run: .5 gives 50, and .125 gives 12.
        String fraction = f._fraction == null ? "" : f._fraction; //$NON-NLS-1$
        while (fraction.length() < run)
        {
          fraction += "0"; //$NON-NLS-1$
        }
        sb.append(fraction, 0, run);
        break;
      case 'N':
        // Minutes of the day: 12:30 gives 0750.
        sb.append(pad(need(f._hour, "hour") * 60 + need(f._minute, "minute"), 4)); //$NON-NLS-1$ //$NON-NLS-2$
        break;
      }
      i += run;
    }
    // The timestamp keeps the whole fraction, after the seconds.
    if (dataFormat == DF_TIMESTAMP && f._fraction != null)
    {
      sb.append('.').append(f._fraction);
    }
    return sb.toString();
  }

  protected static boolean isField(char c)
  {
    // Z is handled before this test. Every other character is a literal.
    return "CYMADJhmsfN".indexOf(c) >= 0; //$NON-NLS-1$
  }

  protected static int runLength(String format, int i)
  {
    // Counts the equal characters from i: 2 for the CC of CCYYMMDD.
    char c = format.charAt(i);
    int j = i;
    while (j < format.length() && format.charAt(j) == c)
    {
      j++;
    }
    return j - i;
  }

  protected static int digits(String value, int pos, int count)
  {
    // Exactly count ASCII digits with no sign. The widths used are at most four, so the result
    // fits an int.
    if (pos + count > value.length())
    {
      throw new IllegalArgumentException("too short"); //$NON-NLS-1$
    }
    int n = 0;
    for (int i = pos; i < pos + count; i++)
    {
      char c = value.charAt(i);
      if (c < '0' || c > '9')
      {
        throw new IllegalArgumentException("digit expected at " + (i + 1)); //$NON-NLS-1$
      }
      n = n * 10 + (c - '0');
    }
    return n;
  }

  protected static int monthFromAbbreviation(String value, int pos)
  {
    if (pos + 3 > value.length())
    {
      throw new IllegalArgumentException("too short"); //$NON-NLS-1$
    }
    String abbreviation = value.substring(pos, pos + 3);
    for (int m = 0; m < MONTH_ABBREVIATIONS.length; m++)
    {
      // Case is ignored, so "jan" is read as well.
      if (MONTH_ABBREVIATIONS[m].equalsIgnoreCase(abbreviation))
      {
        return m + 1;
      }
    }
    throw new IllegalArgumentException("month abbreviation expected at " + (pos + 1)); //$NON-NLS-1$
  }

  protected static int intOrNone(String s)
  {
    return s == null ? -1 : Integer.parseInt(s);
  }

  protected static int need(int field, String name)
  {
    if (field == -1)
    {
      throw new IllegalArgumentException("the value has no " + name); //$NON-NLS-1$
    }
    return field;
  }

  protected static String pad(int n, int width)
  {
    String s = Integer.toString(n);
    StringBuilder sb = new StringBuilder();
    // Only pads. A wider number is written whole: pad(12345, 4) gives 12345.
    for (int i = s.length(); i < width; i++)
    {
      sb.append('0');
    }
    return sb.append(s).toString();
  }

  protected static boolean isFullDate(Fields f)
  {
    return f._year != -1 && f._month != -1 && f._day != -1;
  }

  protected static boolean isLeapYear(int year)
  {
    // The Gregorian rule: 1900 is not a leap year, but 2000 is.
    return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
  }

  protected static int daysInMonth(int year, int month)
  {
    switch (month)
    {
    case 2:
      // Without a year, February may have 29 days, so --02-29 passes check.
      return year == -1 || isLeapYear(year) ? 29 : 28;
    case 4:
    case 6:
    case 9:
    case 11:
      return 30;
    default:
      return 31;
    }
  }

  protected static int dayOfYear(int year, int month, int day)
  {
    int doy = day;
    for (int m = 1; m < month; m++)
    {
      doy += daysInMonth(year, m);
    }
    return doy;
  }

  protected static void setFromDayOfYear(Fields f)
  {
    int days = isLeapYear(f._year) ? 366 : 365;
    if (f._dayOfYear < 1 || f._dayOfYear > days)
    {
      throw new IllegalArgumentException("day of year out of range"); //$NON-NLS-1$
    }
    int rest = f._dayOfYear;
    int month = 1;
    // Whole months are taken off until the rest fits: day 60 leaves 29 in February of a leap year.
    while (rest > daysInMonth(f._year, month))
    {
      rest -= daysInMonth(f._year, month);
      month++;
    }
    f._month = month;
    f._day = rest;
  }

  protected static void check(Fields f)
  {
    if (f._month != -1 && (f._month < 1 || f._month > 12))
    {
      throw new IllegalArgumentException("month out of range"); //$NON-NLS-1$
    }
    if (f._day != -1
      && (f._day < 1 || f._day > daysInMonth(f._year, f._month == -1 ? 1 : f._month)))
    {
      throw new IllegalArgumentException("day out of range"); //$NON-NLS-1$
    }
    // Minutes and seconds are checked only with an hour, and a missing second (-1) passes. Hours
    // run from 0 to 23, so 24:00:00 is rejected.
    if (f._hour != -1 && (f._hour > 23 || f._minute > 59 || f._second > 59))
    {
      throw new IllegalArgumentException("time out of range"); //$NON-NLS-1$
    }
  }
}
