/*
 * Fixed-width buffer for one IDoc segment line, used both to parse a line read from input and to
 * build one for output. Fields are addressed through a name-to-Coordinates map taken from the IDoc
 * description, picked by `reset` or, after `read`, by the segment name derived from the line.
 * Subclasses decide how that native name is taken from the buffer. `_highestPos` tracks the used
 * length: `read` sets it to the line length, the setters raise it, and it limits what `write`
 * emits. `reset` or a successful `read` must come before any field access.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.rep.idocs.SapIDocsIDoc.Coordinates;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public abstract class SapIDocsSegment {
    // Line terminator written after each segment
    public static final char TERMINATOR = '\n';
    private static final int MAX_BUFFER_LEN = 1256;

    private final char[] _buffer;
    /**
     * Length of the meaningful content. It is 0 after clearing or after a failed read, which is
     * what `isEmpty` reports.
     */
    private int _highestPos;
    private String _elemName;
    private int _docnum;
    private final SapIDocsConverter _converter;
    private final SapIDocsIDoc _idoc;
    private final SapIDocsEnvironment _environment;
    private Map<String, Coordinates> _fieldsCoordinates;

    public SapIDocsSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment) {
        _buffer = new char[MAX_BUFFER_LEN];
        _converter = new SapIDocsConverter();
        _idoc = idoc;
        _environment = environment;
    }

    public void reset(String segmentName) {
        reset(segmentName, -1);
    }

    /**
     * Prepares the buffer for building a new segment: it selects the field map for the segment and
     * blanks the buffer to spaces.
     */
    public void reset(String segElemName, int docnum) {
        _elemName = segElemName;
        _docnum = docnum;
        setCoordinates(segElemName);
        clearBuffer();
    }

    @SuppressWarnings("unchecked")
    private void setCoordinates(String segElemName) {
        _fieldsCoordinates = _idoc.getCoordinates().get(segElemName);

        if (_fieldsCoordinates == null) {
            Util.impossible("Segment " + segElemName + " does not exist in IDoc "
                    + _idoc.getIdoctyp());
        }
    }

    private void clearBuffer() {
        _highestPos = 0;

        // clear buffer
        for (int i = 0; i < _buffer.length; i++) {
            _buffer[i] = ' ';
        }
    }

    /**
     * Each setter converts the value to the field width, copies `len` characters into the buffer
     * and returns the converter's last error code. The converted string must hold at least `len`
     * characters.
     */
    public int setNUMC(String value, int pos, int len) {
        set(_converter.toNUMC(value, len), pos, len);
        return _converter.getLastError();
    }

    public int setDEC(String value, int pos, int len) {
        set(_converter.toDEC(value, len), pos, len);
        return _converter.getLastError();
    }

    public int setDATS(String value, int pos, int len) {
        set(_converter.toDATS(value, len), pos, len);
        return _converter.getLastError();
    }

    public int setTIMS(String value, int pos, int len) {
        set(_converter.toTIMS(value, len), pos, len);
        return _converter.getLastError();
    }

    public int setRAW(String value, int pos, int len) {
        set(_converter.toRAW(value, len), pos, len);
        return _converter.getLastError();
    }

    public int setCHAR(String value, int pos, int len) {
        set(_converter.toCHAR(value, len), pos, len);
        return _converter.getLastError();
    }

    /**
     * The fixed-width field is trimmed, so padding spaces are not returned.
     */
    public String getCHAR(String fieldName) {
        return new String(getCharArray(fieldName)).trim();
    }

    public int getHighestPos() {
        return _highestPos;
    }

    /**
     * Only the used prefix is written, followed by `'\n'`. Gaps between set fields are written as
     * the spaces left by `clearBuffer`.
     */
    public void write(Writer writer) throws IOException {
        writer.write(_buffer, 0, _highestPos);
        writer.write(TERMINATOR);
    }

    public char[] getBuffer() {
        return _buffer;
    }

    private void set(String data, int pos, int len) {
        check(pos, len);
        System.arraycopy(data.toCharArray(), 0, _buffer, pos, len);
        setHighestPos(pos, len);
    }

    /**
     * Each byte becomes one char through a plain cast before the copy.
     */
    private void set(byte[] data, int pos, int len) {
        check(pos, len);

        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) data[i];
        }
        System.arraycopy(chars, 0, _buffer, pos, len);
        setHighestPos(pos, len);
    }

    /**
     * An end exactly at the buffer length is allowed. Example: pos 1250 with len 6 ends at 1256
     * and passes, while len 7 fails.
     */
    private void check(int pos, int len) {

        if (pos < 0) {
            Util.impossible(
                    "Position in segment " + _elemName + " cannot be negative");
        }
        if ((pos + len) > _buffer.length) {
            Util.impossible(
                    "Attempt to write past the end of a segment " + _elemName);
        }
    }

    /**
     * Only grows. Example: after writing 0..10, a write to 5..8 leaves `_highestPos` at 10.
     */
    private void setHighestPos(int pos, int len) {
        if (pos + len > _highestPos) {
            _highestPos = pos + len;
        }
    }

    /**
     * Unlike the private overload, this replaces the value even when the new one is lower.
     */
    public void setHighestPos(int pos) {
        _highestPos = pos;
    }

    public String getElemName() {
        return _elemName;
    }

    public int getPosition(String fieldName) {
        return getCoordinates(fieldName).getPos();
    }

    public int getLength(String fieldName) {
        return getCoordinates(fieldName).getLen();
    }

    public char[] getCharArray(String fieldName) {

        Coordinates coordinates = getCoordinates(fieldName);
        char[] value = new char[coordinates.getLen()];

        System.arraycopy(_buffer, coordinates.getPos(), value, 0,
                coordinates.getLen());

        return value;
    }

    /**
     * Sets a field value by field name, without knowing its position in the segment.
     */
    public void setValue(String fieldName, String value) {
        Coordinates coordinates = getCoordinates(fieldName);
        setCHAR(value, coordinates.getPos(), coordinates.getLen());
    }

    public void setValue(String fieldName, int value) {
        Coordinates coordinates = getCoordinates(fieldName);
        setNUMC(Integer.toString(value), coordinates.getPos(), coordinates.getLen());
    }

    public boolean contains(String fieldName) {
        return _idoc.getCoordinates().containsKey(fieldName);
    }

    public Coordinates getCoordinates(String fieldName) {

        if (_fieldsCoordinates == null) {
            Util.impossible("You must reset the segment before using it");
        }

        Coordinates coordinates = _fieldsCoordinates.get(fieldName);

        if (coordinates == null) {
            Util.impossible(
                    "Field " + fieldName + " does not exist in segment " + _elemName);
        }

        return coordinates;
    }

    /**
     * The buffer is cleared first so characters from a longer previous line don't survive. End of
     * stream and an empty line both return false, and in both cases `isEmpty` becomes true. On
     * success the native name is read from the buffer, turned into a struct name, and its field
     * map is selected. An unknown segment fails in `setCoordinates`.
     */
    public boolean read(BufferedReader reader) throws IOException {
        clearBuffer();

        String line = reader.readLine();

        if (line == null) {
            return false;
        }

        _highestPos = line.length();
        if (_highestPos == 0) {
            return false;
        }

        System.arraycopy(line.toCharArray(), 0, _buffer, 0, _highestPos);
        setNativeNameFromBuffer();
        _elemName = SapIDocsNamingUtils.toValidStructName(getNativeName());
        setCoordinates(_elemName);

        return true;
    }

    public abstract void setNativeNameFromBuffer();

    public boolean is(RuntimeElemNode segElem) {
        return initiatorEquals(getNativeName(segElem));
    }

    /**
     * A blank initiator never matches. Otherwise the initiator must equal the start of the buffer
     * with the same length.
     */
    private boolean initiatorEquals(String initiator) {

        if (StringUtils.isBlank(initiator)) {
            return false;
        }
        if (initiator.length() > _buffer.length) {
            Util.impossible("Initiator is larger than the maximum segment size!");
        }

        return initiator.equals(new String(_buffer, 0, initiator.length()));
    }

    public abstract String getNativeName(RuntimeElemNode segElem);

    public abstract String getNativeName();

    public SapIDocsEnvironment getEnvironment() {
        return _environment;
    }

    public SapIDocsIDoc getIDoc() {
        return _idoc;
    }

    public int getDocnum() {
        return _docnum;
    }

    public boolean isEmpty() {
        if (_highestPos == 0) {
            return true;
        }

        return false;
    }

}
