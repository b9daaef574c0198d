/*
 * Contract for producing a Java name for a given package name.
 */
package ru.fentetec.platform.business.runtime.type;

public interface JavaName {
	String getJavaName(String pkgName);
}
