package ru.fentetec.platform.hibernate;

import ru.fentetec.platform.core.runtime.service.SettingService;

/**
 * Container settings for the dialect tests: none are set.
 */
public class TestSettingService implements SettingService {

    @Override
    public boolean hasContainerSetting(String name) {
        return false;
    }

    @Override
    public String getContainerSetting(String name) {
        return null;
    }
}
