/*
 * Model node for a COBOL representation. It builds its CobolRepRuntimeImpl at construction from an
 * optional type. It wraps RepNode's export and import with a COBOL version marker.
 */
package com.valtano.transform.rep.cobol;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.rep.CobolRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;

import java.io.IOException;

public class CobolRepNode extends RepNode {
    
    /**
     * Namespace URI on every element the reader emits; the reader registers a prefix for it
     * through IoRuntime.
     */
    public static final String REP_NAMESPACE_COBOL = "urn:valtano:rep:cobol";    
    
    public static final int CURRENT_VERSION = 1;   

    protected CobolRepRuntimeImpl _cobolRuntimeImpl;
 
    public CobolRepNode() {
        // Passing null here is allowed; the other constructor then creates the runtime without a
        // looked-up type.
        this(null);
    }

    public CobolRepNode(BaseTypeNode type) {
        super(type);

        // The same runtime object is stored as both the generic _runtime and the COBOL-typed
        // field. With a null type, the runtime gets a null type too.
        _runtime = _cobolRuntimeImpl = new CobolRepRuntimeImpl(
            type != null ? type.findType(703) : null);
        _runtime.setName(getName());        
    }
    
    @Override
    public void doExport(ImportExportContext context) throws IOException {
        // The version is written before the base properties; doImportProperties reads it back in
        // the same order, so both must stay in step.
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.REP_COBOL,
         version); 

        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException {
        context.importVersion(NodeTypeNumbers.REP_COBOL,
                CURRENT_VERSION);

        super.doImportProperties(context);
    }
}
