/*
 * Records one state change of an object: when it happened, the object id, its MetaClass, the
 * MetaState reached, and the acting user as both a user id string and a User. Equality and hashing
 * come from StandardCoreObject and use only the Long id.
 */
package ru.fentetec.platform.core.container.orm;

import java.util.Date;

import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaState;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.container.util.ToString;

public class StateHistoryItem extends StandardCoreObject
{
	private static final long serialVersionUID = -5167060768508305407L;
	private Long id;
	private Date timestamp;
	private String objectID;
	private MetaClass objectClass;
	private MetaState objectState;
	/**
	 * userID is stored apart from user, and nothing in this class keeps the two consistent.
	 */
	private String userID;
	private User user;

	/**
	 * This narrows StandardCoreObject's Object-typed getId to Long. Because equality uses only
	 * this value, items that have no id yet all compare equal to one another.
	 */
	@Override
	public Long getId() {
		return id;
	}

	@ToString
	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	@ToString
	public String getObjectID() {
		return objectID;
	}

	public void setObjectID(String objectID) {
		this.objectID = objectID;
	}

	public MetaClass getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(MetaClass objectClass) {
		this.objectClass = objectClass;
	}

	public MetaState getObjectState() {
		return objectState;
	}

	public void setObjectState(MetaState objectState) {
		this.objectState = objectState;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * When no state is set this returns an empty string rather than null, so callers can use the
	 * result as text without a null check.
	 */
	@ToString
	public String getObjectStateName() {
		if (objectState != null){
			return objectState.getName();
		}else{
			return "";
		}
	}

	/**
	 * Like getObjectStateName, this returns an empty string instead of null when no User is
	 * attached.
	 */
	public String getUserName() {
		if (user != null){
			return user.getName();
		}else{
			return "";
		}
	}

}
