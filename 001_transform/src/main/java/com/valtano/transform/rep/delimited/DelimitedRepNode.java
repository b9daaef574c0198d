/*
 * Model node for a delimited or positional text representation. Every property getter and setter
 * here delegates to one DelimitedRepRuntimeImpl, which the constructor creates and stores both as
 * the inherited _runtime and as _delimitedRuntime. makeDisplayString and fixLocatorForDisplay work
 * as a pair: the first splits a single-line positional string into display rows and fills a
 * caller-supplied list with OffsetElement entries. The second reads that list to turn a flat
 * column into a row number and a row-relative column. validate records the struct name on the
 * runtime and, unless validating for output, runs DelimitedElemBuilder over the root element
 * before the base validation.
 */
package com.valtano.transform.rep.delimited;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.NodeLocationCache;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.RepNode;
import com.valtano.util.ByteLocatorImpl;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.List;

/**
 * This is the model node for the plain text representation of data.
 * 
 */
public class DelimitedRepNode extends RepNode
{
    private static final Log         _log                                    = LoggerSupport
                                                                                     .makeLogger();

    /**
     * DelimitedElemNode treats an element namespace equal to this URI as no namespace and stores
     * null instead.
     */
    public static final String       REP_NAMESPACE_DELIMITED                 = "urn:valtano:rep:flat";

    /**
     * Explicit new line to use
     */
    public final static String       NEWLINE                                 = "newLine";

    public static final String       NEWLINETYPE                             = "newLineType";

    // New line variations
    public static final int          NL_PLATFORM                             = 0;

    /**
     * The NL_* codes are the values passed to setNewLineType; the importer chooses NL_WINDOWS or
     * NL_UNIX from the line endings it finds in the input.
     */
    public static final int          NL_SPECIFIED                            = 1;

    public static final int          NL_WINDOWS                              = 2;

    public static final int          NL_UNIX                                 = 3;

    public static final int          NL_MAC                                  = 4;

    /**
     * Display names for the NL_* codes, taken from the Messages bundle and listed in the same
     * order as the codes.
     */
    public static final String       NL_NPLATFORM                            = Messages.DelimitedRepNode_NlCurrentPlatform;

    public static final String       NL_NSPECIFIED                           = Messages.DelimitedRepNode_NlSpecified;

    public static final String       NL_NWINDOWS                             = Messages.DelimitedRepNode_NlWindows;

    public static final String       NL_NUNIX                                = Messages.DelimitedRepNode_NlUnix;

    public static final String       NL_NMAC                                 = Messages.DelimitedRepNode_NlMacintosh;

    public static final String       DELIMITER                               = "delimiter";

    public static final String       DEFAULT_DELIMITER                       = ",";

    public static final String       NUMROWSSKIP                             = "numRowsSkip";

    public static final String       PHYSICALENCODING                        = "physicalEncoding";

    public static final String       NUMBERENCODING                          = "numberEncoding";

    public static final String       BINARYENCODEDECIMALS                    = "binaryEncodeDecimals";

    public static final String       PADCHAR                                 = "padChar";

    public static final String       POSITIONAL                              = "positional";

    // File can be truncated at end
    public static final String       TRUNCATABLE                             = "truncatable";

    public static final String       PADOCCURS                               = "padOccurs";

    public static final String       IGNOREAMBIGUOUSINITTERMS                = "ignoreAmbiguousInitTerms";

    public static final String       OUTPUTASDELIMITED                       = "outputAsDelimited";

    public static final String       OUTPUTDELIMITEDHEADER                   = "outputDelimitedHeader";

    // Physical encodings
    public static final int          PE_CHARACTER                            = 0;

    /**
     * The PE_* codes are the values isOutputBinary switches on; only PE_BINARY counts as binary
     * output.
     */
    public static final int          PE_BINARY                               = 1;

    public static final int          PE_CHARACTER_HEX                        = 2;

    public static final int          PE_CHARACTER_BASE64                     = 3;

    public static final String       PE_NCHARACTER                           = Messages.DelimitedRepNode_Character;

    public static final String       PE_NBINARY                              = Messages.DelimitedRepNode_Binary;

    public static final String       PE_NCHARACTER_HEX                       = Messages.DelimitedRepNode_HexCharacter;

    public static final String       PE_NCHARACTER_BASE64                    = Messages.DelimitedRepNode_Base64Character;

    public static final String       STRUCTNAME                              = "structName";

    // Number encodings
    public static final int          NE_LITTLEENDIAN                         = 0;

    /**
     * The NE_* codes choose the byte order for numbers, and the NE_N* strings are their display
     * names.
     */
    public static final int          NE_BIGENDIAN                            = 1;

    public static final String       NE_NLITTLEENDIAN                        = Messages.DelimitedRepNode_LittleEndian;

