package com.valtano.base;

import org.eclipse.core.resources.IFile;

/**
 * Where a main object is stored: its file in the workspace, and the file's modification stamp
 * when the object was loaded from it or saved to it, to tell when the file was changed since.
 */
public class ReposDelegate
{
    protected IFile _resource;
    /**
     * NULL_STAMP until a resource is set.
     */
    protected long  _modificationStamp = IFile.NULL_STAMP;

    public ReposDelegate()
    {
    }

    public ReposDelegate(IFile resource)
    {
        setResource(resource);
    }

    public IFile getResource()
    {
        return _resource;
    }

    public void setResource(IFile resource)
    {
        _resource = resource;
        // Setting a resource records its current stamp, so the object counts as up to date with
        // that file.
        recordStamp();
    }

    /** Records the file's current state as the one the object has. */
    public void recordStamp()
    {
        // getModificationStamp gives NULL_STAMP for a file that does not exist. A file removed
        // after recording is then stale; one missing all along is not.
        _modificationStamp = _resource == null ? IFile.NULL_STAMP
            : _resource.getModificationStamp();
    }

    /** True if the file was changed or removed since the object was loaded or saved. */
    public boolean isStale()
    {
        // An object without a file is never stale.
        if (_resource == null)
        {
            return false;
        }
        return _resource.getModificationStamp() != _modificationStamp;
    }

    public String toString()
    {
        return "ReposDelegate: " + _resource;
    }
}
