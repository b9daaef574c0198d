package com.valtano.transform.rep.delimited;

import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The places where reading a delimited element stops: at the start of the element (the
 * initiator list: what may come first) or in its text (the terminator list: what ends it).
 * Built once by {@link DelimitedElemBuilder}; checked against the input by
 * {@link DelimitedReader} through {@link #checkForStop}.
 * <p>
 * The kinds of stop ({@link StopElem#_type}) are those of DelimitedReader: SE_EXPR (the element's
 * expression is true), SE_EOF (end of the input), SE_ELEM_SPECIFIED (the element's pattern:
 * column, start offset and initiator), SE_PARENT_DELEGATE (the parent's terminator ends the
 * element early) and SE_ANY (anything may follow).
 */
public class StopList {

    /** Flag of checkForStop: reading the element's text, so SE_ANY stops and patternless stops
     * do not apply */
    public static final int          CHECK_IN_TEXT       = 1;

    /** Flag of checkForStop: do not skip ahead to a column or offset, only look at the input
     * here */
    public static final int          CHECK_NO_SKIP       = 2;

    /** Flag of checkForStop: the element's value is recorded, record the text read so far
     * before evaluating expressions */
    public static final int          CHECK_RECORD_VALUE  = 4;

    /** The element whose list this is */
    DelimitedElemNode                _delimElem;

    /** True for an initiator list, false for a terminator list */
    boolean                          _initiator;

    /** The stops; null until the first one is added */
    List                             _list;

    /** While above 0, SE_ANY stops are not added */
    int                              _ignoreAnyCount;

    /** The parent's terminator, when the element may end before its minimum size */
    String                           _earlyTerminator;

    protected DelimitedRepRuntimeImpl _repRuntime;

    // Elements already searched: element -> result per kind (0 initiator, 1 terminator)
    private final Map<DelimitedElemNode, int[]> _seen = new HashMap<DelimitedElemNode, int[]>();

    public StopList(DelimitedRepRuntimeImpl repRuntime, DelimitedElemNode delimElem,
            boolean initiator) {
        _repRuntime = repRuntime;
        _delimElem = delimElem;
        _initiator = initiator;
    }

    /**
     * @return the number of stops
     */
    public int length() {
        return _list == null ? 0 : _list.size();
    }

    /**
     * Adds a stop, unless an equal one is there already or it is an SE_ANY stop while those are
     * ignored.
     *
     * @param delimElem the element the stop leads to
     * @param stopString the (encoded) text that makes the stop, or null
     * @param origStopString the text as the user wrote it, for messages
     * @param column the column the element starts at (0 if none)
     * @param startOffset characters skipped before the element (0 if none)
     * @param type kind of stop (DelimitedReader.SE_...)
     * @param depth depth of the search that found the stop (for tracing)
     */
    public void add(DelimitedElemNode delimElem, String stopString, String origStopString,
            int column, int startOffset, int type, int depth) {
        // While _ignoreAnyCount is above 0, "anything may follow" stops are dropped here and never
        // reach the list.
        if (type == DelimitedReader.SE_ANY && _ignoreAnyCount > 0) {
            return;
        }
        // A parent stop given without text takes the terminator of the element it leads to. Its
        // user form is kept for messages.
        if (type == DelimitedReader.SE_PARENT_DELEGATE && stopString == null) {
            stopString = delimElem._terminator;
            origStopString = delimElem._origTerminator;
        }
        // A column or start offset becomes part of the pattern: the scanner checks or skips to
        // the position before matching the initiator
        String prefix = "";
        String origPrefix = "";
        if (column > 0) {
            prefix += "\\c{" + column + "}";
            origPrefix += "\\c{" + column + "}";
        }
        if (startOffset > 0) {
            prefix += "\\s{" + startOffset + "}";
            origPrefix += "\\s{" + startOffset + "}";
        }
        if (prefix.length() > 0) {
            stopString = prefix + (stopString != null ? stopString : "");
            origStopString = origPrefix + (origStopString != null ? origStopString : "");
        }

        StopElem se = new StopElem(this, delimElem, stopString, origStopString, type);
        se._minCount = -1;
        se._maxCount = -1;
        // This length is stored so that sortList can order the stops without reparsing the
        // pattern.
        se._stopStringCompareLength = compareLength(stopString);
        if (_list == null) {
            _list = new ArrayList();
        }
        // A stop equal to one already listed is dropped, so the first one added stays in place.
        for (int i = 0; i < _list.size(); i++) {
            if (se.equals(_list.get(i))) {
                return;
            }
        }
        _list.add(se);
    }

    /**
     * Puts the terminator in front of the stops from the index on: they stop only where the
     * terminator comes first (a stop of any text then stops at the terminator alone).
     */
    public void prefix(int first, String terminator, String origTerminator) {
        // Stops before the index are left as they are.
        for (int i = first; i < length(); i++) {
            StopElem se = (StopElem)_list.get(i);
            // An expression stop has no text, so a prefix has nothing to attach to.
            if (se._type == DelimitedReader.SE_EXPR) {
                continue;
            }
            if (se._type == DelimitedReader.SE_ANY) {
                // An any-text stop becomes a text stop, so with no text of its own it matches the
                // terminator alone.
                se._type = DelimitedReader.SE_ELEM_SPECIFIED;
            }
            se._stopString = terminator + (se._stopString != null ? se._stopString : "");
            se._origStopString = origTerminator
                + (se._origStopString != null ? se._origStopString : "");
            // The length is recomputed so that a later sortList sees the prefixed pattern.
            se._stopStringCompareLength = compareLength(se._stopString);
        }
    }

    /**
     * @return the number of input characters the pattern compares: positioning escapes (\c{n},
     *         \s{n}) count none, other escapes one
     */
    static int compareLength(String pattern) {
        // Examples: "\c{5}\s{2},;" gives 2, and "\t," gives 2. A lone trailing backslash counts
        // one. An unclosed "\c{5" skips the rest and gives 0.
        if (pattern == null) {
            return 0;
        }
        int len = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                char n = pattern.charAt(++i);
                if ((n == 'c' || n == 's') && i + 1 < pattern.length()
                        && pattern.charAt(i + 1) == '{') {
                    int close = pattern.indexOf('}', i);
                    i = close < 0 ? pattern.length() : close;
                    continue;
                }
            }
            len++;
        }
        return len;
    }

    /**
     * Orders the stops so that the longest pattern is tried first (a longer stop that begins
     * with a shorter one must win); of stops of equal length, the end of the input comes first
     * (what it follows ends the input there, where nothing begins), the others keep their order.
     */
    public void sortList() {
        if (_list == null) {
            return;
        }
        // Collections.sort is stable, so stops of equal length that are not end-of-input keep
        // their insertion order.
        Collections.sort(_list, new Comparator() {
            public int compare(Object o1, Object o2) {
                // o2 minus o1 puts the longer pattern first.
                int longer = ((StopElem)o2)._stopStringCompareLength
                        - ((StopElem)o1)._stopStringCompareLength;
                if (longer != 0) {
                    return longer;
                }
                // Among equal lengths, an end-of-input stop sorts ahead of the others.
                return (((StopElem)o2)._type == DelimitedReader.SE_EOF ? 1 : 0)
                        - (((StopElem)o1)._type == DelimitedReader.SE_EOF ? 1 : 0);
            }
        });
    }

    /**
     * @param kind 0 for the initiator search, 1 for the terminator search
     * @return true if the element was already searched for this kind
     */
    public boolean hasSeen(DelimitedElemNode delimElem, int kind) {
        int[] results = _seen.get(delimElem);
        // A slot still at -1 counts as not searched.
        return results != null && results[kind] >= 0;
    }

    /**
     * @return the result recorded for the element (DelimitedElemBuilder.RESULT_...), or -1 if
     *         it was not searched
     */
    public int getResult(DelimitedElemNode delimElem, int kind) {
        int[] results = _seen.get(delimElem);
        return results == null ? -1 : results[kind];
    }

    /**
     * Records the result of searching the element.
     *
     * @return the result
     */
    public int recordResult(DelimitedElemNode delimElem, int kind, int result, int depth) {
        int[] results = _seen.get(delimElem);
        if (results == null) {
            // Both kinds start at -1, so recording one kind leaves the other unsearched.
            results = new int[] { -1, -1 };
            _seen.put(delimElem, results);
        }
        results[kind] = result;
        return result;
    }

    /**
     * @return a copy of the current stops, for {@link #restore}
     */
    public StopList save() {
        // Only the list is copied. The stops themselves are shared, so changes made to a stop by
        // prefix after save also show in the copy. The searched elements are not copied either.
        StopList copy = new StopList(_repRuntime, _delimElem, _initiator);
        copy._list = _list == null ? null : new ArrayList(_list);
        return copy;
    }

    /**
     * Goes back to the stops saved with {@link #save}. What was searched stays recorded.
     */
    public void restore(StopList saved) {
        // The list is copied again, so the same saved list can be restored more than once.
        _list = saved._list == null ? null : new ArrayList(saved._list);
    }

    /**
     * Checks the stops in order against the input at the reader's current place, without
     * consuming it.
     *
     * @param flags CHECK_IN_TEXT, CHECK_NO_SKIP and CHECK_RECORD_VALUE
     * @param begin where the element's text starts in text
     * @param text the element's text read so far (null when checking before the element)
     * @param reader the reader
     * @return the first stop that applies, or null
     */
    public StopElem checkForStop(int flags, int begin, ANTLRStringBuffer text,
            DelimitedReader reader) throws CharStreamException {
        if (_list == null) {
            return null;
        }
        // The value is recorded at most once per check, and only when an expression stop is
        // reached.
        boolean valueRecorded = false;
        // Stops are tried in list order and the first match wins, so the order set by sortList
        // decides between overlapping stops.
        for (int i = 0, len = _list.size(); i < len; i++) {
            StopElem se = (StopElem)_list.get(i);
            boolean stop;
            switch (se._type) {
            case DelimitedReader.SE_EXPR:
                // An expression stop with no element or no expression never stops.
                if (se._delimElem == null || se._delimElem._exprNode == null) {
                    stop = false;
                    break;
                }
                // The expression may look at the value being read
                if ((flags & CHECK_RECORD_VALUE) != 0 && text != null && !valueRecorded) {
                    reader.recordValue(_delimElem._elemString, begin, text);
                    valueRecorded = true;
                }
                stop = se._delimElem._exprNode.executeBoolean(null, reader._executeContext);
                break;

            case DelimitedReader.SE_ANY:
                // Any text begins an element, but nothing begins at the end of the input
                stop = (flags & CHECK_IN_TEXT) == 0 && !reader._charScanner.checkMatch('\uffff');
                break;

            case DelimitedReader.SE_ELEM_SPECIFIED:
                // A text stop without a pattern stops only before the element and only when input
                // remains. Inside text or at the end of the input it does not apply.
                if (se._stopString == null && ((flags & CHECK_IN_TEXT) != 0
                        || reader._charScanner.checkMatch('\uffff'))) {
                    stop = false;
                    break;
                }
                stop = reader.lookAheadMatch(se._stopString,
                        se._delimElem != null ? se._delimElem._release : null, se._type, flags);
                break;

            case DelimitedReader.SE_PARENT_DELEGATE:
                if (se._stopString == null) {
                    stop = false;
                    break;
                }
                // A parent stop is matched as a text stop with the release of the element it leads
                // to.
                stop = reader.lookAheadMatch(se._stopString,
                        se._delimElem != null ? se._delimElem._release : null,
                        DelimitedReader.SE_ELEM_SPECIFIED, flags);
                break;

            case DelimitedReader.SE_EOF:
                // The end-of-input stop is matched with its own pattern and no release.
                stop = reader.lookAheadMatch(se._stopString, null, se._type, flags);
                break;

            default:
                stop = false;
            }
            if (stop) {
                return se;
            }
        }
        return null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(_initiator ? "Initiators of " : "Terminators of ");
        sb.append(_delimElem);
        // The runtime may be null; the struct name is then left out.
        if (_repRuntime != null) {
            sb.append(" (").append(_repRuntime.getStructName()).append(")");
        }
        if (_earlyTerminator != null) {
            sb.append(" early terminator: '").append(com.valtano.util.Util
                    .escapeForPrint(_earlyTerminator)).append("'");
        }
        sb.append(": ").append(DelimitedReader.listToString(_list));
        return sb.toString();
    }
}
