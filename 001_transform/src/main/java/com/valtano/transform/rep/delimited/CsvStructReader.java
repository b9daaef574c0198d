package com.valtano.transform.rep.delimited;

import com.valtano.base.LoggerSupport;
import com.valtano.base.TreeReader;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This struct reader captures the headers in the CSV and creates an internal
 * struct that is used to read the actual data. It also handles the case where
 * values are wrapped in quotes.
 */
public class CsvStructReader extends DefaultHandler implements ContentHandler
{
    private static final Log _log = LoggerSupport.makeLogger();

    protected StructReader _reader;

    protected boolean _captureFieldName;

    protected int _unnamedNumber;

    protected int _lineCount;

    protected StructNode _optionalQuotes;
    protected ElemNode _lastElemNode;

    protected DelimitedRepNode _repNode;

    protected String _delimiter;

    protected static final String ROW = "row";

    public final static String TERMINATOR = "__osdtTerminator";

    public CsvStructReader(StructNode structNode, RepNode repNode, StructReader reader)
    {
        _reader = reader;
        _repNode = (DelimitedRepNode)repNode;
        _delimiter = _repNode.getDelimiterToUse();

        RuntimeEngineInternal runtime = (RuntimeEngineInternal)structNode.getRuntime();
        _optionalQuotes =
            runtime.findStruct(runtime.getBuiltinProject(),
                "Representation Handlers/OptionalQuotes");

        // Without this built-in struct, fields cannot handle quotes, so an error is shown, but the
        // reader is still built.
        if (_optionalQuotes == null)
        {
            structNode.getRuntime()
                .showError(
                    Messages.CsvStructReader_NeedOptionalQuotesBuiltIn + "Representation Handlers/OptionalQuotes"
                        + Messages.CsvStructReader_PleaseReloadAndReimport);
        }
    }

    @Override
    public void startElement(String nameSpaceURI, String localName, String rawName, Attributes attrs)
        throws SAXException
    {
        // Only the first line of the CSV is read, since it holds the headers; once the first "csv"
        // element has ended, all later events are ignored.
        if (_lineCount > 0)
            return;

        if (localName.equals("csv"))
        {
            _reader.startDocument();
            _reader.startElement(nameSpaceURI, localName, rawName, attrs);

            // Create the row structure
            _reader.startElement(nameSpaceURI, ROW, ROW, XmlUtils.EMPTY_ATTR);
            // The "row" element just opened becomes the current node, so it is the row element
            // recorded on the struct.
            ElemNode rowElem = (ElemNode)_reader.getCurrentNode();
            rowElem.getStructNode().setRowElem(rowElem);

            // A max of -1 lets the row repeat any number of times, one repetition per data line.
            rowElem.setOccurMaxTimes(-1);
        }
        else if (localName.equals("value"))
            _captureFieldName = true;
    }

    @Override
    public void endElement(String nameSpaceURI, String localName, String rawName)
        throws SAXException
    {
        if (_lineCount > 0)
            return;

        if (localName.equals("csv"))
        {
            // The end of the last field, so take off the delimiter
            // this ensures we don't get an extra empty field
            // if there are trailing commas
            if (_lastElemNode != null)
                _lastElemNode.setDelimTerminator(null);

            // A series of rows
            // Create the terminator which deals with the newline at the end of each
            // row
            _reader.startElement(nameSpaceURI, TERMINATOR, TERMINATOR, XmlUtils.EMPTY_ATTR);
            ElemNode termElem = (ElemNode)_reader.getCurrentNode();
            termElem.setOccurMaxTimes(1);
            // CSV must accept either \n or \r\n. The later is gotten with the
            // default terminator
            // of \n in the code that matches the repetition.
            termElem.setMaxSize(0);
            termElem.setMinSize(0);
            termElem.setDelimInitiator("\\n");
            _reader.endElement(nameSpaceURI, TERMINATOR, TERMINATOR);

            _reader.endElement(nameSpaceURI, ROW, ROW);

            _reader.endElement(nameSpaceURI, localName, rawName);
            _reader.endDocument();
            // One row is sufficient for all the headers
            _lineCount++;
        }

        _captureFieldName = false;
    }

    @Override
    public void characters(char[] ch, int start, int len) throws SAXException
    {
        if (_lineCount > 0)
            return;

        String chData = new String(ch, start, len);

        // Trimming turns whitespace-only header text into an empty name, so it is numbered too:
        // Unnamed1, Unnamed2, and so on in header order.
        String name = chData.trim();
        // Handle empty names
        if (name.equals(""))
            name = "Unnamed" + (++_unnamedNumber);

        // The BOM check runs after trimming, so it is only removed when it is the first character
        // left.
        if (name.startsWith("\ufeff"))
            // Remove BOM
            name = name.substring(1);

        // Strips the first and last character without checking that the last is a matching quote;
        // a lone quote character as a name becomes an empty string here.
        if (name.startsWith("\"") || name.startsWith("'"))
            // Remove enclosing quotes
            name = name.substring(1, name.length() - 1);

        _reader.startElement("", name, "", TreeReader.EMPTY_ATTR);

        // The element just started is the current node, and its name may differ from the raw
        // header text.
        ElemNode elemNode = (ElemNode)_reader.getCurrentNode();
        String newName = elemNode.getName();
        // Either invalid name characters are replaced and the name is set without a check, or the
        // name is only checked as it stands.
        if (_repNode.isFixInvalidCharacters())
        {
            newName = elemNode.checkAndFixNameChars(newName);
            elemNode.setNameNoCheck(newName);
        }
        else
        {
            elemNode.checkNameChars(newName);
        }
        StructReader.setXpathNameFor(elemNode, newName);

        // Every field ends at the delimiter; at the end of the header line, the delimiter on the
        // last field is cleared again.
        elemNode.setDelimTerminator(_delimiter);
        elemNode.setOccurMinTimes(1);
        // Each field may be quoted or not; the OptionalQuotes struct found in the constructor
        // handles both.
        elemNode.setRepHandlerStruct(_optionalQuotes);

        _lastElemNode = elemNode;
        _reader.endElement("", name, "");
    }

}
