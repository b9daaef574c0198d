package com.valtano.transform.rep.delimited;

import com.valtano.util.AbstractXmlReader;
import com.valtano.util.XmlUtils;

import java.io.BufferedReader;
import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a CSV file as SAX events for the import of a delimited struct: each line is a "csv"
 * element holding one "value" element per field, whose text is the field as written (quotes
 * included). A field in quotes may hold the delimiter, doubled quotes and line ends. There is no
 * element around the lines.
 */
public class CsvReader extends AbstractXmlReader
{
    public static final String LINE_ELEM = "csv";
    public static final String VALUE_ELEM = "value";

    /**
     * The character between the fields.
     */
    char _delimiter = ',';

    /**
     * Takes the encoding of the input source, if it has one, for its bytes.
     */
    @Override
    public void parse(InputSource input) throws IOException, SAXException
    {
        if (input != null && input.getEncoding() != null)
            _encoding = input.getEncoding();
        super.parse(input);
    }

    /**
     * Sends startDocument, then one "csv" element per line, then endDocument. Only a StreamSource
     * is accepted.
     */
    @Override
    public void parse(Source input) throws IOException, SAXException
    {
        if (!(input instanceof StreamSource))
            throw new SAXException("A CSV file is read from a stream source, not " + input);
        BufferedReader reader = XmlUtils.bufferedReaderFromStreamSource((StreamSource)input, _encoding, false);
        if (reader == null)
            throw new SAXException("The CSV source has no stream and no system id");

        _contentHandler.startDocument();
        try
        {
            String line;
            // readLine drops the line end, so a quoted field spanning lines gets "\n" between its
            // parts, whatever line end the file used.
            while ((line = reader.readLine()) != null)
            {
                // A field in quotes can go on over the next lines
                while (!quotesClosed(line))
                {
                    String next = reader.readLine();
                    // If quotes are still open at the end of the input, the text read so far goes
                    // out as the last line.
                    if (next == null)
                        break;
                    line = line + "\n" + next;
                }
                parseLine(line);
            }
        }
        finally
        {
            reader.close();
        }
        // Reached only when reading ends normally. After an exception the reader is closed, but no
        // endDocument is sent.
        _contentHandler.endDocument();
    }

    /**
     * Doubled quotes add two and keep the parity. For example, a,"b""c has three quotes, so the
     * field is still open.
     */
    private static boolean quotesClosed(String line)
    {
        int quotes = 0;
        for (int i = 0; i < line.length(); i++)
        {
            if (line.charAt(i) == '"')
                quotes++;
        }
        return quotes % 2 == 0;
    }

    private void parseLine(String line) throws SAXException
    {
        _contentHandler.startElement("", LINE_ELEM, LINE_ELEM, XmlUtils.EMPTY_ATTR);
        int start = 0;
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            // A doubled quote toggles twice, so the parser stays inside the field.
            if (c == '"')
                inQuotes = !inQuotes;
            else if (c == _delimiter && !inQuotes)
            {
                value(line.substring(start, i));
                start = i + 1;
            }
        }
        // The last field is always sent. An empty line gives one empty value, and "a," gives "a"
        // and "".
        value(line.substring(start));
        _contentHandler.endElement("", LINE_ELEM, LINE_ELEM);
    }

    private void value(String text) throws SAXException
    {
        _contentHandler.startElement("", VALUE_ELEM, VALUE_ELEM, XmlUtils.EMPTY_ATTR);
        // Sent even when empty, so that the handler sees every field.
        _contentHandler.characters(text.toCharArray(), 0, text.length());
        _contentHandler.endElement("", VALUE_ELEM, VALUE_ELEM);
    }
}
