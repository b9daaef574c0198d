package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

public class UtilTest
{
    @Test
    public void impossibleThrowsWithCause()
    {
        IOException cause = new IOException("disk");
        ImpossibleException ex = assertThrows(ImpossibleException.class,
            () -> Util.impossible("state", cause));
        assertSame(cause, ex.getCause());
        assertTrue(ex.getMessage().contains("state"));
    }

    @Test
    public void binaryIntegersRoundTripInBothByteOrders()
    {
        char[] ch = new char[4];
        Util.toCharBig(0x01020304L, 4, ch, 0);
        assertEquals(1, ch[0]);
        assertEquals(4, ch[3]);
        assertEquals(0x01020304L, Util.fromCharBig(4, ch, 0));

        Util.toCharLittle(0xA1B2L, 2, ch, 1);
        assertEquals(0xB2, ch[1]);
        assertEquals(0xA1, ch[2]);
        // No sign extension: the top bit stays a value bit
        assertEquals(0xA1B2L, Util.fromCharLittle(2, ch, 1));
    }

    @Test
    public void unescapeNewlineLeavesOtherEscapes()
    {
        assertEquals("a\r\nb\tc\\x41", Util.unescapeNewline("a\\r\\nb\\tc\\x41"));
        assertEquals("a\r\nb\tcA|\u00e9\\", Util.unescape("a\\r\\nb\\tc\\x41\\|\\u00e9\\\\"));
    }

    @Test
    public void csvFieldsAreQuotedOnlyWhenNeeded()
    {
        assertEquals("plain", Util.escapeForCsv("plain"));
        assertEquals("\"a,b\"", Util.escapeForCsv("a,b"));
        assertEquals("\"say \"\"hi\"\"\"", Util.escapeForCsv("say \"hi\""));
    }

    @Test
    public void escapeForPrintShowsControlCharacters()
    {
        assertEquals("a\\r\\n\\u0001", Util.escapeForPrint("a\r\n\u0001"));
    }

    @Test
    public void ebcdicIsDetectedFromTheEncoding()
    {
        assertTrue(Util.isEbcdic("Cp037"));
        assertFalse(Util.isEbcdic("UTF-8"));
        assertFalse(Util.isEbcdic("no-such-encoding"));
    }

    @Test
    public void encodingDefaultsWhenMissing()
    {
        assertEquals(Util.getDefaultEncoding(), Util.getEncodingOrDefault(""));
        assertEquals("Cp037", Util.getEncodingOrDefault("Cp037"));
    }

    @Test
    public void propertiesAreSubstitutedAndUnknownOnesKept()
    {
        System.setProperty("util.test.dir", "/data");
        assertEquals("/data/x ${util.test.none}",
            Util.substituteProperties("${util.test.dir}/x ${util.test.none}"));
    }

    @Test
    public void defaultValuesAreRecognised()
    {
        assertTrue(Util.isDefault(Boolean.FALSE));
        assertTrue(Util.isDefault(Integer.valueOf(0)));
        assertFalse(Util.isDefault(Integer.valueOf(3)));
        assertFalse(Util.isDefault(""));
    }

    @Test
    public void valuesConvertFromStringsToTheSetterType()
    {
        assertEquals(Integer.valueOf(12), Util.valueFromString(int.class, " 12"));
        assertEquals(Boolean.TRUE, Util.valueFromString(Boolean.class, "true"));
        assertThrows(NumberFormatException.class, () -> Util.valueFromString(long.class, "x"));
        assertThrows(IllegalArgumentException.class,
            () -> Util.valueFromString(java.util.Date.class, "x"));
    }

    @Test
    public void lineNumbersArePadded()
    {
        String text = "a\nb\nc\nd\ne\nf\ng\nh\ni\nj";
        String numbered = Util.lineNumberString(text);
        assertTrue(numbered.startsWith(" 1: a\n"));
        assertTrue(numbered.endsWith("10: j\n"));
    }
}
