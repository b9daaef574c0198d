package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.edi.EdiDataReader;
import com.valtano.transform.rep.edi.EdiWriter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.text.ParseException;
import java.util.Properties;

import org.xml.sax.XMLReader;

public class EdiRepRuntimeImpl
    extends RepRuntimeImpl
    implements RepRuntime
{
    public EdiRepRuntimeImpl(BaseTypeNode repType)
    {
        super(repType);

        setRepType(repType != null
            ? (RepTypeNode) repType.findType(NodeTypeNumbers.REP_EDI) : null);
        // This gives a new instance the TYPE_SEGMENT delimiters "~", "*", "\" and "^" until an
        // import or a setter replaces them.
        setEdiType(TYPE_SEGMENT);
    }

    /**
     * Rep Type "Edi" indicates that only visible elem nodes should be output.
     */
    @Override
    public boolean isOutputOnlyVisibleElements()
    {
        // Callers use this to skip elements that are not visible when writing output.
        return true;
    }

    /**
     * Edi always returns true for requiresFullMapValidation. If an edi map is
     * not fully complete, many problems will show up at runtime.
     */
    @Override
    public boolean requiresFullMapValidation()
    {
        return true;
    }

    @Override
    public String getNamespaceUri()
    {
        return "urn:valtano:rep:edi";
    }

    /*
     * The following segment information indicate the segments/elements/loops
     * that are used as part of control information
     */

    public int getEdiType()
    {
        return _ediType;
    }

    /**
     * Based on the edi type set the delimited to the correct values for that
     * type.
     */
    public void setEdiType(int ediType)
    {
        _ediType = ediType;

        // Only the delimiters named in a case are assigned, and the others keep their earlier
        // values. For example, after TYPE_LOOP, switching to TYPE_SEGMENT leaves the sub-component
        // delimiter "&" and the release character "\" in place, and neither TYPE_SEGMENT nor
        // TYPE_LOOP sets the decimal character. TYPE_ELEM and TYPE_SUBELEM change nothing.
        switch (_ediType)
        {
            case TYPE_TRANSACTION: // EDIFACT
                _segmentDelim = "'";
                _elemDelim = "+";
                _subElemDelim = ":";
                _repetitionDelim = "^";
                _decimalChar = ".";
                break;

            case TYPE_SEGMENT: // EDI
                _segmentDelim = "~";
                _elemDelim = "*";
                _subElemDelim = "\\";
                _repetitionDelim = "^";
                break;

            case TYPE_LOOP:
                _segmentDelim = "\r";
                _elemDelim = "|";
                _subElemDelim = "^";
                _subComponentDelim = "&";
                _repetitionDelim = "~";
                _releaseChar = "\\";
                break;

            case TYPE_ELEM:
                break;

            case TYPE_SUBELEM:
                break;
        }

    }

    public String getElemDelim()
    {
        return _elemDelim;
    }

    public void setElemDelim(String elemDelim)
    {
        _elemDelim = elemDelim;
    }

    public String getRepetitionDelim()
    {
        return _repetitionDelim;
    }

    public void setRepetitionDelim(String repetitionDelim)
    {
        _repetitionDelim = repetitionDelim;
    }

    public String getSegmentDelim()
    {
        return _segmentDelim;
    }

    public void setSegmentDelim(String segmentDelim)
    {
        _segmentDelim = segmentDelim;
    }

    public String getSubElemDelim()
    {
        return _subElemDelim;
    }

    public void setSubElemDelim(String subElemDelim)
    {
        _subElemDelim = subElemDelim;
    }

    public String getSubComponentDelim()
    {
        return _subComponentDelim;
    }

    public void setSubComponentDelim(String subComponentDelim)
    {
        _subComponentDelim = subComponentDelim;
    }

    public String getDecimalChar()
    {
        return _decimalChar;
    }

    public void setDecimalChar(String decimalChar)
    {
        _decimalChar = decimalChar;
    }

    public String getReleaseChar()
    {
        return _releaseChar;
    }

    public void setReleaseChar(String releaseChar)
    {
        _releaseChar = releaseChar;
    }

    @Override
    public boolean isNeedsRootElem()
    {
        return true;
    }

    @Override
    public boolean isProvidesDateConverter()
    {
        return true;
    }

    @Override
    public boolean isSupportsElemQualification()
    {
        return true;
    }

    /*
     * Override methods from RepRuntime
     */

    /**
     * Return a reader specific to this Rep Implementation.
     */
    @Override
    public XMLReader getReader(ExecutionStatusInternal results,
        MapExecutionContextInternal ec, IoRuntime runtime, RuntimeElemNode rootElem)
    {
        // The reader gets this instance, so it parses with the delimiters and ediType in effect
        // when it is created.
        return new EdiDataReader(this, runtime, ec, rootElem);
    }

    /**
     * Return the rep specific writer for writing the data.
     */
    @Override
    public Serializer getWriter(Properties props, MapExecutionContextInternal ec,
        IoRuntime runtime, RuntimeElemNode rootElem)
    {

        // The writer is given the execution status taken from the context and null for its fifth
        // argument.
        EdiWriter ediWriter = new EdiWriter(ec.getExecutionStatusInternal(), this,
            runtime, ec, null, rootElem);

        // Any value for "indent", including an empty string, turns on a newline after each
        // segment; only a missing property leaves it off.
        if (props != null && props.getProperty("indent") != null)
        {
            ediWriter.setSegmentNewline(true);
        }

        return ediWriter;
    }

    /*
     * These are the implementation specific methods for edi/xml conversions
     */

    /**
     * Return true if the name passed in indicates a hierarchical loop segment.
     * Use this instead of comparing with segments named "Loop-" directly. This
     * is virtual so it can be overridden by different implementations such as
     * hipaa.
     */
    public boolean isLoop(String name)
    {
        // The name must not be null, or this throws NullPointerException. Subclasses may change
        // what counts as a loop, so callers should use this method rather than test the prefix
        // themselves.
        if (name.startsWith("Loop-"))
        {
            return true;
        }
        return false;
    }

    /** Return true if the name passed in indicates a transaction */
    public boolean isTransaction(String name)
    {
        if (name.startsWith("Transaction-"))
        {
            return true;
        }
        return false;
    }

    /**
     * Return true if the name passed in indicates a segment. This is virtual
     * so it can be overridden by specific implementations.
     */
    public boolean isSegment(String name)
    {
        // Only the length is checked, so any two- or three-character name counts, such as "ST" or
        // "ISA". A null name throws NullPointerException.
        int len = name.length();
        if (len == 2 || len == 3)
        {
            return true;
        }
        return false;
    }

    /**
     * Return true if the name passed in indicates an interchange start segment.
     */
    public boolean isInterchangeStartSegment(String name)
    {
        // Only TYPE_SEGMENT and EDIFACT have control segments. Every other type answers false in
        // this and the following is...Segment methods.
        switch (_ediType)
        {
            case TYPE_SEGMENT:
                if (name.equals("ISA"))
                {
                    return true;
                }
                break;

            case TYPE_TRANSACTION:
                if (name.equals("UNB"))
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Return true if the name passed in indicates an interchange end segment.
     */
    public boolean isInterchangeEndSegment(String name)
    {
        switch (_ediType)
        {
            case TYPE_SEGMENT:
                if (name.equals("IEA"))
                {
                    return true;
                }
                break;

            case TYPE_TRANSACTION:
                if (name.equals("UNZ"))
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Return true if the name passed in indicates a group start segment.
     */
    public boolean isGroupStartSegment(String name)
    {
        switch (_ediType)
        {
            case TYPE_SEGMENT:
                if (name.equals("GS"))
                {
                    return true;
                }
                break;

            case TYPE_TRANSACTION:
                if (name.equals("UNG"))
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Return true if the name passed in indicates a group end segment.
     */
    public boolean isGroupEndSegment(String name)
    {
        switch (_ediType)
        {
            case TYPE_SEGMENT:
                if (name.equals("GE"))
                {
                    return true;
                }
                break;

            case TYPE_TRANSACTION:
                if (name.equals("UNE"))
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /** Return true if the name passed in indicates a set start segment */
    public boolean isSetStartSegment(String name)
    {
        switch (_ediType)
        {
            case TYPE_SEGMENT:
                if (name.equals("ST"))
                {
                    return true;
                }
                break;

            case TYPE_TRANSACTION:
                if (name.equals("UNH"))
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /** Return true if the name passed in indicates a set end segment */
    public boolean isSetEndSegment(String name)
    {
        switch (_ediType)
        {
            case TYPE_SEGMENT:
                if (name.equals("SE"))
                {
                    return true;
                }
                break;

            case TYPE_TRANSACTION:
                if (name.equals("UNT"))
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Return the control element index for the interchange start segment
     */
    public int getInterchangeStartControlElement()
    {
        // These indexes select elements inside the control segments. Types other than TYPE_SEGMENT
        // and EDIFACT get 0, and callers must not use that as a real position.
        switch (_ediType)
        {
            case TYPE_SEGMENT:
                return 13; // ISA

            case TYPE_TRANSACTION:
                return 5;
        }
        return 0;
    }

    /**
     * Return the control elemnt index for the group start segment
     */
    public int getGroupStartControlElement()
    {
        switch (_ediType)
        {
            case TYPE_SEGMENT:
                return 6; // GS

            case TYPE_TRANSACTION:
                return 5;
        }
        return 0;
    }

    /**
     * Return the control elemnt index for the set start segment
     */
    public int getSetStartControlElement()
    {
        switch (_ediType)
        {
            case TYPE_SEGMENT:
                return 2; // ST has min 2 elements

            case TYPE_TRANSACTION:
                return 1;
        }
        return 0;
    }

    /**
     * Return the control element for the interchange end segment
     */
    public int getInterchangeEndControlElement()
    {
        switch (_ediType)
        {
            case TYPE_SEGMENT:
            case TYPE_TRANSACTION:
                return 2;
        }
        return 0;
    }

    /**
     * Return the control element for the group end segment
     */
    public int getGroupEndControlElement()
    {
        switch (_ediType)
        {
            case TYPE_SEGMENT:
            case TYPE_TRANSACTION:
                return 2; // Could be 1 if count is missing
        }
        return 0;
    }

    /**
     * Return the control elemnt for the set end segment
     */

    public int getSetEndControlElement()
    {
        switch (_ediType)
        {
            case TYPE_SEGMENT:
            case TYPE_TRANSACTION:
                return 2;
        }
        return 0;
    }

    /**
     * Return the element of the interchange segment which contains the
     * repetition delimiter.
     */
    public int getRepetitionInterchangeElement()
    {
        // Only TYPE_SEGMENT takes the repetition delimiter from the interchange segment. Other
        // types return 0.
        switch (_ediType)
        {
            case TYPE_SEGMENT:
                return 11;
        }
        return 0;
    }

    /**
     * Return the element of the segment which contains the sub element
     * delimiter.
     */
    public int getSubElemInterchangeElement()
    {
        // Only TYPE_SEGMENT takes the sub-element delimiter from the interchange segment. Other
        // types return 0.
        switch (_ediType)
        {
            case TYPE_SEGMENT:
                return 16;
        }
        return 0;
    }

    /*
     * Return the count elemnt for the interchange
     */

    public int getInterchangeCountElement()
    {
        // The count sits in element 1 of each end segment for both TYPE_SEGMENT and EDIFACT.
        switch (_ediType)
        {
            case TYPE_TRANSACTION:
            case TYPE_SEGMENT:
                return 1;
        }
        return 0;
    }

    /**
     * Return the count elemnt for the group
     */

    public int getGroupCountElement()
    {
        switch (_ediType)
        {
            case TYPE_TRANSACTION:
            case TYPE_SEGMENT:
                return 1;
        }
        return 0;
    }

    /**
     * Return the count elemnt for the set
     */
    public int getSetCountElement()
    {
        switch (_ediType)
        {
            case TYPE_TRANSACTION:
            case TYPE_SEGMENT:
                return 1;
        }
        return 0;
    }

    /*
     * Formatting
     */

    /**
     * Format edi data to the right length. The interchange control refers to
     * the numeric control that is part of the interchange start segment.
     */
    public String formatInterchangeControl(long control)
    {
        // For TYPE_SEGMENT the control number is formatted with width 9 and a mask of nine zeros.
        // EDIFACT returns the plain decimal text. Any other type returns null, so callers must
        // handle null.
        switch (_ediType)
        {
            case TYPE_SEGMENT:
                try
                {
                    return RuntimeSupport.formatNumber(
                        9, "000000000", Long
                            .toString(control));
                }
                catch (ParseException e)
                {
                    // We should never see this since our conversion mask
                    // should be correct
                    Util.impossible(e);
                    return Long.toString(control);
                }

            case TYPE_TRANSACTION:
                return Long.toString(control);
        }
        return null;
    }

    /**
     * The set control refers to the numeric control that is part of the set
     * start segment.
     */
    public String formatSetControl(long control)
    {
        // This is the same as the interchange control but with width 4 and a four-zero mask for
        // TYPE_SEGMENT.
        switch (_ediType)
        {
            case TYPE_SEGMENT:
                try
                {
                    return RuntimeSupport.formatNumber(4,
                        "0000", Long.toString(control));
                }
                catch (ParseException e)
                {
                    // We should never see this since our conversion mask
                    // should be correct
                    Util.impossible(e);
                    return Long.toString(control);
                }

            case TYPE_TRANSACTION:
                return Long.toString(control);
        }
        return null;
    }

    /*
     * Handling hierarchical loop data when writing out
     */

    /**
     * This gets the segment that matches the name passed in - realizing that
     * the first segment of a loop can be one or more loops.
     */
    protected RuntimeElemNode getMatchingLoopSegment(RuntimeElemNode loopElem,
        String matchElem, int loopSegment)
    {
        // This loop runs from loopSegment to the last child. The first visible child is checked
        // against matchElem. For an explicit loop, or when the type is not TYPE_LOOP, only that
        // first examined child can decide the result. A missing visible child stops the search
        // with null.
        RuntimeElemNode child = null;
        int len = loopElem.getChildCount();

        // We start with the loopSegment number, except in the case
        // that we are looking for non explict loops, and we start looking
        // at the first segment
        for (int i = loopSegment; i < len; i++)
        {
            child = (RuntimeElemNode) loopElem.getChildAt(i).getFirstVisible();
            if (child == null)
            {
                return null;
            }

            if (child.getName().equals(matchElem))
            {
                return child;
            }

            // For an explicit loop element the child is returned as it is
            if (loopElem.getEdiElemType() == 7)
            {
                return child;
            }

            // If we are not dealing with a hierarchical loop, we are
            // not going to match
            if (_ediType != TYPE_LOOP)
            {
                return null;
            }

            // This is possibly a loop inside a loop
            if (i == 0 && child.getEdiElemType() == 4)
            {
                return getMatchingLoopSegment(child, matchElem, loopSegment);
            }

            // If this is not an optional loop, then we fail to match
            if (child.getOccurMinTimes() == 1)
            {
                return null;
            }
        }
        // If every child was optional and none matched, this is the last child examined, not null,
        // so callers still have to compare its name.
        return child;
    }

    /**
     * This determines whether the loop element indicates a loop. If it
     * does, it determines whether or not the segment refered to matches the
     * segment to look for. The "matchElem" can either refer to a segment (non
     * hierarchical loops) or to a loop (if it is a hierarchial loop).
     */
    public RuntimeElemNode isMatchingLoop(RuntimeElemNode loopElem, String matchElem,
        boolean explicitLoop)
    {
        String loopname = loopElem.getName();

        // Names without the "Loop-" prefix give null, so this method can be called on any element.
        if (!loopname.startsWith("Loop-"))
        {
            return null;
        }

        // Explicit loops have the LS segment as the first segment, not inside
        // the loop as regular loops are
        int loopSegment = explicitLoop ? 1 : 0;

        // This is the case where the loop is empty - this is technically OK
        // but not very useful
        if (loopElem.getChildCount() < loopSegment + 1)
        {
            return null;
        }

        // Return the segment that matched
        return getMatchingLoopSegment(loopElem, matchElem, loopSegment);
    }

    public boolean isExplicitLoopStart(String elemName)
    {
        // Explicit loop start and end segments are recognised only for TYPE_SEGMENT.
        if (_ediType == TYPE_SEGMENT && elemName.equals("LS"))
        {
            return true;
        }

        return false;
    }

    public boolean isExplicitLoopEnd(String elemName)
    {
        if (_ediType == TYPE_SEGMENT && elemName.equals("LE"))
        {
            return true;
        }

        return false;
    }

    /*
     * XML to EDI
     */

    /**
     * This handles special processing on names depending on what kind of
     * component is being used. For instance if it is an element, then we
     * prepend the segment name. We cannot just use the output the name for
     * identification since there might be two or more names in the same
     * segment.
     */
    public String fixName(int type, String seg, String origName, String origElemName)
    {
        // Each case builds the name that isLoop, isTransaction and isSegment later recognise. For
        // example, TYPE_ELEM with segment "N1" and name "01" gives "N101", and TYPE_SUBELEM with
        // element "C040" and name "01" gives "C040-01". TYPE_SUBCOMPONENT is not handled and ends
        // in the default case.
        switch (type)
        {
            case EdiRepRuntimeImpl.TYPE_TRANSACTION:
                return "Transaction-" + origName;

            case EdiRepRuntimeImpl.TYPE_SEGMENT:
                return origName;

            case EdiRepRuntimeImpl.TYPE_LOOP:
                return "Loop-" + origName;

            case EdiRepRuntimeImpl.TYPE_ELEM:
                return seg + origName;

            case EdiRepRuntimeImpl.TYPE_SUBELEM:
                return origElemName + "-" + origName;

            default:
                Util.impossible("Bad type " + type);
        }
        // This is reached only after Util.impossible for an unknown type.
        return null;
    }

    /**
     * Get the element sequence number. For EDIFACT only the first two
     * characters of the sequence id are used.
     */
    public int getElemSequence(String sequenceId)
    {
        if (_ediType == TYPE_TRANSACTION)
        {
            // For EDIFACT only the first two characters count, so "010" gives 1. An id shorter
            // than two characters throws StringIndexOutOfBoundsException, and a non-numeric id
            // throws NumberFormatException from parseInt.
            sequenceId = sequenceId.substring(0, 2);
        }
        // Other types parse the whole id, so "03" gives 3.
        return Integer.parseInt(sequenceId);
    }

    public int getSubElemSequence(String sequenceId)
    {
        // Handle the same way as elements for now
        return getElemSequence(sequenceId);
    }

    @Override
    public void doExport(ImportExportContext context)
        throws IOException
    {
        // Raising this version means doImportProperties must still accept files written with
        // version 1.
        final int CUR_VER = 1;

        context.exportVersion(NodeTypeNumbers.REP_RUNTIME_EDI, CUR_VER);
        context.exportPropString(getSegmentDelim(), "segmentDelim");
        context.exportPropString(getElemDelim(), "elemDelim");
        context.exportPropString(getSubElemDelim(), "subElemDelim");
        context.exportPropString(getSubComponentDelim(), "subComponentDelim");
        context.exportPropString(getRepetitionDelim(), "repetitionDelim");
        context.exportPropString(getDecimalChar(), "decimalChar");
        context.exportPropString(getReleaseChar(), "releaseChar");
        context.exportPropInt(getEdiType(), "ediType");

        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
        final int CUR_VER = 1;

        int version = context.importVersion(NodeTypeNumbers.REP_RUNTIME_EDI, CUR_VER);
        // The node's own version is read as well as this class's, because older files kept ediType
        // and the delimiters with the node rather than under this class's version.
        int origVersion = context.importVersion(NodeTypeNumbers.REP_EDI, 7);

        // The version of the edi node was important for the ediType up
        // until version 6
        if (origVersion >= 6 || version >= 1)
        {
            setEdiType(context.importPropInt("ediType"));
        }
        // Older files with no stored ediType get TYPE_SEGMENT, matching what the constructor sets.
        if (origVersion <= 5 && version == 0)
        {
            // Default was previously TYPE_SEGMENT - keep this when
            // importing them
            setEdiType(TYPE_SEGMENT);
        }

        // When this test fails, the delimiters stay at the defaults that setEdiType has just
        // assigned.
        if (origVersion >= 5 || version >= 1)
        {
            setSegmentDelim(context.importPropString("segmentDelim"));
            setElemDelim(context.importPropString("elemDelim"));
            setSubElemDelim(context.importPropString("subElemDelim"));
            setSubComponentDelim(context.importPropString("subComponentDelim"));
            setRepetitionDelim(context.importPropString("repetitionDelim"));
            setDecimalChar(context.importPropString("decimalChar"));
            setReleaseChar(context.importPropString("releaseChar"));
        }

        super.doImportProperties(context);
    }

    private static final Log _log = LoggerSupport.makeLogger();

    protected String _segmentDelim;

    protected String _elemDelim;

    protected String _subElemDelim;

    protected String _subComponentDelim;

    protected String _repetitionDelim;

    protected String _decimalChar;

    protected String _releaseChar;

    /**
     * What type of EDI is this?
     */
    protected int _ediType;

    public static final int TYPE_TRANSACTION = 1;

    public static final int TYPE_SEGMENT = 2;

    public static final int TYPE_LOOP = 3;

    public static final int TYPE_ELEM = 4;

    public static final int TYPE_SUBELEM = 5;

    public static final int TYPE_SUBCOMPONENT = 6;

    // Special to indicated that this element has more
    // than one segment (that is, the entire loop is one
    // named element) this only applies when TYPE_LOOP
    public static final boolean EXPLICIT_LOOP = true;

    private static final int CURRENT_VERSION = 1;
}
