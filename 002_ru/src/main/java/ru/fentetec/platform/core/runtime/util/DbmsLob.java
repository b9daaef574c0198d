/*
 * Static LOB routines over the runtime Blob and Clob types. Most public methods reject a missing
 * locator with ValueErrorException and then pass the call to the matching Blob or Clob method, and
 * the shorter overloads fill in a default amount and 1-based offsets before calling the full form.
 * The Clob read and substr paths add their own argument rules and empty-result cases. The two
 * conversion routines validate their arguments with the private checks and use getCharSet to turn
 * bytes into text or text into bytes. They return their results by assigning into the Number
 * arguments passed in, so callers read the updated offsets and warning from those objects.
 */
package ru.fentetec.platform.core.runtime.util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.InternalErrorCodeException;
import ru.fentetec.platform.core.runtime.exception.InvalidLOBLocatorSpecifiedException;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Oracle DBMS_LOB package emulation
 */
public class DbmsLob {

	////////////////////////////////////////////////////////////////////////////////

	///////////////////////
	//data members

	//client closing constants
	private static final int LOB_OPEN = 1;
	/**
	 * Together with LOB_OPEN, this is the pair of values isopen returns: 1 when the locator
	 * reports open, 0 otherwise.
	 */
	private static final int LOB_CLOSE = 0;

	//lob temporary constants
	private static final int TEMPORARY = 1;
	/**
	 * Together with TEMPORARY, this is one of the two non-null values istemporary returns: 1 for
	 * temporary, 0 for not temporary.
	 */
	private static final int NOT_TEMPORARY = 0;

	//other constants
	private static final Number MAX_AMOUNT = new Number (Integer.MAX_VALUE);
	/**
	 * 32767 (Short.MAX_VALUE) is the default amount used by the one-argument Blob substr.
	 */
	private static final Number MAX_BUF_SIZE = new Number (Short.MAX_VALUE);
	/**
	 * 2^64−1 is the inclusive upper bound in checkArgValIndex, and converttoclob also compares the
	 * amount against it with equals.
	 */
	private static final Number LOB_MAX_SIZE = new Number ("18446744073709551615");
	private static final Number ONE = new Number (1);
	private static final Number TWO = new Number (2);
	private static final Number ZERO = new Number (0);
	/**
	 * When blob_csid equals this value, the conversions check only offsets against lengths and
	 * skip the amount rules; getCharSet maps 0 to ISO-8859-5.
	 */
	private static final Number DEFAULT_CSID = new Number (0);

	////////////////////////////////////////////////////////////////////////////////

	///////////////////
	// Public API (server side):

    public static void append(Blob dst_lob, Blob src_lob) {
    	// Only the destination locator is checked here; how a null src_lob is handled is up to
    	// Blob.append.
    	if (dst_lob == null)
    		throw new ValueErrorException();
        dst_lob.append(src_lob);
    }

    public static void append(Clob dst_lob, Clob src_lob) {
        // Unlike the Blob form, the Clob form rejects both Java null and a SQL-null locator on
        // either side.
        if ((dst_lob == null) || dst_lob.isNull_booleanValue())
            throw new ValueErrorException();
        else if ((src_lob == null) || src_lob.isNull_booleanValue())
            throw new ValueErrorException();

        dst_lob.append(src_lob);
    }

    // Close LOB 
    public static void close(Clob lob) {
    	if (lob == null) {
    		throw new ValueErrorException();
    	}
    	lob.close();
    }
    
    // Close LOB 
    public static void close(Blob lob) {
    	if (lob == null) {
    		throw new ValueErrorException();
    	}
        lob.close();
    }

    // Compare 2 byte LOB 
    public static Number compare(Blob lob1, Blob lob2, Number amount, Number offset_1, Number offset_2) {
        // The Blob form returns a SQL-null Number when either locator is missing, while the Clob
        // form throws.
        if ((lob1 == null) || (lob2 == null))
            return Null.toNumber();

        return lob1.compare(lob2, amount, offset_1, offset_2);
    }

