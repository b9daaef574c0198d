/*
 * Converts EDI date and time field values using a date/time data format that comes from the
 * element itself or, when the element has none, from the segment's qualifier. Callers fill an
 * EdiConverter.Context with the character slice, element, EDI dialect and qualifier, then call
 * convert, which branches on X12 or EDIFACT and on the data type and hands the actual work to the
 * shared DataFormatConverterDate. The qualifier lookups write unknown or unsupported qualifiers
 * into the shared ExecutionStatusInternal and return -1 instead of a format.
 */
package com.valtano.transform.rep.edi;

import com.valtano.transform.DataFormatConverterDate;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.util.Util;
import org.eclipse.core.runtime.IStatus;

public class EdiConverter {
    
    /**
     * Does the character-level conversion; every convert path that produces output goes through
     * it.
     */
    protected DataFormatConverterDate _dfConverter;  
    /**
     * Status collector shared with the caller; qualifier and data type errors are appended here
     * rather than thrown.
     */
    protected ExecutionStatusInternal          _results;
    /**
     * Passed unchanged as the first argument of every conversion call; INPUT names the true value.
     */
    protected boolean                _input;
    
    public static final boolean INPUT = true;
    
    /**
     * Per-call arguments for convert: _chars from _start for _length characters is the slice given
     * to the date converter, and _qualifier, when set, can select the format.
     */
    public static class Context {
        
        /**
         * Values for _startDate; only RDM and YMM in the X12 lookup read it, choosing between two
         * formats.
         */
        public static final boolean START_DATE = true;
        public static final boolean END_DATE = false;
        
        public char[] _chars;
        public int _start;
        public int _length;
        public int _ediType;
        public RuntimeElemNode _elemNode; 
        public String _qualifier;
        public boolean _startDate;

    }
    
    /**
     * Nothing is checked here; dfConverter and results are dereferenced later without null checks.
     */
    public EdiConverter (boolean input, 
                         DataFormatConverterDate dfConverter,
                         ExecutionStatusInternal results)
    {
        _input = input;
        _dfConverter = dfConverter;
        _results = results;

    }
    
    /**
     * Qualifier errors use code 610 and are tied to the context's element through setupElemError,
     * whereas the unsupported-qualifier paths use code 19 and tie no element.
     */
    protected void addQualError (Context context)
    {
        StatusItemInternal re = _results.addItem(IStatus.ERROR, 610);
        re.setupElemError(context._elemNode,null);
        re.setText(Messages.EdiConverter_0 + 
                    context._qualifier);
    }
    