    public static final String       NE_NBIGENDIAN                           = Messages.DelimitedRepNode_BigEndian;

    /**
     * This is the same object as the inherited _runtime, held with its concrete type so the
     * delimited-specific accessors need no cast.
     */
    protected DelimitedRepRuntimeImpl _delimitedRuntime;

    public static final int          CURRENT_VERSION                         = 2;

    public DelimitedRepNode()
    {
        // With no type node, the runtime is created with a null type.
        this(null);
    }

    public DelimitedRepNode(BaseTypeNode typeNodeL)
    {
        super(typeNodeL);
        // The runtime is created with the type that findType(693) returns, or with null when there
        // is no type node. _runtime and _delimitedRuntime then refer to the same instance, so
        // settings made through either field are seen by both.
        _runtime = _delimitedRuntime = new DelimitedRepRuntimeImpl(
                typeNodeL != null ? typeNodeL.findType(693) : null);
        _runtime.setName(getName());

        // Default to padding output and trimming input
        setPadOutput(true);
        setTrimInput(true);
    }

    /**
     * This method is static so it can be asked of any rep runtime, but the cast requires a
     * DelimitedRepRuntimeImpl. The plain, hex and base64 character encodings all count as text
     * output. An unknown code is reported through Util.impossible and, if that call returns, is
     * treated as non-binary.
     */
    public static boolean isOutputBinary(RepRuntime repRuntimeL)
    {
        DelimitedRepRuntimeImpl dRepRuntimeL = (DelimitedRepRuntimeImpl) repRuntimeL;
        switch (dRepRuntimeL.getPhysicalEncoding())
        {
        case PE_CHARACTER:
        case PE_CHARACTER_HEX:
        case PE_CHARACTER_BASE64:
            return false;

        case PE_BINARY:
            return true;

        default:
            Util.impossible("Bad value for physicalEncoding: "
                    + dRepRuntimeL.getPhysicalEncoding());
            return false;
        }
    }

    /**
     * Find the first loop of this element (it may be this element or it may be the first of the child elements).
     */
    protected RuntimeElemNode findFirstLoop(RuntimeElemNode rootElemL)
    {
        // The search checks the element itself, then each direct child, and only then searches
        // each child's subtree in order. As a result, an iterating direct child is preferred over
        // a deeper element that comes earlier in the tree. The method returns null when nothing in
        // the subtree can iterate.
        if (rootElemL.canIterNotRoot())
        {
            return rootElemL;
        }

        // Children at this level
        int len = rootElemL.getChildCount();
        for (int i = 0; i < len; i++)
        {
            RuntimeElemNode childElemL = (RuntimeElemNode) rootElemL
                    .getChildAt(i);
            if (childElemL.canIterNotRoot())
            {
                return childElemL;
            }
        }

        // Children one level down
        int len1 = rootElemL.getChildCount();
        // Example: if a root's children A and B do not iterate and only B's child does, the search
        // under A returns null and the search under B returns B's child.
        for (int j = 0; j < len1; j++)
        {
            RuntimeElemNode childElemL = (RuntimeElemNode) rootElemL
                    .getChildAt(j);
            RuntimeElemNode retval = findFirstLoop(childElemL);
            if (retval != null)
            {
                return retval;
            }
        }

        return null;
    }

    /**
     * One display row of the flattened string: its start position in the input and its length.
     * makeDisplayString records these entries and fixLocatorForDisplay reads them back.
     */
    class OffsetElement
    {
        int _offset;

        int _length;

        OffsetElement(int offsetL, int lengthL)
        {
            _offset = offsetL;
            _length = lengthL;
        }

        @Override
        public String toString()
        {
            return "Offset: " + _offset + " len: " + _length;
        }
    }

