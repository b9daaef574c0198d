/*
 * Contract for handling pending session events, with a flag that selects how they are gathered.
 */
package ru.fentetec.platform.business.runtime;

public interface IEventManager {
    void processEvents(boolean inDebugTextCommand);
}
