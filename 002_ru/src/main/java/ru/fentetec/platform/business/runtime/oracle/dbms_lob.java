/*
 * Exposes large-object (BLOB and CLOB) routines to the platform's package runtime as a package
 * named dbms_lob. The annotations on each constant, routine and parameter carry its package-level
 * name, base type, direction and default. Most routines come as a Blob and a Clob overload that
 * pass their arguments unchanged to the static DbmsLob helpers, and some have shorter unannotated
 * overloads for Java callers. The createtemporary and open routines check their arguments and then
 * call the lob object directly. The two conversion routines choose at each call between DbmsLob
 * and a Service implementation that is looked up once when the class loads.
 */
package ru.fentetec.platform.business.runtime.oracle;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplVariable;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.UnopenedFileException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.type.AbstractClob;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.DbmsLob;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Marker the package runtime uses to find this class. Every value it shares is a static final, so
 * instances carry no state of their own.
 */
@PackageImplementation
public class dbms_lob  extends Package {
    /**
     * Fixed serialization id, needed because the Package base type is serialized along with this
     * subclass.
     */
    private static final long serialVersionUID = -4276007066048635922L;

    /**
     * Named exception type exposed as unopened_file so package code can raise and catch it by that
     * name. Its behaviour comes entirely from UnopenedFileException.
     */
    public static final class unopened_file extends UnopenedFileException	{
        private static final long serialVersionUID = 1L;
    }

    /**
     * Resolved once during class initialisation and never refreshed. If the lookup yields null,
     * both conversion routines always use the DbmsLob code path.
     */
    private static final Service INSTANCE = ServiceUtils.lookup(Service.class, null,false);

    /**
     * Open-mode value for read-only access. The open routines treat every mode other than
     * lob_readwrite as read-only.
     */
    @PackageImplVariable(name = "lob_readonly", base ="binary_integer", def = "0")
    public final static Number lob_readonly = new Number(0);

    /**
     * The only open_mode value that open maps to READ_WRITE. It is compared by value through eq,
     * so any Number equal to 1 selects read-write.
     */
    @PackageImplVariable(name = "lob_readwrite", base ="binary_integer", def = "1")
    public final static Number lob_readwrite = new Number(1);

    /**
     * Duration code declared next to transaction and session. Package callers can pass it as the
     * dur argument of createtemporary.
     */
    @PackageImplVariable(name = "call", base ="pls_integer", def = "12")
    public final static Number call = new Number(12);

    /**
     * Duration code exposed for the dur argument of createtemporary. This class does not interpret
     * it.
     */
    @PackageImplVariable(name = "transaction", base ="pls_integer", def = "11")
    public final static Number transaction = new Number(11);

    /**
     * Duration code 10. It matches the dur default in the createtemporary annotations and is what
     * the two-argument Blob createtemporary overload passes.
     */
    @PackageImplVariable(name = "session", base ="pls_integer", def = "10")
    public final static Number session = new Number(10);

    /**
     * Built from a string because 18446744073709551615 (2^64 - 1) is larger than Long.MAX_VALUE
     * (9223372036854775807) and cannot be written as a long literal. The same value is the
     * annotated default for the compare amount.
     */
    @PackageImplVariable(name = "lobmaxsize", base ="integer", def = "18446744073709551615")
    public final static Number lobmaxsize = new Number("18446744073709551615");

    /**
     * Character set id constant that callers can pass as blob_csid to converttoclob and
     * converttoblob.
     */
    @PackageImplVariable(name = "default_csid", base ="integer", def = "0")
    public final static Number default_csid = new Number(0);

    /**
     * Constant that callers can compare against the warning out-parameter of the conversion
     * routines.
     */
    @PackageImplVariable(name = "no_warning", base ="integer", def = "0")
    public final static Number no_warning = new Number(0);

    /**
     * Starting value callers can place in lang_context before the first conversion call.
     */
    @PackageImplVariable(name = "default_lang_ctx", base ="integer", def = "0")
    public final static Number default_lang_ctx = new Number(0);

    /**
     * Appends src_lob to dst_lob through DbmsLob. Because the method returns void, the inout
     * result can reach the caller only through the Blob object that was passed in.
     */
    @PackageImplFunction(name = "append")
    public void append(@PackageImplFunctionParam(name = "dest_lob", dir ="inout", base ="blob") Blob dst_lob,
                       @PackageImplFunctionParam(name = "src_lob", dir ="in", base ="blob") Blob src_lob) {
        DbmsLob.append(dst_lob, src_lob);
    }