    /**
     * Returns the result of DataFormatConverterDate.convert, or 0 when no conversion ran: data
     * type 23, or an EDIFACT qualifier whose lookup gave -1. An explicit element data format
     * always wins; the qualifier is consulted only when the element's format is 0.
     */
    public int convert (Context context)
    {
        int dataFormat = context._elemNode.getDataFormat();
        int dataType = context._elemNode.getDataType();
        
        int outlen = 0;
        
        switch (context._ediType) {

        case EdiRepNode.EDI_X12:


            switch (dataType) {
            // Data type 23 is never converted; it only records error 19 and leaves outlen at 0.
            case 23:
                StatusItemInternal re = _results.addItem(IStatus.ERROR, 19);
                re.setText(Messages.EdiConverter_DurationDateTimePeriod);
                break;

            case 30:
            case 31:
                // Example: qualifier "D8" on an element with format 0 maps to 301; with no
                // qualifier the format stays 0 and the default below applies.
                if (context._qualifier != null && dataFormat == 0) {
                    dataFormat = x12DateQualToDataFormat (context);
                } 

                // Also reached with no qualifier, so the X12 branch never passes format 0 to the
                // converter.
                if (dataFormat == 0) {
                    dataFormat = 301;
                }
                
                outlen = _dfConverter.convert(_input, context._chars, context._start, context._length,
                        context._elemNode.getMinSize(), context._elemNode.getMaxSize(),
                        dataType, dataFormat, null, context._elemNode, null);

                break;

            // Same scheme as dates but with its own default, so an unqualified field with format 0
            // converts with 402.
            case 32:
                if (context._qualifier != null && dataFormat == 0) {
                    dataFormat = x12DateQualToDataFormat(context);
                }
                
                if (dataFormat == 0) {
                    dataFormat = 402;
                }
                
                outlen = _dfConverter.convert(_input, context._chars, context._start, context._length,
                        context._elemNode.getMinSize(), context._elemNode.getMaxSize(),
                        dataType, dataFormat, null, context._elemNode, null);

                break;

            default:
                Util.impossible("invalid type: " + dataType);
            }

            break;

        case EdiRepNode.EDI_EDIFACT:

            switch (dataType) {
            case 23:
                StatusItemInternal re = _results.addItem(IStatus.ERROR, 19);
                re.setText(Messages.EdiConverter_DurationDateTimePeriod);
                break;

            case 30:
            case 31:

                // Unlike X12 there is no default here: with no qualifier the element's own format,
                // possibly 0, goes to the converter.
                if (context._qualifier != null && dataFormat == 0) {
                    dataFormat = edifactDateQualToDataFormat(context);
                }
                
                // A -1 from the lookup means an error was already recorded, so the conversion is
                // skipped and convert returns 0.
                if (dataFormat == -1) {
                    // -1 is a special data format to indicate that
                    // a format should not be used (because it is not valid)
                } else {
                    outlen = _dfConverter.convert(_input, context._chars, context._start, context._length,
                            context._elemNode.getMinSize(), context._elemNode.getMaxSize(),
                            dataType, dataFormat, null, context._elemNode, null);
                }
                
                break;

            // Time qualifiers use a separate numeric table, so a date qualifier such as 102 on
            // this data type is rejected through addQualError.
            case 32:
                if (context._qualifier != null && dataFormat == 0) {
                    dataFormat = edifactTimeQualToDataFormat(context);
                }

                if (dataFormat == -1) {
                    // -1 is a special data format to indicate that
                    // a format should not be used (because it is not valid)
                } else {
                    outlen = _dfConverter.convert(_input, context._chars, context._start, context._length,
                            context._elemNode.getMinSize(), context._elemNode.getMaxSize(),
                            dataType, dataFormat, null, context._elemNode, null);
                }
                
                break;

            default:
                Util.impossible("invalid type: " + dataType);
            }

            break;

        default:
            Util.impossible("Invalid _ediType: " + context._ediType);
        }
        
        return outlen;
    }
  
    /**
     * Maps an X12 qualifier to a data format by exact, case-sensitive match. Several qualifiers
     * share a format, e.g. DA and DD both give 360, and D8 and RD8 both give 301. Only called with
     * a non-null _qualifier.
     */
    protected int x12DateQualToDataFormat (Context context)
    {
        if (context._qualifier.equals("CC")) {
            return 320;
        }
        else if (context._qualifier.equals("CD")) {
            return 343;
        }
        else if (context._qualifier.equals("CM")) {
            return 323;
        }
        else if (context._qualifier.equals("CQ")) {
            return 322;
        }
        else if (context._qualifier.equals("D6")) {
            return 302;
        }
        else if (context._qualifier.equals("D8")) {
            return 301;
        }
        else if (context._qualifier.equals("DA")) {
            return 360;
        }
        else if (context._qualifier.equals("DB")) {
            return 345;
        }
        else if (context._qualifier.equals("DD")) {
            return 360;
        }
        else if (context._qualifier.equals("DT")) {
            return 602;
        }
        else if (context._qualifier.equals("EH")) {
            return 338;
        }
        else if (context._qualifier.equals("KA")) {
            return 334;
        }
        else if (context._qualifier.equals("MD")) {
            return 346;
        }
        else if (context._qualifier.equals("MM")) {
            return 340;
        }
        else if (context._qualifier.equals("RD")) {
            return 345;
        }
        else if (context._qualifier.equals("TC")) {
            return 361;
        }
        else if (context._qualifier.equals("TM")) {
            return 401;
        }
        else if (context._qualifier.equals("TQ")) {
            return 342;
        }
        else if (context._qualifier.equals("TR")) {
            return 608;
        }
        else if (context._qualifier.equals("TS")) {
            return 403;
        }
        else if (context._qualifier.equals("TT")) {
            return 304;
        }
        else if (context._qualifier.equals("TU")) {
            return 337;
        }
        else if (context._qualifier.equals("YM")) {
            return 332;
        }
        else if (context._qualifier.equals("YY")) {
            return 330;
        }
        else if (context._qualifier.equals("DTS")) {
            return 604;
        }
        else if (context._qualifier.equals("RD2")) {
            return 330;
        }
        else if (context._qualifier.equals("RD4")) {
            return 307;
        }
        else if (context._qualifier.equals("RD5")) {
            return 323;
        }
        else if (context._qualifier.equals("RD6")) {
            return 302;
        }
        else if (context._qualifier.equals("RD8")) {
            return 301;
        }
        else if (context._qualifier.equals("RDM")) {
            // RDM and YMM are the only qualifiers whose result depends on _startDate: RDM gives
            // 302 for the start value and 346 otherwise.
            if (context._startDate) {
                return 302;
            } else {
                return 346;
            }
        }
        else if (context._qualifier.equals("RDT")) {
            return 602;
        }
        else if (context._qualifier.equals("RMD")) {
            return 346;
        }
        else if (context._qualifier.equals("RTS")) {
            return 604;
        }
        else if (context._qualifier.equals("YMM")) {
            if (context._startDate) {
                return 324;
            } else {
                return 341;
            }
        } 
        // Valid qualifier, but not supported
        else if (context._qualifier.equals("UM")) {
            // UM is recognised but records error 19 and returns -1, not the generic qualifier
            // error.
            StatusItemInternal re = _results.addItem(IStatus.ERROR, 19);
            re.setText(Messages.EdiConverter_DateQualifier + context._qualifier);
            return -1;
        } else {
            // Any other string, including lower-case forms of the codes above, records error 610.
            addQualError (context);
            return -1;
        }
    }
    
