/*
 * Defines the node for the map representation: it holds the namespace URI used by the map reader
 * and writer, builds the matching MapRepRuntimeImpl when constructed, and writes and checks its
 * own version number around the superclass's export and import.
 */
package com.valtano.transform.rep.map;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.rep.MapRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;
import com.valtano.utillog.Log;

import java.io.IOException;

public class MapRepNode extends RepNode {

    private final static Log _log = LoggerSupport.makeLogger();

    /**
     * Namespace URI on every element MapReader emits.
     */
    public final static String REP_NAMESPACE_MAP = "urn:valtano:rep:map";

    /**
     * Written on export and passed as the expected version on import.
     */
    public static final int CURRENT_VERSION = 1;

    public MapRepNode() {
        this(null);
    }

    public MapRepNode(BaseTypeNode type) {
        super(type);

        // The runtime gets the type that findType returns for the given type node, or null when no
        // type node was given, and shares this node's name.
        _runtime = new MapRepRuntimeImpl(type != null ? type.findType(698) : null);
        _runtime.setName(getName());

        setPadOutput(true);
    }

    @Override
    public void doExport(ImportExportContext context) 
        throws IOException {
        int version = CURRENT_VERSION;

        // The version record goes before the superclass data, and import reads it in the same
        // position, so the two orders must stay matched.
        context.exportVersion(NodeTypeNumbers.REP_MAP, version);
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) 
        throws IOException {
        context.importVersion(NodeTypeNumbers.REP_MAP, CURRENT_VERSION);
        super.doImportProperties(context);
    }
}
