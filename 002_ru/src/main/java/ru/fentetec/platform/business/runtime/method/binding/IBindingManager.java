/*
 * Contract for processing a method's bindings of a given type, optionally with a collection of
 * changed controls, returning the errors found; Provider creates a manager for a method adapter.
 */
package ru.fentetec.platform.business.runtime.method.binding;

import java.util.Collection;
import java.util.List;

import ru.fentetec.platform.business.runtime.method.ControlChange;
import ru.fentetec.platform.business.runtime.method.IMethodAdapter;

public interface IBindingManager {
	static final String BIND_VAL_UPD = "2";
	static final String BIND_VAL = "3";
	static final String BIND_UPD = "4";

	public interface Provider {
		IBindingManager get(IMethodAdapter ma);
	}
	
	List<BindingError> processBinds(final String bindType);
	
	List<BindingError> processBinds(final String bindType, Collection<ControlChange>chgControls);
	
}
