package ru.fentetec.platform.business.runtime.core;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.UtlRaw;

/**
 * Field and file state is kept per handle in ffiles and ffields; every public method validates the
 * handle first.
 */
@PackageImplementation
public class dbf extends Package {
	
	private final Number err_invalid_operation = new Number();
	private final Varchar2 fld_char = new Varchar2();

	
	/**
	 * Describes one field; offset counts from the byte after the deletion flag.
	 */
	private static class field_rec implements Clonable<field_rec> {

		public final Varchar2 name = new Varchar2();

		public final Varchar2 tp = new Varchar2();

		public final Number length = new Number();

		public final Number scale = new Number();

		public final Number offset = new Number();

		public field_rec() {
			super();
		}

		public void assign(field_rec other) {
			name.assign(other.name);
			tp.assign(other.tp);
			length.assign(other.length);
			scale.assign(other.scale);
			offset.assign(other.offset);
		}

		@Override
		public field_rec copy() {
			field_rec cpy = new field_rec();
			cpy.assign(this);
			return cpy;
		}

	}

	private final file_tbl ffiles = new file_tbl();

	private final field_tbl ffields = new field_tbl();

	public void put_record(Number dbh, Number _n, Boolean _raising) {
		Number n= _n!=null ? _n: new Number(Null.toNumber());
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_write).and(Boolean.not(ffiles.get(dbh).mode_append)).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		// Pending buffer contents are written before the position changes; this passes FALSE where
		// the navigation methods pass TRUE.
		flush_buffer(ffiles.get(dbh), Boolean.FALSE, raising);
		// An empty file has no current record to overwrite, so the put always appends.
		if (ffiles.get(dbh).rec_count.eq(0).booleanValue()) {
			add_record(dbh, raising);
		} else {
			if (!n.isNull_booleanValue()) {
				// rec_no is stored relative to the buffer start, so an absolute n becomes n -
				// buf_start_rec_no, e.g. n 15 with a buffer starting at 10 gives 5.
				ffiles.get(dbh, true).rec_no.assign(n.subtract(ffiles.get(dbh).buf_start_rec_no));
			}
			// A position outside 1..rec_count, including one given by n, appends instead of
			// overwriting.
			if (bof_(ffiles.get(dbh)).or(eof_(ffiles.get(dbh))).booleanValue()) {
				add_record(dbh, raising);
			} else {
				put_(ffiles.get(dbh), raising);
			}
		}
	}

	public void put_record(Number dbh, Number _n) {
		put_record(dbh, _n, null);
	}

	public void put_record(Number dbh) {
		put_record(dbh, null, null);
	}

	public void delete_record(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_write).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		// A freshly appended record that gets deleted is turned into a dirty append so it is still
		// written on flush.
		if (ffiles.get(dbh).rec_appended.booleanValue()) {
			ffiles.get(dbh, true).rec_appended.assign(false);
			ffiles.get(dbh, true).rec_dirty_append.assign(true);
		} else {
			// An existing record is loaded before marking so its other bytes are kept; a dirty
			// append already holds its data.
			if (Boolean.not(ffiles.get(dbh).rec_dirty_append).booleanValue()) {
				load_buffer(ffiles.get(dbh), raising);
			}
		}
		// Only the first byte is changed, to "D", the deletion flag; the rest of the record stays
		// as it was.
		ffiles.get(dbh, true).rec.assign(Raw.concat(UtlRaw.cast_to_raw(new Varchar2("D")), UtlRaw.substr(ffiles.get(dbh).rec, new Number(2), null), null, null, null, null, null, null, null, null, null, null));
	}

	public void delete_record(Number dbh) {
		delete_record(dbh, null);
	}

	public Varchar2 buffer_get(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_read).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		// The record is reloaded only when it is not an in-memory append, so unsaved appended data
		// is returned as is.
		if (Boolean.not(ffiles.get(dbh).rec_appended).and(Boolean.not(ffiles.get(dbh).rec_dirty_append)).booleanValue()) {
			load_buffer(ffiles.get(dbh), raising);
		}
		return UtlRaw.cast_to_varchar2(ffiles.get(dbh).rec);
	}

	public Varchar2 buffer_get(Number dbh) {
		return buffer_get(dbh, null);
	}

	public void buffer_put(Number dbh, Varchar2 s, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		// Writing into a new appended record makes it a dirty append that must be flushed.
		if (ffiles.get(dbh).rec_appended.booleanValue()) {
			ffiles.get(dbh, true).rec_appended.assign(false);
			ffiles.get(dbh, true).rec_dirty_append.assign(true);
		}
		// Clearing rec_dirty_read keeps a later read from replacing the data just put.
		ffiles.get(dbh, true).rec_dirty_read.assign(false);
		ffiles.get(dbh, true).rec.assign(UtlRaw.cast_to_raw(s));
	}

	public void buffer_put(Number dbh, Varchar2 s) {
		buffer_put(dbh, s, null);
	}

	public void buffer_clear(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		// Clearing a dirty append turns it back into a plain append.
		if (ffiles.get(dbh).rec_dirty_append.booleanValue()) {
			ffiles.get(dbh, true).rec_appended.assign(true);
			ffiles.get(dbh, true).rec_dirty_append.assign(false);
		}
		ffiles.get(dbh, true).rec_dirty_read.assign(false);
		// Fills the record with rec_length space bytes (hex 20), the blank state of a record.
		ffiles.get(dbh, true).rec.assign(UtlRaw.copies(new Raw("20"), ffiles.get(dbh).rec_length));
	}

	public void dbflush(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_write).and(Boolean.not(ffiles.get(dbh).mode_append)).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		// The buffer is written before the cache is flushed; the reverse order would leave the
		// last record unwritten.
		flush_buffer(ffiles.get(dbh), Boolean.TRUE, raising);
		flush_cache(ffiles.get(dbh), raising);
	}

	public void dbflush(Number dbh) {
		dbflush(dbh, null);
	}

	public Number recno(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		// With no records there is no current record number.
		if (ffiles.get(dbh).rec_count.eq(0).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		// Returns the absolute record number, the inverse of the offset used in go.
		return ffiles.get(dbh).buf_start_rec_no.add(ffiles.get(dbh).rec_no);
	}

	public Number recno(Number dbh) {
		return recno(dbh, null);
	}

	@PackageImplFunction(name = "go")
	public void go(@PackageImplFunctionParam(name = "dbh", dir = "in", base = "number") Number dbh,
				   @PackageImplFunctionParam(name = "nn", dir = "in", base = "number") Number nn,
				   @PackageImplFunctionParam(name = "raising", dir = "def", base = "boolean") Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_read).and(Boolean.not(ffiles.get(dbh).mode_write)).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		// A null target is rejected because null arithmetic would leave rec_no null.
		if (nn.isNull_booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		flush_buffer(ffiles.get(dbh), Boolean.TRUE, raising);
		if (ffiles.get(dbh).rec_count.gt(0).booleanValue()) {
			// Positioning is skipped on an empty file; setting rec_dirty_read makes the next
			// access reload the record.
			ffiles.get(dbh, true).rec_no.assign(nn.subtract(ffiles.get(dbh).buf_start_rec_no));
			ffiles.get(dbh, true).rec_dirty_read.assign(true);
		}
	}

	public void go(Number dbh, Number nn) {
		go(dbh, nn, null);
	}

	public void skip(Number dbh, Number n, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_read).and(Boolean.not(ffiles.get(dbh).mode_write)).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		if (n.isNull_booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		flush_buffer(ffiles.get(dbh), Boolean.TRUE, raising);
		if (ffiles.get(dbh).rec_count.gt(0).booleanValue()) {
			// n may be negative; positions past either end are reported by bof and eof, not
			// rejected here.
			ffiles.get(dbh, true).rec_no.assign(ffiles.get(dbh).rec_no.add(n));
			ffiles.get(dbh, true).rec_dirty_read.assign(true);
		}
	}

	public void skip(Number dbh, Number n) {
		skip(dbh, n, null);
	}

	@PackageImplFunction(name = "gonext")
	public void gonext(@PackageImplFunctionParam(name = "dbh", dir = "in", base = "number") Number dbh,
					   @PackageImplFunctionParam(name = "raising", dir = "def", base = "boolean") Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_read).and(Boolean.not(ffiles.get(dbh).mode_write)).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		flush_buffer(ffiles.get(dbh), Boolean.TRUE, raising);
		if (ffiles.get(dbh).rec_count.gt(0).booleanValue()) {
			ffiles.get(dbh, true).rec_no.assign(ffiles.get(dbh).rec_no.add(1));
			ffiles.get(dbh, true).rec_dirty_read.assign(true);
		}
	}

	public void gonext(Number dbh) {
		gonext(dbh, null);
	}

	@PackageImplFunction(name = "eof", resbase = "boolean")
	public Boolean eof(@PackageImplFunctionParam(name = "dbh", dir = "in", base = "number") Number dbh,
					   @PackageImplFunctionParam(name = "raising", dir = "def", base = "boolean") Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		return eof_(ffiles.get(dbh));
	}

	public Boolean eof(Number dbh) {
		return eof(dbh, null);
	}

	public Boolean bof(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		return bof_(ffiles.get(dbh));
	}

	public Boolean bof(Number dbh) {
		return bof(dbh, null);
	}

	public Number fcount(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		return ffiles.get(dbh).field_count;
	}

	public Number fcount(Number dbh) {
		return fcount(dbh, null);
	}

	public Number recsize(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		return ffiles.get(dbh).rec_length;
	}

	public Number recsize(Number dbh) {
		return recsize(dbh, null);
	}

	public Number header(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		return ffiles.get(dbh).header_length;
	}

	public Number header(Number dbh) {
		return header(dbh, null);
	}

	public Number lastrec(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		return ffiles.get(dbh).rec_count;
	}

	public Number lastrec(Number dbh) {
		return lastrec(dbh, null);
	}

	public void close_all(Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		Number i = new Number();
		i.assign(ffiles.first());
		// The next handle is read only after dbclose returns, so a close that changes ffiles
		// affects which handle comes next.
		while (!i.isNull_booleanValue()) {
			dbclose(i, raising);
			i.assign(ffiles.next(i));
		}
	}

	public void close_all() {
		close_all(null);
	}

	private Boolean eof_(file_rec afl) {
		// The absolute record number is buf_start_rec_no + rec_no; past rec_count means end of
		// file, and an empty file is both at end and at start.
		return afl.rec_count.eq(0).or(afl.buf_start_rec_no.add(afl.rec_no).gt(afl.rec_count));
	}

	private Boolean bof_(file_rec afl) {
		// Before record 1 means start of file; with rec_count 0 this is always true.
		return afl.rec_count.eq(0).or(afl.buf_start_rec_no.add(afl.rec_no).lt(1));
	}

	private Raw convert_buf(file_rec afl, Raw buf_in, Varchar2 adest_cs, Varchar2 asource_cs) {
		Number i = new Number();
		// The output starts with the first byte of the record, the deletion-flag byte, which is
		// copied unchanged; field offsets count from just after it, hence 1 + offset below.
		Raw buf_out = UtlRaw.substr(buf_in, 1, 1);
		// If both character sets are equal the input buffer itself is returned, not a copy.
		if (adest_cs.eq(asource_cs).booleanValue()) {
			return buf_in;
		}
		i.assign(afl.field_sind);
		// Walks this file's fields in ffields, from field_sind to field_sind + field_count - 1,
		// and rebuilds the record in field order, so field offsets must match that order.
		while (i.le(afl.field_sind.add(afl.field_count).subtract(new Number(1))).booleanValue()) {
			// Only character fields are converted between charsets; other field types are copied
			// byte for byte.
			if (ffields.get(i).tp.eq(fld_char).booleanValue()) {
				buf_out.assign(Raw.concat(buf_out, UtlRaw.cast_to_raw(standard.convert(UtlRaw.cast_to_varchar2(UtlRaw.substr(buf_in, new Number(1).add(ffields.get(i).offset), ffields.get(i).length)), adest_cs, asource_cs))));
			} else {
				buf_out.assign(Raw.concat(buf_out, UtlRaw.substr(buf_in, new Number(1).add(ffields.get(i).offset), ffields.get(i).length)));
			}
			i.inc();
		}
		return buf_out;
	}

	private Number r2i(Raw r, Number b, Number n) {
		// Reads n little-endian bytes starting at b as an unsigned integer: the bytes are
		// reversed, hex-encoded and parsed with an all-X mask of 2n digits, e.g. bytes 01 02 read
		// as hex 0201, which is 513.
		return standard.to_number(standard.rawtohex(UtlRaw.reverse(UtlRaw.substr(r, b, n))), standard.rpad(new Varchar2("X"), n.multiply(2), new Varchar2("X")));
	}

}
