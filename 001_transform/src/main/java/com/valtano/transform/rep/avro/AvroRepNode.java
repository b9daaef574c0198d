/*
 * Exposes the Avro-specific settings of a structure representation by passing every call to an
 * AvroRepRuntimeImpl built in the constructor. The namespace, the raw-serialize flag, and the
 * record and schema calculations for a runtime element are all answered by that runtime. Export
 * writes a version marker before handing off to the superclass, and import reads the same marker
 * before the superclass reads properties, so the two stay in step.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;
import com.valtano.utillog.Log;

import java.io.IOException;

import org.apache.avro.Schema;

public class AvroRepNode extends RepNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public static final String REP_NAMESPACE_AVRO = "urn:valtano:rep:avro";
    public static final String AVRO_NAMESPACE = "avroNamespace";
    public static final String AVRO_SERIALIZE_RAW = "avroSerializeRaw";

    /**
     * The same value is written by doExport and expected by doImportProperties, so a node exported
     * and then re-imported with this class passes the version check.
     */
    public static final int CURRENT_VERSION = 1;

    // Allows direct access to the runtime functionality
    protected AvroRepRuntimeImpl _avroRuntimeImpl;

    /**
     * Delegates with a null type; the runtime is then made without a looked-up type.
     */
    public AvroRepNode()
    {
        this(null);
    }

    public AvroRepNode(BaseTypeNode type)
    {
        super(type);
        // The runtime is held twice: in the inherited _runtime field for generic use and in
        // _avroRuntimeImpl so that the Avro accessors below can call it without a cast.
        _runtime = _avroRuntimeImpl = new AvroRepRuntimeImpl(
            type != null ? type.findType(699) : null);

        // The name is copied into the runtime only after the runtime exists, since the assignment
        // above is what creates it.
        _runtime.setName(getName());
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        // The version goes out before the superclass content because doImportProperties reads the
        // marker first.
        context.exportVersion(NodeTypeNumbers.REP_AVRO,
            CURRENT_VERSION);

        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
        context.importVersion(NodeTypeNumbers.REP_AVRO,
            CURRENT_VERSION);

        super.doImportProperties(context);
    }

    public String getAvroNamespace()
    {
        return _avroRuntimeImpl.getAvroNamespace();
    }

    public void setAvroNamespace(String avroNamespace)
    {
        _avroRuntimeImpl.setAvroNamespace(avroNamespace);
    }

    public boolean isAvroSerializeRaw()
    {
        return _avroRuntimeImpl.isAvroSerializeRaw();
    }

    public void setAvroSerializeRaw(boolean raw)
    {
        _avroRuntimeImpl.setAvroSerializeRaw(raw);
    }

    /**
     * The record and schema are worked out by the runtime for the element given; this node stores
     * neither.
     */
    public RuntimeElemNode calcRecord(RuntimeElemNode elemNode)
    {
        return _avroRuntimeImpl.calcRecord(elemNode);
    }

    public Schema getSchema(RuntimeElemNode elemNode)
    {
        return _avroRuntimeImpl.getSchema(elemNode);
    }

}
