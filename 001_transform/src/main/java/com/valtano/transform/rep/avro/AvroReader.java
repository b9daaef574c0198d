/*
 * Reads an Avro container stream and replays it as SAX events, so the record data reaches the
 * content handler as nested elements in a fixed Avro namespace URI. parseSubclass opens the prefix
 * mapping and calls parseRoot, which loads the record's schema and naming map from the rep runtime
 * and then decodes each record through a DataFileStream. Each record is walked against the element
 * tree: records become nested elements, arrays repeat their element, and strings, numbers and
 * booleans become text. Field values are looked up by the unique field names that
 * AvroNamingContext assigned when the schema was built.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.rep.AbstractFileReader;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.SourceResultDescriber;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;
import com.valtano.util.ByteLocator;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.SAXException;

/**
 * Supports reading nested Avro containers.
 */
public class AvroReader extends AbstractFileReader implements ByteLocator
{
   private static final Log             _log = LoggerSupport.makeLogger();

   /**
    * Set by parseRoot on each parse; getRecordElem and getAvroNames read through it, so they can
    * only be used once parsing has begun.
    */
   private AvroRecord                   _avroRecord;
   private final RuntimeElemNode        _rootElem;
   /**
    * Prefix bound to the Avro namespace URI for this run, used in the qualified name of every
    * element emitted.
    */
   private final String                 _namespacePrefix;

   protected final AvroRepRuntimeImpl   _repRuntime;
   private final RuntimeEngineInternal  _runtimeEngine;
   private final MapExecutionContextInternal _ec;
   /**
    * Position reported through ByteLocator; it is reset to zero at the start of each parse.
    */
   private long                          _offset;


   public AvroReader(ExecutionStatusInternal results, AvroRepRuntimeImpl repRuntime, IoRuntime ioRuntime,
         MapExecutionContextInternal ec, RuntimeElemNode rootElem)
   {
      super(results);
      _rootElem = rootElem;
      _repRuntime = repRuntime;
      _ec = ec;
      _namespacePrefix = ioRuntime.getNamespacePrefix("urn:valtano:rep:avro");
      _runtimeEngine = (RuntimeEngineInternal) repRuntime.getRuntime();
   }

   public boolean isByteLocator()
   {
      return true;
   }

   @Override
   public int getOffset()
   {
      // ByteLocator reports an int, so an offset above Integer.MAX_VALUE is clamped to that value
      // instead of wrapping to a negative number.
      return (_offset > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) _offset;
   }

   @Override
   protected boolean checkSource(Source inputSource)
   {
      if (!super.checkSource(inputSource))
      {
         return false;
      }

      // Only a stream-backed source can be read; a source without an input stream is recorded as a
      // fatal status item that names StreamSource as the expected type, and false is returned.
      if (((StreamSource) inputSource).getInputStream() == null)
      {
         // Source is not of the correct type
         StatusItemInternal si = _results.addItem(ExecutionStatus.FATAL, 347);

         si.addDescription(Messages.AbstractFileReader_0 + " Source",
               StreamSource.class.getName() + " ("
                     + SourceResultDescriber.getDescription(StreamSource.class) + ")");
         return false;
      }

      return true;
   }

   @Override
   public void parseSubclass() throws IOException, SAXException
   {
      if (_log.isDebugEnabled())
      {
         _log.debug("Parsing " + _rootElem.getName() + " started");
      }
      long startTime = System.currentTimeMillis();

      _offset = 0l;
      // The prefix mapping encloses the whole parse so every element emitted by start and end can
      // use the prefix; endPrefixMapping must follow parseRoot to close it.
      _contentHandler.startPrefixMapping(_namespacePrefix, "urn:valtano:rep:avro");
      parseRoot();
      _contentHandler.endPrefixMapping(_namespacePrefix);

      long endTime = System.currentTimeMillis();
      if (_log.isDebugEnabled())
      {
         _log.debug("Parsing " + _rootElem.getName() + " end. Duration " + (endTime - startTime)
               + "ms");
      }
   }

