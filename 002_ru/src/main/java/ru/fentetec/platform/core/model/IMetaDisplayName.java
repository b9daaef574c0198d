package ru.fentetec.platform.core.model;

/**
 * A metamodel object that can name itself in messages, e.g. "[CLASS_ID].SHORT_NAME".
 */
public interface IMetaDisplayName {

    /**
     * This text is for messages only; nothing here makes it unique or stable.
     */
    String getDisplayName();
}
