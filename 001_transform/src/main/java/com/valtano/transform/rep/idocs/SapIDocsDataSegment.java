/*
 * Writes an IDoc data record. reset stores the segment's native name and its SEGNUM, PSGNUM and
 * HLEVEL values. write copies those values, together with the client and the document number, into
 * any of these header fields that are still blank, and then the base class writes the record. The
 * native name comes from one of two places: from an element definition, through the initiator of
 * its leading SEGNAM child, or from the first 30 characters of a buffer that has been read.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.Writer;

/**
 * External segment that represents a data segment in a SAP IDoc.
 */

public class SapIDocsDataSegment extends SapIDocsSegment
{
  public final static String SEGNAM_NAME = "SEGNAM";

  public final static String MANDT_NAME = "MANDT";

  public final static String DOCNUM_NAME = "DOCNUM";

  public final static String SEGNUM_NAME = "SEGNUM";

  public final static String PSGNUM_NAME = "PSGNUM";

  public final static String HLEVEL_NAME = "HLEVEL";

  // We maintain these for convenience.
  private String _nativeName;

  private int _segnum;

  private int _psgnum;

  private int _hlevel;

  public SapIDocsDataSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment)
  {
    super(idoc, environment);
  }

  public void reset(String segElemName, String segNativeName, int docnum, int segnum,
                    int psgnum, int hlevel)
  {
    // The element name goes to the inherited reset, while the native name is kept separately for
    // SEGNAM and getNativeName.
    super.reset(segElemName, docnum);

    _nativeName = segNativeName;
    _segnum = segnum;
    _psgnum = psgnum;
    _hlevel = hlevel;
  }

  @Override
  public void write(Writer writer)
    throws IOException
  {
    // Note that we CHECK blanks since they might have been set by the user.
    if (StringUtils.isBlank(getCHAR(SEGNAM_NAME)))
    {
      // These are fallbacks only; a value the user set beforehand is written unchanged.
      setValue(SEGNAM_NAME, getNativeName());
    }

    if (StringUtils.isBlank(getCHAR(MANDT_NAME)))
    {
      setValue(MANDT_NAME, getEnvironment().getSapClient());
    }

    if (StringUtils.isBlank(getCHAR(DOCNUM_NAME)))
    {
      setValue(DOCNUM_NAME, getDocnum());
    }

    if (StringUtils.isBlank(getCHAR(SEGNUM_NAME)))
    {
      setValue(SEGNUM_NAME, getSegnum());
    }

    if (StringUtils.isBlank(getCHAR(PSGNUM_NAME)))
    {
      setValue(PSGNUM_NAME, getPsgnum());
    }

    if (StringUtils.isBlank(getCHAR(HLEVEL_NAME)))
    {
      setValue(HLEVEL_NAME, getHlevel());
    }

    super.write(writer);
  }

  /**
   * Each structural precondition is checked in turn and reported through Util.impossible. For a
   * valid element, an initiator of "  NAME  " yields "NAME".
   */
  @Override
  public String getNativeName(RuntimeElemNode elemNode)
  {
    // First child must be the SEGNAM.
    //
    // Its DelimInitiator holds the native segment name. It may have
    // spaces that need to be removed.
    if (elemNode.getChildCount() == 0)
    {
      Util.impossible("Element " + elemNode
        + " was expected to be an IDoc segment but it has no children");
    }

    if (!SEGNAM_NAME.equals(elemNode.getChildAt(0).getName()))
    {
      Util.impossible("Element "
        + elemNode
        + " was expected to be an IDoc segment but its first child is not SEGNAM");
    }
    RuntimeElemNode segnam = (RuntimeElemNode)elemNode.getChildAt(0);
    if (StringUtils.isBlank(segnam.getDelimInitiator()))
    {
      Util.impossible("Element "
        + elemNode
        + " has a SEGNAM child but it does not have an initiator");
    }
    return segnam.getDelimInitiator().trim();
  }

  @Override
  public void setNativeNameFromBuffer()
  {
    // Assumes the buffer holds at least 30 characters. The name field is blank-padded, so trim
    // turns a short name padded out to 30 back into the bare name.
    _nativeName = new String(getBuffer(), 0, 30).trim();
  }

  @Override
  public String getNativeName()
  {
    return _nativeName;
  }

  public int getSegnum()
  {
    return _segnum;
  }

  public int getPsgnum()
  {
    return _psgnum;
  }

  public int getHlevel()
  {
    return _hlevel;
  }
}
