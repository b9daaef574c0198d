/*
 * Abstract Package-derived base for comparable, serializable, copyable, nullable values that
 * expose a string form.
 */
package ru.fentetec.platform.core.runtime.type;

import java.io.Serializable;

public abstract class XmlType extends ru.fentetec.platform.core.runtime.type.Package implements Comparable<XmlType>, Serializable, Clonable<XmlType>, Nullable {

	private static final long serialVersionUID = 1L;

	public abstract String getStringValue();

}
