package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.runtime.util.StringLibrary;

/**
 * An attribute of a database object type: its name, the runtime type it maps to and its length
 * (0 when the type has none).
 */
public class MetaOracleTypeAttribute extends MetaElement implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String javaTypeName;
    private final Integer length;

    public MetaOracleTypeAttribute(String name, String javaTypeName, Integer length) {
        this.name = name;
        this.javaTypeName = javaTypeName;
        this.length = length;
    }

    public String getName() {
        return name;
    }

    /**
     * The attribute name as a Java identifier ('#' replaced the same way as for type names).
     */
    public String getJavaName() {
        // Computed from name on every call; getName still returns the name unchanged.
        return StringLibrary.replacePoundForBacksSignString(name);
    }

    public String getJavaTypeName() {
        return javaTypeName;
    }

    public Integer getLength() {
        // A null length is reported as 0, so callers never see null here, though the constructor
        // accepts it.
        return length == null ? Integer.valueOf(0) : length;
    }

    @Override
    public String toString() {
        return name + " " + javaTypeName;
    }
}
