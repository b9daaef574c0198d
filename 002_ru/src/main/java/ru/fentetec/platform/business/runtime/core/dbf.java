/*
 * Reads, creates and edits DBF table files and their DBT memo files through numeric handles.
 * dbopen or dbcreate stores a file_rec in ffiles, appends the file's field descriptors to the
 * shared ffields table and reserves a slice of the shared record cache frecs; field_sind and
 * rec_sind mark where each file's slices start. Each file keeps one current record in rec.
 * Navigation only moves rec_no, load_buffer pulls a window of records from disk into frecs, fgp
 * and fpp decode or encode one field inside rec, and add_ or put_ copy rec back into the window.
 * flush_cache writes a modified window back and shifts the file tail when records were inserted;
 * dbclose flushes, rewrites the header and releases the file's slices. Character fields are
 * converted between the file charset and the database charset on load and save, and the checks
 * pass failures to handle_error, which throws when raising is true and reports otherwise.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplType;
import ru.fentetec.platform.core.runtime.annotation.PackageImplVariable;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.util.UtlRaw;
import ru.fentetec.platform.business.runtime.Context;

/**
 * Пакет реализации функций для работы с файлами формата DBF
 * <p>
 * DBF-файлы, запись и чтение полей
 * <p>
 * Field and file state is kept per handle in ffiles and ffields; every public method validates the
 * handle first.
 */
@PackageImplementation
public class dbf extends Package {

  private static final long serialVersionUID = 1L;


  /**
   * Type declared on a pls_integer base; dbopen's annotation names it as its result type, and the
   * value returned is the key of the file's entry in ffiles.
   */
  @PackageImplType(name="dbf_file_info_t", base="pls_integer")
  public final Number dbf_file_info_t = new Number();


