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

@PackageImplementation
public class dbf extends Package {

  private static final long serialVersionUID = 1L;

  @PackageImplType(name="dbf_file_info_t", base="pls_integer")
  public final Number dbf_file_info_t = new Number();

  public static class invalid_path extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public invalid_path() {
      super("core.dbf.invalid_path");
    }
  }

  private final Number err_invalid_path = new Number();

  public static class invalid_operation extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public invalid_operation() {
      super("core.dbf.invalid_operation");
    }
  }

  private final Number err_invalid_operation = new Number();

  public static class io_error extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public io_error() {
      super("core.dbf.io_error");
    }
  }

  private final Number err_io_error = new Number();

  public static class bad_format extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public bad_format() {
      super("core.dbf.bad_format");
    }
  }

  private final Number err_bad_format = new Number();

  public static class bad_struct extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public bad_struct() {
      super("core.dbf.bad_struct");
    }
  }

  private final Number err_bad_struct = new Number();

  public static class too_many_fields extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public too_many_fields() {
      super("core.dbf.too_many_fields");
    }
  }

  private final Number err_too_many_fields = new Number();

  public static class no_such_field extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public no_such_field() {
      super("core.dbf.no_such_field");
    }
  }

  private final Number err_no_such_field = new Number();

  @PackageImplVariable(name="bad_field_value", base="exception")
  public static class bad_field_value extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public bad_field_value() {
      super("core.dbf.bad_field_value");
    }
  }

  private final Number err_bad_field_value = new Number();

  public static class invalid_handle extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public invalid_handle() {
      super("core.dbf.invalid_handle");
    }
  }

  private final Number err_invalid_handle = new Number();

  public static class invalid_memo_handle extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    public invalid_memo_handle() {
      super("core.dbf.invalid_memo_handle");
    }
  }

  private final Number err_invalid_memo_handle = new Number();

  /**
   * dbase5 is declared with a default of 3 for the package's public interface. The other version
   * constants carry no declared default here.
   */
  @PackageImplVariable(name="dbase5", base="pls_integer", def="3")
  public final Number dbase5 = new Number();

  public final Number dbase7 = new Number();

  public final Number visual_foxpro = new Number();

  private final Number buf_size = new Number();

  private final Number full_cache_bound = new Number();

  private final Varchar2 fld_char = new Varchar2();

  private final Varchar2 fld_logical = new Varchar2();

  private final Varchar2 fld_numeric = new Varchar2();

  private final Varchar2 fld_date = new Varchar2();

  private final Varchar2 fld_memo = new Varchar2();

  private final Varchar2 fld_float = new Varchar2();

  private final Varchar2 fld_double = new Varchar2();

  private final Number ver_number = new Number();

  private final Number ver_dbase4_memo_flag = new Number();

  private final Number ver_dbase4_sql_table = new Number();

  private final Number ver_dbase3_dbt_flag = new Number();

  /**
   * Holds the state of one open table file. This covers the open modes, encodings, header values,
   * the record buffer window and the flags for the current record.
   */
  private static class file_rec implements Clonable<file_rec> {
    public final Varchar2 file_name = new Varchar2();
    public final Boolean mode_read = new Boolean();
    public final Boolean mode_write = new Boolean();
    public final Boolean mode_append = new Boolean();
    public final Number fio_h = new Number();
    public final Number file_encoding = new Number();
    public final Number db_encoding = new Number();
    public final Number version = new Number();
    public final Number dbf_version = new Number();
    public final Boolean memo_flag = new Boolean();
    public final Boolean dbt_flag = new Boolean();
    public final Number rec_count = new Number();
    public final Number header_length = new Number();
    public final Number rec_length = new Number();
    public final Number lang_id = new Number();
    public final Varchar2 lang_name = new Varchar2();
    public final Number fields_offset = new Number();
    public final Number field_length = new Number();
    public final Number field_count = new Number();
    public final Number field_sind = new Number();
    public final Number rec_sind = new Number();
    public final Boolean buf_full_file = new Boolean();
        // для read_mode - признак того, что весь файл может лежать в памяти
    public final Number buf_size = new Number();
    public final Number buf_ext_size = new Number();
    public final Number rec_per_block = new Number();
    public final Number buf_start_rec_no = new Number();
    public final Number recs_in_buf_orig = new Number();
    public final Number recs_in_buf = new Number();
    public final Number rec_no = new Number();
    public final Boolean buf_modified = new Boolean();
    public final Raw rec = new Raw();
    public final Boolean rec_dirty_read = new Boolean();
    public final Boolean rec_appended = new Boolean();
    public final Boolean rec_dirty_append = new Boolean();

    public file_rec() {
    }

    /**
     * Copies every field value by value through assign, so copy() gives a record that does not
     * share its Number, Varchar2 or Raw objects with the source.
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
   * Describes one table field: its name, type letter, length, scale and byte offset inside a
   * record.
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

  private final Number dbt_block_size = new Number();

  private final Number dbt_separator = new Number();

  private final Number dbt_head_size = new Number();

  private final Number dbt_head_pref = new Number();

  /**
   * Holds the state of one open memo file: its handle, its format values and the position of the
   * next free block.
   */
  private static class file_memo_rec implements Clonable<file_memo_rec> {
    public final Varchar2 file_name = new Varchar2();
    public final Number fio_h = new Number();
    /**
     * The defaults are read from the package instance when a record is created. The dbase5,
     * dbt_block_size, dbt_head_size, dbt_head_pref and dbt_separator values must therefore be set
     * before the first memo record is made.
     */
    public final Number version = new Number(Packages.dbf().dbase5);
    public final Number block_size = new Number(Packages.dbf().dbt_block_size);
    public final Number head_size = new Number(Packages.dbf().dbt_head_size);
    public final Number head_pref = new Number(Packages.dbf().dbt_head_pref);
    /**
     * A new memo file starts writing at block 1. Its byte offset is one block size, which leaves
     * block 0 for the header.
     */
    public final Number next_block = new Number(1);
    public final Number offset = new Number(Packages.dbf().dbt_block_size);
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
   * The table types below are keyed by Number. Each createValue supplies a new empty element
   * whenever the table needs one, so entries never share objects.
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

  private static class field_tbl extends IndexByTable<Number, field_rec> {
    private static final long serialVersionUID = 1L;

    public field_tbl() {
      super(new TableTraits<Number, field_rec>(Null.toNumber(), field_rec.class));
    }

    @Override
    protected field_rec createValue() {
      return new field_rec();
    }

    public field_tbl copy() {
      field_tbl c = new field_tbl();
      c.assign(this);
      return c;
    }
  }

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
   * Package-wide state that all open handles use. Files, memo files, field lists, buffered records
   * and code-page strings are kept in separate keyed tables.
   */
  private final file_tbl ffiles = new file_tbl();
  private final file_memo_tbl ffiles_memo = new file_memo_tbl();
  private final field_tbl ffields = new field_tbl();
  private final rec_tbl frecs = new rec_tbl();
  private final cs_tbl fcss = new cs_tbl();

  // Настройки:
  private final Varchar2 slash = new Varchar2(); // разделитель
  private final Number file_encoding = new Number(); // кодировка текстовых файлов
  private final Number db_encoding = new Number();     // кодировка строк в БД

  // Внутренняя процедура заполнения параметров формата БД:
  private void fill_format_specifics(file_rec afl) {
    // Sets where the field descriptors start and how long each one is, based on the header
    // version. It must run after dbf_version and file_encoding are set on afl.
    if (afl.dbf_version.eq(dbase7).booleanValue()) {
      // это dBase 7
      afl.fields_offset.assign(69);
      afl.field_length.assign(48);
      afl.lang_id.assign(0);
      // lang_name is only assigned for DOS or WIN file encodings. For other encodings it keeps
      // whatever value afl already held.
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
    // The three parameters may arrive as Java null from the overloads below. They are replaced
    // with SQL-style null values so that substr and the comparisons that follow can be called on
    // them without a null check each time.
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
    if (v_txt.isNull_booleanValue()) {
      v_txt.assign(Packages.stdio().setting("DEF_SLASH")
          .substr(1, 1));
    }
    // Only a backslash selects the Windows separator. Anything else, including a null setting,
    // leaves "/" as the separator.
    if (v_txt.eq("\\").booleanValue()) {
      slash.assign("\\");
    } else {
      slash.assign("/");
    }
    // Установка кодировки файла text
    v_txt.assign(p_file_text.substr(1, 1));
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
    Varchar2 def_txt = Packages.stdio().setting("DEF_TEXT")
        .substr(1, 1);
    if (v_txt.isNull_booleanValue()) {
      v_txt.assign(def_txt);
    }
    // The letter is upper-cased so that "w" and "W" give the same result. An unrecognised letter,
    // or a null one when DEF_TEXT is also empty, selects UNXTEXT.
    v_txt.assign(v_txt.upper());
    if (v_txt.eq("W").booleanValue()) {
      db_encoding.assign(stdio.WINTEXT);
    } else if (v_txt.eq("D").booleanValue()) {
      db_encoding.assign(stdio.DOSTEXT);
    } else if (v_txt.eq("K").booleanValue()) {
      db_encoding.assign(stdio.KOITEXT);
    } else {
      db_encoding.assign(stdio.UNXTEXT);
    }
    // Установка кодировки string в file
    Packages.stdio().set_def_text(v_txt, slash, null, null);
  }

  /*
   * Перегрузка процедуры
   */
  public void set_def_text(Varchar2 p_db_text, Varchar2 p_file_text) {
    set_def_text(p_db_text, p_file_text, null);
  }

  public void set_def_text(Varchar2 p_db_text) {
    set_def_text(p_db_text, null, null);
  }

  public void set_def_text() {
    set_def_text(null, null, null);
  }

}
