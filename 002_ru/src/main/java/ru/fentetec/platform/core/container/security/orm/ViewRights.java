/*
 * Links a User subject to a view, named by view id and view class id. All three fields form the
 * identity: equals and hashCode hand them in the same order to CoreObjectUtils, so a change to one
 * list should be mirrored in the other.
 */
package ru.fentetec.platform.core.container.security.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

public class ViewRights extends CoreObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private User subject;
	private String viewId;
	private String viewClassId;

	public User getSubject() {
		return subject;
	}

	public void setSubject(User subject) {
		this.subject = subject;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public String getViewClassId() {
		return viewClassId;
	}

	public void setViewClassId(String viewClassId) {
		this.viewClassId = viewClassId;
	}

	@Override
	public boolean equals(Object obj) {
		// Null or an object of another type fails instanceof and gives false.
		if (obj instanceof ViewRights) {
			ViewRights other = (ViewRights) obj;
			return CoreObjectUtils.compositeEquals(subject, viewId, viewClassId, other.subject, other.viewId, other.viewClassId);
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return CoreObjectUtils.compositeHashCode(subject, viewId, viewClassId);
	}
}
