/*
 * Holds the metadata of one view: names, owning class, linked extension and source views, rights
 * strings, child collections and a bar-delimited properties string. Collection getters create
 * empty mutable containers on first call, so callers fill them in place. Flags and values such as
 * the base class are read from propertiesString by substring checks and extractProperty. The
 * filter method is fetched from MetamodelDataAccess by this view's own id on first request and
 * then cached.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * Мета-представление.
 */
public class MetaView extends StandardCoreObject {
	private static final long serialVersionUID = 1L;
	protected String id;
	private String name;
	private String shortName;
	private MetaClass ownerClass;
	/**
	 * Read through isNullSafeDefaultView, which treats null, 0, 2 and negatives as off, so 1 or 3
	 * give true.
	 */
	private Integer defaultView;
	private Boolean propagated;
	private String cellStyleScript;
	/**
	 * Bar-delimited text such as "|PlPlus|BaseClass DOC": a bare "|Key" is a flag, while "|Key
	 * value" carries a value up to the next bar.
	 */
	private String propertiesString;
	private String hierarchyAttribute;
	private MetaView extensionView;
	private MetaView sourceView;
	private String objectRights;
	private String orderByString;
	private String hintString;
	private String notRights;
	private String accessGroup;
	private ViewType viewType;

	private MetaMethod filterMethod;
	/**
	 * Kept apart from filterMethod being null, so a lookup that found nothing is cached too and
	 * not repeated.
	 */
	private boolean filterMethodUninitialized = true;

	protected List<MetaMethod> methods;
	protected List<MetaViewColumn> columns;
	protected List<MetaViewColumn> allColumns;
	protected Map<String, MetaTopic> topics;
	protected Map<String, MetaViewPrint> printPatterns;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@ToString
	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public MetaClass getOwnerClass() {
		return ownerClass;
	}

	public void setOwnerClass(MetaClass ownerClass) {
		this.ownerClass = ownerClass;
	}

	public void setDefaultView(Integer defaultView) {
		this.defaultView = defaultView;
	}

	@ToString
	public Integer getDefaultView() {
		return defaultView;
	}

	public boolean isNullSafeDefaultView() {
		if (defaultView == null || defaultView == 0 || defaultView == 2) {
			return false;
		}
		return defaultView > 0;
	}

	public String getCellStyleScript() {
		return cellStyleScript;
	}

	public void setCellStyleScript(String cellStyleScript) {
		this.cellStyleScript = cellStyleScript;
	}

	public String getPropertiesString() {
		return propertiesString;
	}

	public void setPropertiesString(String propertiesString) {
		this.propertiesString = propertiesString;
	}

	public String getHierarchyAttribute() {
		return hierarchyAttribute;
	}

	public void setHierarchyAttribute(String hierarchyAttribute) {
		this.hierarchyAttribute = hierarchyAttribute;
	}

	public MetaView getExtensionView() {
		return extensionView;
	}

	public String getExtensionViewId() {
		if (extensionView == null) {
			return null;
		}
		return extensionView.getId();
	}

	public void setExtensionView(MetaView extensionView) {
		this.extensionView = extensionView;
	}

	public MetaView getSourceView() {
		return sourceView;
	}

	public String getSourceViewId() {
		if (sourceView == null) {
			return null;
		}
		return sourceView.getId();
	}

	public void setSourceView(MetaView sourceView) {
		this.sourceView = sourceView;
	}

	public String getObjectRights() {
		return objectRights;
	}

	public void setObjectRights(String objectRights) {
		this.objectRights = objectRights;
	}

	public String getNullSafeObjectRights() {
		// Only null maps to "0"; an empty string is returned as is, unlike getNotRights.
		return objectRights == null ? "0" : objectRights;
	}

	public String getOrderByString() {
		return orderByString;
	}

	public void setOrderByString(String orderByString) {
		this.orderByString = orderByString;
	}

	public String getHintString() {
		return hintString;
	}

	public void setHintString(String hintString) {
		this.hintString = hintString;
	}

	public String getNotRights() {
		if (notRights == null || notRights.isEmpty()) {
			// Writes the default back into the field, so from now on the view stores "0" instead
			// of null or empty.
			notRights = "0";
		}
		return notRights;
	}

	public void setNotRights(String notRights) {
		this.notRights = notRights;
	}

	public String getAccessGroup() {
		return accessGroup;
	}

	public void setAccessGroup(String accessGroup) {
		this.accessGroup = accessGroup;
	}

	public MetaMethod getFilterMethod() {
		if (filterMethodUninitialized) {
			// The lookup uses this view's id, so the id must be set before the first call; a later
			// id change does not refresh the cached result.
			filterMethod = MetamodelDataAccess.getInstance().getMethodById(getId());
			// A method of any type other than FILTER is dropped, and null is cached in its place.
			if (filterMethod != null && filterMethod.getMethodType() != MethodType.FILTER) {
				filterMethod = null;
			}
			filterMethodUninitialized = false;
		}
		return filterMethod;
	}

	public ViewType getViewType() {
		return viewType;
	}

	public void setViewType(ViewType viewType) {
		this.viewType = viewType;
	}

	@ToString
	public Boolean isPropagated() {
		return propagated;
	}

	public void setPropagated(Boolean propagated) {
		this.propagated = propagated;
	}

