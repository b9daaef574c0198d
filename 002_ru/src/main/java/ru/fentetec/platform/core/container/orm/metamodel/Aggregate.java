/*
 * Lists the three aggregation kinds that MetaClass holds in its aggregate field.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

public enum Aggregate {
	STRUCTURE,
	TEMPORARY,
	VARIANT
}