    public static Number compare(Blob lob1, Blob lob2, Number amount, Number offset_1) {
        // Defaults offset_2 to 1, the first byte of lob2.
        return compare(lob1, lob2, amount, offset_1, new Number(1));
    }

    public static Number compare(Blob lob1, Blob lob2, Number amount) {
        return compare(lob1, lob2, amount, new Number(1), new Number(1));
    }

    public static Number compare(Blob lob1, Blob lob2) {
        // With no amount given, the compared length defaults to Integer.MAX_VALUE.
        return compare(lob1, lob2, MAX_AMOUNT, new Number(1), new Number(1));
    }

    // Compare 2 char LOBs 
    public static Number compare(Clob lob1, Clob lob2, Number amount, Number offset_1, Number offset_2) {
        if ((lob1 == null) || (lob2 == null))
            throw new ValueErrorException();

        return  lob1.compare(lob2, amount, offset_1, offset_2);
    }

    public static Number compare(Clob lob1, Clob lob2, Number amount, Number offset_1) {
        return compare(lob1, lob2, amount, offset_1, new Number(1));
    }

    public static Number compare(Clob lob1, Clob lob2, Number amount) {
        return compare(lob1, lob2, amount, new Number(1), new Number(1));
    }

    public static Number compare(Clob lob1, Clob lob2) {
        // Passes a SQL-null amount instead of MAX_AMOUNT, so Clob.compare decides what a null
        // amount means.
        return compare(lob1, lob2, Null.toNumber(), new Number(1), new Number(1));
    }

    public static void copy(Blob dest_lob, Blob src_lob, Number amount, Number dst_offset, Number src_offset) {
        if (dest_lob == null)
            throw new ValueErrorException();

        dest_lob.copy(src_lob, amount, dst_offset, src_offset);
    }

    public static void copy(Blob dest_lob, Blob src_lob, Number amount, Number dest_offset) {
        // A missing source offset is passed as Java null, and Blob.copy supplies its meaning.
        copy(dest_lob, src_lob, amount, dest_offset, null);
    }

    public static void copy(Blob dest_lob, Blob src_lob, Number amount) {
        copy(dest_lob, src_lob, amount, null, null);
    }

    public static void copy(Clob dest_lob, Clob src_lob, Number amount, Number dst_offset, Number src_offset) {
        if (dest_lob == null)
            throw new ValueErrorException();

        dest_lob.copy(src_lob, amount, dst_offset, src_offset);
    }

    public static void copy(Clob dest_lob, Clob src_lob, Number amount, Number dest_offset) {
        copy(dest_lob, src_lob, amount, dest_offset, null);
    }

    public static void copy(Clob dest_lob, Clob src_lob, Number amount) {
        copy(dest_lob, src_lob, amount, null, null);
    }

    // erase part of byte LOB 
    public static void erase(Blob lob_loc, Number amount, Number offset) {
        if (lob_loc == null)
            throw new ValueErrorException();

        lob_loc.erase(amount, offset);
    }

    public static void erase(Blob lob_loc, Number amount) {
        erase(lob_loc, amount, new Number(1));
    }

    // erase part of char LOB 
    public static void erase(Clob lob_loc, Number amount, Number offset) {
        if (lob_loc == null)
            throw new ValueErrorException();

        Number off_ = new Number(offset);
        if ((!off_.isNull_booleanValue()) && (off_.gt(0).booleanValue()))
            off_.subtract(1);

        lob_loc.erase(amount, offset);
    }

    public static void erase(Clob lob_loc, Number amount) {
        erase(lob_loc, amount, new Number(1));
    }

    public static void freetemporary(Blob lob_loc) {
        if (lob_loc == null)
            throw new ValueErrorException();

        lob_loc.freeTemporary();
    }

    /**
     * A Java null locator raises ValueErrorException, and a SQL-null Clob raises
     * InvalidLOBLocatorSpecifiedException before freeTemporary is called.
     */
    public static void freetemporary(Clob lob_loc) {
        if (lob_loc == null)
            throw new ValueErrorException();
        else if (lob_loc.isNull_booleanValue()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }

        lob_loc.freeTemporary();
    }