	public boolean isNullSafePropagated() {
		return propagated == null ? false : propagated.booleanValue();
	}

	public List<MetaMethod> getMethods() {
		if (methods == null) {
			methods = new ArrayList<MetaMethod>();
		}
		return methods;
	}

	public List<MetaViewColumn> getColumns() {
		if (columns == null) {
			columns = new ArrayList<MetaViewColumn>();
		}
		return columns;
	}

	public List<MetaViewColumn> getAllColumns() {
		if (allColumns == null) {
			allColumns = new ArrayList<MetaViewColumn>();
		}
		return allColumns;
	}

	public Map<String, MetaTopic> getTopics() {
		if (topics == null) {
			topics = new HashMap<String, MetaTopic>();
		}
		return topics;
	}

	public Map<String, MetaViewPrint> getPrintPatterns() {
		if (printPatterns == null) {
			printPatterns = new HashMap<String, MetaViewPrint>();
		}
		return printPatterns;
	}

	public boolean needToUploadUserContext() {
		// Returns false only when the global views context analyzer is on and the string contains
		// the exact, case-sensitive marker "|USERCONTEXT 0"; null properties give true.
		return propertiesString == null ? true : (!GlobalSettings.get().isViewsContextAnalyzer() || !propertiesString.contains("|USERCONTEXT 0"));
	}

	public boolean noCheckArrays() {
		// Flag checks are plain case-sensitive substring tests, so "|PlPlus|NoSystem" makes both
		// isPlPlus and dontAddSystemColumns true.
		return propertiesString == null ? false : propertiesString.contains("|NoCheckArrays");
	}

	public boolean dontAddSystemColumns() {
		return propertiesString == null ? false : propertiesString.contains("|NoSystem");
	}

	public boolean isNoContext() {
		return propertiesString == null ? false : propertiesString.contains("|NoContext");
	}

	public boolean isContext() {
		return propertiesString == null ? false : propertiesString.contains("|Context");
	}

	public boolean isObjPriority() {
		return propertiesString == null ? false : propertiesString.contains("|ObjPriority");
	}

	public boolean isPlPlus() {
		return propertiesString == null ? false : propertiesString.contains("|PlPlus");
	}

	public boolean isComplex() {
		return propertiesString == null ? false : propertiesString.contains("|Complex");
	}

	public String getBaseClass() {
		// Longer keys sharing the prefix are skipped: in "|BaseClassIncompatible 1|BaseClass DOC"
		// the first hit is followed by "I", so the search resumes at the next bar and returns
		// "DOC".
		return extractProperty("|BaseClass");
	}

	public boolean isBaseClassIncompatible() {
		// A bare flag or empty value reads as "1" too, so "|BaseClassIncompatible|X" gives true.
		return "1".equals(extractProperty("|BaseClassIncompatible"));
	}

	public boolean isNotOverrideSystemColumns() {
		// True only when the flag is followed by " 0"; a bare "|OverrideSystemColumns" gives
		// false.
		return propertiesString == null ? false : propertiesString.contains("|OverrideSystemColumns 0");
	}

	/**
	 * Returns null for an empty string or an absent key, and the whole trimmed string for a null
	 * or empty key; keys starting with a bar are matched case-sensitively, others
	 * case-insensitively.
	 */
	private String extractProperty(String property) {
		if ((propertiesString == null) || propertiesString.isEmpty()) {
			return null;
		}
		if ((property == null) || property.isEmpty()) {
			return propertiesString.trim();
		}
		String dlm = "|";
		String vProperty = property.trim();

		if (dlm.equals(vProperty.substring(0, 1))) {
			int pos = 0;
			while (true) {
				int p1 = propertiesString.indexOf(vProperty, pos);
				if (p1 > -1) {
					p1 += vProperty.length();
				} else {
					break;
				}
				pos = propertiesString.indexOf(dlm, p1);
				// The next bar or the end of the string right after the key means a bare flag,
				// which counts as "1".
				if (p1 == pos || p1 == propertiesString.length()) {
					return "1";
				}
				// A space right after the key starts a value running to the next bar or the end;
				// any other character means a longer key, which is skipped.
				int p2 = propertiesString.indexOf(' ', p1);
				if (p2 == p1) {
					if (pos > -1) {
						String res = propertiesString.substring(p2+1, pos);
						// An empty value, as in "|Key |X", still reads as "1".
						return ((res == null) || (res.isEmpty())) ? "1" : res;
					} else {
						String res = propertiesString.substring(p2+1);
						return ((res == null) || (res.isEmpty())) ? "1" : res;
					}
				}
				// No bar follows the rejected match, so no further key can start and null is
				// returned.
				if (pos == -1) {
					break;
				}
			}
		} else {
			// Searches an upper-cased copy for "|KEY ", so the key must be followed by a space.
			int pos = propertiesString.toUpperCase().indexOf(dlm + vProperty.toUpperCase() + " ");
			if (pos > -1) {
				// Skips bar, key and space: key "baseclass" in "|BaseClass DOC|X" gives pos 0, p1
				// 11 and "DOC"; an empty value comes back as "" here, not "1".
				int p1 = pos + vProperty.length() + 2;
				int p2 = propertiesString.indexOf(dlm, p1);
				if (p2 > -1) {
					return propertiesString.substring(p1, p2);
				} else {
					return propertiesString.substring(p1);
				}
			}
		}
		return null;
	}
}