    /**
     * Clob form of append. The annotation declares dest_lob inout, so any change shows up in the
     * caller's Clob object.
     */
    @PackageImplFunction(name = "append")
    public void append(@PackageImplFunctionParam(name = "dest_lob", dir ="inout", base ="clob") Clob dst_lob,
                       @PackageImplFunctionParam(name = "src_lob", dir ="in", base ="clob") Clob src_lob) {
        DbmsLob.append(dst_lob, src_lob);
    }

    /**
     * Closes a Clob by passing it to DbmsLob.close. Whether the lob was open first is checked
     * there, not here.
     */
    @PackageImplFunction(name = "close")
    public void close(@PackageImplFunctionParam(name = "lob", dir ="inout", base ="clob") Clob lob) {
        DbmsLob.close(lob);
    }
    /**
     * Blob form of close. It passes the lob through unchanged.
     */
    @PackageImplFunction(name = "close")
    public void close(@PackageImplFunctionParam(name = "lob", dir ="inout", base ="blob") Blob lob) {
        DbmsLob.close(lob);
    }

    /**
     * Annotated Blob compare. The package runtime fills the omitted trailing arguments from the
     * def values: amount defaults to lobmaxsize, and both offsets default to 1.
     */
    @PackageImplFunction(name = "compare", resbase = "integer")
    public Number compare(@PackageImplFunctionParam(name = "lob_1", dir ="in", base ="blob") Blob lob1,
                              @PackageImplFunctionParam(name = "lob_2", dir ="in", base ="blob") Blob lob2,
                              @PackageImplFunctionParam(name = "amount", dir ="in", base ="integer", def = "18446744073709551615")  Number amount,
                              @PackageImplFunctionParam(name = "offset_1", dir ="in", base ="integer", def = "1")  Number offset_1,
                              @PackageImplFunctionParam(name = "offset_2", dir ="in", base ="integer", def = "1")  Number offset_2) {
        return DbmsLob.compare(lob1, lob2, amount, offset_1, offset_2);
    }

    /**
     * Unannotated Java overload. It passes only four arguments to the DbmsLob overload of the same
     * arity, so this class does not fill in offset_2 itself.
     */
    public Number compare(Blob lob1, Blob lob2, Number amount, Number offset_1) {
        return DbmsLob.compare(lob1, lob2, amount, offset_1);
    }

    /**
     * Two-argument-shorter form. Both offsets are left for DbmsLob.compare to decide.
     */
    public Number compare(Blob lob1, Blob lob2, Number amount) {
        return DbmsLob.compare(lob1, lob2, amount);
    }

    /**
     * Shortest Blob compare. Amount and both offsets are left for the matching DbmsLob overload.
     */
    public Number compare(Blob lob1, Blob lob2) {
        return DbmsLob.compare(lob1, lob2);
    }

    /**
     * Clob counterpart of the annotated compare. It has the same defaults: amount lobmaxsize,
     * offsets 1 and 1.
     */
    @PackageImplFunction(name = "compare", resbase = "integer")
    public Number compare(@PackageImplFunctionParam(name = "lob_1", dir ="in", base ="clob") Clob lob1,
                              @PackageImplFunctionParam(name = "lob_2", dir ="in", base ="clob") Clob lob2,
                              @PackageImplFunctionParam(name = "amount", dir ="in", base ="integer", def = "18446744073709551615")  Number amount,
                              @PackageImplFunctionParam(name = "offset_1", dir ="in", base ="integer", def = "1")  Number offset_1,
                              @PackageImplFunctionParam(name = "offset_2", dir ="in", base ="integer", def = "1")  Number offset_2) {
        return DbmsLob.compare(lob1, lob2, amount, offset_1, offset_2);
    }

    /**
     * Clob form without offset_2. It forwards to the DbmsLob overload of the same arity.
     */
    public Number compare(Clob lob1, Clob lob2, Number amount, Number offset_1) {
        return DbmsLob.compare(lob1, lob2, amount, offset_1);
    }

    /**
     * Clob form without either offset. It forwards unchanged.
     */
    public Number compare(Clob lob1, Clob lob2, Number amount) {
        return DbmsLob.compare(lob1, lob2, amount);
    }

