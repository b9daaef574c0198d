/*
 * Tests the XML stored form by exporting objects with ImportExportXml to a UTF-8 string, importing
 * that string back and comparing the results. Struct holds a tree of Elem, and MapObj holds two
 * structures plus lists, a map and an array. Each object writes a version, properties and
 * contained objects in doExport, and reads them back through separate property, object and (for
 * Struct) end callbacks. Besides round trips, the tests feed hand-written older XML through the
 * version branches, refuse a version above the one the program reads, check a copy export to a SAX
 * handler, and read back three rep node types.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.avro.AvroRepNode;
import com.valtano.transform.rep.delimited.DelimitedRepNode;
import com.valtano.transform.rep.map.MapRepNode;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The stored form: objects shaped like a structure (element tree with properties of every kind)
 * and like a map (properties, contained objects, lists, a map of strings, an array) are written
 * and read back unchanged; older files go through the version branches.
 */
public class ImportExportXmlTest
{
    /** An element of a structure: properties and children. */
    public static class Elem extends ImportExportObjectImpl
    {
        String     _name;
        int        _minOccurs;
        long       _stamp;
        boolean    _visible;
        String     _description;
        /**
         * Created non-null, so doImportObjects can add to it directly and dump works on an element
         * with no children.
         */
        List<Elem> _children = new ArrayList<Elem>();

        public Elem()
        {
        }

        /**
         * Used by the test fixtures; the children list starts empty.
         */
        Elem(String name, int minOccurs, long stamp, boolean visible, String description)
        {
            _name = name;
            _minOccurs = minOccurs;
            _stamp = stamp;
            _visible = visible;
            _description = description;
        }

        public String getName()
        {
            return _name;
        }

        /**
         * With getChildAtIE, gives the children by index; exportChildren receives this element
         * rather than the list.
         */
        public int getChildCount()
        {
            return _children.size();
        }

        public ImportExportObject getChildAtIE(int i)
        {
            return _children.get(i);
        }

        /**
         * Element version 2. The content handler test shows name, minOccurs, stamp and visible
         * stored as attributes, while description and children become child elements.
         */
        public void doExport(ImportExportContext context) throws IOException
        {
            context.exportVersion(NodeTypeNumbers.ELEM, 2);
            context.exportPropString(_name, "name");
            context.exportPropInt(_minOccurs, "minOccurs");
            context.exportPropLong(_stamp, "stamp");
            context.exportPropBoolean(_visible, "visible");
            context.exportString(_description, "description");
            context.exportChildren(this, "children");
        }

        /**
         * Properties are read by name, so their order here need not match the export order. For
         * the old file in olderVersionIsReadThroughItsVersionBranches, _v167="1" gives version 1,
         * so the minimum is read from min="4".
         */
        public void doImportProperties(ImportExportContext context) throws IOException
        {
            int version = context.importVersion(NodeTypeNumbers.ELEM, 2);
            _name = context.importPropString("name");
            _stamp = context.importPropLong("stamp");
            _visible = context.importPropBoolean("visible");
            // Version 1 called the minimum "min"
            _minOccurs = context.importPropInt(version < 2 ? "min" : "minOccurs");
        }

        /**
         * Description and children are contained objects, so they are read here rather than with
         * the properties. A missing children list comes back null and leaves _children empty.
         */
        public void doImportObjects(ImportExportContext context) throws IOException
        {
            _description = context.importString("description");
            List children = context.importList("children");
            if (children != null)
            {
                for (Object c : children)
                {
                    _children.add((Elem)c);
                }
            }
        }

        /**
         * Builds a recursive text form for comparing whole trees. For example, Elem("c", 2,
         * Long.MAX_VALUE, true, "  padded  ") with no children gives
         * "c/2/9223372036854775807/true/  padded  []", and a null description prints as null.
         */
        String dump()
        {
            StringBuilder sb = new StringBuilder(_name + "/" + _minOccurs + "/" + _stamp + "/"
                + _visible + "/" + _description + "[");
            for (Elem e : _children)
            {
                sb.append(e.dump()).append(',');
            }
            return sb.append(']').toString();
        }
    }

    /** A structure: its root element and a creation stamp. */
    public static class Struct extends ImportExportObjectImpl
    {
        Elem    _root;
        long    _created;
        /**
         * Set only by doImportEnd, so a freshly built Struct has it false and the round trip test
         * can tell that the end step ran.
         */
        boolean _ended;

        /**
         * Structure version 11: the creation stamp is an attribute, and the root element is a
         * contained object.
         */
        public void doExport(ImportExportContext context) throws IOException
        {
            context.exportVersion(NodeTypeNumbers.STRUCT, 11);
            context.exportPropLong(_created, "creationTimestamp");
            context.exportObject(_root, "rootElem");
        }

