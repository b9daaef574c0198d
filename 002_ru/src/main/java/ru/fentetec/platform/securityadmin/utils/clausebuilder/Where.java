package ru.fentetec.platform.securityadmin.utils.clausebuilder;

/**
 * The left side of one condition of a clause. glue is the joint (and/or) to the conditions
 * before it, null for the first condition.
 */
public class Where {

    Glue glue;
    String leftSide;

    public Where(Glue glue) {
        this.glue = glue;
    }

    /**
     * Sets the left side (a column or an expression over it) and goes on to the operator.
     */
    public Operator where(String leftSide) {
        this.leftSide = leftSide;
        // This object is passed on, so the operator step works on the same condition.
        return new Operator(this);
    }
}