   /**
    * Processes the root container of an Avro file.
    */
   private void parseRoot() throws IOException, SAXException
   {
      // The record view is fetched from the rep runtime on every parse, bringing the schema and
      // the per-element Avro names with it.
      _avroRecord = _repRuntime.getRecord(_rootElem);

      // The record element can be a node below the root; in that case the root element is opened
      // around all records so they share one enclosing element, and when both are the same node
      // each record is emitted on its own with no wrapper.
      if (!_rootElem.equals(getRecordElem()))
      {
         start(_rootElem);
      }

      parseRecords(getRecordElem());

      if (!_rootElem.equals(getRecordElem()))
      {
         end(_rootElem);
      }
   }

   /**
    * Used to read AVRO container. <br/>
    * <br/>
    * Potential optimization: Create the datum reader once and re-use for subsequent imports
    *
    * @param recordElem
    * @throws IOException
    * @throws SAXException
    */
   private void parseRecords(RuntimeElemNode recordElem) throws IOException, SAXException
   {
      Schema recordSchema = _avroRecord.getAvroSchema();
      // The schema built for the record element serves as the reader schema; DataFileStream reads
      // the file header and sets the file's own schema as the writer schema, so Avro resolves
      // differences between the two.
      GenericDatumReader<GenericRecord> datumReader = new GenericDatumReader<GenericRecord>(recordSchema);
      DataFileStream<GenericRecord> avroFile = new DataFileStream<GenericRecord>(_inputSource.getInputStream(), datumReader);
      parseRecords(recordElem, avroFile);
   }

   private void parseRecords(RuntimeElemNode recordElem, Iterable<GenericRecord> data)
         throws IOException, SAXException
   {
      // Each datum from the iterator becomes one complete record element, emitted in file order.
      Iterator<GenericRecord> it = data.iterator();
      while (it.hasNext())
      {
         GenericRecord datum = it.next();

         parseRecord(getRecordElem(), datum);
      }
   }

   private void parseRecord(RuntimeElemNode elemNode, GenericRecord record)
         throws IOException, SAXException
   {
      start(elemNode);

      // Children are visited in element-tree order, so the order of the emitted elements follows
      // the tree rather than the order of fields in the datum.
      for (int i = 0; i < elemNode.getChildCount(); ++i)
      {
         RuntimeElemNode child = (RuntimeElemNode) elemNode.getChildAt(i);

         // The lookup uses the unique field name: two sibling children both named id are stored as
         // fields id and id_1, so the second child reads record field id_1.
         AvroNamingContext.AvroNames avroNames = getAvroNames(child);
         parseValue(child, record.get(avroNames.uniqueFieldName));
      }

      end(elemNode);
   }

   private void parseValue(RuntimeElemNode child, Object value) throws IOException, SAXException
   {
      // A repeating element is an array (maybe empty): one element for each item
      if (value instanceof Collection)
      {
         // Each item is handled as a value of the same child, so a list [3, 5] emits two sibling
         // elements with the texts 3 and 5, and an empty list emits none.
         for (Object item : (Collection<?>) value)
         {
            parseValue(child, item);
         }
         return;
      }
      // The type of the field's value: an optional field is a union with null, and a null value
      // gives no element
      Schema schema = value == null ? Schema.create(Schema.Type.NULL) : GenericData.get().induce(value);
      // induce derives the type from the Java value: a GenericRecord gives RECORD, a CharSequence
      // such as Utf8 gives STRING, and boxed numbers and Boolean give their primitive types.
      switch (schema.getType())
      {
         case RECORD :
         {
            parseRecord(child, (GenericRecord) value);
            break;
         }
         case STRING :
         {
            // toString turns Avro's Utf8, or any other CharSequence, into a Java string.
            parseString(child, value.toString());
            break;
         }
         case INT :
         {
            parseInteger(child, (Integer) value);
            break;
         }
         case LONG :
         {
            parseLong(child, (Long) value);
            break;
         }
         case FLOAT :
         {
            parseFloat(child, (Float) value);
            break;
         }
         case DOUBLE :
         {
            parseDouble(child, (Double) value);
            break;
         }
         case BOOLEAN :
         {
            parseBoolean(child, (Boolean) value);
            break;
         }
         // Values of any other type, such as null, maps, bytes, fixed values and enum symbols,
         // produce no element.
         default : {
            break;
         }
      }
   }

