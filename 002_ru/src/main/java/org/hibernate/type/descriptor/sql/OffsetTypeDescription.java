/*
 * Reports java.sql.Types.TIMESTAMP as its SQL type code, through one shared static instance.
 */
package org.hibernate.type.descriptor.sql;

import java.sql.Types;

public class OffsetTypeDescription {
	public static final OffsetTypeDescription INSTANCE = new OffsetTypeDescription();

    public int getSqlType() {
        return Types.TIMESTAMP;
    }
}
