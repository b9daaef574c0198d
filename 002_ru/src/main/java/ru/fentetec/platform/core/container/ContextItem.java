package ru.fentetec.platform.core.container;

/**
 * Object kept in the session context between operations (method stack, savepoints, ...).
 * SessionContext.getItem creates the item with its no-argument constructor and hands it its own
 * part of the session backend through restore; when the operation finishes, store is called on
 * every item used, so it can write back what changed.
 */
public interface ContextItem {

    /**
     * Reads the item's state from backend; the item keeps the backend for store.
     */
    void restore(ContextBackend backend);

    /**
     * Writes the item's changed state back to the backend given to restore.
     */
    void store();
}
