package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplVariable;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.UtlRaw;

/**
 *	Пакет реализации функций для работы с файлами формата DBF
 */
@PackageImplementation
public class dbf extends Package {

	/** Версия формата dBase 5 */
	@PackageImplVariable(name = "dbase5", base = "pls_integer", def="3")
	public final Number dbase5 = new Number();
	private final Number err_invalid_path = new Number();
	private final Number err_invalid_operation = new Number();
	private final Number err_io_error = new Number();
	private final Number err_bad_format = new Number();
	private final Number buf_size = new Number();
	private final Number full_cache_bound = new Number();

	/** Описание поля DBF файла */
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

	private static class field_tbl extends IndexByTable<Number, field_rec> {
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
			field_tbl tbl = new field_tbl();
			tbl.assign(this);
			return tbl;
		}
	}

	private final file_tbl ffiles = new file_tbl();
	private final file_memo_tbl ffiles_memo = new file_memo_tbl();
	private final field_tbl ffields = new field_tbl();
	private final Varchar2 slash = new Varchar2();
	private final Number file_encoding = new Number();
	private final Number db_encoding = new Number();

	/**
	 *	Открыть DBF файл
	 *
	 *	%param location  Каталог
	 *	%param filename  Имя файла
	 *
	 *	%param raising       Признак необходимости формирования ошибки при невозможности открытия файла
	 *  							true или NULL - (по умолчанию) формировать ошибку
	 *  							false - не формировать ошибку
	 *	%param open_mode     Режим открытия файла, по умолчанию 'r'
	 *	%param buffered_io   Признак использования буфера
	 *  							true или NULL - (по умолчанию) использовать буферизированный режим
	 *  							false - не использовать буферизированный режим
	 *  %param cnv_encs      Признак преобразования кодировки файла в кодировку БД
	 *  							true или NULL - (по умолчанию) преобразовывать кодировку
	 *  							false - не преобразовывать кодировку
	 *
	 *	%return Идентификатор открытого файла
	 */
	@PackageImplFunction(name = "dbopen", resbase = "dbf_file_info_t")
	public Number dbopen(
			@PackageImplFunctionParam(name = "location", dir = "in", base = "varchar2") final Varchar2 location,
			@PackageImplFunctionParam(name = "filename", dir = "in", base = "varchar2") final Varchar2 filename,
			@PackageImplFunctionParam(name = "raising", dir = "in", base = "boolean", def = "true") Boolean raising,
			@PackageImplFunctionParam(name = "open_mode", dir = "in", base = "varchar2", def = "'r'") Varchar2 open_mode,
			@PackageImplFunctionParam(name = "buffered_io", dir = "in", base = "boolean", def = "true") Boolean buffered_io,
			@PackageImplFunctionParam(name = "cnv_encs", dir = "in", base = "boolean", def = "true") Boolean cnv_encs) {

		raising = raising != null ? raising : new Boolean(true);
        open_mode = open_mode != null ? open_mode : new Varchar2("r");
        buffered_io = buffered_io != null ? buffered_io : new Boolean(true);
        cnv_encs = cnv_encs != null ? cnv_encs : new Boolean(true);

		Number h = new Number();
		Raw b = new Raw();
		Number s = new Number();
		file_rec fl = new file_rec();
		field_tbl flds = new field_tbl();

		Number result = new Number();
		Number offset = new Number();
		Number col_num = new Number();
		Number eind = new Number();
		Number abs_eind = new Number();

		parse_mode(fl, open_mode);
		if (fl.mode_write.or(fl.mode_append).booleanValue()) {
			// Write and append modes open the file as "rb+" rather than "wb", so an existing DBF
			// is updated in place and never truncated. Any other mode opens it read-only with
			// "rb".
			h.assign(Packages.stdio().f_open(location.concat(slash).concat(filename), new Varchar2("rb+")));
		} else {
			h.assign(Packages.stdio().f_open(location.concat(slash).concat(filename), new Varchar2("rb")));
		}

		// The handle is -2 when the path is invalid, and that case is reported with the full path.
		// Any other negative handle is reported as an invalid operation without the path.
		if (h.eq(-2).booleanValue()) {
			handle_error(err_invalid_path, raising, location.concat(slash).concat(filename), null, null, null, null, null, null, null, null);
		} else if (h.lt(0).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}

		// The first read fills b with at most buf_size bytes. The fixed header and the first field
		// descriptors are parsed from this buffer, and the loop below reads further chunks when
		// descriptors run past it.
		s.assign(Packages.stdio().f_read(h, b, buf_size));

		if (s.lt(0).booleanValue()) {
			Packages.stdio().close(h);
			handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
		}

		// A read that returns no bytes means an empty file. It is reported as a bad format after
		// the handle is closed, so the handle is not leaked when raising is false.
		if (s.lt(1).booleanValue()) {
			Packages.stdio().close(h);
			handle_error(err_bad_format, raising, null, null, null, null, null, null, null, null, null);
		}

		/* определяем формат файла */
		parse_version(fl, b);
		// The version can only be checked after parse_version has looked at the first buffer. The
		// handle is closed before the error is raised.
		if (Boolean.not(is_version_supported(fl.dbf_version)).booleanValue()) {
			Packages.stdio().close(h);
			handle_error(err_bad_format, raising, null, null, null, null, null, null, null, null, null);
		}

		fl.fio_h.assign(h);
		fl.file_name.assign(location.concat(slash).concat(filename));
		fl.file_encoding.assign(file_encoding);
		if (cnv_encs.booleanValue()) {
			fl.db_encoding.assign(db_encoding);
		} else {
			// With cnv_encs false the DB encoding is set equal to the file encoding, so no
			// conversion takes place.
			fl.db_encoding.assign(fl.file_encoding);
		}
		fill_format_specifics(fl);

		// Only the bytes before fields_offset are passed to parse_header. fields_offset is set by
		// fill_format_specifics, which therefore has to run first.
		parse_header(fl, UtlRaw.substr(b, new Number(1), fl.fields_offset.subtract(new Number(1))));

		offset.assign(1);
		col_num.assign(0);
		// eind is a 1-based position inside the current buffer b, while abs_eind is the same
		// position counted from the start of the file. abs_eind is used afterwards to check that
		// the descriptors end within header_length.
		eind.assign(fl.fields_offset);
		abs_eind.assign(eind);
		/* читаем описания полей, при необходимости дочитывая заголовок из файла */
		while (col_num.lt(fl.field_count).booleanValue()) {
			// The inner loop parses only descriptors that fit completely in the buffer. For
			// example, with s = 100 and field_length = 32, a descriptor starting at eind = 65 ends
			// at 96 and is parsed, but one starting at 97 would end at 128 and must wait for the
			// next read.
			while (col_num.lt(fl.field_count).and(
					eind.add(fl.field_length).subtract(new Number(1)).le(s)).booleanValue()) {
				/* 0x0D - конец описания полей */
				if (r2i(b, eind, new Number(1)).eq(13).booleanValue()) {
					// A 0x0D terminator cuts field_count down to the number of descriptors
					// actually found. This also makes the outer loop's condition fail, so both
					// loops end.
					fl.field_count.assign(col_num);
					break;
				}

				col_num.assign(col_num.add(1));
				// offset is the 1-based start of each field inside a record, built up from the
				// lengths of earlier fields. For example, with field lengths 10 and 5 the first
				// field starts at 1 and the second at 11.
				flds.get(col_num, true).offset.assign(offset);
				parse_field(fl, flds.get(col_num), UtlRaw.substr(b, eind, fl.field_length));
				offset.assign(offset.add(flds.get(col_num).length));
				eind.assign(eind.add(fl.field_length));
				abs_eind.assign(abs_eind.add(fl.field_length));
			}

			// When a descriptor is split at the end of the buffer, the leftover bytes are unread
			// with a relative seek so the next read starts at that descriptor. Using the value
			// returned by f_seek as eind does not matter, because eind is reset to 1 right after
			// the read.
			if (eind.add(fl.field_length).subtract(new Number(1)).gt(s).and(col_num.lt(fl.field_count)).booleanValue()) {
				if (s.subtract(eind).gt(0).booleanValue()) {
					eind.assign(Packages.stdio().f_seek(h,
							Number.minus(s.subtract(eind)).subtract(new Number(1)),
							new Number(1)));
				}

				s.assign(Packages.stdio().f_read(h, b, buf_size));
				eind.assign(1);
			}
		}

		// Fields of all open files share the single ffields table. Each file's fields occupy the
		// consecutive indexes field_sind .. field_sind + field_count - 1. nvl handles an empty
		// table, where last() is null, by starting at 1.
		fl.field_sind.assign(standard.nvl(ffields.last().add(1), new Number(1)));
		Number i = new Number(1);
		while (i.le(fl.field_count).booleanValue()) {
			ffields.get(fl.field_sind.add(i).subtract(new Number(1)), true).assign(flds.get(i));
			i.inc();
		}

		fl.rec_sind.assign(get_next_recsind());

		// Write/append mode, or a file larger than full_cache_bound (rec_count * rec_length), uses
		// a sliding buffer of buf_size / rec_length records. For example, with buf_size = 8192 and
		// rec_length = 100 the buffer holds 81 records. Otherwise the whole file is cached, and
		// rec_per_block only sets the read block size.
		if (buffered_io.booleanValue()) {
			if (fl.mode_write.or(fl.mode_append).or(
					fl.rec_count.multiply(fl.rec_length).gt(full_cache_bound)).booleanValue()) {
				fl.buf_size.assign(standard.trunc(buf_size.divide(fl.rec_length)));
				fl.buf_ext_size.assign(fl.buf_size);
				fl.rec_per_block.assign(fl.buf_size);
				fl.buf_full_file.assign(false);
			} else { /* читаем весь файл в кэш */

				fl.buf_size.assign(fl.rec_count);
				fl.buf_ext_size.assign(0);
				fl.rec_per_block.assign(standard.trunc(buf_size.divide(fl.rec_length)));
				fl.buf_full_file.assign(true);
			}
		} else {
			// Unbuffered mode keeps exactly one record in the buffer.
			fl.buf_size.assign(1);
			fl.buf_ext_size.assign(0);
			fl.rec_per_block.assign(fl.buf_size);
			fl.buf_full_file.assign(false);
		}

		fl.recs_in_buf.assign(0);
		fl.recs_in_buf_orig.assign(0);
		fl.buf_modified.assign(false);
		// The current record starts as rec_length bytes of 0x20 (spaces), which is the blank
		// record image used by DBF.
		fl.rec.assign(UtlRaw.copies(new Raw("20"), fl.rec_length));
		fl.rec_dirty_read.assign(true);
		fl.rec_appended.assign(false);
		fl.rec_dirty_append.assign(false);

		if (fl.rec_count.gt(0).booleanValue()) {
			// If the field descriptors extend past the header length stored in the file, the
			// header is inconsistent.
			if (abs_eind.gt(fl.header_length).booleanValue()) {
				handle_error(err_bad_format, raising, null, null, null, null, null, null, null, null, null);
			}

			// The first records are loaded from the bytes of b that are already read. The start is
			// the position of header_length converted into buffer coordinates. For example, with
			// eind = 1, header_length = 97 and abs_eind = 90, filling starts at buffer position 9.
			fill_buffer(fl, b, eind.add(fl.header_length).subtract(abs_eind).add(1), new Number(1));
		}

		// The file identifier is the next free index in ffiles, or 1 when the table is empty.
		// dbcreate uses the same identifier as the key in ffiles_memo.
		result.assign(standard.nvl(ffiles.last().add(1), new Number(1)));
		ffiles.get(result, true).assign(fl);
		return result;
	}

	/**
     *	Открыть DBF файл
     *
	 *	%param location  Каталог
     *	%param filename  Имя файла
	 *	%param raising       Признак необходимости формирования ошибки при невозможности открытия файла
	 *	%param open_mode     Режим открытия файла
	 *	%param buffered_io   Признак использования буфера
	 *
	 *	%return Идентификатор открытого файла
	 */
	public Number dbopen(
			final Varchar2 location,
			final Varchar2 filename,
			final Boolean raising,
			final Varchar2 open_mode,
			final Boolean buffered_io) {
		return dbopen(location, filename, raising, open_mode, buffered_io, null);
	}

    /**
     *	Открыть DBF файл
     *
	 *	%param location  Каталог
     *	%param filename  Имя файла
	 *	%param raising   Признак необходимости формирования ошибки при невозможности открытия файла
	 *	%param open_mode Режим открытия файла
	 *
	 *	%return Идентификатор открытого файла
	 */
	public Number dbopen(
			final Varchar2 location,
			final Varchar2 filename,
			final Boolean raising,
			final Varchar2 open_mode) {
		return dbopen(location, filename, raising, open_mode, null, null);
	}

    /**
     *	Открыть DBF файл
     *
	 *	%param location  Каталог
     *	%param filename  Имя файла
	 *	%param raising   Признак необходимости формирования ошибки при невозможности открытия файла
	 *
	 *	%return Идентификатор открытого файла
	 */
	public Number dbopen(
			final Varchar2 location,
            final Varchar2 filename,
            final Boolean raising) {
		return dbopen(location, filename, raising, null, null, null);
	}

    /**
     *	Открыть DBF файл для чтения
     *
	 *	%param location  Каталог
     *	%param filename  Имя файла
	 *
	 *	%return Идентификатор открытого файла
	 */
	public Number dbopen(
			final Varchar2 location,
            final Varchar2 filename) {
		return dbopen(location, filename, null, null, null, null);
	}

	/**
	 * Создание DBF файла
	 * 
	 * %param location      Каталог
	 * %param filename      Имя файла
	 * %param struct        Структура файла
	 * %param raising       Признак необходимости формирования ошибки, по умолчанию true
	 * %param open_mode     Режим открытия файла, по умолчанию 'a'
	 * %param buffered_io   true или NULL - (по умолчанию) использовать буфер
	 *  					false - не использовать буферизированный режим
	 * %param version       Версия формата файла, по умолчанию dbase5
	 * %param cnv_encs      true или NULL - (по умолчанию) преобразовывать кодировку файла в кодировку БД
	 *  					false - не преобразовывать кодировку
	 * %param memo_filename Имя memo-файла; если не задано, берётся имя DBF файла с расширением DBT
	 * 
	 * %return Идентификатор открытого файла
	 */
	public Number dbcreate(
			Varchar2 location,
			Varchar2 filename,
			Varchar2 struct,
			Boolean raising,
			Varchar2 open_mode,
			Boolean buffered_io,
			Number version,
			Boolean cnv_encs,
			Varchar2 memo_filename) {
		raising = raising != null ? raising : new Boolean(true);
		open_mode = open_mode != null ? open_mode : new Varchar2("a");
		buffered_io = buffered_io != null ? buffered_io : new Boolean(true);
		version = version != null ? version : new Number(dbase5);
		cnv_encs = cnv_encs != null ? cnv_encs : new Boolean(true);
		// When memo_filename is null, the memo file name is taken from the DBF name further down.
		memo_filename = memo_filename != null ? memo_filename : new Varchar2(Null.toVarchar2());

		Number info_ind = new Number();
		file_rec fl = new file_rec();
		field_tbl flds = new field_tbl();
		Number fd = new Number();
		file_memo_rec flm = new file_memo_rec();

		fl.version.assign(version);
		// For creation the version is taken from the version argument instead of from file bytes.
		parse_version(fl);
		if (Boolean.not(is_version_supported(fl.dbf_version)).booleanValue()) {
			handle_error(err_bad_format, raising, null, null, null, null, null, null, null, null, null);
		}

		fl.file_encoding.assign(file_encoding);
		if (cnv_encs.booleanValue()) {
			fl.db_encoding.assign(db_encoding);
		} else {
			fl.db_encoding.assign(fl.file_encoding);
		}

		fill_format_specifics(fl);

		/* создаём структуру файла */
		make_struct(fl, flds, struct, raising);

		/* открываем файл на запись и записываем его структуру */
		fd.assign(Packages.stdio().f_open(location.concat(slash).concat(filename), new Varchar2("wb")));
		if (fd.eq(-2).booleanValue()) {
			handle_error(err_invalid_path, raising, location.concat(slash).concat(filename), null, null, null, null, null, null, null, null);
		} else if (fd.lt(0).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}

		write_struct(fl, flds, fd, raising);
		fl.fio_h.assign(fd);
		fl.file_name.assign(location.concat(slash).concat(filename));

		// The mode is parsed after the header is written. The file itself is always created with
		// "wb", whatever open_mode says.
		parse_mode(fl, open_mode);
        
		fl.field_sind.assign(standard.nvl(ffields.last().add(1), new Number(1)));
        Number ind = new Number(1);
		while (ind.le(fl.field_count).booleanValue()) {
			ffields.get(fl.field_sind.add(ind).subtract(new Number(1)), true).assign(flds.get(ind));
			ind.inc();
		}

		fl.rec_sind.assign(get_next_recsind());

		if (buffered_io.booleanValue()) {
			fl.buf_size.assign(standard.trunc(buf_size.divide(fl.rec_length)));
			fl.buf_ext_size.assign(fl.buf_size);
		} else {
			fl.buf_size.assign(1);
			fl.buf_ext_size.assign(0);
		}

		fl.rec_per_block.assign(fl.buf_size);
		fl.buf_full_file.assign(false);
		fl.recs_in_buf.assign(0);
		fl.recs_in_buf_orig.assign(0);
		fl.buf_modified.assign(false);
		fl.rec.assign(UtlRaw.copies(new Raw("20"), fl.rec_length));
		fl.rec_dirty_read.assign(true);
		fl.rec_appended.assign(false);
		fl.rec_dirty_append.assign(false);

		info_ind.assign(standard.nvl(ffiles.last().add(1), new Number(1)));
		ffiles.get(info_ind, true).assign(fl);

		// A memo file is created only when the format sets dbt_flag.
		if (fl.dbt_flag.booleanValue()) { //if set memofile
			if (!memo_filename.isNull_booleanValue()) {
				flm.file_name.assign(location.concat(slash).concat(memo_filename));
			} else {
				// The DBF name is cut just after its last '.', and the text "DBT" is added. For
				// example, "data.dbf" becomes "data.DBT".
				flm.file_name.assign(standard.substr(fl.file_name, new Number(1),
						standard.instr(fl.file_name, new Varchar2("."), Number.minus(1))).concat("DBT"));
			}

			flm.version.assign(fl.dbf_version);

			/* открываем файл на запись */
			fd.assign(Packages.stdio().f_open(flm.file_name, new Varchar2("wb")));
			if (fd.eq(-2).booleanValue()) {
				handle_error(err_invalid_path, raising, flm.file_name, null, null, null, null, null, null, null, null);
			} else if (fd.lt(0).booleanValue()) {
				handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
			}

			write_struct_memo(flm, fd, raising);
			flm.fio_h.assign(fd);
			ffiles_memo.get(info_ind, true).assign(flm);
		}

		return info_ind;
	}

	/**
	 * Создание DBF файла
	 * 
	 * %param location Каталог
	 * %param filename  Имя файла
	 * %param struct Структура файла
	 * %param raising Признак необходимости формирования ошибки
	 * %param open_mode Режим открытия файла
	 * %param buffered_io Признак использования буфера
	 * %param version           в какой версии формата формировать файл
	 * %param cnv_encs          признак преобразования кодировки
	 * 
	 * %return Идентификатор открытого файла
	 */
	public Number dbcreate(
			final Varchar2 location,
			final Varchar2 filename,
			final Varchar2 struct,
			final Boolean raising,
			final Varchar2 open_mode,
			final Boolean buffered_io,
			final Number version,
			final Boolean cnv_encs) {
		return dbcreate(location, filename, struct, raising, open_mode, buffered_io, version, cnv_encs, null);
	}

	/**
	 * Создание DBF файла
	 * 
	 * %param location Каталог
	 * %param filename  Имя файла
	 * %param struct Структура файла
	 * %param raising Признак необходимости формирования ошибки
	 * %param open_mode Режим открытия файла
	 * %param buffered_io Признак использования буфера
	 * %param version           в какой версии формата формировать файл
	 * 
	 * %return Идентификатор открытого файла
	 */
	public Number dbcreate(
			final Varchar2 location,
			final Varchar2 filename,
			final Varchar2 struct,
			final Boolean raising,
			final Varchar2 open_mode,
			final Boolean buffered_io,
			final Number version) {
		return dbcreate(location, filename, struct, raising, open_mode, buffered_io, version, null, null);
	}
	
	/**
	 * Создание DBF файла
	 * 
	 * %param location Каталог
	 * %param filename  Имя файла
	 * %param struct Структура файла
	 * %param raising Признак необходимости формирования ошибки
	 * %param open_mode Режим открытия файла
	 * %param buffered_io Признак использования буфера
	 * 
	 * %return Идентификатор открытого файла
	 */
	public Number dbcreate(
			final Varchar2 location,
			final Varchar2 filename,
			final Varchar2 struct,
			final Boolean raising,
			final Varchar2 open_mode,
			final Boolean buffered_io) {
		return dbcreate(location, filename, struct, raising, open_mode, buffered_io, null, null, null);
	}

	/**
	 * Создание DBF файла
	 * 
	 * %param location Каталог
	 * %param filename  Имя файла
	 * %param struct Структура файла
	 * %param raising Признак необходимости формирования ошибки
	 * %param open_mode Режим открытия файла
	 * 
	 * %return Идентификатор открытого файла
	 */
	public Number dbcreate(
			final Varchar2 location,
			final Varchar2 filename,
			final Varchar2 struct,
			final Boolean raising,
			final Varchar2 open_mode) {
		return dbcreate(location, filename, struct, raising, open_mode, null, null, null, null);
	}

	/**
	 * Создание DBF файла
	 * 
	 * %param location Каталог
	 * %param filename  Имя файла
	 * %param struct Структура файла
	 * %param raising Признак необходимости формирования ошибки
	 * 
	 * %return Идентификатор открытого файла
	 */
	public Number dbcreate(
			final Varchar2 location,
			final Varchar2 filename,
			final Varchar2 struct,
			final Boolean raising) {
		return dbcreate(location, filename, struct, raising, null, null, null, null, null);
	}

	/**
	 * Создание DBF файла
	 * 
	 * %param location Каталог
	 * %param filename  Имя файла
	 * %param struct Структура файла
	 * 
	 * %return Идентификатор открытого файла
	 */
	public Number dbcreate(
			final Varchar2 location,
			final Varchar2 filename,
			final Varchar2 struct) {
		return dbcreate(location, filename, struct, null, null, null, null, null, null);
	}
}
