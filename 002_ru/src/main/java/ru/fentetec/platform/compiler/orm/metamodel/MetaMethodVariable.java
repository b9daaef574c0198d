/*
 * Extends the method parameter description with one extra flag string and reuses every inherited
 * field and its accessors.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

public class MetaMethodVariable extends MetaMethodParameter  {

    /**
     * Flag is the only field added; toString does not include it.
     */
    private String flag;

    public MetaMethodVariable() {
        super();
    }

    /**
     * Copies every inherited field, plus flag, straight from the source's protected fields.
     */
    public MetaMethodVariable(MetaMethodVariable mv) {
        super();

        this.position = mv.position;
        this.name = mv.name;
        this.shortName = mv.shortName;
        this.defVal = mv.defVal;
        this.classId = mv.classId;
        this.methodCID = mv.methodCID;
        this.methodId = mv.methodId;
        this.bindings = mv.bindings;
        this.direction = mv.direction;
        this.critFormula = mv.critFormula;
        this.critCID = mv.critCID;
        this.critId = mv.critId;
        this.flag = mv.flag;
    }

    /**
     * Produces the same "[shortName] name" label as MetaMethodParameter, so the flag never shows
     * in the text.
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

    public void setFlag(String val) {
        this.flag = val;
    }

    public String getFlag() {
        return flag;
    }

}
