/*
 * Collection of RefWithStringId elements exchanged with JDBC as String ids under the
 * TYPE_REFSTRING_TABLE type name. fill wraps each incoming string in a new reference from
 * createValue at keys 1..n. toArray returns each element's id in key order.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.core.runtime.type.Number;

public abstract class NestedTableOfRefWithStringId<R extends RefWithStringId> extends NestedTable<R, NestedTableOfRefWithStringId<R>> {

    private static final long serialVersionUID = 1L;

    protected String[] createArray(int size) {
        return new String[size];
    }

    public String getSQLTypeName() {
        return "TYPE_REFSTRING_TABLE";
    }

    @SuppressWarnings("unchecked")
    @Override
    public void fill(Object[] data) {

        // Initializing with an empty typed array clears the contents before resizing. Each data
        // element must be a String, or the cast below throws ClassCastException.
        this.init((R[]) new RefWithStringId[0]);

        Number sql_idTmp = new Number();

        if (data.length > 0) {
            this.extend(sql_idTmp.assign(data.length));
        }

        for (int i = 0; i < data.length; i++) {
            R ref = this.createValue();
            ref.setId((String) data[i]);
            this.set(sql_idTmp.assign(i + 1), ref);
        }
    }

    @Override
    public Object[] toArray() {
        if (this.isNull_booleanValue()) return null;

        String data[] = createArray(this.count().getIntValue());

        int i = 0;
        for (Number sql_idTmp = this.first(); !sql_idTmp.isNull_booleanValue(); sql_idTmp = this.next(sql_idTmp)) {
            // Only the string id of each reference is exported, so the array holds plain ids
            // rather than reference objects.
            data[i] = this.get(sql_idTmp).id;
            i++;
        }

        return data;
    }
}
