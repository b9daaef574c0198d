/*
 * Collection of Ref elements exchanged with JDBC as BigDecimal ids under the TYPE_NUMBER_TABLE
 * type name. fill builds a new reference per id through createValue and stores it at keys 1..n.
 * toArray reads each element's id field in key order.
 */
package ru.fentetec.platform.business.runtime.type;

import java.math.BigDecimal;

import ru.fentetec.platform.core.runtime.type.Number;

public abstract class NestedTableOfRef<R extends Ref> extends NestedTable<R, NestedTableOfRef<R>> {

    private static final long serialVersionUID = 1L;

    protected BigDecimal[] createArray(int size) {
        return new BigDecimal[size];
    }

    public String getSQLTypeName() {
        return "TYPE_NUMBER_TABLE";
    }

    @SuppressWarnings("unchecked")
    @Override
    public void fill(Object[] data) {

        // Initializing with an empty typed array clears the contents before resizing. For ids [7,
        // 9], key 1 gets a reference with id 7 and key 2 one with id 9.
        init((R[]) new Ref[0]);

        Number sql_idTmp = new Number();

        if (data.length > 0) {
            extend(sql_idTmp.assign(data.length));
        }

        for (int i = 0; i < data.length; i++) {
            R ref = createValue();
            ref.setId((BigDecimal) data[i]);
            set(sql_idTmp.assign(i + 1), ref);
        }
    }

    @Override
    public Object[] toArray() {
        if (isNull_booleanValue()) return null;

        BigDecimal data[] = createArray(count().getIntValue());

        int i = 0;
        for (Number sql_idTmp = first(); !sql_idTmp.isNull_booleanValue(); sql_idTmp = next(sql_idTmp)) {
            // Only the id field of each reference is exported, so the result holds raw BigDecimal
            // ids rather than Ref objects.
            data[i] = get(sql_idTmp).id;
            i++;
        }

        return data;
    }

}
