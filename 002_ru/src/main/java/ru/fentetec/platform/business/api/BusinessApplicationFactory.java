/*
 * Contract for resolving a Java class from a scheme name and for reporting a version string and a
 * last-modified time.
 */
package ru.fentetec.platform.business.api;

public interface BusinessApplicationFactory {

    Class getJavaClass(String schemeName) throws ClassNotFoundException;

    String getVersion();

    long getLastModified();

}