        /**
         * The stamp is read only from version 8 on. The old file has version 7 and
         * creationTimestamp="99", so _created stays 0.
         */
        public void doImportProperties(ImportExportContext context) throws IOException
        {
            if (context.importVersion(NodeTypeNumbers.STRUCT, 11) >= 8)
            {
                _created = context.importPropLong("creationTimestamp");
            }
        }

        public void doImportObjects(ImportExportContext context) throws IOException
        {
            _root = (Elem)context.importObject("rootElem");
        }

        public void doImportEnd(ImportExportContext context) throws IOException
        {
            // The whole tree is in place when the end step runs
            _ended = _root != null;
        }
    }

    /** A map: input and output structures, value sets, keys and parameters. */
    public static class MapObj extends ImportExportObjectImpl
    {
        Struct              _input;
        Struct              _output;
        List<String>        _valueSets;
        Map<String, String> _keys;
        Object[]            _params;
        List                _mixed;
        /**
         * The tests never set this field, so the round trip checks that a null string comes back
         * null.
         */
        String              _optional;

        /**
         * Each kind of value has its own export call, matched by the import call of the same kind
         * and name.
         */
        public void doExport(ImportExportContext context) throws IOException
        {
            context.exportVersion(NodeTypeNumbers.MAP, 11);
            context.exportObject(_input, "input");
            context.exportObject(_output, "output");
            context.exportListOfStrings(_valueSets, "valueSets");
            context.exportMapOfStrings(_keys, "valueSetKeys");
            context.exportArray(_params, "params");
            context.exportList(_mixed, "mixed");
            context.exportString(_optional, "optional");
        }

        public void doImportObjects(ImportExportContext context) throws IOException
        {
            _input = (Struct)context.importObject("input");
            _output = (Struct)context.importObject("output");
            _valueSets = context.importListOfStrings("valueSets");
            // The map passed in is the one filled, and a LinkedHashMap keeps the stored key order.
            _keys = context.importMapOfStrings("valueSetKeys", new LinkedHashMap<String, String>());
            // The array passed in fixes the element type: the test expects back._params to be a
            // String[].
            _params = context.importArray("params", new String[0]);
            _mixed = context.importList("mixed");
            _optional = context.importString("optional");
        }
    }

    /**
     * The fixture covers XML special characters and a newline, a name with a space, empty, null
     * and padded descriptions, negative, zero and Long.MAX_VALUE stamps, and a three-level tree.
     */
    static Struct struct(String rootName)
    {
        Struct s = new Struct();
        s._created = 1234567890123L;
        s._root = new Elem(rootName, 1, 5L, true, "root <&> \"text\"\n  second line");
        Elem a = new Elem("a b", 0, -7L, false, "");
        a._children.add(new Elem("leaf", 3, 0L, true, null));
        s._root._children.add(a);
        s._root._children.add(new Elem("c", 2, Long.MAX_VALUE, true, "  padded  "));
        return s;
    }

