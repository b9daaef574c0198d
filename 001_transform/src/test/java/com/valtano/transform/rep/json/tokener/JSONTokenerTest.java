/*
 * Exercises the JSON tokener and the JSONObject and JSONArray it builds from a character stream.
 * The tests cover key order and value types, how stringToValue narrows numbers, the line and
 * column a syntax error carries, the reading position step by step together with back, and the
 * typical element merged from an array. Each test reads through a new tokener that tok wraps
 * around a StringReader.
 */
package com.valtano.transform.rep.json.tokener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

public class JSONTokenerTest
{
    private static JSONTokener tok(String s)
    {
        return new JSONTokener(new StringReader(s));
    }

    @Test
    public void objectKeepsKeyOrderAndValueTypes()
    {
        // The value of d holds the escapes for a tab and for a slash, which read back as a real
        // tab and a plain slash.
        JSONObject o = new JSONObject(tok("{\"b\": 1, \"a\": [true, 2.5, null], \"c\": {\"d\": \"x\\ty\\/\"}}"));
        Iterator<String> keys = o.keys();
        assertEquals("b", keys.next());
        assertEquals("a", keys.next());
        // Whole numbers come back as Integer and fractional ones as Double.
        assertEquals(Integer.valueOf(1), o.get("b"));
        JSONArray a = (JSONArray)o.get("a");
        assertEquals(3, a.length());
        assertEquals(Boolean.TRUE, a.get(0));
        assertEquals(Double.valueOf(2.5), a.get(1));
        assertTrue(JSONObject.NULL.equals(a.get(2)));
        assertEquals("x\ty/", ((JSONObject)o.get("c")).get("d"));
        // An absent key throws instead of returning null.
        assertThrows(JSONException.class, () -> o.get("missing"));
    }

    @Test
    public void stringToValueGivesTheNarrowestNumber()
    {
        assertEquals(Integer.valueOf(7), JSONObject.stringToValue("7"));
        // 3000000000 is beyond the int range, so it becomes a Long; 1e3 has an exponent and
        // becomes a Double.
        assertEquals(Long.valueOf(3000000000L), JSONObject.stringToValue("3000000000"));
        assertEquals(Double.valueOf(1e3), JSONObject.stringToValue("1e3"));
        // Text that is neither a number nor a literal is returned unchanged.
        assertEquals("ISODate(\"x\")", JSONObject.stringToValue("ISODate(\"x\")"));
        assertTrue(JSONObject.NULL.equals(JSONObject.stringToValue("null")));
    }

    @Test
    public void syntaxErrorTellsLineAndColumn()
    {
        JSONException e = assertThrows(JSONException.class,
            () -> new JSONObject(tok("{\n  \"a\": 1\n  \"b\": 2}")));
        assertEquals(3, e.getPosition().getLine());
        assertEquals(4, e.getPosition().getCol());
    }

    @Test
    public void positionFollowsReadsAndBack()
    {
        JSONTokener x = tok("{\n \"k\" : v1 ,");
        // With an argument, nextClean also checks that the next non-blank character is the one
        // expected.
        assertEquals('{', x.nextClean('{'));
        assertEquals('"', x.nextClean());
        assertEquals("k", x.nextString('"'));
        x.nextClean(':');
        char c = x.nextClean();
        assertEquals("v1", x.nextObject(c));
        // nextObject leaves the character that ended the value unread
        assertEquals(2, x.getCurPosition().getLine());
        // Column 11 is where the comma stands on the second line.
        assertEquals(11, x.getCurPosition().getCol());
        assertEquals(',', x.nextClean());
        // back steps over the comma once, so the next read returns it again.
        x.back();
        assertEquals(',', x.nextClean());
        // Nothing is left after the comma, so expecting a closing brace throws.
        assertThrows(JSONException.class, () -> x.nextClean('}'));
    }

    @Test
    public void typicalElementMergesObjectsAndRejectsMixedKinds()
    {
        JSONArray objects = (JSONArray)tok("[{\"a\":1},{\"b\":2},null]").nextValue();
        // The two objects merge into one typical element that holds both keys, and the null entry
        // does not prevent the merge.
        JSONObject typical = (JSONObject)objects.getTypicalElement();
        assertEquals(Integer.valueOf(1), typical.get("a"));
        assertEquals(Integer.valueOf(2), typical.get("b"));

        // A number and a string are different kinds, so there is no typical element; an empty
        // array has none either.
        assertNull(((JSONArray)tok("[1, \"x\"]").nextValue()).getTypicalElement());
        assertNull(((JSONArray)tok("[]").nextValue()).getTypicalElement());
        assertEquals("x", ((JSONArray)tok("[\"x\", \"y\"]").nextValue()).getTypicalElement());
    }
}
