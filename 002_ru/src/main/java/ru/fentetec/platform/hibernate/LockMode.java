/*
 * Lock modes taken by the QueryService get, refresh and lock calls.
 */
package ru.fentetec.platform.hibernate;

public enum LockMode {

	NONE,
	READ,
	UPGRADE,
	UPGRADE_NOWAIT;
	
}