    /**
     * EDIFACT qualifiers are numeric strings; Integer.parseInt does not trim, so " 102" fails and
     * is reported like an unknown code, while "102" maps to 301.
     */
    protected int edifactDateQualToDataFormat (Context context)
            {
        int qualNum = 0;
        try {
            qualNum = Integer.parseInt(context._qualifier);
        } catch (Exception e) {
            addQualError (context);
            return -1;
        }

        // 8, 9, 301 and 302 fall through into the same block as 303 and 304, so all six record
        // error 19 and return -1.
        switch (qualNum) {
        case 2:
            return 303;
        case 3:
            return 304;
        case 4:
            return 305;
        case 5:
            return 609;
        case 6:
            return 325;
        case 7:
            return 327;
        case 8:
        case 9:
        case 301:
        case 302:
            // These are not supported
        case 303:
        case 304:
            {
                StatusItemInternal re = _results.addItem(IStatus.ERROR, 19);
                re.setText(Messages.EdiConverter_DateQualifier + context._qualifier);
                return -1;
            }
        case 10:
            return 603;
        case 101:
            return 302;
        case 102:
            return 301;
        case 103:
            return 336;
        case 105:
            return 337;
        case 106:
            return 346;
        case 107:
            return 361;
        case 108:
            return 350;
        case 109:
            return 340;
        case 110:
            return 360;
        case 201:
            return 606;
        case 202:
            return 607;
        case 203:
            return 602;
        case 204:
            return 604;
        case 205:
            return 605;
        case 305:
            return 610;
        case 306:
            return 611;
        case 600:
            return 320;
        case 601:
            return 330;
        case 602:
            return 307;
        case 603:
            return 331;
        case 604:
            return 321;
        case 608:
            return 322;
        case 609:
            return 332;
        case 610:
            return 323;
        case 613:
            return 333;
        case 614:
            return 326;
        case 615:
            return 335;
        case 616:
            return 328;
        default:
            // Any number not listed, e.g. 104, records error 610 and returns -1.
            addQualError (context);
            return -1;
        }
    }

    /**
     * Only 401, 402 and 405 map to a format, and not one to one: 402 gives 403 and 405 gives 404.
     */
    protected int edifactTimeQualToDataFormat (Context context)
            {
        int qualNum = 0;
        try {
            qualNum = Integer.parseInt(context._qualifier);
        } catch (Exception e) {
            addQualError (context);
            return -1;
        }

        switch (qualNum) {
        case 401:
            return 401;
        case 402:
            return 403;
        case 404:
        // 404 and 406 are recognised but record error 19 instead of mapping.
        case 406:
            // These are not supported
            {
                StatusItemInternal re = _results.addItem(IStatus.ERROR, 19);
                re.setText(Messages.EdiConverter_DateQualifier + context._qualifier);
                return -1;
            }
        case 405:
            return 404;
        default:
            addQualError (context);
            return -1;
        }
    }

}
