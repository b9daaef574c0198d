package com.valtano.base;

import org.eclipse.core.resources.IFile;

/**
 * A file referenced from a particular node, used in sets of references where the same file may
 * be referenced from several nodes. Two are equal when file and node are the same.
 */
public class SubReferenced
{
    protected IFile _file;

    protected BaseNode _node;

    public SubReferenced(IFile file, BaseNode node)
    {
        _file = file;
        _node = node;
    }

    public IFile getFile()
    {
        return _file;
    }

    public BaseNode getNode()
    {
        return _node;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof SubReferenced))
            return false;
        SubReferenced other = (SubReferenced)obj;
        // The node is compared by identity and the file by equals; hashCode uses identityHashCode
        // to match.
        return (_file == null ? other._file == null : _file.equals(other._file))
            && _node == other._node;
    }

    public int hashCode()
    {
        return (_file == null ? 0 : _file.hashCode()) * 31 + System.identityHashCode(_node);
    }

    public String toString()
    {
        return _file + " from " + _node;
    }
}
