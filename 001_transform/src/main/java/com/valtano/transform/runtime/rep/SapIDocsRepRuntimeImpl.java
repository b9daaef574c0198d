/*
 * Runtime settings for an IDoc representation. The constructor narrows the given type to its IDoc
 * rep type and fixes the encoding to UTF-8. getReader and getWriter hand this runtime, the
 * execution context and the root element to an IDoc reader and writer. doExport and
 * doImportProperties persist the idoctyp, cimtyp and mestyp strings under a version tag before
 * passing on to the base class, so the import order mirrors the export order.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.idocs.SapIDocsIDocProperties;
import com.valtano.transform.rep.idocs.SapIDocsReader;
import com.valtano.transform.rep.idocs.SapIDocsWriter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;

import java.io.IOException;
import java.util.Properties;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SapIDocsRepRuntimeImpl extends RepRuntimeImpl implements
        RepRuntime, SapIDocsIDocProperties
{

    public SapIDocsRepRuntimeImpl(BaseTypeNode repType)
    {
        super(repType);

        // A null type leaves the rep type null; otherwise findType looks up the REP_IDOCS subtype,
        // which is cast to RepTypeNode.
        setRepType(repType == null ? null : (RepTypeNode)repType.findType(NodeTypeNumbers.REP_IDOCS));

        // Every IDoc runtime starts with UTF-8 whatever type is passed in; the inherited
        // setEncoding can still change it afterwards.
        setEncoding(ENCODING);
    }

    public static final String ENCODING = "UTF-8";

    public boolean isNeedsRootElem()
    {
        return true;
    }

    public XMLReader getReader(ExecutionStatusInternal results,
            MapExecutionContextInternal ec, IoRuntime ioRuntime,
            RuntimeElemNode rootElem) throws SAXException
    {
        return new SapIDocsReader(this, ioRuntime, ec, rootElem);
    }

    public Serializer getWriter(Properties outputProps,
            MapExecutionContextInternal ec, IoRuntime ioRuntime,
            RuntimeElemNode rootElem)
    {
        return new SapIDocsWriter(this, ec, rootElem);
    }

    public String getNamespaceUri()
    {
        return "urn:valtano:rep:idocs";
    }

    public boolean isProvidesDateConverter()
    {
        return true;
    }

    public boolean requiresFullMapValidation()
    {
        return true;
    }

    private static final int CURRENT_VERSION = 1;

    public void doExport(ImportExportContext context) throws IOException
    {
        final int version = CURRENT_VERSION;
        // The version tag comes first, then the three IDoc strings, then the base class
        // properties; doImportProperties reads them back in that same order.
        context.exportVersion(NodeTypeNumbers.REP_RUNTIME_IDOCS, version);

        context.exportPropString(getIdoctyp(), "idoctyp");
        context.exportPropString(getCimtyp(), "cimtyp");
        context.exportPropString(getMestyp(), "mestyp");

        super.doExport(context);
    }

    public void doImportProperties(ImportExportContext context)
            throws IOException
    {
        final int version = context.importVersion(NodeTypeNumbers.REP_RUNTIME_IDOCS, CURRENT_VERSION);

        // A recorded version below 1 skips the three strings, so the fields keep whatever values
        // they already held.
        if (version >= 1)
        {
            setIdoctyp(context.importPropString("idoctyp"));
            setCimtyp(context.importPropString("cimtyp"));
            setMestyp(context.importPropString("mestyp"));
        }

        // The base class properties are read last, matching doExport, which writes them after the
        // IDoc strings.
        super.doImportProperties(context);
    }

    private String _idoctyp;

    public String getIdoctyp()
    {
        return _idoctyp;
    }

    public void setIdoctyp(String idoctyp)
    {
        _idoctyp = idoctyp;
    }

    private String _cimtyp;

    public String getCimtyp()
    {
        return _cimtyp;
    }

    public void setCimtyp(String cimtyp)
    {
        _cimtyp = cimtyp;
    }

    private String _mestyp;

    public String getMestyp()
    {
        return _mestyp;
    }

    public void setMestyp(String mestyp)
    {
        _mestyp = mestyp;
    }

}