    public static Number getchunksize(Blob lob_loc) {
        if (lob_loc == null)
            throw new ValueErrorException();

        return lob_loc.getChunkSize();
    }

    public static Number getchunksize(Clob lob_loc) {
        if (lob_loc == null)
            throw new ValueErrorException();

        return lob_loc.getChunkSize();
    }

    public static Number get_storage_limit(Blob lob_loc) {
        if (lob_loc == null)
            throw new ValueErrorException();

        return lob_loc.getStorageLimit();
    }

    public static Number get_storage_limit(Clob lob_loc) {
        if (lob_loc == null)
            throw new ValueErrorException();

        return lob_loc.getStorageLimit();
    }

    public static Number getlength(Blob lob_loc) {
        // A missing locator gives a SQL-null length instead of an exception.
        if (lob_loc != null)
            return lob_loc.getLength();
        else
            return Null.toNumber();
    }

    public static Number getlength(Clob lob_loc) {
        if (lob_loc != null)
            return lob_loc.getLength();
        else
            return Null.toNumber();
    }

    public static Number instr(Clob lob_loc, Varchar2 pattern, Number offset, Number nth) {
        if (lob_loc == null)
            throw new ValueErrorException();

        return lob_loc.instr(pattern, offset, nth);
    }

    /**
     * Defaults nth to 1, the first occurrence.
     */
    public static Number instr(Clob lob_loc, Varchar2 pattern, Number offset) {
        if (lob_loc == null)
            throw new ValueErrorException();

        return lob_loc.instr(pattern, offset, new Number(1));
    }

    public static Number instr(Clob lob_loc, Varchar2 pattern) {
        if (lob_loc == null)
            throw new ValueErrorException();

        return lob_loc.instr(pattern, new Number(1), new Number(1));
    }

    public static Number instr(Blob lob_loc, Raw pattern) {
        if (lob_loc == null)
            throw new ValueErrorException();

        return lob_loc.instr(pattern, new Number(1), new Number(1));
    }

    public static Number instr(Blob lob_loc, Raw pattern, Number offset) {
        if (lob_loc == null)
            throw new ValueErrorException();

        return lob_loc.instr(pattern, offset, new Number(1));
    }

    public static Number instr(Blob lob_loc, Raw pattern, Number offset, Number nth) {
        if (lob_loc == null)
            throw new ValueErrorException();

        return lob_loc.instr(pattern, offset, nth);
    }

    public static Number isopen(Blob lob_loc) {
        if (lob_loc == null)
            throw new ValueErrorException();

        // Converts the Boolean from isOpen into the numeric values 1 or 0.
        return new Number (lob_loc.isOpen().booleanValue() ? LOB_OPEN : LOB_CLOSE );
    }

    public static Number isopen(Clob lob_loc) {
        if (lob_loc == null)
            throw new ValueErrorException();

        return new Number(lob_loc.isOpen().booleanValue() ? LOB_OPEN : LOB_CLOSE );
    }

    public static Number istemporary(Blob lob_loc) {
        if (lob_loc == null)
            throw new ValueErrorException();

        Boolean b = lob_loc.isTemporary();

        // Has three outcomes: a SQL-null Boolean gives a null Number, true gives 1, and false
        // gives 0.
        if (b.isNull_booleanValue())
            return Null.toNumber();
        else if (b.booleanValue())
            return new Number(TEMPORARY);
        else
            return new Number(NOT_TEMPORARY);
    }

    public static Number istemporary(Clob lob_loc) {
        if (lob_loc == null)
            throw new ValueErrorException();

        Boolean b = lob_loc.isTemporary();

        if (b.isNull_booleanValue())
            return Null.toNumber();
        else if (b.booleanValue())
            return new Number(TEMPORARY);
        else
            return new Number(NOT_TEMPORARY);
    }

