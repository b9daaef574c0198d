package com.valtano.transform.rep.delimited;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The CSV file read for a delimited import: one csv element per line, one value element per field.
 */
public class CsvReaderTest
{
    /** Each line as the list of its values */
    static List<List<String>> read(String csv, char delimiter) throws Exception
    {
        // Values go to the last line, so a csv element must start each line before its values
        // come.
        final List<List<String>> lines = new ArrayList<List<String>>();
        CsvReader reader = new CsvReader();
        reader._delimiter = delimiter;
        reader.setContentHandler(new DefaultHandler()
        {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts)
            {
                if (localName.equals("csv"))
                    lines.add(new ArrayList<String>());
            }

            @Override
            public void characters(char[] ch, int start, int length)
            {
                // Each characters call is taken as one whole field; a value sent in two calls
                // would show as two fields.
                lines.get(lines.size() - 1).add(new String(ch, start, length));
            }
        });
        reader.parse(new InputSource(new StringReader(csv)));
        return lines;
    }

    @Test
    public void quotedDelimiterAndLineEndStayInTheField() throws Exception
    {
        // The line end inside quotes stays in the field, and the final line end makes no third,
        // empty line.
        List<List<String>> lines = read("id,\"name, first\",\"a\nb\"\n1,,x\n", ',');
        assertEquals(2, lines.size());
        // The quotes stay part of the value.
        assertEquals(List.of("id", "\"name, first\"", "\"a\nb\""), lines.get(0));
        // The empty field is still sent, so the header gets a name for it
        assertEquals(List.of("1", "", "x"), lines.get(1));
        // Another delimiter makes the comma plain text
        assertEquals(List.of(List.of("a,b", "c")), read("a,b;c", ';'));
    }
}
