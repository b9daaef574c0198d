/*
 * Holds nine metamodel data-type codes, such as STRING, DATE, COLLECTION and REFERENCE, as public
 * static final strings; each value equals the constant's name without the META_TYPE_ prefix.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

/**
 * Константы типов метамодели
 *
 */
public class Constants {
	public static final String META_TYPE_STRING = "STRING";
	public static final String META_TYPE_NUMBER = "NUMBER";
	public static final String META_TYPE_DATE = "DATE";
	public static final String META_TYPE_MEMO = "MEMO";	
	public static final String META_TYPE_BOOLEAN = "BOOLEAN";
	public static final String META_TYPE_COLLECTION = "COLLECTION";	
	public static final String META_TYPE_STRUCTURE = "STRUCTURE";
	public static final String META_TYPE_REFERENCE = "REFERENCE";
	public static final String META_TYPE_OLE = "OLE";
}
