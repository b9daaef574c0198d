/*
 * A MethodAdapter built from a sub-method id that is also marked as an ISubMethod.
 */
package ru.fentetec.platform.business.runtime.method;

public class SubMethodAdapter extends MethodAdapter implements ISubMethod{

	private static final long serialVersionUID = 1L;

	public SubMethodAdapter(String subMethodId) {
		super(subMethodId);
	}
		
}
