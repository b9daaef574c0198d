package com.valtano.transform.map;

/**
 * One output element that an input element's streaming state refers to, for one kind of
 * reference: how many references of that kind there are from the input element to it.
 */
public class MapElemOutputRefImpl
{
    // The output element referred to
    public MapElemNode _outputElem;

    // The kind of reference
    public int         _refType;

    // The number of references of this kind
    public int         _count;

    public MapElemOutputRefImpl()
    {
    }

    public String toString()
    {
        return "ref " + _refType + " x" + _count + " to " + _outputElem; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
