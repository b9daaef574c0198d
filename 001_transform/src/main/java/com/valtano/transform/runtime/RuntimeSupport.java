package com.valtano.transform.runtime;

import com.valtano.base.Environment;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.DataFormatConverterBinary;
import com.valtano.transform.DataFormatConverterDate;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IStatus;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapRuntime;

/**
 * Runtime support functions. The function names are in the code so when a new
 * function is added, a global search can be done.
 * 
 */
public class RuntimeSupport
{
    private static final Log      _log               = LoggerSupport.makeLogger();

    protected static final String BOOL_TRUE          = "true";
    protected static final String BOOL_FALSE         = "false";
    protected static final String BOOL_TRUE_NUM      = "1";
    protected static final String BOOL_FALSE_NUM     = "0";

    private RuntimeSupport()
    {
    }

    /**
     * @param input
     *            the incoming value to check
     * @return true if value is null or empty
     */
    protected static boolean isEmptyOrNull( String input )
    {
        // Besides null and "", two marker strings also count as empty, so every caller treats them
        // as no value.
        if (input == null || input.equals( "" ) || input.equals( "_osdt987Null" )
            || input.equals( "_789odtMissing" ))
        {
            return true;
        }
        return false;
    }

    /**
     * @param input
     *            the incoming value to check
     * @return true if value is null or empty after trimming
     */
    protected static boolean isEmptyOrNullTrim( String input )
    {
        if (input == null)
            return true;

        // Trims first, so a value made of only whitespace also counts as empty.
        return isEmptyOrNull( input.trim() );
    }

    /**
     * Replaces the "null" string entries of the validation items with real
     * nulls
     */
    protected static List fixValidationItems( List valItems )
    {
        List fixedReports = new ArrayList();

        int size = valItems.size();
        for (int i = 0; i < size; i++)
        {
            // Calls equals on each item, so a null entry in the list would throw; only the literal
            // string "null" is turned into a real null.
            if (valItems.get( i ).equals( "null" ))
            {
                fixedReports.add( null );
            }
            else
            {
                fixedReports.add( valItems.get( i ) );
            }
        }

        return fixedReports;
    }

    /**
     * Add the validation elements to the execution status, starting with the
     * last one; each following element is attached to the status item of the
     * one before it.
     */
    protected static void addValidationElems( MapExecutionContextInternal ec,
                                              List<ValidationElem> valElems )
    {
        StatusItemInternal parentStatusItem = null;
        // Walks backwards so each element is attached to the status item built for the element
        // that follows it in the list.
        for (int i = valElems.size() - 1; i >= 0; i--)
        {
            ValidationElem ve = valElems.get( i );
            parentStatusItem = ve.addSingleReport( ec, parentStatusItem );
        }
    }

    protected static final DateTimeFormatter _dateFormat                = DateTimeFormat.forPattern( "CCYY-MM-dd" )
                                                                            .withOffsetParsed();
    protected static final DateTimeFormatter _dateFormat_CCYY_MM        = DateTimeFormat.forPattern( "CCYY-MM" )
                                                                            .withOffsetParsed();
    protected static final DateTimeFormatter _dateFormat_CCYY           = DateTimeFormat.forPattern( "CCYY" )
                                                                            .withOffsetParsed();

    public final static String               CAST_FAILURE               = "castFailure";
    public final static String               VALIDATION_REPORT          = "validationReport";
    public final static String               IS_VALID                   = "isValid";
    public final static String               VALIDATE_VALUE             = "validateValue";
    public final static String               TRIM_STRING                = "trimString";
    public final static String               INDEX_OF                   = "indexOf";
    public final static String               FIXUP_OUTPUT_STRING        = "fixupOutputString";
    public final static String               FIXUP_INPUT_IMPLIED_DECIMAL              = "fixupInputImpliedDecimal";
    public final static String               FIXUP_OUTPUT_IMPLIED_DECIMAL             = "fixupOutputImpliedDecimal";
    public final static String               FIXUP_OUTPUT_FLOAT         = "fixupOutputFloat";
    public final static String               FORMAT_NUMBER              = "formatNumber";
    public final static String               FORMAT_NUMBER_LONG         = "formatNumberLong";
    public final static String               VALIDATE_LENGTH            = "validateLength";
    public final static String               PARSE_DATE_TIME            = "parseDateTime";
    public final static String               EXTRACT_FROM_DATE_TIME     = "extractFromDateTime";
    public final static String               ADD_TO_DATE_TIME           = "addToDateTime";
    public final static String               CONVERT_DATA_DATE          = "convertDataDate";
    public final static boolean              INPUT                      = true;
    public final static String               CONVERT_DATA_FROM_BINARY   = "convertDataFromBinary";
    public final static String               CONVERT_DATA_TO_BINARY     = "convertDataToBinary";
    public final static String               CONVERT_DATETIME_TO_DATE   = "convertDateTimeToDate";
    public final static String               GET_CURRENT_DATE_TIME      = "getCurrentDateTime";
    public final static String               NULL_FUNCTION              = "nullFunction";
    public final static String               NULL_FUNCTION2             = "nullFunction2";
    public final static String               ABSORB                     = "absorb";
    public final static String               GET_BYTES_URL              = "getBytesUrl";
    public final static String               PUT_BYTES_URL              = "putBytesUrl";
    public final static String               EXECUTE_MAP                = "executeMap";
    public final static String               GET_EXEC_PROPERTY          = "getExecProperty";
    public final static String               REPLACE_EXEC_PROPERTIES    = "replaceExecProperties";
    public final static String               GET_VARIABLE               = "getVariable";
    public final static String               SET_VARIABLE               = "setVariable";
    public final static String               SAVE_OUTPUT_VALUE          = "saveOutputValue";
    public final static String               GET_SAVED_OUTPUT_VALUE     = "getSavedOutputValue";
    public final static String               RESET_ITER_SAVED           = "resetIterSaved";
    public final static String               SAVE_ITER_VALUE            = "saveIterValue";
    public final static String               GET_SAVED_ITER_VALUE       = "getSavedIterValue";
    public final static String               GET_FILE_SEQUENCE_NUMBER   = "getFileSequenceNumber";

