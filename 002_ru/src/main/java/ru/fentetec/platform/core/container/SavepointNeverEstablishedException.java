/*
 * Unchecked error for a savepoint name that was never set; the message quotes the given name
 * verbatim, so a null name appears as null.
 */
package ru.fentetec.platform.core.container;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

public class SavepointNeverEstablishedException extends CoreRuntimeException
{
    private static final long serialVersionUID = 1L;

    public SavepointNeverEstablishedException(String savepoint)
    {
        super("savepoint_never_established", -1086, 
        		"точка отката '"+savepoint+"' вообще не установлена");
    }
    

}
