/*
 * Creates a new BindingManager for each adapter requested, so managers share no state across
 * calls.
 */
package ru.fentetec.platform.business.runtime.method.binding;

import ru.fentetec.platform.business.runtime.method.IMethodAdapter;

public class BindingManagerProvider implements IBindingManager.Provider {

    @Override
    public IBindingManager get(IMethodAdapter adapter) {
        return new BindingManager(adapter);
    }

}
