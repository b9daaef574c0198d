/*
 * Runs a Hibernate query for the configured entity and reports each result row as SAX element
 * events to the content handler. parse builds the query text, scrolls the results forward only,
 * and matches each row map against the child elements of the row node, recursing into nested maps
 * and persistent sets for joined tables. Row totals in _totalRows and per-table counts in
 * _tableCounts are shared across that recursion and checked against the context's max row count.
 * Query and mapping errors are added to the execution status instead of being thrown, and a row
 * summary is added when reading ends.
 */
package com.valtano.transform.rep.db;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.db.DatabaseNameFixer;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeHelper;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoReadDatabaseRuntime;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Source;
import org.eclipse.core.runtime.IStatus;

import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.collection.PersistentSet;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Reads database query results and reports them as SAX events.
 *
 */
public class DatabaseReader extends AbstractXmlReader
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * The current runtime execution context.
     */
    protected MapExecutionContextInternal _ec;

    /**
     * The results from the execution.
     */
    protected ExecutionStatus _results;

    /**
     * The IO runtime instance.
     */
    protected IoReadRuntime _ioRuntime;

    /**
     * The DB rep runtime.
     */
    protected DatabaseRepRuntimeImpl _repRuntime;

    /**
     * The runtime engine.
     */
    protected RuntimeEngineInternal _runtime;

    /**
     * SAX event model content handler.
     */
    protected ContentHandler _reader;

    /**
     * Supplies the database, entity and table names, the join string, and the root and row element
     * nodes that parse uses.
     */
    protected DatabaseIoRuntimeContext _context;

    /**
     * Maps a joined table name, read from a row's "$type$" entry, to a Long count of its rows for
     * the summary.
     */
    protected Map _tableCounts;

    /**
     * Counts both top-level rows and nested joined rows, so the row limit applies to their sum.
     */
    protected long _totalRows;

    /**
     * Taken from the execution context in buildQueryString; zero or less means no limit.
     */
    protected long _maxRowCount;

    /**
     * Once set, no further row mismatch error is added for any joined set in this reader.
     */
    protected boolean _reportedBadPrimaryKey;

    // Set when a joined collection holds more than one row.
    protected boolean _hasMultipleJoinRows;

    /**
     * Prefix used to build qualified element names in the "urn:valtano:rep:db" namespace.
     */
    protected String _namespacePrefix;

    /**
     * ISO formatters created once and reused for every date or time value in convertStringValue.
     */
    protected DateTimeFormatter _dateFormatter;

    protected DateTimeFormatter _dateTimeFormatter;

    protected DateTimeFormatter _timeFormatter;

    /**
     * The runtime is cast to IoReadRuntime, so passing any other IoRuntime fails here with a
     * ClassCastException.
     */
    public DatabaseReader(DatabaseRepRuntimeImpl repRuntime,
            IoRuntime runtime, MapExecutionContextInternal ec,
            DatabaseIoRuntimeContext context)
    {

        _ec = ec;
        _runtime = _ec.getRuntime();
        _tableCounts = new HashMap();
        _repRuntime = repRuntime;
        _ioRuntime = (IoReadRuntime)runtime;
        _results = _ec.getExecutionStatus();
        _context = context;
        _namespacePrefix = _ioRuntime
                .getNamespacePrefix("urn:valtano:rep:db");

        _dateFormatter = ISODateTimeFormat.date();
        _dateTimeFormatter = ISODateTimeFormat.dateTime();
        _timeFormatter = ISODateTimeFormat.time();
    }

    /**
     * Gives the entity an alias made of its own name plus an underscore, e.g. "Customer" becomes
     * "Customer as Customer_".
     */
    private String wrapTable(String table) {

        return table + " as " + table + '_';

    }

    /**
     */
    @Override
    public void parse(Source input) throws IOException, SAXException
    {
        // The rows are wrapped in the root element only when it differs
        // from the row element
        ExprHolderNode rootExprHolder = _context._rootElem != _context._rowElem ? _context._rootElem
                : null;

        // Building the query also loads _maxRowCount, which executeQuery and the row loop rely on.
        String queryString = buildQueryString();
        ScrollableResults sr = null;
        try
        {
            sr = executeQuery(queryString);
        }
        catch (Exception ex)
        {
            // On failure nothing is sent to the content handler, not even startDocument.
            handleQueryExecutionError(queryString, ex);
            return;
        }

        // Counts only the top-level rows emitted here, for the first line of the summary.
        int outerTableCount = 0;

        // startDoc must run first because it sets _reader, which every later element event uses.
        startDoc();
        startReadExprNode(rootExprHolder);

        try {
            // Each result row may hold several columns; the row map is the
            // first populated one
            Map mapIds = new IdentityHashMap();
            // The scroll is forward only, so each row can be read just once.
            while (sr.next())
            {
                Map map = retrieveRsMap(sr.get());
                // If we've already seen this row, don't process it again.
                if (mapIds.containsKey(map))
                {
                    continue;
                }
                // IdentityHashMap compares by reference, so only the same map object is skipped,
                // not an equal copy.
                mapIds.put(map, Boolean.TRUE);

                // Checked before counting, so with a limit of 100 the loop stops as soon as
                // _totalRows reaches 100, including nested rows.
                if (isUserCanceled() || isRowCountOver())
                {
                    break;
                }

                _totalRows++;
                outerTableCount++;
                processMapColumns(map, _context._rowElem);
            }
        } catch (Exception hex) {

            // When reading goes on, the document is still closed and the summary still covers the
            // rows read so far; when it stops, neither endDocument nor the summary is sent.
            boolean shouldStop = handleQueryMappingError(queryString, hex);
            if (shouldStop)
            {
                return;
            }
        }
        stopReadExprNode(rootExprHolder);
        stopDoc();
        reportQuery(outerTableCount);
    }

    /**
     * Builds one text with a line for the main table, a line for each joined table and the total,
     * e.g. table "Orders" with 3 rows gives the table label, " Orders - 3" and the rows label.
     */
    private void reportQuery(int outerTableCount)
    {
        StringBuffer rows = new StringBuffer();
        // With no top-level rows the main table line is left out, but the joined lines and total
        // still appear.
        if (outerTableCount > 0)
        {
            rows
                    .append(com.valtano.transform.rep.Messages.DatabaseReader_Table);
            rows.append(" ");
            rows.append(_context._table);
            rows.append(" - ");
            rows.append(outerTableCount);
            rows.append(com.valtano.transform.rep.Messages.DatabaseReader_rows);
        }

        // _tableCounts is a HashMap, so the joined table lines follow no fixed order.
        Collection keys = _tableCounts.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext())
        {
            String table = (String)it.next();
            Long count = (Long)_tableCounts.get(table);
            rows
                    .append(com.valtano.transform.rep.Messages.DatabaseReader_NlTable);
            rows.append(" ");
            rows.append(table);
            rows.append(" - ");
            rows.append(count.toString());
            rows.append(com.valtano.transform.rep.Messages.DatabaseReader_rows);
        }

        rows.append(com.valtano.transform.rep.Messages.DatabaseReader_Total);
        rows.append(_totalRows);
        rows.append(com.valtano.transform.rep.Messages.DatabaseReader_rows);

        // The limit note is added only when the total reached the limit, not when the query simply
        // returned fewer rows.
        if (isRowCountOver())
        {
            rows
                    .append(com.valtano.transform.rep.Messages.DatabaseReader_LimitedByMaxRows
                            + _maxRowCount);
        }

        // The summary is posted as an informational status item rather than logged.
        StatusItemInternal re = _ec.getExecutionStatusInternal()
                .addItem(
                        IStatus.INFO,
                        1104);
        re.setText(rows.toString());

    }

    protected void startDoc() throws SAXException
    {
        // The handler is fetched at parse time, so the one set on this reader just before parsing
        // is the one used.
        _reader = getContentHandler();
        _reader.startDocument();
    }

    protected void startReadExprNode(ExprHolderNode rootExprHolder)
            throws SAXException
    {
        if (rootExprHolder != null)
        {
            // Emits no element when there is no separate root.
            startReadString(rootExprHolder.getName());
        }
    }

    protected void startReadBaseNode(BaseNode rootElem) throws SAXException
    {
        startReadString(rootElem.getName());
    }

    protected void startReadString(String stringValue) throws SAXException
    {

        // Every element uses the same namespace URI, a prefixed qualified name and no attributes.
        _reader
                .startElement("urn:valtano:rep:db",
                        stringValue,
                        _runtime.getPrefixedName(_namespacePrefix, stringValue),
                        XmlUtils.EMPTY_ATTR);
    }

    protected void doReadString(String strValue) throws SAXException
    {
        // SAX characters takes a char array, so the string is copied into one; an empty string
        // gives a zero-length call.
        int strLen = strValue.length();
        char chars[] = new char[strLen];
        strValue.getChars(0, strLen, chars, 0);
        _reader.characters(chars, 0, strLen);
    }

    protected void stopReadString(String stringValue) throws SAXException
    {
        _reader
                .endElement("urn:valtano:rep:db",
                        stringValue,
                        _runtime
                                .getPrefixedName(_namespacePrefix,
                                        stringValue));
    }

    protected void stopReadBaseNode(BaseNode rootElem) throws SAXException
    {
        stopReadString(rootElem.getName());
    }

    protected void stopReadExprNode(ExprHolderNode rootExprHolder)
            throws SAXException
    {
        if (rootExprHolder != null)
        {
            stopReadString(rootExprHolder.getName());
        }
    }

    protected void stopDoc() throws SAXException
    {
        _reader.endDocument();
    }

    private void handleQueryExecutionError(String queryString, Exception ex)
    {
        // The exception and the full query text are attached so the failing statement can be seen
        // in the status.
        StatusItemInternal re = _ec.getExecutionStatusInternal()
                .addItem(IStatus.ERROR,
                        1101);
        re.setException(ex);
        re.addDescription(
                com.valtano.transform.rep.Messages.DatabaseReader_Table,
                _context._table);
        re.addDescription(
                com.valtano.transform.rep.Messages.DatabaseReader_QueryLabel,
                queryString);
    }

    // Returns true if reading should stop
    private boolean handleQueryMappingError(String queryString, Exception hex)
    {
        boolean shouldStop = false;
        String message = hex.getMessage();
        // Hibernate's "More than one row" message is handled as a data problem rather than a
        // failure.
        if (message != null && message.indexOf("More than one row") >= 0)
        {
            // The class name is taken as the rest of the message after "for class: " and compared
            // with the main entity to choose between two error codes.
            String cl = message.substring(message.indexOf("for class: ")
                    + "for class: ".length());
            int errorNum;
            if (cl.equals(_context._entityName))
            {
                errorNum = 1123;
            }
            else
            {
                errorNum = 1124;
            }
            StatusItemInternal re = _ec
                    .getExecutionStatusInternal()
                    .addItem(IStatus.ERROR,
                            errorNum);
            re
                    .addDescription(
                            com.valtano.transform.rep.Messages.DatabaseReader_Table,
                            cl);

            // Don't stop reading
        }
        else
        {
            // Any other mapping error is recorded with its exception and the query and ends
            // reading.
            StatusItemInternal re = _ec
                    .getExecutionStatusInternal()
                    .addItem(IStatus.ERROR,
                            306);
            re.setException(hex);
            re
                    .addDescription(
                            com.valtano.transform.rep.Messages.DatabaseReader_Table,
                            _context._entityName);

            re
                    .addDescription(
                            com.valtano.transform.rep.Messages.DatabaseReader_QueryLabel,
                            queryString);

            shouldStop = true;
        }
        return shouldStop;
    }

    private boolean isUserCanceled()
    {
        return _ec.getRuntime().getModalProgressMonitor().isCanceled();
    }

    private boolean isRowCountOver()
    {
        // E.g. with a limit of 50, false at 49 rows and true from 50 onward; a limit of 0 is never
        // reached.
        boolean isOverCounted = _maxRowCount > 0 && _totalRows >= _maxRowCount;
        if (isOverCounted && _log.isDebugEnabled()) {
            _log.debug("Stopping after reaching maxRowCount: " + _totalRows);
        }
        return isOverCounted;
    }

    /*
     * Gets the actual result for a row, which will simply be the first
     * populated column.
     */
    private Map retrieveRsMap(Object[] cols)
    {
        // The first non-null column is taken as the row map; a row with all columns null goes to
        // Util.impossible.
        for (Object col : cols) {
            if (col != null)
            {
                return (Map)col;
            }
        }
        Util.impossible("No populated value found in result columns.");
        return null;
    }

    private ScrollableResults executeQuery(String queryString) {
        if (_log.isDebugEnabled()) {
            _log.debug("Executing query: " + queryString);
        }

        // The session comes from the factory for the context's database and the execution context.
        Session session = DatabaseSessionFactory.getSession(_context._database,
                _ec);
        Query query = session.createQuery(queryString);
        if (_maxRowCount > 0)
        {
            // Only top-level results are capped here; nested rows are limited by isRowCountOver
            // during mapping.
            query.setMaxResults((int)_maxRowCount);
        }

        // A forward-only scroll reads rows as they are needed instead of loading the whole result
        // list.
        ScrollableResults sr = query.scroll(ScrollMode.FORWARD_ONLY);
        if (_log.isDebugEnabled()) {
            _log.debug("Query success");
        }
        return sr;
    }

    private String buildQueryString()
    {

        String queryString = null;
        String whereString = null;

        _maxRowCount = _ec.getMaxRowCount();

        // Only the database read runtime carries a where or query string
        if (_ioRuntime instanceof IoReadDatabaseRuntime)
        {
            whereString = ((IoReadDatabaseRuntime)_ioRuntime).getWhereString();
            // A where string wins over a full query string: with a where string set, the default
            // from clause is built and the query string is ignored.
            queryString = whereString == null ?
                    ((IoReadDatabaseRuntime)_ioRuntime).getQueryString()
                    : null;
        }

        if (queryString == null)
        {
            // The entity element name is converted to a Hibernate entity name and aliased by
            // wrapTable.
            queryString = " from "
                    + wrapTable(DatabaseNameFixer.elemToHibernateEntity(_context._entityName));
        }

        if (_context._joinString != null)
        {
            // E.g. for entity "Customer", join "J" and where "W", the result is " from Customer as
            // Customer_ J where W".
            queryString += " " + _context._joinString;
        }

        if (whereString != null)
        {
            queryString += " where " + whereString;
        }

        // Execution property references are replaced last, so they can appear in the query, join
        // or where text.
        queryString = RuntimeHelper.replaceExecutionProperties(queryString);

        return queryString;
    }

    // Writes the columns of a row map, recursing into joined rows
    protected void processMapColumns(
            Map map,
            BaseNode rootElem) throws IOException, SAXException
    {

        // Values not found in the row map itself are looked up in this primary key map.
        Map icMap = (Map)map
                .get("__osdt_primaryKey");

        startReadBaseNode(rootElem);

        // Each child element of the node is matched to a column by name; children with a null
        // value emit no element.
        int childLen = rootElem.getChildCount();
        for (int j = 0; j < childLen; j++)
        {
            RuntimeElemNode childElem = (RuntimeElemNode)rootElem.getChildAt(j);
            String childName = childElem.getName();

            Object value = retrieveRawValue(map, icMap, childName);
            if (value != null)
            {
                int processedCount = 0;
                String table = null;
                // Numbers, booleans, dates and times become strings here, so they take the text
                // element path below.
                value = convertStringValue(value);

                if (value instanceof java.lang.String)
                {
                    startReadString(childName);
                    doReadString((String)value);
                    stopReadString(childName);
                }
                else if (value instanceof Map)
                {
                    // Stopping here skips the remaining children, but the enclosing element is
                    // still closed below.
                    if (isRowCountOver())
                    {
                        break;
                    }

                    processedCount++;
                    _totalRows++;

                    // A single joined row counts as one row for its table and is written under the
                    // child element by recursion.
                    table = (String)((Map)value)
                            .get("$type$");
                    processMapColumns((Map)value, childElem);
                }
                else if (value instanceof PersistentSet)
                {
                    PersistentSet bag = (PersistentSet)value;
                    int len = bag.size();
                    // A set of size 0 writes nothing and adds 0 to any count.
                    if (len > 1)
                    {
                        _hasMultipleJoinRows = true;
                    }

                    Iterator it = bag.iterator();
                    // The table name is read from the first row of the set, since the set as a
                    // whole carries none.
                    table = null;

                    while (it.hasNext()) {
                        Map bagMap = (Map)it.next();
                        if (table == null)
                        {
                            table = (String)bagMap
                                    .get("$type$");
                        }

                        if (isRowCountOver())
                        {
                            // Setting the flag here stops the check below from reporting a
                            // mismatch when the limit, not the data, cut the set short.
                            _reportedBadPrimaryKey = true;
                            break;
                        }

                        processedCount++;
                        _totalRows++;

                        processMapColumns(bagMap, childElem);
                    }

                    // E.g. a set of 3 rows with only 2 processed adds one error naming the table;
                    // later sets then add no more.
                    if (len != processedCount && !_reportedBadPrimaryKey) {

                        StatusItemInternal re = _ec
                                .getExecutionStatusInternal()
                                .addItem(IStatus.ERROR,
                                        1123);

                        re
                                .addDescription(
                                        com.valtano.transform.rep.Messages.DatabaseReader_Table,
                                        table);

                        _reportedBadPrimaryKey = true;
                    }

                }
                else
                {
                    handleUnexpectedValue(value);
                }

                // E.g. if "Orders" already has 2 and this set processed 3, the stored count
                // becomes 5.
                if (table != null) {
                    Long l = (Long)_tableCounts.get(table);
                    long tc = 0;
                    if (l != null)
                    {
                        tc = l.longValue();
                    }
                    tc += processedCount;
                    _tableCounts.put(table, new Long(tc));
                }
            }
        }

        stopReadBaseNode(rootElem);
    }

    protected Object retrieveRawValue(Map map, Map icMap, String childName)
    {

        // The element name is converted to a database column name before either map is searched.
        String childColumnName = DatabaseNameFixer.elemToDbTableColumn(childName);
        Object value = map.get(childColumnName);
        if (value == null && icMap != null)
        {
            value = icMap.get(childColumnName);
        }
        return value;
    }

    /**
     * value is never null here because processMapColumns handles only non-null values.
     */
    protected void handleUnexpectedValue(Object value) {
        // We really don't know what to do here....
        _log.warn("Unexpected type of value: "
                + value.getClass());

    }

    protected Object convertStringValue(Object value) {

        // E.g. Integer 42 becomes "42" and Boolean.TRUE becomes "true".
        if (value instanceof Number || value instanceof Boolean) {
            // Use the standard toString()
            value = value.toString();
        }
        // Time is a subclass of Date, so it must be checked first
        else if (value instanceof Time)
        {
            LocalDateTime dt = new LocalDateTime(value);
            value = dt.toString(_timeFormatter);
        }

        else if (value instanceof Date)
        {
            // java.util.Date values, including its java.sql subclasses other than Time, use the
            // ISO date-time format.
            LocalDateTime dt = new LocalDateTime(value);
            value = dt.toString(_dateTimeFormatter);
        }

        else if (value instanceof Calendar)
        {
            LocalDateTime dt = new LocalDateTime(value);
            value = dt.toString(_dateTimeFormatter);
        }
        // Strings, maps, persistent sets and other types are returned unchanged for the caller to
        // dispatch.
        return value;
    }

}
