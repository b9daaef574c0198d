/*
 * Reads a JSON file resolved through the Ignite path, treats each element of its root node as one
 * row, and streams one entry per row into an Ignite data streamer. extractAll sets the current row
 * before calling the subclass's extract(), whose getters read fields from that row. Text values
 * are converted to Long, Date or bytes on demand. Only streaming works: the map-returning
 * extractAll and extract(JsonNode) throw.
 */
package ru.fentetec.platform.core.metamodel.cache.orm;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.ignite.IgniteDataStreamer;
import org.apache.ignite.internal.util.IgniteUtils;

public abstract class JsonMetaStreamExtractor<K, V> implements MetaStreamExtractor<JsonNode, K, V> {

    private String fileName;

    private JsonNode row;

    protected JsonMetaStreamExtractor(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public Iterator<JsonNode> inputIterator() {
        File path = IgniteUtils.resolveIgnitePath(fileName);
        // An unresolvable path yields an empty iterator, so extractAll adds nothing.
        if (path == null) {
            return Collections.<JsonNode>emptyList().iterator();
        }
        try {
            InputStream is = new FileInputStream(path);
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            // The whole file is parsed into a tree up front. elements() then walks the array
            // items, or the field values if the root is an object.
            JsonNode root = mapper.readTree(is);
            Iterator<JsonNode>  elements = root.elements();
            return new Iterator<JsonNode>() {

                @Override
                public boolean hasNext() {
                    if (elements.hasNext())
                        return true;
                    else
                        return false;
                }

                @Override
                public JsonNode next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    return elements.next();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
        catch (Exception e) {
            // Checked I/O and parse errors are wrapped, because a method that returns an Iterator
            // cannot declare them.
            throw new RuntimeException(e);
        }
    }


    @Override
    public void extractAll(IgniteDataStreamer<K, V> stmr) throws Exception {
        Iterator<JsonNode> iter = inputIterator();
        while (iter.hasNext()) {
            // Assign row before calling extract(), because the getters read this field.
            row = iter.next();
            Map.Entry<K, V> t = extract();
            stmr.addData(t.getKey(), t.getValue());
        }
    }


    @Override
    public Map.Entry<K, V> extract(JsonNode rs) {
        throw new UnsupportedOperationException();
    }


    @Override
    public Map<K, V> extractAll() throws Exception {
        throw new UnsupportedOperationException();
    }


    @Override
    public String getString(String fieldName) throws Exception {
        // A missing field and a JSON null both give null. Other nodes are rendered as text: the
        // number 42 becomes "42".
        return row.hasNonNull(fieldName)? row.get(fieldName).asText(): null;
    }

    @Override
    public Long getLong(String fieldName) throws Exception {
        String value = getString(fieldName);
        if (value == null)
            return null;
        // Parses the text form, so 42 and "42" both give 42L. A fractional or non-numeric value
        // throws NumberFormatException.
        return Long.valueOf(value);
    }

    @Override
    public Date getDate(String fieldName) throws Exception {
        String value = getString(fieldName);
        if (value == null)
            return null;
        try {
            // Expects day/month/year with 24-hour time. A new formatter per call means no
            // formatter is shared between threads, and a mismatch is rethrown unchecked.
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(value);
        }
        catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] getBytes(String fieldName) throws Exception {
        // For a text node, Jackson decodes the value as Base64.
        return row.hasNonNull(fieldName)? row.get(fieldName).binaryValue(): null;
    }

}
