/*
 * Describes one parameter of a method as plain strings: position, full and short name, default
 * value, class, owning method ids, bindings, direction and three crit values. The fields are
 * protected so the MetaMethodVariable subclass can copy them directly in its own copy constructor.
 * Instances are filled through setters or cloned with the copy constructor, and toString labels
 * them by short name and name.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

public class MetaMethodParameter extends MetaElement {
    /**
     * Position is stored as text, so comparing two positions here would compare strings rather
     * than numbers.
     */
    protected String position;
    protected String name;
    protected String shortName;
    protected String defVal;
    protected String classId;
    protected String methodCID;
    protected String methodId;
    protected String bindings;
    /**
     * Direction is free text; no set of allowed values is enforced here.
     */
    protected String direction;
    protected String critFormula;
    protected String critCID;
    protected String critId;

    public MetaMethodParameter() {
        super();
    }

    /**
     * Copies all twelve fields by reference, which is enough because strings are immutable. The
     * superclass part starts fresh from its no-argument constructor.
     */
    public MetaMethodParameter(MetaMethodParameter mp) {
        super();

        this.position = mp.position;
        this.name = mp.name;
        this.shortName = mp.shortName;
        this.defVal = mp.defVal;
        this.classId = mp.classId;
        this.methodCID = mp.methodCID;
        this.methodId = mp.methodId;
        this.bindings = mp.bindings;
        this.direction = mp.direction;
        this.critFormula = mp.critFormula;
        this.critCID = mp.critCID;
        this.critId = mp.critId;
    }


    /**
     * Builds "[shortName] name", skipping any part that is null or empty. For example, short name
     * "p1" with name "Amount" gives "[p1] Amount", and a name alone gives "Amount".
     */
    public String toString() {
        String res = "";
        if (shortName != null && shortName.length() > 0) {
            res += "[" + shortName + "]";
        }
        if (name != null && name.length() > 0) {
            res += (res.length() > 0 ? " " : "") + name;
        }
        return res;
    }

    public void setPosition(String val) {
        this.position = val;
    }

    public String getPosition() {
        return position;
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

    public void setDefVal(String val) {
        this.defVal = val;
    }

    public String getDefVal() {
        return defVal;
    }

    public void setClassId(String val) {
        this.classId = val;
    }

    public String getClassId() {
        return classId;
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

    public void setBindings(String val) {
        this.bindings = val;
    }

    public String getBindings() {
        return bindings;
    }

    public void setDirection(String val) {
        this.direction = val;
    }

    public String getDirection() {
        return direction;
    }

    public void setCritFormula(String val) {
        this.critFormula = val;
    }

    public String getCritFormula() {
        return critFormula;
    }

    public void setCritCID(String val) {
        this.critCID = val;
    }

    public String getCritCID() {
        return critCID;
    }

    public void setCritId(String val) {
        this.critId = val;
    }

    public String getCritId() {
        return critId;
    }

}
