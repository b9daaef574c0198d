/*
 * Inherits H2Dialect unchanged; the resolver returns it for Apache Ignite.
 */
package ru.fentetec.platform.hibernate.dialect;

import org.hibernate.dialect.H2Dialect;

public class IgniteH2CustomDialect extends H2Dialect
{
}
