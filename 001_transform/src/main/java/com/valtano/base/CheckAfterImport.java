package com.valtano.base;

import java.io.IOException;

import org.eclipse.core.resources.IFile;

/**
 * A main node that checks (and, where needed, converts) itself once it has been imported from
 * its file
 */
public interface CheckAfterImport
{
    /**
     * An IOException reports that the file could not be checked or converted.
     */
    public void checkAfterImport(IFile file) throws IOException;
}
