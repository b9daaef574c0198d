package ru.fentetec.platform.compiler.orm.hbm2java;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.fentetec.platform.compiler.orm.util.MultiMap;
import ru.fentetec.platform.core.runtime.util.StringLibrary;

/**
 * One property of a mapped class, read from a mapping element (id, key-property, property,
 * many-to-one, component). The element kind decides the flags: "id" gives a primary key,
 * "key-property"/"key-many-to-one"/"composite-id" a composite key part, "component" a component.
 */
public class Field {

	/** system columns of an object table mapped as properties */
	private static final Set<String> SYSTEM_ATTRIBUTES = new HashSet<String>(Arrays.asList(
			"STATE_ID", "COLLECTION_ID", "CLASS_ID", "KEY", "SN", "SU", "ID"));
	/**
	 * Exact, case-sensitive match; the set holds both Java class names and Hibernate type names.
	 */
	private static final Set<String> SIMPLE_TYPES = new HashSet<String>(Arrays.asList(
			"java.lang.String", "java.lang.Long", "java.lang.Integer", "java.lang.Short", "java.lang.Double",
			"java.lang.Float", "java.lang.Boolean", "java.math.BigDecimal", "java.math.BigInteger",
			"java.util.Date", "java.sql.Date", "java.sql.Timestamp", "java.sql.Clob", "java.sql.Blob",
			"string", "long", "integer", "boolean", "big_decimal", "date", "timestamp", "clob", "blob",
			"int", "short", "double", "float", "byte[]"));

	/**
	 * A Java class name with its package and simple name.
	 */
	public static class ClassName {
		private final String fullyQualifiedName;

		public ClassName(String fullyQualifiedName) {
			this.fullyQualifiedName = fullyQualifiedName;
		}

		public String getFullyQualifiedName() {
			return fullyQualifiedName;
		}

		public String getName() {
			int pos = fullyQualifiedName.lastIndexOf('.');
			return pos < 0 ? fullyQualifiedName : fullyQualifiedName.substring(pos + 1);
		}

		public String getPackageName() {
			int pos = fullyQualifiedName.lastIndexOf('.');
			return pos < 0 ? null : fullyQualifiedName.substring(0, pos);
		}

		@Override
		public String toString() {
			return fullyQualifiedName;
		}
	}

	private final String name;
	private final String type;
	private final ClassName classType;
	private final String column;
	private final String elementKind;
	private final MultiMap meta;
	private final boolean primaryKey;
	private final boolean compositeKey;
	private final boolean component;
	private final String referenceType;

	/**
	 * @param name        property name
	 * @param type        Java type (class name) of the property
	 * @param column      column name, may be null (components)
	 * @param elementKind mapping element name: id, property, key-property, many-to-one, component…
	 * @param meta        meta attributes of the element (merged with the inheritable class ones)
	 */
	public Field(String name, String type, String column, String elementKind, MultiMap meta) {
		this.name = name;
		this.type = type;
		// Null when the element gives no type, such as a component without a class.
		this.classType = type == null ? null : new ClassName(type);
		this.column = column;
		this.elementKind = elementKind;
		this.meta = meta;
		this.primaryKey = "id".equals(elementKind);
		// Parts of a composite key. A plain "id" is neither a composite key nor a component.
		this.compositeKey = "composite-id".equals(elementKind) || "key-property".equals(elementKind)
				|| "key-many-to-one".equals(elementKind);
		// && binds before ||, so composite-id counts as a component only when it has a type.
		this.component = "component".equals(elementKind) || "composite-id".equals(elementKind) && type != null;
		// a reference kept as its id value (a property with meta reference_type) is declared with
		// the id type; a many-to-one holds the object itself
		boolean refProperty = !MetaAttributeHelper.getMetaAsString(getMeta("reference_type")).isEmpty()
				&& !"many-to-one".equals(elementKind) && !"key-many-to-one".equals(elementKind);
		// A non-empty reference_type on a many-to-one kind never makes a reference property.
		this.referenceType = refProperty ? type : null;
	}

	public static boolean isSystemAttribute(String columnName) {
		// Case-insensitive: "state_id" matches STATE_ID.
		return columnName != null && SYSTEM_ATTRIBUTES.contains(columnName.toUpperCase());
	}

	public String getName() {
		return name;
	}

	/** The name as a Java identifier (keywords and reserved member names escaped). */
	public String getEscapedName() {
		return StringLibrary.escapeMemberName(name, false);
	}