    /**
     * Shortest Clob compare. It relies on the matching DbmsLob overload for every omitted value.
     */
    public Number compare(Clob lob1, Clob lob2) {
        return DbmsLob.compare(lob1, lob2);
    }

    /**
     * Copies amount units from src_lob at src_offset into dest_lob at dst_offset. Unlike compare,
     * amount has no def value, so package callers must supply it.
     */
    @PackageImplFunction(name = "copy")
    public void copy(@PackageImplFunctionParam(name = "dest_lob", dir ="inout", base ="blob") Blob dest_lob,
                     @PackageImplFunctionParam(name = "src_lob", dir ="in", base ="blob") Blob src_lob,
                     @PackageImplFunctionParam(name = "amount", dir ="in", base ="integer") Number amount,
                     @PackageImplFunctionParam(name = "dest_offset", dir ="in", base ="integer", def = "1") Number dst_offset,
                     @PackageImplFunctionParam(name = "src_offset", dir ="in", base ="integer", def = "1") Number src_offset) {
        DbmsLob.copy(dest_lob, src_lob, amount, dst_offset, src_offset);
    }

    /**
     * Java overload without src_offset. It forwards to the four-argument DbmsLob.copy.
     */
    public void copy(Blob dest_lob, Blob src_lob, Number amount, Number dest_offset) {
        DbmsLob.copy(dest_lob, src_lob, amount, dest_offset);
    }

    /**
     * Java overload without either offset. It forwards to the three-argument DbmsLob.copy.
     */
    public void copy(Blob dest_lob, Blob src_lob, Number amount) {
        DbmsLob.copy(dest_lob, src_lob, amount);
    }

    /**
     * Clob form of the annotated copy, with the same required amount and default offsets of 1.
     */
    @PackageImplFunction(name = "copy")
    public void copy(@PackageImplFunctionParam(name = "dest_lob", dir ="inout", base ="clob") Clob dest_lob,
                     @PackageImplFunctionParam(name = "src_lob", dir ="in", base ="clob") Clob src_lob,
                     @PackageImplFunctionParam(name = "amount", dir ="in", base ="integer") Number amount,
                     @PackageImplFunctionParam(name = "dest_offset", dir ="in", base ="integer", def = "1") Number dst_offset,
                     @PackageImplFunctionParam(name = "src_offset", dir ="in", base ="integer", def = "1") Number src_offset) {
        DbmsLob.copy(dest_lob, src_lob, amount, dst_offset, src_offset);
    }

    /**
     * Clob copy without src_offset. It forwards to the matching DbmsLob overload.
     */
    public void copy(Clob dest_lob, Clob src_lob, Number amount, Number dest_offset) {
        DbmsLob.copy(dest_lob, src_lob, amount, dest_offset);
    }

    /**
     * Clob copy without offsets. It forwards unchanged.
     */
    public void copy(Clob dest_lob, Clob src_lob, Number amount) {
        DbmsLob.copy(dest_lob, src_lob, amount);
    }

