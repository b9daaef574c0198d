package com.valtano.transform.rep.db;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.map.TransactionProperties;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.NestedContentHandlerListener;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoDatabaseRuntime;
import com.valtano.transform.runtime.func.IoRuntime;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Result;
import org.eclipse.core.runtime.IStatus;

import org.hibernate.Session;
import org.hibernate.id.IdentifierGenerationException;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Input from a map, write to a database.
 * 
 */
@SuppressWarnings("unchecked")
public class DatabaseWriter extends ElemLookupFilter implements Serializer,
    NestedContentHandlerListener
{
  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * The row currently being built.
   */
  protected Map _row;

  /**
   * The data for the current column for the row currently being built.
   */
  protected String _columnValue;

  /**
   * The runtime info when doing database IO.
   */
  protected IoRuntime _ioRuntime;

  /**
   * Combined runtime and parse tree repNode.
   */
  protected DatabaseRepRuntimeImpl _repRuntime;

  /**
   * Represents the table that we are working on.
   */
  protected DatabaseRepRuntimeImpl _singleTableRepRuntime;

  /**
   * True if a primary key is generated
   */
  protected boolean _keyGenerated;

  protected DatabaseIoRuntimeContext _context;

  protected DatabaseExecContextInternal _dbExecContext;

  /**
   * To make it faster to detect when a new row is starting
   */
  protected RuntimeElemNode _rowElem;

  /**
   * The session we use for doing the saves
   */
  protected Session _session;

  /**
   * The set of column names that are composite primary keys. When any element
   * with this value is closed, we stuff it into a hash to be used as the
   * composite primary key.
   */
  protected Set _compositePrimaryKeySet;

  /**
   * The composite primary key values of the row currently being built.
   */
  protected Map _compositePrimaryKeyMap;

  /**
   * To parse dates
   */
  protected DateTimeFormatter _dateTimeFormatter;

  /**
   * True if we are doing an update rather than save
   */
  protected boolean _update;

  /**
   * Used to check for existence of primary keys in row elem
   */
  protected Map _primaryKeyMap;

  protected boolean _primaryAndGeneratedWarned;
  
  /**
   * Constructor for a Writer to read map content and write to a database
   * 
   * @param repRuntime the runtime node
   * @param runtime the IO runtime
   * @param ec ExecutionContext
   * @param rootElem when renaming enabled, the top of the map
   * @param context the database IO context, may be null
   */
  public DatabaseWriter(
                        DatabaseRepRuntimeImpl repRuntime,
                        IoRuntime runtime,
                        MapExecutionContextInternal ec,
                        RuntimeElemNode rootElem,
                        DatabaseIoRuntimeContext context)
  {
    // The false flag is handed to ElemLookupFilter unchanged.
    super(rootElem, ec, false);
    
    _repRuntime = repRuntime;
    _ec = ec;
    _ioRuntime = runtime;

    // Without a context there is nothing more to set up
    if (context == null)
    {
      return;
    }

    _context = context;
    _rowElem = _context._rowElem;

    _singleTableRepRuntime = _repRuntime.getSingleTableRep(context,
                                                           _context._table,
                                                           _rowElem);
    _keyGenerated = _singleTableRepRuntime.isHasGenerationStrategy();

    _dateTimeFormatter = ISODateTimeFormat.dateTimeParser();

    // Other IO runtimes always save rows; only a database runtime can ask for an update.
    if (_ioRuntime instanceof IoDatabaseRuntime)
    {
      IoDatabaseRuntime dbIoRuntime = (IoDatabaseRuntime)_ioRuntime;
      _update = (dbIoRuntime.getAccessType() == 4);
    }

    if (_singleTableRepRuntime != null)
    {
      _compositePrimaryKeySet = _singleTableRepRuntime
          .getCompositePrimaryKeySet();
    }
  }

  public void startDocument() throws SAXException
  {
    super.startDocument();

    // Get the session to save the values
    _dbExecContext = DatabaseSessionFactory.getExecContext(_ec);
    // Without a database exec context there is no session, and _primaryKeyMap stays null. A later
    // startElement that reaches the key check would then fail.
    if (_dbExecContext == null)
    {
      return;
    }

    _session = _dbExecContext.getSession(_repRuntime._database, _ec);

    // Place the primary key name into a map so we can quickly see if a
    // column is part of the key.
    _primaryKeyMap = new HashMap();

    List primaryKey = _singleTableRepRuntime.getPrimaryKey();
    if (primaryKey != null)
    {
      int len = primaryKey.size();
      for (int i = 0; i < len; i++)
      {
        RuntimeElemNode elemNode = (RuntimeElemNode)primaryKey.get(i);
        _primaryKeyMap.put(elemNode.getName(), elemNode);
      }
    }
  }

  public void endDocument() throws SAXException
  {
    super.endDocument();
  }

  public void startElement(String uri,
                           String localName,
                           String qName,
                           Attributes atts) throws SAXException
  {
    if (_ignoreCount > 0)
    {
      return;
    }

    // The shown root element is passed through without being tracked on the stack, and endElement
    // skips it the same way.
    if (MapOutputContentHandler.isShowRoot(_stack, localName))
    {
      return;
    }

    // Keep track of the stack for parent element reference
    super.startElement(uri, localName, qName, atts);

    RuntimeElemNode elemNode = getCurrentElem();
    // This should be impossible, since the node must have been
    // found to get to this point
    if (elemNode == null)
    {
      Util.impossible("Elem node found: " + localName);
    }
    // A new row drops any column text collected outside a row.
    if (elemNode == _rowElem)
    {
      // We've got an element that begins a row
      _row = new HashMap();
      _columnValue = null;
    }
    else if (!_primaryAndGeneratedWarned && !_update && _keyGenerated
        && _primaryKeyMap.containsKey(localName))
    {
      // The primary key is assigned and also has a generated
      // value.
      StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(IStatus.WARNING, 1131);
      re.addDescription(Messages.DatabaseWriter_Table, _context._table);
      re.addDescription(
                        Messages.DatabaseWriter_4,
                        DatabaseRepNode.genStrategyToString(_singleTableRepRuntime
                            .getGenerationStrategy()));
      re.addDescription(Messages.DatabaseWriter_5, localName);
      _primaryAndGeneratedWarned = true;
    }
  }

  protected void writeRow()
  {
    // A row element that never started, or one already written by switchToNested, is skipped.
    if (_row == null)
    {
      return;
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("databaseWriter: attempting persist: " + _row);
    }

    try
    {
      // An update needs the key columns to find the existing row, while save inserts. Access type
      // 4 chooses update.
      if (_update)
      {
        _session.update(_context._entityName, _row);
      }
      else
      {
        _session.save(_context._entityName, _row);
      }
      // Flush right away when there is no transaction
      if (_ec.getMapRuntime().getTransactionProperties()
          .getTransactionSupport() == TransactionProperties.TransactionSupport.NONE)
      {
        _session.flush();
      }

      _ec.setWriteRowCount(_ec.getWriteRowCount() + 1);
    }
    catch (IdentifierGenerationException ex)
    {
      StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(IStatus.ERROR, 1127);
      re.setException(ex);
      re.addDescription(Messages.DatabaseWriter_Table, _context._table);
      re.addDescription(Messages.DatabaseWriter_Row, _row);
      return;
    }
    catch (Exception ex)
    {
      StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(IStatus.ERROR, 1100);
      re.setException(ex);
      re.addDescription(Messages.DatabaseWriter_Table, _context._table);
      re.addDescription(Messages.DatabaseWriter_Row, _row);
      return;
    }
    finally
    {
      // This state is reset on success and on every failure, so a failed row never leaks into the
      // next row.
      _row = null;
      _columnValue = null;
      _compositePrimaryKeyMap = null;
    }
  }

  /**
   * Writes any pending row before switching to a nested map.
   */
  public void switchToNested()
  {
    writeRow();
  }

  public void endElement(String uri, String localName, String qName)
      throws SAXException
  {
    if (_ignoreCount == 0)
    {
      if (MapOutputContentHandler.isShowRoot(_stack, localName))
      {
        return;
      }

      RuntimeElemNode elemNode = getCurrentElem();

      if (elemNode == _rowElem)
      {
        // Must do this before popping in super.endElement
        writeRow();
      }
      else if (_row != null && _columnValue != null)
      {
        String colName = elemNode.getName();

        try
        {
          // Convert the column text according to the element's data type
          switch (elemNode.getDataType())
          {
            case 1:
              _row.put(colName, new Boolean(_columnValue));
              break;

            case 2:
              _row.put(colName, _columnValue);
              break;

            case 10:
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

            // Codes 14 to 16 use the same wrapper types as 11 to 13, presumably one size up for
            // unsigned values.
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
            {
              _row.put(colName, new BigDecimal(_columnValue));
              break;
            }
            case 23:
              _row.put(colName, _columnValue);
              break;

            // The data format chooses the Java type Hibernate receives: Date, Calendar or
            // Timestamp. The same parsed instant is used in each case.
            case 30:
            {
              DateTime dt = _dateTimeFormatter.parseDateTime(_columnValue);
              if (elemNode.getDataFormat() == ElemNode.DF_DEFAULT)
              {
                _row.put(colName, dt.toDate());
              }
              else if (elemNode.getDataFormat() == ElemNode.DF_DATETIME_CALENDAR)
              {
                // A null locale makes Joda use the default locale for the Calendar.
                _row.put(colName, dt.toCalendar(null));
              }
              else if (elemNode.getDataFormat() == ElemNode.DF_DATETIME_TIMESTAMP)
              {
                Timestamp ts = new Timestamp(dt.getMillis());
                _row.put(colName, ts);
              }
              else
              {
                throw new RuntimeException(
                                           "Bug with database import: Unexpected data format for "
                                               + "DATE_TIME: "
                                               + elemNode.getDataFormat());
              }
              break;
            }

            case 31:
            {
              DateTime dt = _dateTimeFormatter.parseDateTime(_columnValue);
              if (elemNode.getDataFormat() == ElemNode.DF_DEFAULT)
              {
                _row.put(colName, dt.toDate());
              }
              else if (elemNode.getDataFormat() == ElemNode.DF_DATETIME_CALENDAR)
              {
                _row.put(colName, dt.toCalendar(null));
              }
              else
              {
                throw new RuntimeException(
                                           "Bug with database import: Unexpected data format for "
                                               + "DATE: "
                                               + elemNode.getDataFormat());
              }
              break;
            }

            case 32:
            {
              // The "T" prefix makes the ISO parser read the value as a time of day only, so
              // "10:15:30" becomes "T10:15:30"; the date part then comes from the parser's
              // defaults.
              DateTime dt = _dateTimeFormatter.parseDateTime("T"
                  + _columnValue);
              _row.put(colName, dt.toDate());
              break;
            }

            // A data type with no case here is a mapping error, not bad input data. It is reported
            // the same way as a conversion failure.
            default:
              Util.impossible("Unsupported database Type: " + elemNode
                  + " Type: " + elemNode.getDataType());
          }
        }
        catch (Exception ex)
        {
          StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(IStatus.ERROR, 1126);
          re.setException(ex);
          re.addNode(elemNode);
          re.addDescription(202, null, _columnValue);
          re.addDescription(201, Messages.DatabaseWriter_1,
                            ex.getClass().getName());
          re.addDescription(201, Messages.DatabaseWriter_2,
                            Types.typeToString(elemNode.getDataType()));
          re.addDescription(201, Messages.DatabaseWriter_3,
                            RuntimeElemNodeImpl.getDataFormatAsString(elemNode
                                .getDataFormat()));
          re.addDescription(Messages.DatabaseWriter_Table, _context._table);
          re.addDescription(Messages.DatabaseWriter_Row, _row);
        }
        // This is cleared even when conversion fails, so bad text never carries over into the next
        // column.
        _columnValue = null;
      }

      // Check if it is a composite primary key
      if (elemNode != _rowElem && _compositePrimaryKeySet != null)
      {
        if (_row != null)
        {
          // Key parts are looked up by the element's local name, so the set must hold local names,
          // not qualified ones.
          if (_compositePrimaryKeySet.contains(localName))
          {
            if (_compositePrimaryKeyMap == null)
            {
              _compositePrimaryKeyMap = new HashMap();
              // The same map object is stored in the row once and then filled in place, so later
              // key columns of this row show up under the "__osdt_primaryKey" entry without being
              // put again. writeRow clears the reference so the next row gets a new map.
              _row.put("__osdt_primaryKey", _compositePrimaryKeyMap);
            }
            // This reads the value converted above. If that conversion failed or the element had
            // no text, the key part is stored as null.
            _compositePrimaryKeyMap.put(localName, _row.get(localName));
          }
        }
      }
    }

    // Must do this at the end because we need the value on the stack
    // above to pick it up.
    super.endElement(uri, localName, qName);
  }

  public void characters(char[] ch, int start, int len) throws SAXException
  {
    if (_ignoreCount > 0)
    {
      return;
    }

    if (_row != null)
    {
      // Remove null characters from end
      for (int i = len - 1; i >= 0; i--)
      {
        if (ch[start + i] != (char)0)
        {
          break;
        }

        len--;
      }

      // Characters may arrive in several chunks for one element, so they are appended to any
      // earlier text until endElement converts the column.
      String thisValue = new String(ch, start, len);
      if (_columnValue != null)
      {
        _columnValue = _columnValue + thisValue;
      }
      else
      {
        _columnValue = thisValue;
      }
    }
  }

  public void ignorableWhitespace(char[] ch, int start, int length)
      throws SAXException
  {
    super.ignorableWhitespace(ch, start, length);
  }

  public ContentHandler asContentHandler() throws IOException
  {
    return this;
  }

  public void setResult(Result sr)
  {
  }

  public void setOutputByteStream(OutputStream output)
  {
  }

  public void setOutputCharStream(Writer output)
  {
  }

  public OutputStream getOutputByteStream()
  {
    return null;
  }

  public Writer getOutputCharStream()
  {
    return null;
  }
}
