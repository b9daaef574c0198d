package ru.fentetec.platform.compiler.orm.hbm2java;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Element;

import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClass;
import ru.fentetec.platform.compiler.orm.util.ArchUtils;
import ru.fentetec.platform.compiler.orm.util.MultiHashMap;
import ru.fentetec.platform.compiler.orm.util.MultiMap;

/**
 * One class of the Hibernate mapping, read from its mapping element (class, subclass,
 * joined-subclass, union-subclass, component or composite-id): its name, superclass, meta
 * attributes, fields, components and subclasses, plus the metaclass it was generated from (meta
 * "class-id").
 */
public class ClassMapping {

	/**
	 * Static, so one configurator serves every mapping. It must be set before mappings carrying
	 * meta class-id are built, or they get no metaClass, no kernel flag and no archive parts.
	 */
	private static Configurator configurator;
	/** every component class met so far, by canonical name */
	private static final Map<String, ClassMapping> components = new HashMap<String, ClassMapping>();

	private String canonicalName;
	private String superClass;
	private ClassMapping superClassMapping;
	private final List<ClassMapping> subclasses = new ArrayList<ClassMapping>();
	private final List<Field> fields = new ArrayList<Field>();
	private final Set<String> imports = new TreeSet<String>();
	private MultiMap meta = new MultiHashMap();
	/**
	 * Keyed by class name only, so two properties of one component class leave a single entry (the
	 * last one read). allSubComponents adds the property name to the key, so both stay there.
	 */
	private final Map<String, ClassMapping> subComponents = new LinkedHashMap<String, ClassMapping>();
	private final Map<String, ClassMapping> allSubComponents = new LinkedHashMap<String, ClassMapping>();
	private MetaClass metaClass;
	private String tableName;
	private boolean component;
	private boolean compositeId;
	private boolean withCompositeId;
	private boolean kernel;
	private boolean stringId;
	private boolean separateComponent;
	private boolean collection;
	private boolean nestedType;
	private boolean abstractElement;
	/**
	 * Filled only for non-component classes with a metaClass. Otherwise it stays null and the
	 * condition-taking getters fall back to superClass and tableName.
	 */
	private ArchUtils.ClassPartAttributes[] partAttrs;

	public ClassMapping() {
	}

	/**
	 * @param classElement  the mapping element of the class
	 * @param component     the element is a component (no table of its own)
	 * @param inheritedMeta inheritable meta attributes of the enclosing element
	 */
	public ClassMapping(Element classElement, boolean component, MultiMap inheritedMeta) {
		this(classElement, null, component, inheritedMeta);
	}

	/**
	 * Meta is loaded first because the class-id lookup and the fields' merged meta both read it.
	 * The part attributes are computed last, once metaClass, the flags and the fields are in
	 * place.
	 */
	private ClassMapping(Element classElement, ClassMapping parent, boolean component, MultiMap inheritedMeta) {
		this.component = component;
		String tag = classElement.getName();
		// a component element names its type in "class"; a class element in "name"
		String className = classElement.attributeValue("class");
		// Class and *subclass elements always take "name", even when they also carry "class".
		// Other elements use "name" only when "class" is absent.
		if (className == null || "class".equals(tag) || tag.endsWith("subclass")) {
			className = classElement.attributeValue("name");
		}
		this.canonicalName = className;
		this.compositeId = "composite-id".equals(tag);
		this.abstractElement = "true".equals(classElement.attributeValue("abstract"));
		this.meta = MetaAttributeHelper.loadAndMergeMetaMap(classElement, inheritedMeta);
		this.tableName = classElement.attributeValue("table");
		if (parent != null) {
			this.superClass = parent.getCanonicalName();
			this.superClassMapping = parent;
		}
		// getMetaAsString gives "" for an absent class-id, so no null check is needed.
		String classId = getMetaAsString("class-id");
		if (!classId.isEmpty() && configurator != null && configurator.getModel() != null) {
			this.metaClass = configurator.getModel().getClasses().get(classId);
		}
		if (metaClass != null) {
			// configurator is non-null here, because metaClass is only set when it is. The class
			// also counts as kernel when its id is listed among the configuration's kernel
			// classes.
			kernel = Boolean.TRUE.equals(metaClass.isKernel())
					|| configurator.getKernelClasses().containsKey(metaClass.getId());
			withCompositeId = metaClass.isWithCompositeKey();
		}
		readFields(classElement);
		// Registered after readFields, so nested components enter the map before the one enclosing
		// them. A later component with the same canonical name replaces the entry.
		if (component) {
			components.put(canonicalName, this);
		}
		if (metaClass != null && !component) {
			partAttrs = ArchUtils.fillORMClassPartAttrsArr(this);
		}
	}