    /**
     * Generate a "flattened" string with newlines added in sensible places (attempt to determine the structure of this, hoping that it is
     * consistent and not borked.
     */
    @Override
    public String makeDisplayString(String inputStringL, List offsetListParmL)
    {
        // The string is returned unchanged if the rep is not positional, if it already contains
        // more than one rep newline, or if there is no iterating element or that element has no
        // parent.
        if (!isPositional())
        {
            // We don't deal with this yet, uses int offsets
            return inputStringL;
        }

        // If it already appears to have some newlines, leave as is
        if (StringUtils.countMatches(inputStringL, _delimitedRuntime
                .getNewLineToUse()) > 1)
        {
            return inputStringL;
        }

        // The parent of the first iterating element is taken as the row container. Its children
        // are laid out one after another from offset 0, each using computeTotalSize characters.
        RuntimeElemNode firstLoopElem = findFirstLoop(getStructNode()
                .getRootElem());
        if (firstLoopElem == null)
        {
            return inputStringL;
        }

        // Walk up a parent to get to the parent of all of the nodes on the "row"
        RuntimeElemNode parentElemL = (RuntimeElemNode) firstLoopElem
                .getParentBaseNode();
        if (parentElemL == null)
        {
            return inputStringL;
        }

        StringBuffer retBufL = new StringBuffer(inputStringL.length());

        // Rows are joined with the platform line separator, not with the rep's configured newline.
        String newline = System.getProperty("line.separator");
        int offset = 0;
        int len = parentElemL.getChildCount();
        for (int i = 0; i < len; i++)
        {
            RuntimeElemNode childElemL = (RuntimeElemNode) parentElemL
                    .getChildAt(i);
            int csize = childElemL.computeTotalSize();

            if (childElemL.canIterNotRoot())
            {
                // The iterating child is cut into rows until the input runs out. This loop exits
                // only by returning, so no child after the first iterating one is ever processed.
                for (;;)
                {
                    if ((offset + csize) >= inputStringL.length())
                    {
                        // Off end of string, just print it and break out
                        if (offset >= inputStringL.length())
                        {
                            return retBufL.toString();
                        }

                        retBufL.append(inputStringL.substring(offset,
                                inputStringL.length() - 1));
                        return retBufL.toString();
                    }
                    String subLoopL = inputStringL.substring(offset, offset + csize - 1);

                    // We only need to track the offsets from the outermost
                    // (repeating) loop
                    OffsetElement linfoL = new OffsetElement(offset, csize);
                    // The caller's list is appended to and never cleared, so it must be a mutable
                    // list, and a fresh list is needed for each call.
                    offsetListParmL.add(linfoL);

                    retBufL.append(subLoopL);
                    retBufL.append(newline);
                    offset = offset + csize + 2;
                }
            }

            // Not a loop, just use it.
            OffsetElement linfoL = new OffsetElement(offset, childElemL.getMaxSize());
            // A non-iterating child is recorded with its max size as the length, while the slice
            // and the offset advance use computeTotalSize.
            offsetListParmL.add(linfoL);

            // When this child would run past the end of the input, what remains of the input is
            // appended and the method stops. Math.min stops substring from throwing when the
            // offset is already beyond the end.
            if (offset + csize > inputStringL.length())
            {
                retBufL.append(inputStringL.substring(Math.min(offset, inputStringL.length())));
                return retBufL.toString();
            }
            retBufL.append(inputStringL.substring(offset, offset + csize));
            retBufL.append(newline);
            offset += csize;
        }

        return retBufL.toString();
    }

    /**
     * Fix the location so that it uses the row number at that the column offset. The line of the location is the row, the column relative to
     * the row offset.
     */
    @Override
    public NodeLocationCache.LocatorEntry fixLocatorForDisplay(
            NodeLocationCache.LocatorEntry locatorEntParmL,
            List offsetListParmL)
    {
        OffsetElement oe = null;
        OffsetElement prevOe = null;

        int i = 0;
        int len = offsetListParmL.size();
        for (; i < len; i++)
        {
            oe = (OffsetElement) offsetListParmL.get(i);
            if (locatorEntParmL._start.getColumnNumber() <= oe._offset)
            {
                break;
            }
            prevOe = oe;
        }

        // A start column at or before the first entry's offset leaves no earlier row, so the entry
        // is returned unchanged.
        if (prevOe == null)
        {
            // Shouldn't be
            return locatorEntParmL;
        }

        // Previous offset
        oe = prevOe;
        ByteLocatorImpl blstart = new ByteLocatorImpl(locatorEntParmL._start);
        ByteLocatorImpl blend = new ByteLocatorImpl(locatorEntParmL._end);

        // Both the start and the end are placed on the start's row and shifted by that row's
        // offset.
        blstart.setLineNumber(i);
        blstart.setColumnNumber(blstart.getColumnNumber() - oe._offset);

        blend.setLineNumber(i);
        blend.setColumnNumber(blend.getColumnNumber() - oe._offset);

        if (blstart.getColumnNumber() < 1)
        {
            blstart.setColumnNumber(1);
        }
        if (blend.getColumnNumber() < 1)
        {
            blend.setColumnNumber(1);
        }

        NodeLocationCache.LocatorEntry newEnt = new NodeLocationCache.LocatorEntry(blstart, blend);

        return newEnt;
    }

    /**
     * You can override this call to do extra validation on the struct node
     */
    @Override
    public void validate(ExecutionStatusInternal statusL, int validateFor)
    {
        _log.debug("DelimitedRep validate start");
        // The struct name is recorded before the output check, so the runtime has it in both
        // cases. The finally block runs the base validation and the end log even on the early
        // return or when building throws.
        try
        {
            // Record the struct name on the runtime
            _delimitedRuntime.setStructName(getStructNode()
                    .getIdentifyingPath());

            // Nothing to build when validating for output
            if (validateFor == 2)
            {
                _log
                        .debug("DelimitedRep - skipping because validation for output");
                return;
            }

            // The builder works on the shared runtime and reports its problems into statusL.
            DelimitedElemBuilder builderL = new DelimitedElemBuilder(
                    _delimitedRuntime, statusL, getStructNode().getRootElem());
            builderL.build(false);
        }
        finally
        {
            super.validate(statusL, validateFor);
            _log.debug("DelimitedRep validate end");
        }
    }

