/*
 * Fills in the fixed control record of an IDoc before it is written. Each header field still blank
 * gets a default from the IDoc (IDOCTYP, CIMTYP, MESTYP), from the environment (client, release,
 * sender and receiver port, type and partner) or from the clock, while values already set are
 * kept. The native name is always the control table name, so it is never read from a buffer or an
 * element. reset passes that table name and a document number to the inherited reset before the
 * segment is filled again.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.runtime.RuntimeElemNode;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Specialized segment that represents the EDI_DC40 segment The same segment
 * representation object is used over and over as segments are written to the
 * receiver.
 */

public class SapIDocsControlSegment extends SapIDocsSegment
{
  public final static String TABNAM_VALUE = "EDI_DC40";

  public final static int CONTROL_SEGMENT_LEN = 524;

  public final static String DIRECT_VALUE = "2";

  public final static String TABNAM_NAME = "TABNAM";

  public final static String MANDT_NAME = "MANDT";

  public final static String DOCNUM_NAME = "DOCNUM";

  public final static String DOCREL_NAME = "DOCREL";

  public final static String DIRECT_NAME = "DIRECT";

  public final static String IDOCTYP_NAME = "IDOCTYP";

  public final static String CIMTYP_NAME = "CIMTYP";

  public final static String MESTYP_NAME = "MESTYP";

  public final static String SNDPOR_NAME = "SNDPOR";

  public final static String SNDPRT_NAME = "SNDPRT";

  public final static String SNDPRN_NAME = "SNDPRN";

  public final static String RCVPOR_NAME = "RCVPOR";

  public final static String RCVPRT_NAME = "RCVPRT";

  public final static String RCVPRN_NAME = "RCVPRN";

  public final static String CREDAT_NAME = "CREDAT";

  public final static String CRETIM_NAME = "CRETIM";

  /**
   * SimpleDateFormat keeps mutable state, so these per-instance formatters suit one thread at a
   * time. The date is rendered as eight digits, year then month then day, and the time as six
   * digits on a 24-hour clock.
   */
  DateFormat _dateformat = new SimpleDateFormat("yyyyMMdd");

  DateFormat _timeformat = new SimpleDateFormat("HHmmss");

  public SapIDocsControlSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment)
  {
    super(idoc, environment);
  }

  /**
   * Resets with -1 as the document number, through the inherited two-argument reset.
   */
  public void reset()
  {
    reset(TABNAM_VALUE, -1);
  }

  public void reset(int docnum)
  {
    super.reset(TABNAM_VALUE, docnum);
  }

  @Override
  public void write(Writer writer)
    throws IOException
  {
    // One instant feeds both CREDAT and CRETIM, so a write that crosses midnight cannot pair one
    // day's date with the next day's time.
    Date today = Calendar.getInstance().getTime();

    // Note that we CHECK blanks since they might have been set by the user
    if (StringUtils.isBlank(getCHAR(TABNAM_NAME)))
    {
      setValue(TABNAM_NAME, TABNAM_VALUE);
    }

    if (StringUtils.isBlank(getCHAR(MANDT_NAME)))
    {
      setValue(MANDT_NAME, getEnvironment().getSapClient());
    }

    if (StringUtils.isBlank(getCHAR(DOCNUM_NAME)))
    {
      setValue(DOCNUM_NAME, getDocnum());
    }

    if (StringUtils.isBlank(getCHAR(DOCREL_NAME)))
    {
      setValue(DOCREL_NAME, getEnvironment().getSapRelease());
    }

    if (StringUtils.isBlank(getCHAR(DIRECT_NAME)))
    {
      setValue(DIRECT_NAME, DIRECT_VALUE);
    }

    if (StringUtils.isBlank(getCHAR(IDOCTYP_NAME)))
    {
      setValue(IDOCTYP_NAME, getIDoc().getIdoctyp());
    }

    if (StringUtils.isBlank(getCHAR(CIMTYP_NAME)))
    {
      setValue(CIMTYP_NAME, getIDoc().getCimtyp());
    }

    if (StringUtils.isBlank(getCHAR(MESTYP_NAME)))
    {
      setValue(MESTYP_NAME, getIDoc().getMestyp());
    }

    if (StringUtils.isBlank(getCHAR(SNDPOR_NAME)))
    {
      setValue(SNDPOR_NAME, getEnvironment().getSapSndpor());
    }

    if (StringUtils.isBlank(getCHAR(SNDPRT_NAME)))
    {
      setValue(SNDPRT_NAME, getEnvironment().getSapSndprt());
    }

    if (StringUtils.isBlank(getCHAR(SNDPRN_NAME)))
    {
      setValue(SNDPRN_NAME, getEnvironment().getSapSndprn());
    }

    if (StringUtils.isBlank(getCHAR(RCVPOR_NAME)))
    {
      setValue(RCVPOR_NAME, getEnvironment().getSapRcvpor());
    }

    if (StringUtils.isBlank(getCHAR(RCVPRT_NAME)))
    {
      setValue(RCVPRT_NAME, getEnvironment().getSapRcvprt());
    }

    if (StringUtils.isBlank(getCHAR(RCVPRN_NAME)))
    {
      setValue(RCVPRN_NAME, getEnvironment().getSapRcvprn());
    }

    // CREDAT and CRETIM have two fallbacks: a non-blank environment value wins, and otherwise the
    // current date or time is formatted.
    if (StringUtils.isBlank(getCHAR(CREDAT_NAME)))
    {
      if (StringUtils.isBlank(getEnvironment().getSapCredat()))
      {
        setValue(CREDAT_NAME, _dateformat.format(today));
      }
      else
      {
        setValue(CREDAT_NAME, getEnvironment().getSapCredat());
      }
    }

    if (StringUtils.isBlank(getCHAR(CRETIM_NAME)))
    {
      if (StringUtils.isBlank(getEnvironment().getSapCretim()))
      {
        setValue(CRETIM_NAME, _timeformat.format(today));
      }
      else
      {
        setValue(CRETIM_NAME, getEnvironment().getSapCretim());
      }
    }

    // Sets the highest position to the full 524-character control length, whichever fields were
    // filled, before the base class writes.
    setHighestPos(CONTROL_SEGMENT_LEN);

    super.write(writer);
  }

  /**
   * The name never changes, so there is nothing to read back from a buffer.
   */
  @Override
  public void setNativeNameFromBuffer()
  {
    // Do nothing
  }

  /**
   * Ignores the element and always answers the control table name.
   */
  @Override
  public String getNativeName(RuntimeElemNode elemNode)
  {
    return TABNAM_VALUE;
  }

  @Override
  public String getNativeName()
  {
    return TABNAM_VALUE;
  }
}
