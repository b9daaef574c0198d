/*
 * Contract for code that initializes a user context; Holder gathers every implementation
 * registered with ServiceLoader, once, when Holder is first used.
 */
package ru.fentetec.platform.core.container;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceLoader;

public interface UserContextInitializer {

    void initializeContext();

    class Holder {
        private static Collection<UserContextInitializer> initializers = new ArrayList<>();
        static {
            for (UserContextInitializer initializer : ServiceLoader.load(UserContextInitializer.class)) {
                initializers.add(initializer);
            }
        }

        /**
         * Returns the internal collection itself, so all callers share it.
         */
        static public Collection<UserContextInitializer> getInstances() {
            return initializers;
        }
    }

}
