/*
 * Defines the node for the NCPDP format. The constructor builds an NcpdpRepRuntimeImpl and turns
 * on padded output. Export writes a version record for this node type before the superclass data,
 * and import reads that record before the superclass properties.
 */
package com.valtano.transform.rep.ncpdp;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.rep.NcpdpRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;
import com.valtano.utillog.Log;

import java.io.IOException;

public class NcpdpRepNode extends RepNode {

    private final static Log _log = LoggerSupport.makeLogger();

    /**
     * The reader passes this URI with every element it starts and ends, and asks for a namespace
     * prefix by it.
     */
    public final static String REP_NAMESPACE_NCPDP = "urn:valtano:rep:ncpdp";

    public final static int CURRENT_VERSION = 1;

    public NcpdpRepNode() {
        this(null);
    }

    public NcpdpRepNode(BaseTypeNode type) {
        super(type);
        // Uses the type argument when present; the no-arg constructor passes null.
        _runtime = new NcpdpRepRuntimeImpl(type != null ? type.findType(696) : null);
        _runtime.setName(getName());

        setPadOutput(true);
    }

    public void doExport(ImportExportContext context) throws IOException {
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.REP_NCPDP,
            version);
        super.doExport(context);
    }

    public void doImportProperties(ImportExportContext context)
        throws IOException {

        // The version is read first to match the order in which doExport writes it.
        context.importVersion(NodeTypeNumbers.REP_NCPDP,
            CURRENT_VERSION);
        super.doImportProperties(context);
    }

}
