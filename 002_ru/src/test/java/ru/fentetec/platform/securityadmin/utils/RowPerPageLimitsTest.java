package ru.fentetec.platform.securityadmin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RowPerPageLimitsTest {

    @Test
    void pageGivesAHalfOpenWindowOfRowNumbers() {
        // Page 3 of 20 rows: row_number >= 41 and row_number < 61.
        assertEquals(41, RowPerPageLimits.from(3, 20));
        // The upper bound is exclusive: 41 + 20 = 61.
        assertEquals(61, RowPerPageLimits.to(3, 20));
        // a window beyond the last row number is cut at Integer.MAX_VALUE
        assertEquals(Integer.MAX_VALUE, RowPerPageLimits.to(Integer.MAX_VALUE, 1000));
    }

    @Test
    void withoutPagingEveryRowIsInTheWindow() {
        assertEquals(1, RowPerPageLimits.from(null, 20));
        // A null page starts at row 1; zero rows per page opens the window to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, RowPerPageLimits.to(2, 0));
    }
}