	@SuppressWarnings("unchecked")
	private void readFields(Element element) {
		for (Iterator<Element> it = element.elementIterator(); it.hasNext();) {
			Element child = it.next();
			String tag = child.getName();
			// These tags never produce a field.
			if ("meta".equals(tag) || "cache".equals(tag) || "key".equals(tag) || "generator".equals(tag)
					|| "discriminator".equals(tag)) {
				continue;
			}
			// Each field sees its own meta tags plus the inheritable class meta it does not
			// override.
			MultiMap fieldMeta = MetaAttributeHelper.loadAndMergeMetaMap(child, meta);
			if ("id".equals(tag) || "property".equals(tag) || "key-property".equals(tag) || "version".equals(tag)) {
				String type = child.attributeValue("type");
				// Only a simple id of string type sets the flag; a composite identifier never
				// does.
				if ("id".equals(tag) && ("java.lang.String".equals(type) || "string".equals(type))) {
					stringId = true;
				}
				fields.add(new Field(child.attributeValue("name"), type, columnOf(child), tag, fieldMeta));
			} else if ("many-to-one".equals(tag) || "key-many-to-one".equals(tag)) {
				fields.add(new Field(child.attributeValue("name"), child.attributeValue("class"), columnOf(child), tag,
						fieldMeta));
			} else if ("component".equals(tag) || "composite-id".equals(tag)) {
				// Built with no parent, and with the class's meta (not the field's) as the
				// inherited meta.
				ClassMapping comp = new ClassMapping(child, null, true, meta);
				String name = child.attributeValue("name");
				fields.add(new Field(name, comp.getCanonicalName(), null, tag, fieldMeta));
				// A component without a class name still gets a field but is not listed as a
				// sub-component.
				if (comp.getCanonicalName() != null) {
					subComponents.put(comp.getCanonicalName(), comp);
					allSubComponents.put(comp.getCanonicalName() + "|" + name, comp);
					// Nested entries keep their own keys. A nested key equal to one already
					// present overwrites it.
					allSubComponents.putAll(comp.getAllSubComponents());
				}
			} else if ("join".equals(tag)) {
				// Fields of a join are flattened into this class; the join itself gives no field.
				readFields(child);
			} else if ("subclass".equals(tag) || "joined-subclass".equals(tag) || "union-subclass".equals(tag)) {
				// The subclass gets this mapping as its parent (superClass and superClassMapping)
				// and this class's meta as its inherited meta.
				subclasses.add(new ClassMapping(child, this, false, meta));
			}
		}
	}

	/**
	 * The "column" attribute comes first, then a nested column element's name. The result is null
	 * if neither exists, and getColName then uses the property name.
	 */
	private static String columnOf(Element el) {
		String col = el.attributeValue("column");
		if (col == null) {
			Element c = el.element("column");
			if (c != null) {
				col = c.attributeValue("name");
			}
		}
		return col;
	}

	public static Configurator getConfigurator() {
		return configurator;
	}

	public static void setConfigurator(Configurator config) {
		configurator = config;
	}

	public static Map<String, ClassMapping> getComponents() {
		return components;
	}

	/** Collection class (base COLLECTION, no table of its own). */
	public void initCollection(MetaClass cls) {
		initSpecial(cls);
		collection = true;
	}

	/** Element type of a nested table that has no instances of its own. */
	public void initNestedType(MetaClass cls) {
		initSpecial(cls);
		nestedType = true;
	}

	/**
	 * Needs the configurator and its model to be set. class-id is stored as non-inheritable. Here
	 * the kernel flag comes from the metaClass alone, not from the configuration's kernel list.
	 */
	private void initSpecial(MetaClass cls) {
		metaClass = cls;
		canonicalName = configurator.getPackageName() + "." + configurator.getModel().makeEntityName(cls.getId());
		meta.put("class-id", new MetaAttributeHelper.MetaAttribute(cls.getId(), false));
		kernel = Boolean.TRUE.equals(cls.isKernel());
	}

	public String getCanonicalName() {
		return canonicalName;
	}

	/** Simple name of the generated class. */
	public String getGeneratedName() {
		if (canonicalName == null) {
			return null;
		}
		// "a.b.C" gives "C"; a name without a dot is returned whole.
		int pos = canonicalName.lastIndexOf('.');
		return pos < 0 ? canonicalName : canonicalName.substring(pos + 1);
	}

