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
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.UtlRaw;

@PackageImplementation
public class dbf extends ru.fentetec.platform.core.runtime.type.Package {

	public final Number dbase7 = new Number();

	private final Number err_invalid_operation = new Number();
	private final Number err_io_error = new Number();
	private final Number err_bad_field_value = new Number();

	private final Varchar2 fld_char = new Varchar2();
	private final Varchar2 fld_numeric = new Varchar2();
	private final Varchar2 fld_date = new Varchar2();
	private final Varchar2 fld_memo = new Varchar2();
	private final Varchar2 fld_double = new Varchar2();

	private static class field_rec implements Clonable<field_rec> {
		public final Varchar2 name = new Varchar2();
		public final Varchar2 tp = new Varchar2();
		public final Number length = new Number();
		public final Number scale = new Number();
		public final Number offset = new Number();

		public field_rec() {}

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
	private final file_memo_tbl ffiles_memo = new file_memo_tbl();
	private final field_tbl ffields = new field_tbl();

	/*
	* Заполнение поля в буфере
	*/
	public void fpp(
		Number dbh,
		Number i,
		Varchar2 v,
		Boolean _raising,
		Boolean _conv_string
	) {
		Boolean raising = _raising != null ? _raising : new Boolean(true);
		Boolean conv_string = _conv_string != null ? _conv_string : new Boolean(true);

		Raw tmpr = new Raw();
		Varchar2 tmps = new Varchar2();
		field_rec fld = new field_rec();
		Boolean v_conv_string = new Boolean(standard.nvl(conv_string, Boolean.TRUE));
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_write).and(Boolean.not(ffiles.get(dbh).mode_append)).booleanValue()) {
			handle_error(err_invalid_operation, raising, 
						 null, null, null, null, null, null, null, null, null);
		}
		/* переходим на пустой буфер, если старый уже был записан  */
		if (ffiles.get(dbh).rec_appended.booleanValue()) {
			ffiles.get(dbh, true).rec_appended.assign(false);
			ffiles.get(dbh, true).rec_dirty_append.assign(true);
		} else if (Boolean.not(ffiles.get(dbh).rec_dirty_append).booleanValue()) {
			load_buffer(ffiles.get(dbh), raising);
		}
		// The field index i is 1-based within this file, and field_sind is the file's first entry
		// in the shared field table.
		fld.assign(ffields.get(ffiles.get(dbh).field_sind.add(i).subtract(new Number(1))));
		if (v.isNull_booleanValue()) {
			// A null value fills the field with spaces (hex 20).
			tmpr.assign(UtlRaw.copies(new Raw ("20"), fld.length));
		} else if (Boolean.not(v_conv_string).booleanValue()) { /* raw */
			// With conversion off, the value must already have exactly the field length, otherwise
			// it is rejected.
			if (fld.length.eq(standard.length(v)).booleanValue()) {
				tmpr.assign(UtlRaw.cast_to_raw(v));
			} else {
				handle_error(err_bad_field_value, raising, 
							 null, null, null, null, null, null, null, null, null);
			}
		} else if (fld.tp.eq(fld_char).booleanValue()) {
			tmpr.assign(UtlRaw.cast_to_raw(standard.rpad(v, fld.length, new Varchar2(" "))));
		} else if (fld.tp.eq(fld_date).booleanValue()) {
			try {
				// Input is expected as DD/MM/YYYY and stored as YYYYMMDD; if parsing fails, the
				// text is stored as given, padded with spaces to the field length.
				tmpr.assign(UtlRaw.cast_to_raw(standard.rpad(standard.to_char(standard.to_date(v, new Varchar2("DD/MM/YYYY")),new Varchar2("YYYYMMDD")), fld.length, new Varchar2(" "))));
			} catch (CoreRuntimeException _e) {
				Context.pushException(_e);
			try {
				/* Last chance */
				tmpr.assign(UtlRaw.cast_to_raw(standard.rpad(v, fld.length, new Varchar2(" "))));
			} finally {
				Context.popException(_e); } }
		} else if (fld.tp.eq(fld_numeric).booleanValue()) {
			try {
				if (fld.scale.gt(0).booleanValue()) {
					// For scale s and length L the mask is "FM" + (L-s-2) nines + "0." + s zeros;
					// e.g. L=8, s=2 gives "FM99990.00", so the formatted text, point included,
					// fits in L characters.
					tmps.assign(standard.to_char(standard.to_number(v), new Varchar2("FM").concat(standard.rpad(new Varchar2("9"), fld.length.subtract(fld.scale).subtract(new Number(2)), new Varchar2("9"))).concat("0.").concat(standard.rpad(new Varchar2("0"), fld.scale, new Varchar2("0")))));
				} else {
					// With no scale the mask is "FM" + (L-1) nines + "0"; e.g. L=5 gives
					// "FM99990". A leading minus sign can push the result past L, which is then
					// treated as overflow.
					tmps.assign(standard.to_char(standard.to_number(v), new Varchar2("FM").concat(standard.rpad(new Varchar2("9"), fld.length.subtract(new Number(1)), new Varchar2("9"))).concat("0")));
					if (standard.length(tmps).gt(fld.length).booleanValue()) {
						tmps.assign("#");
					}
				}
			} catch (CoreRuntimeException _e) {
				Context.pushException(_e);
			try {
				/* Last chance */
				tmps.assign(v);
			} finally {
				Context.popException(_e); } }

				// to_char yields "#" characters when the value does not fit the mask, and the
				// scale-0 branch writes "#" itself; either way the field is stored as all spaces
				// instead of a truncated number.
				if (standard.instr(tmps,new Varchar2("#")).gt(0).booleanValue()) { /* overflow */
					tmps.assign(standard.rpad(new Varchar2(" "), fld.length, new Varchar2(" ")));
				} else {
					tmps.assign(standard.lpad(tmps, fld.length, new Varchar2(" ")));
				}
				tmpr.assign(UtlRaw.cast_to_raw(tmps));
			} else if (fld.tp.eq(fld_double).booleanValue()) {
					tmpr.assign(to_double(v.toNumber(), Boolean.TRUE));

			} else if (fld.tp.eq(fld_memo).booleanValue()) {
				// A memo field stores the starting block number of the text in the memo file,
				// right-aligned in 10 characters.
				tmpr.assign(UtlRaw.cast_to_raw(standard.lpad(standard.to_char(append_memo(dbh, v, raising)), new Number(10), new Varchar2(" "))));
			} else {
				tmpr.assign(UtlRaw.cast_to_raw(standard.rpad(v, fld.length, new Varchar2(" "))));
			}
			// For every field but the last the bytes after the field are kept; the last field has
			// no tail, so the record is cut at its end.
			if (i.lt(ffiles.get(dbh).field_count).booleanValue()) {
				ffiles.get(dbh, true).rec.assign(Raw.concat(UtlRaw.substr(ffiles.get(dbh).rec, new Number(1), fld.offset), tmpr, UtlRaw.substr(ffiles.get(dbh).rec, fld.offset.add(fld.length).add(1), null), null, null, null, null, null, null, null, null, null));
			} else {
				ffiles.get(dbh, true).rec.assign(Raw.concat(UtlRaw.substr(ffiles.get(dbh).rec, new Number(1), fld.offset), tmpr, null, null, null, null, null, null, null, null, null, null));
			}
		}

	public void fpp(
		Number dbh,
		Number i,
		Varchar2 v,
		Boolean _raising
	) {
		fpp(dbh, i, v, _raising, null);
	}
	
	public void fpp(
		Number dbh,
		Number i,
		Varchar2 v
	) {
		fpp(dbh, i, v, null, null);
	}
	
	@PackageImplFunction(name="fp")
	public void fp(
		@PackageImplFunctionParam(name="dbh", dir="in", base="number") Number dbh,
		@PackageImplFunctionParam(name="s", dir="in", base="varchar2") Varchar2 s,
		@PackageImplFunctionParam(name="v", dir="in", base="varchar2") Varchar2 v,
		@PackageImplFunctionParam(name="rising", dir="def", base="boolean") Boolean _raising,
		@PackageImplFunctionParam(name="conv_string", dir="def", base="boolean") Boolean _conv_string
	) {
		Boolean raising = _raising != null ? _raising : new Boolean(true);
		Boolean conv_string = _conv_string != null ? _conv_string : new Boolean(true);

		fpp(dbh, fieldpos(dbh, s, raising), v, raising, conv_string);
	}

	public void fp(
		Number dbh,
		Varchar2 s,
		Varchar2 v,
		Boolean _raising
	) {
		fp(dbh, s, v, _raising, null);
	}
	
	public void fp(
		Number dbh,
		Varchar2 s,
		Varchar2 v
	) {
		fp(dbh, s, v, null, null);
	}
	
	/*
	* Определение, помечена ли запись на удаление
	*/
	public Boolean deleted(
		Number dbh,
		Boolean _raising
	) {
		Boolean raising = _raising != null ? _raising : new Boolean(true);

		check_handle(dbh, raising);
		// A freshly appended record lives only in the buffer, so it must not be overwritten by
		// loading from disk.
		if (Boolean.not(ffiles.get(dbh).rec_appended).and(Boolean.not(ffiles.get(dbh).rec_dirty_append)).booleanValue()) {
			load_buffer(ffiles.get(dbh), raising);
		}
		// The first byte of a record is a space (hex 20) for a live record; any other value counts
		// as deleted.
		return UtlRaw.substr(ffiles.get(dbh).rec, new Number(1), new Number(1)).ne("20");
	}
	
	public Boolean deleted(
		Number dbh
	) {
		return deleted(dbh, null);
	}
	
	/*
	* Добавление записи в конец
	*/
	@PackageImplFunction(name="append")
	public void append(
		@PackageImplFunctionParam(name="dbh", dir="in", base="number") Number dbh,
		@PackageImplFunctionParam(name="raising", dir="def", base="boolean") Boolean _raising
	) {
		Boolean raising = _raising != null ? _raising : new Boolean(true);

		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_write).and(Boolean.not(ffiles.get(dbh).mode_append)).booleanValue()) {
			handle_error(err_invalid_operation, raising, 
						 null, null, null, null, null, null, null, null, null);
		}
		// The pending record is written before the new one is added, so a record is never lost.
		flush_buffer(ffiles.get(dbh), Boolean.TRUE, raising);
		if (ffiles.get(dbh).rec_count.eq(0).booleanValue()) {
			ffiles.get(dbh, true).buf_start_rec_no.assign(1);
			ffiles.get(dbh, true).rec_no.assign(0);
		} else {
			// rec_no is relative to the buffer: the last record's position counted from
			// buf_start_rec_no.
			ffiles.get(dbh, true).rec_no.assign(ffiles.get(dbh).rec_count.subtract(ffiles.get(dbh).buf_start_rec_no.subtract(new Number(1))));
		}
		// The count grows now, while the new record stays in the buffer until the next flush.
		ffiles.get(dbh, true).rec_count.assign(ffiles.get(dbh).rec_count.add(1));
		ffiles.get(dbh, true).rec_appended.assign(true);
		buffer_clear(dbh, raising);
	}
		
	public void append(
		Number dbh
	) {
		append(dbh, null);
	}
	
	/*
	* Добавление записи в конец ( с записью на диск текущей записи )
	*/
	public void append_record(
		Number dbh,
		Boolean _raising
	) {
		Boolean raising = _raising != null ? _raising : new Boolean(true);

		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_write).and(Boolean.not(ffiles.get(dbh).mode_append)).booleanValue()) {
			handle_error(err_invalid_operation, raising, 
						 null, null, null, null, null, null, null, null, null);
		}
		// Unlike append, the record is written out at once through add_ instead of being left
		// pending.
		flush_buffer(ffiles.get(dbh), Boolean.FALSE, raising);
		if (ffiles.get(dbh).rec_count.eq(0).booleanValue()) {
			ffiles.get(dbh, true).buf_start_rec_no.assign(1);
			ffiles.get(dbh, true).rec_no.assign(0);
		} else {
			ffiles.get(dbh, true).rec_no.assign(ffiles.get(dbh).rec_count.subtract(ffiles.get(dbh).buf_start_rec_no.subtract(new Number(1))));
		}
		add_(ffiles.get(dbh), raising);
	}
		
	public void append_record(
		Number dbh
	) {
		append_record(dbh, null);
	}
	
	/*
	* Добавление записи к memo-файлу
	*/
	private Number append_memo(
		Number dbh,
		Varchar2 v,
		Boolean _raising
	) {
		Boolean raising = _raising != null ? _raising : new Boolean(true);

		Number block_num = new Number(0);
		Number block_offset = new Number(0);
		Raw r = new Raw();
		check_memo_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_write).and(Boolean.not(ffiles.get(dbh).mode_append)).booleanValue()) { 
			handle_error(err_invalid_operation, raising, 
						 null, null, null, null, null, null, null, null, null);
		}
		/* дополнение до границы блока */
		block_offset.assign(standard.mod(ffiles_memo.get(dbh).offset, ffiles_memo.get(dbh).block_size));
		if (block_offset.gt(0).booleanValue()) {
			block_offset.assign(ffiles_memo.get(dbh).block_size.subtract(block_offset));
		}
		// Each padding byte is written as two hex zeros, hence the doubled length.
		r.assign(Raw.concat(new Raw(standard.rpad(new Varchar2("0"), block_offset.multiply(2), new Varchar2("0"))), get_memo_buf(dbh, v)));
		// A short write is reported as an I/O error.
		if (Packages.stdio().f_write(ffiles_memo.get(dbh).fio_h, r, UtlRaw.length(r)).ne(UtlRaw.length(r)).booleanValue()) {
			handle_error(err_io_error, raising, 
						 null, null, null, null, null, null, null, null, null);
		}
		// The returned block number is the block where this text starts, taken before next_block
		// advances.
		block_num.assign(ffiles_memo.get(dbh).next_block);
		if (ffiles_memo.get(dbh).version.eq(dbase7).booleanValue()) {
			// Here offset holds the size of the text just written, plus the block header for dBASE
			// 7 or one terminator byte otherwise, so the next call pads from there.
			ffiles_memo.get(dbh, true).offset.assign(standard.length(v).add(ffiles_memo.get(dbh).head_size));
		} else {
			ffiles_memo.get(dbh, true).offset.assign(standard.length(v).add(1));
		}
		// next_block moves by the blocks used, rounded up; e.g. 600 bytes in 512-byte blocks takes
		// 2 blocks.
		ffiles_memo.get(dbh, true).next_block.assign(ffiles_memo.get(dbh).next_block.add(standard.trunc(ffiles_memo.get(dbh).offset.add(ffiles_memo.get(dbh).block_size).subtract(new Number(1)).divide(ffiles_memo.get(dbh).block_size))));
		return block_num;
	}
	
	/*
	* Запись содержимого буфера в текущую запись
	*/
	public void add_record(
		Number dbh,
		Boolean _raising
	) {
		Boolean raising = _raising != null ? _raising : new Boolean(true);

		check_handle(dbh, raising);
 		// Unlike the append calls, this one needs write mode; append mode alone is rejected.
 		if (Boolean.not(ffiles.get(dbh).mode_write).booleanValue()) {
  			handle_error(err_invalid_operation, raising, 
						 null, null, null, null, null, null, null, null, null);
 		}
 		flush_buffer(ffiles.get(dbh), Boolean.FALSE, raising);
		if (ffiles.get(dbh).rec_count.eq(0).booleanValue()) {
			ffiles.get(dbh, true).buf_start_rec_no.assign(1);
			ffiles.get(dbh, true).rec_no.assign(0);
		} else if (bof_(ffiles.get(dbh)).booleanValue()) {
			ffiles.get(dbh, true).rec_no.assign(new Number(1).subtract(ffiles.get(dbh).buf_start_rec_no));
		} else if (eof_(ffiles.get(dbh)).booleanValue()) {
			ffiles.get(dbh, true).rec_no.assign(ffiles.get(dbh).rec_count.subtract(ffiles.get(dbh).buf_start_rec_no.subtract(new Number(1))));
 		}
		add_(ffiles.get(dbh), raising);
 	}
	
	public void add_record(
		Number dbh
	) {
		add_record(dbh, null);
	}
	
}
