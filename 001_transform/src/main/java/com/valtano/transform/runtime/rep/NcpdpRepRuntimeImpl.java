package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.ncpdp.NcpdpReader;
import com.valtano.transform.rep.ncpdp.NcpdpWriter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.OutputKeys;

import org.xml.sax.XMLReader;

/**
 * Runtime representation for NCPDP.
 * 
 */

public class NcpdpRepRuntimeImpl extends RepRuntimeImpl implements RepRuntime
{
    private static final Log _log                 = LoggerSupport
                                                      .makeLogger();
    protected static final String TH_SEGMENT              = "TH";

    public static final int TYPE_ROOT                  = 1;
    public static final int TYPE_SEGMENT_TRANS_HEADER  = 2;
    public static final int TYPE_TRANSACTION           = 3;
    public static final int TYPE_SEGMENT               = 4;
    public static final int TYPE_ELEMENT               = 5;

    /**
     * Fixes the representation type to the one found under key 176.
     */
    public NcpdpRepRuntimeImpl (BaseTypeNode repType)
    {
        super(repType);
        setRepType(repType == null ? null : (RepTypeNode)repType.findType(NodeTypeNumbers.REP_NCPDP));
    }

    public boolean isOutputOnlyVisibleElements ()
    {
        return true;
    }

    public boolean isUseBinaryStream ()
    {
        return true;
    }

    public boolean requiresFullMapValidation ()
    {
        return true;
    }

    public String getNamespaceUri ()
    {
        return "urn:valtano:rep:ncpdp";
    }

    // Do we need the root elem for the serializer
    public boolean isNeedsRootElem ()
    {
        return true;
    }

    public boolean isProvidesDateConverter ()
    {
        return true;
    }

    public org.xml.sax.XMLReader getReader (ExecutionStatusInternal results,
                                            MapExecutionContextInternal ec,
                                            IoRuntime runtime,
                                            RuntimeElemNode rootElem)
    {
        return new NcpdpReader(this, runtime, ec, rootElem);
    }

    /**
     * An indent output property, whatever its value, turns on a newline after each segment. Null
     * props leave the writer's default.
     */
    public Serializer getWriter (Properties props,
                                 MapExecutionContextInternal ec,
                                 IoRuntime runtime, RuntimeElemNode rootElem)
    {
        NcpdpWriter writer = new NcpdpWriter(ec.getExecutionStatusInternal(),
                                             this, runtime, ec, null, rootElem);
        if (props != null) {
            if (props.getProperty(OutputKeys.INDENT) != null) {
                // If pretty printing, we want a newline after each segment
                writer.setSegmentNewline(true);
            }
        }
        return writer;
    }

    /**
     * Order matters: the root is checked first, then the literal TH header. Any other
     * two-character name is a segment when numeric and a transaction otherwise; the name the
     * ncpdpGxml importer gives a segment, AM and its number ("AM07"), is a segment too. Other names
     * are elements, so a name like "AB" is a transaction and "12" a segment.
     */
    public int getElemType (RuntimeElemNode elemNode, String name)
    {
        if (elemNode.isRoot()) {
            return TYPE_ROOT;
        }
        if (name.equals(TH_SEGMENT)) {
            return TYPE_SEGMENT_TRANS_HEADER;
        }
        if (name.length() == 4 && name.startsWith("AM")
            && StringUtils.isNumeric(name.substring(2))) {
            return TYPE_SEGMENT;
        }
        if (name.length() == 2) {
            // Segment or transaction - if the name is numeric it is a segment
            if (StringUtils.isNumeric(name)) {
                return TYPE_SEGMENT;
            }
            return TYPE_TRANSACTION;
        }
        // Element
        return TYPE_ELEMENT;
    }

    /**
     * Assumes the name has at least six characters; a name such as "D1-3A7" gives "A7". A shorter
     * name throws StringIndexOutOfBoundsException.
     */
    public String getElementCode (RuntimeElemNode elem)
    {
        // The element code is the 5th and 6th characters of the name
        return elem.getName().substring(4, 6);
    }

    private static final int CURRENT_VERSION = 1;

    /**
     * Writes version 1 under key 696 before the superclass properties, in the same order the
     * import reads them.
     */
    public void doExport (ImportExportContext context) throws IOException
    {
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.REP_RUNTIME_NCPDP, version);
        super.doExport(context);
    }

    public void doImportProperties (ImportExportContext context)
        throws IOException
    {
        context.importVersion(NodeTypeNumbers.REP_RUNTIME_NCPDP, CURRENT_VERSION);
        super.doImportProperties(context);
    }

}
