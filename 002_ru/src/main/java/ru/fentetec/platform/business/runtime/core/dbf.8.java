package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.util.UtlRaw;

@PackageImplementation
public class dbf extends ru.fentetec.platform.core.runtime.type.Package {

    private final ru.fentetec.platform.core.runtime.type.Number err_io_error = new ru.fentetec.platform.core.runtime.type.Number();
    private final ru.fentetec.platform.core.runtime.type.Number buf_size = new ru.fentetec.platform.core.runtime.type.Number();

    private static class field_tbl extends IndexByTable<ru.fentetec.platform.core.runtime.type.Number, field_rec> {
        private static final long serialVersionUID = 1L;

        public field_tbl() {
            super(new IndexByTable.TableTraits<>(Null.toNumber(), field_rec.class));
        }

        @Override
        protected field_rec createValue() {
            return new field_rec();
        }

        @Override
        public field_tbl copy() {
            final field_tbl tbl = new field_tbl();
            tbl.assign(this);
            return tbl;
        }
    }

    private final file_tbl ffiles = new file_tbl();
    private final rec_tbl frecs = new rec_tbl();
    private final cs_tbl fcss = new cs_tbl();

    /**
     * Writes the header and then the field descriptors, buffering the output and writing it out
     * whenever the next field would push the buffer past buf_size. The 0D terminator goes after
     * the last field, and the final write happens on that last field. With no fields, the loop
     * never runs and nothing is written, not even the header.
     */
    private void write_struct(final file_rec afl,
            final field_tbl aflds,
            final ru.fentetec.platform.core.runtime.type.Number af,
            final ru.fentetec.platform.core.runtime.type.Boolean raising) {
        final Raw r = new Raw();
        r.assign(get_header_buf(afl));
        final ru.fentetec.platform.core.runtime.type.Number i = new ru.fentetec.platform.core.runtime.type.Number(1);
        while (i.le(aflds.count()).booleanValue()) {
            r.assign(Raw.concat(r, get_field_buf(afl, aflds.get(i))));
            if (i.eq(aflds.count()).booleanValue())
                r.assign(Raw.concat(r, new Raw("0D"), null, null, null, null, null, null, null, null, null, null));
            // Checks the size against afl.field_length, the size of the next descriptor. The last
            // field always forces a write so that nothing stays in the buffer.
            if (UtlRaw.length(r).add(afl.field_length).gt(buf_size).or(i.eq(aflds.count())).booleanValue()) {
                if (Packages.stdio().f_write(af, r, UtlRaw.length(r)).ne(UtlRaw.length(r)).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                r.assign(Null.toRaw());
            }
            i.inc();
        }
    }

    private void write_struct_memo(final file_memo_rec afl,
            final ru.fentetec.platform.core.runtime.type.Number af,
            final ru.fentetec.platform.core.runtime.type.Boolean raising) {
        final Raw r = new Raw();
        r.assign(get_header_memo_buf(afl));
        if (Packages.stdio().f_write(af, r, UtlRaw.length(r)).ne(UtlRaw.length(r)).booleanValue())
            handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
    }

    /**
     * frecs slots are laid out one file after another. The next file starts right after the last
     * file's buf_size and buf_ext_size slots, and the first file starts at 1.
     */
    private ru.fentetec.platform.core.runtime.type.Number get_next_recsind() {
        final file_rec fl = new file_rec();
        final ru.fentetec.platform.core.runtime.type.Number sind = new ru.fentetec.platform.core.runtime.type.Number();
        sind.assign(ffiles.last());
        if (!sind.isNull_booleanValue()) {
            fl.assign(ffiles.get(sind));
            sind.assign(fl.rec_sind.add(fl.buf_size).add(fl.buf_ext_size));
        }
        return standard.nvl(sind, new ru.fentetec.platform.core.runtime.type.Number(1));
    }

    /**
     * Cancels a pending or appended-but-unwritten record by taking it back out of rec_count. A
     * pending record is appended for real only when do_append is true. When the count drops to 0,
     * the position is reset to empty.
     */
    private void flush_buffer(final file_rec afl,
            final ru.fentetec.platform.core.runtime.type.Boolean do_append,
            final ru.fentetec.platform.core.runtime.type.Boolean raising) {
        if (afl.rec_dirty_append.booleanValue()) {
            afl.rec_dirty_append.assign(false);
            afl.rec_count.assign(afl.rec_count.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
            if (do_append.booleanValue())
                add_(afl, raising);
        } else if (afl.rec_appended.booleanValue()) {
            afl.rec_appended.assign(false);
            afl.rec_count.assign(afl.rec_count.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
            if (afl.rec_count.eq(0).booleanValue()) {
                afl.buf_start_rec_no.assign(Null.toNumber());
                afl.rec_no.assign(Null.toNumber());
            }
        }
    }

    /**
     * Writes a modified buffer back to the file. If the record count in the buffer changed since
     * it was loaded, the rest of the file is shifted first so the buffer fits in place. Afterwards
     * recs_in_buf_orig matches recs_in_buf and the buffer is clean.
     */
    private void flush_cache(final file_rec afl,
            final ru.fentetec.platform.core.runtime.type.Boolean raising) {
        if (ru.fentetec.platform.core.runtime.type.Boolean.not(afl.buf_modified).booleanValue())
            return;
        if (afl.recs_in_buf.lt(afl.recs_in_buf_orig).booleanValue()) {
            // records were removed from the buffer: move the rest of the file back by diff bytes
            Raw buf = new Raw();
            ru.fentetec.platform.core.runtime.type.Number block_size = new ru.fentetec.platform.core.runtime.type.Number(buf_size);
            // Shift distance in bytes. For example, 3 removed records of 40 bytes each give diff
            // 120.
            ru.fentetec.platform.core.runtime.type.Number diff = new ru.fentetec.platform.core.runtime.type.Number(afl.recs_in_buf_orig.subtract(afl.recs_in_buf).multiply(afl.rec_length));
            ru.fentetec.platform.core.runtime.type.Number fl_end = new ru.fentetec.platform.core.runtime.type.Number();
            ru.fentetec.platform.core.runtime.type.Number fl_start = new ru.fentetec.platform.core.runtime.type.Number();
            ru.fentetec.platform.core.runtime.type.Number fl_cur = new ru.fentetec.platform.core.runtime.type.Number();
            fl_end.assign(Packages.stdio().f_seek(afl.fio_h, new ru.fentetec.platform.core.runtime.type.Number(0), new ru.fentetec.platform.core.runtime.type.Number(2)));
            if (fl_end.lt(0).booleanValue())
                handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
            // Byte offset just past the last record the buffer held when it was loaded. Everything
            // from here to the end of the file is shifted.
            fl_start.assign(afl.header_length.add(afl.buf_start_rec_no.add(afl.recs_in_buf_orig).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).multiply(afl.rec_length)));
            fl_cur.assign(fl_start);
            // Blocks are shifted toward the start of the file in ascending order, so each read
            // happens before the shifted data overwrites it. Example: with buf_size 512, diff 64
            // and 1300 bytes left after fl_start, two full blocks move and a 276-byte tail
            // follows.
            while (fl_cur.add(block_size).lt(fl_end).booleanValue()) {
                if (Packages.stdio().f_seek(afl.fio_h, fl_cur, new ru.fentetec.platform.core.runtime.type.Number(0)).lt(0).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                if (Packages.stdio().f_read(afl.fio_h, buf, block_size).ne(block_size).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                if (Packages.stdio().f_seek(afl.fio_h, fl_cur.subtract(diff), new ru.fentetec.platform.core.runtime.type.Number(0)).lt(0).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                if (Packages.stdio().f_write(afl.fio_h, buf, block_size).ne(block_size).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                fl_cur.assign(fl_cur.add(block_size));
            }
            // Moves the remaining tail of fewer than block_size bytes. The file is not truncated,
            // so the last diff bytes keep their old content.
            block_size.assign(fl_end.subtract(fl_cur));
            if (Packages.stdio().f_seek(afl.fio_h, fl_cur, new ru.fentetec.platform.core.runtime.type.Number(0)).lt(0).booleanValue())
                handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
            if (Packages.stdio().f_read(afl.fio_h, buf, block_size).ne(block_size).booleanValue())
                handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
            if (Packages.stdio().f_seek(afl.fio_h, fl_cur.subtract(diff), new ru.fentetec.platform.core.runtime.type.Number(0)).lt(0).booleanValue())
                handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
            if (Packages.stdio().f_write(afl.fio_h, buf, block_size).ne(block_size).booleanValue())
                handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
        } else if (afl.recs_in_buf.gt(afl.recs_in_buf_orig).booleanValue()) {
            // records were added to the buffer: extend the file and move the rest of it forward by diff bytes
            Raw buf = new Raw();
            ru.fentetec.platform.core.runtime.type.Number block_size = new ru.fentetec.platform.core.runtime.type.Number(buf_size);
            ru.fentetec.platform.core.runtime.type.Number diff = new ru.fentetec.platform.core.runtime.type.Number(afl.recs_in_buf.subtract(afl.recs_in_buf_orig).multiply(afl.rec_length));
            ru.fentetec.platform.core.runtime.type.Number tmp = new ru.fentetec.platform.core.runtime.type.Number();
            ru.fentetec.platform.core.runtime.type.Number fl_end = new ru.fentetec.platform.core.runtime.type.Number();
            ru.fentetec.platform.core.runtime.type.Number fl_start = new ru.fentetec.platform.core.runtime.type.Number();
            ru.fentetec.platform.core.runtime.type.Number fl_cur = new ru.fentetec.platform.core.runtime.type.Number();
            fl_end.assign(Packages.stdio().f_seek(afl.fio_h, new ru.fentetec.platform.core.runtime.type.Number(0), new ru.fentetec.platform.core.runtime.type.Number(2)));
            if (fl_end.lt(0).booleanValue())
                handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
            fl_start.assign(afl.header_length.add(afl.buf_start_rec_no.add(afl.recs_in_buf_orig).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).multiply(afl.rec_length)));
            // When the buffer ends at end of file there is nothing after it to move, and the added
            // records are just written past the old end.
            if (fl_start.ne(fl_end).booleanValue()) {
                tmp.assign(diff);
                // Pads the file by diff bytes so the shifted tail has room. The padding content
                // does not matter because the shift loop overwrites it.
                while (tmp.ge(block_size).booleanValue()) {
                    if (Packages.stdio().f_write(afl.fio_h, buf, block_size).lt(0).booleanValue())
                        handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                    tmp.assign(tmp.subtract(block_size));
                }
                if (Packages.stdio().f_write(afl.fio_h, buf, tmp).lt(0).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                fl_cur.assign(fl_end.subtract(block_size));
                // Blocks are shifted toward the end of the file in descending order, from the end
                // back to fl_start, so no block is overwritten before it is read.
                while (fl_cur.gt(fl_start).booleanValue()) {
                    if (Packages.stdio().f_seek(afl.fio_h, fl_cur, new ru.fentetec.platform.core.runtime.type.Number(0)).lt(0).booleanValue())
                        handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                    if (Packages.stdio().f_read(afl.fio_h, buf, block_size).ne(block_size).booleanValue())
                        handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                    if (Packages.stdio().f_seek(afl.fio_h, fl_cur.add(diff), new ru.fentetec.platform.core.runtime.type.Number(0)).lt(0).booleanValue())
                        handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                    if (Packages.stdio().f_write(afl.fio_h, buf, block_size).ne(block_size).booleanValue())
                        handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                    fl_cur.assign(fl_cur.subtract(block_size));
                }
                // Handles the remaining head between fl_start and the last block moved, which
                // holds fewer than block_size bytes.
                block_size.assign(fl_cur.add(block_size).subtract(fl_start));
                if (Packages.stdio().f_seek(afl.fio_h, fl_start, new ru.fentetec.platform.core.runtime.type.Number(0)).lt(0).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                if (Packages.stdio().f_read(afl.fio_h, buf, block_size).ne(block_size).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                if (Packages.stdio().f_seek(afl.fio_h, fl_start.add(diff), new ru.fentetec.platform.core.runtime.type.Number(0)).lt(0).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                if (Packages.stdio().f_write(afl.fio_h, buf, block_size).ne(block_size).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
            }
        }
        Raw r = new Raw();
        ru.fentetec.platform.core.runtime.type.Number mid = new ru.fentetec.platform.core.runtime.type.Number();
        // Buffered records are rewritten from the first record of the buffer, at byte
        // header_length + (buf_start_rec_no - 1) * rec_length.
        if (Packages.stdio().f_seek(afl.fio_h, afl.header_length.add(afl.buf_start_rec_no.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).multiply(afl.rec_length)), new ru.fentetec.platform.core.runtime.type.Number(0)).lt(0).booleanValue())
            handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
        // The buffer is written in two passes: first up to buf_size records, then any records
        // beyond buf_size that were appended after loading.
        if (afl.recs_in_buf.lt(afl.buf_size).booleanValue())
            mid.assign(afl.recs_in_buf);
        else
            mid.assign(afl.buf_size);
        ru.fentetec.platform.core.runtime.type.Number i = new ru.fentetec.platform.core.runtime.type.Number(0);
        while (i.le(mid.subtract(new ru.fentetec.platform.core.runtime.type.Number(1))).booleanValue()) {
            r.assign(Raw.concat(r, convert_buf(afl, frecs.get(afl.rec_sind.add(i)), fcss.get(afl.file_encoding), fcss.get(afl.db_encoding)), null, null, null, null, null, null, null, null, null, null));
            i.inc();
        }
        if (Packages.stdio().f_write(afl.fio_h, r, afl.rec_length.multiply(mid)).lt(0).booleanValue())
            handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
        r.assign(Null.toRaw());
        ru.fentetec.platform.core.runtime.type.Number i1 = new ru.fentetec.platform.core.runtime.type.Number(mid);
        while (i1.le(afl.recs_in_buf.subtract(new ru.fentetec.platform.core.runtime.type.Number(1))).booleanValue()) {
            r.assign(Raw.concat(r, convert_buf(afl, frecs.get(afl.rec_sind.add(i1)), fcss.get(afl.file_encoding), fcss.get(afl.db_encoding)), null, null, null, null, null, null, null, null, null, null));
            i1.inc();
        }
        if (Packages.stdio().f_write(afl.fio_h, r, afl.rec_length.multiply(afl.recs_in_buf.subtract(mid))).lt(0).booleanValue())
            handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
        afl.recs_in_buf_orig.assign(afl.recs_in_buf);
        afl.buf_modified.assign(false);
    }

    /**
     * Decodes the records in abuf, from byte abuf_pos onward, into frecs starting at record
     * arec_no. Conversion goes from the file encoding to the database encoding. A record that
     * would run past the end of abuf is dropped.
     */
    private void fill_buffer(final file_rec afl,
            final Raw abuf,
            final ru.fentetec.platform.core.runtime.type.Number abuf_pos,
            final ru.fentetec.platform.core.runtime.type.Number arec_no) {
        ru.fentetec.platform.core.runtime.type.Number buf_pos = new ru.fentetec.platform.core.runtime.type.Number(abuf_pos);
        ru.fentetec.platform.core.runtime.type.Number buf_length = new ru.fentetec.platform.core.runtime.type.Number(UtlRaw.length(abuf));
        ru.fentetec.platform.core.runtime.type.Number rec_ind = new ru.fentetec.platform.core.runtime.type.Number();
        ru.fentetec.platform.core.runtime.type.Number max_rec_ind = new ru.fentetec.platform.core.runtime.type.Number();
        if (ru.fentetec.platform.core.runtime.type.Boolean.not(afl.buf_full_file).booleanValue()) {
            // partial buffer: replace its contents with records starting at arec_no
            rec_ind.assign(0);
            // A partial buffer is limited both by the records left in the file from arec_no onward
            // and by buf_size.
            max_rec_ind.assign(afl.rec_count.subtract(arec_no).add(1));
            if (max_rec_ind.gt(afl.buf_size).booleanValue())
                max_rec_ind.assign(afl.buf_size);
            while (!buf_pos.add(afl.rec_length).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).gt(buf_length).or(rec_ind.ge(max_rec_ind)).booleanValue()) {
                frecs.get(afl.rec_sind.add(rec_ind), true).assign(convert_buf(afl, UtlRaw.substr(abuf, buf_pos, afl.rec_length), fcss.get(afl.db_encoding), fcss.get(afl.file_encoding)));
                buf_pos.assign(buf_pos.add(afl.rec_length));
                rec_ind.assign(rec_ind.add(1));
            }
            afl.recs_in_buf_orig.assign(rec_ind);
            afl.recs_in_buf.assign(rec_ind);
            if (afl.buf_start_rec_no.isNull_booleanValue()) {
                afl.buf_start_rec_no.assign(arec_no);
                afl.rec_no.assign(0);
            }
            else
                afl.rec_no.assign(afl.buf_start_rec_no.add(afl.rec_no).subtract(arec_no));
            afl.buf_start_rec_no.assign(arec_no);
        }
        else {
            // whole file cached: store the records at their absolute positions
            buf_pos.assign(abuf_pos);
            rec_ind.assign(arec_no.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
            while (!buf_pos.add(afl.rec_length).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).gt(buf_length).or(rec_ind.ge(afl.rec_count)).booleanValue()) {
                frecs.get(afl.rec_sind.add(rec_ind), true).assign(convert_buf(afl, UtlRaw.substr(abuf, buf_pos, afl.rec_length), fcss.get(afl.db_encoding), fcss.get(afl.file_encoding)));
                buf_pos.assign(buf_pos.add(afl.rec_length));
                rec_ind.assign(rec_ind.add(1));
            }
            if (afl.buf_start_rec_no.isNull_booleanValue()) {
                afl.recs_in_buf_orig.assign(rec_ind);
                afl.recs_in_buf.assign(rec_ind);
                afl.buf_start_rec_no.assign(arec_no);
                afl.rec_no.assign(0);
            }
            else
                afl.recs_in_buf.assign(afl.recs_in_buf.add(rec_ind).subtract(arec_no).add(1));
        }
    }

    private void load_buffer(final file_rec afl,
            final ru.fentetec.platform.core.runtime.type.Boolean raising) {
        ru.fentetec.platform.core.runtime.type.Number nbl = new ru.fentetec.platform.core.runtime.type.Number();
        ru.fentetec.platform.core.runtime.type.Number sbl = new ru.fentetec.platform.core.runtime.type.Number();
        ru.fentetec.platform.core.runtime.type.Number pbl = new ru.fentetec.platform.core.runtime.type.Number();
        Raw b = new Raw();
        // Nothing is loaded while positioned before the first record or past the last one.
        if (bof_(afl).or(eof_(afl)).booleanValue())
            return;
        if (ru.fentetec.platform.core.runtime.type.Boolean.not(afl.buf_full_file).booleanValue()) {
            // A partial buffer is reloaded only when rec_no falls outside the records it holds.
            // Pending changes are flushed first so they are not lost.
            if (afl.rec_no.lt(0).or(afl.recs_in_buf.le(afl.rec_no)).booleanValue()) {
                flush_cache(afl, raising);
                // center the buffer around the current record
                sbl.assign(afl.buf_start_rec_no.add(afl.rec_no).subtract(standard.trunc(afl.buf_size.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).divide(2))));
                if (sbl.lt(1).booleanValue())
                    sbl.assign(1);
                pbl.assign(afl.header_length.add(sbl.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).multiply(afl.rec_length)));
                if (Packages.stdio().f_seek(afl.fio_h, pbl, new ru.fentetec.platform.core.runtime.type.Number(0)).lt(0).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                if (Packages.stdio().f_read(afl.fio_h, b, afl.buf_size.multiply(afl.rec_length)).lt(0).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                fill_buffer(afl, b, new ru.fentetec.platform.core.runtime.type.Number(1), sbl);
            }
        }
        else {
            // Only records not already cached are read, so records edited in memory are not
            // replaced from disk.
            if (ru.fentetec.platform.core.runtime.type.Boolean.not(frecs.exists(afl.rec_sind.add(afl.rec_no))).booleanValue()) {
                // In whole-file mode, records after the first recs_in_buf_orig are fetched in
                // blocks of rec_per_block. For example, with orig 10, rec_per_block 5 and rec_no
                // 17, nbl is 2 and reading starts at record 15.
                nbl.assign(standard.trunc(afl.rec_no.add(1).subtract(afl.recs_in_buf_orig).divide(afl.rec_per_block)).add(1));
                sbl.assign(nbl.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).multiply(afl.rec_per_block).add(afl.recs_in_buf_orig));
                pbl.assign(afl.header_length.add(sbl.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).multiply(afl.rec_length)));
                if (Packages.stdio().f_seek(afl.fio_h, pbl, new ru.fentetec.platform.core.runtime.type.Number(0)).lt(0).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                if (Packages.stdio().f_read(afl.fio_h, b, afl.rec_per_block.multiply(afl.rec_length)).lt(0).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                fill_buffer(afl, b, new ru.fentetec.platform.core.runtime.type.Number(1), sbl);
            }
        }
        // The current record is copied out only when it is marked stale. This must come after any
        // reload that could have filled it.
        if (afl.rec_dirty_read.booleanValue()) {
            afl.rec.assign(frecs.get(afl.rec_sind.add(afl.rec_no)));
            afl.rec_dirty_read.assign(false);
        }
    }
}
