/*
 * Describes a database object type: its name, kind code, lists of attributes and methods with
 * separate counts, and, for a collection, its element type. The element type can be set either as
 * an object or by name only. The two setColElementType overloads keep the name string in step with
 * the object, so getElementTypeString still answers when only a name is known.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.fentetec.platform.core.runtime.util.StringLibrary;

public class MetaOracleType extends MetaElement implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String javaName;
    private String code;
    /**
     * Both counts are set independently and are never derived from the sizes of the lists below.
     */
    private int attributeCount = 0;
    private int methodCount = 0;
    private MetaOracleType colElementType;
    private String colElementTypeString;

    private List<MetaOracleTypeAttribute> attributes = new ArrayList<MetaOracleTypeAttribute>();
    private List<MetaOracleTypeMethod> methods = new ArrayList<MetaOracleTypeMethod>();

    /**
     * Returns true if Oracle type represents a collection
     */
    public boolean isCollection() {
        // Calling equals on the constant means a null code gives false instead of throwing.
        return "COLLECTION".equals(getCode());
    }

    @Override
    public String toString() {
        return "OraType: " + name;
    }

    public String getName() {
        return name;
    }

    public String getJavaName() {
        // Recomputed from name on every call through replacePoundForBacksSignString rather than
        // stored.
        return StringLibrary.replacePoundForBacksSignString(getName());
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getAttributeCount() {
        return attributeCount;
    }

    public void setAttributeCount(int attributeCount) {
        this.attributeCount = attributeCount;
    }

    public int getMethodCount() {
        return methodCount;
    }

    public void setMethodCount(int methodCount) {
        this.methodCount = methodCount;
    }

    public List<MetaOracleTypeAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<MetaOracleTypeAttribute> attributes) {
        this.attributes = attributes;
    }

    public List<MetaOracleTypeMethod> getMethods() {
        return methods;
    }

    public void setMethods(List<MetaOracleTypeMethod> methods) {
        this.methods = methods;
    }

    public MetaOracleType getElementType() {
        return colElementType;
    }

    /**
     * A non-null type also records its name as the string form. Passing null clears the object but
     * leaves the previous name string in place.
     */
    public void setColElementType(MetaOracleType ct) {
        colElementType = ct;
        if (colElementType != null) {
            colElementTypeString = colElementType.getName();
        }
    }

    public String getElementTypeString() {
        return colElementTypeString;
    }

    /**
     * Sets the name and drops the stored object if its name differs. For example, with object
     * "T_A" stored, passing "T_B" sets the object to null, while passing "T_A" keeps it.
     */
    public void setColElementType(String s) {
        colElementTypeString = s;
        if (colElementType != null && !colElementType.getName().equals(s)) {
            colElementType = null;
        }
    }
}