    public static void read(Blob lob_loc, Number amount, Number offset, Raw buffer) {
        if (lob_loc == null)
            throw new ValueErrorException();

        lob_loc.read(amount, offset, buffer);
    }

    public static void read(Clob lob_loc_otkuda, Number amount_, Number offset_otkuda, Varchar2 buffer_kuda) {
		// amount_ and buffer_kuda are in-out, so they must be real objects; a Java null or
		// SQL-null amount or offset is rejected before any read.
		if ((lob_loc_otkuda == null) || (amount_ == null) || (amount_.isNull_booleanValue()) ||
		    (offset_otkuda == null) || (offset_otkuda.isNull_booleanValue()) || (buffer_kuda == null))
			throw new ValueErrorException();

		// Reads into a fresh Varchar2, so buffer_kuda stays unchanged if the read or the no-data
		// check throws.
		Varchar2 buf = new Varchar2();
		// The amount is rounded into a separate Number, and the offset is truncated with
		// castToInt, so amount_ itself changes only at the end.
		Number amount = new Number(amount_.round(Number.ZERO()));

		// The eq(0) test below inspects this amount object after the read, so whatever count
		// Clob.read leaves in it decides NoDataFoundException and is copied back into amount_.
		lob_loc_otkuda.read(amount, new Number(offset_otkuda.castToInt()), buf);

		// different behavior of CLOB in comparison with BLOB
		if (amount.eq(0).booleanValue())
			throw new NoDataFoundException();

		/* binding to in-out values */
		amount_.assign(amount);
		// Both in-out arguments are assigned only after a successful read.
		buffer_kuda.assign(buf);
    }

    public static Raw substr(Blob lob_loc, Number amount, Number offset) {
        if (lob_loc == null)
            throw new ValueErrorException();

    	return lob_loc.substr(amount, offset);
    }

    public static Raw substr(Blob lob_loc, Number amount) {
        return  substr(lob_loc, amount, new Number(1));
    }

    public static Raw substr(Blob lob_loc) {
        // Reads up to MAX_BUF_SIZE bytes, starting at byte 1.
        return  substr(lob_loc, MAX_BUF_SIZE, new Number(1));
    }

    public static Varchar2 substr(Clob lob_loc, Number amount_, Number offset_) {
        // A missing (Java null) argument throws, but a SQL-null argument only gives an empty
        // Varchar2.
        if ((lob_loc == null) || (amount_ == null) || (offset_ == null))
            throw new ValueErrorException();
        else if (lob_loc.isNull_booleanValue() || amount_.isNull_booleanValue() || offset_.isNull_booleanValue())
            return new Varchar2();

        // Both values are cut to int, and a value below 1 gives an empty result; for example
        // amount 0, or offset −2, returns empty.
        Number amount = new Number(amount_.castToInt());
        Number offset = new Number(offset_.castToInt());

        if (amount.lt(1).booleanValue() || offset.lt(1).booleanValue()) {
            return new Varchar2();
        }

        try {
        	// An offset past the end gives an empty result; for example offset 11 on a
        	// 10-character Clob. If getLength fails for any reason other than an invalid locator,
        	// the failure is swallowed and the read below still runs.
        	if (offset.gt(lob_loc.getLength()).booleanValue()) {
        		return new Varchar2();
        	}
		} catch (Throwable ex) {
			// an invalid locator is reported as an internal error, other failures are ignored
			if (ex instanceof InvalidLOBLocatorSpecifiedException) {
				throw new InternalErrorCodeException();
			}
		}

        // The result is read into a new Varchar2 and returned.
        Varchar2 res = new Varchar2();

        lob_loc.read(amount, offset, res);

        return res;
    }

    /**
     * Applies the same null rules as the three-argument form, then reads from offset 1.
     */
    public static Varchar2 substr(Clob lob_loc, Number amount) {
        if ((lob_loc == null) || (amount == null))
            throw new ValueErrorException();
        else if (lob_loc.isNull_booleanValue() || amount.isNull_booleanValue())
            return new Varchar2();

        return substr(lob_loc, amount, Number.ONE());
    }