	public String getName() {
		return getGeneratedName();
	}

	public String getGeneratedPackageName() {
		if (canonicalName == null) {
			return null;
		}
		int pos = canonicalName.lastIndexOf('.');
		// A name without a dot has no package (null), and getDependencyNames then lists only the
		// superclass.
		return pos < 0 ? null : canonicalName.substring(0, pos);
	}

	public String getPackageName() {
		return getGeneratedPackageName();
	}

	public String getSuperClass() {
		return superClass;
	}

	/** Superclass name for the archive part (a partitioned parent is extended by its part class). */
	public String getSuperClass(ArchiveCondition condition) {
		ArchUtils.ClassPartAttributes part = getPart(condition);
		// The part's superclass wins when set; otherwise the mapped superclass is used.
		return part != null && part.getSuperClass() != null ? part.getSuperClass() : superClass;
	}

	public ClassMapping getSuperClassMapping() {
		return superClassMapping;
	}

	public void setSuperClassMapping(ClassMapping superClassMapping) {
		this.superClassMapping = superClassMapping;
	}

	public List<ClassMapping> getSubclasses() {
		return subclasses;
	}

	public List<Field> getFields() {
		return fields;
	}

	/** Fields of the superclasses (root first) followed by the own fields. */
	public List<Field> getAllFields() {
		List<Field> res = new ArrayList<Field>();
		if (superClassMapping != null) {
			// Recursion puts the root first. For C extends B extends A the order is A's fields,
			// then B's, then C's.
			res.addAll(superClassMapping.getAllFields());
		}
		res.addAll(fields);
		return res;
	}

	/** Own fields that go into the full constructor: everything but the identifier. */
	public List<Field> getLocalFieldsForFullConstructor() {
		List<Field> res = new ArrayList<Field>();
		for (Field f : fields) {
			// Only "id" fields are left out; composite-id and key-property fields stay.
			if (!f.isPrimaryKey()) {
				res.add(f);
			}
		}
		return res;
	}

	/** Constructor fields of the whole hierarchy, root class first. */
	public List<Field> getAllFieldsForFullConstructor() {
		List<Field> res = new ArrayList<Field>();
		if (superClassMapping != null) {
			res.addAll(superClassMapping.getAllFieldsForFullConstructor());
		}
		res.addAll(getLocalFieldsForFullConstructor());
		return res;
	}

	/** System columns mapped from the object table (meta mapped=OBJECT). */
	public List<Field> getSysMappedFields() {
		List<Field> res = new ArrayList<Field>();
		for (Field f : fields) {
			if ("OBJECT".equals(f.getMetaAsString("mapped"))) {
				res.add(f);
			}
		}
		return res;
	}

