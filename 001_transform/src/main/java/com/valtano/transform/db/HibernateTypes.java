/*
 * Converts between Hibernate Type objects and pairs of integer data type and data format through
 * one flat table of triples, scanned linearly from the start. The forward lookup needs both
 * numbers to match; the reverse lookups match the Type and read its first row, so CALENDAR, listed
 * twice, maps back to 30 and 308.
 */
package com.valtano.transform.db;

import org.hibernate.Hibernate;
import org.hibernate.type.Type;

public class HibernateTypes
{

    // Triples of Hibernate type, data type and data format
    protected static Object[] HIBERNATE_TYPES = { Hibernate.STRING,
        2, 0, Hibernate.BYTE,
        10, 0, Hibernate.SHORT,
        11, 0, Hibernate.INTEGER,
        12, 0,
        Hibernate.CHARACTER, 2,
        0, Hibernate.CHAR_ARRAY,
        2, 0,
        Hibernate.CHARACTER_ARRAY, 2,
        0, Hibernate.TEXT, 2,
        0, Hibernate.LONG, 13,
        0, Hibernate.BINARY,
        3, 0,
        Hibernate.BLOB, 3,
        0, Hibernate.CLOB, 2,
        0, Hibernate.WRAPPER_BINARY,
        3, 0,
        Hibernate.FLOAT, 20, 0,
        Hibernate.DOUBLE, 21,
        0, Hibernate.TIMESTAMP,
        30, 309,
        Hibernate.CALENDAR, 30,
        308, Hibernate.CALENDAR,
        30, 0,
        Hibernate.CALENDAR_DATE, 31,
        309, Hibernate.DATE,
        31, 0,
        Hibernate.TIME, 32,
        0, Hibernate.BOOLEAN,
        1, 0, Hibernate.YES_NO,
        1, 0,
        Hibernate.TRUE_FALSE, 1,
        0, Hibernate.BIG_DECIMAL,
        22, 0,
        Hibernate.BIG_INTEGER, 22,
        0, Hibernate.LOCALE,
        2, 0,
        Hibernate.CURRENCY, 22,
        0, Hibernate.TIMEZONE,
        2, 0, Hibernate.CLASS,
        2, 0,
        Hibernate.SERIALIZABLE, 0,
        0, Hibernate.OBJECT,
        0, 0, };

    /**
     * Many rows share a pair and the first wins: (2, 0) returns STRING, never TEXT or LOCALE; (30,
     * 0) hits the second CALENDAR row. Null when nothing matches.
     */
    public static Type typeToHibernateType(int type, int format)
    {
        // Boxing lets equals compare against the Integer elements of the Object array.
        Integer searchType = type;
        Integer searchFormat = format;

        for (int i = 0; i < HIBERNATE_TYPES.length; i += 3) {
            if (searchType.equals(HIBERNATE_TYPES[i + 1])
                && searchFormat.equals(HIBERNATE_TYPES[i + 2])) {
                return (Type)HIBERNATE_TYPES[i];
            }
        }

        return null;
    }

    public static int hibernateTypeToType(Type hibernateType)
    {
        // A Type not in the table yields 0, the same number listed for SERIALIZABLE and OBJECT, so
        // 0 alone does not tell a miss from those.
        int result = 0;
        for (int i = 0; i < HIBERNATE_TYPES.length; i += 3) {
            if (hibernateType.equals(HIBERNATE_TYPES[i])) {
                result = ((Integer)HIBERNATE_TYPES[i + 1]).intValue();
                break;
            }
        }

        return result;
    }

    public static int hibernateTypeToDataFormat(Type hibernateType)
    {
        int result = 0;
        for (int i = 0; i < HIBERNATE_TYPES.length; i += 3) {
            if (hibernateType.equals(HIBERNATE_TYPES[i])) {
                result = ((Integer)HIBERNATE_TYPES[i + 2]).intValue();
                break;
            }
        }

        return result;
    }

}
