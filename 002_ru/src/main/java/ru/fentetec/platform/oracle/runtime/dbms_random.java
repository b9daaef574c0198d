package ru.fentetec.platform.oracle.runtime;

/**
 * Пакет работы с псевдослучайными числами
 */
public class dbms_random extends ru.fentetec.platform.business.runtime.oracle.dbms_random {

    private static final long serialVersionUID = -1394101179551619607L;
}