    /**
     * 
     * @param valItems
     *            The list of node elements that were used in this validation
     *            (used to make the ValidationElem)
     * @param value
     *            the string value that was found
     */
    public static Object castFailure( List valItems, int expectedType, String value )
    {
        // Convert these to an ISO date time
        // <date ISO : yyyy-mm-dd> ::= <year> '-' <month> '-' <day>
        if (expectedType == Types.DATE_TIME && value.length() == 10)
        {
            try
            {
                _dateFormat.parseDateTime( value );
            }
            catch (Exception e)
            {
                return validationReportValue( valItems, value );
            }
            return value + "T00:00:00";
        }

        // <date year : yyyy>
        if (expectedType == Types.DATE && value.length() == 4)
        {
            try
            {
                _dateFormat_CCYY.parseDateTime( value );
            }
            catch (Exception e)
            {
                return validationReportValue( valItems, value );
            }
            return value + "-01-01";
        }

        // <date year : yyyy-mm>
        if (expectedType == Types.DATE && value.length() == 7)
        {
            try
            {
                _dateFormat_CCYY_MM.parseDateTime( value );
            }
            catch (Exception e)
            {
                return validationReportValue( valItems, value );
            }
            return value + "-01";
        }

        if (Types.isCategory( Types.CAT_NUMBER, expectedType ))
        {
            // <boolean ::= ('true' | 'false' | '1' | '0')
            // Change boolean strings it to a 1 or 0
            if (value.equalsIgnoreCase( BOOL_TRUE ))
            {
                return BOOL_TRUE_NUM;
            }

            if (value.equalsIgnoreCase( BOOL_FALSE ))
            {
                return BOOL_FALSE_NUM;
            }

            // For type 22 a blank value becomes "0", and a decimal comma becomes a point, e.g.
            // "3,5" becomes "3.5".
            if (expectedType == Types.DECIMAL)
            {
                if (StringUtils.isBlank( value ))
                {
                    return "0";
                }
                // Allow comma instead of period for decimal
                if (value.contains( "," ))
                {
                    return value.replace( ',', '.' );
                }
            }
        }

        // Return the subelements of the validation report
        return validationReportValue( valItems, value );
    }

    /**
     * Record the validation report without a value
     */
    public static Object validationReport( List valItems )
    {
        return validationReportValue( valItems, null );
    }

    /**
     * Record the validation report
     * 
     * @param valItems
     *            the nodes that represent the data
     * @param value
     *            the value (if a real value passed to validationReport as
     *            opposed to a cast failure)
     * @return always returns null
     */
    protected static Object validationReportValue( List valItems, String value )
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

        valItems = fixValidationItems( valItems );

        // Now make the linked list of ValidationElems so we can give
        // the status item a list of nodes to describe
        List<ValidationElem> validationElems = new ArrayList<ValidationElem>();
        int nextIndex = 0;
        boolean firstTime = true;
        // Runs at least once even for an empty list; each element consumes items up to its
        // _nextIndex, and the loop stops once the list is used up.
        do
        {
            ValidationElem ve = new ValidationElem( valItems, nextIndex );
            
            // The first element is not put in the validation map; only the elements after it are
            // recorded as failures that isValid can find.
            if (firstTime)
            {
                // The value is described on the first element only
                if (value != null)
                {
                    ve.addDescription( ec.getRuntime(), DescriptionItemInternal.REASON_VALUE, null, value );
                }
                firstTime = false;
            }
            else
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug( "validationReport: recording: " + ve );
                }

