/*
 * Runtime settings and factory for Avro data. Input goes through an AvroReader, and output goes
 * through either an AvroRawWriter or an AvroFileWriter, depending on the raw flag. calcRecord
 * decides which element stands for one Avro record. getRecord and getSchema build AvroRecord
 * objects from that element and keep them in a per-element map. The map is reused only in
 * runtime-only mode; otherwise every lookup rebuilds the record. The namespace and the raw flag
 * are persisted by doExport and doImportProperties in the same order, ahead of the superclass
 * properties.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.avro.AvroFileWriter;
import com.valtano.transform.rep.avro.AvroRawWriter;
import com.valtano.transform.rep.avro.AvroReader;
import com.valtano.transform.rep.avro.AvroRecord;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.HasRowSupport;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.avro.Schema;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.XMLReader;

/**
 * This represents an Avro rep node at runtime.
 */
public class AvroRepRuntimeImpl extends RepRuntimeImpl implements RepRuntime, HasRowSupport
{
   /**
    * Exec property key read by isRuntimeOnly; only the exact string "true" has an effect.
    */
   public final static String  RUNTIME_ONLY_PROPERTY = "runtimeOnly";

   private static final Log    _log                  = LoggerSupport.makeLogger();

   /**
    * Version tag written by doExport and checked by doImportProperties under REP_RUNTIME_AVRO.
    */
   private final static int    CURRENT_VERSION       = 1;

   private String              _avroNamespace;

   // True to use the raw writer instead of the file writer
   private boolean             _raw;

   /**
    * Per-element AvroRecord cache filled by getRecord; getAvroRecords hands out this same map
    * object.
    */
   private final Map<RuntimeElemNode, AvroRecord> _avroRecords;

   public AvroRepRuntimeImpl(BaseTypeNode repType)
   {
      super(repType);
      // Narrows the given type node to its REP_AVRO rep type; a null repType leaves the rep type
      // null instead of failing.
      setRepType(repType != null ? (RepTypeNode)repType.findType(NodeTypeNumbers.REP_AVRO) : null);
      _avroRecords = new HashMap<RuntimeElemNode, AvroRecord>();
   }

   /**
    * These fixed answers do not depend on any instance setting.
    */
   @Override
   public boolean isOutputOnlyVisibleElements()
   {
      return true;
   }

   @Override
   public boolean requiresFullMapValidation()
   {
      return true;
   }

   @Override
   public String getNamespaceUri()
   {
      return "urn:valtano:rep:avro";
   }

   @Override
   public boolean isNeedsRootElem()
   {
      return true;
   }

   @Override
   public boolean isUseBinaryStream()
   {
      return true;
   }

   @Override
   public XMLReader getReader(ExecutionStatusInternal results,
      MapExecutionContextInternal ec, IoRuntime ioRuntime, RuntimeElemNode rootElem)
   {
      return new AvroReader(results, this, ioRuntime, ec, rootElem);
   }

   @Override
   public Serializer getWriter(Properties outputProps,
      MapExecutionContextInternal ec, IoRuntime ioRuntime, RuntimeElemNode rootElem)
   {
      // The _raw flag set by setAvroSerializeRaw or by import chooses the writer class; both
      // writers get the same arguments.
      if (_raw)
      {
         return new AvroRawWriter(ec.getExecutionStatusInternal(), this, ioRuntime, ec,
            null, rootElem);
      }
      else
      {
         return new AvroFileWriter(ec.getExecutionStatusInternal(), this, ioRuntime, ec,
                  null, rootElem);
      }

   }

   /**
    * Picks the element that stands for one Avro record. If no row path is set, the struct node's
    * row element is used, but only for an ElemNode. Otherwise the row path is resolved from
    * elemNode. The candidate wins only if elemNode is its ancestor. For example, a row path that
    * resolves outside elemNode's subtree, or that resolves to nothing, gives back elemNode itself.
    */
   public RuntimeElemNode calcRecord(RuntimeElemNode elemNode)
   {
      RuntimeElemNode rowElem = null;

      // isBlank treats null, empty and whitespace-only paths alike, so each of them falls to the
      // struct node's row element.
      if (StringUtils.isBlank(getRowElemPath()))
      {
         if (elemNode instanceof ElemNode
            && elemNode.getStructNode() != null
            && elemNode.getStructNode().getRowElem() != null)
         {
            rowElem = elemNode.getStructNode().getRowElem();
         }
      }
      else
      {
         rowElem = resolveRowPath(elemNode, getRowElemPath());
      }

      // Use the row element only if it lies below the given element,
      // otherwise the given element itself is the record.
      if (rowElem != null && elemNode.isAncestorOf(rowElem))
      {
         return rowElem;
      }
      return elemNode;
   }

   public Schema getSchema(RuntimeElemNode elemNode)
   {
      // Goes through getRecord, so outside runtime-only mode every call builds a new AvroRecord
      // before reading the schema.
      return getRecord(elemNode).getAvroSchema();
   }

   public AvroRecord getRecord(RuntimeElemNode elemNode)
   {
      // In runtime-only mode the first record built for an element is reused. Otherwise a new
      // AvroRecord is built and overwrites the map entry on every call.
      AvroRecord avroRecord = _avroRecords.get(elemNode);
      if (avroRecord == null || !isRuntimeOnly())
      {
         avroRecord = new AvroRecord(elemNode, this);
         _avroRecords.put(elemNode, avroRecord);
      }
      return avroRecord;
   }

   public String getAvroNamespace()
   {
      return _avroNamespace;
   }

   public void setAvroNamespace(String avroNamespace)
   {
      _avroNamespace = avroNamespace;
   }

   public boolean isAvroSerializeRaw()
   {
      return _raw;
   }

   public void setAvroSerializeRaw(boolean raw)
   {
      _raw = raw;
   }

   public Map<RuntimeElemNode, AvroRecord> getAvroRecords()
   {
      return _avroRecords;
   }

   public boolean isRuntimeOnly()
   {
      // An exec property can force runtime-only mode
      String toUse = (String)RuntimeSupport.getExecProperty(RUNTIME_ONLY_PROPERTY);
      if (StringUtils.equals("true", toUse))
      {
         return true;
      }

      return getRuntime().isRuntimeOnly();
   }

   @Override
   public void doExport(ImportExportContext context) throws IOException
   {
      // The version is written first, then the namespace and the raw flag, then the superclass
      // data; doImportProperties reads back in this same order.
      int version = CURRENT_VERSION;
      context.exportVersion(NodeTypeNumbers.REP_RUNTIME_AVRO, version);

      context.exportPropString(getAvroNamespace(), "avroNamespace");
      context.exportPropBoolean(isAvroSerializeRaw(), "avroSerializeRaw");

      super.doExport(context);
   }

   @Override
   public void doImportProperties(ImportExportContext context) throws IOException
   {
      // Reads must mirror doExport's order: version, namespace, raw flag, then the superclass.
      context.importVersion(NodeTypeNumbers.REP_RUNTIME_AVRO, CURRENT_VERSION);

      setAvroNamespace(context.importPropString("avroNamespace"));
      setAvroSerializeRaw(context.importPropBoolean("avroSerializeRaw"));

      super.doImportProperties(context);
   }
}