	public Field getFieldByName(String name) {
		for (Field f : fields) {
			// The first match wins; a field with a null name never matches.
			if (f.getName() != null && f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	public Set<String> getImports() {
		return imports;
	}

	public void addImport(String imp) {
		imports.add(imp);
	}

	/** Meta values of the attribute, or null when there are none. */
	@SuppressWarnings("unchecked")
	public Collection<Object> getMeta(String attribute) {
		return (Collection<Object>) meta.get(attribute);
	}

	public String getMetaAsString(String attribute) {
		return MetaAttributeHelper.getMetaAsString(getMeta(attribute));
	}

	public MetaClass getMetaClass() {
		return metaClass;
	}

	/** Components used by the class's own fields, by class name. */
	public Map<String, ClassMapping> getSubComponents() {
		return subComponents;
	}

	/** Components at any depth, by "class name|property name". */
	public Map<String, ClassMapping> getAllSubComponents() {
		return allSubComponents;
	}

	public String getTableName() {
		return tableName;
	}

	/** Table (with partition clause for a partitioned class) of the archive part. */
	public String getTableName(ArchiveCondition condition) {
		ArchUtils.ClassPartAttributes part = getPart(condition);
		return part != null && part.getTabName() != null ? part.getTabName() : tableName;
	}

	private ArchUtils.ClassPartAttributes getPart(ArchiveCondition condition) {
		if (partAttrs == null || partAttrs.length == 0) {
			return null;
		}
		// A single part serves every condition. With several parts the condition must be non-null,
		// and its ordinal indexes the array.
		return partAttrs.length == 1 ? partAttrs[0] : partAttrs[condition.ordinal()];
	}

	public ArchUtils.ClassPartAttributes[] getPartAttrs() {
		return partAttrs;
	}

	public boolean isComponent() {
		return component;
	}

	/** This mapping is the class of a composite identifier. */
	public boolean isCompositeId() {
		return compositeId;
	}

	/** The class has a composite identifier (several primary key attributes). */
	public boolean isWithCompositeId() {
		return withCompositeId;
	}

	public boolean isSeparateComponent() {
		return separateComponent;
	}

	public void setSeparateComponent(boolean separateComponent) {
		this.separateComponent = separateComponent;
	}

	public boolean isKernel() {
		return kernel;
	}

	public void setKernel(boolean kernel) {
		this.kernel = kernel;
	}

	public boolean isStringId() {
		return stringId;
	}

	public void setStringId(boolean stringId) {
		this.stringId = stringId;
	}

	public boolean isRowId() {
		return metaClass != null && metaClass.isRowId();
	}

	public boolean isCollection() {
		return collection;
	}

	public boolean isNestedType() {
		return nestedType;
	}

	/** An archive (log) table class: its table name carries the "#ARC" suffix. */
	public boolean isArchive() {
		// The suffix is matched anywhere in the table name, not only at its end.
		return tableName != null && tableName.contains("#ARC");
	}

	/** A class mapped onto a nested array (meta "nested_arr"). */
	public boolean isNestedArray() {
		return getMeta("nested_arr") != null;
	}

	/** Name of the nested table type of the class, or null. */
	public String getNestedCls() {
		String nested = metaClass == null ? null : metaClass.getNestedTable();
		return nested == null || nested.isEmpty() ? null : nested;
	}

	public boolean isAbstracted() {
		return metaClass != null && metaClass.isAbstracted();
	}

	public boolean shouldBeAbstract() {
		return abstractElement || isAbstracted();
	}

	/** Any field is functional (computed). */
	public boolean hasFuncAttributes() {
		for (Field f : fields) {
			if (f.isFunctional() || f.isFunctionalStruct()) {
				return true;
			}
		}
		return false;
	}

	/** Run-time qualifiers are generated (configuration qualRT) and some field carries meta qualRT. */
	public boolean hasQualRT() {
		// Without a configurator, or with qualRT off, the answer is false whatever the meta says.
		if (configurator == null || !configurator.acceptQualRT()) {
			return false;
		}
		for (Field f : fields) {
			if (f.getMeta("qualRT") != null) {
				return true;
			}
		}
		return getMeta("qualRT") != null;
	}

	/** The class's extra properties (&lt;props&gt;&lt;prop clsid=…&gt;) contain the given word. */
	public boolean hasExtraClassProp(String prop) {
		if (configurator == null || metaClass == null) {
			return false;
		}
		String props = configurator.getClassExtraProperties().get(metaClass.getId());
		// Substring match: "AB" is found in "XABY".
		return props != null && props.contains(prop);
	}

	/** The cache mode (CLASS_TABLES.CACHED, an integer), null when the class has no table or no setting. */
	public String getCached() {
		if (metaClass == null || metaClass.getTable() == null || metaClass.getTable().getCached() == null) {
			return null;
		}
		// The value is trimmed and kept as a string.
		return metaClass.getTable().getCached().trim();
	}

	/** DAO class of the class (meta "dao"), else the business DAO of the configuration. */
	public String getDAOPackage() {
		// Lookup order: meta "dao", then the metaClass DAO, then the configuration's business DAO,
		// else "".
		String dao = getMetaAsString("dao");
		if (dao.isEmpty() && metaClass != null) {
			dao = metaClass.getDAO();
		}
		if ((dao == null || dao.isEmpty()) && configurator != null) {
			dao = configurator.getBusinessDAO();
		}
		return dao == null ? "" : dao;
	}

	/** Expression giving the object access of generated code: the class's DAO instance. */
	public String getPrefObjAccess() {
		return getDAOPackage() + ".get()";
	}

	/**
	 * Names of the generated classes this class's source refers to: the superclass and the types
	 * of reference and component fields that are mapped classes of the same package.
	 */
	public List<String> getDependencyNames() {
		List<String> res = new ArrayList<String>();
		if (superClass != null) {
			res.add(superClass);
		}
		String pkg = getGeneratedPackageName();
		for (Field f : fields) {
			String type = f.getType();
			// For package "a.b", the types "a.b.C" and "a.b.x.D" count, while "a.bc.D" and
			// "java.lang.String" do not. The superclass and repeated types are listed once.
			if (type != null && pkg != null && type.startsWith(pkg + ".") && !res.contains(type)) {
				res.add(type);
			}
		}
		return res;
	}

	@Override
	public String toString() {
		return "ClassMapping " + canonicalName;
	}
}
