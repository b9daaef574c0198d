/*
 * Static entry point that creates method providers and adapters through two services looked up
 * when the class is initialized. When a lookup yields null, every call depending on that service
 * returns false or null instead of delegating.
 */
package ru.fentetec.platform.business.runtime.method;

import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public final class MethodFactory {

    /**
     * Both lookups run once, during class initialization, and the fields are never reassigned.
     */
    private static final AdapterService ADAPTER_SERVICE = ServiceUtils.lookup(AdapterService.class, null, false);
    private static final ProviderService PROVIDER_SERVICE = ServiceUtils.lookup(ProviderService.class, null, false);

    public static interface ProviderService {
        boolean inProxyMode ();
        boolean needProxy (String methodId);
        IMethod create (String methodId);
    }

    public static interface AdapterService {
        IMethodAdapter create (String methodId);
    }

    public static boolean isCompletelyMethodsCore1 () {
        return PROVIDER_SERVICE == null ? false : PROVIDER_SERVICE.inProxyMode();
    }

    public static boolean isCore1Method (String methodId) {
        return PROVIDER_SERVICE == null ? false : PROVIDER_SERVICE.needProxy(methodId);
    }

    public static IMethod createProvider (String methodId) {
        return PROVIDER_SERVICE == null ? null : PROVIDER_SERVICE.create(methodId);
    }

    public static IMethodAdapter createAdapter (String methodId) {
        return ADAPTER_SERVICE == null? null : ADAPTER_SERVICE.create(methodId);
    }
}
