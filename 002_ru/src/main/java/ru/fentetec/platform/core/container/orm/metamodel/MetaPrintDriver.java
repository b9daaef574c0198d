package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * Драйвер печати. Each driver gives every print macro its own replacement text
 * (MetaPrintMacroValue). Identity is the id.
 */
public class MetaPrintDriver extends StandardCoreObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Идентификатор драйвера */
    private String id;
    /** Наименование драйвера */
    private String name;

    /**
     * The id is a String. The driver's macro texts are linked to it through MetaPrintMacroValue
     * and are not held here.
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
