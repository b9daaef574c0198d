/*
 * Enumerates the known user property keywords, each carrying the exact text used in a properties
 * string. A static map built from every constant finds keywords by that text, and isRole uses the
 * lookup to tell whether a keyword is one of the nine role properties.
 */
package ru.fentetec.platform.core.container.security.orm;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public enum UserProperty {

	/**
	 * A Java identifier can't begin with a digit, so the constant is _2L_LOCK while its text is
	 * "2L_LOCK"; lookups must use the name field, not name().
	 */
	_2L_LOCK("2L_LOCK"),

	ADMIN("ADMIN"),

	AUTH_DOMAIN("AUTH_DOMAIN"),

	ALLOBJECTS("ALLOBJECTS"),

	BCR_KEY("BCR_KEY"),

	CONTEXT("CONTEXT"),

	EXPIRE("EXPIRE"),

	INFO_SECURITY_ADMIN("INFO_SECURITY_ADMIN"),

	INIT_SESSION("INIT_SESSION"),

	LOCK("LOCK"),

	OPEN_SESSION("OPEN_SESSION"),

	OREPORT("OREPORT"),

	PDADMIN("PDADMIN"),

	PERSONAL_DATA("PERSONAL_DATA"),

	PICKER("PICKER"),

	PROFILE("PROFILE"),

	READ_ONLY("READ_ONLY"),

	REVISOR("REVISOR"),

	RIGHTS_ONLY("RIGHTS_ONLY"),

	SENIOR("SENIOR"),

	SESSION("SESSION"),

	SYNC_GROUPS("SYNC_GROUPS"),

	SYSPRM("SYSPRM"),

	SYSUSER("SYSUSER"),

	TECHNOLOGIST("TECHNOLOGIST"),

	UADMIN("UADMIN"),

	UPICKER("UPICKER"),

	VIEWPRINTLOCK("VIEWPRINTLOCK"),

	;

	private static final Map<String, UserProperty> BY_NAME = new HashMap<>();
	static {
		// Enum constants are created before the static block runs, so values() already holds all
		// of them here.
		for (UserProperty e: values()) {
			BY_NAME.put(e.name, e);
		}
	}
	public final String name;

	UserProperty(String name) {
		this.name = name;
	}

	public static UserProperty valueOfName(String name) {
		return BY_NAME.get(name);
	}

	public static boolean isRole (String name) {
		// Trims and uppercases first, so " admin " finds ADMIN and returns true, while valueOfName
		// itself is case-sensitive. Null input becomes empty, finds nothing and gives false; known
		// keys outside the case list, such as PROFILE, also give false.
		UserProperty property = UserProperty.valueOfName(StringUtils.stripToEmpty(name).toUpperCase());
		if (property == null) {
			return false;
		}
		switch (property) {
			case ADMIN:
			case PICKER:
			case UADMIN:
			case UPICKER:
			case REVISOR:
			case OPEN_SESSION:
			case INIT_SESSION:
			case PDADMIN:
			case LOCK:
				return true;
			default:
				return false;
		}
	}
}
