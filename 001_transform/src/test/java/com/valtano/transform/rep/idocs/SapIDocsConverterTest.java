/*
 * Checks the NUMC, DATS, TIMS and CHAR conversions both ways, from XML value to fixed-width record
 * text and back. Each test reads getLastError on the same converter right after a call to see
 * which error, if any, that call gave.
 */
package com.valtano.transform.rep.idocs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The field conversions between the XML values of a map and the fixed-width IDoc record, and the
 * errors the reader and writer report from them.
 */
public class SapIDocsConverterTest
{
    @Test
    public void numcIsZeroPaddedAndTooManyDigitsIsAnError()
    {
        SapIDocsConverter c = new SapIDocsConverter();
        assertEquals("000042", c.toNUMC("42", 6));
        assertEquals(SapIDocsConverter.NO_ERROR, c.getLastError());
        assertEquals("42", c.fromNUMC("000042"));

        // Seven digits for a width of six gives ERROR_TOO_LONG.
        c.toNUMC("1234567", 6);
        assertEquals(SapIDocsConverter.ERROR_TOO_LONG, c.getLastError());
        // A non-digit gives blanks over the full width of six, with ERROR_NUMBER.
        assertEquals("      ", c.toNUMC("4x", 6));
        assertEquals(SapIDocsConverter.ERROR_NUMBER, c.getLastError());
    }

    @Test
    public void datesAndTimesTurnBetweenXmlAndRecordForm()
    {
        SapIDocsConverter c = new SapIDocsConverter();
        assertEquals("20240131", c.toDATS("2024-01-31", 8));
        assertEquals("2024-01-31", c.fromDATS("20240131"));
        // A date of all zeros reads back as empty text.
        assertEquals("", c.fromDATS("00000000"));
        assertEquals("13:05:09", c.fromTIMS(c.toTIMS("13:05:09", 6)));

        // A date written as 31.01.2024 instead of 2024-01-31 gives ERROR_FORMAT.
        c.toDATS("31.01.2024", 8);
        assertEquals(SapIDocsConverter.ERROR_FORMAT, c.getLastError());
    }

    @Test
    public void charIsPaddedAndCut()
    {
        SapIDocsConverter c = new SapIDocsConverter();
        assertEquals("AB  ", c.toCHAR("AB", 4));
        // Five characters are cut to the width of four, and the cut is still reported as
        // ERROR_TOO_LONG.
        assertEquals("ABCD", c.toCHAR("ABCDE", 4));
        assertEquals(SapIDocsConverter.ERROR_TOO_LONG, c.getLastError());
        assertEquals("AB", c.fromCHAR("AB  "));
    }
}
