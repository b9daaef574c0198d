package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class StringUtilsTest
{
    @Test
    public void substringsMatchWithoutRegardToCase()
    {
        assertEquals("2017-10-09T00:00:00Z", StringUtils.substringBetweenCaseInsensitive(
            "IsoDate(\"2017-10-09T00:00:00Z\")", "ISODATE(\"", "\")"));
        assertNull(StringUtils.substringBetweenCaseInsensitive("ISODATE(\"x", "ISODATE(\"", "\")"));
        assertEquals("(\"12\")", StringUtils.substringAfterCaseInsensitive("numberlong(\"12\")",
            "NumberLong"));
        assertNull(StringUtils.substringAfterCaseInsensitive("12", "NumberLong"));
    }

    @Test
    public void blankOrIgnorableCoversControlCharacters()
    {
        assertTrue(StringUtils.isBlankOrIgnorable(" \u0000\t"));
        assertFalse(StringUtils.isBlankOrIgnorable(" 0 "));
    }

    @Test
    public void copyIsANewString()
    {
        String s = "abc";
        assertNotSame(s, StringUtils.copy(s));
        assertEquals(s, StringUtils.copy(s));
        assertNull(StringUtils.copy(null));
    }

    @Test
    public void missingValueShowsNone()
    {
        assertEquals("<none>", StringUtils.defaultStringNone(null));
        assertEquals("t1", StringUtils.defaultStringNone("t1"));
    }
}
