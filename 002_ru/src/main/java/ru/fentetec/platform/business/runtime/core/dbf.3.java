package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.UtlRaw;

@PackageImplementation
public class dbf extends Package {
    /*
        Исключения
    */

    public static class invalid_operation extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public invalid_operation() {
            super("core.dbf.invalid_operation");
        }
    }

    private final Number err_no_such_field = new Number();

    /**
     * A field_rec describes one column. copy returns an independent field_rec with all five values
     * assigned from this one.
     */
    private static class field_rec implements Clonable<field_rec> {
        public final Varchar2 name = new Varchar2();
        public final Varchar2 tp = new Varchar2();
        public final Number length = new Number();
        public final Number scale = new Number();
        public final Number offset = new Number();

        public field_rec() {
        }

        public void assign(final field_rec other) {
            name.assign(other.name);
            tp.assign(other.tp);
            length.assign(other.length);
            scale.assign(other.scale);
            offset.assign(other.offset);
        }

        @Override
        public field_rec copy() {
            final field_rec cpy = new field_rec();

            cpy.assign(this);

            return cpy;
        }
    }

    /*
    	Переменные
    */

    private final file_tbl ffiles = new file_tbl();
    private final file_memo_tbl ffiles_memo = new file_memo_tbl();
    private final field_tbl ffields = new field_tbl();
    private final rec_tbl frecs = new rec_tbl();

    @PackageImplFunction(name = "dbclose")
    public void dbclose(@PackageImplFunctionParam(name = "dbh", dir = "in", base = "number") final Number dbhArg,
                        @PackageImplFunctionParam(name = "raising", dir = "def", base = "boolean") final Boolean raisingArg) {
        // When no raising flag is given it defaults to true, so failures raise rather than being
        // reported some other way.
        final Boolean raising = raisingArg != null ? raisingArg : new Boolean(true);
        final Number dbh = dbhArg;
        final Number tmp = new Number();
        final file_rec fl = new file_rec();
        final file_memo_rec flm = new file_memo_rec();

        check_handle(dbh, raising);

        fl.assign(ffiles.get(dbh));

        // The memo state is read only when dbt_flag is set. Later steps use flm only under the
        // same flag, so flm stays empty when there is no memo file.
        if (fl.dbt_flag.booleanValue()) {
            check_memo_handle(dbh, raising);
            flm.assign(ffiles_memo.get(dbh));
        }

        // Only write or append handles can have unsaved changes, so read-only handles skip
        // straight to closing. The buffer is flushed before the cache, and both before the size
        // check, so the measured size includes every pending record.
        if (fl.mode_write.or(fl.mode_append).booleanValue()) {
            /* Flush any pending data to disk */
            flush_buffer(fl, Boolean.TRUE, raising);
            flush_cache(fl, raising);

            tmp.assign(Packages.stdio().f_seek(fl.fio_h, new Number(0), new Number(2)));

            /* Append the end-of-file marker if the file size does not account for it */
            if (tmp.ge(0).and(tmp.ne(fl.header_length.add(fl.rec_length.multiply(fl.rec_count)).add(1))).booleanValue())
                tmp.assign(Packages.stdio().f_write(fl.fio_h, standard.hextoraw(new Varchar2("1A")), new Number(1)));

            /* Rewrite the correct header */

            tmp.assign(Packages.stdio().f_seek(fl.fio_h, new Number(0), new Number(0)));
            // The header is rewritten last because the record count in memory may have changed
            // since open. The write length is null, so the whole buffer from get_header_buf goes
            // out.
            tmp.assign(Packages.stdio().f_write(fl.fio_h, get_header_buf(fl), null));

            // The memo header is rewritten in the same way, using the memo state loaded earlier in
            // this method.
            if (fl.dbt_flag.booleanValue()) {
                tmp.assign(Packages.stdio().f_seek(flm.fio_h, new Number(0), new Number(0)));
                tmp.assign(Packages.stdio().f_write(flm.fio_h, get_header_memo_buf(flm), null));
            }
        }

        /* Close */

        if (fl.dbt_flag.booleanValue()) {
            // The memo file is closed and its entry removed before the main file, but only when
            // dbt_flag says a memo file exists.
            Packages.stdio().close(flm.fio_h, null);
            ffiles_memo.delete(dbh);
        }

        Packages.stdio().close(fl.fio_h, null);

        /* Delete buffered records and field descriptions */

        frecs.delete(fl.rec_sind, fl.rec_sind.add(fl.buf_size).add(fl.buf_ext_size).subtract(new Number(1)));
        // Field descriptions occupy field_count consecutive slots starting at field_sind. The
        // handle entry is removed last because the index ranges above are read from its copy.
        ffields.delete(fl.field_sind, fl.field_sind.add(fl.field_count).subtract(new Number(1)));

        ffiles.delete(dbh);
    }

    public void dbclose(final Number dbh) {
        dbclose(dbh, null);
    }

    public Varchar2 dbstruct(final Number dbhArg, final Boolean raisingArg) {
        final Boolean raising = raisingArg != null ? raisingArg : new Boolean(true);
        final Number dbh = dbhArg;
        final Varchar2 buf = new Varchar2();
        final file_rec fl = new file_rec();
        final field_rec fld = new field_rec();

        check_handle(dbh, raising);

        fl.assign(ffiles.get(dbh));

        Number i = new Number(0);
        // Field slots are 0-based offsets from field_sind. With field_count 0 the loop does not
        // run and the result is null.
        while (i.le(fl.field_count.subtract(new Number(1))).booleanValue()) {
            fld.assign(ffields.get(fl.field_sind.add(i)));
            // A separator is added only once buf holds something, so the first field has no
            // leading comma.
            if (!buf.isNull_booleanValue()) buf.assign(buf.concat(", "));
            // Each entry has the form "name typeLENGTH.SCALE", e.g. "AMOUNT N12.2". There is no
            // space between the type and the length.
            buf.assign(buf.concat(fld.name).concat(" ").concat(fld.tp).concat(fld.length.toVarchar2()).concat(".").concat(fld.scale.toVarchar2()));
            i.inc();
        }

        return buf;
    }

    public Varchar2 dbstruct(final Number dbh) {
        return dbstruct(dbh, null);
    }

    /**
     * This writes a diagnostic listing of the handle state to the stdio line buffer. The field and
     * record sections appear only when their flags are true, and both flags default to false.
     */
    public void dbdump(final Number dbhArg, final Boolean afieldsArg, final Boolean arecsArg) {
        final Boolean afields = afieldsArg != null ? afieldsArg : new Boolean(false);
        final Boolean arecs = arecsArg != null ? arecsArg : new Boolean(false);
        final Number dbh = dbhArg;

        try {
            Packages.stdio().put_line_buf(new Varchar2("file:               ").concat(ffiles.get(dbh)
                            .file_name),
                    null);

            if (ffiles.get(dbh).mode_read.booleanValue()) Packages.stdio().put_line_buf(new Varchar2("mode_read:          true"), null);
            else Packages.stdio().put_line_buf(new Varchar2("mode_read:          false"), null);

            if (ffiles.get(dbh).mode_write.booleanValue()) Packages.stdio().put_line_buf(new Varchar2("mode_write:         true"), null);
            else Packages.stdio().put_line_buf(new Varchar2("mode_write:         false"), null);

            if (ffiles.get(dbh).mode_append.booleanValue()) Packages.stdio().put_line_buf(new Varchar2("mode_append:        true"), null);
            else Packages.stdio().put_line_buf(new Varchar2("mode_append:        false"), null);

            Packages.stdio().put_line_buf(new Varchar2("fh:                 ").concat(ffiles.get(dbh).fio_h.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("file_encoding:      ").concat(ffiles.get(dbh).file_encoding.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("db_encoding:        ").concat(ffiles.get(dbh).db_encoding.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("version:            ").concat(ffiles.get(dbh).version.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("header_length       ").concat(ffiles.get(dbh).header_length.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("field_count:        ").concat(ffiles.get(dbh).field_count.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("rec_length:         ").concat(ffiles.get(dbh).rec_length.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("rec_count:          ").concat(ffiles.get(dbh).rec_count.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("lang_id:            ").concat(ffiles.get(dbh).lang_id.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("lang_name:          ").concat(ffiles.get(dbh).lang_name), null);

            Packages.stdio().put_line_buf(new Varchar2("field_sind:         ").concat(ffiles.get(dbh).field_sind.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("rec_sind:           ").concat(ffiles.get(dbh).rec_sind.toVarchar2()), null);

            Packages.stdio().put_line_buf(new Varchar2(""), null);

            if (ffiles.get(dbh).buf_full_file.booleanValue()) Packages.stdio().put_line_buf(new Varchar2("buf_full_file:      true"), null);
            else Packages.stdio().put_line_buf(new Varchar2("buf_full_file:      false"), null);

            Packages.stdio().put_line_buf(new Varchar2("buf_size:           ").concat(ffiles.get(dbh).buf_size.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("buf_ext_size:       ").concat(ffiles.get(dbh).buf_ext_size.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("rec_per_block:      ").concat(ffiles.get(dbh).rec_per_block.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("buf_start_rec_no:   ").concat(ffiles.get(dbh).buf_start_rec_no.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("recs_in_buf_orig:   ").concat(ffiles.get(dbh).recs_in_buf_orig.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("recs_in_buf:        ").concat(ffiles.get(dbh).recs_in_buf.toVarchar2()), null);
            Packages.stdio().put_line_buf(new Varchar2("rec_no:             ").concat(ffiles.get(dbh).rec_no.toVarchar2()), null);

            if (ffiles.get(dbh).buf_modified.booleanValue()) Packages.stdio().put_line_buf(new Varchar2("buf_modified:       true"), null);
            else Packages.stdio().put_line_buf(new Varchar2("buf_modified:       false"), null);

            if (ffiles.get(dbh).rec_dirty_read.booleanValue()) Packages.stdio().put_line_buf(new Varchar2("rec_dirty_read:     true"), null);
            else Packages.stdio().put_line_buf(new Varchar2("rec_dirty_read:     false"), null);

            if (ffiles.get(dbh).rec_appended.booleanValue()) Packages.stdio().put_line_buf(new Varchar2("rec_appended:       true"), null);
            else Packages.stdio().put_line_buf(new Varchar2("rec_appended:       false"), null);

            if (ffiles.get(dbh).rec_dirty_append.booleanValue()) Packages.stdio().put_line_buf(new Varchar2("rec_dirty_append:   true"), null);
            else Packages.stdio().put_line_buf(new Varchar2("rec_dirty_append:   false"), null);
            if (afields.booleanValue()) {
                Packages.stdio().put_line_buf(new Varchar2("Fields:"), null);
                Packages.stdio().put_line_buf(new Varchar2("N").concat(standard.chr(new Number(9))).concat("Name").concat(standard.chr(new Number(9))).concat("Type").concat(standard.chr(new Number(9)))
                        .concat("Length").concat(standard.chr(new Number(9))).concat("Scale")
                        .concat(standard.chr(new Number(9))).concat("Offset"));
                Number i = new Number(1);
                // Field numbers shown here are 1-based, so slot field_sind + (i - 1) is read for
                // each i.
                while (i.le(ffiles.get(dbh).field_count).booleanValue()) {
                    Packages.stdio().put_line_buf(i.toVarchar2().concat(standard.chr(new Number(9))).concat(ffields.get(i.subtract(new Number(1)).add(ffiles.get(dbh).field_sind)).name).concat(standard.chr(new Number(9)))
                            .concat(ffields.get(i.subtract(new Number(1)).add(ffiles.get(dbh).field_sind)).tp).concat(standard.chr(new Number(9)))
                            .concat(ffields.get(i.subtract(new Number(1)).add(ffiles.get(dbh).field_sind)).length.toVarchar2()).concat(standard.chr(new Number(9)))
                            .concat(ffields.get(i.subtract(new Number(1)).add(ffiles.get(dbh).field_sind)).scale.toVarchar2()).concat(standard.chr(new Number(9)))
                            .concat(ffields.get(i.subtract(new Number(1)).add(ffiles.get(dbh).field_sind)).offset.toVarchar2()));
                    i.inc();
                }
            }
            if (arecs.booleanValue()) {
                Packages.stdio().put_line_buf(new Varchar2("Records:"), null);

                Number i = new Number(0);
                while (i.le(ffiles.get(dbh).recs_in_buf.subtract(new Number(1))).booleanValue()) {
                    // Only slots that actually exist in frecs are printed, so gaps in the buffered
                    // block are skipped. The printed record number is buf_start_rec_no plus the
                    // offset within the buffer.
                    if (frecs.exists(ffiles.get(dbh).rec_sind.add(i)).booleanValue()) {
                        Packages.stdio().put_line_buf(ffiles.get(dbh).buf_start_rec_no.add(i).toVarchar2().concat(":").concat(standard.chr(new Number(9)))
                                .concat(UtlRaw.cast_to_varchar2(frecs.get(ffiles.get(dbh).rec_sind.add(i)))));
                    }
                    i.inc();
                }
            }
        } catch (CoreRuntimeException e) {
            Context.pushException(e);

            // An error with code 100 from a lookup is turned into invalid_operation, and any other
            // error is rethrown unchanged. The pushed exception is popped in finally either way.
            try {
                if (e.equalsTo(100)) throw new invalid_operation();
                else throw e;
            } finally {
                Context.popException(e);
            }
        }
    }

    public Varchar2 field(final Number dbhArg, final Number iArg, final Boolean raisingArg) {
        final Boolean raising = raisingArg != null ? raisingArg : new Boolean(true);
        final Number dbh = dbhArg;
        final Number i = iArg;

        check_handle(dbh, raising);

        // Field numbers are 1-based and valid from 1 to field_count. Anything outside that range
        // goes to handle_error with the number as its argument.
        if (i.lt(1).or(ffiles.get(dbh).field_count.lt(i)).booleanValue())
            handle_error(err_no_such_field, raising, i.toVarchar2(), null, null, null, null, null, null, null, null);

        // This line is reached after handle_error when raising is false, so an out-of-range i
        // still reads slot field_sind + i - 1.
        return ffields.get(ffiles.get(dbh).field_sind.add(i).subtract(new Number(1))).name;
    }

    public Varchar2 field(final Number dbh, final Number i) {
        return field(dbh, i, null);
    }

    public Number fieldpos(final Number dbhArg, final Varchar2 sArg, final Boolean raisingArg) {
        final Boolean raising = raisingArg != null ? raisingArg : new Boolean(true);
        final Number dbh = dbhArg;
        final Varchar2 s = sArg;
        Number i;

        check_handle(dbh, raising);

        i = new Number(ffiles.get(dbh).field_sind);

        // The scan covers the absolute slots field_sind .. field_sind + field_count - 1. The first
        // exact name match wins, and the result is converted back to a 1-based position.
        while (i.le(ffiles.get(dbh).field_sind.add(ffiles.get(dbh).field_count).subtract(new Number(1))).booleanValue()) {
            // The match uses eq, so a null name or a null s never matches.
            if (ffields.get(i).name.eq(s).booleanValue()) return i.subtract(ffiles.get(dbh).field_sind).add(1);
            i.inc();
        }

        // When no name matches and raising is false, handle_error returns and the result is a null
        // Number.
        handle_error(err_no_such_field, raising, s, null, null, null, null, null, null, null, null);
        return Null.toNumber();
    }

    public Number fieldpos(final Number dbh, final Varchar2 s) {
        return fieldpos(dbh, s, null);
    }
}
