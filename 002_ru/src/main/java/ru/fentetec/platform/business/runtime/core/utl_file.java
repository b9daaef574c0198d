/*
 * Exposes file operations as static calls that forward to the stdio package from Packages.stdio().
 * Shorter overloads chain to a longer one. For f_open, f_write, file_list, delete_file, finfo and
 * move_file, the longest overload also replaces Java-null arguments with defaults before
 * delegating. fopen returns a file_type handle whose ID comes from stdio, and fclose takes that
 * handle back. Both rethrow stdio's exceptions as this class's own types, each carrying a
 * runtime.utl_file message key. p_chk defaults to FALSE everywhere except mkdir, where the shorter
 * overloads default it to TRUE.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class utl_file extends ru.fentetec.platform.core.runtime.type.Package {

  private static final long serialVersionUID = 1L;

  public static Varchar2 error_message(Number error_number_i) {
    return Packages.stdio().error_message(error_number_i);
  }

  /**
   * A null p_chk becomes FALSE and a null name_text becomes a SQL-null Number. Explicit Java nulls
   * therefore behave like calling the shorter overloads.
   */
  public static Number f_open(Varchar2 filename, Varchar2 open_mode, Boolean p_chk, Number name_text) {
    if (p_chk == null) {
      p_chk = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }
    if (name_text == null) {
      name_text = Null.toNumber();
    }
    return Packages.stdio().f_open(filename, open_mode, p_chk, name_text);
  }

  public static Number f_open(Varchar2 filename, Varchar2 open_mode, Boolean p_chk) {
    return f_open(filename, open_mode, p_chk, null);
  }

  public static Number f_open(Varchar2 filename, Varchar2 open_mode) {
    return f_open(filename, open_mode, null, null);
  }

  public static Number f_close(Number file) {
    return Packages.stdio().f_close(file);
  }

  public static Number f_read(Number file, Raw bf_o, Number sz_i) {
    return Packages.stdio().f_read(file, bf_o, sz_i);
  }

  /**
   * A Java-null sz_i becomes the Number 0, and the two-argument overload relies on this to supply
   * its size.
   */
  public static Number f_write(Number file, Raw bf_i, Number sz_i) {
    if (sz_i == null) {
      sz_i = new Number(0);
    }
    return Packages.stdio().f_write(file, bf_i, sz_i);
  }

  public static Number f_write(Number file, Raw bf_i) {
    return f_write(file, bf_i, null);
  }

  /**
   * Defaults are dir_flag 0, p_sort the three-valued NULL (not FALSE), p_chk FALSE and name_text a
   * SQL-null Number. Each shorter overload passes Java null for what it omits, so these checks are
   * what supply its defaults.
   */
  public static Varchar2 file_list(Varchar2 location, Number dir_flag, Boolean p_sort, Boolean p_chk, Number name_text) {
    if (dir_flag == null) {
      dir_flag = new Number(0);
    }
    if (p_sort == null) {
      p_sort = ru.fentetec.platform.core.runtime.type.Boolean.NULL;
    }
    if (p_chk == null) {
      p_chk = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }
    if (name_text == null) {
      name_text = Null.toNumber();
    }
    return Packages.stdio().file_list(location, dir_flag, p_sort, p_chk, name_text);
  }

  public static Varchar2 file_list(Varchar2 location, Number dir_flag, Boolean p_sort, Boolean p_chk) {
    return file_list(location, dir_flag, p_sort, p_chk, null);
  }

  public static Varchar2 file_list(Varchar2 location, Number dir_flag, Boolean p_sort) {
    return file_list(location, dir_flag, p_sort, null, null);
  }

  public static Varchar2 file_list(Varchar2 location, Number dir_flag) {
    return file_list(location, dir_flag, null, null, null);
  }

  public static Varchar2 file_list(Varchar2 location) {
    return file_list(location, null, null, null, null);
  }



  public static void delete_file(Varchar2 file_name, Boolean p_chk, Number name_text) {
    if (p_chk == null) {
      p_chk = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }
    if (name_text == null) {
      name_text = Null.toNumber();
    }
    Packages.stdio().delete_file(file_name, p_chk, name_text);
  }

  public static void delete_file(Varchar2 file_name, Boolean p_chk) {
    delete_file(file_name, p_chk, null);
  }

  public static void delete_file(Varchar2 file_name) {
    delete_file(file_name, null, null);
  }

  /**
   * Supplies p_chk as FALSE and goes through the seven-argument overload, which supplies name_text
   * as a SQL-null Number.
   */
  public static Number finfo(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, Number fsize) {
    return finfo(name, attrs, uowner, gowner, mdate, fsize, Boolean.FALSE);
  }

  public static Number finfo(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, Number fsize, Boolean p_chk) {
    return finfo(name, attrs, uowner, gowner, mdate, fsize, p_chk, Null.toNumber());
  }

  /**
   * The shorter overloads already pass the same defaults, so these checks only matter for explicit
   * Java nulls from callers.
   */
  public static Number finfo(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, Number fsize,
      Boolean p_chk, Number name_text) {
    if (p_chk == null) {
      p_chk = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }
    if (name_text == null) {
      name_text = Null.toNumber();
    }
    return Packages.stdio().finfo(name, attrs, uowner, gowner, mdate, fsize, p_chk, name_text);
  }

  /**
   * Handle returned by fopen and passed to fclose. ID holds the value stdio.open returned and is
   * handed unchanged to stdio.close.
   */
  public static final class file_type {
    public Number ID = new Number();

    public file_type() {
      this.ID = new Number();
    }

    /**
     * A null source resets ID to a fresh Number. Otherwise ID.assign is called on the existing
     * object, so the field keeps pointing at the same Number instead of sharing ft's.
     */
    public void assign(file_type ft) {
      if (ft == null) {
        this.ID.assign(new Number());
      } else {
        this.ID.assign(ft.ID);
      }
    }
  }

  public static file_type fopen(Varchar2 location, Varchar2 filename, Varchar2 open_mode, Number max_linesize)
      throws invalid_path, invalid_mode, invalid_operation, invalid_maxlinesize {
    file_type f = new file_type();
    // Accepts 1 through 32767. For example, 0 makes lt(1) true and 32768 makes gt(32767) true, and
    // both throw before stdio is called.
    if (max_linesize.lt(1).or(max_linesize.gt(32767)).booleanValue()) {
      throw new invalid_maxlinesize();
    }
    try {
      // The check flag is always TRUE here. Each stdio exception maps to the same-named utl_file
      // exception, and the stdio exception is not kept as a cause.
      f.ID = Packages.stdio().open(location, filename, open_mode, Boolean.TRUE, max_linesize);
    } catch (stdio.invalid_path e) {
      throw new invalid_path();
    } catch (stdio.invalid_mode e) {
      throw new invalid_mode();
    } catch (stdio.invalid_operation e) {
      throw new invalid_operation();
    }
    return f;
  }

  public static void fclose(file_type file) throws invalid_filehandle, write_error {
    try {
      // stdio's invalid handle and write errors surface as this class's invalid_filehandle and
      // write_error.
      Packages.stdio().close(file.ID);
    } catch (stdio.invalid_filehandle e) {
      throw new invalid_filehandle();
    } catch (stdio.write_error e) {
      throw new write_error();
    }
  }

  /**
   * The constructor passes only a message key, so the rejected path itself is not recorded in the
   * exception.
   */
  public static final class invalid_path extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;

    public invalid_path() {
      super("runtime.utl_file.invalid_path");
    }
  }

  public static final class invalid_mode extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;

    public invalid_mode() {
      super("runtime.utl_file.invalid_mode");
    }
  }

  public static final class invalid_operation extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;

    public invalid_operation() {
      super("runtime.utl_file.invalid_operation");
    }
  }

  /**
   * Thrown by fopen before stdio is called, when max_linesize lies outside 1 to 32767.
   */
  public static final class invalid_maxlinesize extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;

    public invalid_maxlinesize() {
      super("runtime.utl_file.invalid_maxlinesize");
    }
  }

  public static final class invalid_filehandle extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;

    public invalid_filehandle() {
      super("runtime.utl_file.invalid_filehandle");
    }
  }

  public static final class write_error extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;

    public write_error() {
      super("runtime.utl_file.write_error");
    }
  }

  public static final class read_error extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;

    public read_error() {
      super("runtime.utl_file.read_error");
    }
  }

  public static final class internal_error extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;

    public internal_error() {
      super("runtime.utl_file.internal_error");
    }
  }

  @Override
  public void initialize() {
  }

  public static void move_file(Varchar2 old_name, Varchar2 new_name, Boolean p_chk) {
    move_file(old_name, new_name, p_chk, Null.toNumber());
  }

  public static void move_file(Varchar2 old_name, Varchar2 new_name) {
    move_file(old_name, new_name, Boolean.FALSE);
  }

  /**
   * The public overloads pass FALSE and a SQL-null Number. These checks therefore matter only when
   * a caller passes a Java-null p_chk to the three-argument overload.
   */
  private static void move_file(Varchar2 old_name, Varchar2 new_name, Boolean p_chk, Number name_text) {
    if (p_chk == null) {
      p_chk = Boolean.FALSE;
    }
    if (name_text == null) {
      name_text = Null.toNumber();
    }
    Packages.stdio().move_file(old_name, new_name, p_chk, name_text);
  }

  /**
   * Unlike most longest overloads, nulls pass straight to stdio, and the third stdio argument is
   * always a SQL-null Varchar2. The shorter overloads default p_chk to FALSE, p_write to TRUE and
   * name_text to SQL null.
   */
  public static Number f_copy(Varchar2 oldname, Varchar2 newname, Boolean p_chk, Boolean p_write, Number name_text) {
    return Packages.stdio().f_copy(oldname, newname, Null.toVarchar2(), p_chk, p_write, name_text);
  }

  public static Number f_copy(Varchar2 oldname, Varchar2 newname, Boolean p_chk, Boolean p_write) {
    return f_copy(oldname, newname, p_chk, p_write, Null.toNumber());
  }

  public static Number f_copy(Varchar2 oldname, Varchar2 newname, Boolean p_chk) {
    return f_copy(oldname, newname, p_chk, Boolean.TRUE);
  }

  public static Number f_copy(Varchar2 oldname, Varchar2 newname) {
    return f_copy(oldname, newname, Boolean.FALSE);
  }

  /**
   * Nulls also pass through unchanged here. The shorter overloads default p_chk to TRUE, the
   * opposite of the other operations, and name_text to SQL null; mode_i has no default.
   */
  public static Number mkdir(Varchar2 name_i, Number mode_i, Boolean p_chk, Number name_text) {
    return Packages.stdio().mkdir(name_i, mode_i, p_chk, name_text);
  }

  public static Number mkdir(Varchar2 name_i, Number mode_i, Boolean p_chk) {
    return mkdir(name_i, mode_i, p_chk, Null.toNumber());
  }

  public static Number mkdir(Varchar2 name_i, Number mode_i) {
    return mkdir(name_i, mode_i, Boolean.TRUE);
  }
}
