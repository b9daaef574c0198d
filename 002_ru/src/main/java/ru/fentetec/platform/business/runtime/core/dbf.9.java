package ru.fentetec.platform.business.runtime.core;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.runtime.annotation.PackageImplVariable;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

@PackageImplementation
public class dbf extends ru.fentetec.platform.core.runtime.type.Package {

    public static class invalid_path extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public invalid_path() {
            super("core.dbf.invalid_path");
        }
    }

    public static class invalid_operation extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public invalid_operation() {
            super("core.dbf.invalid_operation");
        }
    }

    public static class io_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public io_error() {
            super("core.dbf.io_error");
        }
    }

    public static class bad_format extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public bad_format() {
            super("core.dbf.bad_format");
        }
    }

    public static class bad_struct extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public bad_struct() {
            super("core.dbf.bad_struct");
        }
    }

    public static class too_many_fields extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public too_many_fields() {
            super("core.dbf.too_many_fields");
        }
    }

    public static class no_such_field extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public no_such_field() {
            super("core.dbf.no_such_field");
        }
    }

    @PackageImplVariable(name = "bad_field_value", base = "exception")
    public static class bad_field_value extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public bad_field_value() {
            super("core.dbf.bad_field_value");
        }
    }

    public static class invalid_handle extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public invalid_handle() {
            super("core.dbf.invalid_handle");
        }
    }

    public static class invalid_memo_handle extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public invalid_memo_handle() {
            super("core.dbf.invalid_memo_handle");
        }
    }

    /**
     * The annotation default of 3 matches the value set in initialize.
     */
    @PackageImplVariable(name = "dbase5", base = "pls_integer", def = "3")
    public final ru.fentetec.platform.core.runtime.type.Number dbase5 = new ru.fentetec.platform.core.runtime.type.Number();
    public final ru.fentetec.platform.core.runtime.type.Number dbase7 = new ru.fentetec.platform.core.runtime.type.Number();
    public final ru.fentetec.platform.core.runtime.type.Number visual_foxpro = new ru.fentetec.platform.core.runtime.type.Number();
    /** invalid_path exception constant */
    private final ru.fentetec.platform.core.runtime.type.Number err_invalid_path = new ru.fentetec.platform.core.runtime.type.Number();
    /** invalid_operation exception constant */
    private final ru.fentetec.platform.core.runtime.type.Number err_invalid_operation = new ru.fentetec.platform.core.runtime.type.Number();
    /** io_error exception constant */
    private final ru.fentetec.platform.core.runtime.type.Number err_io_error = new ru.fentetec.platform.core.runtime.type.Number();
    /** bad_format exception constant */
    private final ru.fentetec.platform.core.runtime.type.Number err_bad_format = new ru.fentetec.platform.core.runtime.type.Number();
    /** bad_struct exception constant */
    private final ru.fentetec.platform.core.runtime.type.Number err_bad_struct = new ru.fentetec.platform.core.runtime.type.Number();
    /** too_many_fields exception constant */
    private final ru.fentetec.platform.core.runtime.type.Number err_too_many_fields = new ru.fentetec.platform.core.runtime.type.Number();
    /** no_such_field exception constant */
    private final ru.fentetec.platform.core.runtime.type.Number err_no_such_field = new ru.fentetec.platform.core.runtime.type.Number();
    /** bad_field_value exception constant */
    private final ru.fentetec.platform.core.runtime.type.Number err_bad_field_value = new ru.fentetec.platform.core.runtime.type.Number();
    /** invalid_handle exception constant */
    private final ru.fentetec.platform.core.runtime.type.Number err_invalid_handle = new ru.fentetec.platform.core.runtime.type.Number();
    /** invalid_memo_handle exception constant */
    private final ru.fentetec.platform.core.runtime.type.Number err_invalid_memo_handle = new ru.fentetec.platform.core.runtime.type.Number();
    /**
     * These constants get their values only in initialize. They hold no meaningful value until it
     * has run.
     */
    private final ru.fentetec.platform.core.runtime.type.Number buf_size = new ru.fentetec.platform.core.runtime.type.Number();
    private final ru.fentetec.platform.core.runtime.type.Number full_cache_bound = new ru.fentetec.platform.core.runtime.type.Number();
    private final Varchar2 fld_char = new Varchar2();
    private final Varchar2 fld_logical = new Varchar2();
    private final Varchar2 fld_numeric = new Varchar2();
    private final Varchar2 fld_date = new Varchar2();
    private final Varchar2 fld_memo = new Varchar2();
    private final Varchar2 fld_float = new Varchar2();
    private final Varchar2 fld_double = new Varchar2();
    private final ru.fentetec.platform.core.runtime.type.Number ver_number = new ru.fentetec.platform.core.runtime.type.Number();
    private final ru.fentetec.platform.core.runtime.type.Number ver_dbase4_memo_flag = new ru.fentetec.platform.core.runtime.type.Number();
    private final ru.fentetec.platform.core.runtime.type.Number ver_dbase4_sql_table = new ru.fentetec.platform.core.runtime.type.Number();

    /* package variables */
    private final file_tbl ffiles = new file_tbl(); /* dbf cache*/
    private final file_memo_tbl ffiles_memo = new file_memo_tbl(); /* dbt cache*/
    private final rec_tbl frecs = new rec_tbl(); /* cache for records*/
    private final cs_tbl fcss = new cs_tbl(); /* cache for charsets*/

    /* inserts the current record into the record buffer at rec_no */
    private void add_(file_rec afl, ru.fentetec.platform.core.runtime.type.Boolean raising) {
        /* record position lies outside the buffer: flush it and start a new one */
        if (afl.rec_no.lt(0).or(afl.recs_in_buf.lt(afl.rec_no)).booleanValue()) {
            this.flush_cache(afl, raising);
            this.frecs.delete(afl.rec_sind, afl.rec_sind.add(afl.recs_in_buf).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
            // frecs is shared by all open files, and each file owns the slots that start at
            // rec_sind. Indexing must always go through rec_sind.
            this.frecs.get(afl.rec_sind, true).assign(afl.rec);
            afl.rec_count.assign(afl.rec_count.add(1));
            afl.recs_in_buf.assign(1);
            // recs_in_buf_orig is 0 because the one record now buffered did not come from the
            // file, so none of the buffer counts as already stored.
            afl.recs_in_buf_orig.assign(0);
            // The buffer window moves so the new record becomes its first entry: buf_start_rec_no
            // grows by the old rec_no, then rec_no is reset to 0. For example, start 100 and
            // rec_no 40 give a new start of 140.
            afl.buf_start_rec_no.assign(afl.buf_start_rec_no.add(afl.rec_no));
            afl.rec_no.assign(0);
        } else {
            /* if our buffer is full, dump it and make new buffer */
            if (afl.recs_in_buf.eq(afl.buf_size.add(afl.buf_ext_size)).booleanValue()) {
                this.flush_cache(afl, raising);
                afl.recs_in_buf.assign(afl.buf_size);
                // After trimming, one slot is left free for the insert, so recs_in_buf_orig is one
                // less than buf_size.
                afl.recs_in_buf_orig.assign(afl.buf_size.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
                /* if we just add a record into the past, shift only tail */
                if (afl.rec_no.lt(afl.buf_size).booleanValue()) {
                    this.frecs.delete(afl.rec_sind.add(afl.buf_size).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)), afl.rec_sind.add(afl.buf_size).add(afl.buf_ext_size).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
                    // The shift runs from the top down so that each record is copied before its
                    // slot is overwritten. Running upward would smear one record across the tail.
                    for (ru.fentetec.platform.core.runtime.type.Number i = new ru.fentetec.platform.core.runtime.type.Number(afl.rec_sind.add(afl.buf_size).subtract(new ru.fentetec.platform.core.runtime.type.Number(2))); i.ge(afl.rec_sind.add(afl.rec_no)).booleanValue(); i.dec()) {
                        this.frecs.get(i.add(1), true).assign(this.frecs.get(i)); //-- shift elements
                    }
                    this.frecs.get(afl.rec_sind.add(afl.rec_no), true).assign(afl.rec); //-- put just record here instead
                    afl.rec_count.assign(afl.rec_count.add(1));
                    /* if we are adding new records, we shift both blocks */
                } else {
                    // An insert beyond buf_size drops the oldest buf_ext_size + 1 slots and slides
                    // the rest down. The window start and rec_no move by that same amount so
                    // rec_no still points at the same logical record.
                    this.frecs.delete(afl.rec_sind, afl.rec_sind.add(afl.buf_ext_size));
                    for (ru.fentetec.platform.core.runtime.type.Number i = new ru.fentetec.platform.core.runtime.type.Number(afl.rec_sind.add(afl.buf_ext_size).add(1)); i.le(afl.rec_sind.add(afl.buf_size).add(afl.buf_ext_size).subtract(new ru.fentetec.platform.core.runtime.type.Number(1))).booleanValue(); i.inc()) {
                        this.frecs.get(i.subtract(afl.buf_ext_size).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)), true).assign(this.frecs.get(i)); //-- shift elements
                        this.frecs.delete(i);
                    }
                    afl.buf_start_rec_no.assign(afl.buf_start_rec_no.add(afl.buf_ext_size).add(1));
                    // Example: with buf_ext_size 10 and rec_no 32770, rec_no becomes 32759 and
                    // buf_start_rec_no grows by 11.
                    afl.rec_no.assign(afl.rec_no.subtract(afl.buf_ext_size).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
                    // This shift runs from the top down for the same reason as above. It covers
                    // only the recs_in_buf_orig records that stay in the buffer.
                    for (ru.fentetec.platform.core.runtime.type.Number i = new ru.fentetec.platform.core.runtime.type.Number(afl.rec_sind.add(afl.recs_in_buf_orig).subtract(new ru.fentetec.platform.core.runtime.type.Number(1))); i.ge(afl.rec_sind.add(afl.rec_no)).booleanValue(); i.dec()) {
                        this.frecs.get(i.add(1), true).assign(this.frecs.get(i)); //-- shift elements
                    }
                    this.frecs.get(afl.rec_sind.add(afl.rec_no), true).assign(afl.rec); //-- put just record here instead
                    afl.rec_count.assign(afl.rec_count.add(1));
                }
                /* if the buffer is not sufficiently full, shift it tails */
            } else {
                // There is room for one more record, so the records at rec_no and above move up
                // one slot, highest first. No flush is needed.
                for (ru.fentetec.platform.core.runtime.type.Number i = new ru.fentetec.platform.core.runtime.type.Number(afl.rec_sind.add(afl.recs_in_buf).subtract(new ru.fentetec.platform.core.runtime.type.Number(1))); i.ge(afl.rec_sind.add(afl.rec_no)).booleanValue(); i.dec()) {
                    this.frecs.get(i.add(1), true).assign(this.frecs.get(i)); //-- shift elements
                }
                this.frecs.get(afl.rec_sind.add(afl.rec_no), true).assign(afl.rec);
                afl.rec_count.assign(afl.rec_count.add(1));
                // Only this branch changes recs_in_buf here; the other two branches set it
                // directly.
                afl.recs_in_buf.assign(afl.recs_in_buf.add(1));
            }
        }
        /* ok, data is inserted and must be flushed */
        afl.buf_modified.assign(true);
        /* buffered record is not valid anymore, but buffer is dirty anyway */
        afl.rec_dirty_read.assign(false);
    }

    /* writes the current record into the record buffer at rec_no */
    private void put_(file_rec afl, ru.fentetec.platform.core.runtime.type.Boolean raising) {
        // put_ overwrites a slot, so unlike add_ it also treats rec_no = recs_in_buf as out of
        // range. That slot holds no record yet.
        if (afl.rec_no.lt(0).or(afl.recs_in_buf.le(afl.rec_no)).booleanValue()) {
            this.flush_cache(afl, raising);
            this.frecs.delete(afl.rec_sind, afl.rec_sind.add(afl.recs_in_buf).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
            // The replaced buffer holds just the written record, and it counts as original because
            // it overwrites an existing record rather than adding one.
            afl.recs_in_buf.assign(1);
            afl.recs_in_buf_orig.assign(1);
            afl.buf_start_rec_no.assign(afl.buf_start_rec_no.add(afl.rec_no));
            afl.rec_no.assign(0);
        }
        this.frecs.get(afl.rec_sind.add(afl.rec_no), true).assign(afl.rec);
        afl.buf_modified.assign(true);
        /* buffered record is not valid anymore, but buffer is dirty anyway */
        afl.rec_dirty_read.assign(false);
    }

    /**
     * With raising false, the error goes to message.error as a text message. Otherwise the
     * matching exception is thrown and the arguments are dropped.
     */
    private void handle_error(ru.fentetec.platform.core.runtime.type.Number errno, ru.fentetec.platform.core.runtime.type.Boolean raising, Varchar2 arg1, Varchar2 arg2, Varchar2 arg3, Varchar2 arg4, Varchar2 arg5, Varchar2 arg6, Varchar2 arg7, Varchar2 arg8, Varchar2 arg9) {
        // Arguments that are not passed become SQL-null Varchar2 values, so the message formatter
        // never receives a Java null.
        Varchar2 arg1_ = (arg1 != null) ? arg1 : new Varchar2(Null.toVarchar2());
        Varchar2 arg2_ = (arg2 != null) ? arg2 : new Varchar2(Null.toVarchar2());
        Varchar2 arg3_ = (arg3 != null) ? arg3 : new Varchar2(Null.toVarchar2());
        Varchar2 arg4_ = (arg4 != null) ? arg4 : new Varchar2(Null.toVarchar2());
        Varchar2 arg5_ = (arg5 != null) ? arg5 : new Varchar2(Null.toVarchar2());
        Varchar2 arg6_ = (arg6 != null) ? arg6 : new Varchar2(Null.toVarchar2());
        Varchar2 arg7_ = (arg7 != null) ? arg7 : new Varchar2(Null.toVarchar2());
        Varchar2 arg8_ = (arg8 != null) ? arg8 : new Varchar2(Null.toVarchar2());
        Varchar2 arg9_ = (arg9 != null) ? arg9 : new Varchar2(Null.toVarchar2());
        if (ru.fentetec.platform.core.runtime.type.Boolean.not(raising).booleanValue()) {
            this.report_error(errno, arg1_, arg2_, arg3_, arg4_, arg5_, arg6_, arg7_, arg8_, arg9_);
        } else {
            this.raise_error(errno);
        }
    }

    /**
     * Each errno maps to one message code. An errno outside 1..10 falls through all branches and
     * reports nothing.
     */
    private void report_error(ru.fentetec.platform.core.runtime.type.Number errno, Varchar2 arg1, Varchar2 arg2, Varchar2 arg3, Varchar2 arg4, Varchar2 arg5, Varchar2 arg6, Varchar2 arg7, Varchar2 arg8, Varchar2 arg9) {
        Varchar2 arg1_ = (arg1 != null) ? arg1 : new Varchar2(Null.toVarchar2());
        Varchar2 arg2_ = (arg2 != null) ? arg2 : new Varchar2(Null.toVarchar2());
        Varchar2 arg3_ = (arg3 != null) ? arg3 : new Varchar2(Null.toVarchar2());
        Varchar2 arg4_ = (arg4 != null) ? arg4 : new Varchar2(Null.toVarchar2());
        Varchar2 arg5_ = (arg5 != null) ? arg5 : new Varchar2(Null.toVarchar2());
        Varchar2 arg6_ = (arg6 != null) ? arg6 : new Varchar2(Null.toVarchar2());
        Varchar2 arg7_ = (arg7 != null) ? arg7 : new Varchar2(Null.toVarchar2());
        Varchar2 arg8_ = (arg8 != null) ? arg8 : new Varchar2(Null.toVarchar2());
        Varchar2 arg9_ = (arg9 != null) ? arg9 : new Varchar2(Null.toVarchar2());
        if (errno.eq(this.err_invalid_path).booleanValue()) {
            Packages.message().error(constant.exec_error, new Varchar2("FILEPATH"), arg1_, arg2_, arg3_, arg4_, arg5_, arg6_, arg7_, arg8_, arg9_);
        } else if (errno.eq(this.err_invalid_operation).booleanValue()) {
            Packages.message().error(constant.exec_error, new Varchar2("DBF_INVALID_OPERATION"), arg1_, arg2_, arg3_, arg4_, arg5_, arg6_, arg7_, arg8_, arg9_);
        } else if (errno.eq(this.err_io_error).booleanValue()) {
            Packages.message().error(constant.exec_error, new Varchar2("DBF_IO_ERROR"), arg1_, arg2_, arg3_, arg4_, arg5_, arg6_, arg7_, arg8_, arg9_);
        } else if (errno.eq(this.err_bad_format).booleanValue()) {
            Packages.message().error(constant.exec_error, new Varchar2("DBF_BAD_FORMAT"), arg1_, arg2_, arg3_, arg4_, arg5_, arg6_, arg7_, arg8_, arg9_);
        } else if (errno.eq(this.err_bad_struct).booleanValue()) {
            Packages.message().error(constant.exec_error, new Varchar2("DBF_BAD_STRUCT"), arg1_, arg2_, arg3_, arg4_, arg5_, arg6_, arg7_, arg8_, arg9_);
        } else if (errno.eq(this.err_too_many_fields).booleanValue()) {
            Packages.message().error(constant.exec_error, new Varchar2("DBF_TOO_MANY_FIELDS"), arg1_, arg2_, arg3_, arg4_, arg5_, arg6_, arg7_, arg8_, arg9_);
        } else if (errno.eq(this.err_no_such_field).booleanValue()) {
            Packages.message().error(constant.exec_error, new Varchar2("DBF_NO_SUCH_FIELD"), arg1_, arg2_, arg3_, arg4_, arg5_, arg6_, arg7_, arg8_, arg9_);
        } else if (errno.eq(this.err_bad_field_value).booleanValue()) {
            Packages.message().error(constant.exec_error, new Varchar2("DBF_BAD_FIELD_VALUE"), arg1_, arg2_, arg3_, arg4_, arg5_, arg6_, arg7_, arg8_, arg9_);
        } else if (errno.eq(this.err_invalid_handle).booleanValue()) {
            Packages.message().error(constant.exec_error, new Varchar2("DBF_INVALID_HANDLE"), arg1_, arg2_, arg3_, arg4_, arg5_, arg6_, arg7_, arg8_, arg9_);
        } else if (errno.eq(this.err_invalid_memo_handle).booleanValue()) {
            Packages.message().error(constant.exec_error, new Varchar2("ERR_INVALID_MEMO_HANDLE"), arg1_, arg2_, arg3_, arg4_, arg5_, arg6_, arg7_, arg8_, arg9_);
        }
    }

    /**
     * An errno with no matching exception returns normally. The caller must not assume that this
     * method always throws.
     */
    private void raise_error(ru.fentetec.platform.core.runtime.type.Number errno) {
        if (errno.eq(this.err_invalid_path).booleanValue()) {
            throw new invalid_path();
        }
        if (errno.eq(this.err_invalid_operation).booleanValue()) {
            throw new invalid_operation();
        }
        if (errno.eq(this.err_io_error).booleanValue()) {
            throw new io_error();
        }
        if (errno.eq(this.err_bad_format).booleanValue()) {
            throw new bad_format();
        }
        if (errno.eq(this.err_bad_struct).booleanValue()) {
            throw new bad_struct();
        }
        if (errno.eq(this.err_too_many_fields).booleanValue()) {
            throw new too_many_fields();
        }
        if (errno.eq(this.err_no_such_field).booleanValue()) {
            throw new no_such_field();
        }
        if (errno.eq(this.err_bad_field_value).booleanValue()) {
            throw new bad_field_value();
        }
        if (errno.eq(this.err_invalid_handle).booleanValue()) {
            throw new invalid_handle();
        }
        if (errno.eq(this.err_invalid_memo_handle).booleanValue()) {
            throw new invalid_memo_handle();
        }
    }

    /**
     * A handle is valid only while it is a key in ffiles. The handle value is passed as the first
     * message argument.
     */
    private void check_handle(ru.fentetec.platform.core.runtime.type.Number dbh, ru.fentetec.platform.core.runtime.type.Boolean raising) {
        if (ru.fentetec.platform.core.runtime.type.Boolean.not(this.ffiles.exists(dbh)).booleanValue()) {
            this.handle_error(this.err_invalid_handle, raising, dbh.toVarchar2(), null, null, null, null, null, null, null, null);
        }
    }

    /**
     * Memo handles are looked up in ffiles_memo, which is separate from the dbf handle table.
     */
    private void check_memo_handle(ru.fentetec.platform.core.runtime.type.Number dbh, ru.fentetec.platform.core.runtime.type.Boolean raising) {
        if (ru.fentetec.platform.core.runtime.type.Boolean.not(this.ffiles_memo.exists(dbh)).booleanValue()) {
            this.handle_error(this.err_invalid_memo_handle, raising, dbh.toVarchar2(), null, null, null, null, null, null, null, null);
        }
    }

    @Override
    public void initialize() {
        /* Package initialization section  */
        this.dbase5.assign(3);
        this.dbase7.assign(4);
        this.visual_foxpro.assign(48);
        this.err_invalid_path.assign(1);
        this.err_invalid_operation.assign(2);
        this.err_io_error.assign(3);
        this.err_bad_format.assign(4);
        this.err_bad_struct.assign(5);
        this.err_too_many_fields.assign(6);
        this.err_no_such_field.assign(7);
        this.err_bad_field_value.assign(8);
        this.err_invalid_handle.assign(9);
        this.err_invalid_memo_handle.assign(10);
        // This is the base number of records kept per file buffer. add_ lets the buffer grow by
        // buf_ext_size beyond it before flushing.
        this.buf_size.assign(32767);
        // Example: 1024 * 1024 * 2 gives 2097152.
        this.full_cache_bound.assign(new ru.fentetec.platform.core.runtime.type.Number(1024).multiply(1024).multiply(2));
        // These single-letter codes are the field type letters stored in dbf field descriptors.
        this.fld_char.assign("C");
        this.fld_logical.assign("L");
        this.fld_numeric.assign("N");
        this.fld_date.assign("D");
        this.fld_memo.assign("M");
        this.fld_float.assign("F");
        this.fld_double.assign("O");
        // The version byte values are compared with the dbf header version byte to detect memo and
        // table variants.
        this.ver_number.assign(7); /* version dBase III Plus*/
        this.ver_dbase4_memo_flag.assign(8); /* dBase IV flag of memo existence */
        this.ver_dbase4_sql_table.assign(112); /* dBase IV flag of SQL table      */
        this.ver_dbase3_dbt_flag.assign(128); /* dBase III flag of memo existence*/
        // dbt memo files are read in 512-byte blocks. Memo text ends at byte 26, and the header is
        // 8 bytes long.
        this.dbt_block_size.assign(512);
        this.dbt_separator.assign(26);
        this.dbt_head_size.assign(8);
        this.dbt_head_pref.assign(258);
        // The default text settings must be in place before the charset table is filled.
        this.set_def_text(null, null, null);
        // Each stdio text mode maps to the Oracle character set name used to convert dbf text in
        // that encoding.
        this.fcss.get(stdio.DOSTEXT, true).assign("RU8PC866");
        this.fcss.get(stdio.UNXTEXT, true).assign("CL8ISO8859P5");
        this.fcss.get(stdio.WINTEXT, true).assign("CL8MSWIN1251");
        this.fcss.get(stdio.KOITEXT, true).assign("CL8KOI8R");
    }
}
