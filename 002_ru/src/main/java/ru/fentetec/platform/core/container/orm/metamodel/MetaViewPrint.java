/*
 * A print pattern of a view is identified by its view and short name together; name does not take
 * part in identity. Two objects with the same view and short name but different names are
 * therefore equal.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

/**
 * Шаблон печати представления, kept in MetaView.getPrintPatterns under its short name. Identity
 * is the view and the short name.
 */
public class MetaViewPrint extends CoreObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Представление-владелец */
    private MetaView view;
    /** Короткое имя шаблона */
    private String shortName;
    /** Наименование шаблона */
    private String name;

    /**
     * Leaving name out of equality lets a pattern be renamed without changing its identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetaViewPrint) {
            MetaViewPrint other = (MetaViewPrint) obj;
            return CoreObjectUtils.compositeEquals(view, shortName, other.view, other.shortName);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal patterns hash alike.
        return CoreObjectUtils.compositeHashCode(view, shortName);
    }

    /**
     * view and shortName feed hashCode, so changing either while the object is in a hash set or is
     * a map key leaves it in the wrong bucket.
     */
    public MetaView getView() {
        return view;
    }

    public void setView(MetaView view) {
        this.view = view;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
