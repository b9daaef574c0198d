/*
 * Holds one column's name, java.sql.Types code, type name, size, scale and nullability as an
 * immutable value. Every field is final and set only in the constructor, so an instance can be
 * shared or serialized with the rest of the metamodel without copying.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;

/**
 * A physical table column as reported by the database (JDBC DatabaseMetaData).
 */
public class MetaTableColumnInfo extends MetaElement implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final int sqlType;
    private final String typeName;
    private final int size;
    private final int scale;
    private final boolean nullable;

    public MetaTableColumnInfo(String name, int sqlType, String typeName, int size, int scale, boolean nullable) {
        this.name = name;
        this.sqlType = sqlType;
        this.typeName = typeName;
        this.size = size;
        this.scale = scale;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    /** java.sql.Types code */
    public int getSqlType() {
        return sqlType;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getSize() {
        return size;
    }

    public int getScale() {
        return scale;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        // Only the name and the type name are shown, so two columns that differ only in size,
        // scale or nullability print alike.
        return name + " " + typeName;
    }
}
