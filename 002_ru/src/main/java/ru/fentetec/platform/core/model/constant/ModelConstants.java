/*
 * Names the model's data type strings and, in SystemColumn, the technical columns ID, CLASS_ID,
 * COLLECTION_ID and STATE_ID, with lookup by column text.
 */
package ru.fentetec.platform.core.model.constant;

public class ModelConstants {

	public static final String TYPE_STRUCTURE = "STRUCTURE";
	public static final String TYPE_COLLECTION = "COLLECTION";
	/**
	 * The nested collection type is spelled "TABLE", not after its constant name.
	 */
	public static final String TYPE_NESTED_COLLECTION = "TABLE";
	public static final String TYPE_REFERENCE = "REFERENCE";
	public static final String TYPE_STATE = "STATE";
	public static final String TYPE_STRING = "STRING";
	public static final String TYPE_NSTRING = "NSTRING";
	public static final String TYPE_NUMBER = "NUMBER";
	public static final String TYPE_BOOLEAN = "BOOLEAN";
	public static final String TYPE_DATE = "DATE";
	public static final String TYPE_OLE = "OLE";
	public static final String TYPE_MEMO = "MEMO";
	public static final String TYPE_NMEMO = "NMEMO";

	/**
	 * column technical names
	 */
	public static enum SystemColumn {
		ID("ID"),
		CLASS_ID("CLASS_ID"),
		COLLECTION_ID("COLLECTION_ID"),
		STATE_ID("STATE_ID"),
		;
		
		private String id;
		
		private SystemColumn(String id) {
			this.id = id;
		}
		
		/**
		 * Linear, case-insensitive scan of the four constants, so "state_id" yields STATE_ID;
		 * unknown text or null yields null, since equalsIgnoreCase returns false for a null
		 * argument.
		 */
		public static SystemColumn getByValue(String name) {
			for (SystemColumn column : values())
				if (column.id.equalsIgnoreCase(name))
					return column;
			
			return null;
		}
	}
	
}