  /**
   * Each exception class below carries a message key under core.dbf; raise_error picks one of them
   * from the matching err_* code when raising is true.
   */
  public static class invalid_path extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public invalid_path() {
      super("core.dbf.invalid_path");
    }
  }


  public static class io_error extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public io_error() {
      super("core.dbf.io_error");
    }
  }


  /**
   * Raised when the first read is empty, the version byte is not one of the supported versions, or
   * the field descriptors do not fit the declared header.
   */
  public static class bad_format extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public bad_format() {
      super("core.dbf.bad_format");
    }
  }


  /**
   * Raised by make_struct when the structure string is null, an element has no space between name
   * and type, or a name is too long for the format.
   */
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


  /**
   * Also registered as a package variable of base exception, so callers can refer to it by name;
   * raised when a value cannot be encoded into a field or a stored double cannot be decoded.
   */
  @PackageImplVariable(name="bad_field_value", base="exception")
  public static class bad_field_value extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public bad_field_value() {
      super("core.dbf.bad_field_value");
    }
  }


  /**
   * Raised through check_handle when dbh has no entry in ffiles.
   */
  public static class invalid_handle extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public invalid_handle() {
      super("core.dbf.invalid_handle");
    }
  }


  /**
   * Raised through check_memo_handle when ffiles_memo has no entry under the handle.
   */
  public static class invalid_memo_handle extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public invalid_memo_handle() {
      super("core.dbf.invalid_memo_handle");
    }
  }


  /**
   * Type letter "C", set in initialize; fgp, fpp and convert_buf compare field_rec.tp with these
   * letters, and only character fields are charset-converted.
   */
  private final Varchar2 fld_char = new Varchar2();


  private final Varchar2 fld_logical = new Varchar2();


  /**
   * Type letter "N"; fpp formats such fields right-aligned with the field's scale, fgp returns
   * them trimmed.
   */
  private final Varchar2 fld_numeric = new Varchar2();


  /**
   * Type letter "D"; stored as YYYYMMDD text and exchanged with callers as DD/MM/YYYY.
   */
  private final Varchar2 fld_date = new Varchar2();


  /**
   * Type letter "M"; declaring such a field in make_struct switches on the DBT flag, and fpp
   * writes the value into the memo file and stores its block number in the field.
   */
  private final Varchar2 fld_memo = new Varchar2();


  private final Varchar2 fld_float = new Varchar2();


  /**
   * Type letter "O"; such fields hold 8-byte doubles in the sign-inverted layout written by
   * to_double and read by from_double, both called with bbde true.
   */
  private final Varchar2 fld_double = new Varchar2();


  /**
   * Bit 128 of the version byte; parse_version reads it into dbt_flag, and make_struct adds it to
   * the version when a memo field is declared.
   */
  private final Number ver_dbase3_dbt_flag = new Number();


  /**
   * Per-handle state kept in ffiles. Header values come from parse_header or make_struct. The
   * buffer fields describe a window of records held in frecs from key rec_sind, where rec_no is
   * relative to buf_start_rec_no, so the absolute record number is buf_start_rec_no + rec_no.
   */
  private static class file_rec implements Clonable<file_rec> {
    public final Varchar2 file_name = new Varchar2();
    public final Boolean mode_read = new Boolean();
    public final Boolean mode_write = new Boolean();
    public final Boolean mode_append = new Boolean();
    /**
     * stdio handle returned by f_open; every seek, read and write of the DBF goes through it.
     */
    public final Number fio_h = new Number();
    public final Number file_encoding = new Number();
    public final Number db_encoding = new Number();
    /**
     * Raw version byte as read or as written to the header, including any memo flag bits.
     */
    public final Number version = new Number();
    /**
     * Version with the memo flag bits removed by parse_version; compared against dbase5, dbase7
     * and visual_foxpro.
     */
    public final Number dbf_version = new Number();
    public final Boolean memo_flag = new Boolean();
    public final Boolean dbt_flag = new Boolean();
    /**
     * Record count; after append it already includes the new record, and flush_buffer takes that
     * record back out unless it was edited.
     */
    public final Number rec_count = new Number();
    /**
     * Size in bytes of header, descriptors and terminator together, which is also the zero-based
     * file offset of record 1.
     */
    public final Number header_length = new Number();
    public final Number rec_length = new Number();
    public final Number lang_id = new Number();
    public final Varchar2 lang_name = new Varchar2();
    /**
     * 1-based position of the first field descriptor: 33, or 69 for dBase 7, set by
     * fill_format_specifics.
     */
    public final Number fields_offset = new Number();
    /**
     * Size of one field descriptor: 32 bytes, or 48 for dBase 7.
     */
    public final Number field_length = new Number();
    public final Number field_count = new Number();
    /**
     * First key of this file's field descriptors in ffields; field i is at field_sind + i - 1.
     */
    public final Number field_sind = new Number();
    /**
     * First key of this file's record window in frecs; the window spans buf_size + buf_ext_size
     * keys.
     */
    public final Number rec_sind = new Number();
    public final Boolean buf_full_file = new Boolean();
        // для read_mode - признак того, что весь файл может лежать в памяти
    public final Number buf_size = new Number();
    /**
     * Extra keys after buf_size that add_ may fill with inserted records before it forces a flush;
     * zero for a whole-file cache or unbuffered I/O.
     */
    public final Number buf_ext_size = new Number();
    /**
     * Number of records load_buffer reads per disk read when the whole file is cached.
     */
    public final Number rec_per_block = new Number();
    /**
     * Absolute number of the record at key rec_sind; set to null by flush_buffer when the last
     * record is taken back.
     */
    public final Number buf_start_rec_no = new Number();
    /**
     * Number of records the window covered on disk when it was last loaded or flushed; flush_cache
     * compares recs_in_buf with it to decide how far to shift the rest of the file.
     */
    public final Number recs_in_buf_orig = new Number();
    /**
     * Number of records currently held in the window, including ones inserted by add_.
     */
    public final Number recs_in_buf = new Number();
    /**
     * Zero-based position of the current record within the window; after navigation it may be
     * negative or at or past recs_in_buf, which load_buffer, add_ and put_ treat as outside the
     * window.
     */
    public final Number rec_no = new Number();
    /**
     * Set by add_ and put_ when the window differs from disk; flush_cache does nothing while it is
     * false.
     */
    public final Boolean buf_modified = new Boolean();
    /**
     * Bytes of the current record: the deletion flag first, then each field at its offset; fgp and
     * fpp work on it, add_ and put_ copy it into frecs.
     */
    public final Raw rec = new Raw();
    /**
     * When true, load_buffer replaces rec with the cached record at rec_no; go, skip and gonext
     * set it, while edits and stores clear it.
     */
    public final Boolean rec_dirty_read = new Boolean();
    /**
     * rec_appended marks a blank record created by append with no field written yet, which
     * flush_buffer discards; rec_dirty_append marks that record once edited, which flush_buffer
     * inserts when do_append is true.
     */
    public final Boolean rec_appended = new Boolean();
    public final Boolean rec_dirty_append = new Boolean();

    public file_rec() {
    }

    /**
     * Assigns every field from __other into this record's own holders; copy() builds a new record
     * and assigns into it.
     */
    public void assign(file_rec __other) {
      this.file_name.assign(__other.file_name);
      this.mode_read.assign(__other.mode_read);
      this.mode_write.assign(__other.mode_write);
      this.mode_append.assign(__other.mode_append);
      this.fio_h.assign(__other.fio_h);
      this.file_encoding.assign(__other.file_encoding);
      this.db_encoding.assign(__other.db_encoding);
      this.version.assign(__other.version);
      this.dbf_version.assign(__other.dbf_version);
      this.memo_flag.assign(__other.memo_flag);
      this.dbt_flag.assign(__other.dbt_flag);
      this.rec_count.assign(__other.rec_count);
      this.header_length.assign(__other.header_length);
      this.rec_length.assign(__other.rec_length);
      this.lang_id.assign(__other.lang_id);
      this.lang_name.assign(__other.lang_name);
      this.fields_offset.assign(__other.fields_offset);
      this.field_length.assign(__other.field_length);
      this.field_count.assign(__other.field_count);
      this.field_sind.assign(__other.field_sind);
      this.rec_sind.assign(__other.rec_sind);
      this.buf_full_file.assign(__other.buf_full_file);
      this.buf_size.assign(__other.buf_size);
      this.buf_ext_size.assign(__other.buf_ext_size);
      this.rec_per_block.assign(__other.rec_per_block);
      this.buf_start_rec_no.assign(__other.buf_start_rec_no);
      this.recs_in_buf_orig.assign(__other.recs_in_buf_orig);
      this.recs_in_buf.assign(__other.recs_in_buf);
      this.rec_no.assign(__other.rec_no);
      this.buf_modified.assign(__other.buf_modified);
      this.rec.assign(__other.rec);
      this.rec_dirty_read.assign(__other.rec_dirty_read);
      this.rec_appended.assign(__other.rec_appended);
      this.rec_dirty_append.assign(__other.rec_dirty_append);
    }

    @Override
    public file_rec copy() {
      file_rec c = new file_rec();
      c.assign(this);
      return c;
    }
  }


  /**
   * One field descriptor; offset counts from the deletion byte, so the field's bytes sit at
   * positions offset+1 to offset+length of rec. The first field has offset 1: with length 10 it
   * occupies bytes 2 to 11.
   */
  private static class field_rec implements Clonable<field_rec> {
    public final Varchar2 name = new Varchar2();
    public final Varchar2 tp = new Varchar2();
    public final Number length = new Number();
    public final Number scale = new Number();
    public final Number offset = new Number();

    public field_rec() {
    }

    public void assign(field_rec __other) {
      this.name.assign(__other.name);
      this.tp.assign(__other.tp);
      this.length.assign(__other.length);
      this.scale.assign(__other.scale);
      this.offset.assign(__other.offset);
    }

    @Override
    public field_rec copy() {
      field_rec c = new field_rec();
      c.assign(this);
      return c;
    }
  }


  /**
   * Memo defaults set in initialize (512-byte blocks, separator 26, 8-byte dBase 7 block header,
   * prefix 258); file_memo_rec takes its initial values from them.
   */
  private final Number dbt_block_size = new Number();


  private final Number dbt_separator = new Number();


  private final Number dbt_head_size = new Number();


  private final Number dbt_head_pref = new Number();


  /**
   * State of a DBT file, kept in ffiles_memo under the same handle as its DBF. Its initial values
   * are read through Packages.dbf() when the record is constructed, so construction has to happen
   * after initialize has assigned them.
   */
  private static class file_memo_rec implements Clonable<file_memo_rec> {
    public final Varchar2 file_name = new Varchar2();
    public final Number fio_h = new Number();
    public final Number version = new Number(Packages.dbf().dbase5);
    public final Number block_size = new Number(Packages.dbf().dbt_block_size);
    public final Number head_size = new Number(Packages.dbf().dbt_head_size);
    public final Number head_pref = new Number(Packages.dbf().dbt_head_pref);
    /**
     * Block 0 holds the memo header written by write_struct_memo, which get_header_memo_buf pads
     * to block_size bytes, so memo data starts at block 1.
     */
    public final Number next_block = new Number(1);
    /**
     * Starting at block_size makes append_memo's padding (offset mod block_size) zero for the
     * first memo, which is written straight after the header block.
     */
    public final Number offset = new Number(Packages.dbf().dbt_block_size);
    /**
     * Byte written after each memo text when the memo file is not dBase 7.
     */
    public final Number block_sep = new Number(Packages.dbf().dbt_separator);

    public file_memo_rec() {
    }

    public void assign(file_memo_rec __other) {
      this.file_name.assign(__other.file_name);
      this.fio_h.assign(__other.fio_h);
      this.version.assign(__other.version);
      this.block_size.assign(__other.block_size);
      this.head_size.assign(__other.head_size);
      this.head_pref.assign(__other.head_pref);
      this.next_block.assign(__other.next_block);
      this.offset.assign(__other.offset);
      this.block_sep.assign(__other.block_sep);
    }

    @Override
    public file_memo_rec copy() {
      file_memo_rec c = new file_memo_rec();
      c.assign(this);
      return c;
    }
  }


  /**
   * Maps encoding codes such as stdio.DOSTEXT to the charset names that convert_buf and
   * get_memo_buf pass on; filled at the end of initialize.
   */
  private static class cs_tbl extends IndexByTable<Number, Varchar2> {
    private static final long serialVersionUID = 1L;

    public cs_tbl() {
      super(new TableTraits<Number, Varchar2>(Null.toNumber(), Varchar2.class));
    }

    @Override
    protected Varchar2 createValue() {
      return new Varchar2();
    }

    public cs_tbl copy() {
      cs_tbl c = new cs_tbl();
      c.assign(this);
      return c;
    }
  }


  /**
   * Table of open files keyed by handle.
   */
  private static class file_tbl extends IndexByTable<Number, file_rec> {
    private static final long serialVersionUID = 1L;

    public file_tbl() {
      super(new TableTraits<Number, file_rec>(Null.toNumber(), file_rec.class));
    }

    @Override
    protected file_rec createValue() {
      return new file_rec();
    }

    public file_tbl copy() {
      file_tbl c = new file_tbl();
      c.assign(this);
      return c;
    }
  }


  /**
   * Table of memo files keyed by the handle of their DBF.
   */
  private static class file_memo_tbl extends IndexByTable<Number, file_memo_rec> {
    private static final long serialVersionUID = 1L;

    public file_memo_tbl() {
      super(new TableTraits<Number, file_memo_rec>(Null.toNumber(), file_memo_rec.class));
    }

    @Override
    protected file_memo_rec createValue() {
      return new file_memo_rec();
    }

    public file_memo_tbl copy() {
      file_memo_tbl c = new file_memo_tbl();
      c.assign(this);
      return c;
    }
  }


  /**
   * Record cache shared by all open files; a file's window occupies keys rec_sind onward.
   */
  private static class rec_tbl extends IndexByTable<Number, Raw> {
    private static final long serialVersionUID = 1L;

    public rec_tbl() {
      super(new TableTraits<Number, Raw>(Null.toNumber(), Raw.class));
    }

    @Override
    protected Raw createValue() {
      return new Raw();
    }

    public rec_tbl copy() {
      rec_tbl c = new rec_tbl();
      c.assign(this);
      return c;
    }
  }


  /**
   * Handles are issued as the highest key plus 1, so a closed handle is reused only when no higher
   * handle is still open.
   */
  private final file_tbl ffiles = new file_tbl();

  /**
   * Field descriptors of all open files; each file owns keys field_sind to field_sind +
   * field_count - 1, which dbclose deletes.
   */
  private final field_tbl ffields = new field_tbl();


  // Настройки:
  private final Varchar2 slash = new Varchar2(); // разделитель
 // разделитель
  private final Number file_encoding = new Number(); // кодировка текстовых файлов
 // кодировка текстовых файлов
  private final Number db_encoding = new Number();     // кодировка строк в БД
     // кодировка строк в БД

  // Внутренняя процедура заполнения параметров формата БД:
  private void fill_format_specifics(file_rec afl) {
    // Sets the descriptor layout from dbf_version, so it must run after parse_version and before
    // parse_header (which divides by field_length) or make_struct (which computes header_length
    // from both sizes). For dBase 7 it also names the language driver from file_encoding;
    // encodings other than DOS and WIN leave lang_name unchanged.
    if (afl.dbf_version.eq(dbase7).booleanValue()) {
      // это dBase 7
      afl.fields_offset.assign(69);
      afl.field_length.assign(48);
      afl.lang_id.assign(0);
      if (afl.file_encoding.eq(stdio.DOSTEXT).booleanValue()) {
        afl.lang_name.assign("db866ru0");
      } else if (afl.file_encoding.eq(stdio.WINTEXT)
          .booleanValue()) {
        afl.lang_name.assign("ancyrr");
      }
    } else {
      // остальные версии
      afl.fields_offset.assign(33);
      afl.field_length.assign(32);
      afl.lang_id.assign(0);
    }
  }


  /**
   * setting("DEF_SLASH") - символ разделитель в путях Варианты значений:
   * '\' - разделитель, принятый в Windows
   * '/' - разделитель, принятый в UNIX
   * 
   * setting("DEF_TEXT") - признак по умолчанию DOS/WIN/KOI/UNX для
   * кодировки строк в БД
   * 
   * @param p_db_text определяет кодировку, в которой в случае ANSI версии СУБД
   *          хранятся символьные данные 'U' - кодировка СУБД формата WIN/KOI/UNX ('W'/'K'/'U')
   *          'D' - кодировка СУБД совпадает с кодировкой файлов формата DOS ('D')
   * @default p_db_text - считывается строка настроек, указанная в файле СУБД с
   *          помощью функции setting
   * @param p_file_text, определяющий кодировку по умолчанию для TEXT
   *            файлов, обрабатываемых процедурами пакета.
   * @param p_slash, определяющий разделитель пути
   */
  @PackageImplFunction(name="set_def_text")
  public void set_def_text(
      @PackageImplFunctionParam(
          name="p_db_text", dir="in", base="varchar2", def="null") Varchar2 p_db_text,
      @PackageImplFunctionParam(
          name="p_file_text", dir="in", base="varchar2", def="null") Varchar2 p_file_text,
      @PackageImplFunctionParam(
          name="p_slash", dir="in", base="varchar2", def="null") Varchar2 p_slash) {
    // Missing arguments become SQL nulls so the substr and null checks below apply uniformly.
    if (p_db_text == null) {
      p_db_text = Null.toVarchar2();
    }
    if (p_file_text == null) {
      p_file_text = Null.toVarchar2();
    }
    if (p_slash == null) {
      p_slash = Null.toVarchar2();
    }
    Varchar2 v_txt = new Varchar2();
    // Установка разделителей пути
    v_txt.assign(p_slash.substr(1, 1));
    // An empty p_slash falls back to the DEF_SLASH setting; anything but a backslash, an empty
    // setting included, gives "/".
    if (v_txt.isNull_booleanValue()) {
      v_txt.assign(Packages.stdio().setting("DEF_SLASH")
          .substr(1, 1));
    }
    if (v_txt.eq("\\").booleanValue()) {
      slash.assign("\\");
    } else {
      slash.assign("/");
    }
    // Установка кодировки файла text
    v_txt.assign(p_file_text.substr(1, 1));
    // The file encoding letter is matched as given, with no setting fallback: only uppercase W, U
    // or K select those encodings, and anything else, null included, selects DOS.
    if (v_txt.eq("W").booleanValue()) {
      file_encoding.assign(stdio.WINTEXT);
    } else if (v_txt.eq("U").booleanValue()) {
      file_encoding.assign(stdio.UNXTEXT);
    } else if (v_txt.eq("K").booleanValue()) {
      file_encoding.assign(stdio.KOITEXT);
    } else {
      file_encoding.assign(stdio.DOSTEXT);
    }
    // Установка кодировки string в db
    v_txt.assign(p_db_text.substr(1, 1));
    // The database encoding falls back to the DEF_TEXT setting and is uppercased, so "w" selects
    // WIN; any letter other than W, D or K selects UNX.
    Varchar2 def_txt = Packages.stdio().setting("DEF_TEXT")
        .substr(1, 1);
    if (v_txt.isNull_booleanValue()) {
      v_txt.assign(def_txt);
    }
    v_txt.assign(v_txt.upper());
    if (v_txt.eq("W").booleanValue()) {
      db_encoding.assign(stdio.WINTEXT);
    } else if (v_txt.eq("D").booleanValue()) {
      db_encoding.assign(stdio.DOSTEXT);
    } else if (v_txt.eq("K").booleanValue()) {
      db_encoding.assign(stdio.KOITEXT);
    } else {
      // The chosen letter and separator are then handed to stdio.set_def_text, so this package and
      // stdio share the database encoding setting.
      db_encoding.assign(stdio.UNXTEXT);
    }
    // Установка кодировки string в file
    Packages.stdio().set_def_text(v_txt, slash, null, null);
  }


  /*
   * Перегрузка процедуры
   */
  public void set_def_text(Varchar2 p_db_text, Varchar2 p_file_text) {
    // Each shorter overload passes null for the omitted trailing parameters, which the full
    // version replaces with its defaults.
    set_def_text(p_db_text, p_file_text, null);
  }


  public void set_def_text(Varchar2 p_db_text) {
    set_def_text(p_db_text, null, null);
  }


  public void set_def_text() {
    set_def_text(null, null, null);
  }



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

		// Null arguments take the annotated defaults: raise errors, mode 'r', buffered I/O and
		// charset conversion.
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

		// The mode is parsed first because it decides how stdio opens the file: "rb+" when a write
		// or append flag is set, otherwise "rb".
		parse_mode(fl, open_mode);
		if (fl.mode_write.or(fl.mode_append).booleanValue()) {
			h.assign(Packages.stdio().f_open(location.concat(slash).concat(filename), new Varchar2("rb+")));
		} else {
			h.assign(Packages.stdio().f_open(location.concat(slash).concat(filename), new Varchar2("rb")));
		}

		// An f_open result of -2 is reported as an invalid path with the full name; any other
		// negative result is reported as an invalid operation.
		if (h.eq(-2).booleanValue()) {
			handle_error(err_invalid_path, raising, location.concat(slash).concat(filename), null, null, null, null, null, null, null, null);
		} else if (h.lt(0).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}

		// One read of up to buf_size (32767) bytes has to contain the fixed header; the descriptor
		// loop below reads more when the descriptors run past it.
		s.assign(Packages.stdio().f_read(h, b, buf_size));

		if (s.lt(0).booleanValue()) {
			Packages.stdio().close(h);
			handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
		}

		// A read of zero bytes means an empty file and is reported as bad format.
		if (s.lt(1).booleanValue()) {
			Packages.stdio().close(h);
			handle_error(err_bad_format, raising, null, null, null, null, null, null, null, null, null);
		}

		/* определяем формат файла */
		parse_version(fl, b);
		// The version byte is parsed before anything else, since fill_format_specifics and
		// parse_header depend on dbf_version; only the dbase5, dbase7 and visual_foxpro numbers
		// pass.
		if (Boolean.not(is_version_supported(fl.dbf_version)).booleanValue()) {
			Packages.stdio().close(h);
			handle_error(err_bad_format, raising, null, null, null, null, null, null, null, null, null);
		}

		fl.fio_h.assign(h);
		fl.file_name.assign(location.concat(slash).concat(filename));
		fl.file_encoding.assign(file_encoding);
		// With cnv_encs false both encodings are the same, so convert_buf returns records
		// unchanged on load and save.
		if (cnv_encs.booleanValue()) {
			fl.db_encoding.assign(db_encoding);
		} else {
			fl.db_encoding.assign(fl.file_encoding);
		}
		fill_format_specifics(fl);

		// The fixed header is the first fields_offset - 1 bytes; parse_header also estimates
		// field_count from header_length, which the 0x0D terminator below may lower.
		parse_header(fl, UtlRaw.substr(b, new Number(1), fl.fields_offset.subtract(new Number(1))));

		// offset starts at 1 because byte 1 of each record is the deletion flag; eind is the next
		// descriptor's position in b and abs_eind its position in the file.
		offset.assign(1);
		col_num.assign(0);
		eind.assign(fl.fields_offset);
		abs_eind.assign(eind);
		/* читаем описания полей, при необходимости дочитывая заголовок из файла */
		while (col_num.lt(fl.field_count).booleanValue()) {
			// Descriptors are parsed only while a whole one lies within the s bytes read. With
			// 32-byte descriptors and s = 100, the one at eind 65 ends at 96 and is parsed, while
			// the one at 97 would end at 128 and waits for the next read.
			while (col_num.lt(fl.field_count).and(
					eind.add(fl.field_length).subtract(new Number(1)).le(s)).booleanValue()) {
				/* 0x0D - конец описания полей */
				if (r2i(b, eind, new Number(1)).eq(13).booleanValue()) {
					fl.field_count.assign(col_num);
					break;
				}

				// Fields are numbered from 1 in the local table, and each gets the running offset,
				// which is then advanced by its length, so offset is 1 plus the lengths of all
				// earlier fields.
				col_num.assign(col_num.add(1));
				flds.get(col_num, true).offset.assign(offset);
				parse_field(fl, flds.get(col_num), UtlRaw.substr(b, eind, fl.field_length));
				offset.assign(offset.add(flds.get(col_num).length));
				eind.assign(eind.add(fl.field_length));
				abs_eind.assign(abs_eind.add(fl.field_length));
			}

			// If descriptors remain but the next one is cut off by the end of b, the file is moved
			// back over the partial bytes so the next read starts exactly at that descriptor, and
			// eind restarts at 1; abs_eind keeps counting file positions.
			if (eind.add(fl.field_length).subtract(new Number(1)).gt(s).and(col_num.lt(fl.field_count)).booleanValue()) {
				if (s.subtract(eind).gt(0).booleanValue()) {
					// The seek is relative (whence 1) to the position just after the s bytes read,
					// by -(s - eind + 1): with s = 100 and eind = 97 it moves back 4 bytes.
					eind.assign(Packages.stdio().f_seek(h,
							Number.minus(s.subtract(eind)).subtract(new Number(1)),
							new Number(1)));
				}

				s.assign(Packages.stdio().f_read(h, b, buf_size));
				eind.assign(1);
				// A read too short for one descriptor means the file ends inside the header.
				if (s.lt(fl.field_length).booleanValue()) {
					Packages.stdio().close(h);
					handle_error(err_bad_format, raising, null, null, null, null, null, null, null, null, null);
					// The count is cut to the fields parsed so far, which also ends the outer loop
					// if handle_error returns.
					fl.field_count.assign(col_num);
				}
			}
		}

		// This file's descriptors are added after the highest key in ffields, or from 1 when it is
		// empty, and copied in order from the local table.
		fl.field_sind.assign(standard.nvl(ffields.last().add(1), new Number(1)));
		Number i = new Number(1);
		while (i.le(fl.field_count).booleanValue()) {
			ffields.get(fl.field_sind.add(i).subtract(new Number(1)), true).assign(flds.get(i));
			i.inc();
		}

		// get_next_recsind places this file's record window just past the window of the file with
		// the highest handle.
		fl.rec_sind.assign(get_next_recsind());

		// Writable files and files larger than full_cache_bound (2 MiB) get a window of records
		// plus an equal extension; small read-only files cache every record; unbuffered I/O keeps
		// a single record.
		if (buffered_io.booleanValue()) {
			if (fl.mode_write.or(fl.mode_append).or(
					fl.rec_count.multiply(fl.rec_length).gt(full_cache_bound)).booleanValue()) {
				// Window size is how many records fit in buf_size bytes: a record length of 100
				// gives trunc(32767 / 100) = 327.
				fl.buf_size.assign(standard.trunc(buf_size.divide(fl.rec_length)));
				fl.buf_ext_size.assign(fl.buf_size);
				fl.rec_per_block.assign(fl.buf_size);
				fl.buf_full_file.assign(false);
			} else { /* читаем весь файл в кэш */

				// In whole-file mode the slice reserves rec_count keys, and load_buffer reads
				// rec_per_block records at a time as they are needed.
				fl.buf_size.assign(fl.rec_count);
				fl.buf_ext_size.assign(0);
				fl.rec_per_block.assign(standard.trunc(buf_size.divide(fl.rec_length)));
				fl.buf_full_file.assign(true);
			}
		} else {
			fl.buf_size.assign(1);
			fl.buf_ext_size.assign(0);
			fl.rec_per_block.assign(fl.buf_size);
			fl.buf_full_file.assign(false);
		}

		fl.recs_in_buf.assign(0);
		fl.recs_in_buf_orig.assign(0);
		fl.buf_modified.assign(false);
		// rec starts as rec_length spaces, a blank undeleted record; rec_dirty_read makes the
		// first read load the real record.
		fl.rec.assign(UtlRaw.copies(new Raw("20"), fl.rec_length));
		fl.rec_dirty_read.assign(true);
		fl.rec_appended.assign(false);
		fl.rec_dirty_append.assign(false);

		if (fl.rec_count.gt(0).booleanValue()) {
			// Descriptors that run past the declared header_length mean the header is
			// inconsistent.
			if (abs_eind.gt(fl.header_length).booleanValue()) {
				handle_error(err_bad_format, raising, null, null, null, null, null, null, null, null, null);
			}

			// header_length is the zero-based offset of record 1, so its 1-based position is
			// header_length + 1, and eind + header_length + 1 - abs_eind maps that into b. When
			// the terminator sits at eind = abs_eind = 97 and header_length is 97, records start
			// at position 98 of b.
			fill_buffer(fl, b, eind.add(fl.header_length).subtract(abs_eind).add(1), new Number(1));
		}

		// The handle is the highest key plus 1, or 1 when ffiles is empty, and the state is stored
		// under it only at the end of the open.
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
		// Overload with charset conversion left at its default.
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
		// Null arguments take the defaults: raise errors, mode 'a', buffered, version dbase5,
		// conversion on and no explicit memo file name.
		raising = raising != null ? raising : new Boolean(true);
		open_mode = open_mode != null ? open_mode : new Varchar2("a");
		buffered_io = buffered_io != null ? buffered_io : new Boolean(true);
		version = version != null ? version : new Number(dbase5);
		cnv_encs = cnv_encs != null ? cnv_encs : new Boolean(true);
		memo_filename = memo_filename != null ? memo_filename : new Varchar2(Null.toVarchar2());

		Number info_ind = new Number();
		file_rec fl = new file_rec();
		field_tbl flds = new field_tbl();
		Number fd = new Number();
		file_memo_rec flm = new file_memo_rec();

		fl.version.assign(version);
		// Splits the requested version number without a buffer; make_struct may add memo flag bits
		// to fl.version afterwards.
		parse_version(fl);
		if (Boolean.not(is_version_supported(fl.dbf_version)).booleanValue()) {
			handle_error(err_bad_format, raising, null, null, null, null, null, null, null, null, null);
		}

		fl.file_encoding.assign(file_encoding);
		// Same encoding choice as in dbopen: with cnv_encs false records are stored with the file
		// charset unchanged.
		if (cnv_encs.booleanValue()) {
			fl.db_encoding.assign(db_encoding);
		} else {
			fl.db_encoding.assign(fl.file_encoding);
		}

		// Must come before make_struct, which computes header_length from fields_offset and
		// field_length.
		fill_format_specifics(fl);

		/* создаём структуру файла */
		make_struct(fl, flds, struct, raising);

		/* открываем файл на запись и записываем его структуру */
		fd.assign(Packages.stdio().f_open(location.concat(slash).concat(filename), new Varchar2("wb")));
		// The file is opened with "wb" so any existing content is replaced; path and other open
		// failures are reported as in dbopen.
		if (fd.eq(-2).booleanValue()) {
			handle_error(err_invalid_path, raising, location.concat(slash).concat(filename), null, null, null, null, null, null, null, null);
		} else if (fd.lt(0).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}

		// write_struct writes a header with rec_count 0, the descriptors and the 0x0D terminator;
		// dbclose rewrites the header later with the real count.
		write_struct(fl, flds, fd, raising);
		fl.fio_h.assign(fd);
		fl.file_name.assign(location.concat(slash).concat(filename));

		// The mode only sets the flags the record operations check; with the default 'a' the read
		// flag stays off, so fgp and buffer_get report an invalid operation.
		parse_mode(fl, open_mode);
        
		// Descriptors are added to ffields exactly as in dbopen.
		fl.field_sind.assign(standard.nvl(ffields.last().add(1), new Number(1)));
        Number ind = new Number(1);
		while (ind.le(fl.field_count).booleanValue()) {
			ffields.get(fl.field_sind.add(ind).subtract(new Number(1)), true).assign(flds.get(ind));
			ind.inc();
		}

		fl.rec_sind.assign(get_next_recsind());

		// A new file always uses the windowed layout, never the whole-file cache.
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

		// Handle chosen as in dbopen; the file's state is stored before the memo file is created
		// so both share this key.
		info_ind.assign(standard.nvl(ffiles.last().add(1), new Number(1)));
		ffiles.get(info_ind, true).assign(fl);

		// When make_struct found a memo field, a DBT file is created under the same handle;
		// without memo_filename its name is the DBF path up to and including the last dot followed
		// by "DBT", so "t.dbf" gives "t.DBT".
		if (fl.dbt_flag.booleanValue()) { //if set memofile
			if (!memo_filename.isNull_booleanValue()) {
				flm.file_name.assign(location.concat(slash).concat(memo_filename));
			} else {
				flm.file_name.assign(standard.substr(fl.file_name, new Number(1),
						standard.instr(fl.file_name, new Varchar2("."), Number.minus(1))).concat("DBT"));
			}

			// The memo file takes the table's version, which decides the dBase 7 layouts in
			// get_memo_buf, append_memo and get_header_memo_buf.
			flm.version.assign(fl.dbf_version);

			/* открываем файл на запись */
			fd.assign(Packages.stdio().f_open(flm.file_name, new Varchar2("wb")));
			if (fd.eq(-2).booleanValue()) {
				handle_error(err_invalid_path, raising, flm.file_name, null, null, null, null, null, null, null, null);
			} else if (fd.lt(0).booleanValue()) {
				handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
			}

			// The header block is written with next_block 1; dbclose rewrites it with the final
			// next_block.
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


    /*
        Исключения
    */

    public static class invalid_operation extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public invalid_operation() {
            super("core.dbf.invalid_operation");
        }
    }


    /**
     * Closes a handle. For writable files it first commits an edited appended record, writes the
     * window back, fixes the end marker and rewrites the header; then it closes the memo file and
     * the DBF and deletes the file's records, descriptors and table entries. It works on a local
     * copy fl, which is valid because the entry is deleted at the end.
     */
    @PackageImplFunction(name = "dbclose")
    public void dbclose(@PackageImplFunctionParam(name = "dbh", dir = "in", base = "number") final Number dbhArg,
                        @PackageImplFunctionParam(name = "raising", dir = "def", base = "boolean") final Boolean raisingArg) {
        final Boolean raising = raisingArg != null ? raisingArg : new Boolean(true);
        final Number dbh = dbhArg;
        final Number tmp = new Number();
        final file_rec fl = new file_rec();
        final file_memo_rec flm = new file_memo_rec();

        check_handle(dbh, raising);

        fl.assign(ffiles.get(dbh));

        // The memo handle is checked only when the table has the DBT flag.
        if (fl.dbt_flag.booleanValue()) {
            check_memo_handle(dbh, raising);
            flm.assign(ffiles_memo.get(dbh));
        }

        if (fl.mode_write.or(fl.mode_append).booleanValue()) {
            /* Flush any pending data to disk */
            flush_buffer(fl, Boolean.TRUE, raising);
            // flush_buffer with TRUE stores an edited appended record before flush_cache writes
            // the window to disk.
            flush_cache(fl, raising);

            // The end position is compared with header plus records plus one marker byte: with
            // header 97, record length 23 and 2 records the expected size is 144, and only a
            // different size makes it write one 0x1A byte at the end.
            tmp.assign(Packages.stdio().f_seek(fl.fio_h, new Number(0), new Number(2)));

            /* Append the end-of-file marker if the file size does not account for it */
            if (tmp.ge(0).and(tmp.ne(fl.header_length.add(fl.rec_length.multiply(fl.rec_count)).add(1))).booleanValue())
                tmp.assign(Packages.stdio().f_write(fl.fio_h, standard.hextoraw(new Varchar2("1A")), new Number(1)));

            /* Rewrite the correct header */

            tmp.assign(Packages.stdio().f_seek(fl.fio_h, new Number(0), new Number(0)));
            // The header is rewritten at offset 0 with the current rec_count and today's date; the
            // descriptors after it stay as written.
            tmp.assign(Packages.stdio().f_write(fl.fio_h, get_header_buf(fl), null));

            if (fl.dbt_flag.booleanValue()) {
                tmp.assign(Packages.stdio().f_seek(flm.fio_h, new Number(0), new Number(0)));
                // The memo header is rewritten so it records next_block, where the next memo would
                // go.
                tmp.assign(Packages.stdio().f_write(flm.fio_h, get_header_memo_buf(flm), null));
            }
        }

        /* Close */

        if (fl.dbt_flag.booleanValue()) {
            Packages.stdio().close(flm.fio_h, null);
            ffiles_memo.delete(dbh);
        }

        Packages.stdio().close(fl.fio_h, null);

        /* Delete buffered records and field descriptions */

        frecs.delete(fl.rec_sind, fl.rec_sind.add(fl.buf_size).add(fl.buf_ext_size).subtract(new Number(1)));
        // The record range deleted above spans buf_size + buf_ext_size keys, the slice
        // get_next_recsind reserved; the field range spans field_count keys.
        ffields.delete(fl.field_sind, fl.field_sind.add(fl.field_count).subtract(new Number(1)));

        // The handle entry is removed last, after everything that reads it.
        ffiles.delete(dbh);
    }


    public void dbclose(final Number dbh) {
        dbclose(dbh, null);
    }


    /**
     * Returns the structure as "NAME C10.0, AMT N12.2" style text, which make_struct can parse
     * again, so it can be passed to dbcreate; with no fields the result is null.
     */
    public Varchar2 dbstruct(final Number dbhArg, final Boolean raisingArg) {
        final Boolean raising = raisingArg != null ? raisingArg : new Boolean(true);
        final Number dbh = dbhArg;
        final Varchar2 buf = new Varchar2();
        final file_rec fl = new file_rec();
        final field_rec fld = new field_rec();

        check_handle(dbh, raising);

        fl.assign(ffiles.get(dbh));

        Number i = new Number(0);
        while (i.le(fl.field_count.subtract(new Number(1))).booleanValue()) {
            fld.assign(ffields.get(fl.field_sind.add(i)));
            // The separator is added only once buf holds text, so there is no leading comma.
            if (!buf.isNull_booleanValue()) buf.assign(buf.concat(", "));
            buf.assign(buf.concat(fld.name).concat(" ").concat(fld.tp).concat(fld.length.toVarchar2()).concat(".").concat(fld.scale.toVarchar2()));
            i.inc();
        }

        return buf;
    }


    public Varchar2 dbstruct(final Number dbh) {
        return dbstruct(dbh, null);
    }


    /**
     * Prints the file's state, and optionally its fields and the window's records, through
     * stdio.put_line_buf for diagnosis. A NO_DATA_FOUND error is turned into invalid_operation and
     * any other error is rethrown, each between pushing and popping the exception context.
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
                // Field lines read the shared table at field_sind + i - 1, numbered from 1.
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
                // Only window records present in frecs are printed, each labelled with its
                // absolute number buf_start_rec_no + i and shown as text.
                while (i.le(ffiles.get(dbh).recs_in_buf.subtract(new Number(1))).booleanValue()) {
                    if (frecs.exists(ffiles.get(dbh).rec_sind.add(i)).booleanValue()) {
                        Packages.stdio().put_line_buf(ffiles.get(dbh).buf_start_rec_no.add(i).toVarchar2().concat(":").concat(standard.chr(new Number(9)))
                                .concat(UtlRaw.cast_to_varchar2(frecs.get(ffiles.get(dbh).rec_sind.add(i)))));
                    }
                    i.inc();
                }
            }
        } catch (CoreRuntimeException e) {
            Context.pushException(e);

            try {
                if (e.equalsTo(CoreRuntimeException.NO_DATA_FOUND)) throw new invalid_operation();
                else throw e;
            } finally {
                Context.popException(e);
            }
        }
    }


    /**
     * Returns the name of field i, counted from 1; an i below 1 or above field_count is reported
     * as no_such_field.
     */
    public Varchar2 field(final Number dbhArg, final Number iArg, final Boolean raisingArg) {
        final Boolean raising = raisingArg != null ? raisingArg : new Boolean(true);
        final Number dbh = dbhArg;
        final Number i = iArg;

        check_handle(dbh, raising);

        if (i.lt(1).or(ffiles.get(dbh).field_count.lt(i)).booleanValue())
            handle_error(err_no_such_field, raising, i.toVarchar2(), null, null, null, null, null, null, null, null);

        return ffields.get(ffiles.get(dbh).field_sind.add(i).subtract(new Number(1))).name;
    }


    public Varchar2 field(final Number dbh, final Number i) {
        return field(dbh, i, null);
    }


    /**
     * Finds a field by exact, case-sensitive name and returns its position from 1 (key -
     * field_sind + 1); names were stripped of trailing zeros and spaces by parse_field. If no
     * field matches and handle_error returns, the result is null.
     */
    public Number fieldpos(final Number dbhArg, final Varchar2 sArg, final Boolean raisingArg) {
        final Boolean raising = raisingArg != null ? raisingArg : new Boolean(true);
        final Number dbh = dbhArg;
        final Varchar2 s = sArg;
        Number i;

        check_handle(dbh, raising);

        i = new Number(ffiles.get(dbh).field_sind);

        while (i.le(ffiles.get(dbh).field_sind.add(ffiles.get(dbh).field_count).subtract(new Number(1))).booleanValue()) {
            if (ffields.get(i).name.eq(s).booleanValue()) return i.subtract(ffiles.get(dbh).field_sind).add(1);
            i.inc();
        }

        handle_error(err_no_such_field, raising, s, null, null, null, null, null, null, null, null);
        return Null.toNumber();
    }


    public Number fieldpos(final Number dbh, final Varchar2 s) {
        return fieldpos(dbh, s, null);
    }




	/**
	 * Разбирает 8-байтовое значение IEEE 754 double в строковое представление числа
	 */
	private Varchar2 from_double(Raw d, Boolean bbde, Boolean _raising) {


		// Turns 8 stored bytes into number text: it reads sign, 11-bit exponent and 52-bit
		// fraction, computes the value by powers of two, then rounds it to 15 significant digits.
		// A VALUE_ERROR during decoding is reported as bad_field_value.
		final Boolean raising = _raising != null ? _raising : new Boolean(true);
		Number s = new Number(), e = new Number(), f = new Number(), n = new Number();
		Raw dd = new Raw();


		class get_sign_class {
			public Number get_sign(Raw d) {
				// Sign from the top bit of byte 1: clear gives 1, set gives -1.
				if (standard.to_number(UtlRaw.bit_and(UtlRaw.substr(d, 1, 1), new Raw("80")), new Varchar2("FM0X")).divide(128).eq(0).booleanValue()) {
					return new Number(1);
				}
				return Number.minus(1);
			}
		}

		get_sign_class get_sign = new get_sign_class();

		class get_exp_class {
			public Number get_exp(Raw d) {
				// The exponent is bits 2 to 12 of the first two bytes, shifted down by dividing by
				// 16: 3FF0 gives 1023.
				return standard.to_number(UtlRaw.bit_and(UtlRaw.substr(d, 1, 2), new Raw("7FF0")), new Varchar2("FM000X")).divide(16);
			}
		}

		get_exp_class get_exp = new get_exp_class();

		class get_fraction_class {
			public Number get_fraction(Raw d) {
				// The low 52 bits as an integer; get_fraction2 adds the implicit leading bit 2^52
				// used by normal numbers.
				return standard.to_number(UtlRaw.bit_and(d, new Raw("000FFFFFFFFFFFFF")), new Varchar2("FM000000000000000X"));
			}
		}

		get_fraction_class get_fraction = new get_fraction_class();

		class get_fraction2_class {
			public Number get_fraction2(Raw d) {
				return standard.to_number(UtlRaw.bit_or(UtlRaw.bit_and(d, new Raw("000FFFFFFFFFFFFF")), new Raw("0010000000000000")), new Varchar2("FM000000000000000X"));
			}
		}

		get_fraction2_class get_fraction2 = new get_fraction2_class();

		try {
			if (d.isNull_booleanValue()) {
				return Null.toVarchar2();
			}
			s.assign(get_sign.get_sign(d));
			// In the bbde layout a set sign bit marks a non-negative value stored as is, and a
			// clear one a negative value with all 64 bits inverted; this reverses that before
			// decoding, so BFF0000000000000 decodes to 1.
			if (bbde.booleanValue()) {
				if (s.lt(0).booleanValue()) {
					s.assign(1);
					dd.assign(d);
				} else {
					s.assign(Number.minus(1));
					dd.assign(UtlRaw.bit_complement(d));
				}
			}
			else {
				dd.assign(d);
			}
			e.assign(get_exp.get_exp(dd));
			// Exponent 0 means zero or a subnormal value, f × 2^-1074.
			if (e.eq(0).booleanValue()) {
				f.assign(get_fraction.get_fraction(dd));
				if (f.eq(0).booleanValue()) {
					n.assign(0);
				}
				else {
					n.assign(standard.power(new Number(2), Number.minus(1022).subtract(new Number(52))).multiply(f));
				}
			}
			else if (e.between(1L, 2046L).booleanValue()) {
				f.assign(get_fraction2.get_fraction2(dd));
				// Normal value f2 × 2^(e - 1075); for 1.0, e = 1023 and f2 = 2^52, giving 2^0 = 1.
				n.assign(standard.power(new Number(2), e.subtract(new Number(1023)).add(1).subtract(new Number(53))).multiply(f));
			}
			else if (f.eq(0).booleanValue()) {
				// Exponent 2047 yields null in both branches, since f is still zero here.
				n.assign(Null.toNumber());
			}
			else {
				n.assign(Null.toNumber());
			}
			// Null and zero return directly because the logarithm below needs a positive value.
			if (n.isNull_booleanValue() || n.eq(0).booleanValue()) {
				return n.toVarchar2();
			}
			Number l = new Number(), c = new Number();
			// c is the count of digits before the decimal point: ceil(log10 n), plus 1 at exact
			// powers of ten. Scaling by 10^-c puts n in [0.1, 1), rounding to 15 decimals keeps 15
			// significant digits, and scaling back restores the value; n = 1 gives c = 1 and 0.1 ×
			// 10 = 1.
			l.assign(standard.log(new Number(10), n));
			c.assign(standard.ceil(l));
			if (c.eq(l).booleanValue()) {
				c.assign(c.add(1));
			}
			return s.multiply(standard.round(n.multiply(standard.power(new Number(10), Number.minus(c))), new Number(15))).multiply(standard.power(new Number(10), c)).toVarchar2();
		}
		catch (CoreRuntimeException _e) {
			Context.pushException(_e);
			try {
				// If handle_error returns, the method returns null.
				if (_e.equalsTo(CoreRuntimeException.VALUE_ERROR)) {
					handle_error(err_bad_field_value, raising, null, null, null, null, null, null, null, null, null);
				}
				else {
					throw _e;
				}
			}
			finally {
				Context.popException(_e);
			}
			return null;
		}
	}


	/**
	 * Reads field i of the current record as text and needs the read flag. The record is loaded
	 * first unless it is a pending appended record, whose values come from rec itself; i is not
	 * range-checked here.
	 */
	public Varchar2 fgp(Number dbh, Number i, Boolean _raising) {

		final Boolean raising = _raising != null ? _raising : new Boolean(true);
		Raw tmpr = new Raw();
		Varchar2 tmps = new Varchar2();
		field_rec fld = new field_rec();
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_read).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		if (Boolean.not(ffiles.get(dbh).rec_appended).and(Boolean.not(ffiles.get(dbh).rec_dirty_append)).booleanValue()) {
			load_buffer(ffiles.get(dbh), raising);
		}
		fld.assign(ffields.get(ffiles.get(dbh).field_sind.add(i).subtract(new Number(1))));
		// The field's bytes are positions offset+1 to offset+length of rec.
		tmpr.assign(UtlRaw.substr(ffiles.get(dbh).rec, new Number(1).add(fld.offset), fld.length));
		if (fld.tp.eq(fld_char).booleanValue()) {
			// Character values lose trailing spaces and zero bytes; numeric values lose spaces on
			// both sides.
			return standard.rtrim(UtlRaw.cast_to_varchar2(tmpr), standard.chr(new Number(0)).concat(" "));
		}
		else if (fld.tp.eq(fld_numeric).booleanValue()) {
			return standard.trim(UtlRaw.cast_to_varchar2(tmpr));
		}
		else if (fld.tp.eq(fld_date).booleanValue()) {
			tmps.assign(UtlRaw.cast_to_varchar2(tmpr));
			// translate removes every "0" and space, so a blank or all-zero date returns null,
			// while any other digit keeps the YYYYMMDD text, which is converted to DD/MM/YYYY.
			if (standard.translate(tmps, new Varchar2("#0 "), new Varchar2("#")).isNull_booleanValue()) {
				return Null.toVarchar2();
			}
			return standard.to_char(standard.to_date(standard.trim(tmps), new Varchar2("YYYYMMDD")), new Varchar2("DD/MM/YYYY"));
		}
		else if (fld.tp.eq(fld_double).booleanValue()) {
			return from_double(tmpr, Boolean.TRUE, raising);
		}
		else {
			// Other types, memo included, come back as stored text; for a memo field that is the
			// block number, not the memo text.
			return UtlRaw.cast_to_varchar2(tmpr);
		}
	}


	public Varchar2 fgp(Number dbh, Number i) {
		return fgp(dbh, i, null);
	}


	/**
	 * Looks the field up by name with fieldpos under the same raising flag, then reads it with
	 * fgp.
	 */
	@PackageImplFunction(name = "fg", resbase = "varchar2")
	public Varchar2 fg(@PackageImplFunctionParam(base = "number", dir = "in", name = "dbh") Number dbh, @PackageImplFunctionParam(base = "varchar2", dir = "in", name = "s") Varchar2 s, @PackageImplFunctionParam(base = "boolean", dir = "def", name = "rising") Boolean _raising) {
		final Boolean raising = _raising != null ? _raising : new Boolean(true);
		return fgp(dbh, fieldpos(dbh, s, raising), raising);
	}


	public Varchar2 fg(Number dbh, Varchar2 s) {
		return fg(dbh, s, null);
	}


	/**
	 * Кодирует число в 8-байтовое значение IEEE 754 double
	 */
	private Raw to_double(Number n, Boolean bbde) {
		// Encodes a number as the 64-bit pattern of a double, built as a string of "0" and "1"
		// characters and returned as 16 hex digits; with bbde it uses the sign-inverted layout
		// from_double reads.
		Number s = new Number(), e = new Number(), ee = new Number();
		Varchar2 bf = new Varchar2(), be = new Varchar2(), bn = new Varchar2(), xn = new Varchar2();


		class round__class {
			public void round_(Varchar2 r_bin, Number r_exp) {
				// Keeps 53 bits and rounds up when bit 54 is 1: the last 0 becomes 1 and every bit
				// after it 0, so "…0111" becomes "…1000"; if all 53 bits are 1 the result is 1
				// followed by 52 zeros and the exponent grows by 1.
				Varchar2 bin = new Varchar2(r_bin);
				Number pos = new Number();
				r_bin.assign(standard.substr(bin, new Number(1), new Number(53)));
				if (standard.substr(bin, new Number(54), new Number(1)).eq("1").booleanValue()) {
					pos.assign(standard.instr(r_bin, new Varchar2("0"), Number.minus(1)));
					if (pos.ge(1).booleanValue()) {
						r_bin.assign(standard.substr(r_bin, new Number(1), pos.subtract(new Number(1))).concat("1").concat(standard.rpad(new Varchar2("0"), new Number(53).subtract(pos), new Varchar2("0"))));
					}
					else {
						r_bin.assign(new Varchar2("1").concat(standard.rpad(new Varchar2("0"), new Number(52), new Varchar2("0"))));
						r_exp.assign(r_exp.add(1));
					}
				}
			}
		}

		round__class round_ = new round__class();

		class to_bin_class {
			public void to_bin(Number n, Varchar2 bin, Number exp) {

				Varchar2 bin2 = new Varchar2();
				// Builds the bits of n and sets exp to the power of two of its leading bit plus 1.
				// The integer part comes from repeated halving, each remainder prepended, so 5
				// gives "101" with exp 3.
				Number n1 = new Number(standard.trunc(n));
				Number n2 = new Number(n.subtract(n1));
				Number tmp = new Number(), cnt = new Number();
				Boolean was_one = new Boolean();
				exp.assign(0);
				// Zero has no significant bits; an exponent at the underflow limit makes the
				// caller write it as zero.
				if (n.eq(0).booleanValue()) {
					// Zero has no significant bits; an exponent at the underflow limit makes the
					// caller write it as zero.
					bin.assign("0");
					exp.assign(Number.minus(1023));
					return;
				}
				while (n1.gt(0).booleanValue()) {
					tmp.assign(n1.divide(2));
					n1.assign(standard.trunc(tmp));
					if (tmp.ne(n1).booleanValue()) {
						bin2.assign(new Varchar2("1").concat(bin2));
					}
					else {
						bin2.assign(new Varchar2("0").concat(bin2));
					}
					exp.assign(exp.add(1));
				}
				// More than 52 integer bits: keep 54 and round to 53, with no fractional bits
				// needed.
				if (exp.gt(52).booleanValue()) {
					bin2.assign(standard.substr(bin2, new Number(1), new Number(54)));
					round_.round_(bin2, exp);
					bin.assign(bin2);
					return;
				}
				cnt.assign(exp);
				if (exp.gt(0).booleanValue()) {
					was_one.assign(true);
				}
				else {
					was_one.assign(false);
				}
				// Fraction bits come from repeated doubling until 54 significant bits exist; zeros
				// before the first 1 are not stored but lower exp instead, so 0.25 yields "1000…"
				// with exp -1.
				while (cnt.le(53).booleanValue()) {
					n2.assign(n2.multiply(2));
					if (n2.lt(1).booleanValue()) {
						if (was_one.booleanValue()) {
							bin2.assign(bin2.concat("0"));
						}
					}
					else {
						bin2.assign(bin2.concat("1"));
						n2.assign(n2.subtract(new Number(1)));
						was_one.assign(true);
					}
					if (was_one.booleanValue()) {
						cnt.assign(cnt.add(1));
					}
					else {
						exp.assign(exp.subtract(new Number(1)));
					}
				}
				round_.round_(bin2, exp);
				bin.assign(bin2);

			}
		}

		to_bin_class to_bin = new to_bin_class();

		class to_hex_class {
			public void to_hex(Varchar2 bin, Varchar2 hex) {

				// Each group of 4 bits becomes one hex digit; bn here is always 64 characters,
				// giving 16 digits.
				Number bin_len = new Number(standard.length(bin)), hex_len = new Number(bin_len.divide(4));
				Varchar2 digit = new Varchar2();
				if (hex_len.multiply(4).ne(bin_len).booleanValue()) {
					hex_len.assign(hex_len.add(1));
					bin.assign(standard.lpad(new Varchar2("0"), hex_len.multiply(4), new Varchar2("0")));
				}
				Number i = new Number(1);
				while (i.le(hex_len).booleanValue()) {
					digit.assign(standard.substr(bin, i.subtract(new Number(1)).multiply(4).add(1), new Number(4)));
					if (digit.eq("0000").booleanValue()) {
						hex.assign(hex.concat("0"));
					}
					else if(digit.eq("0001").booleanValue()) {
						hex.assign(hex.concat("1"));
					}
					else if(digit.eq("0010").booleanValue()) {
						hex.assign(hex.concat("2"));
					}
					else if(digit.eq("0011").booleanValue()) {
						hex.assign(hex.concat("3"));
					}
					else if(digit.eq("0100").booleanValue()) {
						hex.assign(hex.concat("4"));
					}
					else if(digit.eq("0101").booleanValue()) {
						hex.assign(hex.concat("5"));
					}
					else if(digit.eq("0110").booleanValue()) {
						hex.assign(hex.concat("6"));
					}
					else if(digit.eq("0111").booleanValue()) {
						hex.assign(hex.concat("7"));
					}
					else if(digit.eq("1000").booleanValue()) {
						hex.assign(hex.concat("8"));
					}
					else if(digit.eq("1001").booleanValue()) {
						hex.assign(hex.concat("9"));
					}
					else if(digit.eq("1010").booleanValue()) {
						hex.assign(hex.concat("A"));
					}
					else if(digit.eq("1011").booleanValue()) {
						hex.assign(hex.concat("B"));
					}
					else if(digit.eq("1100").booleanValue()) {
						hex.assign(hex.concat("C"));
					}
					else if(digit.eq("1101").booleanValue()) {
						hex.assign(hex.concat("D"));
					}
					else if(digit.eq("1110").booleanValue()) {
						hex.assign(hex.concat("E"));
					}
					else if(digit.eq("1111").booleanValue()) {
						hex.assign(hex.concat("F"));
					}
					i.inc();
				}
			}
		}

		to_hex_class to_hex = new to_hex_class();

		// Sign bit 0 for non-negative values, 1 for negative ones, which are encoded from their
		// absolute value.
		if (n.ge(0).booleanValue()) {
			to_bin.to_bin(n, bf, e);
			s.assign(0);
		}
		else {
			to_bin.to_bin(Number.minus(n), bf, e);
			s.assign(1);
		}
		// Drops the implicit leading 1 and lowers e by 1, turning it into the unbiased exponent:
		// 1.0 ends with e = 0 and 52 zero bits, 0.25 with e = -2.
		if (standard.length(bf).gt(52).booleanValue()) {
			bf.assign(standard.substr(bf, new Number(2), new Number(52)));
			e.assign(e.subtract(new Number(1)));
		}
		// In the bbde layout non-negative values carry a set sign bit.
		if (bbde.booleanValue() && n.ge(0).booleanValue()) {
			s.assign(1);
		}
		// An exponent of 1024 or more is written as all ones with a zero fraction, and one of
		// -1023 or less, zero included, as all zeros.
		if (e.ge(1024).booleanValue()) {
			bn.assign(s.toVarchar2().concat(standard.rpad(new Varchar2("1"), new Number(11), new Varchar2("1"))).concat(standard.rpad(new Varchar2("0"), new Number(52), new Varchar2("0"))));
		}
		else if (e.le(Number.minus(1023)).booleanValue()) {
			bn.assign(s.toVarchar2().concat(standard.rpad(new Varchar2("0"), new Number(11), new Varchar2("0"))).concat(standard.rpad(new Varchar2("0"), new Number(52), new Varchar2("0"))));
		}
		else {
			// The biased exponent is written as 11 bits: e = 0 gives 1023, whose 10 bits
			// "1111111111" are padded to "01111111111".
			e.assign(e.add(1023));
			to_bin.to_bin(e, be, ee);
			bn.assign(s.toVarchar2().concat(standard.lpad(standard.substr(be, new Number(1), ee), new Number(11), new Varchar2("0"))).concat(standard.rpad(bf, new Number(52), new Varchar2("0"))));
		}
		// Negative values in the bbde layout have all 64 bits inverted: -1.0 becomes
		// 400FFFFFFFFFFFFF instead of BFF0000000000000.
		if (bbde.booleanValue() && n.lt(0).booleanValue()) {
			bn.assign(standard.translate(bn, new Varchar2("10"), new Varchar2("01")));
			s.assign(1);
		}
		to_hex.to_hex(bn, xn);
		return new Raw(xn);
	}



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
		// Writes text v into field i of the current record, encoding it by field type; it needs
		// the write or append flag. Only rec changes: add_record, put_record, append or closing
		// stores it.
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
			// A blank appended record becomes an edited one, so flush_buffer keeps it; otherwise
			// the current record is loaded first unless it already is an edited append.
			ffiles.get(dbh, true).rec_appended.assign(false);
			ffiles.get(dbh, true).rec_dirty_append.assign(true);
		} else if (Boolean.not(ffiles.get(dbh).rec_dirty_append).booleanValue()) {
			load_buffer(ffiles.get(dbh), raising);
		}
		fld.assign(ffields.get(ffiles.get(dbh).field_sind.add(i).subtract(new Number(1))));
		if (v.isNull_booleanValue()) {
			// A null value fills the field with spaces whatever its type.
			tmpr.assign(UtlRaw.copies(new Raw ("20"), fld.length));
		} else if (Boolean.not(v_conv_string).booleanValue()) { /* raw */
			// With conv_string false the text is stored as given and must match the field length
			// exactly.
			if (fld.length.eq(standard.length(v)).booleanValue()) {
				tmpr.assign(UtlRaw.cast_to_raw(v));
			} else {
				handle_error(err_bad_field_value, raising, 
							 null, null, null, null, null, null, null, null, null);
			}
		} else if (fld.tp.eq(fld_char).booleanValue()) {
			// rpad both pads with spaces and cuts to the field length.
			tmpr.assign(UtlRaw.cast_to_raw(standard.rpad(v, fld.length, new Varchar2(" "))));
		} else if (fld.tp.eq(fld_date).booleanValue()) {
			try {
				// Dates go from DD/MM/YYYY to YYYYMMDD; if that conversion fails, v itself is
				// stored, padded to the field length.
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
					// The format leaves room for a sign and point: N12.2 gives "FM999999990.00", 9
					// integer digits, point and 2 decimals; to_char fills a value that does not
					// fit with "#".
					tmps.assign(standard.to_char(standard.to_number(v), new Varchar2("FM").concat(standard.rpad(new Varchar2("9"), fld.length.subtract(fld.scale).subtract(new Number(2)), new Varchar2("9"))).concat("0.").concat(standard.rpad(new Varchar2("0"), fld.scale, new Varchar2("0")))));
				} else {
					// Without decimals N5 gives "FM99990"; a result longer than the field, such as
					// a sign plus five digits, is replaced by "#".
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

				// Any "#" blanks the whole field; otherwise the text is right-aligned, so 1234.5
				// in N12.2 becomes "     1234.50".
				if (standard.instr(tmps,new Varchar2("#")).gt(0).booleanValue()) { /* overflow */
					tmps.assign(standard.rpad(new Varchar2(" "), fld.length, new Varchar2(" ")));
				} else {
					tmps.assign(standard.lpad(tmps, fld.length, new Varchar2(" ")));
				}
				tmpr.assign(UtlRaw.cast_to_raw(tmps));
			} else if (fld.tp.eq(fld_double).booleanValue()) {
					// Doubles are stored as the 8 bytes from to_double in the bbde layout.
					tmpr.assign(to_double(v.toNumber(), Boolean.TRUE));

			} else if (fld.tp.eq(fld_memo).booleanValue()) {
				// Memo text is appended to the DBT file at once, and the field receives the
				// starting block number right-aligned in 10 characters.
				tmpr.assign(UtlRaw.cast_to_raw(standard.lpad(standard.to_char(append_memo(dbh, v, raising)), new Number(10), new Varchar2(" "))));
			} else {
				tmpr.assign(UtlRaw.cast_to_raw(standard.rpad(v, fld.length, new Varchar2(" "))));
			}
			// The new bytes replace positions offset+1 to offset+length of rec; for the last field
			// nothing follows them.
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

	
	/**
	 * Looks the field up by name with fieldpos under the same raising flag, then writes it with
	 * fpp.
	 */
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
		// A record counts as deleted when its first byte is anything but a space; delete_record
		// sets it to "*". Loads the record first unless it is a pending append.
		Boolean raising = _raising != null ? _raising : new Boolean(true);

		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).rec_appended).and(Boolean.not(ffiles.get(dbh).rec_dirty_append)).booleanValue()) {
			load_buffer(ffiles.get(dbh), raising);
		}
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
		// Starts a blank record after the last one; it needs the write or append flag.
		Boolean raising = _raising != null ? _raising : new Boolean(true);

		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_write).and(Boolean.not(ffiles.get(dbh).mode_append)).booleanValue()) {
			handle_error(err_invalid_operation, raising, 
						 null, null, null, null, null, null, null, null, null);
		}
		// TRUE stores an edited appended record before the new one starts, while a blank one is
		// discarded.
		flush_buffer(ffiles.get(dbh), Boolean.TRUE, raising);
		if (ffiles.get(dbh).rec_count.eq(0).booleanValue()) {
			ffiles.get(dbh, true).buf_start_rec_no.assign(1);
			ffiles.get(dbh, true).rec_no.assign(0);
		} else {
			// rec_no becomes rec_count - buf_start_rec_no + 1, the position just past the last
			// record: with window start 301 and 500 records it is 200, absolute record 501.
			ffiles.get(dbh, true).rec_no.assign(ffiles.get(dbh).rec_count.subtract(ffiles.get(dbh).buf_start_rec_no.subtract(new Number(1))));
		}
		// The new record is counted now; flush_buffer takes it back if no field is written into
		// it.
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
		// Stores rec at once as a new last record. FALSE takes back the provisional count of a
		// pending appended record without inserting it; its content, still in rec, is what add_
		// then stores.
		Boolean raising = _raising != null ? _raising : new Boolean(true);

		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_write).and(Boolean.not(ffiles.get(dbh).mode_append)).booleanValue()) {
			handle_error(err_invalid_operation, raising, 
						 null, null, null, null, null, null, null, null, null);
		}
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
		// Writes memo text v to the handle's DBT file after padding up to the next block boundary,
		// and returns the block number where it starts.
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
		// The padding is built as a hex string of 2 × pad zeros, one byte per two digits.
		r.assign(Raw.concat(new Raw(standard.rpad(new Varchar2("0"), block_offset.multiply(2), new Varchar2("0"))), get_memo_buf(dbh, v)));
		if (Packages.stdio().f_write(ffiles_memo.get(dbh).fio_h, r, UtlRaw.length(r)).ne(UtlRaw.length(r)).booleanValue()) {
			handle_error(err_io_error, raising, 
						 null, null, null, null, null, null, null, null, null);
		}
		block_num.assign(ffiles_memo.get(dbh).next_block);
		if (ffiles_memo.get(dbh).version.eq(dbase7).booleanValue()) {
			// offset becomes the bytes this memo used (text plus block header for dBase 7, plus
			// one separator byte otherwise), which the next call uses for its padding.
			ffiles_memo.get(dbh, true).offset.assign(standard.length(v).add(ffiles_memo.get(dbh).head_size));
		} else {
			ffiles_memo.get(dbh, true).offset.assign(standard.length(v).add(1));
		}
		// next_block advances by the blocks this memo used, rounded up: a 100-character dBase 5
		// memo uses 101 bytes, one 512-byte block.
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
		// Inserts rec at the current position and needs the write flag, so append-only mode is
		// rejected. An empty file gets record 1, a position before the start inserts at record 1,
		// one past the end inserts after the last record, and any other position inserts before
		// the current record.
		Boolean raising = _raising != null ? _raising : new Boolean(true);

		check_handle(dbh, raising);
 		if (Boolean.not(ffiles.get(dbh).mode_write).booleanValue()) {
  			handle_error(err_invalid_operation, raising, 
						 null, null, null, null, null, null, null, null, null);
 		}
 		flush_buffer(ffiles.get(dbh), Boolean.FALSE, raising);
		if (ffiles.get(dbh).rec_count.eq(0).booleanValue()) {
			ffiles.get(dbh, true).buf_start_rec_no.assign(1);
			ffiles.get(dbh, true).rec_no.assign(0);
		} else if (bof_(ffiles.get(dbh)).booleanValue()) {
			// rec_no = 1 - buf_start_rec_no makes the absolute position 1.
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



	/**
	 * Stores rec over record n, or over the current record when n is null. An empty file, or a
	 * position before the first or after the last record, inserts through add_record instead.
	 */
	public void put_record(Number dbh, Number _n, Boolean _raising) {
		Number n= _n!=null ? _n: new Number(Null.toNumber());
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_write).and(Boolean.not(ffiles.get(dbh).mode_append)).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		flush_buffer(ffiles.get(dbh), Boolean.FALSE, raising);
		if (ffiles.get(dbh).rec_count.eq(0).booleanValue()) {
			add_record(dbh, raising);
		} else {
			if (!n.isNull_booleanValue()) {
				// n is absolute; subtracting the window start makes it window-relative.
				ffiles.get(dbh, true).rec_no.assign(n.subtract(ffiles.get(dbh).buf_start_rec_no));
			}
			if (bof_(ffiles.get(dbh)).or(eof_(ffiles.get(dbh))).booleanValue()) {
				add_record(dbh, raising);
			} else {
				// put_ overwrites the record in the window without changing the count.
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


	/**
	 * Marks the current record deleted and needs the write flag; the mark lives only in rec until
	 * a store such as put_record copies rec into the window.
	 */
	public void delete_record(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_write).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		if (ffiles.get(dbh).rec_appended.booleanValue()) {
			ffiles.get(dbh, true).rec_appended.assign(false);
			ffiles.get(dbh, true).rec_dirty_append.assign(true);
		} else {
			if (Boolean.not(ffiles.get(dbh).rec_dirty_append).booleanValue()) {
				load_buffer(ffiles.get(dbh), raising);
			}
		}
		// Only the first byte is changed, to "*", the deletion flag; the rest of the record stays
		// as it was.
		ffiles.get(dbh, true).rec.assign(Raw.concat(UtlRaw.cast_to_raw(new Varchar2("*")), UtlRaw.substr(ffiles.get(dbh).rec, new Number(2), null), null, null, null, null, null, null, null, null, null, null));
	}


	public void delete_record(Number dbh) {
		delete_record(dbh, null);
	}


	/**
	 * Returns the whole current record as text, deletion byte included; it needs the read flag.
	 */
	public Varchar2 buffer_get(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_read).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		if (Boolean.not(ffiles.get(dbh).rec_appended).and(Boolean.not(ffiles.get(dbh).rec_dirty_append)).booleanValue()) {
			load_buffer(ffiles.get(dbh), raising);
		}
		return UtlRaw.cast_to_varchar2(ffiles.get(dbh).rec);
	}


	public Varchar2 buffer_get(Number dbh) {
		return buffer_get(dbh, null);
	}


	/**
	 * Replaces rec with s as raw bytes without checking its length. Clearing rec_dirty_read keeps
	 * load_buffer from overwriting it with the cached copy.
	 */
	public void buffer_put(Number dbh, Varchar2 s, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (ffiles.get(dbh).rec_appended.booleanValue()) {
			ffiles.get(dbh, true).rec_appended.assign(false);
			ffiles.get(dbh, true).rec_dirty_append.assign(true);
		}
		ffiles.get(dbh, true).rec_dirty_read.assign(false);
		ffiles.get(dbh, true).rec.assign(UtlRaw.cast_to_raw(s));
	}


	public void buffer_put(Number dbh, Varchar2 s) {
		buffer_put(dbh, s, null);
	}


	/**
	 * Blanks rec to spaces; an edited appended record reverts to a blank one, which flush_buffer
	 * then discards.
	 */
	public void buffer_clear(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (ffiles.get(dbh).rec_dirty_append.booleanValue()) {
			ffiles.get(dbh, true).rec_appended.assign(true);
			ffiles.get(dbh, true).rec_dirty_append.assign(false);
		}
		ffiles.get(dbh, true).rec_dirty_read.assign(false);
		ffiles.get(dbh, true).rec.assign(UtlRaw.copies(new Raw("20"), ffiles.get(dbh).rec_length));
	}


	/**
	 * Writes pending changes without closing: stores an edited appended record, then writes the
	 * window back.
	 */
	public void dbflush(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_write).and(Boolean.not(ffiles.get(dbh).mode_append)).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		flush_buffer(ffiles.get(dbh), Boolean.TRUE, raising);
		flush_cache(ffiles.get(dbh), raising);
	}


	public void dbflush(Number dbh) {
		dbflush(dbh, null);
	}


	/**
	 * Absolute number of the current record, buf_start_rec_no + rec_no; at the ends this may be 0
	 * or rec_count + 1.
	 */
	public Number recno(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (ffiles.get(dbh).rec_count.eq(0).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		return ffiles.get(dbh).buf_start_rec_no.add(ffiles.get(dbh).rec_no);
	}


	public Number recno(Number dbh) {
		return recno(dbh, null);
	}


	/**
	 * Moves to absolute record nn and needs the read or write flag. nn is not range-checked, so
	 * bof or eof shows a position outside the file; on an empty file nothing moves.
	 */
	@PackageImplFunction(name = "go")
	public void go(@PackageImplFunctionParam(name = "dbh", dir = "in", base = "number") Number dbh,
				   @PackageImplFunctionParam(name = "nn", dir = "in", base = "number") Number nn,
				   @PackageImplFunctionParam(name = "raising", dir = "def", base = "boolean") Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_read).and(Boolean.not(ffiles.get(dbh).mode_write)).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		if (nn.isNull_booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		// Pending appended records are settled before the move, since the window position is about
		// to change.
		flush_buffer(ffiles.get(dbh), Boolean.TRUE, raising);
		if (ffiles.get(dbh).rec_count.gt(0).booleanValue()) {
			ffiles.get(dbh, true).rec_no.assign(nn.subtract(ffiles.get(dbh).buf_start_rec_no));
			ffiles.get(dbh, true).rec_dirty_read.assign(true);
		}
	}


	public void go(Number dbh, Number nn) {
		go(dbh, nn, null);
	}


	/**
	 * Moves n records relative to the current one; negative n moves back. Range and flag handling
	 * are as in go.
	 */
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
			ffiles.get(dbh, true).rec_no.assign(ffiles.get(dbh).rec_no.add(n));
			ffiles.get(dbh, true).rec_dirty_read.assign(true);
		}
	}


	public void skip(Number dbh, Number n) {
		skip(dbh, n, null);
	}


	/**
	 * Moves to the following record, as skip with n = 1.
	 */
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


	/**
	 * True when the file is empty or the position is past the last record.
	 */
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


	/**
	 * True when the file is empty or the position is before record 1.
	 */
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


	/**
	 * Returns header_length, the byte offset of record 1.
	 */
	public Number header(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		return ffiles.get(dbh).header_length;
	}


	public Number header(Number dbh) {
		return header(dbh, null);
	}


	/**
	 * Returns rec_count, which includes a pending appended record.
	 */
	public Number lastrec(Number dbh, Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		check_handle(dbh, raising);
		return ffiles.get(dbh).rec_count;
	}


	public Number lastrec(Number dbh) {
		return lastrec(dbh, null);
	}


	/**
	 * Closes every open handle in key order with the same raising flag.
	 */
	public void close_all(Boolean _raising) {
		Boolean raising= _raising!=null ? _raising: new Boolean(true);
		Number i = new Number();
		i.assign(ffiles.first());
		while (!i.isNull_booleanValue()) {
			dbclose(i, raising);
			i.assign(ffiles.next(i));
		}
	}


	public void close_all() {
		close_all(null);
	}


	/**
	 * With 10 records, absolute position 11 is end of file.
	 */
	private Boolean eof_(file_rec afl) {
		return afl.rec_count.eq(0).or(afl.buf_start_rec_no.add(afl.rec_no).gt(afl.rec_count));
	}


	private Boolean bof_(file_rec afl) {
		return afl.rec_count.eq(0).or(afl.buf_start_rec_no.add(afl.rec_no).lt(1));
	}


	/**
	 * Converts the character fields of one record from asource_cs to adest_cs and copies other
	 * fields as they are; the deletion byte is kept first. Equal charsets return the input itself.
	 */
	private Raw convert_buf(file_rec afl, Raw buf_in, Varchar2 adest_cs, Varchar2 asource_cs) {
		Number i = new Number();
		Raw buf_out = UtlRaw.substr(buf_in, 1, 1);
		if (adest_cs.eq(asource_cs).booleanValue()) {
			return buf_in;
		}
		i.assign(afl.field_sind);
		while (i.le(afl.field_sind.add(afl.field_count).subtract(new Number(1))).booleanValue()) {
			if (ffields.get(i).tp.eq(fld_char).booleanValue()) {
				buf_out.assign(Raw.concat(buf_out, UtlRaw.cast_to_raw(standard.convert(UtlRaw.cast_to_varchar2(UtlRaw.substr(buf_in, new Number(1).add(ffields.get(i).offset), ffields.get(i).length)), adest_cs, asource_cs))));
			} else {
				buf_out.assign(Raw.concat(buf_out, UtlRaw.substr(buf_in, new Number(1).add(ffields.get(i).offset), ffields.get(i).length)));
			}
			i.inc();
		}
		return buf_out;
	}


	/**
	 * Reads n bytes from position b as a little-endian unsigned integer: bytes 61 00 reverse to
	 * hex 0061, which is 97.
	 */
	private Number r2i(Raw r, Number b, Number n) {
		return standard.to_number(standard.rawtohex(UtlRaw.reverse(UtlRaw.substr(r, b, n))), standard.rpad(new Varchar2("X"), n.multiply(2), new Varchar2("X")));
	}


    /**
     * Field descriptor table keyed by number, used both for ffields and for the local tables in
     * dbopen and dbcreate.
     */
    private static class field_tbl
            extends IndexByTable<Number, field_rec> //Number -> field_rec
    {

        private static final long serialVersionUID = 1L;

        public field_tbl()
        {
            super(new IndexByTable.TableTraits<Number, field_rec>(Null.toNumber(), field_rec.class));
        }

        @Override
        protected field_rec createValue()
        {
        	return new field_rec();
        }
        @Override
        public field_tbl copy()
        {
            field_tbl tbl = new field_tbl();
            tbl.assign(this);
            return tbl;
        }

    }


    /**
     * Writes i as n little-endian bytes: 97 with n = 2 becomes hex 0061 and then bytes 61 00.
     */
    private Raw i2r(
            Number i,
            Number n
    )
    {
        return UtlRaw.reverse(
                standard.hextoraw(
                        standard.lpad(
                                standard.to_char(
                                        i,
                                        new Varchar2("FM").concat(
                                                standard.rpad(
                                                        new Varchar2("X"),
                                                        n.multiply(
                                                                new Number(2)
                                                        ),
                                                        new Varchar2("X")
                                                )
                                        )
                                ),
                                n.multiply(
                                        new Number(2)
                                ),
                                new Varchar2("0")
                        )
                )
        );
    }


    /**
     * Reads n bytes from position b as text, dropping trailing zero bytes and spaces.
     */
    private Varchar2 r2s(
            Raw r,
            Number b,
            Number n
    )
    {
        return standard.rtrim(UtlRaw.cast_to_varchar2(UtlRaw.substr(r, b, n)),
                standard.chr(new Number(0)).concat(" "));
    }


    /**
     * Pads or cuts s to n characters with b, a space by default, as raw bytes.
     */
    private Raw s2r(
            Varchar2 s,
            Number n,
            Varchar2 _b
    )
    {
        Varchar2 b = _b != null ? _b : new Varchar2(" ");
        return UtlRaw.cast_to_raw( standard.rpad(s, n, b));
    }


    /**
     * Sets the three mode flags from up to four characters of m, uppercased. "R" reads and also
     * writes with "+" or "W"; "W" writes and also reads with "+" or "R"; "A" appends and also
     * reads with "+" or "R"; null or any other first letter reads only, so "r+" gives read and
     * write and "a" append only.
     */
    private void parse_mode(
            file_rec afl,
            Varchar2 m
    )
    {
        Varchar2 mo = new Varchar2();

        afl.mode_read.assign(false);
        afl.mode_append.assign(false);
        afl.mode_write.assign(false);
        if (m.isNull_booleanValue())
        {
            afl.mode_read.assign(true/* TRUE */);
            return;
        }
        if (standard.length(standard.trim(m))
                .gt(4)
                .booleanValue())
        {
            mo.assign(
                    standard.upper(
                            standard.substr(
                                    standard.trim(
                                            m),
                                    new Number(1),
                                    new Number(4)
                            )
                    )
            );
        }
        else
        {
            mo.assign(
                    standard.upper(
                            standard.trim(
                                    m
                            )
                    )
            );
        }

        if (standard.substr(
                mo,
                new Number(1),
                new Number(1)
        )
                .eq("R")
                .booleanValue())
        {
            afl.mode_read.assign(true/* TRUE */);
            if (standard.instr(
                    mo,
                    new Varchar2("+")
            )
                    .ne(0)
                    .or(
                            standard.instr(
                                    mo,
                                    new Varchar2("W")
                            )
                                    .ne(0)
                    )
                    .booleanValue())
            {
                afl.mode_write.assign(true/* TRUE */);
            }
        }
        else if (standard.substr(
                mo,
                new Number(1),
                new Number(1)
        )
                .eq("W")
                .booleanValue())
        {
            afl.mode_write.assign(true/* TRUE */);
            if (standard.instr(
                    mo,
                    new Varchar2("+")
            )
                    .ne(0)
                    .or(
                            standard.instr(
                                    mo,
                                    new Varchar2("R")
                            )
                                    .ne(0)
                    )
                    .booleanValue())
            {
                afl.mode_read.assign(true/* TRUE */);
            }
        }
        else if (standard.substr(
                mo,
                new Number(1),
                new Number(1)
        )
                .eq("A")
                .booleanValue())
        {
            afl.mode_append.assign(true/* TRUE */);
            if (standard.instr(mo, new Varchar2("+")).ne(0).or(standard.instr(mo, new Varchar2("R")).ne(0)).booleanValue())
            {
                afl.mode_read.assign(true/* TRUE */);
            }
        }
        else
        {
            afl.mode_read.assign(true/* TRUE */);
        }
    }


    /**
     * Only dbase5, dbase7 and visual_foxpro version numbers are accepted.
     */
    private Boolean is_version_supported(
            Number version
    )
    {
        return version.in(new Number[]{dbase5, dbase7, visual_foxpro});
    }


    /**
     * Takes the version from byte 1 of the header buffer and splits it.
     */
    private void parse_version(
            file_rec afl,
            Raw b
    )
    {
        afl.version.assign(r2i(b, new Number(1), new Number(1)));
        parse_version(afl);
    }


    /**
     * Version byte 131 yields version 3 with the DBT flag, 140 yields version 4 with memo and DBT
     * flags, and 48 yields 48 with neither.
     */
    private void parse_version(
            file_rec afl
    )
    {
        // If either dBase IV flag bit is set, the version number is kept with only the SQL-table
        // bits, or the plain version bits when those are clear, and the memo and DBT flags are
        // read separately. Otherwise the plain version bits and the dBase III DBT flag are used.
        if (standard.bitand(afl.version, ver_dbase4_memo_flag.add(ver_dbase4_sql_table)).gt(0).booleanValue())
        {
            afl.dbf_version.assign(standard.bitand(afl.version, ver_dbase4_sql_table));
            if (afl.dbf_version.eq(0).booleanValue())
            {
                afl.dbf_version.assign(standard.bitand(afl.version, ver_number));
            }
            afl.memo_flag.assign(standard.bitand(afl.version, ver_dbase4_memo_flag).gt(0));
            afl.dbt_flag.assign(standard.bitand(afl.version, ver_dbase3_dbt_flag).gt(0));
        }
        else
        {
            afl.dbf_version.assign(standard.bitand(afl.version, ver_number));
            afl.dbt_flag.assign(standard.bitand(afl.version, ver_dbase3_dbt_flag).gt(0));
        }
    }


    /**
     * Reads the record count from bytes 5 to 8, header length from 9 to 10 and record length from
     * 11 to 12, all little-endian. The field count is estimated as trunc((header_length - 1) /
     * field_length) - 1: a 97-byte header with 32-byte descriptors gives 3 - 1 = 2.
     */
    private void parse_header(
            file_rec afl,
            Raw b
    )
    {
        afl.rec_count.assign(r2i(b, new Number(5), new Number(4)));
        afl.header_length.assign(r2i(b, new Number(9), new Number(2)));
        afl.rec_length.assign(r2i(b, new Number(11), new Number(2)));
        afl.field_count.assign(
                standard.trunc(afl.header_length.subtract(new Number(1)).divide(afl.field_length)).subtract(new Number(1)));
        afl.lang_id.assign(r2i(b, new Number(30), new Number(1)));
        if (afl.dbf_version.eq(dbase7).booleanValue())
        {
            afl.lang_name.assign(r2s(b, new Number(33), new Number(32)));
        }
    }


    /**
     * Reads one descriptor: name, type letter, length and scale at layout positions that differ
     * for dBase 7. The name is then cut at its first zero byte, since r2s strips only trailing
     * ones.
     */
    private void parse_field(
            file_rec afl,
            field_rec afld,
            Raw b
    )
    {
        Number p = new Number();

        if (afl.dbf_version.eq(dbase7).booleanValue())
        {
            afld.name.assign(r2s(b, new Number(1), new Number(32)));
            afld.tp.assign(r2s(b, new Number(33), new Number(1)));
            afld.length.assign(r2i(b, new Number(34), new Number(1)));
            afld.scale.assign(r2i(b, new Number(35), new Number(1)));
        }
        else
        {
            afld.name.assign(r2s(b, new Number(1), new Number(11)));
            afld.tp.assign(r2s(b, new Number(12), new Number(1)));
            afld.length.assign(r2i(b, new Number(17), new Number(1)));
            afld.scale.assign(r2i(b, new Number(18), new Number(1)));
        }
        p.assign(standard.instr(afld.name, standard.chr(new Number(0))));
        if (p.gt(0).booleanValue())
        {
            afld.name.assign(standard.substr(afld.name, new Number(1), p.subtract(new Number(1))));
        }
    }



    /**
     * Builds the descriptors from text such as "NAME C10, AMT N12.2": elements are split on
     * commas, the first space ends the name, the next character is the type and the rest is length
     * with an optional ".scale". Offsets accumulate from 1, so NAME gets offset 1 and AMT offset
     * 11, and the record length ends at 23.
     */
    private void make_struct(
            file_rec afl,
            field_tbl aflds,
            Varchar2 astr,
            Boolean raising
    )
    {
        Number p1 = new Number();
        Number p2 = new Number(0);
        Varchar2 tmp = new Varchar2();
        Number f = new Number();
        Number p = new Number();

        if (astr.isNull_booleanValue())
        {
            handle_error(err_bad_struct, raising, null, null, null, null, null, null, null, null, null);
        }
        // Any descriptors already in the target table are removed first.
        aflds.delete();

        afl.rec_length.assign(1);

        do
        {
            p1.assign(p2);
            p2.assign(standard.instr(astr, new Varchar2(","), p1.add(1)));
            if (p2.gt(0).booleanValue())
            {
                tmp.assign(standard.trim(standard.substr(astr, p1.add(1), p2.subtract(p1).subtract(new Number(1)))));
            }
            else
            {
                tmp.assign(standard.trim(standard.substr(astr, p1.add(1))));
            }
            f.assign(standard.nvl(aflds.last().add(1), new Number(1)));
            p.assign(standard.instr(tmp, new Varchar2(" ")));
            if (p.eq(0).booleanValue())
            {
                handle_error(err_bad_struct, raising, p1.toVarchar2(), tmp, null, null, null, null, null, null, null);
            }
            // Names may have at most 11 characters, or 32 for dBase 7.
            if ((afl.dbf_version.ne(dbase7).and(p.subtract(new Number(1)).gt(11))).or(afl.dbf_version.eq(dbase7).and(p.subtract(new Number(1)).gt(32)))
                    .booleanValue())
            {
                handle_error(err_bad_struct, raising, p1.toVarchar2(), tmp, null, null, null, null, null, null, null);
            }
            aflds.get(f, true).name.assign(standard.substr(tmp, new Number(1), p.subtract(new Number(1))));
            tmp.assign(standard.trim(standard.substr(tmp, p)));
            aflds.get(f, true).tp.assign(standard.substr(tmp, new Number(1), new Number(1)));
            // The first memo field adds the DBT flag to the version, and the memo flag too for
            // dBase 7; Visual FoxPro tables get no flag.
            if (aflds.get(f).tp.eq(fld_memo).and(Boolean.not(afl.dbt_flag)).booleanValue()
                    && afl.dbf_version.ne(visual_foxpro).booleanValue())
            {
                afl.version.assign(afl.version.add(ver_dbase3_dbt_flag));
                if (afl.dbf_version.eq(dbase7).booleanValue())
                {
                    afl.version.assign(afl.version.add(ver_dbase4_memo_flag));
                }
                afl.dbt_flag.assign(true/* TRUE */);
            }
            // The search for "." starts at position 2, after the type letter, so "N12.2" gives
            // length 12 and scale 2 and "C10" gives length 10 and scale 0.
            p.assign(standard.instr(tmp, new Varchar2("."), new Number(2)));
            if (p.eq(0).booleanValue())
            {
                aflds.get(f, true).length.assign(standard.substr(tmp, new Number(2)).toNumber());
                aflds.get(f, true).scale.assign(0);
            }
            else
            {
                aflds.get(f, true).length.assign(standard.substr(tmp, new Number(2), p.subtract(new Number(2))).toNumber());
                aflds.get(f, true).scale.assign(standard.substr(tmp, p.add(1)).toNumber());
            }
            aflds.get(f, true).offset.assign(afl.rec_length);
            afl.rec_length.assign(afl.rec_length.add(aflds.get(f).length));
        }
        while (!p2.eq(0).booleanValue());
        afl.field_count.assign(aflds.count());
        // The header is the fixed part, the descriptors and the terminator byte: 32 + 2 × 32 + 1 =
        // 97 for two fields.
        afl.header_length.assign(
                afl.fields_offset.subtract(new Number(1)).add(afl.field_length.multiply(afl.field_count)).add(1));
        afl.rec_count.assign(0);
    }


    /**
     * Builds the fixed header: version, year - 1900, month and day of today, then record count (4
     * bytes), header length and record length (2 each). Zero bytes follow up to position 30, which
     * holds the language id; dBase 7 adds two zero bytes and the 32-byte language name from
     * position 33. The result is padded or cut to fields_offset - 1 bytes.
     */
    private Raw get_header_buf(
            file_rec afl
    )
    {
        Raw buf = new Raw();

        buf.assign(
                Raw.concat(
                        i2r(afl.version, new Number(1)),
                        i2r(standard.to_number(standard.to_char(standard.sysdate(),
                                new Varchar2("YYYY"))).subtract(new Number(1900)), new Number(1)),
                        i2r(standard.to_number(standard.to_char(standard.sysdate(), new Varchar2("MM"))),
                                new Number(1)),
                        i2r(standard.to_number(standard.to_char(standard.sysdate(), new Varchar2("DD"))),
                                new Number(1)),
                        i2r(afl.rec_count, new Number(4)),
                        i2r(afl.header_length, new Number(2)),
                        i2r(afl.rec_length, new Number(2)),
                        null,
                        null,
                        null,
                        null,
                        null
                )
        );

        if (afl.dbf_version.eq(dbase7).booleanValue())
        {
            return UtlRaw.overlay(Raw.concat(buf, new Raw(standard.rpad(new Varchar2("0"), new Number(34), new Varchar2("0"))),
                    i2r(afl.lang_id, new Number(1)), new Raw("0000"), s2r(afl.lang_name, new Number(32),
                            standard.chr(new Number(0))), null, null, null, null, null, null, null
                    ),
                    new Raw("00"),
                    new Number(1),
                    afl.fields_offset.subtract(new Number(1)),
                    new Raw("00"));
        }
        else
        {
            return UtlRaw.overlay(
                    Raw.concat(buf,
                            new Raw(standard.rpad(new Varchar2("0"), new Number(34),
                                    new Varchar2("0"))),
                            i2r(afl.lang_id, new Number(1)),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                    ),
                    new Raw("00"),
                    new Number(1),
                    afl.fields_offset.subtract(new Number(1)),
                    new Raw("00"));
        }
    }


    /**
     * Builds the memo header: next_block as 4 bytes, and for dBase 7 14 zero bytes followed by
     * head_pref and block_size as 2 bytes each; the whole is padded with zeros to block_size
     * bytes, one full block.
     */
    private Raw get_header_memo_buf(
            file_memo_rec afl
    )
    {
        Raw buf = new Raw();
        buf.assign(i2r(afl.next_block, new Number(4)));
        if (afl.version.eq(dbase7).booleanValue())
        {
            buf.assign(
                    Raw.concat(
                            buf,
                            new Raw(standard.rpad(new Varchar2("0"), new Number(28), new Varchar2("0"))),
                            i2r(afl.head_pref, new Number(2)),
                            i2r(afl.block_size, new Number(2)),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                    )
            );
        }

        return UtlRaw.overlay(
                buf,
                new Raw("00"),
                new Number(1),
                afl.block_size,
                new Raw("00"));
    }


    /**
     * Builds one descriptor matching parse_field's positions: name padded with zero bytes, type
     * letter, then for older formats the 4-byte offset, then length and scale; the result is
     * padded to field_length bytes.
     */
    private Raw get_field_buf(
            file_rec afl,
            field_rec afld
    )
    {
        if (afl.dbf_version.eq(dbase7).booleanValue())
        {
            return UtlRaw.overlay(
                    Raw.concat(
                            s2r(afld.name, new Number(32), standard.chr(new Number(0))),
                            s2r(afld.tp, new Number(1), null),
                            i2r(afld.length, new Number(1)),
                            i2r(afld.scale, new Number(1)),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                    ),
                    new Raw("00"),
                    new Number(1),
                    afl.field_length,
                    new Raw("00")
            );
        }
        else
        {
            return UtlRaw.overlay(Raw.concat(
                    s2r(afld.name, new Number(11), standard.chr(new Number(0))),
                    s2r(afld.tp, new Number(1), null),
                    i2r(afld.offset, new Number(4)),
                    i2r(afld.length, new Number(1)),
                    i2r(afld.scale, new Number(1)),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            ),
                    new Raw("00"),
                    new Number(1),
                    afl.field_length,
                    new Raw("00")
            );
        }
    }


    /**
     * Encodes memo text in the file charset. dBase 7 blocks start with FFFF0800 and a 4-byte
     * length counting the 8-byte block header; other versions end the text with the separator
     * byte.
     */
    private Raw get_memo_buf(
            Number dbh,
            Varchar2 v
    )
    {
        Varchar2 vv = standard.rpad(v, standard.length(v), standard.chr(new Number(0)));
        Raw r = UtlRaw.cast_to_raw(vv, fcss.get(ffiles.get(dbh).file_encoding).getValue());

        if (ffiles_memo.get(dbh).version.eq(dbase7).booleanValue())
        {
            return Raw.concat(
                    new Raw("FFFF0800"),
                    i2r(standard.length(v).add(ffiles_memo.get(dbh).head_size), new Number(4)),
                    r
            );
        }
        else
        {
            return Raw.concat(
                    r,
                    i2r(ffiles_memo.get(dbh).block_sep, new Number(1))
            );
        }
    }



    /**
     * Writes the header and all descriptors, adding 0x0D after the last one. Bytes are gathered
     * and written whenever another descriptor would exceed buf_size, and at the end; a short write
     * is an I/O error.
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
            if (UtlRaw.length(r).add(afl.field_length).gt(buf_size).or(i.eq(aflds.count())).booleanValue()) {
                if (Packages.stdio().f_write(af, r, UtlRaw.length(r)).ne(UtlRaw.length(r)).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                r.assign(Null.toRaw());
            }
            i.inc();
        }
    }


    /**
     * Writes the memo header block at the current position of the new file.
     */
    private void write_struct_memo(final file_memo_rec afl,
            final ru.fentetec.platform.core.runtime.type.Number af,
            final ru.fentetec.platform.core.runtime.type.Boolean raising) {
        final Raw r = new Raw();
        r.assign(get_header_memo_buf(afl));
        if (Packages.stdio().f_write(af, r, UtlRaw.length(r)).ne(UtlRaw.length(r)).booleanValue())
            handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
    }


    /**
     * Next free key for a record window: the highest-handle file's rec_sind + buf_size +
     * buf_ext_size, or 1 with no open file.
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
     * Settles a pending appended record before anything else changes position. An edited one loses
     * its provisional count and, when do_append is true, is stored through add_, which counts it
     * again. A blank one is dropped, and if that empties the file the window start and position
     * are cleared.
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
     * Writes the window back to disk when modified. If it now holds fewer or more records than
     * were on disk, the rest of the file is first moved by the difference in bytes; then the
     * window's records are written at the start of the window in the file charset.
     */
    private void flush_cache(final file_rec afl,
            final ru.fentetec.platform.core.runtime.type.Boolean raising) {
        if (ru.fentetec.platform.core.runtime.type.Boolean.not(afl.buf_modified).booleanValue())
            return;
        if (afl.recs_in_buf.lt(afl.recs_in_buf_orig).booleanValue()) {
            // records were removed from the buffer: move the rest of the file back by diff bytes
            Raw buf = new Raw();
            ru.fentetec.platform.core.runtime.type.Number block_size = new ru.fentetec.platform.core.runtime.type.Number(buf_size);
            // diff is the byte count to move back: 2 fewer records of 23 bytes gives 46.
            ru.fentetec.platform.core.runtime.type.Number diff = new ru.fentetec.platform.core.runtime.type.Number(afl.recs_in_buf_orig.subtract(afl.recs_in_buf).multiply(afl.rec_length));
            ru.fentetec.platform.core.runtime.type.Number fl_end = new ru.fentetec.platform.core.runtime.type.Number();
            ru.fentetec.platform.core.runtime.type.Number fl_start = new ru.fentetec.platform.core.runtime.type.Number();
            ru.fentetec.platform.core.runtime.type.Number fl_cur = new ru.fentetec.platform.core.runtime.type.Number();
            fl_end.assign(Packages.stdio().f_seek(afl.fio_h, new ru.fentetec.platform.core.runtime.type.Number(0), new ru.fentetec.platform.core.runtime.type.Number(2)));
            if (fl_end.lt(0).booleanValue())
                handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
            // fl_start is the file offset just after the records the window originally covered:
            // header 97, window start 1, 5 original records and 23-byte records give 97 + 5 × 23 =
            // 212.
            fl_start.assign(afl.header_length.add(afl.buf_start_rec_no.add(afl.recs_in_buf_orig).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).multiply(afl.rec_length)));
            fl_cur.assign(fl_start);
            // Moving data back is done in ascending order, so each block is read before anything
            // is written over it.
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
            // The last partial block runs from fl_cur to the end of the file.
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
            // diff is the byte count the tail must move forward to make room for inserted records.
            ru.fentetec.platform.core.runtime.type.Number diff = new ru.fentetec.platform.core.runtime.type.Number(afl.recs_in_buf.subtract(afl.recs_in_buf_orig).multiply(afl.rec_length));
            ru.fentetec.platform.core.runtime.type.Number tmp = new ru.fentetec.platform.core.runtime.type.Number();
            ru.fentetec.platform.core.runtime.type.Number fl_end = new ru.fentetec.platform.core.runtime.type.Number();
            ru.fentetec.platform.core.runtime.type.Number fl_start = new ru.fentetec.platform.core.runtime.type.Number();
            ru.fentetec.platform.core.runtime.type.Number fl_cur = new ru.fentetec.platform.core.runtime.type.Number();
            fl_end.assign(Packages.stdio().f_seek(afl.fio_h, new ru.fentetec.platform.core.runtime.type.Number(0), new ru.fentetec.platform.core.runtime.type.Number(2)));
            if (fl_end.lt(0).booleanValue())
                handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
            fl_start.assign(afl.header_length.add(afl.buf_start_rec_no.add(afl.recs_in_buf_orig).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).multiply(afl.rec_length)));
            // When the window ends at the end of the file there is no tail to move.
            if (fl_start.ne(fl_end).booleanValue()) {
                tmp.assign(diff);
                // The file is first extended at its end by diff bytes written from buf, in chunks
                // of at most buf_size.
                while (tmp.ge(block_size).booleanValue()) {
                    if (Packages.stdio().f_write(afl.fio_h, buf, block_size).lt(0).booleanValue())
                        handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                    tmp.assign(tmp.subtract(block_size));
                }
                if (Packages.stdio().f_write(afl.fio_h, buf, tmp).lt(0).booleanValue())
                    handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
                // Blocks are moved from the end backwards so no block is overwritten before it has
                // been read.
                fl_cur.assign(fl_end.subtract(block_size));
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
                // The remaining head of the tail runs from fl_start to where the last full block
                // began.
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
        // The window starts at byte header_length + (buf_start_rec_no - 1) × rec_length.
        if (Packages.stdio().f_seek(afl.fio_h, afl.header_length.add(afl.buf_start_rec_no.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).multiply(afl.rec_length)), new ru.fentetec.platform.core.runtime.type.Number(0)).lt(0).booleanValue())
            handle_error(err_io_error, raising, null, null, null, null, null, null, null, null, null);
        // Records up to buf_size go in a first write and any in the extension area in a second,
        // together covering all recs_in_buf records.
        if (afl.recs_in_buf.lt(afl.buf_size).booleanValue())
            mid.assign(afl.recs_in_buf);
        else
            mid.assign(afl.buf_size);
        ru.fentetec.platform.core.runtime.type.Number i = new ru.fentetec.platform.core.runtime.type.Number(0);
        while (i.le(mid.subtract(new ru.fentetec.platform.core.runtime.type.Number(1))).booleanValue()) {
            // Records are converted from the database charset to the file charset while being
            // written.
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
        // The disk now matches the window, so the next shift is measured from this count.
        afl.recs_in_buf_orig.assign(afl.recs_in_buf);
        afl.buf_modified.assign(false);
    }


    /**
     * Stores the complete records found in abuf from position abuf_pos into the window, converting
     * them to the database charset, with arec_no as the absolute number of the first one.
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
            // At most the records remaining from arec_no, capped at the window size, are taken;
            // incomplete trailing bytes are ignored.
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
            // In whole-file mode each record goes to key rec_sind + its absolute number - 1, so
            // loaded blocks accumulate.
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


    /**
     * Makes rec hold the current record, reading from disk when it is not in the window; nothing
     * happens before the first or after the last record.
     */
    private void load_buffer(final file_rec afl,
            final ru.fentetec.platform.core.runtime.type.Boolean raising) {
        ru.fentetec.platform.core.runtime.type.Number nbl = new ru.fentetec.platform.core.runtime.type.Number();
        ru.fentetec.platform.core.runtime.type.Number sbl = new ru.fentetec.platform.core.runtime.type.Number();
        ru.fentetec.platform.core.runtime.type.Number pbl = new ru.fentetec.platform.core.runtime.type.Number();
        Raw b = new Raw();
        if (bof_(afl).or(eof_(afl)).booleanValue())
            return;
        if (ru.fentetec.platform.core.runtime.type.Boolean.not(afl.buf_full_file).booleanValue()) {
            // Outside the window the window is written back, then refilled centred on the current
            // record: with a window of 327, record 1000 makes the new window start at 1000 - 163 =
            // 837, and never below 1.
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
            // In whole-file mode only the missing block containing the record is read. With 100
            // records loaded at open and 327 per block, rec_no 500 gives block trunc((501 - 100) /
            // 327) + 1 = 2 and start record 327 + 100 = 427, covering records 427 to 753.
            if (ru.fentetec.platform.core.runtime.type.Boolean.not(frecs.exists(afl.rec_sind.add(afl.rec_no))).booleanValue()) {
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
        // The cached record replaces rec only after a move, so edits not yet stored survive other
        // reads.
        if (afl.rec_dirty_read.booleanValue()) {
            afl.rec.assign(frecs.get(afl.rec_sind.add(afl.rec_no)));
            afl.rec_dirty_read.assign(false);
        }
    }



    /**
     * Public version numbers, set in initialize to 3, 4 and 48; dbcreate and is_version_supported
     * use them.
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
     * Largest read or write chunk in bytes (32767); window sizes are how many records fit in it.
     */
    private final ru.fentetec.platform.core.runtime.type.Number buf_size = new ru.fentetec.platform.core.runtime.type.Number();

    /**
     * Files larger than this many bytes (2 MiB) of records are not cached whole.
     */
    private final ru.fentetec.platform.core.runtime.type.Number full_cache_bound = new ru.fentetec.platform.core.runtime.type.Number();

    /**
     * Mask for the plain version bits (7).
     */
    private final ru.fentetec.platform.core.runtime.type.Number ver_number = new ru.fentetec.platform.core.runtime.type.Number();

    /**
     * Version byte bit marking a memo in dBase IV and later (8).
     */
    private final ru.fentetec.platform.core.runtime.type.Number ver_dbase4_memo_flag = new ru.fentetec.platform.core.runtime.type.Number();

    /**
     * Version byte bits marking an SQL table (112); any of these or the memo bit makes
     * parse_version use its dBase IV branch.
     */
    private final ru.fentetec.platform.core.runtime.type.Number ver_dbase4_sql_table = new ru.fentetec.platform.core.runtime.type.Number();
 /* dbf cache*/
    private final file_memo_tbl ffiles_memo = new file_memo_tbl(); /* dbt cache*/
 /* dbt cache*/
    private final rec_tbl frecs = new rec_tbl(); /* cache for records*/
 /* cache for records*/
    private final cs_tbl fcss = new cs_tbl(); /* cache for charsets*/
 /* cache for charsets*/

    /* inserts the current record into the record buffer at rec_no */
    private void add_(file_rec afl, ru.fentetec.platform.core.runtime.type.Boolean raising) {
        /* record position lies outside the buffer: flush it and start a new one */
        if (afl.rec_no.lt(0).or(afl.recs_in_buf.lt(afl.rec_no)).booleanValue()) {
            // Positions before the window or more than one past its end start a one-record window:
            // the old one is written back and its keys cleared, and recs_in_buf_orig = 0 makes the
            // next flush insert the record into the file.
            this.flush_cache(afl, raising);
            this.frecs.delete(afl.rec_sind, afl.rec_sind.add(afl.recs_in_buf).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
            this.frecs.get(afl.rec_sind, true).assign(afl.rec);
            afl.rec_count.assign(afl.rec_count.add(1));
            afl.recs_in_buf.assign(1);
            afl.recs_in_buf_orig.assign(0);
            afl.buf_start_rec_no.assign(afl.buf_start_rec_no.add(afl.rec_no));
            afl.rec_no.assign(0);
        } else {
            /* if our buffer is full, dump it and make new buffer */
            if (afl.recs_in_buf.eq(afl.buf_size.add(afl.buf_ext_size)).booleanValue()) {
                this.flush_cache(afl, raising);
                afl.recs_in_buf.assign(afl.buf_size);
                afl.recs_in_buf_orig.assign(afl.buf_size.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
                /* if we just add a record into the past, shift only tail */
                if (afl.rec_no.lt(afl.buf_size).booleanValue()) {
                    // Inserting inside the first buf_size records drops the extension part, shifts
                    // the records from rec_no up by one and puts rec at rec_no.
                    this.frecs.delete(afl.rec_sind.add(afl.buf_size).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)), afl.rec_sind.add(afl.buf_size).add(afl.buf_ext_size).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
                    for (ru.fentetec.platform.core.runtime.type.Number i = new ru.fentetec.platform.core.runtime.type.Number(afl.rec_sind.add(afl.buf_size).subtract(new ru.fentetec.platform.core.runtime.type.Number(2))); i.ge(afl.rec_sind.add(afl.rec_no)).booleanValue(); i.dec()) {
                        this.frecs.get(i.add(1), true).assign(this.frecs.get(i)); //-- shift elements
                    }
                    this.frecs.get(afl.rec_sind.add(afl.rec_no), true).assign(afl.rec); //-- put just record here instead
                    afl.rec_count.assign(afl.rec_count.add(1));
                    /* if we are adding new records, we shift both blocks */
                } else {
                    // Inserting further on drops the first buf_ext_size + 1 records, which are
                    // already on disk, moves the rest down by that much and advances the window
                    // start by the same amount.
                    this.frecs.delete(afl.rec_sind, afl.rec_sind.add(afl.buf_ext_size));
                    for (ru.fentetec.platform.core.runtime.type.Number i = new ru.fentetec.platform.core.runtime.type.Number(afl.rec_sind.add(afl.buf_ext_size).add(1)); i.le(afl.rec_sind.add(afl.buf_size).add(afl.buf_ext_size).subtract(new ru.fentetec.platform.core.runtime.type.Number(1))).booleanValue(); i.inc()) {
                        this.frecs.get(i.subtract(afl.buf_ext_size).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)), true).assign(this.frecs.get(i)); //-- shift elements
                        this.frecs.delete(i);
                    }
                    afl.buf_start_rec_no.assign(afl.buf_start_rec_no.add(afl.buf_ext_size).add(1));
                    afl.rec_no.assign(afl.rec_no.subtract(afl.buf_ext_size).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
                    for (ru.fentetec.platform.core.runtime.type.Number i = new ru.fentetec.platform.core.runtime.type.Number(afl.rec_sind.add(afl.recs_in_buf_orig).subtract(new ru.fentetec.platform.core.runtime.type.Number(1))); i.ge(afl.rec_sind.add(afl.rec_no)).booleanValue(); i.dec()) {
                        this.frecs.get(i.add(1), true).assign(this.frecs.get(i)); //-- shift elements
                    }
                    this.frecs.get(afl.rec_sind.add(afl.rec_no), true).assign(afl.rec); //-- put just record here instead
                    afl.rec_count.assign(afl.rec_count.add(1));
                }
                /* if the buffer is not sufficiently full, shift it tails */
            } else {
                // With room left, records from rec_no onward move up one key and rec takes rec_no:
                // with 5 records and rec_no 2, keys 4, 3 and 2 move to 5, 4 and 3.
                for (ru.fentetec.platform.core.runtime.type.Number i = new ru.fentetec.platform.core.runtime.type.Number(afl.rec_sind.add(afl.recs_in_buf).subtract(new ru.fentetec.platform.core.runtime.type.Number(1))); i.ge(afl.rec_sind.add(afl.rec_no)).booleanValue(); i.dec()) {
                    this.frecs.get(i.add(1), true).assign(this.frecs.get(i)); //-- shift elements
                }
                this.frecs.get(afl.rec_sind.add(afl.rec_no), true).assign(afl.rec);
                afl.rec_count.assign(afl.rec_count.add(1));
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
        // Outside the window the old window is written back and a one-record window starts at the
        // target, counted as already on disk, so the flush overwrites the record in place.
        if (afl.rec_no.lt(0).or(afl.recs_in_buf.le(afl.rec_no)).booleanValue()) {
            this.flush_cache(afl, raising);
            this.frecs.delete(afl.rec_sind, afl.rec_sind.add(afl.recs_in_buf).subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
            afl.recs_in_buf.assign(1);
            afl.recs_in_buf_orig.assign(1);
            afl.buf_start_rec_no.assign(afl.buf_start_rec_no.add(afl.rec_no));
            afl.rec_no.assign(0);
        }
        // Overwrites the cached record; the count does not change.
        this.frecs.get(afl.rec_sind.add(afl.rec_no), true).assign(afl.rec);
        afl.buf_modified.assign(true);
        /* buffered record is not valid anymore, but buffer is dirty anyway */
        afl.rec_dirty_read.assign(false);
    }


    /**
     * Central error path: when raising is false the code and arguments go to report_error,
     * otherwise raise_error throws the matching exception.
     */
    private void handle_error(ru.fentetec.platform.core.runtime.type.Number errno, ru.fentetec.platform.core.runtime.type.Boolean raising, Varchar2 arg1, Varchar2 arg2, Varchar2 arg3, Varchar2 arg4, Varchar2 arg5, Varchar2 arg6, Varchar2 arg7, Varchar2 arg8, Varchar2 arg9) {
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
     * Sends the message key for the error code to message().error as an exec_error, with the
     * arguments; an unknown code sends nothing.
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
     * Throws the exception class matching the code; an unknown code returns without throwing.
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
     * A handle is valid only while ffiles holds an entry for it.
     */
    private void check_handle(ru.fentetec.platform.core.runtime.type.Number dbh, ru.fentetec.platform.core.runtime.type.Boolean raising) {
        if (ru.fentetec.platform.core.runtime.type.Boolean.not(this.ffiles.exists(dbh)).booleanValue()) {
            this.handle_error(this.err_invalid_handle, raising, dbh.toVarchar2(), null, null, null, null, null, null, null, null);
        }
    }


    /**
     * Valid only while ffiles_memo holds an entry under the table's handle.
     */
    private void check_memo_handle(ru.fentetec.platform.core.runtime.type.Number dbh, ru.fentetec.platform.core.runtime.type.Boolean raising) {
        if (ru.fentetec.platform.core.runtime.type.Boolean.not(this.ffiles_memo.exists(dbh)).booleanValue()) {
            this.handle_error(this.err_invalid_memo_handle, raising, dbh.toVarchar2(), null, null, null, null, null, null, null, null);
        }
    }


    /**
     * Assigns every constant the rest of the package relies on: versions, error codes, buffer
     * limits, type letters, version bit masks and memo defaults. It then applies the default text
     * settings and fills the charset map, which convert_buf and get_memo_buf need before any file
     * is opened.
     */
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
        this.buf_size.assign(32767);
        this.full_cache_bound.assign(new ru.fentetec.platform.core.runtime.type.Number(1024).multiply(1024).multiply(2));
        this.fld_char.assign("C");
        this.fld_logical.assign("L");
        this.fld_numeric.assign("N");
        this.fld_date.assign("D");
        this.fld_memo.assign("M");
        this.fld_float.assign("F");
        this.fld_double.assign("O");
        this.ver_number.assign(7); /* version dBase III Plus*/
        this.ver_dbase4_memo_flag.assign(8); /* dBase IV flag of memo existence */
        this.ver_dbase4_sql_table.assign(112); /* dBase IV flag of SQL table      */
        this.ver_dbase3_dbt_flag.assign(128); /* dBase III flag of memo existence*/
        this.dbt_block_size.assign(512);
        this.dbt_separator.assign(26);
        this.dbt_head_size.assign(8);
        this.dbt_head_pref.assign(258);
        // Reads the DEF_SLASH and DEF_TEXT settings into slash and the two encodings used by later
        // opens.
        this.set_def_text(null, null, null);
        // Each stdio encoding code is paired with the charset name passed to convert and
        // cast_to_raw.
        this.fcss.get(stdio.DOSTEXT, true).assign("RU8PC866");
        this.fcss.get(stdio.UNXTEXT, true).assign("CL8ISO8859P5");
        this.fcss.get(stdio.WINTEXT, true).assign("CL8MSWIN1251");
        this.fcss.get(stdio.KOITEXT, true).assign("CL8KOI8R");
    }

}