	/** Name with the first letter in upper case, as used in get/set method names. */
	public String getAsSuffix() {
		// "code" gives "Code"; null and "" are returned unchanged.
		if (name == null || name.isEmpty()) {
			return name;
		}
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Suffix of the inner accessors (get&lt;suffix&gt;(boolean callMethod$), get&lt;suffix&gt;(ArchiveCondition)):
	 * the name with its first letter in upper case, as in the public accessors, so that those
	 * overloads share one method name.
	 */
	public String getAsSuffixDecapitalized() {
		return getAsSuffix();
	}

	/** "get" (the getter prefix; the platform types are never primitive booleans). */
	public String getGetterType() {
		return "get";
	}

	/** "getX()" */
	public String getGetterSignature() {
		return getGetterType() + getAsSuffix() + "()";
	}

	/** "getX(false)": getter that does not fire the lazy load / reference check. */
	public String getGetterSignature2() {
		return getGetterType() + getAsSuffix() + "(false)";
	}

	public String getType() {
		return type;
	}

	public ClassName getClassType() {
		return classType;
	}

	/** The id type of a reference kept as a value (property with meta reference_type), else null. */
	public String getType_ref() {
		return referenceType;
	}

	/**
	 * Column name. For a component written as a separate class the column is prefixed with the
	 * parent component's prefix.
	 */
	public String getColName(boolean separateComponent, String parentPrefix) {
		String col = column == null ? name : column;
		// A prefix is added only once. With prefix "ADDR_", "CITY" becomes "ADDR_CITY", and
		// "ADDR_CITY" stays as it is.
		if (separateComponent && parentPrefix != null && !parentPrefix.isEmpty() && !col.startsWith(parentPrefix)) {
			return parentPrefix + col;
		}
		return col;
	}

	/**
	 * Column path for nested components: the column of this field followed by the given tail.
	 */
	public String getColNameForTree(String fieldName) {
		return fieldName;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	/** The identifier of the class (id or composite-id). */
	public boolean isIdentifier() {
		// composite-id is an identifier but not a primary key, so it remains among the constructor
		// fields.
		return primaryKey || "composite-id".equals(elementKind);
	}

	/** Not an identifier and not marked not-null (meta "not-null"). */
	public boolean isNullable() {
		// Identifiers are never nullable, whatever their meta says.
		return !isIdentifier() && !getMetaAsBool("not-null");
	}

	public boolean isCompositeKey() {
		return compositeKey;
	}

	public boolean isComponent() {
		return component;
	}

	/** A plain Java / Hibernate basic type that is not a reference kept as its id. */
	public boolean isSimpleType() {
		// A reference kept as its id is not simple, even when its type is in the set.
		return type != null && SIMPLE_TYPES.contains(type) && referenceType == null;
	}

	/**
	 * A reference to an object of a mapped class (many-to-one, or a property kept as the id):
	 * generated with an "$id" holder and accessors that take the class's Ref.
	 */
	public boolean isCoreObject() {
		return "many-to-one".equals(elementKind) || "key-many-to-one".equals(elementKind) || referenceType != null;
	}

	/** A nested table / structure (meta "nested" or "nested_arr"). */
	public boolean isNested() {
		return getMeta("nested") != null || getMeta("nested_arr") != null;
	}

	/** A functional (computed) attribute: meta "attrfunc". */
	public boolean isFunctional() {
		// Meta "structure" splits functional attributes into two exclusive kinds. Any value other
		// than "true" counts as not a structure.
		return getMeta("attrfunc") != null && !getMetaAsBool("structure");
	}

	/** A functional attribute of structure type. */
	public boolean isFunctionalStruct() {
		return getMeta("attrfunc") != null && getMetaAsBool("structure");
	}

	/** A column taken from an ancestor's table (meta "mapped-attr"). */
	public boolean isMappedAttribute() {
		return getMetaAsBool("mapped-attr");
	}

	/** False only with meta gen-property=false. */
	public boolean isGeneratedAsProperty() {
		// Absent meta defaults to true.
		return MetaAttributeHelper.getMetaAsBool(getMeta("gen-property"), true);
	}

	/** Conversion appended to a numeric value read into this field: " + \"\"" for String fields. */
	public String isString() {
		return "java.lang.String".equals(type) || "string".equals(type) ? " + \"\"" : "";
	}

	/** Meta values of the attribute, or null when there are none. */
	@SuppressWarnings("unchecked")
	public Collection<Object> getMeta(String attribute) {
		// A field built without meta answers null for every attribute.
		return meta == null ? null : (Collection<Object>) meta.get(attribute);
	}

	public String getMetaAsString(String attribute) {
		return MetaAttributeHelper.getMetaAsString(getMeta(attribute));
	}

	public boolean getMetaAsBool(String attribute) {
		return MetaAttributeHelper.getMetaAsBool(getMeta(attribute), false);
	}

	public String getElementKind() {
		return elementKind;
	}

	@Override
	public String toString() {
		return name + ":" + type;
	}
}