   private void parseString(RuntimeElemNode elemNode, String value) throws IOException, SAXException
   {
      // The start, characters and end calls give one element whose only content is the value text;
      // the numeric and boolean variants below follow the same pattern.
      start(elemNode);

      characters(elemNode, value.toCharArray());

      end(elemNode);
   }

   private void parseInteger(RuntimeElemNode elemNode, int value) throws IOException, SAXException
   {
      start(elemNode);

      characters(elemNode, Integer.toString(value).toCharArray());

      end(elemNode);
   }

   private void parseLong(RuntimeElemNode elemNode, long value) throws IOException, SAXException
   {
      start(elemNode);

      characters(elemNode, Long.toString(value).toCharArray());

      end(elemNode);
   }

   private void parseFloat(RuntimeElemNode elemNode, float value) throws IOException, SAXException
   {
      start(elemNode);

      characters(elemNode, Float.toString(value).toCharArray());

      end(elemNode);
   }

   private void parseDouble(RuntimeElemNode elemNode, double value)
         throws IOException, SAXException
   {
      start(elemNode);

      // Numbers use Java's standard text form, so a large double such as ten billion appears in
      // exponent form as 1.0E10.
      characters(elemNode, Double.toString(value).toCharArray());

      end(elemNode);
   }

   private void parseBoolean(RuntimeElemNode elemNode, boolean value)
         throws IOException, SAXException
   {
      start(elemNode);

      characters(elemNode, Boolean.toString(value).toCharArray());

      end(elemNode);
   }

   private void start(RuntimeElemNode elemNode) throws SAXException
   {
      // Elements carry no attributes; the qualified name is built from the prefix bound in
      // parseSubclass and the node's local name.
      _contentHandler.startElement("urn:valtano:rep:avro", elemNode.getLocalName(),
            _runtimeEngine.getPrefixedName(_namespacePrefix, elemNode.getLocalName()),
            XmlUtils.EMPTY_ATTR);

      if (_log.isDebugEnabled())
      {
         _log.debug(
               "Started " + elemNode.getName() + ". At offset=" + _offset + ". MinSize=" + elemNode.getMinSize()
               + ". MaxSize=" + elemNode.getMaxSize() + ". OccurMinTimes=" + elemNode.getOccurMinTimes()
               + ". OccurMaxTimes=" + elemNode.getOccurMaxTimes());
      }
   }

   private void end(RuntimeElemNode elemNode) throws SAXException
   {
      // The end event must carry the same URI, local name and qualified name as the matching start
      // event.
      _contentHandler.endElement("urn:valtano:rep:avro", elemNode.getLocalName(),
            _runtimeEngine.getPrefixedName(_namespacePrefix, elemNode.getLocalName()));

      if (_log.isDebugEnabled())
      {
         _log.debug("Ended " + elemNode.getName());
      }
   }

   private void characters(RuntimeElemNode elemNode, char[] chars) throws SAXException
   {
      // The whole character array is passed in a single call, never split.
      _contentHandler.characters(chars, 0, chars.length);

      if (_log.isDebugEnabled())
      {
         _log.debug("        " + elemNode.getName() + " value=" + new String(chars));
      }
   }

   /**
    * Decoding is done by DataFileStream instead of byte-by-byte buffering, so this hook only
    * returns false.
    */
   @Override
   protected boolean processBuffer(int c) throws SAXException, IOException
   {
      // Not used
      return false;
   }

   private RuntimeElemNode getRecordElem()
   {
      return _avroRecord.getRecordElem();
   }

   private AvroNamingContext.AvroNames getAvroNames(RuntimeElemNode node)
   {
      return _avroRecord.getAvroNames(node);
   }

   private void reportFatal(RuntimeElemNode curElem, int status, Throwable e)
   {
      // The fatal item goes to the execution context's status rather than to _results, and it
      // records both the node being read and the exception.
      StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, status);
      re.addNode(curElem);
      re.setException(e);
   }

}
