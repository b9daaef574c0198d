package ru.fentetec.platform.business.runtime;

import ru.fentetec.platform.core.container.UserContextInitializer;

/**
 * Реализация контекста пользователя для инициализации контекста user_context приложения.
 */
public class UserContextInitializerImpl implements UserContextInitializer {

    @Override
    public void initializeContext() {
        // The user context is initialised before the user lock is opened.
        Context.initUserContext(false);
        Context.initUserLockOpen();
    }
}