    public static Varchar2 substr(Clob lob_loc) {
        if ((lob_loc == null))
            throw new ValueErrorException();
        else if (lob_loc.isNull_booleanValue()) {
            return new Varchar2();
        }

        try {
			// The returned length is discarded; the call runs only so that the exception handling
			// below takes place before the whole Clob is converted.
			lob_loc.getLength();
		} catch (Throwable ex) {
			// an invalid locator is reported as an internal error, other failures are ignored
			if (ex instanceof InvalidLOBLocatorSpecifiedException) {
				throw new InternalErrorCodeException();
			}
		}

        // Returns the entire Clob content as a Varchar2 through its constructor.
        return new Varchar2(lob_loc);
    }

    public static void trim(Blob lob_loc, Number newlen) {
        if (lob_loc == null)
            throw new ValueErrorException();

        lob_loc.trim(newlen);
    }

    public static void trim(Clob lob_loc, Number newlen) {
        // A missing or SQL-null locator raises ValueErrorException, while a missing, SQL-null or
        // negative newlen raises INVALID_ARGVAL; newlen 0 is accepted.
        if ((lob_loc == null) || lob_loc.isNull_booleanValue())
            throw new ValueErrorException();
        else if ((newlen == null) || newlen.isNull_booleanValue() || (newlen.getIntValue() < 0))
            throw new CoreRuntimeException(CoreRuntimeException.INVALID_ARGVAL );

        lob_loc.trim(newlen);
    }

    public static void writeappend(Blob lob_loc, Number amount, Raw buffer) {
        if (lob_loc == null)
            throw new ValueErrorException();

        lob_loc.writeappend(amount, buffer);
    }

    public static void writeappend(Clob lob_loc, Number amount, Varchar2 buffer) {
        if (lob_loc == null)
            throw new ValueErrorException();

        lob_loc.writeappend(amount, buffer);
    }

    @Deprecated
    public static void writeappend(Clob lob_loc, Number amount, Clob buffer) {
        // Converts the Clob buffer to Varchar2 and appends it; a Java null on either side throws.
        if ((lob_loc != null) && (buffer != null))
            lob_loc.writeappend(amount, buffer.toVarchar2());
        else
            throw new ValueErrorException();
    }

    public static void write(Blob lob_loc, Number amount, Number offset, Raw buffer) {
        if (lob_loc == null)
            throw new ValueErrorException();

        lob_loc.write(amount, offset, buffer);
    }

    public static void write(Clob lob_loc, Number amount, Number offset, Varchar2 buffer) {
        if (lob_loc == null)
            throw new ValueErrorException();

        lob_loc.write(amount, offset, buffer);
    }

