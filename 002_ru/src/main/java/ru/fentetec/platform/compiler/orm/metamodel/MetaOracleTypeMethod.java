package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;

/**
 * A method declared on a database object type; only its name is used (no code is generated for it).
 */
public class MetaOracleTypeMethod extends MetaElement implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    /**
     * The name is stored as given with no null check, so getName and toString may return null.
     */
    public MetaOracleTypeMethod(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
