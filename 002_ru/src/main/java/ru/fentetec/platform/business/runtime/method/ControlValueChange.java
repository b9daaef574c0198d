/*
 * Holds one control's value with a changed flag that setValue recomputes against the previous
 * value. Two values are compared by the string form that MethodUtils produces for them.
 */
package ru.fentetec.platform.business.runtime.method;

import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;

public class ControlValueChange extends ControlChange implements Comparable<ControlValueChange> {
    private Object value = null;
    private String strValue = null; // value в строковом представлении
    private boolean converted = false; // признак преобразованности объекта value в строку

    public ControlValueChange(final MetaMethodControl control) {
        super(control);
        this.setValue(null);
    }

    public ControlValueChange(final MetaMethodControl control, final Object value) {
        super(control);
        this.setValue(value);
    }

    /**
     * The flag is set only when old and new differ in null-ness or in toString; for example, old
     * Integer 5 and new String "5" leave changed false. The field is overwritten after the
     * comparison because the comparison needs the old value.
     */
    public void setValue(final Object value) {
        if ((value == null) && (this.value == null)) this.setChanged(false);
        else if ((value != null) && (this.value == null)) this.setChanged(true);
        else if ((value == null) && (this.value != null)) this.setChanged(true);
        else if (!value.toString().equals(this.value.toString())) this.setChanged(true);
        else this.setChanged(false);
        this.value = value;
        this.converted = false;
    }

    public Object getValue() {
        return this.value;
    }

    /**
     * A null string from MethodUtils is returned as "", so a null value and a value that converts
     * to "" compare as equal.
     */
    public String getValueToString() {
        if (!this.converted)
            this.strValue = MethodUtils.valueToString(MethodUtils.getValueFromObject(this.value));
        return this.strValue == null ? "" : this.strValue;
    }

    // Метод сравнения двух значений controlControlChanges
    @Override
    public int compareTo(final ControlValueChange newValue) {
        // Returns 0 for equal string forms and 1 otherwise, including for null, so it tells
        // equality and not order.
        if ((newValue == null) || !this.getValueToString().equals(newValue.getValueToString())) return 1;
        return 0;
    }

    @Override
    public String toString() {
        return "ControlValueChange: " + "ControlId=["
                + ((this.getControl() != null) ? this.getControl().getId() : "") + "], " + "value=["
                + this.getValueToString() + "]";
    }
}
