/*
 * Represents a JSON representation attached to a type node. The constructor builds a
 * JsonRepRuntimeImpl from the type's type 697 (or from null when there is no type) and gives that
 * runtime this node's name. Export and import wrap the superclass's property handling with a
 * version record under NodeTypeNumbers.REP_JSON.
 */
package com.valtano.transform.rep.json;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.rep.JsonRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;
import com.valtano.utillog.Log;

import java.io.IOException;

/**
 * A node that represents structure information about Json.
 */
public class JsonRepNode extends RepNode
{
    private static final Log _log          = LoggerSupport.makeLogger();

    /**
     * Namespace in which AbstractJsonReader starts and ends JSON elements and adds its jsonName
     * attribute.
     */
    public static final String REP_NAMESPACE_JSON = "urn:valtano:rep:json";

    /**
     * Written by doExport and checked by doImportProperties, so both sides must agree on it.
     */
    public static final int  CURRENT_VERSION  = 1;

    public JsonRepNode() {
        this(null);
    }

    public JsonRepNode(BaseTypeNode type) {
        super(type);

        // The no-argument constructor passes a null type, in which case the runtime is built
        // without a found type.
        _runtime = new JsonRepRuntimeImpl(type != null ? type.findType(697) : null);
        // Runs after super(type), so the runtime takes whatever name the superclass set up.
        _runtime.setName(getName());

        setPadOutput(true);
    }

	@Override
	public void doExport(ImportExportContext context) throws IOException {
        // The version record goes out before the superclass properties; doImportProperties reads
        // it back in the same order.
        context.exportVersion(NodeTypeNumbers.REP_JSON, CURRENT_VERSION);
        super.doExport(context);
	}

	@Override
	public void doImportProperties(ImportExportContext context) throws IOException {
        context.importVersion(NodeTypeNumbers.REP_JSON, CURRENT_VERSION);
        super.doImportProperties(context);
	}

}
