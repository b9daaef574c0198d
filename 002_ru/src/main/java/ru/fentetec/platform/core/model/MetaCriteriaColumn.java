/*
 * Bean pairing a column name with its display position. The position is a boxed Integer, so it
 * stays null until set and must be checked before unboxing.
 */
package ru.fentetec.platform.core.model;

/**
 * Visible column of a criterion in its display position.
 */
public class MetaCriteriaColumn implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private Integer position;
    private String name;

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
