/*
 * Error reporting that the current package state was discarded. Every instance passes the same
 * fixed code, the number -4068 and a Russian message to CoreRuntimeException.
 */
package ru.fentetec.platform.business.runtime.exception;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

public class ExistingStateOfPackagesHasBeenDiscardedException extends CoreRuntimeException {

    private static final long serialVersionUID = 1L;

    public ExistingStateOfPackagesHasBeenDiscardedException() {
        super("existing state of packages has been discarded", -4068, "Текущее состояние пакетов было сброшено");
    }
}