    @Deprecated
    public static void write(Clob lob_loc, Number amount, Number offset, Clob buffer) {
        // Goes through copy with a null source offset, so the null check applies to lob_loc only.
        copy(lob_loc, buffer, amount, offset);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////

    // Maps an Oracle character set id to a Java charset name
    public static String getCharSet(Number csid) {
		// Maps a numeric character set id to a Java charset name used for encoding and decoding.
		// Ids not listed fall back to UTF8, and 872 throws. csid must not be Java null.
		switch (csid.getIntValue()) {
	        case 0: return "ISO-8859-5"; 
	        case 35: return "ISO-8859-5";  
	        case 152:  return "IBM866";  
	        case 171: return "WINDOWS-1251"; 
	        case 196:  return "KOI8-R"; 
	        case 871: return "UTF8"; 
	        case 872:  throw new CoreRuntimeException("Unsupported charset UTF-EBCDIC"); 
	        case 873:  return "UTF8";   
	        case 1000: return "UTF-16LE";
	        case 2000: return "UTF-16BE";
	        case 2002: return "UTF-16LE";
	        default: return "UTF8"; 
        }
    }  

    /**
     * Returns 2 for the ids that getCharSet maps to UTF-16 names, and 1 for all other ids.
     */
    public static int getCharSetSize(Number csid) {
    	switch(csid.getIntValue()) {
    		case 1000:
    		case 2000:
    		case 2002: return 2;
    		default: return 1;
    	}
    }
    
	
   //////////////
   //checks:
	
    private static boolean checkArgValIndex(Number val) {
    	// A valid index lies in 1..LOB_MAX_SIZE inclusive; Java null and SQL null both fail.
    	if (isNull(val) || val.lt(ONE).booleanValue() || val.gt(LOB_MAX_SIZE).booleanValue()) {
    		return false;
    	}
    	return true;
    }
    
    private static boolean checkArgValNotNegative(Number val) {
    	// Accepts zero and any positive value; null fails.
    	if (isNull(val) || val.lt(ZERO).booleanValue()) {
    		return false;
    	}
    	return true;
    }
    
    private static boolean isNull(Number val) {
    	// Treats a Java null and a SQL-null Number the same way.
    	if (val == null || val.isNull_booleanValue()) {
    		return true;
    	}
    	return false;
    }
    
	//////////////
	  // Conversion functions
    
    public static void converttoclob(Clob dest_lob, Blob src_blob, Number amount, Number dest_offset, Number src_offset, Number blob_csid, Number lang_context, Number warning) {
    	
    	//arguments check
    	if (isNull(amount) || isNull(src_offset) || isNull(dest_offset) ||
    		isNull(blob_csid) || isNull(lang_context))
    		throw new CoreRuntimeException(CoreRuntimeException.VALUE_ERROR);
 
    	// Nullness of all numeric arguments is checked first, then the locators, and only then the
    	// value ranges, so a null amount reports VALUE_ERROR rather than INVALID_ARGVAL.
    	if (dest_lob == null || dest_lob.isNull_booleanValue())
    		throw new CoreRuntimeException(CoreRuntimeException.VALUE_ERROR);
    	
    	if (src_blob == null || src_blob.isNull_booleanValue())
    		throw new CoreRuntimeException(CoreRuntimeException.VALUE_ERROR);
    	
    	// amount and both offsets must be in 1..LOB_MAX_SIZE; blob_csid and lang_context must not
    	// be negative.
    	if (!checkArgValIndex(amount) || !checkArgValIndex(src_offset) || 
    		!checkArgValIndex(dest_offset) || !checkArgValNotNegative(blob_csid) ||
    		!checkArgValNotNegative(lang_context)) {

    		throw new CoreRuntimeException(CoreRuntimeException.INVALID_ARGVAL);
    	}
    
	    Number srcLobLen = src_blob.getLength();
    
    	// With the default csid, only offsets into non-empty lobs are checked. For example, dest
    	// length 5 with dest_offset 7 throws −22994, but an empty dest_lob accepts any offset.
    	if (blob_csid.eq(DEFAULT_CSID).booleanValue()) {
			if (!((dest_lob.getLength()).eq(ZERO)).booleanValue()) {
				if (dest_offset.gt(dest_lob.getLength()).booleanValue()) {
					throw new CoreRuntimeException(-22994);
				}
			}
	    	if (!((src_blob.getLength()).eq(ZERO)).booleanValue()) {
				if (src_offset.gt(src_blob.getLength()).booleanValue()) {
					throw new CoreRuntimeException(-22994);
				}
	    	}
    	} else {
    		// With an explicit csid: amount 1 throws; an amount larger than the source throws
    		// unless it equals LOB_MAX_SIZE; an amount equal to the source length throws; an
    		// src_offset past the end throws.
    		if (amount.eq(ONE).booleanValue()) {
				throw new CoreRuntimeException(-22923);
    		}
			if  (!amount.equals(LOB_MAX_SIZE) && amount.gt(srcLobLen).booleanValue()) {
				throw new CoreRuntimeException(-22993);
    		}

    		if (amount.equals(srcLobLen))	{
				throw new CoreRuntimeException(-20666);
    		}
    		
			if (src_offset.gt(srcLobLen).booleanValue()) {
				throw new CoreRuntimeException(-22994);
			}
    	}
    	
    	int newLen = 0;
    	// An amount beyond the source length copies from src_offset to the end. For example,
    	// length 10 and src_offset 4 give 10−4+1 = 7 bytes. Otherwise exactly amount bytes are
    	// copied.
    	if ( amount.gt(srcLobLen).booleanValue() ) {
    		newLen = srcLobLen.subtract(src_offset).getIntValue() + 1;
    	} else {
    		newLen = amount.getIntValue();
    	}
    	
    	try { 
    		// Converts the 1-based offsets to 0-based indexes.
    		int offset = src_offset.getIntValue() - 1;
    		int desOffset = dest_offset.getIntValue() - 1;
    		int zeroDesOffset = desOffset;
    		
    		byte[] newValue = new byte[newLen + 1];
    		// Copies bytes offset..offset+newLen−1, so src_offset 4 and newLen 7 take indexes
    		// 3..9; Arrays.copyOfRange pads with zero bytes if the end runs past the array.
    		newValue = Arrays.copyOfRange(src_blob.getValue(), offset, offset+newLen);
    		// Decoding with the String constructor replaces malformed input with the replacement
    		// character, which the warning count picks up later.
    		String strVal = new String(newValue, getCharSet(blob_csid));
	       
    		// With dest_offset 1, desOffset is 0, and the decoded text replaces dest_lob entirely.
    		if (desOffset > 0) {
        		String destLobStr = "";
	           //в выходной параметр сливается начальная часть dest_lob'a перед 
	           //dest_offset и strVal 
	        	
	        	if (dest_lob.getLength().gt(ZERO).booleanValue()) {
	        		// Only the part of dest_lob before dest_offset is kept, and anything after it
	        		// is dropped. For example, with length 5 and dest_offset 3, the first 2
	        		// characters stay; with dest_offset 8, all 5 stay and 2 spaces follow.
	        		int destLobLength = dest_lob.getLength().getIntValue();
	        		if (desOffset > destLobLength) {
	        			zeroDesOffset = desOffset - destLobLength;
	        			destLobStr = dest_lob.getValue();
	        		} else {
	        			destLobStr = dest_lob.getValue().substring(0, desOffset);
	        			zeroDesOffset = 0;
	        		}
	        	}
	        	
	        	// pad with spaces beyond the end of dest_lob
	        	if (zeroDesOffset > 0) {
	        		destLobStr = destLobStr.concat(StringUtils.leftPad("", zeroDesOffset, " "));
	        	}
	        		
	        	strVal = destLobStr.concat(strVal);
            }
    		
    		// dest_lob is replaced by the kept prefix followed by the decoded text.
    		dest_lob.assign(new Varchar2(strVal));
    		// Advances src_offset by the bytes consumed; for example, 4 + 7 = 11.
    		src_offset.assign(src_offset.add(new Number(newLen)));
    		// dest_offset becomes the length of the whole result plus one, which is the position
    		// just after the written text.
    		dest_offset.assign(strVal.length() + 1);
    		// warning counts replacement characters in the whole result, including any already in
    		// the kept dest_lob prefix.
    		warning.assign(strVal.codePoints().filter(ch -> isReplacementCharacter(ch)).count());
    		
	        } catch (Exception e) {
	        	// Any Exception, such as an unsupported charset or an out-of-range substring, is
	        	// rewrapped with the call name.
	        	throw new CoreRuntimeException("converttoclob call", e);
	        }

    } 

    private static boolean isReplacementCharacter(int ch)
    {
       // 0xFFFD is the Unicode replacement character.
       return ch == 0xfffd;
    }
    
    // Converts CLOB data to BLOB using the given character set
	public static void converttoblob(Blob dest_lob, Clob src_clob, Number amount, Number dest_offset, Number src_offset, Number blob_csid, Number lang_context, Number warning) {
		
		// Validates arguments with the same order and rules as converttoclob.
		if (isNull(amount) || isNull(src_offset) || isNull(dest_offset) ||
	    	isNull(blob_csid) || isNull(lang_context))
	    	throw new CoreRuntimeException(CoreRuntimeException.VALUE_ERROR);
	 
	    	if (dest_lob == null || dest_lob.isNull_booleanValue())
	    		throw new CoreRuntimeException(CoreRuntimeException.VALUE_ERROR);
	    	
	    	if (src_clob == null || src_clob.isNull_booleanValue())
	    		throw new CoreRuntimeException(CoreRuntimeException.VALUE_ERROR);
	    	
	    	if (!checkArgValIndex(amount) || !checkArgValIndex(src_offset) || 
	    		!checkArgValIndex(dest_offset) || !checkArgValNotNegative(blob_csid) ||
	    		!checkArgValNotNegative(lang_context)) {
	    	
	    		throw new CoreRuntimeException(CoreRuntimeException.INVALID_ARGVAL);

	    	}

	    	// With the default csid, the only extra check is src_offset against the source length;
	    	// a non-default csid adds no checks here.
	    	if (blob_csid.eq(DEFAULT_CSID).booleanValue()) {
				if (src_offset.gt(src_clob.getLength()).booleanValue()) {
					throw new CoreRuntimeException(-22994);
				}

	    	}

	    	Number len = src_clob.getLength();
	    	
	    	// An empty source clob returns without touching dest_lob, the offsets or the
	    	// warning.
	    	if (len.eq(0).booleanValue()) {
	    		return ;
	    	}
	    	
	   		try {
	       		Number newLen;
	       		// newLen counts characters. An amount beyond the length reads to the end: length
	       		// 10 and src_offset 3 give 10−3+1 = 8.
	       		if (amount.gt(len).booleanValue()) {
	       			newLen = len.subtract(src_offset).add(1);
	       		} else {
	       			newLen = new Number(amount);
	       		}
	       		
		    	// The 0-based byte position where the encoded text will start in the result.
		    	int desOffset = dest_offset.getIntValue() - 1;
	    		
	    		Varchar2 buffer = new Varchar2();
	    		
	    		// Reads newLen characters starting at src_offset into a temporary buffer.
	    		src_clob.read(newLen, src_offset, buffer);

	    		// Encodes with the mapped charset; an unknown name raises
	    		// UnsupportedEncodingException, which is handled below.
	    		byte[] newValue = buffer.getValue().getBytes(getCharSet(blob_csid));
	    		
	    		if (desOffset > 0) {
	    			// Builds desOffset leading bytes followed by the encoded text; for example,
	    			// dest_offset 4 gives 3 leading bytes. Existing dest bytes fill that lead, any
	    			// gap left by a shorter dest_lob stays zero, and dest bytes after the lead are
	    			// dropped.
	    			byte[] newValue2 = new byte[desOffset + newValue.length];
	    			System.arraycopy(newValue, 0, newValue2, desOffset, newValue.length);
	    			if (desOffset < dest_lob.getLength().getIntValue()){
		    			System.arraycopy(dest_lob.getValue(), 0, newValue2, 0, desOffset);
	    			} else if (dest_lob.getLength().gt(ZERO).booleanValue()) {
		    			System.arraycopy(dest_lob.getValue(), 0, newValue2, 0, dest_lob.getLength().getIntValue());
	    			}
	    			newValue = newValue2;
	    		}
	    		
	    		// src_offset advances by the character count newLen; dest_offset becomes the total
	    		// byte length plus one; the warning is always 0 on this path.
	    		src_offset.assign(src_offset.add(new Number(newLen)));
	    		dest_offset.assign(newValue.length + 1);
	    		warning.assign(0);
	    		
	    		// dest_lob is assigned only after the offsets and warning have been updated.
	    		dest_lob.assign(newValue);
	    	} catch (UnsupportedEncodingException e) {
	    		// Only an encoding failure is wrapped; other exceptions propagate unchanged.
	    		throw new CoreRuntimeException("converttoblob call", e);
	    	}
	    }
}
