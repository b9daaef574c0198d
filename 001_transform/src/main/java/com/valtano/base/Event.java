package com.valtano.base;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * One recorded SAX event (see {@link SAXEventRecorder}), also the unit that flows through the
 * pull engine's iterators.
 * <p>
 * Event codes: 2 start prefix mapping, 3 end prefix mapping, 4 start document, 5 end document,
 * 6 start element, 7 end element, 8 characters, 9 ignorable whitespace, 10 processing
 * instruction, 11 skipped entity. Codes from 20 up belong to the pull engine (stream start,
 * stream end, ...). Parameters: for elements namespace URI, local name, qualified name and
 * attributes; for prefix mappings prefix and URI; for processing instructions target and data;
 * for skipped entities the name.
 */
public class Event implements Cloneable
{
    public static final byte START_PREFIX_MAPPING = 2;
    public static final byte END_PREFIX_MAPPING   = 3;
    public static final byte START_DOCUMENT       = 4;
    public static final byte END_DOCUMENT         = 5;
    public static final byte START_ELEMENT        = 6;
    public static final byte END_ELEMENT          = 7;
    public static final byte CHARACTERS           = 8;
    public static final byte IGNORABLE_WHITESPACE = 9;
    public static final byte PROCESSING_INSTRUCTION = 10;
    public static final byte SKIPPED_ENTITY       = 11;

    /** Statistics: events made and events cloned since the last reset. */
    public static int _created;
    public static int _clones;

    /**
     * Guarded by the class lock; it wraps to negative after Integer.MAX_VALUE events.
     */
    private static int _nextTimestamp;

    public byte    _event;
    public short   _stream;
    public short   _level;
    /** Order of creation; a clone keeps the timestamp of its original. */
    public int     _timestamp;
    /** The element stands for an attribute (pull engine). */
    public boolean _attribute;
    /** Number of characters of a character event. */
    public int     length;

    /**
     * For elements: namespace URI, local name, qualified name, attributes; other events use the
     * order of the class comment.
     */
    protected Object[] _parms;
    protected char[]   _chars;

    public Event(byte event, short stream)
    {
        this(event, stream, (short)0);
    }

    public Event(byte event, short stream, short level)
    {
        _event = event;
        _stream = stream;
        _level = level;
        _created++;
        synchronized (Event.class)
        {
            // Under the class lock so that events made on different threads never get the same
            // timestamp.
            _timestamp = _nextTimestamp++;
        }
    }

    public Event(byte event, short stream, short level, String namespaceURI, String localName,
        String qName)
    {
        this(event, stream, level);
        // The fourth slot is kept for attributes, so getParm(3) and setNames work alike for both
        // element constructors.
        _parms = new Object[] { namespaceURI, localName, qName, null };
    }

    public Event(byte event, short stream, short level, String namespaceURI, String localName,
        String qName, Attributes attrs)
    {
        this(event, stream, level);
        // The attributes of a SAX event are only valid during the call, so they are copied
        _parms = new Object[] { namespaceURI, localName, qName,
            attrs == null ? null : new AttributesImpl(attrs) };
    }

    public static void resetStatistics()
    {
        _created = 0;
        _clones = 0;
    }

    public Object getParm(int i)
    {
        // A parameter that is not there gives null rather than an exception.
        if (_parms == null || i >= _parms.length)
        {
            return null;
        }
        return _parms[i];
    }

    public void setParms(Object... parms)
    {
        _parms = parms;
    }

    public void setNames(String namespaceURI, String localName, String qName)
    {
        // Keeps the attributes while the names are replaced.
        Object attrs = getParm(3);
        _parms = new Object[] { namespaceURI, localName, qName, attrs };
    }

    public String getLocalName()
    {
        return (String)getParm(1);
    }

    public String getQName()
    {
        return (String)getParm(2);
    }

    public void setChars(String s)
    {
        // null is stored as an empty array with length 0.
        _chars = s == null ? new char[0] : s.toCharArray();
        length = _chars.length;
    }

    public void setChars(char[] ch, int start, int len)
    {
        _chars = new char[len];
        // Copied because a SAX parser may reuse its buffer after the characters call returns.
        System.arraycopy(ch, start, _chars, 0, len);
        length = len;
    }

    public char[] getChars()
    {
        return _chars;
    }

    public String getCharsAsString()
    {
        // Uses length, not the array's length, so a smaller length shortens the text.
        return _chars == null ? null : new String(_chars, 0, length);
    }

    public Object clone()
    {
        try
        {
            // Shallow copy: the clone shares the parameter and character arrays with the original
            // and keeps its timestamp.
            Event e = (Event)super.clone();
            _clones++;
            return e;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(_event).append(" s").append(_stream).append(" l").append(_level);
        switch (_event)
        {
        case START_ELEMENT:
            // The qualified name when there is one, else the local name.
            sb.append(" <").append(getQName() != null && getQName().length() > 0 ? getQName()
                : getLocalName()).append('>');
            break;
        case END_ELEMENT:
            sb.append(" </").append(getQName() != null && getQName().length() > 0 ? getQName()
                : getLocalName()).append('>');
            break;
        case CHARACTERS:
        case IGNORABLE_WHITESPACE:
            sb.append(" \"").append(getCharsAsString()).append('"');
            break;
        default:
            if (_parms != null)
            {
                sb.append(' ').append(java.util.Arrays.asList(_parms));
            }
        }
        return sb.toString();
    }
}
