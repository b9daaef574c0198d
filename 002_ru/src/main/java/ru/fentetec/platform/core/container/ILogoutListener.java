/*
 * Single-method callback interface; implementations supply onLogout, which takes no arguments and
 * returns nothing.
 */
package ru.fentetec.platform.core.container;

public interface ILogoutListener {

	void onLogout();

}
