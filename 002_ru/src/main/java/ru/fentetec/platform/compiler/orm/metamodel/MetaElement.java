package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;

/**
 * Base of the compiler's metamodel elements (classes, tables, columns, methods, types). The
 * elements are plain serializable value holders; the base itself carries no state.
 */
public abstract class MetaElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Protected so that only subclasses create elements; the base holds no state of its own.
	 */
	protected MetaElement() {
	}
}
