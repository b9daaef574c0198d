package ru.fentetec.platform.securityadmin.utils;

/**
 * Row window of one page for the paged listings, whose queries keep the rows with
 * "row_number >= from and row_number < to" (row_number counts from 1). Pages count from 1. Without
 * a page or a positive page size every row is in the window: from 1 to Integer.MAX_VALUE, the
 * same bounds the unpaged listings use.
 */
public final class RowPerPageLimits {

    private RowPerPageLimits() {
    }

    /**
     * First row of the page (inclusive). A page below 1 counts as page 1.
     */
    public static Integer from(Integer page, Integer size) {
        if (!paged(page, size)) {
            return 1;
        }
        // Computed in long so that page times size cannot overflow int, then capped at
        // Integer.MAX_VALUE. For example, page 3 with size 20 gives (3 - 1) * 20 + 1 = 41.
        return clamp((long) (Math.max(page, 1) - 1) * size + 1);
    }

    /**
     * Row after the last row of the page (exclusive).
     */
    public static Integer to(Integer page, Integer size) {
        if (!paged(page, size)) {
            return Integer.MAX_VALUE;
        }
        // For example, page 3 with size 20 gives 3 * 20 + 1 = 61, so the page holds rows 41 to 60.
        return clamp((long) Math.max(page, 1) * size + 1);
    }

    private static boolean paged(Integer page, Integer size) {
        // A size of 0 or below means unpaged, not an empty page.
        return page != null && size != null && size > 0;
    }

    private static int clamp(long row) {
        return (int) Math.min(row, Integer.MAX_VALUE);
    }
}