    /**
     * Exports to bytes and decodes them as UTF-8, the same charset read uses to encode, so the
     * text round trips unchanged.
     */
    static String export(ImportExportObject obj) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new ImportExportXml(null, null).exportMainNode(obj, bos);
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    static ImportExportObject read(String text) throws IOException
    {
        return new ImportExportXml(null, null).importMainNode(
            new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
    }

    /**
     * The last assertion exports the imported copy again and expects identical text, so nothing is
     * lost or reordered on the way through.
     */
    @Test
    public void structureRoundTripKeepsEveryPropertyAndGivesTheSameFile() throws IOException
    {
        Struct s = struct("Order");
        String stored = export(s);

        Struct back = (Struct)read(stored);

        assertEquals(s._created, back._created);
        assertEquals(s._root.dump(), back._root.dump());
        assertTrue(back._ended);
        assertEquals(stored, export(back));
    }

    /**
     * List.equals compares element types too, so 5 and 6L must come back as Integer and Long. The
     * null map value, the null array element and the nested list must survive as well.
     */
    @Test
    public void mapRoundTripKeepsContainedObjectsListsMapsAndArrays() throws IOException
    {
        MapObj m = new MapObj();
        m._input = struct("In");
        m._output = struct("Out");
        m._valueSets = Arrays.asList("x", "", "z");
        m._keys = new LinkedHashMap<String, String>();
        m._keys.put("k 1", "v1");
        m._keys.put("k2", null);
        m._params = new String[] { "p", null, "q" };
        m._mixed = Arrays.asList("s", 5, 6L, true, 1.5, null, Arrays.asList("in"));
        String stored = export(m);

        MapObj back = (MapObj)read(stored);

        assertEquals(m._input._root.dump(), back._input._root.dump());
        assertEquals(m._output._root.dump(), back._output._root.dump());
        assertEquals(m._valueSets, back._valueSets);
        assertEquals(m._keys, back._keys);
        assertEquals(Arrays.asList(m._params), Arrays.asList(back._params));
        assertEquals(String[].class, back._params.getClass());
        assertEquals(m._mixed, back._mixed);
        assertNull(back._optional);
        assertEquals(stored, export(back));
    }

    @Test
    public void olderVersionIsReadThroughItsVersionBranches() throws IOException
    {
        // Version 7 of the structure has no creation stamp; version 1 of the element stored
        // the minimum as "min"; the element without a version is of version 0
        String old = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<mainNode _class=\"" + Struct.class.getName() + "\" _v150=\"7\""
            + " creationTimestamp=\"99\">\n"
            + "  <rootElem _class=\"" + Elem.class.getName() + "\" _v167=\"1\" name=\"R\""
            + " min=\"4\" visible=\"true\">\n"
            + "    <children _kind=\"list\">\n"
            + "      <item _class=\"" + Elem.class.getName() + "\" name=\"old\"/>\n"
            + "    </children>\n"
            + "  </rootElem>\n"
            + "</mainNode>\n";

        // The child item has no version attribute, so it counts as version 0. It takes the min
        // branch, finds no min attribute and is expected to have _minOccurs 0.
        Struct back = (Struct)read(old);

        // Version 7 is below 8, so the stored creationTimestamp of 99 is skipped.
        assertEquals(0L, back._created);
        assertEquals(4, back._root._minOccurs);
        assertEquals(0, back._root._children.get(0)._minOccurs);
        assertEquals("old", back._root._children.get(0)._name);
    }

    @Test
    public void newerVersionThanTheProgramReadsIsRefused()
    {
        // Version 12 is one above the 11 that Struct passes to importVersion.
        String newer = "<mainNode _class=\"" + Struct.class.getName() + "\" _v150=\"12\"/>";

        assertThrows(IOException.class, () -> read(newer));
    }

    /**
     * Copy export leaves out the _class attributes and uppercases the first letter of each name.
     * The expected string shows Elem properties as attributes and Description as an element
     * holding its text.
     */
    @Test
    public void copyExportToContentHandlerHasNoClassNamesAndUppercaseNames() throws Exception
    {
        ImportExportObject status = new ImportExportObjectImpl()
        {
            public void doExport(ImportExportContext context) throws IOException
            {
                context.setExportAsCopy(true);
                context.setMakeFirstCharUppercase(true);
                context.exportString("4", "overallSeverity");
                context.exportObject(new Elem("e", 1, 2L, true, "d"), "section");
            }
        };
        // Records only start tags with their attribute names and character data. End tags are
        // ignored, so the expected string shows neither nesting nor closing.
        final StringBuilder events = new StringBuilder();
        ImportExportContentHandler.exportToContentHandler(null, new DefaultHandler()
        {
            public void startElement(String uri, String local, String qName, Attributes atts)
            {
                events.append('<').append(qName);
                for (int i = 0; i < atts.getLength(); i++)
                {
                    events.append(' ').append(atts.getQName(i));
                }
                events.append('>');
            }

            public void characters(char[] ch, int start, int length)
            {
                events.append(ch, start, length);
            }
        }, "ExecutionStatus", status);

        assertEquals("<ExecutionStatus><OverallSeverity>4<Section Name MinOccurs Stamp Visible>"
            + "<Description>d<Children>", events.toString());
        assertFalse(events.toString().contains("_class"));
    }

    /**
     * This test and the next two export a rep node with one property set, read it back through the
     * same helpers and check that property.
     */
    @Test
    public void avroRepIsReadBackWithoutARuntime() throws IOException
    {
        AvroRepNode rep = new AvroRepNode();
        rep.setAvroNamespace("org.example");

        assertEquals("org.example", ((AvroRepNode)read(export(rep))).getAvroNamespace());
    }

    @Test
    public void delimitedRepIsReadBackWithoutARuntime() throws IOException
    {
        DelimitedRepNode rep = new DelimitedRepNode();
        rep.setDelimiter(";");

        assertEquals(";", ((DelimitedRepNode)read(export(rep))).getDelimiter());
    }

    @Test
    public void mapRepIsReadBackWithoutARuntime() throws IOException
    {
        MapRepNode rep = new MapRepNode();
        rep.setTrimInput(true);

        assertTrue(((MapRepNode)read(export(rep))).isTrimInput());
    }
}
