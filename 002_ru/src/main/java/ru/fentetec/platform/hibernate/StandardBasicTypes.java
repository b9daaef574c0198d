/*
 * Platform names for basic value types, translated to Hibernate types by QueryWrapper.
 */
package ru.fentetec.platform.hibernate;

public enum StandardBasicTypes {
    BOOLEAN,
    LONG,
    BIG_DECIMAL,
    TIME,
    DATE,
    TIMESTAMP,
    BINARY,
    TEXT,
    STRING,
    NSTRING
}
