package com.valtano.transform.rep.idocs;

import com.valtano.base.BaseNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The layout of one IDoc type, worked out from its root element: for each segment element (the
 * EDI_DC40 control segment and the data segments) where each of its fields starts in the record
 * and how long it is. Fields follow each other in child order, each as long as its maximum size.
 */
public class SapIDocsIDoc {

    public static final String LOOP_PREFIX = "Loop-";

    /**
     * The first field of a data segment and of the control segment; an element whose first child
     * has one of these names is a segment.
     */
    private static final String SEGNAM_NAME = SapIDocsDataSegment.SEGNAM_NAME;
    private static final String TABNAM_NAME = SapIDocsControlSegment.TABNAM_NAME;

    /**
     * IDoc numbers written into DOCNUM, shared by all writers so that no two IDocs written by this
     * process get the same number.
     */
    private static final AtomicInteger _nextDocnum = new AtomicInteger(1);

    /**
     * Where a field lies in its segment record.
     */
    public static class Coordinates {
        private final int _pos;
        private final int _len;

        public Coordinates(int pos, int len) {
            _pos = pos;
            _len = len;
        }

        public int getPos() {
            return _pos;
        }

        public int getLen() {
            return _len;
        }

        @Override
        public String toString() {
            return _pos + ":" + _len;
        }
    }

    private final RuntimeElemNode _rootElem;
    private final SapIDocsIDocProperties _props;
    /**
     * Segment element name to (field name to coordinates).
     */
    private final Map<String, Map<String, Coordinates>> _coordinates;

    public SapIDocsIDoc(RuntimeElemNode rootElem, SapIDocsIDocProperties props) {
        _rootElem = rootElem;
        _props = props;
        _coordinates = new HashMap<String, Map<String, Coordinates>>();
        collectSegments(rootElem);
    }

    private void collectSegments(RuntimeElemNode elem) {
        // Searches through any non-segment element, such as loops, at any depth; child segments
        // are therefore found only inside loop elements, never directly inside a segment.
        for (int i = 0; i < elem.getChildCount(); i++) {
            BaseNode child = elem.getChildAt(i);
            if (!(child instanceof RuntimeElemNode)) {
                continue;
            }
            RuntimeElemNode childElem = (RuntimeElemNode) child;
            if (isSegment(childElem)) {
                // A segment name seen again keeps the layout of its first occurrence.
                if (!_coordinates.containsKey(childElem.getLocalName())) {
                    _coordinates.put(childElem.getLocalName(), layout(childElem));
                }
            } else {
                collectSegments(childElem);
            }
        }
    }

    private static Map<String, Coordinates> layout(RuntimeElemNode segElem) {
        Map<String, Coordinates> fields = new LinkedHashMap<String, Coordinates>();
        int pos = 0;
        for (int i = 0; i < segElem.getChildCount(); i++) {
            // Every child of a segment must be an element, or this cast throws ClassCastException,
            // unlike collectSegments, which skips other nodes.
            RuntimeElemNode field = (RuntimeElemNode) segElem.getChildAt(i);
            Coordinates coordinates = new Coordinates(pos, field.getMaxSize());
            fields.put(field.getLocalName(), coordinates);
            // The qualified name maps to the same coordinates, so lookups work by either name and
            // the map may hold more entries than there are fields.
            if (!field.getLocalName().equals(field.getName())) {
                fields.put(field.getName(), coordinates);
            }
            // Fields of sizes 10 and 6 start at 0 and 10, and the next one at 16.
            pos += field.getMaxSize();
        }
        return fields;
    }

    public static int getAndIncrementDocnum() {
        return _nextDocnum.getAndIncrement();
    }

    /**
     * A segment element: its first child is the SEGNAM field (data segment) or the TABNAM field
     * (control segment).
     */
    public static boolean isSegment(RuntimeElemNode elem) {
        // Loops are excluded first, so a loop is never taken for a segment, whatever its first
        // child.
        if (elem == null || elem.getChildCount() == 0 || isLoop(elem)) {
            return false;
        }
        String firstName = elem.getChildAt(0).getLocalName();
        return SEGNAM_NAME.equals(firstName) || TABNAM_NAME.equals(firstName);
    }

    /**
     * A loop element: the repeated group made for a segment that has child segments, named
     * Loop-SEGMENT.
     */
    public static boolean isLoop(RuntimeElemNode elem) {
        return elem != null && elem.getLocalName() != null && elem.getLocalName().startsWith(LOOP_PREFIX);
    }

    /**
     * @return segment element name to a map of field name to Coordinates
     */
    public Map<String, Map<String, Coordinates>> getCoordinates() {
        // This is the map held by this object, so a change made by the caller changes the layout.
        return _coordinates;
    }

    /**
     * @return where the field starts in the segment, -1 when the segment or field is unknown
     */
    public int getPosition(String segElemName, String fieldName) {
        Map<String, Coordinates> fields = _coordinates.get(segElemName);
        Coordinates coordinates = (fields == null) ? null : fields.get(fieldName);
        return (coordinates == null) ? -1 : coordinates.getPos();
    }

    /**
     * The basic type; without one set, the name of the root element up to the extension.
     */
    public String getIdoctyp() {
        String idoctyp = (_props == null) ? null : _props.getIdoctyp();
        if (StringUtils.isBlank(idoctyp)) {
            // A blank property, not just a null one, falls back to the root element name.
            idoctyp = SapIDocsNamingUtils.toIDocId(_rootElem.getLocalName())[0];
        }
        return (idoctyp == null) ? "" : idoctyp;
    }

    /**
     * The extension; without one set, the part of the root element name after the '.'.
     */
    public String getCimtyp() {
        String cimtyp = (_props == null) ? null : _props.getCimtyp();
        if (StringUtils.isBlank(cimtyp)) {
            cimtyp = SapIDocsNamingUtils.toIDocId(_rootElem.getLocalName())[1];
        }
        return (cimtyp == null) ? "" : cimtyp;
    }

    public String getMestyp() {
        String mestyp = (_props == null) ? null : _props.getMestyp();
        // Unlike IDOCTYP and CIMTYP, MESTYP has no fallback and stays blank.
        return (mestyp == null) ? "" : mestyp;
    }
}
