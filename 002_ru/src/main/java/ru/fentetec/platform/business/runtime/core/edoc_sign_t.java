/*
 * Declares an empty final class with no fields or methods.
 */
package ru.fentetec.platform.business.runtime.core;

public final class edoc_sign_t {

}
