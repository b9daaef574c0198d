/*
 * Second step of a clause chain: holds the comparison sign and right-hand text for the Where it
 * belongs to. Each comparison method fills these and hands back a new Glue wrapping this object,
 * ready to join with and() or or() or to render with build().
 */
package ru.fentetec.platform.securityadmin.utils.clausebuilder;

public class Operator {

    OperatorEnum operator;
    String rightSide;

    Where where;

    public Operator(Where where) {
        this.where = where;
    }

    /**
     * Value and sign live on this instance, not in the returned Glue, so a second comparison call
     * on the same Operator overwrites them for every Glue already returned from it.
     */
    public Glue eq(String rightSide) {
        this.rightSide = rightSide;
        this.operator = OperatorEnum.EQUAL;
        return new Glue(this);
    }

    /**
     * Each int overload converts through String.valueOf and delegates, so eq(5) stores the text
     * "5", the same as eq("5").
     */
    public Glue eq(int rightSide) {
        return eq(String.valueOf(rightSide));
    }

    public Glue ne(String rightSide) {
        this.rightSide = rightSide;
        this.operator = OperatorEnum.NOT_EQUAL;
        return new Glue(this);
    }

    public Glue ne(int rightSide) {
        return ne(String.valueOf(rightSide));
    }

    public Glue lt(String rightSide) {
        this.rightSide = rightSide;
        this.operator = OperatorEnum.LESS;
        return new Glue(this);
    }

    public Glue lt(int rightSide) {
        return lt(String.valueOf(rightSide));
    }

    public Glue gt(String rightSide) {
        this.rightSide = rightSide;
        this.operator = OperatorEnum.GREATER;
        return new Glue(this);
    }

    public Glue gt(int rightSide) {
        return gt(String.valueOf(rightSide));
    }

    public Glue le(String rightSide) {
        this.rightSide = rightSide;
        this.operator = OperatorEnum.LESS_EQUAL;
        return new Glue(this);
    }

    public Glue le(int rightSide) {
        return le(String.valueOf(rightSide));
    }

    public Glue ge(String rightSide) {
        this.rightSide = rightSide;
        this.operator = OperatorEnum.GREATER_EQUAL;
        return new Glue(this);
    }

    public Glue ge(int rightSide) {
        return ge(String.valueOf(rightSide));
    }

    /**
     * The pattern text is stored as given with no wildcards added here; FilterClauseBuilder passes
     * its search text lowercased.
     */
    public Glue like(String rightSide) {
        this.rightSide = rightSide;
        this.operator = OperatorEnum.LIKE;
        return new Glue(this);
    }

    public Glue like(int rightSide) {
        return like(String.valueOf(rightSide));
    }

    public Glue notLike(String rightSide) {
        this.rightSide = rightSide;
        this.operator = OperatorEnum.NOT_LIKE;
        return new Glue(this);
    }

    public Glue notLike(int rightSide) {
        return notLike(String.valueOf(rightSide));
    }
}
