/*
 * Creates MethodAdapter instances, using the no-argument constructor when the method id is null.
 */
package ru.fentetec.platform.business.runtime.method;

public class MethodFactoryService implements MethodFactory.AdapterService {

    @Override
    public IMethodAdapter create (String methodId) {
        return (methodId == null) ? new MethodAdapter() : new MethodAdapter(methodId);
    }
}
