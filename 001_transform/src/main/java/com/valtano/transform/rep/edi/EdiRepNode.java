package com.valtano.transform.rep.edi;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.NodeLocationCache;
import com.valtano.base.PropertySupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.rep.EdiRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.ByteLocatorImpl;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Represents the behavior of EDI
 */
public class EdiRepNode extends RepNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public static final String REP_NAMESPACE_EDI = "urn:valtano:rep:edi";

    public static final String PREFIX_SEPARATOR = "-";
    public static final String LOOP_PREFIX = "Loop-";

    public static final String HL = "HL";
    public static final String HL01 = "HL01";
    public static final String HL02 = "HL02";
    public static final String LOOP_HL = LOOP_PREFIX + HL;
    public static final String TRANSACTION_PREFIX = "Transaction-";
    public static final String SEGMENT_PREFIX = "Segment-";

    public static final String BOUNDED_LOOP_START_SEG = "LS";
    public static final String BOUNDED_LOOP_END_SEG = "LE";

    /** Loop name for the LS segment */
    public static final String BOUNDED_LOOP_START = LOOP_PREFIX
        + BOUNDED_LOOP_START_SEG;

    /** Loop name for the LE segment */
    public static final String BOUNDED_LOOP_END = LOOP_PREFIX
        + BOUNDED_LOOP_END_SEG;

    public static final String DEFAULT_EDI_PREFIX = "EDI";
    public static final String DEFAULT_EDI_NS = "http://www.edifecs.com/xdata/100";
    public static final String IMPORTDICTIONARY = "importDictionary";

    // Property name for the EDI/XML type
    public static final String EDIXMLTYPE = "ediXmlType";

    /** The type of the EDI: X12, HL7 etc. */
    public static final String EDITYPE = "ediType";

    /**
     * Constants for delimeter names
     */
    public static final String ELEMDELIM = "elemDelim";
    public static final String REPETITIONDELIM = "repetitionDelim";
    public static final String SEGMENTDELIM = "segmentDelim";
    public static final String SUBELEMDELIM = "subElemDelim";
    public static final String SUBCOMPONENTDELIM = "subComponentDelim";
    public static final String DECIMALCHAR = "decimalChar";
    public static final String RELEASECHAR = "releaseChar";

    public static final String IMPORTCODES = "importCodes";
    public static final String IMPORTCODESINTODIR = "importCodesIntoDir";

    /* EDI date/time period types */
    public static final String EDI_DATE_TIME_PERIOD_DATE = "Date";
    public static final String EDI_DATE_TIME_PERIOD_END_DATE = "EndDate";
    public static final String EDI_DATE_TIME_PERIOD_STRING = "String";

    protected boolean _importCodes;

    protected boolean _importCodesIntoDir;

    public static final String EDI_X12_INTERCHANGE_START = "ISA";
    public static final String EDI_X12_INTERCHANGE_END = "IEA";
    public static final String EDI_X12_GROUP_START = "GS";
    public static final String EDI_X12_GROUP_END = "GE";
    public static final String EDI_X12_SET_START = "ST";
    public static final String EDI_X12_SET_END = "SE";
    public static final String EDI_EDIFACT_INTERCHANGE_START = "UNB";
    public static final String EDI_EDIFACT_INTERCHANGE_END = "UNZ";
    public static final String EDI_EDIFACT_GROUP_START = "UNG";
    public static final String EDI_EDIFACT_GROUP_END = "UNE";
    public static final String EDI_EDIFACT_SET_START = "UNH";
    public static final String EDI_EDIFACT_SET_END = "UNT";

    public static final String[] SECTION_SEGMENTS_X12_START = {
        EDI_X12_SET_START,
        EDI_X12_GROUP_START,
        EDI_X12_INTERCHANGE_START
    };
    public static final String[] SECTION_SEGMENTS_X12_END = {
        EDI_X12_SET_END,
        EDI_X12_GROUP_END,
        EDI_X12_INTERCHANGE_END
    };

    // Element numbers of the control segments

    public static final int EDI_UNB_CONTROL_NUMBER_NUM = 5;
    public static final int EDI_UNG_CONTROL_NUMBER_NUM = 5;
    public static final int EDI_UNH_CONTROL_NUMBER_NUM = 1;

    public static final int EDI_ISA05_SENDER_QUAL_NUM = 5;
    public static final int EDI_ISA06_SENDER_NUM = 6;
    public static final int EDI_ISA07_RECEIVER_QUAL_NUM = 7;
    public static final int EDI_ISA08_RECEIVER_NUM = 8;
    public static final int EDI_ISA11_REPETITION_DELIM_NUM = 11;
    public static final int EDI_ISA13_CONTROL_NUMBER_NUM = 13;
    public static final int EDI_ISA16_COMPONENT_SEPARATOR_NUM = 16;
    public static final int EDI_GS01_FUNCTIONAL_GROUP_NUM = 1;
    public static final int EDI_GS02_SENDER_NUM = 2;
    public static final int EDI_GS03_RECEIVER_NUM = 3;
    public static final int EDI_GS06_CONTROL_NUMBER_NUM = 6;
    public static final int EDI_ST01_SET_ID_NUM = 1;
    public static final int EDI_ST02_CONTROL_NUMBER_NUM = 2;

    // The same element numbers as strings

    public static final String EDI_ISA05_SENDER_QUAL = "05";
    public static final String EDI_ISA06_SENDER = "06";
    public static final String EDI_ISA07_RECEIVER_QUAL = "07";
    public static final String EDI_ISA08_RECEIVER = "08";
    public static final String EDI_ISA11_REPETITION_DELIM = "11";
    public static final String EDI_ISA13_CONTROL_NUMBER = "13";
    public static final String EDI_ISA16_COMPONENT_SEPARATOR = "16";
    public static final String EDI_GS01_FUNCTIONAL_GROUP = "01";
    public static final String EDI_GS02_SENDER = "02";
    public static final String EDI_GS03_RECEIVER = "03";
    public static final String EDI_GS06_CONTROL_NUMBER = "06";
    public static final String EDI_ST01_SET_ID = "01";
    public static final String EDI_ST02_CONTROL_NUMBER = "02";

    public static final String EDI_HL01_SEQUENCE = "HL01";
    public static final String EDI_HL02_PARENT = "HL02";
    public static final String EDI_HL03_QUALIFIER = "HL03";

    protected boolean _importDictionary;

    /**
     * Indicates the type of EDI/XML that will be produced
     */
    public static final Object[] EDI_XML_TYPES = {
        Messages.EdiRepNode_ElemIsSegSeq,
        EdiRepNode.EDI_ELEM_SEG_SEQ,
        Messages.EdiRepNode_ElemIsIdNumber,
        EdiRepNode.EDI_ELEM_ELEM_ID,
        Messages.EdiRepNode_EdifecsXData,
        EdiRepNode.EDI_XDATA_100 };

    /** Elements are represented by segment sequence number */
    public static final int EDI_ELEM_SEG_SEQ = 1;

    /** Proprietary EDIFECS XDATA */
    public static final int EDI_XDATA_100 = 2;

    /** Elements are represented by element ID (for example, N101) */
    public static final int EDI_ELEM_ELEM_ID = 3;

    /**
     * Indicates the type of EDI/XML that will be produced
     */
    protected int _ediXmlType;

    /**
     * The namespace for the target EDI xml
     */
    protected String _ediNamespace;

    protected boolean _addEdiNamespace;

    protected boolean _setLoopHlNonVisible;

    protected StructNode _hlTemplateStruct;

    /**
     * Types of EDI
     */
    public static final int EDI_UNSPECIFIED = 0;
    public static final int EDI_EDIFACT = 1;
    public static final int EDI_X12 = 2;
    public static final int EDI_HL7V2 = 3;

    /**
     * Pairs of display label and EDI type value, used by getEdiTypeAsString to map the int type
     * back to its label.
     */
    public static final Object[] EDI_TYPES = {
        Messages.EdiRepNode_Unspeficied,
        EDI_UNSPECIFIED,
        "EDIFACT",
        EDI_EDIFACT,
        "X12",
        EDI_X12,
        "HL7 V2",
        EDI_HL7V2 };

    /**
     * Written by doExport; doImportProperties reads each property only when the stored version is
     * at least the one that added it, so raise this whenever a property is appended.
     */
    public static final int CURRENT_VERSION = 7;

    protected EdiRepRuntimeImpl _ediRuntime;

    public EdiRepNode()
    {
        this(null);
    }

    public EdiRepNode(BaseTypeNode type)
    {
        super(type);
        // The runtime holds the name, EDI type and all delimiter settings; the delimiter and EDI
        // type accessors below delegate to it, so it must exist before setEdiType is called.
        _runtime = _ediRuntime = new EdiRepRuntimeImpl(
            type != null ? type.findType(691) : null);

        // getName() is read during construction, so the runtime gets whatever name the base
        // constructor has set up by this point.
        _runtime.setName(getName());

        _importCodes = true;
        _importCodesIntoDir = true;
        _ediNamespace = DEFAULT_EDI_NS;
        // New nodes name elements by segment sequence number until a saved ediXmlType is imported.
        _ediXmlType = EDI_ELEM_SEG_SEQ;
        _importDictionary = false;
        setEdiType(EDI_X12);
        setPadOutput(true);
    }

    @Override
    public void getReferencedNodes(Set<BaseMainNode> nodeSet)
    {
        super.getReferencedNodes(nodeSet);

        if (getHlTemplateStruct() != null)
            nodeSet.add(getHlTemplateStruct());

    }

    /**
     * Indicates that a node has moved.
     * 
     * @return always false
     */
    @Override
    public boolean referencedNodeMoved(IFile oldFile, IFile newFile)
    {
        super.referencedNodeMoved(oldFile, newFile);

        // Only the HL template reference is repointed here; the return is false whether or not it
        // matched.
        if (getHlTemplateStruct() != null
            && getHlTemplateStruct().getResource().equals(oldFile))
            setHlTemplateStruct((StructNode)getRuntime().findMainNode(newFile));

        return false;
    }

    /**
     * @return Returns the ediXmlType.
     */
    public int getEdiXmlType()
    {
        return _ediXmlType;
    }

    /**
     * @param argEdiXmlType
     *            The ediXmlType to set.
     */
    public void setEdiXmlType(int argEdiXmlType)
    {
        _ediXmlType = argEdiXmlType;
    }

    /**
     * @return Returns the importDictionary.
     */
    public boolean isImportDictionary()
    {
        return _importDictionary;
    }

    /**
     * @param argImportDictionary
     *            The importDictionary to set.
     */
    public void setImportDictionary(boolean argImportDictionary)
    {
        _importDictionary = argImportDictionary;
    }

    public void setImportCodes(boolean importCodes)
    {
        _importCodes = importCodes;
    }

    public boolean isImportCodes()
    {
        return _importCodes;
    }

    public void setImportCodesIntoDir(boolean importCodesIntoDir)
    {
        _importCodesIntoDir = importCodesIntoDir;
    }

    public boolean isImportCodesIntoDir()
    {
        return _importCodesIntoDir;
    }

    /**
     * @return Returns the ediNamespace.
     */
    public String getEdiNamespace()
    {
        return _ediNamespace;
    }

    /**
     * @param argEdiNamespace
     *            The ediNamespace to set.
     */
    public void setEdiNamespace(String argEdiNamespace)
    {
        _ediNamespace = argEdiNamespace;
    }

    public boolean isAddEdiNamespace()
    {
        return _addEdiNamespace;
    }

    public void setAddEdiNamespace(boolean argAddEdiNamespace)
    {
        _addEdiNamespace = argAddEdiNamespace;
    }

    /**
     * @return Returns the setLoopHlNonVisible.
     */
    public boolean isSetLoopHlNonVisible()
    {
        return _setLoopHlNonVisible;
    }

    /**
     * @param argSetLoopHlNonVisible
     *            The setLoopHlNonVisible to set.
     */
    public void setSetLoopHlNonVisible(boolean argSetLoopHlNonVisible)
    {
        _setLoopHlNonVisible = argSetLoopHlNonVisible;
    }

    public void setHlTemplateStruct(StructNode structNode)
    {
        _hlTemplateStruct = structNode;
    }

    /**
     * @return Returns the hlTemplate. May return null if not found
     */
    public StructNode getHlTemplateStruct()
    {
        return _hlTemplateStruct;
    }

    /**
     * Get the edi type (x12, edifact, hl7v2)
     */
    public int getEdiType()
    {
        return _ediRuntime.getEdiType();
    }

    /**
     * Set the edi type (x12, edifact, hl7v2)
     * 
     * @param ediType
     */
    public void setEdiType(int ediType)
    {
        _ediRuntime.setEdiType(ediType);
    }

    public String getEdiTypeAsString()
    {
        return PropertySupport.findStringFromIntValue(getEdiType(),
            EDI_TYPES);
    }

    /**
     * @return Returns the elemDelim.
     */
    public String getElemDelim()
    {
        return _ediRuntime.getElemDelim();
    }

    /**
     * @param elemDelim
     *            The elemDelim to set.
     */
    public void setElemDelim(String elemDelim)
    {
        _ediRuntime.setElemDelim(elemDelim);
    }

    /**
     * @return Returns the repetitionDelim.
     */
    public String getRepetitionDelim()
    {
        return _ediRuntime.getRepetitionDelim();
    }

    /**
     * @param repetitionDelim
     *            The repetitionDelim to set.
     */
    public void setRepetitionDelim(String repetitionDelim)
    {
        _ediRuntime.setRepetitionDelim(repetitionDelim);
    }

    /**
     * @return Returns the segmentDelim.
     */
    public String getSegmentDelim()
    {
        return _ediRuntime.getSegmentDelim();
    }

    /**
     * @param segmentDelim
     *            The segmentDelim to set.
     */
    public void setSegmentDelim(String segmentDelim)
    {
        _ediRuntime.setSegmentDelim(segmentDelim);
    }

    /**
     * @return Returns the subElemDelim.
     */
    public String getSubElemDelim()
    {
        return _ediRuntime.getSubElemDelim();
    }

    /**
     * @param subElemDelim
     *            The subElemDelim to set.
     */
    public void setSubElemDelim(String subElemDelim)
    {
        _ediRuntime.setSubElemDelim(subElemDelim);
    }

    /**
     * @return Returns the subComponentDelim.
     */
    public String getSubComponentDelim()
    {
        return _ediRuntime.getSubComponentDelim();
    }

    /**
     * @param subComponentDelim
     *            The subComponentDelim to set.
     */
    public void setSubComponentDelim(String subComponentDelim)
    {
        _ediRuntime.setSubComponentDelim(subComponentDelim);
    }

    /**
     * @return Returns the decimalChar.
     */
    public String getDecimalChar()
    {
        return _ediRuntime.getDecimalChar();
    }

    /**
     * @param decimalChar
     *            The decimalChar to set.
     */
    public void setDecimalChar(String decimalChar)
    {
        _ediRuntime.setDecimalChar(decimalChar);
    }

    /**
     * @return Returns the releaseChar.
     */
    public String getReleaseChar()
    {
        return _ediRuntime.getReleaseChar();
    }

    /**
     * @param releaseChar
     *            The releaseChar to set.
     */
    public void setReleaseChar(String releaseChar)
    {
        _ediRuntime.setReleaseChar(releaseChar);
    }

    @Override
    public String makeDisplayString(String input, List offsetList)
    {
        // If there are line separators or linefeeds in the input, assume
        // this is properly formatted.
        String lineSep = System.getProperty("line.separator");
        // Input that already contains line breaks is returned unchanged, so segment breaks are
        // never doubled.
        if (input.indexOf(lineSep) >= 0 || input.indexOf("\n") >= 0)
            return input;

        StringBuffer output = new StringBuffer(input.length());
        int index = 0;
        int oldIndex = 0;
        int inputLen = input.length();

        while (true)
        {
            index = input.indexOf(getSegmentDelim(), oldIndex);
            if (index == -1)
            {
                // Append the remainer
                output.append(input.substring(oldIndex));
                break;
            }

            // The substring ends at index + 1, so the delimiter stays on its line; this assumes a
            // one-character segment delimiter, or the rest of a longer one starts the next line.
            output.append(input.substring(oldIndex, index + 1));
            output.append(lineSep);

            // Stepping past the delimiter guarantees progress; when the input ends with a
            // delimiter the next search fails and an empty remainder is appended.
            oldIndex = index + 1;
            if (oldIndex > inputLen)
                break;
        }

        return output.toString();

    }

    /**
     * One entry per display line: the character offset where the line starts and its length.
     */
    class OffsetElement
    {
        int _offset;
        int _length;

        OffsetElement(int offset, int length)
        {
            _offset = offset;
            _length = length;
        }

        @Override
        public String toString()
        {
            return "Offset: " + _offset + " len: " + _length;
        }
    }

    @Override
    public NodeLocationCache.LocatorEntry fixLocatorForDisplay(
        NodeLocationCache.LocatorEntry locatorEnt, List offsetList)
    {
        // Look for the line and offset where this location is contained
        // in the offset array.
        int i = 0;
        OffsetElement oe = null;
        OffsetElement prevOe = null;
        int len = offsetList.size();
        // Stops at the first line whose offset is at or beyond the start column; the line before
        // it holds the location.
        for (; i < len; i++)
        {
            oe = (OffsetElement)offsetList.get(i);

            if (locatorEnt._start.getColumnNumber() <= oe._offset)
                break;

            prevOe = oe;

        }

        // A location before the second entry, or an empty list, is left unchanged.
        if (prevOe == null)
            return locatorEnt;

        // We actually want to use the previous entry.
        oe = prevOe;

        ByteLocatorImpl blstart = new ByteLocatorImpl(locatorEnt._start);
        ByteLocatorImpl blend = new ByteLocatorImpl(locatorEnt._end);

        // Subtract the offset from this column and add the array index
        // as the line number
        blstart.setLineNumber(i);
        // Example: offset 120 and column 130 give column 10; results below 1 are clamped to 1 just
        // below.
        blstart.setColumnNumber(blstart.getColumnNumber() - oe._offset);

        blend.setLineNumber(i);
        blend.setColumnNumber(blend.getColumnNumber() - oe._offset);

        if (blstart.getColumnNumber() < 1)
            blstart.setColumnNumber(1);
        if (blend.getColumnNumber() < 1)
            blend.setColumnNumber(1);

        return new NodeLocationCache.LocatorEntry(
            blstart, blend);
    }

    @Override
    public InputStream getDocFilterInputStream(DocRefNode docRefNode,
        InputStream is, String encoding) throws IOException, CoreException
    {
        // If there are more than 1 line separators in the input, we
        // assume this file does not need to be broken up and pass
        // the input through.

        IFile file = docRefNode.getDocFile();

        String lineSep = System.getProperty("line.separator");

        // Without an explicit encoding, use the charset of the doc file
        if (encoding == null)
            encoding = file.getCharset();

        // The whole stream is read into memory, and getBytes() below re-encodes it with this same
        // encoding.
        String str = Util.getStringFromInputStream(is, encoding);

        // We are counting when there are 1 single characters because a line
        // separator might be represented by \r\n which might then count as
        // two line separators
        if (getSegmentDelim().equals(lineSep)
            || (StringUtils.countMatches(str, lineSep) > 1)
            || ((StringUtils.countMatches(str, "\n") > 1)
                || (StringUtils.countMatches(str, "\r") > 1)))
        {
            // Doesn't need fixing, just pass through
            return new ByteArrayInputStream(str.getBytes(encoding));
        }

        String segDelim = getSegmentDelim();
        // Escaping is handled only when the input contains the release character; otherwise every
        // delimiter is followed by a line break.
        if (getReleaseChar() != null && str.indexOf(getReleaseChar()) >= 0)
        {
            // In order to deal with release chars - where we don't do replacements
            // on escaped characters, we go through it character by character.
            // If the release char character is before the segment delimeter char, then
            // we skip it.
            int segDelimChar = segDelim.charAt(0);
            int releaseChar = getReleaseChar().charAt(0);
            StringBuffer strOut = new StringBuffer(str.length());
            // Starts at -10 so that index 0 can never look as if it follows a release character.
            int foundRelease = -10;
            int len = str.length();
            for (int i = 0; i < len; i++)
            {
                int c = str.charAt(i);
                strOut.append((char)c);
                // A delimiter right after a release character is an escaped literal and gets no
                // line break.
                if (c == segDelimChar && foundRelease != (i - 1))
                    strOut.append(lineSep);
                if (c == releaseChar)
                    foundRelease = i;
            }
            str = strOut.toString();
        }
        else
        {
            // Leave the segment delim in the file and add a line separator after it
            str = StringUtils
                .replace(str, segDelim, segDelim + lineSep);
        }

        return new ByteArrayInputStream(str.getBytes(encoding));
    }

    /**
     * Maps an EDI element type code (1 to 7) to the XML element name for the current EDI/XML type;
     * unknown codes or XML types go to Util.impossible, and null is returned if that call returns.
     */
    public String setRefName(int ediElemType, String id, String sequence,
        int parentEdiElemType, String parentName)
    {
        String refName = null;
        switch (getEdiXmlType())
        {
        case EDI_ELEM_ELEM_ID:
        case EDI_ELEM_SEG_SEQ:
            switch (ediElemType)
            {
            case ElemNode.EDI_ELEM_TRANSACTION:
            {
                // Type 1 is a transaction; in XDATA it gets TRANSACTION_PREFIX instead of the
                // runtime's fixName.
                refName = ((EdiRepRuntimeImpl)getRepRuntime()).fixName(
                    1, null, id, null);
            }
                break;
            case ElemNode.EDI_ELEM_SEGMENT:
            {
                refName = id;
            }
                break;
            case ElemNode.EDI_ELEM_LOOP:
            case ElemNode.EDI_ELEM_LOOP_OPT_FIRST_SEG:
            {
                refName = LOOP_PREFIX + id;
            }
                break;

            case ElemNode.EDI_ELEM_COMPOSITE:
            case ElemNode.EDI_ELEM_ELEM:
            case ElemNode.EDI_ELEM_PART:
            {
                // In segment-sequence mode a sequenced element takes its parent's name: parent
                // "N1" with sequence "01" gives "N101", and parent "C040" with "02" gives
                // "C040-02".
                if (getEdiXmlType() == EDI_ELEM_SEG_SEQ)
                {
                    if (sequence == null)
                    {
                        // Only types 5 and 6 get the E on the front
                        if (ediElemType == ElemNode.EDI_ELEM_ELEM
                            || ediElemType == ElemNode.EDI_ELEM_PART)
                            refName = fixElemName(id);
                        else
                            refName = id;
                    }
                    else if (parentEdiElemType == ElemNode.EDI_ELEM_SEGMENT)
                    {
                        // Directly inside a segment: the sequence is appended
                        // to the parent name without a separator
                        refName = parentName + sequence;
                    }
                    else if (parentEdiElemType == ElemNode.EDI_ELEM_COMPOSITE
                        || parentEdiElemType == ElemNode.EDI_ELEM_ELEM)
                    {
                        // Nested inside another element: the sequence is
                        // appended with a separator
                        refName = parentName + PREFIX_SEPARATOR + sequence;
                    }
                    else
                    {
                        Util
                            .impossible("EDI element not in segment or composite"
                                + parentName + " type: " + parentEdiElemType);
                    }
                }
                else
                {
                    // Only types 5 and 6 get the E on the front
                    if (ediElemType == ElemNode.EDI_ELEM_ELEM
                        || ediElemType == ElemNode.EDI_ELEM_PART)
                        refName = fixElemName(id);
                    else
                        refName = id;
                }
            }
                break;

            default:
            {
                Util.impossible("Invalid ediElemtype: " + ediElemType);
            }
            }
            break;
        case EDI_XDATA_100:
        {
            switch (ediElemType)
            {
            case ElemNode.EDI_ELEM_ELEM:
            {
                refName = "Element-" + id;
            }
                break;

            case ElemNode.EDI_ELEM_PART:
            {
                // Underscores become dots in part names, for example id "123_4" gives
                // "Part-123.4".
                refName = "Part-" + id.replace('_', '.');
            }
                break;

            case ElemNode.EDI_ELEM_COMPOSITE:
            {
                refName = "Composite-" + id;
            }

                break;
            case ElemNode.EDI_ELEM_SEGMENT:
            {
                refName = SEGMENT_PREFIX + id;
            }
                break;
            case ElemNode.EDI_ELEM_TRANSACTION:
            {
                refName = TRANSACTION_PREFIX + id;
            }
                break;

            case ElemNode.EDI_ELEM_LOOP:
            case ElemNode.EDI_ELEM_LOOP_OPT_FIRST_SEG:
            {
                // transName is computed but unused; the loop name is built from the raw id.
                String transName = ((EdiRepRuntimeImpl)getRepRuntime())
                    .fixName(3, null, id, null);
                refName = LOOP_PREFIX + id;
            }
                break;

            default:
            {
                Util.impossible("Invalid ediElemtype: " + ediElemType);
            }
            }
        }
            break;
        default:
            Util.impossible("Unsupported EDI/XML type: " + getEdiXmlType());
        }

        return refName;
    }

    protected String fixElemName(String name)
    {
        return "E" + name;
    }

    /**
     * Fix up an element which is not part of a loop or segment - it can be a
     * segment - since any segment is in it's own topgroup
     * 
     * @param name
     * @param ediElemType
     */
    public String fixRootElemName(String name, int ediElemType)
    {
        if (ediElemType == ElemNode.EDI_ELEM_ELEM
            || ediElemType == ElemNode.EDI_ELEM_PART)
            return fixElemName(name);
        else if (ediElemType == ElemNode.EDI_ELEM_TRANSACTION)
            return TRANSACTION_PREFIX + name;
        else if (ediElemType == ElemNode.EDI_ELEM_SEGMENT)
            return SEGMENT_PREFIX + name;
        else
            return name;
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        int version = CURRENT_VERSION;

        // 171 is passed to both exportVersion and importVersion; the two must match for this
        // node's section.
        context.exportVersion(NodeTypeNumbers.REP_EDI, version);

        context.exportPropString(_ediNamespace, "ediNamespace");
        context.exportPropBoolean(_importDictionary, "importDictionary");
        context.exportPropBoolean(_addEdiNamespace, "addEdiNamespace");
        // Written by reference, so the template struct stays a separate node and is resolved on
        // import.
        context.exportPropByRef(_hlTemplateStruct, "hlTemplateStruct");
        context.exportPropBoolean(_setLoopHlNonVisible, "setLoopHlNonVisible");
        context.exportPropInt(getEdiXmlType(), "ediXmlType");
        context.exportPropBoolean(isImportCodes(), "importCodes");
        context.exportPropBoolean(isImportCodesIntoDir(), "importCodesIntoDir");

        // Own properties are written before the superclass's; doImportProperties reads them in the
        // same order, and the two orders must stay in step.
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
        // Properties are read in the order doExport wrote them, each guarded by the version that
        // introduced it; older files keep the constructor defaults for later fields.
        int version = context.importVersion(NodeTypeNumbers.REP_EDI, CURRENT_VERSION);

        if (version >= 1)
        {
            // Files before version 3 stored the dictionary root here; it is read into the parent's
            // _dictRoot field.
            if (version < 3)
            {
                // Moved to parent node
                _dictRoot = context.importPropString("ediRoot");
            }

            _ediNamespace = context.importPropString("ediNamespace");
            _importDictionary = context.importPropBoolean("importDictionary");
            _addEdiNamespace = context.importPropBoolean("addEdiNamespace");
        }
        if (version >= 2)
            _hlTemplateStruct = (StructNode)context.importPropByRef(
                "hlTemplateStruct", 150);
        if (version >= 4)
            _setLoopHlNonVisible = context
                .importPropBoolean("setLoopHlNonVisible");
        if (version >= 5)
            setEdiXmlType(context.importPropInt("ediXmlType"));
        if (version >= 6)
        {
            setImportCodes(context.importPropBoolean("importCodes"));
            _importCodesIntoDir = context.importPropBoolean("importCodesIntoDir");
        }

        super.doImportProperties(context);
    }

}
