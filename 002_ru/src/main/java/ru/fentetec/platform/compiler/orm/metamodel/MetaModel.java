/*
 * Acts as an in-memory registry for the compiler's metamodel: classes by id, methods by id and by
 * a class-plus-short-name key, table info, entity names, class mappings, daoClasses entries and
 * database object types. Besides plain accessors, it walks parent links through the classes map to
 * collect inherited attributes, build a dotted ancestry string and count a class's depth. It also
 * turns raw names into entity and member names with help from the two stop lists. Each map starts
 * empty, and each setter replaces a whole map, so a caller still holding the old map no longer
 * sees the model's contents.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.hbm2java.ClassMapping;
import ru.fentetec.platform.compiler.orm.util.MultiHashMap;
import ru.fentetec.platform.compiler.orm.util.MultiMap;
import ru.fentetec.platform.core.runtime.util.StringLibrary;

public class MetaModel {

	/**
	 * Keyed by class id. The parent walks below look each ancestor up here by parentId, so a
	 * parent that is missing from this map ends the walk.
	 */
	private Map<String, MetaClass> classes = new HashMap<String, MetaClass>();
	/**
	 * Only the keys matter to makeEntityName, which tests containsKey; the mapped values are never
	 * read here.
	 */
	private Map<String, String> stopList = new HashMap<String, String>();
	
	/**
	 * Per-class lists of attribute names, keyed by class id, read by makeMemberName(name, id).
	 */
	private MultiMap stopListOfAttrs = new MultiHashMap();

	private Map<String, MetaMethod> allMethodIds = new HashMap<String, MetaMethod>();
	private Map<String, MetaMethod> allMethodSNs = new HashMap<String, MetaMethod>();
	
	private Map<String, MetaTableInfo> tablesInfo = new HashMap<String, MetaTableInfo>();
	private Map<String, String> classEntityNames = new HashMap<String, String>();

	private Map<String, ClassMapping> classMappingsCol = new HashMap<String, ClassMapping>();
	
    /**
     * Each value is a HashSet of String arrays. Arrays use identity equality, so two arrays with
     * equal contents are both kept.
     */
    private Map<String, HashSet<String[]>> daoClasses = new HashMap<String, HashSet<String[]>>();
    
    private Map<String, MetaOracleType> oracleTypes = new HashMap<String, MetaOracleType>();
	
	/**
	 * Boxed flags that are only stored and returned here; no method in this class sets them on its
	 * own.
	 */
	private Boolean filled = false;
	private Boolean fullFilled = false;
	
	/**
	 * Column names paired with field names further down: CLASS_ID with classId, STATE_ID with
	 * stateId, COLLECTION_ID with collectionId, C_VALUE with value, and KEY with key. key$ has no
	 * paired field constant.
	 */
	public static final String META_SERVICE_COLUMN_CLASS_ID = "CLASS_ID";
	public static final String META_SERVICE_COLUMN_STATE_ID = "STATE_ID";
	public static final String META_SERVICE_COLUMN_COLLECTION_ID = "COLLECTION_ID";
	public static final String META_SERVICE_COLUMN_VALUE = "C_VALUE";
	public static final String META_SERVICE_COLUMN_KEY = "KEY";
	public static final String META_SERVICE_COLUMN_KEY_A = "key$";
	public static final String META_SERVICE_COLUMN_CLASS_ID_F = "classId";
	public static final String META_SERVICE_COLUMN_STATE_ID_F = "stateId";
	public static final String META_SERVICE_COLUMN_COLLECTION_ID_F = "collectionId";
	public static final String META_SERVICE_COLUMN_VALUE_F = "value";
	public static final String META_SERVICE_COLUMN_KEY_F = "key";

	public MetaModel() {
		super();
	}

	public void setClasses(Map<String, MetaClass> val) {
		this.classes = val;
	}

	public Map<String, MetaClass> getClasses() {
		return classes;
	}

	public void setFilled (Boolean val) {
		this.filled = val;
	}

	public Boolean getFilled () {
		return filled;
	}

	public void setStopList(Map<String, String> val) {
		this.stopList = val;
	}

	public Map<String, String> getStopList() {
		return stopList;
	}

	public void setStopListOfAttrs(MultiMap val) {
		this.stopListOfAttrs = val;
	}

	/**
	 * Returns null when no list is stored for the class. The value is cast to ArrayList, so any
	 * other stored type throws ClassCastException here.
	 */
	public ArrayList<String> getStopListOfAttrs(String clId) {
		return (ArrayList<String>) stopListOfAttrs.get(clId);
	}

	/**
	 * Without a stop list, the name goes straight to makeMemberName with true. With a stop list,
	 * underscores are removed before the lookup, so "MY_ATTR" matches a stored "MYATTR". On a
	 * match, the second argument becomes false, and if fromEscapeStrings accepts the lowercased
	 * name, an underscore is prefixed, so "_MY_ATTR" is what gets converted.
	 */
	public String makeMemberName(String name, String id) {
		final ArrayList<String> theListOfAttrs = getStopListOfAttrs(id);
		if (theListOfAttrs == null) {
			return StringLibrary.makeMemberName(name, true, false);
		}
		boolean isExactly = theListOfAttrs.contains(name.replace("_", ""));
		boolean isAttrHasSymbolUnderline = isExactly && StringLibrary.fromEscapeStrings(name.toLowerCase());
		if (isAttrHasSymbolUnderline) {
			name = '_' + name;
		}
		return StringLibrary.makeMemberName(name, !isExactly, false);
	}

	/**
	 * Passes false to makeEntityName when val is a stop-list key and true otherwise, then runs the
	 * result through escapeMemberName.
	 */
	public String makeEntityName(String val) {
		return StringLibrary.escapeMemberName(StringLibrary.makeEntityName(val, getStopList().containsKey(val) ? false : true), true);
	}

	public String makeMemberName(String val) {
		return StringLibrary.makeMemberName(val, true);
	}

	public void setFullFilled(Boolean val) {
		this.fullFilled = val;
	}

	public Boolean getFullFilled() {
		return fullFilled;
	}

	public void setAllMethodIds(Map<String, MetaMethod> val) {
		this.allMethodIds = val;
	}

	public Map<String, MetaMethod> getAllMethodIds() {
		return allMethodIds;
	}

	public void setAllMethodSNs(Map<String, MetaMethod> val) {
		this.allMethodSNs = val;
	}

	public Map<String, MetaMethod> getAllMethodSNs() {
		return allMethodSNs;
	}

	/**
	 * Joins the two parts with "#": class "C1" and short name "save" give "C1#save". A null part
	 * becomes the text "null".
	 */
	public String getMethodSNKey(String classId, String shortName) {
		return classId+"#"+shortName;
	}

	/**
	 * Adds the class's own attributes first and then recurses into its parent, so the list runs
	 * from the child to the root. Same-named attributes from several levels all appear. The walk
	 * ends at a class with no parentId or whose parent is not in classes. The cols list is
	 * appended to, not cleared.
	 */
	public void getAllAttrs(MetaClass plpClass, List<MetaClassAttribute> cols) {

		for (MetaClassAttribute a: plpClass.getAttribs().values()) {
			cols.add(a);
		}
		if (plpClass.getParentId() != null) {
			MetaClass parent = getClasses().get(plpClass.getParentId());
			if (parent != null) {
				getAllAttrs(parent, cols);
			}
		}
	}

	/**
	 * Returns null for an unknown class id. Otherwise it returns the id followed by each
	 * ancestor's id, joined by dots: C with parent B, and B with parent A, gives "C.B.A". An
	 * ancestor missing from classes ends the chain at that point.
	 */
	public String getQualifier(String classId) {
		String res = null;
		MetaClass parent = null;
		MetaClass plpClass = getClasses().get(classId);
		if (plpClass == null) {
			return null;
		}
		res = classId;
		parent = plpClass;
		while (parent != null && parent.getParentId() != null) {
			parent = getClasses().get(parent.getParentId());
			if (parent != null) {
				res += "."+parent.getId();
			}
		}
		return res;
	}

	/**
	 * Counts the ancestors reachable through classes: a null or root class gives 0, and C to B to
	 * A gives 2. The loop checks that the parent is present before stepping to it, so a dangling
	 * parent id adds nothing to the count.
	 */
	public Integer getClassLevel(MetaClass plpClass) {

		Integer res = 0;
		if (plpClass != null && plpClass.getParentId() != null) {
			MetaClass parent;
			parent = plpClass;
			while (parent.getParentId() != null && getClasses().get(parent.getParentId()) != null) {
				parent = getClasses().get(parent.getParentId());
				res++;
			}
		}
		return res;

	}

	public void setClassEntityNames(Map<String, String> classEntityNames) {
		this.classEntityNames = classEntityNames;
	}

	public Map<String, String> getClassEntityNames() {
		return classEntityNames;
	}

	public void setTablesInfo(Map<String, MetaTableInfo> tablesInfo) {
		this.tablesInfo = tablesInfo;
	}

	public Map<String, MetaTableInfo> getTablesInfo() {
		return tablesInfo;
	}

	public void setClassMappingsCol(Map<String, ClassMapping> classMappingsCol) {
		this.classMappingsCol = classMappingsCol;
	}

	public Map<String, ClassMapping> getClassMappingsCol() {
		return classMappingsCol;
	}

	
	public void setDaoClasses(Map<String, HashSet<String[]>> val) {
		this.daoClasses = val;
	}

	public Map<String, HashSet<String[]>> getDaoClasses() {
		return daoClasses;
	}
	
	public Map<String, MetaOracleType> getOracleTypes() {
		return oracleTypes;
	}

	public void setOracleTypes(Map<String, MetaOracleType> oracleTypes) {
		this.oracleTypes = oracleTypes;		
	}

}
