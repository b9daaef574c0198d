/*
 * Holds the stored description of one control bound to a method, with every value kept as a
 * string: identifiers, placement and size, caption, parent, tab order, free-form properties, and
 * links to a method, class and crit entry. An instance is filled field by field through the
 * no-argument constructor and the setters, or cloned from another instance with the copy
 * constructor. toString builds a short label from the id and caption. Nothing here parses or
 * checks a field, so values such as top, width or tabIndex stay exactly as the text that was set.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

public class MetaMethodControl extends MetaElement  {

    private String id;
    private String qualifier;
    private String control;
    /**
     * Placement and size are plain text; nothing converts them to numbers or checks that they are
     * present.
     */
    private String top;
    private String left;
    private String height;
    private String width;
    private String caption;
    private String parent;
    private String tabIndex;
    private String properties;
    private String position;
    private String validateName;
    private String methodCID;
    private String methodId;
    private String classId;
    private String tips;
    private String depend;
    /**
     * The three crit fields are independent strings, and nothing here keeps them consistent with
     * each other or with classId.
     */
    private String critId;
    private String critAlias;
    private String critClassId;

    public MetaMethodControl() {
        super();
    }

    /**
     * Copies each of the twenty-one fields declared here by reference. Strings are immutable, so
     * later setter calls on either object do not affect the other. The superclass part is not
     * copied; it comes from its own no-argument constructor.
     */
    public MetaMethodControl(MetaMethodControl mc) {
        super();

        this.id = mc.id;
        this.qualifier = mc.qualifier;
        this.control = mc.control;
        this.top = mc.top;
        this.left = mc.left;
        this.height = mc.height;
        this.width = mc.width;
        this.caption = mc.caption;
        this.parent = mc.parent;
        this.tabIndex = mc.tabIndex;
        this.properties = mc.properties;
        this.position = mc.position;
        this.validateName = mc.validateName;
        this.methodCID = mc.methodCID;
        this.methodId = mc.methodId;
        this.classId = mc.classId;
        this.tips = mc.tips;
        this.depend = mc.depend;
        this.critId = mc.critId;
        this.critAlias = mc.critAlias;
        this.critClassId = mc.critClassId;
    }

    /**
     * Builds "[id] caption", dropping either part when it is null or empty and adding the space
     * only when both parts are present. For example, id "7" with caption "OK" gives "[7] OK", a
     * null id with caption "OK" gives "OK", and two empty values give "".
     */
    public String toString() {
        String res = "";
        if (id != null && id.length() > 0) {
            res += "[" + id + "]";
        }
        if (caption != null && caption.length() > 0) {
            res += (res.length() > 0 ? " " : "") + caption;
        }
        return res;
    }

    /**
     * Setters accept null and empty strings without complaint; toString treats both the same, as
     * absent.
     */
    public void setId(String val) {
        this.id = val;
    }

    public String getId() {
        return id;
    }

    public void setQualifier(String val) {
        this.qualifier = val;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setControl(String val) {
        this.control = val;
    }

    public String getControl() {
        return control;
    }

    public void setTop(String val) {
        this.top = val;
    }

    public String getTop() {
        return top;
    }

    public void setLeft(String val) {
        this.left = val;
    }

    public String getLeft() {
        return left;
    }

    public void setHeight(String val) {
        this.height = val;
    }

    public String getHeight() {
        return height;
    }

    public void setWidth(String val) {
        this.width = val;
    }

    public String getWidth() {
        return width;
    }

    public void setCaption(String val) {
        this.caption = val;
    }

    public String getCaption() {
        return caption;
    }

    public void setParent(String val) {
        this.parent = val;
    }

    public String getParent() {
        return parent;
    }

    public void setTabIndex(String val) {
        this.tabIndex = val;
    }

    public String getTabIndex() {
        return tabIndex;
    }

    public void setProperties(String val) {
        this.properties = val;
    }

    public String getProperties() {
        return properties;
    }

    public void setPosition(String val) {
        this.position = val;
    }

    public String getPosition() {
        return position;
    }

    public void setValidateName(String val) {
        this.validateName = val;
    }

    public String getValidateName() {
        return validateName;
    }

    public void setMethodCID(String val) {
        this.methodCID = val;
    }

    public String getMethodCID() {
        return methodCID;
    }

    public void setMethodId(String val) {
        this.methodId = val;
    }

    public String getMethodId() {
        return methodId;
    }

    public void setClassId(String val) {
        this.classId = val;
    }

    public String getClassId() {
        return classId;
    }

    public void setTips(String val) {
        this.tips = val;
    }

    public String getTips() {
        return tips;
    }

    public void setDepend(String val) {
        this.depend = val;
    }

    public String getDepend() {
        return depend;
    }

    public void setCritId(String val) {
        this.critId = val;
    }

    public String getCritId() {
        return critId;
    }

    public void setCritAlias(String val) {
        this.critAlias = val;
    }

    public String getCritAlias() {
        return critAlias;
    }

    public void setCritClassId(String val) {
        this.critClassId = val;
    }

    public String getCritClassId() {
        return critClassId;
    }

}
