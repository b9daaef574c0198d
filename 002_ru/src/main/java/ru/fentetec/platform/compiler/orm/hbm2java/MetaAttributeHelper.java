package ru.fentetec.platform.compiler.orm.hbm2java;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

import ru.fentetec.platform.compiler.orm.util.MultiHashMap;
import ru.fentetec.platform.compiler.orm.util.MultiMap;

/**
 * Reads the &lt;meta attribute="x" inherit="true|false"&gt;value&lt;/meta&gt; tags of a mapping
 * element. Meta values are kept in a MultiMap: attribute name to a list of MetaAttribute. Values
 * marked inheritable (the default) pass from a class to its fields and subclasses.
 */
public class MetaAttributeHelper {

	/**
	 * One meta value and whether it is passed on to nested elements.
	 */
	public static class MetaAttribute {
		public final String value;
		public final boolean inheritable;

		public MetaAttribute(String value, boolean inheritable) {
			this.value = value;
			this.inheritable = inheritable;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private MetaAttributeHelper() {
	}

	/**
	 * The element's own meta tags, merged with the inheritable values of inherited for the
	 * attributes the element does not set itself.
	 */
	@SuppressWarnings("unchecked")
	public static MultiMap loadAndMergeMetaMap(Element element, MultiMap inherited) {
		MultiMap result = new MultiHashMap();
		for (Iterator<?> it = element.elementIterator("meta"); it.hasNext();) {
			Element meta = (Element) it.next();
			String attribute = meta.attributeValue("attribute");
			String inherit = meta.attributeValue("inherit");
			// An absent "inherit" means inheritable. Any value other than "true" (any case) means
			// not.
			boolean inheritable = inherit == null || Boolean.parseBoolean(inherit);
			result.put(attribute, new MetaAttribute(meta.getText(), inheritable));
		}
		if (inherited != null) {
			for (Object keyObj : inherited.keySet()) {
				// Own tags hide all inherited values of that attribute. A field with its own "a"
				// gets only its own "a", never the class's.
				if (result.containsKey(keyObj)) {
					continue;
				}
				for (Object value : (Collection<Object>) inherited.get(keyObj)) {
					MetaAttribute attr = (MetaAttribute) value;
					// Non-inheritable values stop here and reach no nested element.
					if (attr.inheritable) {
						result.put(keyObj, attr);
					}
				}
			}
		}
		return result;
	}

	/**
	 * The values joined without separator; "" for null or an empty collection.
	 */
	public static String getMetaAsString(Collection<?> meta) {
		if (meta == null || meta.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Object o : meta) {
			// Plain values that are not MetaAttribute are printed with String.valueOf.
			sb.append(o instanceof MetaAttribute ? ((MetaAttribute) o).value : String.valueOf(o));
		}
		return sb.toString();
	}

	/**
	 * The values joined with the separator.
	 */
	public static String getMetaAsString(Collection<?> meta, String separator) {
		if (meta == null || meta.isEmpty()) {
			return "";
		}
		List<String> values = new ArrayList<String>();
		for (Object o : meta) {
			values.add(o instanceof MetaAttribute ? ((MetaAttribute) o).value : String.valueOf(o));
		}
		return String.join(separator, values);
	}

	/**
	 * "true" (any case, trimmed) gives true, any other value false; no value gives defaultValue.
	 */
	public static boolean getMetaAsBool(Collection<?> meta, boolean defaultValue) {
		if (meta == null || meta.isEmpty()) {
			return defaultValue;
		}
		// Several values are joined before parsing, so "true" twice gives "truetrue", which is
		// false.
		return Boolean.parseBoolean(getMetaAsString(meta).trim());
	}
}