    public String getNewLine()
    {
        return _delimitedRuntime.getNewLine();
    }

    public void setNewLine(String newLineL)
    {
        _delimitedRuntime.setNewLine(newLineL);
    }

    public int getNewLineType()
    {
        return _delimitedRuntime.getNewLineType();
    }

    public void setNewLineType(int newLineTypeL)
    {
        _delimitedRuntime.setNewLineType(newLineTypeL);
    }

    /**
     * Get the delimiter we are going to use taking into account new lines
     */
    public String getDelimiterToUse()
    {
        return _delimitedRuntime.getDelimiterToUse();
    }

    /**
     * Get the actual delimiter.
     */

    public String getDelimiter()
    {
        return _delimitedRuntime.getDelimiter();
    }

    /**
     * Set the default delimiter.
     */

    public void setDelimiter(String delim)
    {
        _delimitedRuntime.setDelimiter(delim);
    }

    public int getNumRowsSkip()
    {
        return _delimitedRuntime.getNumRowsSkip();
    }

    public void setNumRowsSkip(int val)
    {
        _delimitedRuntime.setNumRowsSkip(val);
    }

    public int getNumberEncoding()
    {
        return _delimitedRuntime.getNumberEncoding();
    }

    public void setNumberEncoding(int integerRepL)
    {
        _delimitedRuntime.setNumberEncoding(integerRepL);
    }

    public int getPhysicalEncoding()
    {
        return _delimitedRuntime.getPhysicalEncoding();
    }

    public void setPhysicalEncoding(int physEncParmL)
    {
        _delimitedRuntime.setPhysicalEncoding(physEncParmL);
    }

    public String getPadChar()
    {
        return _delimitedRuntime.getPadChar();
    }

    public void setPadChar(String padChar)
    {
        _delimitedRuntime.setPadChar(padChar);
    }

    public boolean isPositional()
    {
        return _delimitedRuntime.isPositional();
    }

    public void setPositional(boolean posionalL)
    {
        _delimitedRuntime.setPositional(posionalL);
    }

    public boolean isTruncatable()
    {
        return _delimitedRuntime.isTruncatable();
    }

    public void setTruncatable(boolean truncatableL)
    {
        _delimitedRuntime.setTruncatable(truncatableL);
    }

    public boolean isPadOccurs()
    {
        return _delimitedRuntime.isPadOccurs();
    }

    public void setPadOccurs(boolean padOccursL)
    {
        _delimitedRuntime.setPadOccurs(padOccursL);
    }

    public void setIgnoreAmbiguousInitTerms(boolean ignoreAmbiguousInitTermsL)
    {
        _delimitedRuntime.setIgnoreAmbiguousInitTerms(ignoreAmbiguousInitTermsL);
    }

    public boolean isIgnoreAmbiguousInitTerms()
    {
        return _delimitedRuntime.isIgnoreAmbiguousInitTerms();
    }

    /**
     * Turn this on to record the stop lists
     */
    public void setRecordStopLists(boolean recordL)
    {
        _delimitedRuntime.setRecordStopLists(recordL);
    }

    public boolean isOutputAsDelimited()
    {
        return _delimitedRuntime.isOutputAsDelimited();
    }

    public void setOutputAsDelimited(boolean output)
    {
        _delimitedRuntime.setOutputAsDelimited(output);
    }

    public boolean isOutputDelimitedHeader()
    {
        return _delimitedRuntime.isOutputDelimitedHeader();
    }

    public void setOutputDelimitedHeader(boolean output)
    {
        _delimitedRuntime.setOutputDelimitedHeader(output);
    }

    public boolean isBinaryEncodeDecimals()
    {
        return _delimitedRuntime.isBinaryEncodeDecimals();
    }

    public void setBinaryEncodeDecimals(boolean binaryEncodeDecimalsParmL)
    {
        _delimitedRuntime
                .setBinaryEncodeDecimals(binaryEncodeDecimalsParmL);
    }

    @Override
    public void doImportProperties(ImportExportContext contextL)
            throws IOException
    {
        super.doImportProperties(contextL);

        // An imported rep that still has the generic name Delimited is renamed after the
        // REP_DELIMITED type from the runtime; any other name is kept.
        if ("Delimited".equals(_name))
        {
            // Get the one from the repository
            _name = getRuntime().getType(NodeTypeNumbers.REP_DELIMITED).getName();
        }
    }
}
