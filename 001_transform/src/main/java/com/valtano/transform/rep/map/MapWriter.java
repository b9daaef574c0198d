/*
 * Collects SAX events for the map representation into a list of rows, each a HashMap from column
 * name to a typed Java value. setResult() creates the list and hands it to a JavaObjectResult;
 * startElement() opens a row for each direct child of the root, characters() gathers column text,
 * and endElement() converts the text by the element's data type or, at the end of a row element,
 * appends the row to the list. Conversion failures are added to the execution status as error
 * items and the column is left out of the row. The writer is its own content handler and writes
 * nothing to byte or character streams.
 */
package com.valtano.transform.rep.map;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.MapRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Serializer;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import org.eclipse.core.runtime.IStatus;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class MapWriter extends ElemLookupFilter implements Serializer {

    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Row being filled; it is null outside a row element, which makes characters() drop text found
     * there.
     */
    protected Map _row;

    /**
     * Text gathered for the current column, joined across characters() calls; it is cleared when a
     * row starts, when a column is stored and when a row ends.
     */
    protected String _columnValue;

    protected IoRuntime _ioRuntime;

    protected MapRepRuntimeImpl _repRuntime;

    /**
     * Direct children of the root; any of these elements marks the start and end of one row.
     */
    protected List<RuntimeElemNode> _rowElems;

    /**
     * Joda's lenient ISO parser, which accepts a date alone, a date with a time, or a time alone
     * after a leading 'T'.
     */
    protected DateTimeFormatter _dateTimeFormatter;

    /**
     * Created by setResult(); rows are appended when their element ends, so setResult() must be
     * called before the first row closes.
     */
    protected List<Map> _list;

    public MapWriter(
                       ExecutionStatusInternal es,
                       MapRepRuntimeImpl repRuntime,
                       IoRuntime runtime,
                       MapExecutionContextInternal ec,
                       RuntimeElemNode rootElem) {

        super(rootElem, ec, false);

        _repRuntime = repRuntime;
        _ec = ec;
        _ioRuntime = runtime;
        _rootElem = rootElem;

        // The row elements are the children of the root
        _rowElems = new ArrayList<RuntimeElemNode>();
        for (int i = 0; i < _rootElem.getChildCount(); i++) {
            _rowElems.add((RuntimeElemNode)_rootElem.getChildAt(i));
        }

        _dateTimeFormatter = ISODateTimeFormat.dateTimeParser();
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes atts) throws SAXException {

        // Inside a part the superclass is skipping, nothing is passed on and no row is started.
        if (_ignoreCount > 0) {
            return;
        }
        // If we have to prune off a root element, do not output it
        if (MapOutputContentHandler.isShowRoot(_stack, localName)) {
            return;
        }

        // The superclass finds the element node for this event, which getCurrentElem() then
        // returns.
        super.startElement(uri, localName, qName, atts);

        RuntimeElemNode elemNode = getCurrentElem();

        if (elemNode == null) {
            Util.impossible("Elem node found: " + localName);
        }

        // If it is one of our row elements, start a new row
        if (_rowElems.contains(elemNode)) {
            // A fresh map per row element, so each row in the list is a separate object.
            _row = new HashMap();
            _columnValue = null;
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException {

        // While the superclass is skipping content, no row or column work happens, but the event
        // still reaches the superclass so it can follow the nesting.
        if (_ignoreCount == 0) {

            // If we have to prune off a root element, do not output it
            if (MapOutputContentHandler.isShowRoot(_stack, localName)) {
                return;
            }

            RuntimeElemNode elemNode = getCurrentElem();

            if (_rowElems.contains(elemNode)) {
                // The finished row is added even if it has no columns.
                _list.add(_row);
                _row = null;
                _columnValue = null;
            } else {
                // We may have completed a row value within the row
                if ((_row != null) && (_columnValue != null)) {
                    String colName = elemNode.getName();
                    try {
                        // Convert the column text according to the element's data type
                        switch (elemNode.getDataType()) {
                        // Case 1 follows Boolean's string rule: only "true", ignoring case, gives
                        // true, and any other text gives false without an error.
                        case 1:
                            _row.put(colName, new Boolean(_columnValue));
                            break;
                        case 2:
                            _row.put(colName, _columnValue);
                            break;
                        case 5:
                            // Only the first character is kept, so "xyz" stores 'x'; empty text
                            // throws here and is recorded as an error.
                            _row.put(colName, _columnValue.charAt(0));
                            break;
                        case 10:
                            // Numeric cases use the wrapper constructors, which throw
                            // NumberFormatException for text like "12a" or values out of range,
                            // such as "300" for a Byte; the exception is recorded below.
                            _row.put(colName, new Byte(_columnValue));
                            break;
                        case 11:
                            _row.put(colName, new Short(_columnValue));
                            break;
                        case 12:
                            _row.put(colName, new Integer(_columnValue));
                            break;
                        case 13:
                            _row.put(colName, new Long(_columnValue));
                            break;
                        case 14:
                            _row.put(colName, new Short(_columnValue));
                            break;
                        case 15:
                            _row.put(colName, new Integer(_columnValue));
                            break;
                        case 16:
                            _row.put(colName, new Long(_columnValue));
                            break;
                        case 17:
                            _row.put(colName, new BigInteger(_columnValue));
                            break;
                        case 20:
                            _row.put(colName, new Float(_columnValue));
                            break;
                        case 21:
                            _row.put(colName, new Double(_columnValue));
                            break;
                        case 22:
                            _row.put(colName, new BigDecimal(_columnValue));
                            break;
                        case 23:
                            _row.put(colName, _columnValue);
                            break;
                        case 30: {
                            // Text such as "2020-01-31T10:15:30" parses to a DateTime; the
                            // element's data format then decides whether the row holds a Date, a
                            // Calendar or a Timestamp with the same milliseconds.
                            DateTime dt = _dateTimeFormatter
                                .parseDateTime(_columnValue);
                            if (elemNode.getDataFormat() == ElemNode.DF_DEFAULT) {
                                _row.put(colName, dt.toDate());
                            } else if (elemNode.getDataFormat() == ElemNode.DF_DATETIME_CALENDAR) {
                                _row.put(colName, dt.toCalendar(null));
                            } else if (elemNode.getDataFormat() == ElemNode.DF_DATETIME_TIMESTAMP) {
                                Timestamp ts = new Timestamp(dt.getMillis());
                                _row.put(colName, ts);
                            } else {
                                // Any other data format is reported through the same catch below,
                                // so the column is left out of the row and the error item names
                                // the format value.
                                throw new RuntimeException(
                                                           "Bug with database import: Unexpected data format for DATE_TIME: "
                                                               + elemNode
                                                                   .getDataFormat());
                            }
                            break;
                        }
                        // Same parsing as case 30, but only the default and Calendar formats are
                        // allowed; any other format ends in an error.
                        case 31: {
                            DateTime dt = _dateTimeFormatter
                                .parseDateTime(_columnValue);
                            if (elemNode.getDataFormat() == ElemNode.DF_DEFAULT) {
                                _row.put(colName, dt.toDate());
                            } else if (elemNode.getDataFormat() == ElemNode.DF_DATETIME_CALENDAR) {
                                _row.put(colName, dt.toCalendar(null));
                            } else {
                                throw new RuntimeException(
                                                           "Bug with database import: Unexpected data format for DATE: "
                                                               + elemNode
                                                                   .getDataFormat());
                            }
                            break;
                        }
                        case 32: {
                            DateTime dt = _dateTimeFormatter
                                .parseDateTime('T' + _columnValue);
                            _row.put(colName, dt.toDate());
                            break;
                        }
                        default:
                            Util.impossible(
                                            "Unsupported database Type: "
                                                + elemNode
                                                + " Type: "
                                                + elemNode
                                                    .getDataType());
                            break;
                        }
                    } catch (Exception ex) {
                        // The error item carries the element node, the text that failed and the
                        // row built so far, and the row keeps going without this column.
                        StatusItemInternal retval = _ec
                                .getExecutionStatusInternal()
                                .addItem(IStatus.ERROR, 1126);
                        retval.setException(ex);
                        retval.addNode(elemNode);
                        retval.addDescription(202, null, _columnValue);
                        retval.addDescription(Messages.DatabaseWriter_Row,
                                              _row);
                    }
                    // Always reset the column value
                    _columnValue = null;
                }
            }
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char ch[], int start, int len)
        throws SAXException {

        if (_ignoreCount > 0) {
            return;
        }

        if (_row != null) {
            // Strip trailing null characters
            for (int i = len - 1; i >= 0; i--) {
                // Trailing NUL characters are cut from the chunk, so "ab\0\0" with len 4 becomes
                // "ab"; a chunk of nothing but NULs adds an empty string.
                if (ch[start + i] == 0) {
                    len--;
                } else {
                    break;
                }
            }

            // The text is stored even outside a column element, so whitespace between columns can
            // be joined with the next column's text.
            String thisValue = new String(ch, start, len);
            if (_columnValue != null) {
                _columnValue = _columnValue + thisValue;
            } else {
                _columnValue = thisValue;
            }
        }
    }

    @Override
    public void ignorableWhitespace(char ch[], int start, int length)
        throws SAXException {
        super.ignorableWhitespace(ch, start, length);
    }

    /**
     * The writer is a SAX handler itself, so events go straight into it.
     */
    @Override
    public ContentHandler asContentHandler() throws IOException {
        return this;
    }

    @Override
    public void setResult(Result result) {
        // The list is created even when the result is rejected, so later rows still have somewhere
        // to go, although the caller never receives them.
        _list = new ArrayList();
        // checkResult decides whether the result is a JavaObjectResult; when it is not, the method
        // returns without handing over the list.
        if (!RepRuntimeImpl.checkResult(_ec, result, JavaObjectResult.class)) {
            return;
        }

        JavaObjectResult jr = (JavaObjectResult)result;
        // The list is handed over now while still empty and is filled in place as rows end.
        jr.setObject(_list);
        
    }

    @Override
    public void setOutputByteStream(OutputStream output) {
        // Do nothing
    }

    @Override
    public void setOutputCharStream(Writer output) {
        // Do nothing
    }

    @Override
    public OutputStream getOutputByteStream() {
        return null;
    }

    @Override
    public Writer getOutputCharStream() {
        return null;
    }
}
