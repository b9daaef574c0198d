/*
 * Holds the replacement text of one print macro for one print driver. Identity is the (macro,
 * driver) pair, so a hash-based set holds at most one value per pair. The text itself is excluded,
 * so two entries for the same pair with different text are equal.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

public class MetaPrintMacroValue extends CoreObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Родительский макрос
     */
    private MetaPrintMacro ownerPrintMacro;
    /**
     * Родительский драйвер
     */
    private MetaPrintDriver ownerPrintDriver;
    /**
     * Текст замены макроса
     */
    private String value;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetaPrintMacroValue) {
            MetaPrintMacroValue other = (MetaPrintMacroValue)obj;
            return CoreObjectUtils.compositeEquals(ownerPrintMacro, ownerPrintDriver, other.ownerPrintMacro, other.ownerPrintDriver);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Same pair and order as equals. Changing the macro or driver of an entry already placed
        // in a hash-based collection changes its hash.
        return CoreObjectUtils.compositeHashCode(ownerPrintMacro, ownerPrintDriver);
    }

    public void setOwnerPrintMacro(MetaPrintMacro ownerPrintMacro) {
        this.ownerPrintMacro = ownerPrintMacro;
    }

    public MetaPrintMacro getOwnerPrintMacro() {
        return ownerPrintMacro;
    }

    public void setOwnerPrintDriver(MetaPrintDriver ownerPrintDriver) {
        this.ownerPrintDriver = ownerPrintDriver;
    }

    public MetaPrintDriver getOwnerPrintDriver() {
        return ownerPrintDriver;
    }

    /**
     * The text does not take part in equals or hashCode, so it can be changed while the entry sits
     * in a set.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
