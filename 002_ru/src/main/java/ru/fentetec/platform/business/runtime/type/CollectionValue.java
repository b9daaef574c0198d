/*
 * Entry Component keeps per index: a query and its fetched value.
 */
package ru.fentetec.platform.business.runtime.type;

public class CollectionValue {
	Integer index = null;
	String query = null;
	Long value = null;
}
