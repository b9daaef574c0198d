package com.valtano.base;

/**
 * A path of nodes going down the tree: component 0 is the topmost node, the last component is
 * the node the path leads to.
 */
public class TreePath
{
    protected BaseNode[] _path;

    public TreePath(BaseNode[] path)
    {
        // The array is copied, so later changes to it leave the path as it is.
        this(path, path.length, 0);
    }

    /**
     * The path made of the nodes path[offset] to path[length - 1]
     */
    public TreePath(BaseNode[] path, int length, int offset)
    {
        if (offset < 0 || length < offset || length > path.length)
            throw new IllegalArgumentException("Invalid path range: " + offset + ".." + length);
        // An empty path (length == offset) is allowed. The range is copied, so the caller may
        // reuse its array.
        _path = new BaseNode[length - offset];
        System.arraycopy(path, offset, _path, 0, length - offset);
    }

    public BaseNode[] getPath()
    {
        // This is a copy, so changing it does not change the path.
        BaseNode[] copy = new BaseNode[_path.length];
        System.arraycopy(_path, 0, copy, 0, _path.length);
        return copy;
    }

    public int getPathCount()
    {
        return _path.length;
    }

    public BaseNode getPathComponent(int index)
    {
        // An index outside 0 to getPathCount() - 1 throws ArrayIndexOutOfBoundsException.
        return _path[index];
    }

    public BaseNode getLastPathComponent()
    {
        // Returns null for an empty path.
        return _path.length == 0 ? null : _path[_path.length - 1];
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < _path.length; i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(_path[i]);
        }
        return sb.append("]").toString();
    }
}
