/*
 * Links one method to the view that offers it, with identity made of the owner view and the method
 * together.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

/**
 * Дополнительный метод мета-представления.
 */
public class MetaViewMethod extends CoreObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private MetaView ownerView;
	private MetaMethod method;

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MetaViewMethod) {
			MetaViewMethod other = (MetaViewMethod) obj;
			// Both fields must match, so the same method under another view is a different entry;
			// hashCode covers the same pair.
			return CoreObjectUtils.compositeEquals(ownerView, method, other.ownerView, other.method);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return CoreObjectUtils.compositeHashCode(method, ownerView);
	}

	public MetaView getOwnerView() {
		return ownerView;
	}

	public void setOwnerView(MetaView ownerView) {
		this.ownerView = ownerView;
	}

	public MetaMethod getMethod() {
		return method;
	}

	public void setMethod(MetaMethod method) {
		this.method = method;
	}
}
