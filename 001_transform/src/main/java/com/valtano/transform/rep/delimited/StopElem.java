package com.valtano.transform.rep.delimited;

import com.valtano.transform.rep.Messages;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

/**
 * One stop condition in a delimited element's stop list: a type code plus, for value stops, the
 * string to match, optionally limited by min/max occurrence counts.
 */
public class StopElem  {

    DelimitedElemNode _delimElem;

    /**
     * If this has a _stopString, this is the stop string we compare against -
     * it may be stripped of embedded escape characters or constants.
     */
    String            _stopString;

    /** This is the original stopstring, with all expressions (if any) */
    String            _origStopString;

    /**
     * This the length of the comparable string (which may not be the length of
     * the original string)
     */
    int               _stopStringCompareLength;

    /**
     * The list that this element is a part of
     */
    StopList       _stopList;

    /*
     * The minimum number of occurrences of this stop element - this is used for
     * situations where we need to consume a certain number of delimeters when
     * that pattern appears a certain number of times.
     */
    int               _minCount;

    /*
     * The maximum number of occurrences of this stop element - this is used for
     * situations where we need to consume a certain number of delimeters when
     * that pattern appears a certain number of times.
     */
    int               _maxCount;

    /**
     * Kind of stop: value, end of file, parent delegate or any
     */
    int               _type;

    /**
     * The counts are left at zero here; callers that want "no count" must set them negative, since
     * hasCounts and toString treat only negative values as absent.
     */
    StopElem(StopList stopList, DelimitedElemNode delimElem, String stopString, String origStopString,
            int type) {
        _delimElem = delimElem;
        _stopString = stopString;
        _origStopString = origStopString;
        _type = type;
        _stopList = stopList;

        /*
         * The compare length is calculated later.
         */
    }

    /**
     * Copies into another list, keeping the same delimited element; the compare length is not
     * copied and stays zero on the copy.
     */
    public StopElem copyTo (StopList stopList)
    {
        StopElem se = new StopElem (stopList, _delimElem, _stopString, _origStopString, _type);

        se._minCount = _minCount;
        se._maxCount = _maxCount;

        return se;
    }

    /** 
     * This determines equality ignoring the counts
     */
    public boolean stopContentEqualsNoCounts (Object other)
    {
        if (!(other instanceof StopElem)) return false;
        
        StopElem oStopElem = (StopElem)other;
        if (oStopElem._type != _type)
            return false;

        if (!StringUtils.equals (oStopElem._stopString, _stopString))
            return false;
        
        return true;
    }

    /**
     * This determines equality including counts
     */
    public boolean stopContentEquals (Object other)
    {
        if (!stopContentEqualsNoCounts (other))
            return false;

        StopElem oStopElem = (StopElem)other;
        if (oStopElem._minCount != _minCount) 
            return false;

        if (oStopElem._maxCount != _maxCount) 
            return false;

        return true;
    }

    /**
     * Counts are present if either bound is set; a -1 min with a 3 max still has counts.
     */
    public boolean hasCounts ()
    {
        if (_minCount < 0 && _maxCount < 0)
            return false;

        return true;
    }
    
    /**
     * Hashes only the stop string, which equals also compares, so equal elements always share a
     * hash.
     */
    public int hashCode ()
    {
        return _stopString != null ? _stopString.hashCode() : 0;
    }
    
    /**
     * Adds the owning delimited element to the content comparison; this throws if the other
     * element's _delimElem is null.
     */
    public boolean equals (Object other) 
    {
        if (!stopContentEquals (other))
            return false;
        
        StopElem oStopElem = (StopElem)other;
        return oStopElem._delimElem.equals (_delimElem);

    }

    public String toString ()
    {
        StringBuffer sb = new StringBuffer ();

        sb.append ("{");

        if (_origStopString != null) {
            sb.append ("'" + Util.escapeForPrint (_origStopString) + "'");
            sb.append (" (" + _stopStringCompareLength + ")");
        }

        if (_minCount >= 0) {
            // The separator is added only once something besides the opening brace has been
            // written, so a length above 1 means an earlier field exists.
            sb.append ((sb.length () > 1 ? ", " : "") + Messages.StopElem_MinCount + _minCount);
        }

        if (_maxCount >= 0) {
            sb.append ((sb.length () > 1 ? ", " : "") + Messages.StopElem_MaxCount + _maxCount);
        }

        // Size limits come from the owning list's element, not this stop's _delimElem, and a null
        // list or element there throws.
        if (_stopList._delimElem._minSize >= 0) {
            sb.append ((sb.length () > 1 ? ", " : "") + Messages.StopElem_MinSize
                    + _stopList._delimElem._minSize);
        }

        if (_stopList._delimElem._maxSize >= 0) {
            sb.append ((sb.length () > 1 ? ", " : "") + Messages.StopElem_MaxSize
                    + _stopList._delimElem._maxSize);
        }

        switch (_type) {
        case 2:
            sb.append ((sb.length () > 1 ? ", " : "") + Messages.StopElem_EndOfFile);
            break;

        case 1:
            sb.append ((sb.length () > 1 ? ", " : "") + Messages.StopElem_0);
            if (_delimElem._exprNode != null) {
                sb.append (" (");
                _delimElem._exprNode.exportAsText (sb, 0);
                sb.append (")");
            }
            break;

        case 5:
            sb.append ((sb.length () > 1 ? ", " : "") + Messages.StopElem_Any);
            break;

        case 4:
            sb.append ((sb.length () > 1 ? ", " : "") + Messages.StopElem_ParentDelegate);
            break;

        }

        if (_delimElem != null) {
            sb.append (" --> " + _delimElem.toString ());
        }

        sb.append ("}");

        return sb.toString ();
    }

}
