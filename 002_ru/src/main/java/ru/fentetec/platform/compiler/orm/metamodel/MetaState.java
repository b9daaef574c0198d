/*
 * Describes one state of a class as four strings: id, owning class id, name and the short name of
 * a validate method. Instances are filled by setters or copied with the copy constructor, and
 * toString labels them by id and name.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;

public class MetaState extends MetaElement implements Serializable {
    private static final long serialVersionUID = 1L;
    private String classId;
    private String id;
    private String name;
    /**
     * Holds a method short name rather than the method itself; resolving it to a method happens
     * outside this class.
     */
    private String validateMethodSN;


    public MetaState() {
        super();
    }

    /**
     * Copies all four fields; since strings are immutable, the copy can be changed without
     * touching the source.
     */
    public MetaState(MetaState state) {
        super();

        this.id = state.id;
        this.classId = state.classId;
        this.name = state.name;
        this.validateMethodSN = state.validateMethodSN;
    }

    public void setClassId(String val) {
        this.classId = val;
    }

    public String getClassId() {
        return classId;
    }

    public void setId(String val) {
        this.id = val;
    }

    public String getId() {
        return id;
    }

    public void setName(String val) {
        this.name = val;
    }

    public String getName() {
        return name;
    }

    public void setValidateMethodSN(String val) {
        this.validateMethodSN = val;
    }

    public String getValidateMethodSN() {
        return validateMethodSN;
    }

    /**
     * Builds "[id] name" and drops empty or null parts: id "2" with name "Closed" gives "[2]
     * Closed".
     */
    public String toString() {
        String res = "";
        if (id != null && id.length() > 0) {
            res += "[" + id + "]";
        }
        if (name != null && name.length() > 0) {
            res += (res.length() > 0 ? " " : "") + name;
        }
        return res;
    }

}
