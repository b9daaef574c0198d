package com.valtano.base;

import com.valtano.util.ByteLocator;
import com.valtano.util.ByteLocatorImpl;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Locator;

/**
 * Remembers where in a document each node was found: the start and end location of the node's
 * content. While an embedded document is read, locations are reported relative to it; the
 * offset (where that document starts) is then added to them.
 */
public class NodeLocationCache
{
    /**
     * The start and end location of a node in the document
     */
    public static class LocatorEntry
    {
        public ByteLocator _start;

        public ByteLocator _end;

        public LocatorEntry(ByteLocator start, ByteLocator end)
        {
            _start = start;
            _end = end;
        }

        public String toString()
        {
            return locatorToString(_start) + " - " + locatorToString(_end);
        }
    }

    /**
     * Keys are compared by identity, so distinct nodes that are equal by equals() keep separate
     * location lists.
     */
    protected Map<BaseNode, List<LocatorEntry>> _entries =
        new IdentityHashMap<BaseNode, List<LocatorEntry>>();

    protected ByteLocator _offset;

    /**
     * Where the document being read starts in the outer document; null when locations are not
     * relative
     */
    public void setOffset(ByteLocator offset)
    {
        _offset = offset;
    }

    public ByteLocator getOffset()
    {
        return _offset;
    }

    /**
     * Records a place where the node was found (a node that repeats is found more than once)
     */
    public void addNode(BaseNode node, ByteLocator start, ByteLocator end)
    {
        // The offset is applied when the location is recorded. Changing the offset later does not
        // move entries already stored.
        LocatorEntry entry = new LocatorEntry(adjust(start), adjust(end));
        List<LocatorEntry> list = _entries.get(node);
        if (list == null)
        {
            list = new ArrayList<LocatorEntry>();
            _entries.put(node, list);
        }
        list.add(entry);
    }

    /**
     * The location moved by the current offset: lines are counted from the offset's line, the
     * columns of the first line from the offset's column, byte offsets from the offset's
     */
    protected ByteLocator adjust(ByteLocator loc)
    {
        if (loc == null || _offset == null)
            return loc == null ? null : new ByteLocatorImpl(loc);
        ByteLocatorImpl adjusted = new ByteLocatorImpl(loc);
        if (loc.getLineNumber() <= 1)
            adjusted.setColumnNumber(_offset.getColumnNumber() + loc.getColumnNumber() - 1);
        adjusted.setLineNumber(_offset.getLineNumber() + Math.max(loc.getLineNumber(), 1) - 1);
        // A negative byte offset means unknown, and then the value is left as read. With an offset
        // at byte 100, byte 20 becomes 120.
        if (loc.getOffset() >= 0 && _offset.getOffset() >= 0)
            adjusted.setOffset(_offset.getOffset() + loc.getOffset());
        return adjusted;
    }

    /**
     * The places the node was found, in the order they were recorded; empty if none
     */
    public List<LocatorEntry> getLocations(BaseNode node)
    {
        List<LocatorEntry> list = _entries.get(node);
        // A stored list is returned itself, so changes to it change the cache. The empty list is
        // new and not stored.
        return list == null ? new ArrayList<LocatorEntry>() : list;
    }

    /**
     * The first place the node was found, null if none
     */
    public LocatorEntry getLocation(BaseNode node)
    {
        List<LocatorEntry> list = _entries.get(node);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public void clear()
    {
        _entries.clear();
        // The offset is reset too, so the next document is read with absolute locations until
        // setOffset is called.
        _offset = null;
    }

    public static String locatorToString(Locator loc)
    {
        if (loc == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        sb.append("line: ").append(loc.getLineNumber());
        sb.append(" col: ").append(loc.getColumnNumber());
        if (loc instanceof ByteLocator && ((ByteLocator)loc).getOffset() >= 0)
            sb.append(" offset: ").append(((ByteLocator)loc).getOffset());
        return sb.toString();
    }
}
