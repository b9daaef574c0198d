/*
 * Feeds Java maps into a SAX content handler as XML events, so that map-shaped input can run
 * through the map runtime. Rows arrive either all at once through parse(), from one Map or a
 * Collection of Maps, or one at a time through start(), repeated consumeMap() calls and a closing
 * end(). startInternal() opens the root element and makes this reader's execution context the
 * thread's current one, and end() closes the root, ends the document and puts the saved context
 * back. Each row becomes an element named after the root's first child, holding one element per
 * child node whose name is a key with a non-null value. Errors raised while writing elements are
 * added to the execution status as error items instead of being thrown.
 */
package com.valtano.transform.rep.map;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapInputReader;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.MapRepRuntimeImpl;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.xml.transform.Source;
import org.eclipse.core.runtime.IStatus;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.JavaMapReader;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class MapReader extends AbstractXmlReader implements JavaMapReader {

    /**
     * Logger used only to warn about map values whose type cannot be turned into element text.
     */
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Execution context this reader runs under; it is installed as the thread's current context
     * for the span between startInternal() and end().
     */
    protected MapExecutionContextInternal _ec;
    /**
     * Thread execution context that was current before startInternal() replaced it, restored by
     * end() once the document has been closed.
     */
    protected MapExecutionContextInternal _saveEc;

    protected ExecutionStatus               _results;
    protected IoReadRuntime                 _ioRuntime;
    protected MapRepRuntimeImpl             _repRuntime;
    protected RuntimeElemNode               _rootElem;
    protected RuntimeEngineInternal         _runtime;

    /**
     * Content handler captured by startInternal(); every element and character event for the rows
     * goes to it, so startInternal() must run before any row is processed.
     */
    protected ContentHandler _reader;

    protected String _namespacePrefix;

    protected DateTimeFormatter _dateFormatter;
    protected DateTimeFormatter _dateTimeFormatter;
    protected DateTimeFormatter _timeFormatter;

    /**
     * Set only by start(); when true, end() also casts the content handler to MapInputReader and
     * runs its query.
     */
    protected boolean _needExecuteQuery;

    /**
     * Guards end() so the closing events are sent only once, and makes consumeMap() refuse rows
     * after the document is closed.
     */
    protected boolean _ended;

    /**
     * Takes the runtime as IoRuntime but keeps it as IoReadRuntime, so it must be a read runtime
     * or the cast fails here; the namespace prefix it reports for the map namespace is used for
     * every qualified name the reader emits.
     */
    public MapReader(MapRepRuntimeImpl repRuntime, IoRuntime runtime,
                     MapExecutionContextInternal ec, RuntimeElemNode rootElem) {

        _ec = ec;
        _runtime = ec.getRuntime();
        _repRuntime = repRuntime;
        _ioRuntime = (IoReadRuntime)runtime;
        _results = _ec.getExecutionStatus();
        _rootElem = rootElem;
        _namespacePrefix = _ioRuntime
            .getNamespacePrefix(MapRepNode.REP_NAMESPACE_MAP);

        // ISO formatters from Joda-Time; the time and date-time ones turn java.sql.Time, Date and
        // Calendar column values into text in processMapColumns().
        _dateFormatter = ISODateTimeFormat.date();
        _dateTimeFormatter = ISODateTimeFormat.dateTime();
        _timeFormatter = ISODateTimeFormat.time();
    }

    @Override
    public void parse(final Source input) throws IOException, SAXException {

        // parse() starts the document itself and then opens the root through startInternal();
        // start() skips both this call and the query flag handling.
        getContentHandler().startDocument();

        startInternal();

        // Assume that the first child is the row holder
        RuntimeElemNode rowElem = (RuntimeElemNode)_rootElem.getChildAt(0);
        
        try {
            // The source must be a JavaObjectSource; any other Source makes this cast fail, and
            // the failure is recorded below like any row error.
            JavaObjectSource javaSource = (JavaObjectSource)input;
            Object obj = javaSource.getObject();
            if (obj instanceof Map) {
                // A single Map is handled as exactly one row; any other object that is neither a
                // Map nor a Collection yields a document with no rows.
                processMapColumns((Map) obj, rowElem);
            }
            else if (obj instanceof Collection) {
                Collection<Map> coll = (Collection) obj;
                for (Map map : coll) {
                    // Checked before each row, so a cancel from the progress monitor stops after
                    // the current row and still closes the document through end().
                    if (_ec.getRuntime().getModalProgressMonitor()
                        .isCanceled()) {
                       break; 
                    }
                    processMapColumns(map, rowElem);
                }
            }
        }
        catch (Exception hex) {
            // On failure the exception is attached to a new error item and parse() returns here,
            // so end() is not reached and the root element stays open.
            StatusItemInternal re = _ec.getExecutionStatusInternal()
                .addItem(IStatus.ERROR, 306);
            re.setException(hex);
            return;
        }

        end();
    }

    /**
     * Entry point for pushing rows one by one with consumeMap(); the flag makes end() run the
     * handler's query after the document is closed.
     */
    public void start() {
        _needExecuteQuery = true;
        startInternal();
    }

    protected void startInternal() {
        // Get our content handler
        _reader = getContentHandler();

        // Make this execution context the current one
        _saveEc = MapRuntimeImpl.getThreadExecutionContext();
        // From here until end() succeeds, code on this thread sees this reader's execution context
        // as the current one.
        MapRuntimeImpl.setThreadExecutionContext(_ec);
              
        RuntimeElemNode rootExprHolder = _rootElem;
        // Assume that the first child is the row holder
        RuntimeElemNode childAt = (RuntimeElemNode)_rootElem.getChildAt(0);
        try {
            // With no root element node, no root event is sent and rows are written straight into
            // the document.
            if (rootExprHolder != null) {
                _reader.startElement(
                                     MapRepNode.REP_NAMESPACE_MAP,
                                     rootExprHolder.getName(),
                                     _runtime.getPrefixedName(_namespacePrefix,
                                        rootExprHolder.getName()),
                                     XmlUtils.EMPTY_ATTR);
            }
        }
        catch (Exception hex) {
            StatusItemInternal re = _ec.getExecutionStatusInternal()
                .addItem(IStatus.ERROR, 306);
            re.setException(hex);
        }

    }

    public void end() {
        // A second call does nothing, so consumeMap() can call end() on failure and the caller can
        // still call it again.
        if (_ended) {
            return;
        }
        _ended = true;

        RuntimeElemNode rootExprHolder = _rootElem;

        try {
            if (rootExprHolder != null) {
                _reader.endElement(
                                   MapRepNode.REP_NAMESPACE_MAP,
                                   rootExprHolder.getName(),
                                   _runtime.getPrefixedName(_namespacePrefix,
                                      rootExprHolder.getName()));
            }
            // Always do this
            _reader.endDocument();

            if (_needExecuteQuery) {
                ((MapInputReader)_reader).executeQuery();
            }
        }
        catch (Exception hex) {
            StatusItemInternal re = _ec.getExecutionStatusInternal()
                .addItem(IStatus.ERROR, 306);
            re.setException(hex);
            return;
        }
        
        // Reached only when the closing events and the optional query all succeed; after a failure
        // the thread keeps this reader's context.
        MapRuntimeImpl.setThreadExecutionContext(_saveEc);
    }
    
    /**
     * Returns true once the row has been written; returns false when the document is already
     * closed, or when writing fails, in which case the error is recorded and the document is
     * closed.
     */
    public boolean consumeMap(Map map) {
        if (_ended) {
            return false;
        }
        try {
            processMapColumns(map, _rootElem.getChildAt(0));
            return true;
        }
        catch (Exception hex) {
            StatusItemInternal re = _ec.getExecutionStatusInternal()
                .addItem(IStatus.ERROR, 306);
            re.setException(hex);
            end();
            return false;
        }
    }

    /**
     * Writes one map as an element named after the given node, then one child element per child
     * node, looking each value up by the child's name; keys with no matching child node are
     * ignored, and null or missing values produce no element. With children id and name and the
     * map {id=5, name=Ann}, the events form <row><id>5</id><name>Ann</name></row>, each name
     * carrying the namespace prefix.
     */
    protected void processMapColumns(Map map, BaseNode rootElem)
        throws IOException, SAXException {

        String rootName = rootElem.getName();
        _reader.startElement(MapRepNode.REP_NAMESPACE_MAP, 
                             rootName, 
                             _runtime.getPrefixedName(
                                _namespacePrefix, rootName), 
                             XmlUtils.EMPTY_ATTR);

        int childLen = rootElem.getChildCount();

        for (int j = 0; j < childLen; j++) {
            RuntimeElemNode childElem = (RuntimeElemNode)rootElem.getChildAt(j);

            String childName = childElem.getName();
            Object value = map.get(childName);
            if (value != null) {

                // Convert scalar and date/time values to strings
                if (!(value instanceof Number) &&
                    !(value instanceof Boolean) &&
                    !(value instanceof Character)) {
                    // Time is tested before Date because java.sql.Time is a subclass of Date and
                    // would otherwise be written as a full date-time.
                    if (value instanceof Time) {
                        LocalDateTime dt = new LocalDateTime(value);
                        value = dt.toString(_timeFormatter);
                    }
                    else if (value instanceof Date) {
                        LocalDateTime dt = new LocalDateTime(value);
                        value = dt.toString(_dateTimeFormatter);
                    }
                    else if (value instanceof Calendar) {
                        // Joda's LocalDateTime takes the Calendar object directly, so the field
                        // values in it are formatted without a time zone offset.
                        LocalDateTime dt = new LocalDateTime(value);
                        value = dt.toString(_dateTimeFormatter);
                    }
                } else {
                    // Numbers, Booleans and Characters become their toString() text, for example
                    // Integer 5 becomes "5" and Boolean true becomes "true".
                    value = value.toString();  
                }
                
                // Strings pass through unchanged, including ones produced above; the empty string
                // still yields an empty element.
                if (value instanceof String) {
                    String strValue = (String) value;
                    _reader.startElement(MapRepNode.REP_NAMESPACE_MAP, 
                                         childName, 
                                         _runtime.getPrefixedName(
                                            _namespacePrefix, childName), 
                                         XmlUtils.EMPTY_ATTR);

                    // Turn the string into a char array
                    int strLen = strValue.length();
                    char chars[] = new char[strLen];
                    strValue.getChars(0, strLen, chars, 0);
                    _reader.characters(chars, 0, strLen);

                    _reader.endElement(MapRepNode.REP_NAMESPACE_MAP, 
                                       childName, 
                                       _runtime.getPrefixedName(_namespacePrefix,
                                          childName));
                }
                else if (value instanceof Map) {
                    // A nested map is written with the same method, using the child node as the
                    // element and its own children as the columns.
                    processMapColumns((Map) value, childElem);
                }
                else {
                    // Values of any other type, such as a List, are logged and skipped, so the row
                    // is written without that column.
                    _log.warn("Unexpected type of value: " + value.getClass());
                }
            }
        }

        _reader.endElement(MapRepNode.REP_NAMESPACE_MAP, 
                           rootName, 
                           _runtime.getPrefixedName(_namespacePrefix, rootName));
    }

}
