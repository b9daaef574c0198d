/*
 * Returns a fresh CommonConfiguration on each get, so callers never share configuration state.
 */
package ru.fentetec.platform.hibernate.cfg;

import ru.fentetec.platform.hibernate.SessionFactoryConfiguration;

public class CommonConfigurationProvider implements SessionFactoryConfiguration.Provider {

    @Override
    public SessionFactoryConfiguration get() {
        return new CommonConfiguration();
    }
}
