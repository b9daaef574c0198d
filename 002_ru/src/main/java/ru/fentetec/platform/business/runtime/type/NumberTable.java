/*
 * Concrete collection of platform Number elements mapped to TYPE_NUMBER_TABLE, with BigDecimal
 * used on the JDBC side. fill wraps each incoming BigDecimal in a new Number at keys 1..n. toArray
 * unwraps each element with getValue, in key order. copy builds a new table through the copy
 * constructor, which delegates to assign.
 */
package ru.fentetec.platform.business.runtime.type;

import java.math.BigDecimal;

import ru.fentetec.platform.core.runtime.type.Number;

public class NumberTable extends NestedTable<Number, NumberTable> {

    private static final long serialVersionUID = 1L;

    public NumberTable() {
    }

    public NumberTable(NumberTable value) {
        // Copy constructor
        assign(value);
    }

    protected BigDecimal[] createArray(int size) {
        return new BigDecimal[size];
    }

    protected Number createValue() {
        return new Number();
    }

    public String getSQLTypeName() {
        return "TYPE_NUMBER_TABLE";
    }

    public static Class<?> bindType() {
        return NumberTable.class;
    }

    public NumberTable copy() {
        return new NumberTable(this);
    }

    @Override
    public void fill(Object[] data) {

        // An empty Number array resets the contents. Every data element must be a BigDecimal, or
        // the cast in the loop throws ClassCastException.
        this.init(new Number[0]);

        Number sql_idTmp = new Number();

        if (data.length > 0) {
            this.extend(sql_idTmp.assign(data.length));
        }

        for (int i = 0; i < data.length; i++) {
            set(sql_idTmp.assign(i + 1), new Number((BigDecimal) data[i]));
        }
    }

    @Override
    public Object[] toArray() {
        if (isNull_booleanValue()) return null;

        BigDecimal data[] = createArray(count().getIntValue());

        int i = 0;
        for (Number sql_idTmp = first(); !sql_idTmp.isNull_booleanValue(); sql_idTmp = next(sql_idTmp)) {
            // For elements 1.5 and 2 at keys 1 and 2, the result is the BigDecimal array [1.5, 2].
            data[i] = get(sql_idTmp).getValue();
            i++;
        }

        return data;
    }

}
