/*
 * Describes a view of a class: its id, owning class id, name and short name, flags, definition
 * text, properties, a hierarchy attribute name, and a map of its columns keyed by string. The
 * columns live in an AdvancedHashMap that getCols returns directly and setCols replaces. toString
 * labels the view by id, short name and name.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.runtime.util.AdvancedHashMap;

public class MetaView extends MetaElement implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String classId;
    private String name;
    private String shortName;
    private String flags;
    private String def;
    private String properties;
    private String hierarchyAttr;
    /**
     * Each new instance gets its own empty map, including instances made by the copy constructor.
     */
    private AdvancedHashMap<String, MetaViewColumn> cols = new AdvancedHashMap<String, MetaViewColumn>();

    public MetaView() {
        super();
    }

    /**
     * Copies the eight string fields only. cols keeps the empty map from the field initializer, so
     * a copy has no columns until they are added or setCols is called.
     */
    public MetaView(MetaView view) {
        super();

        this.id = view.id;
        this.classId = view.classId;
        this.name = view.name;
        this.shortName = view.shortName;
        this.flags = view.flags;
        this.def = view.def;
        this.properties = view.properties;
        this.hierarchyAttr = view.hierarchyAttr;

    }

    public void setProperties(String val) {
        this.properties = val;
    }

    public String getProperties() {
        return properties;
    }

    public void setDef(String val) {
        this.def = val;
    }

    public String getDef() {
        return def;
    }

    public void setFlags(String val) {
        this.flags = val;
    }

    public String getFlags() {
        return flags;
    }

    public void setShortName(String val) {
        this.shortName = val;
    }

    public String getShortName() {
        return shortName;
    }

    public void setName(String val) {
        this.name = val;
    }

    public String getName() {
        return name;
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

    /**
     * Replaces the map; later changes to the previous map are not seen through this view.
     */
    public void setCols(AdvancedHashMap<String, MetaViewColumn> cols) {
        this.cols = cols;
    }

    public AdvancedHashMap<String, MetaViewColumn> getCols() {
        return cols;
    }

    /**
     * Joins up to three parts with single spaces and skips null or empty ones: id "5", short name
     * "V" and name "All" give "[5] V All", while a name alone gives "All".
     */
    public String toString() {
        String res = "";
        if (id != null && id.length() > 0) {
            res += "[" + id + "]";
        }
        if (shortName != null && shortName.length() > 0) {
            res += (res.length() > 0 ? " " : "") + shortName;
        }
        if (name != null && name.length() > 0) {
            res += (res.length() > 0 ? " " : "") + name;
        }
        return res;
    }

    /**
     * Stores only the attribute's name as text; nothing checks it against the view's columns.
     */
    public void setHierarchyAttr(String val) {
        this.hierarchyAttr = val;
    }

    public String getHierarchyAttr() {
        return hierarchyAttr;
    }

}
