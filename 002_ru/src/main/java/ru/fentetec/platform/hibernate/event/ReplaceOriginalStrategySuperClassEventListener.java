/*
 * Duplication strategy that treats a new listener as a match when its direct superclass is exactly
 * the class of an existing listener, and then replaces the existing one. For example, a subclass
 * of DefaultLoadEventListener replaces a registered DefaultLoadEventListener.
 */
package ru.fentetec.platform.hibernate.event;

import org.hibernate.event.service.spi.DuplicationStrategy;

public class ReplaceOriginalStrategySuperClassEventListener implements DuplicationStrategy {

    @Override
    public boolean areMatch(Object listener, Object original) {
        return listener.getClass().getSuperclass().equals(original.getClass());
    }

    @Override
    public Action getAction() {
        return Action.REPLACE_ORIGINAL;
    }
}
