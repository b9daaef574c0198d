/*
 * Builds pictures from their strings alone, with null as the second argument, and checks what each
 * one sets: numeric or not, sign, digit and decimal counts, and character size.
 */
package com.valtano.transform.rep.delimited;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * What a COBOL PICTURE gives the field made for it: numeric or characters, digits, decimals, sign
 * and size.
 */
public class CobolStructReaderPictureTest
{
    @Test
    public void signedNumberWithImpliedDecimals()
    {
        CobolStructReader.Picture pic = new CobolStructReader.Picture("S9(5)V99", null);
        assertTrue(pic._numeric);
        assertTrue(pic._signed);
        // 9(5) gives five digits and V99 two more, so 7 digits in all, 2 of them decimals.
        assertEquals(7, pic._digits);
        assertEquals(2, pic._decimals);
    }

    @Test
    public void editedNumberIsCharacters()
    {
        CobolStructReader.Picture pic = new CobolStructReader.Picture("Z,ZZ9.99", null);
        assertFalse(pic._numeric);
        // Each of the 8 characters of the edited picture counts toward the size.
        assertEquals(8, pic._size);
        assertEquals(10, new CobolStructReader.Picture("X(10)", null)._size);
    }
}
