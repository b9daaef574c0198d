/*
 * Runtime settings and factory for COBOL data. The constructor narrows the type node to its
 * REP_COBOL rep type and starts every instance on an EBCDIC encoding. Reading and writing are
 * handed to a CobolReader and a CobolWriter built around this object. Persistence adds only a
 * version tag in front of the superclass properties.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.cobol.CobolReader;
import com.valtano.transform.rep.cobol.CobolWriter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;

import java.io.IOException;
import java.util.Properties;

import org.xml.sax.XMLReader;

/**
 * This represents a cobol rep node at runtime.
 */
public class CobolRepRuntimeImpl extends RepRuntimeImpl implements RepRuntime
{
   /**
    * Version tag used by doExport and doImportProperties under REP_RUNTIME_COBOL.
    */
   private final static int             CURRENT_VERSION       = 1;

   /**
    * Default code page applied in the constructor; a later setEncoding call replaces it.
    */
   private final static String          DEFAULT_EBCDIC_ENCODING = "IBM037";

   public CobolRepRuntimeImpl(BaseTypeNode repType)
   {
      super(repType);
      // A null repType leaves the rep type null rather than failing.
      setRepType(repType != null ? (RepTypeNode)repType.findType(NodeTypeNumbers.REP_COBOL) : null);
      // Runs after setRepType, so each new instance starts with this encoding until something
      // changes it.
      setEncoding(DEFAULT_EBCDIC_ENCODING);
   }

   /**
    * Same fixed answers as the Avro rep: visible-only output, full map validation, a root element
    * and a binary stream.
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
      return "urn:valtano:rep:cobol";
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
      return new CobolReader(this, ioRuntime, ec, rootElem);
   }

   @Override
   public Serializer getWriter(Properties outputProps,
      MapExecutionContextInternal ec, IoRuntime ioRuntime, RuntimeElemNode rootElem)
   {
      return new CobolWriter(this, ioRuntime, ec, rootElem);
   }

   @Override
   public void doExport(ImportExportContext context) throws IOException
   {
      // The version tag must come before the superclass data, because doImportProperties checks it
      // first.
      int version = CURRENT_VERSION;
      context.exportVersion(NodeTypeNumbers.REP_RUNTIME_COBOL, version);

      super.doExport(context);
   }

   @Override
   public void doImportProperties(ImportExportContext context) throws IOException
   {
      // Fails or adapts inside the context if the stored version does not match; the superclass
      // properties are read only afterwards.
      context.importVersion(NodeTypeNumbers.REP_RUNTIME_COBOL, CURRENT_VERSION);

      super.doImportProperties(context);
   }

}
