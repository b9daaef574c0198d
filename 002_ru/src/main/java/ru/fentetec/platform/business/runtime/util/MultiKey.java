package ru.fentetec.platform.business.runtime.util;

import ru.fentetec.platform.core.runtime.util.Pair;

/**
 * Составной ключ из двух целых (курсор, позиция переменной) для карт dbms_sql.
 */
public class MultiKey extends Pair<Integer, Integer> {

    private static final long serialVersionUID = 1L;

    /**
     * The ints are boxed to Integer for Pair.
     */
    public MultiKey(int first, int second) {
        super(first, second);
    }
}
