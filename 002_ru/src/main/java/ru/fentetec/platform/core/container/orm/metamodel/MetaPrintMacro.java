package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * Макрос печати: a named placeholder in print patterns, replaced by the text its
 * MetaPrintMacroValue gives for the print driver in use. Identity is the id.
 */
public class MetaPrintMacro extends StandardCoreObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Идентификатор макроса */
    private String id;
    /** Наименование макроса */
    private String name;

    /**
     * The macro holds no replacement text of its own. The text depends on the driver and lives in
     * MetaPrintMacroValue.
     */
    @Override
    @ToString
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The name shows in toString but takes no part in identity.
     */
    @ToString
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
