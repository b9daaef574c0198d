/*
 * Joins one finished comparison to the next: and() or or() records the connector and opens a new
 * Where linked back to this Glue, while build() renders the chain ending here.
 */
package ru.fentetec.platform.securityadmin.utils.clausebuilder;

public class Glue {

    OperatorEnum operator;
    Operator side;
    Where where;

    public Glue(Operator side) {
        this.side = side;
    }

    public Where and() {
        this.operator = OperatorEnum.AND;
        this.where = new Where(this);
        return this.where;
    }

    public Where or() {
        this.operator = OperatorEnum.OR;
        this.where = new Where(this);
        return this.where;
    }

    public String build() {
        String result = String.format("%s %s %s", this.side.where.leftSide, this.side.operator.getValue(), this.side.rightSide);

        // Recursion walks back through the Glue that created this comparison's Where, so earlier
        // terms print first; build must be called on the last link, since this.where is never read
        // here.
        if (side.where.glue != null) {
            return String.format("%s %s %s", side.where.glue.build(), side.where.glue.operator.getValue(), result);
        } else {
            return result;
        }
    }
}
