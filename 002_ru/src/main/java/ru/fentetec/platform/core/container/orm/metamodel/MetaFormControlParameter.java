package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

/**
 * Named parameter of a form control, or of the form's main panel (MetaForm.getMainPanelParameters),
 * in the order of the owner's list.
 */
public class MetaFormControlParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Имя параметра */
    private String name;
    /** Значение параметра */
    private String value;

    /**
     * There is no equals or hashCode, so two parameters with the same name and value are still
     * different objects, and a list keeps both.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
