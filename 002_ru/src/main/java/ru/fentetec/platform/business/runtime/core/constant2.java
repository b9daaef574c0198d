/*
 * Binds the core constant2 package to the core package provider and adds no members of its own.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;

public final class constant2 extends ru.fentetec.platform.core.packages.constant2 {
	private final static long serialVersionUID = 9003797959055671569L;

	public constant2() {
		super(new CorePackageProviderImpl());
	}
}
