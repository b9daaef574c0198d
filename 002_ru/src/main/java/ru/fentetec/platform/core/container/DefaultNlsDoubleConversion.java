/*
 * Identity conversion: encode and decode return their argument unchanged, null included.
 */
package ru.fentetec.platform.core.container;

/**
 * Схема без перекодировки значений
 */
public class DefaultNlsDoubleConversion extends NlsDoubleConversion {

    @Override
    public String encode(String value) {
        return value;
    }

    @Override
    public String decode(String value) {
        return value;
    }

}