    /**
     * Turns an existing Blob object into a temporary lob by calling makeTemporary on it. This does
     * not go through DbmsLob, so the null check below is the only guard this class adds.
     */
    @PackageImplFunction(name = "createtemporary")
    public void createtemporary(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="blob") Blob dest_loc,
                                @PackageImplFunctionParam(name = "cache", dir ="in", base ="boolean") Boolean cache,
                                @PackageImplFunctionParam(name = "dur", dir ="in", base ="pls_integer", def = "10") Number dur) {
        // A null locator is rejected with ValueErrorException before makeTemporary is called.
        // Without this check the call would dereference null.
        if (dest_loc == null) {
            throw new ValueErrorException();
        }
        // The cache flag and dur pass through untouched. Their validation and meaning belong to
        // makeTemporary.
        dest_loc.makeTemporary(cache, dur);
    }

    /**
     * Java shortcut that fills dur with the session constant (10), the same value as the annotated
     * default.
     */
    public void createtemporary(Blob dest_loc, Boolean cache) {
        createtemporary(dest_loc, cache, session);
    }

    /**
     * Clob form of createtemporary. It applies the same null check and the same direct
     * makeTemporary call.
     */
    @PackageImplFunction(name = "createtemporary")
    public void createtemporary(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="clob") Clob dest_loc,
                                @PackageImplFunctionParam(name = "cache", dir ="in", base ="boolean") Boolean cache,
                                @PackageImplFunctionParam(name = "dur", dir ="in", base ="pls_integer", def = "10") Number dur) {
        if (dest_loc == null) {
            throw new ValueErrorException();
        }
        dest_loc.makeTemporary(cache, dur);
    }

    /**
     * This Clob shortcut passes the Number from Null.toNumber() as dur, while the Blob shortcut
     * passes session (10).
     */
    public void createtemporary(Clob dest_loc, Boolean cache) {
        createtemporary(dest_loc, cache, Null.toNumber());
    }

    /**
     * Erases amount units starting at offset. Because amount is declared inout, DbmsLob may report
     * the count actually erased back through the same Number object.
     */
    @PackageImplFunction(name = "erase")
    public void erase(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="blob") Blob lob_loc,
                      @PackageImplFunctionParam(name = "amount", dir ="inout", base ="integer") Number amount,
                      @PackageImplFunctionParam(name = "offset", dir ="in", base ="integer", def = "1") Number offset) {
        DbmsLob.erase(lob_loc, amount, offset);
    }

    /**
     * Java overload without offset. It forwards to the two-argument DbmsLob.erase.
     */
    public void erase(Blob lob_loc, Number amount) {
        DbmsLob.erase(lob_loc, amount);
    }

    /**
     * Clob form of erase, with amount declared inout and offset defaulting to 1.
     */
    @PackageImplFunction(name = "erase")
    public void erase(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="clob") Clob lob_loc,
                      @PackageImplFunctionParam(name = "amount", dir ="inout", base ="integer") Number amount,
                      @PackageImplFunctionParam(name = "offset", dir ="in", base ="integer", def = "1") Number offset) {
        DbmsLob.erase(lob_loc, amount, offset);
    }

    /**
     * Clob erase without offset. It forwards to the matching DbmsLob overload.
     */
    public void erase(Clob lob_loc, Number amount) {
        DbmsLob.erase(lob_loc, amount);
    }

    /**
     * Frees a temporary Blob through DbmsLob. No null or temporariness check is done here.
     */
    @PackageImplFunction(name = "freetemporary")
    public void freetemporary(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="blob") Blob lob_loc) {
        DbmsLob.freetemporary(lob_loc);
    }

    /**
     * Clob form of freetemporary. It forwards unchanged.
     */
    @PackageImplFunction(name = "freetemporary")
    public void freetemporary(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="clob") Clob lob_loc) {
        DbmsLob.freetemporary(lob_loc);
    }

    /**
     * Returns the chunk size that DbmsLob reports for the Blob, with the result declared as
     * integer.
     */
    @PackageImplFunction(name = "getchunksize", resbase = "integer")
    public Number getchunksize(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="blob") Blob lob_loc) {
        return DbmsLob.getchunksize(lob_loc);
    }

    /**
     * Clob form of getchunksize.
     */
    @PackageImplFunction(name = "getchunksize", resbase = "integer")
    public Number getchunksize(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="clob") Clob lob_loc) {
        return DbmsLob.getchunksize(lob_loc);
    }

    /**
     * Returns the storage limit that DbmsLob reports for the Blob.
     */
    @PackageImplFunction(name = "get_storage_limit", resbase = "integer")
    public Number get_storage_limit(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="blob") Blob lob_loc) {
        return DbmsLob.get_storage_limit(lob_loc);
    }

    /**
     * Clob form of get_storage_limit.
     */
    @PackageImplFunction(name = "get_storage_limit", resbase = "integer")
    public Number get_storage_limit(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="clob") Clob lob_loc) {
        return DbmsLob.get_storage_limit(lob_loc);
    }

    /**
     * Returns the length of the Blob as computed by DbmsLob.
     */
    @PackageImplFunction(name = "getlength", resbase = "integer")
    public Number getlength(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="blob") Blob lob_loc) {
        return DbmsLob.getlength(lob_loc);
    }

    /**
     * Clob form of getlength. The result comes straight from DbmsLob.
     */
    @PackageImplFunction(name = "getlength", resbase = "integer")
    public Number getlength(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="clob") Clob lob_loc) {
        return DbmsLob.getlength(lob_loc);
    }

    /**
     * Searches a Clob for a Varchar2 pattern, starting at offset and looking for the nth
     * occurrence. Both default to 1 in the annotation.
     */
    @PackageImplFunction(name = "instr", resbase = "integer")
    public Number instr(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="clob") Clob lob_loc,
                        @PackageImplFunctionParam(name = "pattern", dir ="in", base ="varchar2") Varchar2 pattern,
                        @PackageImplFunctionParam(name = "offset", dir ="in", base ="integer", def = "1") Number offset,
                        @PackageImplFunctionParam(name = "nth", dir ="in", base ="integer", def = "1") Number nth) {
        return DbmsLob.instr(lob_loc, pattern, offset, nth);
    }

    /**
     * Java overload without nth. It forwards to the three-argument DbmsLob.instr.
     */
    public Number instr(Clob lob_loc, Varchar2 pattern, Number offset) {
        return DbmsLob.instr(lob_loc, pattern, offset);
    }

    /**
     * Java overload with only lob and pattern. It forwards to the two-argument DbmsLob.instr.
     */
    public Number instr(Clob lob_loc, Varchar2 pattern) {
        return DbmsLob.instr(lob_loc, pattern);
    }

    /**
     * Blob search with a Raw pattern and no offset or nth. It forwards to the matching DbmsLob
     * overload.
     */
    public Number instr(Blob lob_loc, Raw pattern) {
        return DbmsLob.instr(lob_loc, pattern);
    }

    /**
     * Blob search with an offset and no nth.
     */
    public Number instr(Blob lob_loc, Raw pattern, Number offset) {
        return DbmsLob.instr(lob_loc, pattern, offset);
    }

    /**
     * Annotated Blob instr, searching for a Raw pattern with offset and nth defaulting to 1.
     */
    @PackageImplFunction(name = "instr", resbase = "integer")
    public Number instr(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="blob") Blob lob_loc,
                        @PackageImplFunctionParam(name = "pattern", dir ="in", base ="raw") Raw pattern,
                        @PackageImplFunctionParam(name = "offset", dir ="in", base ="integer", def = "1") Number offset,
                        @PackageImplFunctionParam(name = "nth", dir ="in", base ="integer", def = "1") Number nth) {
        return DbmsLob.instr(lob_loc, pattern, offset, nth);
    }

    /**
     * Annotated isopen for Blob. The integer result comes from DbmsLob.isopen.
     */
    @PackageImplFunction(name = "isopen", resbase = "integer")
    public Number isopen(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="blob") Blob lob_loc) {
        return DbmsLob.isopen(lob_loc);
    }

    /**
     * Unannotated Clob isopen. It is reachable from Java and forwards to DbmsLob.isopen.
     */
    public Number isopen(Clob lob_loc) {
        return DbmsLob.isopen(lob_loc);
    }

    /**
     * Returns the integer that DbmsLob.istemporary reports for the Blob.
     */
    @PackageImplFunction(name = "istemporary", resbase = "integer")
    public Number istemporary(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="blob") Blob lob_loc) {
        return DbmsLob.istemporary(lob_loc);
    }

    /**
     * Clob form of istemporary.
     */
    @PackageImplFunction(name = "istemporary", resbase = "integer")
    public Number istemporary(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="clob") Clob lob_loc) {
        return DbmsLob.istemporary(lob_loc);
    }

    /**
     * Opens a Blob directly on the object rather than through DbmsLob, mapping the numeric
     * open_mode to a Blob.Mode value.
     */
    @PackageImplFunction(name = "open")
    public void open(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="blob") Blob lob_loc,
                     @PackageImplFunctionParam(name = "open_mode", dir ="in", base ="binary_integer") Number open_mode) {
        // A null locator raises ValueErrorException before the mode is examined.
        if (lob_loc == null) {
            throw new ValueErrorException();
        }
        // A Java null or a Number whose isNull_booleanValue() reports true also raises
        // ValueErrorException. This keeps eq below from running on a missing mode.
        if (open_mode == null || open_mode.isNull_booleanValue()) {
            throw new ValueErrorException();
        }
        // Only a mode equal to lob_readwrite selects READ_WRITE. For example, 1 gives READ_WRITE,
        // while 0 or 7 fall to the else branch and give READ_ONLY.
        if (open_mode.eq(lob_readwrite).booleanValue()) {
            lob_loc.open(Blob.Mode.READ_WRITE);
        } else {
            lob_loc.open(Blob.Mode.READ_ONLY);
        }
    }

    /**
     * Clob form of open, with the same two null checks. It uses AbstractClob.Mode instead of
     * Blob.Mode.
     */
    @PackageImplFunction(name = "open")
    public void open(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="clob") Clob lob_loc,
                     @PackageImplFunctionParam(name = "open_mode", dir ="in", base ="binary_integer") Number open_mode) {
        if (lob_loc == null) {
            throw new ValueErrorException();
        }
        if (open_mode == null || open_mode.isNull_booleanValue()) {
            throw new ValueErrorException();
        }
        // Same mapping as the Blob form: 1 selects READ_WRITE and every other non-null value
        // selects READ_ONLY.
        if (open_mode.eq(lob_readwrite).booleanValue()) {
            lob_loc.open(AbstractClob.Mode.READ_WRITE);
        } else {
            lob_loc.open(AbstractClob.Mode.READ_ONLY);
        }
    }

    /**
     * Reads amount bytes from offset into buffer. Since the method returns void, the out buffer
     * and the inout amount can change only through the Raw and Number objects passed in.
     */
    @PackageImplFunction(name = "read")
    public void read(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="blob") Blob lob_loc,
                     @PackageImplFunctionParam(name = "amount", dir ="inout", base ="integer") Number amount,
                     @PackageImplFunctionParam(name = "offset", dir ="in", base ="integer") Number offset,
                     @PackageImplFunctionParam(name = "buffer", dir ="out", base ="raw") Raw buffer) {
        DbmsLob.read(lob_loc, amount, offset, buffer);
    }

    /**
     * Clob form of read. The text lands in the passed Varchar2 buffer, and amount is inout.
     */
    @PackageImplFunction(name = "read")
    public void read(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="clob") Clob lob_loc_otkuda,
                     @PackageImplFunctionParam(name = "amount", dir ="inout", base ="integer") Number amount_,
                     @PackageImplFunctionParam(name = "offset", dir ="in", base ="integer") Number offset_otkuda,
                     @PackageImplFunctionParam(name = "buffer", dir ="out", base ="varchar2") Varchar2 buffer_kuda) {
        DbmsLob.read(lob_loc_otkuda, amount_, offset_otkuda, buffer_kuda);
    }

    /**
     * Returns a Raw slice of the Blob. The annotation sets amount to 32767 and offset to 1 when
     * package callers omit them.
     */
    @PackageImplFunction(name = "substr", resbase = "raw")
    public Raw substr(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="blob") Blob lob_loc,
                          @PackageImplFunctionParam(name = "amount", dir ="in", base ="integer", def = "32767") Number amount,
                          @PackageImplFunctionParam(name = "offset", dir ="in", base ="integer", def = "1") Number offset) {
        return DbmsLob.substr(lob_loc, amount, offset);
    }

    /**
     * Java overload without offset. It forwards to the two-argument DbmsLob.substr.
     */
    public Raw substr(Blob lob_loc, Number amount) {
        return DbmsLob.substr(lob_loc, amount);
    }

    /**
     * Java overload with only the lob. Amount and offset are left to DbmsLob.substr.
     */
    public Raw substr(Blob lob_loc) {
        return DbmsLob.substr(lob_loc);
    }

    /**
     * Clob form of substr, returning Varchar2 with the same defaults of 32767 and 1.
     */
    @PackageImplFunction(name = "substr", resbase = "varchar2")
    public Varchar2 substr(@PackageImplFunctionParam(name = "lob_loc", dir ="in", base ="clob") Clob lob_loc,
                             @PackageImplFunctionParam(name = "amount", dir ="in", base ="integer", def = "32767") Number amount,
                             @PackageImplFunctionParam(name = "offset", dir ="in", base ="integer", def = "1") Number offset) {
        return DbmsLob.substr(lob_loc, amount, offset);
    }

    /**
     * Clob substr without offset. It forwards unchanged.
     */
    public Varchar2 substr(Clob lob_loc, Number amount) {
        return DbmsLob.substr(lob_loc, amount);
    }

    /**
     * Clob substr with only the lob. It forwards unchanged.
     */
    public Varchar2 substr(Clob lob_loc) {
        return DbmsLob.substr(lob_loc);
    }

    /**
     * Cuts the Blob to newlen through DbmsLob. No default is given, so newlen is required.
     */
    @PackageImplFunction(name = "trim")
    public void trim(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="blob") Blob lob_loc,
                     @PackageImplFunctionParam(name = "newlen", dir ="in", base ="integer") Number newlen) {
        DbmsLob.trim(lob_loc, newlen);
    }

    /**
     * Clob form of trim.
     */
    @PackageImplFunction(name = "trim")
    public void trim(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="clob") Clob lob_loc,
                     @PackageImplFunctionParam(name = "newlen", dir ="in", base ="integer") Number newlen) {
        DbmsLob.trim(lob_loc, newlen);
    }

    /**
     * Appends amount bytes from the Raw buffer to the end of the Blob through DbmsLob.
     */
    @PackageImplFunction(name = "writeappend")
    public void writeappend(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="blob") Blob lob_loc,
                            @PackageImplFunctionParam(name = "amount", dir ="in", base ="integer") Number amount,
                            @PackageImplFunctionParam(name = "buffer", dir ="in", base ="raw") Raw buffer) {
        DbmsLob.writeappend(lob_loc, amount, buffer);
    }

    /**
     * Clob form of writeappend, taking a Varchar2 buffer.
     */
    @PackageImplFunction(name = "writeappend")
    public void writeappend(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="clob") Clob lob_loc,
                            @PackageImplFunctionParam(name = "amount", dir ="in", base ="integer") Number amount,
                            @PackageImplFunctionParam(name = "buffer", dir ="in", base ="varchar2") Varchar2 buffer) {
        DbmsLob.writeappend(lob_loc, amount, buffer);
    }

    /**
     * Unannotated overload that takes a Clob buffer instead of Varchar2. It forwards to the
     * DbmsLob.writeappend overload that accepts a Clob.
     */
    @Deprecated
    public void writeappend(Clob lob_loc, Number amount, Clob buffer) {
        DbmsLob.writeappend(lob_loc, amount, buffer);
    }

    /**
     * Writes amount bytes from the Raw buffer at offset. Unlike read, every argument except the
     * lob is in-only here.
     */
    @PackageImplFunction(name = "write")
    public void write(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="blob") Blob lob_loc,
                          @PackageImplFunctionParam(name = "amount", dir ="in", base ="integer") Number amount,
                          @PackageImplFunctionParam(name = "offset", dir ="in", base ="integer") Number offset,
                          @PackageImplFunctionParam(name = "buffer", dir ="in", base ="raw") Raw buffer) {
        DbmsLob.write(lob_loc, amount, offset, buffer);
    }

    /**
     * Clob form of write, taking a Varchar2 buffer.
     */
    @PackageImplFunction(name = "write")
    public void write(@PackageImplFunctionParam(name = "lob_loc", dir ="inout", base ="clob") Clob lob_loc,
                          @PackageImplFunctionParam(name = "amount", dir ="in", base ="integer") Number amount,
                          @PackageImplFunctionParam(name = "offset", dir ="in", base ="integer") Number offset,
                          @PackageImplFunctionParam(name = "buffer", dir ="in", base ="varchar2") Varchar2 buffer) {
        DbmsLob.write(lob_loc, amount, offset, buffer);
    }

    /**
     * Unannotated overload that takes a Clob buffer. It forwards to the DbmsLob.write overload
     * that accepts a Clob.
     */
    @Deprecated
    public void write(Clob lob_loc, Number amount, Number offset, Clob buffer) {
        DbmsLob.write(lob_loc, amount, offset, buffer);
    }

    /**
     * Подпрограмма для перевода значений типа BLOB в CLOB.

     * param dest_lob Целевой LOB-объект CLOB
     * param src_blob Исходный LOB-объект BLOB
     * param amount Число преобразуемых байтов
     * param dest_offset Смещение в байтах в единицах символов
     * param src_offset Смещение в байтах
     * param blob_csid Требуемый набор символов BLOB. Если этот параметр опущен, то используется набор символов по умолчанию для базы данных. (Константа)
     * param lang_context Контекст языка для перевода. Попросите бэкенда установить контекст на 0 при первом вызове. (Контекст языка генерируется бэкендом в процессе преобразования)
     * param warning Предупреждение о возможной потере данных символов из-за несоответствия наборов символов BLOB и CLOB, в противном случае сообщение об ошибке. (без предупреждения или ошибки)
     */
    @PackageImplFunction(name = "converttoclob")
    public void converttoclob(@PackageImplFunctionParam(name = "dest_lob", dir ="inout", base ="clob") Clob dest_lob,
                              @PackageImplFunctionParam(name = "src_blob", dir ="in", base ="blob") Blob src_blob,
                              @PackageImplFunctionParam(name = "amount", dir ="in", base ="integer") Number amount,
                              @PackageImplFunctionParam(name = "dest_offset", dir ="inout", base ="integer") Number dest_offset,
                              @PackageImplFunctionParam(name = "src_offset", dir ="inout", base ="integer") Number src_offset,
                              @PackageImplFunctionParam(name = "blob_csid", dir ="in", base ="NUMBER") Number blob_csid,
                              @PackageImplFunctionParam(name = "lang_context", dir ="inout", base ="integer") Number lang_context,
                              @PackageImplFunctionParam(name = "warning", dir ="out", base ="integer") Number warning) {
        // Uses the in-process DbmsLob conversion when the global setting enables it or when no
        // Service was found at class load. Only when the setting is off and a Service exists does
        // the call go to that Service. GlobalSettings.get() is read on every call, so a change to
        // the setting takes effect from the next conversion.
        if (GlobalSettings.get().getEnableJavaDbmsLobConvert() || INSTANCE == null) {
            DbmsLob.converttoclob(dest_lob,src_blob,amount,dest_offset,src_offset,blob_csid,lang_context,warning);
        } else {
            INSTANCE.converttoclob(dest_lob,src_blob,amount,dest_offset,src_offset,blob_csid,lang_context,warning);
        }
    }

    /**
     * Подпрограмма для перевода значений типа CLOB в BLOB.

     * param dest_lob Целевой LOB-объект BLOB
     * param src_blob Исходный LOB-объект CLOB
     * param amount Число преобразуемых байтов
     * param dest_offset Смещение в байтах
     * param src_offset Смещение в байтах в единицах символов
     * param blob_csid Требуемый набор символов BLOB. Если этот параметр опущен, то используется набор символов по умолчанию для базы данных. (Константа)
     * param lang_context Контекст языка для перевода. Предыдущий контекст языка требуется для первого вызова. (Контекст языка генерируется бэкендом в процессе преобразования)
     * param warning Предупреждение о возможной потере данных символов из-за несоответствия наборов символов BLOB и CLOB, в противном случае сообщение об ошибке. (без предупреждения или ошибки)
     */
    @PackageImplFunction(name = "converttoblob")
    public void converttoblob(@PackageImplFunctionParam(name = "dest_lob", dir ="inout", base ="blob") Blob dest_lob,
                              @PackageImplFunctionParam(name = "src_blob", dir ="in", base ="clob") Clob src_clob,
                              @PackageImplFunctionParam(name = "amount", dir ="in", base ="integer") Number amount,
                              @PackageImplFunctionParam(name = "dest_offset", dir ="inout", base ="integer") Number dest_offset,
                              @PackageImplFunctionParam(name = "src_offset", dir ="inout", base ="integer") Number src_offset,
                              @PackageImplFunctionParam(name = "blob_csid", dir ="in", base ="number") Number blob_csid,
                              @PackageImplFunctionParam(name = "lang_context", dir ="inout", base ="integer") Number lang_context,
                              @PackageImplFunctionParam(name = "warning", dir ="out", base ="integer") Number warning) {
        // Same routing as converttoclob. The setting and the INSTANCE check choose between
        // DbmsLob.converttoblob and the Service's converttoblob, and all eight arguments pass
        // through unchanged.
        if (GlobalSettings.get().getEnableJavaDbmsLobConvert() || INSTANCE == null) {
            DbmsLob.converttoblob(dest_lob,src_clob,amount,dest_offset,src_offset,blob_csid,lang_context,warning);
        } else {
            INSTANCE.converttoblob(dest_lob,src_clob,amount,dest_offset,src_offset,blob_csid,lang_context,warning);
        }
    }

    /**
     * Pluggable back end for the two conversion routines. The implementation comes from
     * ServiceUtils.lookup when the class loads, and its methods take the same arguments in the
     * same order as the annotated routines.
     */
    public interface Service {
        /**
         * The inout and out Numbers (dest_offset, src_offset, lang_context, warning) are passed as
         * objects and nothing is returned, so an implementation reports results by updating them.
         */
        void converttoblob(Blob dest_lob, Clob src_clob, Number amount, Number dest_offset, Number src_offset, Number blob_csid, Number lang_context, Number warning);
        void converttoclob(Clob dest_lob, Blob src_blob, Number amount, Number dest_offset, Number src_offset, Number blob_csid, Number lang_context, Number warning);
    }

    /**
     * Left empty, because the class holds only static constants and the INSTANCE reference, which
     * is resolved during class initialisation rather than here.
     */
    @Override
    public void initialize() {

    }
}
