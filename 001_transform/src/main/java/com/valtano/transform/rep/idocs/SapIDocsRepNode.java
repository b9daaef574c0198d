/*
 * Representation node for the IDocs format. It keeps its idoctyp, cimtyp and mestyp values in a
 * `SapIDocsRepRuntimeImpl` created by the constructor, so the node and its runtime see the same
 * values. Export and import write and read a version header under the IDocs node type before the
 * inherited content.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.rep.SapIDocsRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;
import com.valtano.utillog.Log;

import java.io.IOException;

public class SapIDocsRepNode extends RepNode implements SapIDocsIDocProperties {
    private static final Log _log = LoggerSupport.makeLogger();
    /**
     * Namespace URI that `SapIDocsReader` maps to its prefix and uses for every element it emits.
     */
    public final static String REP_NAMESPACE_IDOCS = "urn:valtano:rep:idocs";

    public final static String IDOCTYP = "idoctyp";
    public final static String CIMTYP = "cimtyp";
    public final static String MESTYP = "mestyp";

    public static final int CURRENT_VERSION = 1;

    /**
     * The same object is also stored in the inherited `_runtime` field by the constructor.
     */
    protected SapIDocsRepRuntimeImpl _runtimeRep;

    public SapIDocsRepNode() {
        this(null);
    }

    public SapIDocsRepNode(BaseTypeNode type) {
        super(type);

        // Runtime rep is created up front with the type found under 704; the no-argument
        // constructor passes null, so no type is looked up in that case.
        _runtime = _runtimeRep = new SapIDocsRepRuntimeImpl(
                type == null ? null : type.findType(704));
        _runtime.setName(getName());
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException {
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.REP_IDOCS, version);

        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException {
        context.importVersion(NodeTypeNumbers.REP_IDOCS, CURRENT_VERSION);
        super.doImportProperties(context);
    }

    /**
     * Each accessor reads or writes the runtime rep directly, so the node keeps no copy of these
     * values.
     */
    @Override
    public String getIdoctyp() {
        return _runtimeRep.getIdoctyp();
    }

    @Override
    public void setIdoctyp(String idoctyp) {
        _runtimeRep.setIdoctyp(idoctyp);
    }

    @Override
    public String getCimtyp() {
        return _runtimeRep.getCimtyp();
    }

    @Override
    public void setCimtyp(String cimtyp) {
        _runtimeRep.setCimtyp(cimtyp);
    }

    @Override
    public String getMestyp() {
        return _runtimeRep.getMestyp();
    }

    @Override
    public void setMestyp(String mestyp) {
        _runtimeRep.setMestyp(mestyp);
    }

}
