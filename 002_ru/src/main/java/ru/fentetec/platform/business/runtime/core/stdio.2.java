package ru.fentetec.platform.business.runtime.core;
import java.util.HashMap;
import java.util.Map;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

@PackageImplementation
public final class stdio extends ru.fentetec.platform.core.packages.stdio {

	/**
	 * Thrown by open when raising is set and the path cannot be found.
	 */
	public final static class invalid_path extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

		public invalid_path() {
			super("runtime.STDIO.invalid_path");
		}
	}

	/**
	 * Thrown by open when raising is set and the open mode is rejected.
	 */
	public final static class invalid_mode extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

		public invalid_mode() {
			super("runtime.STDIO.invalid_mode");
		}
	}

	/**
	 * Thrown when raising is set and the identifier does not name an open buffer.
	 */
	public final static class invalid_filehandle extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

		public invalid_filehandle() {
			super("runtime.STDIO.invalid_filehandle");
		}
	}

	public final static class invalid_operation extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

		public invalid_operation() {
			super("runtime.STDIO.invalid_operation");
		}
	}

	/**
	 * Thrown when raising is set and writing, flushing or closing fails.
	 */
	public final static class write_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

		public write_error() {
			super("runtime.STDIO.write_error");
		}
	}
	
	/**
	 * Cleared elsewhere once the default character-set settings have been loaded. While it is
	 * true, putf reloads them.
	 */
	private Boolean init_text = true;

	/**
	 * Maps each open buffer identifier to its file information.
	 */
	private Map<Integer, FileInfoT> ffio = new HashMap<Integer, FileInfoT>();
	/**
	 * Zero means the I/O state has not been initialised yet.
	 */
	private Integer fio_pid = 0;
	/**
	 * Negative result codes returned by the f_ functions, named after the errno values they
	 * correspond to.
	 */
	private final static Integer ENOENT = -2;
	private final static Integer EIO = -5;
	private final static Integer EINVAL = -22;
	private final static Integer EPIPE = -32;
	private final static String LF = String.valueOf((char)10);
	private final static String CR = String.valueOf((char)13);
	private int def_text;
	private String def_cr_add;
	
	/**
	 * Path separator appended to a location that does not already end in one.
	 */
	private String slash = "";
	
	/**
	 * Открытие файла
	 * <br/>Если файл не может быть открыт, то по умолчанию генерится ошибка, а не исключение
	 * 
	 * @param   location            путь к файлу
	 * @param   filename            имя файла
	 * @param   open_mode           режим открытия файла
	 * @param   raising             включение режима исключений
	 * @param   line_size           максимальный размер строки файла
	 * @param   name_text          набор символов
	 * 
	 * @return                      идентификатор буфера ввода-вывода
	 * 
	 * @throws  invalid_path        неправильный путь доступа
	 * @throws  invalid_mode        неправильный режим открытия файла
	 * @throws  invalid_operation   другие ошибки
	 */
	@PackageImplFunction(name = "open", resbase = "pls_integer")
	public ru.fentetec.platform.core.runtime.type.Number open(@PackageImplFunctionParam(name = "location", dir = "in", base = "varchar2") Varchar2 location, @PackageImplFunctionParam(name = "filename", dir = "in", base = "varchar2") Varchar2 filename, @PackageImplFunctionParam(name = "open_mode", dir = "in", base = "varchar2") Varchar2 open_mode, @PackageImplFunctionParam(name = "raising", dir = "in", base = "boolean", def = "false") ru.fentetec.platform.core.runtime.type.Boolean raising, @PackageImplFunctionParam(name = "line_size", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number line_size, @PackageImplFunctionParam(name = "name_text", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number name_text)	throws	invalid_path,
																																																																																														invalid_mode,
																																																																																														invalid_operation
	{
		// A null raising or line_size is replaced with the declared defaults so that the later
		// booleanValue and gt calls have an object to work on.
		if (raising == null) raising = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		if (line_size == null) line_size = Null.toNumber();
		// The I/O state is initialised lazily on the first open, while fio_pid is still 0. The
		// slash separator used below is expected to be set by that initialisation.
		if (fio_pid.equals(0)) fio_init();
		Varchar2 location_ = new Varchar2(slash);
		if (location != null && !location.isNull_booleanValue()) {
			String l = location.getValue();
			// Only the last character of the location is inspected; a location already ending in
			// either kind of separator is used as is, otherwise the platform separator held in
			// slash is appended. For example, "data" with slash "/" becomes "data/", and "data/"
			// stays "data/".
			l = l.substring(l.length()-1);
			if (l.equals("\\") || l.equals("/"))
				location_.assign(location);
			else
				location_.assign(location.concat(slash));
		}
		// The file is opened with raising forced to FALSE so that f_open reports failure as a
		// non-positive code instead of throwing. This method then decides between an exception and
		// a message based on the caller's raising flag.
		ru.fentetec.platform.core.runtime.type.Number idx = f_open(location_.concat(filename), open_mode, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, name_text);
		// A positive result is the buffer identifier and a key in ffio. Zero or a negative value
		// is an error code such as ENOENT or EINVAL.
		if (idx.gt(0).booleanValue()) {
			// The line size is stored only when it is positive. A null or non-positive line_size
			// leaves the default chosen by f_open.
			if (line_size.gt(0).booleanValue())
				ffio.get(idx.getIntValue()).lsize = line_size.getLongValue(); 
		} else {
			// ENOENT maps to invalid_path, EINVAL maps to invalid_mode, and any other failure maps
			// to invalid_operation. Without raising, only a message is issued and the negative
			// code is returned to the caller.
			if (idx.eq(ENOENT.intValue()).booleanValue()) {
				if (raising.booleanValue()) throw new invalid_path();
				Packages.message().error("EXEC", "FILEPATH", location.concat(slash).concat(filename).getValue());
			} else if (idx.eq(EINVAL.intValue()).booleanValue()) {
				if (raising.booleanValue()) throw new invalid_mode();
				Packages.message().error("EXEC", "FILEMODE", filename.getValue(), open_mode.getValue());
			} else {
				if (raising.booleanValue()) throw new invalid_operation();
				Packages.message().error("EXEC", "FILEOPERATION", filename.getValue());
			}
		}
		return idx;
	}

	public ru.fentetec.platform.core.runtime.type.Number open(Varchar2 location, Varchar2 filename, Varchar2 open_mode, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number line_size) {
		return open(location, filename, open_mode, raising, line_size, Null.toNumber());
	}

	public ru.fentetec.platform.core.runtime.type.Number open(Varchar2 location, Varchar2 filename, Varchar2 open_mode, ru.fentetec.platform.core.runtime.type.Boolean raising) {
		return open(location, filename, open_mode, raising, Null.toNumber(), Null.toNumber());
	}

	public ru.fentetec.platform.core.runtime.type.Number open(Varchar2 location, Varchar2 filename, Varchar2 open_mode) {
		return open(location, filename, open_mode, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber(), Null.toNumber());
	}
	
	/**
	 * Закрытие файла
     * 
	 * @param   file            идентификатор буфера ввода-вывода
	 * @param   raising         включение режима исключений
	 * 
	 * @throws  invalid_filehandle  неправильный идентификатор файла
	 * @throws  write_error         ошибка записи
	 */
	@PackageImplFunction(name = "close")
	public void close ( @PackageImplFunctionParam(name = "file", dir = "inout", base = "pls_integer") ru.fentetec.platform.core.runtime.type.Number file, @PackageImplFunctionParam(name = "raising", dir = "in", base = "boolean", def = "false") ru.fentetec.platform.core.runtime.type.Boolean raising ) {
		// The file is closed before raising is defaulted, so the close happens whatever flag is
		// passed. A result of 0 means success.
		ru.fentetec.platform.core.runtime.type.Number idx = f_close(file);
		if (raising == null) raising = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		if (idx.eq(0).booleanValue()) return;
		// EINVAL means the identifier does not refer to an open buffer. Any other non-zero result
		// from closing is reported as a write error.
		if (idx.eq(EINVAL.intValue()).booleanValue()) {
			if (raising.booleanValue()) throw new invalid_filehandle();
			Packages.message().error("EXEC", "FILEHANDLE", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
		} else {
			if (raising.booleanValue()) throw new write_error();
			Packages.message().error("EXEC", "FILEWRITE", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
		}
	}

	public void close ( ru.fentetec.platform.core.runtime.type.Number file) {
		close(file, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
	}

	public void close_all() {
		f_closeall();
	}

	/**
	 * Проверка, открыт ли файл с данным идентификатором
     * 
	 * @param   file            идентификатор буфера ввода-вывода
	 * 
	 * @return                  open flag
	 */
	@PackageImplFunction(name = "is_open", resbase="boolean")
	public ru.fentetec.platform.core.runtime.type.Boolean is_open( @PackageImplFunctionParam(name = "file", dir = "in", base = "number") ru.fentetec.platform.core.runtime.type.Number file ) {
		int iFile = 0;
		if (file != null && !file.isNull_booleanValue()) {
			iFile = file.getIntValue();
		}
		// A file counts as open only after initialisation has run and its identifier is a key in
		// ffio. A null file is checked as identifier 0.
		return new ru.fentetec.platform.core.runtime.type.Boolean(fio_pid > 0 && ffio.containsKey(iFile));
		}
	
	public void flush(ru.fentetec.platform.core.runtime.type.Number file, ru.fentetec.platform.core.runtime.type.Boolean raising) {
		// Flushing is an fput of a null Raw with p_flash TRUE. Nothing is written, so the flush
		// result alone decides the outcome.
		fput(file, Null.toRaw(), raising, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
	}

	public void flush( ru.fentetec.platform.core.runtime.type.Number file) {
		flush(file, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
	}

	/**
	 * A null or SQL-null buffer skips writing and leaves idx at 0, so only the optional flush can
	 * produce an error.
	 */
	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Boolean p_flash, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text) {
		ru.fentetec.platform.core.runtime.type.Number idx = new ru.fentetec.platform.core.runtime.type.Number(0);
		if (buffer != null && !buffer.isNull_booleanValue()) {
			idx.assign(write_str(file, buffer, in_text, out_text, ru.fentetec.platform.core.runtime.type.Boolean.FALSE));
		}
		check_fput(idx, file, raising, p_flash);
	}
	
	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Raw buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Boolean p_flash, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text) {
		ru.fentetec.platform.core.runtime.type.Number idx = new ru.fentetec.platform.core.runtime.type.Number(0);
		if (buffer != null && !buffer.isNull_booleanValue()) {
			idx.assign(write_str(file, buffer, in_text, out_text, ru.fentetec.platform.core.runtime.type.Boolean.FALSE));
		}
		check_fput(idx, file, raising, p_flash);
	}

	private void check_fput(ru.fentetec.platform.core.runtime.type.Number idx, ru.fentetec.platform.core.runtime.type.Number file, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Boolean p_flash) {
		if (p_flash == null) p_flash = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		// The flush runs only when the write did not fail, that is when idx is at least 0. Its
		// result replaces the write result in idx.
		if (p_flash.and(idx.ge(0)).booleanValue()) {
			idx.assign(f_flush(file));
		}
		if (raising == null) raising = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		// Any non-negative result counts as success. Negative codes are grouped as follows: EINVAL
		// is a bad handle, EIO or EPIPE is a write error, and anything else is an invalid
		// operation.
		if (idx.ge(0).booleanValue()) return;
		if (idx.eq(EINVAL.intValue()).booleanValue()) {
			if (raising.booleanValue()) throw new invalid_filehandle();
			Packages.message().error("EXEC", "FILEHANDLE", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
		} else if (idx.eq(EIO.intValue()).booleanValue() || idx.eq(EPIPE.intValue()).booleanValue()) {
			if (raising.booleanValue()) throw new write_error();
			Packages.message().error("EXEC", "FILEWRITE", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
		} else {
			if (raising.booleanValue()) throw new invalid_operation();
			Packages.message().error("EXEC", "FILEOPERATION", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
		}
	}
	
	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Boolean p_flash, ru.fentetec.platform.core.runtime.type.Number in_text) {
		fput(file, buffer, raising, p_flash, in_text, null);
	}

	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Raw buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Boolean p_flash, ru.fentetec.platform.core.runtime.type.Number in_text) {
		fput(file, buffer, raising, p_flash, in_text, null);
	}
	
	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Boolean p_flash) {
		fput(file, buffer, raising, p_flash, null, null);
	}
	
	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Raw buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Boolean p_flash) {
		fput(file, buffer, raising, p_flash, null, null);
	}
	
	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising) {
		fput(file, buffer, raising, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, null, null);
	}

	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Raw buffer, ru.fentetec.platform.core.runtime.type.Boolean raising) {
		fput(file, buffer, raising, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, null, null);
	}

	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer) {
		fput(file, buffer, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, null, null);
	}

	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Raw buffer) {
		fput(file, buffer, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, null, null);
	}

	public void putf(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 format, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text, Varchar2 p_text1, Varchar2 p_text2, Varchar2 p_text3, Varchar2 p_text4, Varchar2 p_text5) {
		Varchar2 buf = new Varchar2();
		// Default character-set settings are loaded on first use. They supply def_text and
		// def_cr_add for the conversion and line-ending choice below.
		if(init_text) {
			set_def_text(Null.toVarchar2());
		}
		ru.fentetec.platform.core.runtime.type.Number v_in = standard.nvl(in_text, new ru.fentetec.platform.core.runtime.type.Number(def_text));
		ru.fentetec.platform.core.runtime.type.Number v_out = standard.nvl(out_text, new ru.fentetec.platform.core.runtime.type.Number(def_text));
		Varchar2 nl;
		// When the output character set appears in def_cr_add, the "\n" escape becomes CR+LF;
		// otherwise it becomes LF alone. This is a substring test on the string form of the
		// number, so the result depends on how def_cr_add lists the values.
		if (def_cr_add.indexOf(String.valueOf(v_out)) >= 0) nl = new Varchar2(CR+LF);
		else nl = new Varchar2(LF);
		if (format != null) {
			// подстановка параметров %1..%5 и разбор escape-последовательностей
			buf = format.replace(new Varchar2("%1"), p_text1);
			buf = buf.replace(new Varchar2("%2"), p_text2);
			buf = buf.replace(new Varchar2("%3"), p_text3);
			buf = buf.replace(new Varchar2("%4"), p_text4);
			buf = buf.replace(new Varchar2("%5"), p_text5);
			buf = buf.replace(new Varchar2("\\n"), nl);
			buf = buf.replace(new Varchar2("\\t"), standard.chr(new ru.fentetec.platform.core.runtime.type.Number(9)));
			// The "\\" escape is handled after "\n" and "\t". A doubled backslash placed directly
			// before n or t is therefore taken by those earlier replacements first.
			buf = buf.replace(new Varchar2("\\\\"), new Varchar2("\\"));
			// Characters are translated only when the input and output character sets differ. The
			// translation maps each character of the input set's string to the matching position
			// in the output set's string.
			if (!v_in.eq(v_out).booleanValue())
				buf.assign(standard.translate(buf, _get_str(v_in), _get_str(v_out)));
		}
		// A null format still results in a call to fput with an empty buffer.
		fput(file, buf, raising);
	}
	
	public void putf(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 format, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text, Varchar2 p_text1, Varchar2 p_text2, Varchar2 p_text3, Varchar2 p_text4) {
		putf(file, format, raising, in_text, out_text, p_text1, p_text2, p_text3, p_text4, Null.toVarchar2());
	}

	public void putf(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 format, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text, Varchar2 p_text1, Varchar2 p_text2, Varchar2 p_text3) {
		putf(file, format, raising, in_text, out_text, p_text1, p_text2, p_text3, Null.toVarchar2(), Null.toVarchar2());
	}

	public void putf(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 format, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text, Varchar2 p_text1, Varchar2 p_text2) {
		putf(file, format, raising, in_text, out_text, p_text1, p_text2, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
	}

	public void putf(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 format, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text, Varchar2 p_text1) {
		putf(file, format, raising, in_text, out_text, p_text1, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
	}

	public void putf(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 format, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text) {
		putf(file, format, raising, in_text, out_text, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
	}

	public void putf(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 format, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text) {
		putf(file, format, raising, in_text, Null.toNumber(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
	}
	
	public void putf(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 format, ru.fentetec.platform.core.runtime.type.Boolean raising) {
		putf(file, format, raising, Null.toNumber(), Null.toNumber(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
	}

	public void putf(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 format) {
		putf(file, format, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber(), Null.toNumber(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
	}
	
	/**
	 * Запись строки в файл.
	 * 
	 * @param   file                идентификатор буфера ввода-вывода
	 * @param   buffer              строка для записи в файл
	 * @param   raising             включение режима исключений
	 * @param   in_text             набор символов строки
	 * @param   out_text            набор символов файла
	 * 
	 * @throws  invalid_filehandle  неправильный идентификатор файла
	 * @throws  write_error         ошибка записи
	 * @throws  invalid_operation   другие ошибки
	 */
	@PackageImplFunction(name = "put_line")
	public void put_line (
		@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") ru.fentetec.platform.core.runtime.type.Number file,
		@PackageImplFunctionParam(name = "buffer", dir = "in", base = "varchar2") Varchar2 buffer,
		@PackageImplFunctionParam(name = "raising", dir = "in", base = "boolean", def = "false") ru.fentetec.platform.core.runtime.type.Boolean raising,
		@PackageImplFunctionParam(name = "in_text", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number in_text,
		@PackageImplFunctionParam(name = "out_text", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number out_text
	) {
		ru.fentetec.platform.core.runtime.type.Number idx = new ru.fentetec.platform.core.runtime.type.Number(0);
		// Unlike fput, the buffer is passed straight on even when it is null. What gets written
		// for a null buffer depends on write_str.
		idx = write_str(file, buffer, in_text, out_text);
		if (raising == null) raising = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		// The result codes are mapped in the same way as in check_fput: non-negative means
		// success, and the negative codes select the exception or message.
		if (idx.ge(0).booleanValue()) return;
		if (idx.eq(EINVAL.intValue()).booleanValue()) {
			if (raising.booleanValue()) throw new invalid_filehandle();
			Packages.message().error("EXEC", "FILEHANDLE", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
		} else if (idx.eq(EIO.intValue()).booleanValue() || idx.eq(EPIPE.intValue()).booleanValue()) {
			if (raising.booleanValue()) throw new write_error();
			Packages.message().error("EXEC", "FILEWRITE", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
		} else {
			if (raising.booleanValue()) throw new invalid_operation();
			Packages.message().error("EXEC", "FILEOPERATION", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
		}
	}

    public void put_line (
        ru.fentetec.platform.core.runtime.type.Number file,
        Varchar2 buffer,
        ru.fentetec.platform.core.runtime.type.Boolean raising,
        ru.fentetec.platform.core.runtime.type.Number in_text
    ) {
        put_line (file, buffer, raising, in_text, Null.toNumber ());
    }

    public void put_line (
        ru.fentetec.platform.core.runtime.type.Number file,
        Varchar2 buffer,
        ru.fentetec.platform.core.runtime.type.Boolean raising
    ) {
        put_line (file, buffer, raising, Null.toNumber (), Null.toNumber ());
    }

    public void put_line (
        ru.fentetec.platform.core.runtime.type.Number file,
        Varchar2 buffer
    ) {
        put_line (file, buffer, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber (), Null.toNumber ());
    	}

}
