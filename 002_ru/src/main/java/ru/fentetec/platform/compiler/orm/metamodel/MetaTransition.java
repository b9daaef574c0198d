/*
 * Describes a transition of a class between two states, referenced by their ids, together with the
 * short names of a check method and a transition method, plus its own id, name and short name. All
 * fields are plain strings, and nothing here checks that the states or methods exist. Instances
 * come from setters or from the copy constructor, and toString labels them by id and name.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;

public class MetaTransition extends MetaElement implements Serializable {
    private static final long serialVersionUID = 1L;
    private String classId;
    private String id;
    private String name;
    /**
     * Nothing here requires the initial and final state ids to be set or to differ.
     */
    private String initialStateId;
    private String finalStateId;
    /**
     * Method short names, not method objects; both may be null.
     */
    private String checkMethodSN;
    private String transMethodSN;
    /**
     * Short name is stored separately and is not part of the toString label.
     */
    private String shortName;

    public MetaTransition() {
        super();
    }

    /**
     * Copies all eight fields by reference; since strings are immutable, later setter calls on
     * either object stay independent.
     */
    public MetaTransition(MetaTransition transition) {

        super();

        this.id = transition.id;
        this.classId = transition.classId;
        this.name = transition.name;
        this.initialStateId = transition.initialStateId;
        this.finalStateId = transition.finalStateId;
        this.checkMethodSN = transition.checkMethodSN;
        this.transMethodSN = transition.transMethodSN;
        this.shortName = transition.shortName;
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

    /**
     * Builds "[id] name" and skips empty or null parts: id "T1" with name "Close" gives "[T1]
     * Close".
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

    public void setInitialStateId(String val) {
        this.initialStateId = val;
    }

    public String getInitialStateId() {
        return initialStateId;
    }

    public void setFinalStateId(String val) {
        this.finalStateId = val;
    }

    public String getFinalStateId() {
        return finalStateId;
    }

    public void setShortName(String val) {
        this.shortName = val;
    }

    public String getShortName() {
        return shortName;
    }

    public void setCheckMethodSN(String val) {
        this.checkMethodSN = val;
    }

    public String getCheckMethodSN() {
        return checkMethodSN;
    }

    public void setTransMethodSN(String val) {
        this.transMethodSN = val;
    }

    public String getTransMethodSN() {
        return transMethodSN;
    }

}
