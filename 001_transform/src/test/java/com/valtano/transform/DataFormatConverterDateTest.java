/*
 * Runs DataFormatConverterDate.convert in both directions with numeric data type and format codes,
 * reading each result from the converter's output buffer up to the returned length. A negative
 * length means the value was not converted, and the tests treat that as null. One test drives
 * DataFormatConverterBinary through a proxy context that answers every call with null. The last
 * test checks TypeConverter turning a double and a float into decimals.
 */
package com.valtano.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.runtime.MapExecutionContextInternal;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

public class DataFormatConverterDateTest
{
    /**
     * One converter is reused for every call, so its output buffer is overwritten each time and
     * each result must be copied out at once.
     */
    private final DataFormatConverterDate _conv = new DataFormatConverterDate(null);

    private String in(String value, int dataType, int dataFormat)
    {
        return run(true, value, dataType, dataFormat);
    }

    private String out(String value, int dataType, int dataFormat)
    {
        return run(false, value, dataType, dataFormat);
    }

    private String run(boolean input, String value, int dataType, int dataFormat)
    {
        char[] ch = value.toCharArray();
        int len = _conv.convert(input, ch, 0, ch.length, -1, -1, dataType, dataFormat, "e", null,
            null);
        // A negative length maps to null. Otherwise a new String copies the characters before the
        // buffer is reused.
        return len < 0 ? null : new String(_conv.getOutputBuffer(), 0, len);
    }

    @Test
    public void dateFormatsReadToStandardDate()
    {
        assertEquals("2024-02-29", in("20240229", 31, 301));
        assertEquals("2024-02-29", in("29022024", 31, 305));
    }

    @Test
    public void twoDigitYearsPivotAtFifty()
    {
        // Two-digit years split at 50: "49" gives 2049 and "50" gives 1950.
        assertEquals("2049-12-31", in("491231", 31, 302));
        assertEquals("1950-01-01", in("500101", 31, 302));
    }

    @Test
    public void dayOfYearBecomesMonthAndDay()
    {
        // Day 60 is March 1 in 2023, which has no February 29, and February 29 in 2024. That is
        // why the output is "24060".
        assertEquals("2023-03-01", in("23060", 31, 337));
        assertEquals("24060", out("2024-02-29", 31, 337));
    }

    @Test
    public void partialDatesGivePartialStandardForms()
    {
        assertEquals("2024-07", in("0724", 31, 342));
        assertEquals("--12-25", in("1225", 31, 346));
    }

    @Test
    public void monthAbbreviations()
    {
        assertEquals("2024-01", in("jan2024", 31, 343));
        assertEquals("24MAR15", out("2024-03-15", 31, 334));
        // An abbreviation that names no month is rejected.
        assertEquals(null, in("XYZ2024", 31, 343));
    }

    @Test
    public void dateFormatOnDateTimeAddsMidnight()
    {
        assertEquals("2024-01-05T00:00:00", in("20240105", 30, 301));
    }

    @Test
    public void dateTimeWithZoneRoundTrips()
    {
        // The offset -0500 comes back as -05:00, and an input of Z goes out as +0000.
        assertEquals("2024-01-05T13:45:00-05:00", in("202401051345-0500", 30, 605));
        assertEquals("202401051345+0000", out("2024-01-05T13:45:00Z", 30, 605));
    }

    @Test
    public void timeFormats()
    {
        assertEquals("13:45:07.25", in("13450725", 32, 402));
        assertEquals("08:05:09", in("048509", 32, 404));
        assertEquals("1345", out("13:45:59", 32, 401));
    }

    @Test
    public void timestampKeepsFraction()
    {
        assertEquals("2024-01-05T13:45:00.123", in("2024-01-05 13:45:00.123", 30, 309));
        assertEquals("2024-01-05 13:45:00.5", out("2024-01-05T13:45:00.5", 30, 309));
    }

    @Test
    public void invalidValuesAreLeftAlone()
    {
        // These are rejected: February 29 in 2023, which is not a leap year, a date one digit
        // short, and a date given to a time format.
        assertEquals(null, in("20230229", 31, 301));
        assertEquals(null, in("2024013", 31, 301));
        assertEquals(null, out("2024-01-05", 32, 403));
    }

    @Test
    public void durationUnitsConvertToWholeNumbers()
    {
        assertEquals("P18M", in("3", 23, 703));
        // 21 days give 3, since 21 is 3 × 7. 20 days are not a whole number of that unit, so they
        // are rejected.
        assertEquals("3", out("P21D", 23, 709));
        assertEquals(null, out("P20D", 23, 709));
        assertEquals(null, out("P1M", 23, 710));
    }

    @Test
    public void binaryPackedBytesAndNullTerminatedText()
    {
        // The proxy returns null for every method of the context interface.
        DataFormatConverterBinary bin = new DataFormatConverterBinary((MapExecutionContextInternal)
            Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MapExecutionContextInternal.class }, (p, m, a) -> null));
        int len = bin.convert(true, new byte[] { 0x09, (byte)0x87, 0x6D }, 0, 3, -1, 22, 202, "e",
            null, true, false, false, 0);
        assertEquals("-9876", new String(bin.getOutputBuffer(), 0, len));
        // This first call puts "abcdef" in the buffer. The next, shorter result must still be just
        // "ab" plus a NUL, so the returned length covers none of the leftover characters.
        bin.convert(false, "abcdef".toCharArray(), 0, 6, -1, 2, 0, "e", null, true, false, false, 0);
        len = bin.convert(false, "ab".toCharArray(), 0, 2, -1, 2, 503, "e", null, true, false, false,
            0);
        assertEquals("ab\0", new String(bin.getOutputBuffer(), 0, len));
    }

    @Test
    public void noFormatOrIsoDurationIsNotConverted()
    {
        // Format 0 and the ISO duration form come back unconverted.
        assertEquals(null, in("20240105", 31, 0));
        assertEquals(null, in("P1Y2M", 23, 701));
    }

    @Test
    public void fractionalDoubleAndFloatKeepTheirFractionAsDecimal()
    {
        // The fraction of 2.75 is kept in the resulting BigDecimal.
        assertEquals(new BigDecimal("2.75"), TypeConverter.convert(21, 0, Double.valueOf(2.75), 22));
        assertEquals(new BigDecimal("0.5"), TypeConverter.convert(20, 0, Float.valueOf(0.5f), 22));
    }
}