                // Add to the list of all validation failures
                ec.getValidationElemMap().put( ve, ve );
            }

            validationElems.add( ve );
            nextIndex = ve._nextIndex;
        } while (nextIndex < valItems.size());

        addValidationElems( ec, validationElems );

        return null;
    }

    /**
     * Record the validation report using the given element as the first
     * element
     */
    public static void validationReportSubstituteFirst( ValidationElem ve, List valItems )
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

        valItems = fixValidationItems( valItems );

        // Now make the linked list of ValidationElems so we can give
        // the status item a list of nodes to describe
        List<ValidationElem> validationElems = new ArrayList<ValidationElem>();
        int nextIndex = 0;
        boolean firstTime = true;
        do
        {
            // The given element stands in for the first one; the ValidationElem built on the first
            // pass is used only to be built and is then dropped.
            if (!firstTime)
            {
                ve = new ValidationElem( valItems, nextIndex );

                // Add to the list of all validation failures
                ec.getValidationElemMap().put( ve, ve );
            }
            else
            {
                new ValidationElem( valItems, nextIndex );
                firstTime = false;
            }

            validationElems.add( ve );
            // The index is advanced from the element now in the list, so on the first pass it
            // comes from the given element.
            nextIndex = ve._nextIndex;
        } while (nextIndex < valItems.size());

        addValidationElems( ec, validationElems );
    }

    /**
     * Check if the value is valid
     * 
     * @param validLineColumnNumber
     * @param mapElemString
     * @return false if a validation failure was recorded for the element
     */
    public static boolean isValid( List validLineColumnNumber, String mapElemString )
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

        boolean result = true;
        ValidationElem ve = new ValidationElem( validLineColumnNumber, mapElemString );
        // Looks the element up by equality, so it must match one that validationReportValue or
        // validationReportSubstituteFirst recorded earlier.
        if (ec.getValidationElemMap().get( ve ) != null)
        {
            result = false;
        }

        if (_log.isDebugEnabled())
        {
            _log.debug( "isValid: checking: " + ve + " result: " + result );
        }

        return result;
    }

    /**
     * Check if the value is actually in the validation set spec
     */
    public static String validateValue( String value, List valItems, int valueMapInd )
    {
        // Blank or null is ok
        if (value == null)
        {
            return value;
        }

        value = value.trim();
        if (value.length() == 0)
        {
            return value;
        }

        MapRuntimeImpl currentRuntime = MapRuntimeImpl.getCurrentMapRuntime();
        // The remembered node at this index is cast to a Set of allowed values; values are
        // compared after trimming.
        Set valueSet = (Set)currentRuntime.getRememberedNode( 0, valueMapInd );

        if (valueSet.contains( value ))
        {
            return value;
        }

        // Make the ValidationElem the way the cast failure would do it

        ValidationElem ve = new ValidationElem( valItems, 0 );
        ve.addDescription( currentRuntime.getRuntime(), DescriptionItemInternal.REASON_VALUE, null, value );

        // Severity and code are set before the element is handed on, so the recorded failure
        // carries them.
        ve._severity = IStatus.ERROR;
        ve._code = 505;

        // And slip it in there

        validationReportSubstituteFirst( ve, valItems );

        return value;
    }

    /**
     * Trims the value, null is returned unchanged
     */
    public static String trimString( String value )
    {
        if (value != null)
            return value.trim();
            
        return value;
    }

    /**
     * XPath starts with 1 (not 0)
     * 
     * @param string
     * @param compareString
     * @return the 1-based index, or -1 if not found
     */
    public static int indexOf( String string, String compareString )
    {
        if (string == null || compareString == null)
            return -1;

        int retValue = string.indexOf( compareString );
        if (retValue == -1)
        {
            return -1;
        }

        return retValue + 1;
    }

    /**
     * Post process a string value for output, pads it with spaces if necessary
     * to meet the min size.
     * 
     * @param occurMinTimes
     *            if <= 0 then this element is discretionary, if value is
     *            missing, return null
     * @param minSize
     *            the minimum size of the result
     * @param input
     *            the incoming string
     * @return result string
     */
    public static String fixupOutputString( int occurMinTimes, int minSize, String input )
    {
        if (isEmptyOrNull( input ))
        {
            if (occurMinTimes <= 0)
            {
                return null;
            }

            // A required but empty value becomes all spaces of the minimum size.
            return Util.indent( minSize );
        }

        int len = input.length();

        if (len < minSize)
        {
            // Pads on the right only, e.g. "ab" with minSize 5 becomes "ab" followed by three
            // spaces.
            return input + Util.indent( minSize - len );
        }

        // Don't truncate if too long
        return input;
    }

    public static BigDecimal fixupInputImpliedDecimal( int numDecimalPositions, String input )
        throws ParseException
    {
        if (isEmptyOrNullTrim( input ))
        {
            return null;
        }

        BigDecimal big = new BigDecimal( input );

        // A value already carrying exactly the expected number of decimals is taken as written and
        // not shifted.
        if (big.scale() == numDecimalPositions)
        {
            return big;
        }
        else
        {
            // Divides by 10 to the number of positions, e.g. input "12345" with 2 positions
            // gives 123.45; input "1.5" with 2 positions gives 0.015.
            return big.scaleByPowerOfTen( -numDecimalPositions );
        }
    }

    public static String fixupOutputImpliedDecimal( int occurMinTimes, String mask,
                                                   int numDecimalPositions, String input )
        throws ParseException
    {
        if (isEmptyOrNullTrim( input ))
        {
            return formatNumber( occurMinTimes, mask, input );
        }

        if (numDecimalPositions > 0)
        {
            // If there is a decimal place the value must be SHIFTED
            // by the scale (numDecimalPositions)

            BigDecimal big = new BigDecimal( input );
            // Output shifts the other way, e.g. 123.45 with 2 positions becomes 12345 before
            // masking.
            big = big.scaleByPowerOfTen( numDecimalPositions );

            if (!mask.equals( "" ))
            {
                return formatNumberBig( mask, big );
            }

            return big.toPlainString();
        }
        else
        {
            // No decimal shifting need
            if (!mask.equals( "" ))
            {
                return fpPad( occurMinTimes, mask, input );
            }
            else
            {
                // No mask, just use the incoming number
                return input;
            }
        }
    }

    public static String fixupOutputFloat( int occurMinTimes, String mask, String input )
        throws ParseException
    {
        if (isEmptyOrNullTrim( input ))
        {
            if (occurMinTimes <= 0 || mask.equals( "" ))
            {
                return null;
            }

            // A required element with a mask gets 0 formatted through the mask instead of an empty
            // value.
            input = "0";
        }

        // Get rid of a trailing .0 if present
        if (input.endsWith( ".0" ))
        {
            input = input.substring( 0, input.length() - 2 );
        }

        if (!mask.equals( "" ))
        {
            return fpPad( occurMinTimes, mask, input );
        }

        return input;
    }

    /**
     * Apply the mask to the integer part of the number only. The sign is
     * removed before and added back afterwards, and anything from the decimal
     * point (or, without one, from an E) on is appended unchanged.
     */
    protected static String fpPad( int occurMinTimes, String mask, String input )
        throws ParseException
    {
        String padNum = input;
        String endString = "";

        if (input.startsWith( "-" ))
        {
            padNum = input.substring( 1 );
        }

        // A leading minus is dropped first so the mask pads only the digits, e.g. "-12.5" with
        // mask "0000" gives "-0012.5".
        int endPad = padNum.indexOf( '.' );
        if (endPad < 0)
        {
            // No decimal point, look for an E
            endPad = padNum.indexOf( 'E' );
        }

        if (endPad >= 0)
        {
            endString = padNum.substring( endPad );
            padNum = padNum.substring( 0, endPad );
        }

        String mantissa = formatNumber( occurMinTimes, mask, padNum );
        if (input.startsWith( "-" ))
        {
            return "-" + mantissa + endString;
        }
        return mantissa + endString;

    }

    /**
     * 
     * @param occurMinTimes
     * @param mask
     * @param number
     * @return the formatted number, or null if empty and discretionary or
     *         without mask
     * @throws ParseException
     */
    public static String formatNumber( int occurMinTimes, String mask, String number )
        throws ParseException
    {
        if (isEmptyOrNullTrim( number ))
        {
            if (occurMinTimes <= 0 || mask.equals( "" ))
            {
                return null;
            }

            // A required empty number is formatted as 0 through the mask; with an empty mask null
            // is returned instead.
            return formatNumberLong( mask, 0 );
        }

        return formatNumberBig( mask, new BigDecimal( number ) );
    }

    public static String formatNumberLong( String mask, long number ) throws ParseException
    {
        NumberFormat format = new DecimalFormat( mask );
        return format.format( number );
    }

    public static String formatNumberBig( String mask, BigDecimal number ) throws ParseException
    {
        NumberFormat format = new DecimalFormat( mask );
        return format.format( number );
    }

    /**
     * @param code
     * @param value
     */
    protected static void addSizeError( List valItems, int code, String value )
    {
        MapRuntimeImpl currentRuntime = MapRuntimeImpl.getCurrentMapRuntime();

        ValidationElem ve = new ValidationElem( valItems, 0 );
        ve.addDescription( currentRuntime.getRuntime(), DescriptionItemInternal.REASON_VALUE, null,
                           Util.escapeForPrint( value ) );

        ve._code = code;
        // And slip it in there
        validationReportSubstituteFirst( ve, valItems );
    }

    /**
     * Check the length of a string-like value
     * 
     * @param optional
     *            if true, then this is an optional field and length errors only
     *            apply if there is some value
     * @param minSize
     *            -1 if no min
     * @param maxSize
     *            -1 if no max
     * @param valItems
     *            used if an error occurs
     * @param value
     *            the value to be checked (a string)
     */
    public static String validateLength( boolean optional, int minSize, int maxSize, List valItems,
                                         String value )
    {
        int len;
        // The marker strings counted as empty give a length of 0, not their own text length.
        if (isEmptyOrNull( value ))
        {
            len = 0;
        }
        else
        {
            len = value.length();
        }

        // For minSize we skip checking
        // the length if this is an optional element and is empty.
        if (minSize != -1)
        {
            // An empty optional element skips the minimum check; the maximum check below applies
            // either way.
            if ((optional && len > 0) || !optional)
            {
                if (len < minSize)
                {
                    addSizeError( valItems, 501, value );
                }
            }
        }

        if (maxSize != -1)
        {
            if (len > maxSize)
            {
                addSizeError( valItems, 500, value );
            }
        }

        return value;
    }

    public static boolean isNeedsDateConvert( RepRuntime repNode, int dataType )
    {
        // A conversion is needed if the data type is in the string
        // category and the representation runtime doesn't provide
        // its own date converter.
        boolean needsDate = (repNode != null ? !repNode.isProvidesDateConverter() : true);

        if (Types.isCategory( Types.CAT_DATE_OR_TIME, dataType ) && needsDate)
        {
            return true;
        }

        return false;
    }

    /**
     * Parse the date following the specified pattern. Also sets the time zone
     * from the data if present.
     * 
     * @param pattern
     *            the pattern
     * @param input
     *            string from the input
     * @param mapElem
     *            used if an error occurs to identify the model element
     * @return the datetime in the ISO format without the time zone indicator,
     *         or null on failure
     */
    public static String parseDateTime( String pattern, String input, String mapElem )
    {
        DateTimeFormatter fmt = null;
        DateTime dateTime = null;
        try
        {
            fmt = DateTimeFormat.forPattern( pattern );
            // withOffsetParsed keeps the offset found in the input instead of moving the time into
            // the default zone.
            fmt = fmt.withOffsetParsed();
        }
        catch (Exception ex)
        {
            // Bad pattern
            MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
            StatusItemInternal re = (StatusItemInternal)ec.getExecutionStatusInternal().addItem( IStatus.ERROR,
                                                                                                335,
                                                                                                ex );
            re.addNode( DescriptionItemInternal.REASON_NODE, NodeTypeNumbers.MAP, ec.getMapRuntime().getName(), NodeTypeNumbers.MAP_ELEM, mapElem );
            re.addDescription( DescriptionItemInternal.REASON_TEXT, Messages.RuntimeSupport_Pattern, pattern );
            return null;
        }

        try
        {
            dateTime = fmt.parseDateTime( input );
            // The local datetime is returned, so a parsed offset is dropped from the text,
            // although the parse still honors it.
            return dateTime.toLocalDateTime().toString();
        }
        catch (Exception e)
        {
            // datetime doesn't match the pattern
            MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
            StatusItemImpl re = ec.getExecutionStatusInternal().addItem( IStatus.ERROR, 336 );

            re.addNode( DescriptionItemInternal.REASON_NODE, NodeTypeNumbers.MAP, ec.getMapRuntime().getName(), NodeTypeNumbers.MAP_ELEM, mapElem );
            re.addDescription( DescriptionItemInternal.REASON_TEXT, Messages.RuntimeSupport_Pattern, pattern );
            re.addDescription( DescriptionItemInternal.REASON_VALUE, null, input );
            return null;

        }
    }

    /**
     * Extract piece of the datetime. Null datetimes are ok
     */
    public static String extractFromDateTime( int what, String input, String mapElem )
    {
        if (isEmptyOrNullTrim( input ))
        {
            return null;
        }

        DateTimeFormatter fmt = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

        try
        {
            DateTime dateTime = fmt.parseDateTime( input );

            switch (what)
            {
                case 1:
                    // Return the ISO date
                    fmt = ISODateTimeFormat.date();
                    return fmt.print( dateTime );

                case 2:
                    // Return the ISO time
                    fmt = ISODateTimeFormat.time();
                    return fmt.print( dateTime );

                case 3:
                    return dateTime.year().getAsString();

                case 4:
                    // joda time month numbering is 1-based
                    return dateTime.monthOfYear().getAsString();

                case 5:
                    return dateTime.dayOfMonth().getAsString();

                case 6:
                    return dateTime.hourOfDay().getAsString();

                case 7:
                    return dateTime.minuteOfHour().getAsString();

                case 8:
                    return dateTime.secondOfMinute().getAsString();

                case 9:
                    return dateTime.millisOfSecond().getAsString();

                case 10:
                    // Time zone: the basic time without millis, with
                    // the time part cut off
                    fmt = ISODateTimeFormat.basicTimeNoMillis();
                    // Drops the first 6 characters (the HHmmss digits), leaving only the zone part
                    // of the basic time.
                    return fmt.print( dateTime ).substring( 6 );

                case 11:
                    // range 1-366 with leap years
                    return dateTime.dayOfYear().getAsString();

                case 12:
                    // range 1-7
                    return dateTime.dayOfWeek().getAsString();

                case 13:
                    // range 1-53 to match weekyear

                    return dateTime.weekOfWeekyear().getAsString();

                default:
                    Util.impossible( "Type: " + what + " not implemented" );
                    break;
            }

            // Reached only after the default branch, when Util.impossible returns.
            return "";
        }
        catch (Exception ex)
        {
            MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
            StatusItemImpl re = (StatusItemImpl)ec.getExecutionStatusInternal().addItem( IStatus.ERROR, 336, ex );

            re.addNode( DescriptionItemInternal.REASON_NODE, NodeTypeNumbers.MAP, ec.getMapRuntime().getName(), NodeTypeNumbers.MAP_ELEM, mapElem );
            re.addDescription( DescriptionItemInternal.REASON_VALUE, null, input );
            return null;
        }
    }

    /**
     * Add to the datetime. Null datetimes are ok
     */
    public static String addToDateTime( int what, int amount, String input, String mapElem )
    {
        if (isEmptyOrNullTrim( input ))
        {
            return null;
        }

        DateTimeFormatter fmt = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

        try
        {
            DateTime dateTime = fmt.parseDateTime( input );

            switch (what)
            {

                case 1:
                    // The result is the full ISO text of DateTime including the offset, unlike
                    // parseDateTime, which drops it.
                    return dateTime.plusYears( amount ).toString();

                case 2:
                    return dateTime.plusMonths( amount ).toString();

                case 3:
                    return dateTime.plusWeeks( amount ).toString();

                case 4:
                    return dateTime.plusDays( amount ).toString();

                case 5:
                    return dateTime.plusHours( amount ).toString();

                case 6:
                    return dateTime.plusMinutes( amount ).toString();

                case 7:
                    return dateTime.plusSeconds( amount ).toString();

                case 8:
                    return dateTime.plusMillis( amount ).toString();

                default:
                    Util.impossible( "Type: " + what + " not implemented" );
                    break;
            }

            return "";
        }
        catch (Exception ex)
        {
            MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
            StatusItemImpl re = (StatusItemImpl)ec.getExecutionStatusInternal().addItem( IStatus.ERROR, 336, ex );

            re.addNode( DescriptionItemInternal.REASON_NODE, NodeTypeNumbers.MAP, ec.getMapRuntime().getName(), NodeTypeNumbers.MAP_ELEM, mapElem );
            re.addDescription( DescriptionItemInternal.REASON_VALUE, null, input );
            return null;
        }
    }

    /**
     * Convert date representations
     * 
     * @param input
     *            true - convert from this representation to standard
     *            representation, false - convert from standard representation
     *            to this representation
     * @param dataType
     * @param dataFormat
     * @param minSize
     * @param maxSize
     * @param elemName
     *            the element, to identify output if an error occurs
     * @param value
     *            the value to convert
     * @return the converted value, or the OLD value if not converted
     */
    public static String convertDataDate( boolean input,
                                          int dataType,
                                          int dataFormat,
                                          int minSize,
                                          int maxSize,
                                          String elemName,
                                          String value )
    {
        if (isEmptyOrNullTrim( value ))
        {
            return null;
        }

        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
        DataFormatConverterDate dfConverter = ec.getDataFormatConverterDate();

        int outlen = dfConverter.convert( input,
                                          value.toCharArray(),
                                          0,
                                          value.length(),
                                          minSize,
                                          maxSize,
                                          dataType,
                                          dataFormat,
                                          elemName,
                                          null,
                                          null );

        // A negative length means the value was not converted, and the original value is returned
        // unchanged.
        if (outlen >= 0)
        {
            return new String( dfConverter.getOutputBuffer(), 0, outlen );
        }

        return value;
    }

    /**
     * Convert data from binary formats
     * 
     * @param input
     *            true - convert from this representation to standard
     *            representation, false - convert from standard representation
     *            to this representation
     * @param dataType
     * @param dataFormat
     *            key to the conversion table
     * @param elemName
     *            the element, to identify output if an error occurs
     * @param value
     *            the byte value to convert
     * @return the converted value or null on failure
     */
    public static String convertDataFromBinary( boolean input,
                                                int dataType,
                                                int dataFormat,
                                                String elemName,
                                                byte[] value )
    {
        if (value == null || value.length == 0)
        {
            return null;
        }

        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
        DataFormatConverterBinary dfConverter = ec.getDataFormatConverterBinary();

        int outlen = dfConverter.convert( input,
                                          value,
                                          0,
                                          value.length,
                                          -1,
                                          dataType,
                                          dataFormat,
                                          elemName,
                                          null,
                                          true,
                                          false,
                                          false,
                                          0 );

        if (outlen < 0)
        {
            return null;
        }

        return new String( dfConverter.getOutputBuffer(), 0, outlen );
    }

    /**
     * Convert data to binary formats
     * 
     * @param input
     *            true - convert from this representation to standard
     *            representation, false - convert from standard representation
     *            to this representation
     * @param dataType
     * @param dataFormat
     *            key to the conversion table
     * @param elemName
     *            the element, to identify output if an error occurs
     * @param value
     *            the value to convert
     * @return the converted value or null on failure
     */
    public static byte[] convertDataToBinary( boolean input,
                                              int dataType,
                                              int dataFormat,
                                              String elemName,
                                              String value )
    {
        if (isEmptyOrNull( value ))
        {
            return null;
        }

        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
        DataFormatConverterBinary dfConverter = ec.getDataFormatConverterBinary();

        int outlen = dfConverter.convert( input,
                                          value.getBytes(),
                                          0,
                                          value.length(),
                                          -1,
                                          dataType,
                                          dataFormat,
                                          elemName,
                                          null,
                                          true,
                                          false,
                                          false,
                                          0 );

        if (outlen < 0)
        {
            return null;
        }

        byte retVal[] = new byte[outlen];
        char ch[] = dfConverter.getOutputBuffer();

        for (int i = 0; i < outlen; i++)
        {
            // Each output char is cut to its low 8 bits.
            retVal[i] = (byte)ch[i];
        }

        return retVal;
    }

    /**
     * Convert dateTime to date (stripping off the time part)
     * 
     * @param elemName
     *            the element, to identify output if an error occurs
     * @param dateTime
     * @return the date part
     */
    public static String convertDateTimeToDate( String elemName,
                                                int resultErrorSide,
                                                String dateTime )
    {
        if (isEmptyOrNullTrim( dateTime ))
        {
            return null;
        }

        int tInd = dateTime.indexOf( 'T' );
        // Only a T after at least one character counts; a value starting with T is returned as is.
        if (tInd > 0)
        {
            // If there is anything besides zeros and T in the time part
            // a warning is given
            String time = dateTime.substring( tInd );

            // A time that is all zeros, such as "T00:00:00.000", is dropped silently; any other
            // time is dropped with a warning.
            if (!StringUtils.containsOnly( time, new char[] { 'T', '0', '.', ':' } ))
            {
                MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
                StatusItemImpl re = ec.getExecutionStatusInternal().addItem( IStatus.WARNING, 327 );
                re.addNode( DescriptionItemInternal.REASON_NODE, NodeTypeNumbers.MAP, ec.getMapRuntime().getName(), NodeTypeNumbers.MAP_ELEM, elemName );
                re.setSide( resultErrorSide );
                re.setText( Messages.RuntimeSupport_Value + Util.escapeForPrint( dateTime ) );
            }

            return dateTime.substring( 0, tInd );
        }

        // Assume it was already in the proper format
        return dateTime;
    }

    /**
     * @return the current datetime in local time in the standard format
     */
    public static String getCurrentDateTime()
    {
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
        DateTime dateTime = new DateTime();
        // However, if we're in test mode, return a constant
        if (Environment.isBatchTestMode())
        {
            // Batch test mode uses a fixed date so that outputs can be compared between runs.
            dateTime = new DateTime( Environment._testDate );
        }
        return fmt.print( dateTime );
    }

    /**
     * Does nothing
     */
    public static void nullFunction()
    {

    }

    /**
     * Does nothing
     */
    public static void nullFunction2()
    {

    }

    /**
     * Throws away its argument
     */
    public static void absorb( String toBitBucket )
    {

    }

    /**
     * Get the bytes for a url
     */
    public static byte[] getBytesUrl( String urlStr )
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
        RuntimeEngineInternal runtime = ec.getRuntime();

        // Check the cache
        if (runtime.isCaching())
        {
            // The cache is keyed by the URL string, so the same text always returns the bytes
            // cached for it.
            byte bytes[] = (byte[])runtime.getCachedItem( urlStr );
            if (bytes != null)
            {
                return bytes;
            }
        }

        try
        {
            URL url = new URL( urlStr );

            byte bytes[] = Util.getBytesFromInputStream( new BufferedInputStream( url.openConnection()
                .getInputStream() ) );

            // Add it to the cache
            if (runtime.isCaching())
            {
                runtime.addCachedItem( urlStr, bytes );
            }

            return bytes;
        }
        catch (MalformedURLException e)
        {
            StatusItemImpl re = (StatusItemImpl)ec.getExecutionStatusInternal().addItem( IStatus.ERROR, 318, e );
            re.setText( urlStr );
            return null;
        }
        catch (IOException e)
        {
            StatusItemImpl re = (StatusItemImpl)ec.getExecutionStatusInternal().addItem( IStatus.ERROR, 306, e );
            re.setText( urlStr );
            return null;
        }

    }

    /**
     * Put bytes to a url
     */
    public static void putBytesUrl( String urlStr, byte[] bytes )
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
        try
        {
            URL url = new URL( urlStr );

            URLConnection conn = url.openConnection();
            conn.setDoOutput( true );
            if (conn instanceof HttpURLConnection)
            {
                ((HttpURLConnection)conn).setChunkedStreamingMode( 0 );
            }
            // The stream is closed only when the write succeeds; on an IOException it stays open.
            OutputStream os = new BufferedOutputStream( conn.getOutputStream() );
            os.write( bytes );
            os.close();
        }
        catch (IOException e)
        {
            StatusItemImpl re = (StatusItemImpl)ec.getExecutionStatusInternal().addItem( IStatus.ERROR, 306, e );
            re.setText( urlStr );
        }
    }

    /**
     * Execute a mapping
     * 
     * @param mapPath
     *            the mapping to execute (absolute path)
     * @param properties
     *            the array of properties to use as the execution properties for
     *            the new mapping
     */
    public static void executeMap( String mapPath, String[] properties )
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

        if (_log.isDebugEnabled())
        {
            _log.debug( "executeMap: " + mapPath + " props: "
                + Util.arrayToString( properties ) );
        }

        // Use a new execution context so the state of the existing one
        // is not overwritten
        MapExecutionContextInternal newEc = (MapExecutionContextInternal)ec.getRuntime()
            .getMapExecutionContext();

        RuntimeTestContext tc = ec.getTestContext();

        // Need to reset the map in a test
        if (tc != null)
        {
            // In a test the map is looked up and reset before it runs; an unknown path is reported
            // with code 322.
            MapNode mapNode = (MapNode)ec.getRuntime().findMainNodeFullPath( mapPath );
            if (mapNode == null)
            {
                StatusItemImpl re = (StatusItemImpl)ec.getExecutionStatusInternal().addItem( IStatus.ERROR, 322, null );
                re.setText( Messages.RuntimeSupport_MapPath + mapPath );
                return;
            }
            mapNode.resetMapRuntime();
        }

        // Make a map of the properties given and set them as the
        // execution properties for the new run
        Map<String, Object> props = new HashMap<String, Object>();
        // Properties come as name and value pairs, e.g. {"a","1","b","2"}; an odd length throws on
        // the last name.
        for (int i = 0; i < properties.length; i += 2)
        {
            props.put( properties[i], properties[i + 1] );
        }
        newEc.setExecutionProperties( props );

        // The status goes into the same execution status
        newEc.setExecutionStatus( (ExecutionStatusInternal)ec.getExecutionStatus() );

        MapRuntime mapRuntime = ec.getRuntime().getMapRuntime( mapPath );
        if (mapRuntime == null)
        {
            StatusItemImpl re = (StatusItemImpl)ec.getExecutionStatusInternal().addItem( IStatus.ERROR, 322, null );
            re.setText( Messages.RuntimeSupport_MapPath + mapPath );
            return;
        }
        newEc.setMapRuntime( (MapOrStructRuntimeInternal)mapRuntime );

        // Set up the test so we can call the map from
        // in the middle of another test

        StreamResult sr = null;
        if (tc != null)
        {
            tc = tc.createCalledMapTestContext( newEc );
            newEc.setTestContext( tc );
            sr = tc.executeSetupWriteToSingleStream( newEc,
                                                     (MapOrStructRuntimeInternal)mapRuntime,
                                                     null );
        }

        mapRuntime.run( newEc );

        // If in test mode, display the results of this sub-execution
        if (tc != null)
        {
            tc.displayCalledMapResults( newEc, sr );
        }

        if (_log.isDebugEnabled())
        {
            _log.debug( "executeMap: " + mapPath + " DONE" );
        }
    }

    /**
     * Retrieve the value of an execution property (by name). Null if there is
     * no property by that name.
     */
    public static Object getExecProperty( String name )
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

        // Returns null outside a map execution instead of throwing.
        if (ec == null)
        {
            // Not in a map execution,
            // can't get execution properties outside
            return null;
        }
        Map props = ec.getExecutionProperties();
        if (props == null)
        {
            return null;
        }

        return props.get( name );
    }

    /**
     * Replaces the execution properties in the string with their values,
     * returns an empty string if the result is null.
     */
    public static String replaceExecProperties( String name )
    {
        String value = RuntimeHelper.replaceExecutionProperties( name );
        if (value == null)
        {
            return "";
        }

        return value;
    }

    /**
     * Retrieve the value of an user variable (by name). Null if there is no
     * variable by that name.
     */
    public static String getVariable( String name )
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

        if (ec == null)
        {
            // Not in a map execution,
            // can't get variables outside
            return null;
        }
        Map<String, String> map = ec.getVariableMap();
        if (map == null)
        {
            return null;
        }

        return map.get( name );
    }

    /**
     * Set the value of an user variable (by name), a null value removes it.
     */
    public static void setVariable( String name, String value )
    {
        // Unlike getVariable, there is no check for a missing context here.
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

        Map<String, String> map = ec.getVariableMap();
        if (map == null)
        {
            map = new HashMap<String, String>();
            ec.setVariableMap( map );
        }

        if (value == null)
        {
            map.remove( name );
        }
        else
        {
            map.put( name, value );
        }
    }

    /**
     * Save the output value so it can be retrieved later
     */
    public static String saveOutputValue( String elem, String value, Object context )
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

        if (_log.isDebugEnabled())
        {
            _log.debug( "saveOutputValue: " + elem + " value: " + value + " context: " + context );
        }

        // Bind the value to the appropriate context so it can be referenced
        // by a get
        ec.saveOutputValue( elem, value, context );

        return value;
    }

    /**
     * Get a value saved by saveOutputValue
     */
    public static String getSavedOutputValue( String elem, Object context )
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

        String value = (String)ec.getSavedOutputValue( elem, context );

        if (_log.isDebugEnabled())
        {
            _log.debug( "getSavedValue: " + elem + " value: " + value + " context: " + context );
        }

        return value;
    }

    /**
     * Forget about saved iteration output values
     */
    public static void resetIterSaved( Object context )
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

        ec.resetIterSaved( context );

        if (_log.isDebugEnabled())
        {
            _log.debug( "resetIterSaved:  context: " + context );
        }
    }

    /**
     * Save the output iteration values so they can be retrieved later
     */
    public static List saveIterValue( String elem, Object values, List contexts )
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

        // Convert the sequence passed in to a list, then store it,
        // it will then be retrievable using get
        List list = ec.getMapRuntime().getRuntimeAdaptor().sequenceToList( values );

        // An empty context list gets a single null entry, so the values are stored under the null
        // context; the caller's list is changed.
        if (contexts.size() == 0)
        {
            contexts.add( null );
        }

        ec.saveOutputIterValues( elem, list, contexts );

        if (_log.isDebugEnabled())
        {
            _log.debug( "saveIterValue: " + elem + " values: " + list + " context: " + contexts );
        }

        return list;
    }

    /**
     * Get the values saved by saveIterValue, an empty list if none
     */
    public static List getSavedIterValue( String elem, Object context )
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

        List list = ec.getSavedOutputIterValues( elem, context );
        if (list == null)
        {
            list = new ArrayList();
        }

        if (_log.isDebugEnabled())
        {
            _log.debug( "getSavedIterValue: " + elem + " values: " + list + " contexts: " + context );
        }

        return list;
    }

    // ================================================================
    /**
     * Get a file sequence number. IMPORTANT - this ONLY returns valid results
     * if all writers to a particular file get their control numbers using this
     * method!
     */
    private static class FileSequenceNumber
    {
        /**
         * Synchronized on the class, so calls within this JVM run one at a time; the file lock
         * guards against other processes that use the same scheme.
         */
        public static synchronized long get( String filePath )
        {
            // An empty path is reported through Util.impossible; if that returns, the method goes
            // on with the empty path.
            if (StringUtils.isEmpty( filePath ))
            {
                // Shouldn't happen
                Util.impossible( "filePath is empty" );
            }

            MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
            StatusItemInternal re;

            // Substitute execution properties, to get an exact path
            String fixedPath = Util.substituteProperties( filePath );

            String seqString = null;
            File seqFile = new File( fixedPath );

            FileChannel channel = null;
            FileLock lock = null;
            RandomAccessFile raFile = null;

            try
            {
                if (!seqFile.exists())
                {
                    if (!seqFile.createNewFile())
                    {
                        re = ec.getExecutionStatusInternal().addItem( ExecutionStatus.FATAL, 3016 );
                        re.addDescription( Messages.RuntimeSupport_File, seqFile.getAbsolutePath() );
                        re.addDescription( Messages.RuntimeSupport_Error,
                                           Messages.RuntimeSupport_FileCreationFailed );
                        return -1;
                    }
                }

                // Read the sequence number
                byte bytes[] = new byte[100];
                raFile = new RandomAccessFile( seqFile, "rw" );
                channel = raFile.getChannel();

                // Limit to trying to get a lock for 500 ms
                int numTries = 0;
                // Up to 10 tries 50 ms apart, so roughly 500 ms of waiting before giving up; an
                // interrupted sleep just moves on to the next try.
                while (numTries++ < 10)
                {
                    // Locks only the first 100 bytes, the same span that is read below; every
                    // writer must lock this same region or the exclusion does not hold.
                    lock = channel.tryLock( 0, 100, false );
                    if (lock != null)
                    {
                        break;
                    }
                    try
                    {
                        Thread.sleep( 50 );
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }

                // If no lock was obtained, the IOException is caught below, reported and -1 is
                // returned, so callers must treat -1 as failure, not as a sequence number.
                if (lock == null)
                {
                    throw new IOException( "Giving up trying to get lock for file" );
                }

                // A new or empty file reads 0 or -1 bytes, which falls through to the starting
                // number 1.
                int len = raFile.read( bytes );
                if (len > 0)
                {
                    seqString = new String( bytes, 0, len );
                }
                else
                {
                    // Starting seq number
                    seqString = "1";
                }
                // Strip removes surrounding whitespace or newlines that a hand-edited file may
                // hold; any other non-digit text makes parseLong throw, which reports and returns
                // -1.
                seqString = StringUtils.strip( seqString );
                long controlNumber = Long.parseLong( seqString );
                // The file always holds the next number to hand out: a file containing "41"
                // returns 41 and leaves "42".
                seqString = Long.toString( controlNumber + 1 );

                // Overwrites from the start without truncating; digit counts only grow, so the new
                // text is never shorter than the old one.
                raFile.seek( 0 );
                raFile.write( seqString.getBytes( "US-ASCII" ) );

                return controlNumber;
            }
            catch (Exception e)
            {
                re = (StatusItemInternal)ec.getExecutionStatusInternal().addItem( ExecutionStatus.FATAL, 3016, e );
                re.addDescription( Messages.RuntimeSupport_File, seqFile.getAbsolutePath() );
                return -1;
            }
            finally
            {
                // Release order is lock, then channel, then file; a failure here is reported but
                // does not change the value already returned.
                try
                {
                    // Be sure lock is released
                    if (lock != null)
                    {
                        lock.release();
                    }
                    if (channel != null)
                    {
                        channel.close();
                    }
                    if (raFile != null)
                    {
                        raFile.close();
                    }
                }
                catch (Exception ex)
                {
                    re = (StatusItemInternal)ec.getExecutionStatusInternal().addItem( ExecutionStatus.FATAL, 3016, ex );
                    re.addDescription( Messages.RuntimeSupport_File, seqFile.getAbsolutePath() );
                    re.addDescription( Messages.RuntimeSupport_Error,
                                       Messages.RuntimeSupport_FailedToReleaseLock );
                }
            }
        }
    }

    /**
     * Get a file sequence number, you must only use this method to get file
     * sequence numbers for a particular file, or they will be wrong.
     * 
     * @param filePath
     *            the file name (can use execution properties)
     * @return the sequence number, or -1 on failure
     */
    public static long getFileSequenceNumber( String filePath )
    {
        return FileSequenceNumber.get( filePath );
    }

    public static void emitRuntimeSupportCall( StringBuffer sb, String function )
    {
        // Produces the mangled class name, a colon and then the function name, e.g. for use with
        // the constants above.
        sb.append( JavaNode.getMangledClassName( RuntimeSupport.class.getName() ) );
        sb.append( ":" );
        sb.append( function );
    }

}
