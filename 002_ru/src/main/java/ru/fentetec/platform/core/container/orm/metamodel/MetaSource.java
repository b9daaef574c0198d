package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

/**
 * One line of a method's source text in one section (MetamodelDataAccess.getMethodSources).
 * Identity is the method, the section and the line number, so two lines with the same text stay
 * distinct.
 */
public class MetaSource extends CoreObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Идентификатор метода */
    private String name;
    /** Секция исходного текста */
    private String type;
    /** Номер строки */
    private Integer line;
    /** Текст строки */
    private String text;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetaSource) {
            MetaSource other = (MetaSource) obj;
            // The text takes no part in equality, so a line with the same method, section and
            // number but changed text equals the old one.
            return CoreObjectUtils.compositeEquals(name, type, line, other.name, other.type, other.line);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares; keep the two in step when adding a
        // field.
        return java.util.Objects.hash(name, type, line);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getLine() {
        return line;
    }

    public void setLine(Integer line) {
        // Changing the line number after the object is in a hash-based collection changes its
        // hash.
        this.line = line;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
