/*
 * Builds the Avro schema for the element that holds records by exporting it as schema text with
 * ExporterAvro and then parsing that text. It keeps the parsed schema, the named types defined by
 * the parse, and the exporter's naming map, so readers such as AvroReader can look up each node's
 * Avro field names by element key.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.exporting.ExporterAvro;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;

import java.util.Map;

import org.apache.avro.Schema;

/** Leverages the ExporterAvro to generate the AVRO schema */
public class AvroRecord
{
   private final RuntimeElemNode _recordElem;
   private final Schema _avroSchema;
   private final Map<String, Schema> _avroTypes;
   private final Map<String, AvroNamingContext.AvroNames> _avroNamesByElemPath;


   public AvroRecord(RuntimeElemNode elemNode, AvroRepRuntimeImpl repruntime)
   {
      // The record element comes from the rep runtime and can differ from the element passed in;
      // the schema is built for it, not for elemNode.
      _recordElem = repruntime.calcRecord(elemNode);

      
      ExporterAvro exporter = new ExporterAvro();
      // All elements are made optional unless only the runtime is in use.
      exporter.setAlwaysOptional(!repruntime.isRuntimeOnly());
      // A null namespace from the runtime is passed to the exporter as an empty string.
      String schema = exporter.exportRecord(_recordElem,
            (repruntime.getAvroNamespace() == null) ? "" : repruntime.getAvroNamespace());

      Schema.Parser parser = new Schema.Parser();
      // Parsing throws a SchemaParseException if the exported text is not a valid schema.
      _avroSchema = parser.parse(schema);
      // getTypes maps each full name of a named type defined in this parse, such as a record, enum
      // or fixed type, to its schema.
      _avroTypes = parser.getTypes();
      _avroNamesByElemPath = exporter.getNamingContext().getAvroNamesByElemPath();
   }

   public RuntimeElemNode getRecordElem()
   {
      return _recordElem;
   }

   public Schema getAvroSchema()
   {
      return _avroSchema;
   }

   public Map<String, Schema> getAvroTypes()
   {
      return _avroTypes;
   }

   public Map<String, AvroNamingContext.AvroNames> getAvroNamesByElemPath()
   {
      return _avroNamesByElemPath;
   }
   
   public AvroNamingContext.AvroNames getAvroNames(RuntimeElemNode node)
   {
      // The key is the struct user name followed by the identifying path, built the same way
      // AvroNamingContext stores it; a node with no entry gives null.
      return _avroNamesByElemPath.get(AvroNamingContext.getKey(node));
   }
}
