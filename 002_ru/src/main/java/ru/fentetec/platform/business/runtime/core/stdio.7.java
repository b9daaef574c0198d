package ru.fentetec.platform.business.runtime.core;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.exception.AccessDeniedException;
import ru.fentetec.platform.business.runtime.fio.FileManager;
import ru.fentetec.platform.business.runtime.fio.FileNotFoundException;
import ru.fentetec.platform.business.runtime.fio.IOException;
import ru.fentetec.platform.business.runtime.fio.InvalidFileHandleException;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.UtlRaw;

@PackageImplementation
public final class stdio extends ru.fentetec.platform.core.packages.stdio {

    private FileManager fio;

    /**
     * Per-handle state for an open file or directory; the same shape is used in both ffio and
     * fdir.
     */
    private class FileInfoT {
        private String name;
        private long lsize;
        private int handle;
        private String dirName;
        private String[] arr;
        private int len;
        private int idx;
        private int flag;
        private String mask;
    }

    // открытые файлы по дескриптору
    private Map<Integer, FileInfoT> ffio = new HashMap<Integer, FileInfoT>();
    // открытые каталоги по дескриптору
    private Map<Integer, FileInfoT> fdir = new HashMap<Integer, FileInfoT>();
    /**
     * Zero means not yet initialised, a positive value means ready, and a negative value means
     * initialisation did not succeed.
     */
    private Integer fio_pid = 0;
    private java.lang.Boolean fio_mkdir;
    private int def_text; // кодировка по умолчанию
    /**
     * Encoding numbers are matched against this text by substring search, so its format decides
     * which encodings get "\r\n".
     */
    private String def_cr_add;  // кодировки, в которых принудительно добавляется '\r' перед '\n' при записи строки в файл

    @PackageImplFunction(name = "write_str", resbase = "pls_integer")
    public Number write_str(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") Number file, @PackageImplFunctionParam(name = "str", dir = "in", base = "varchar2") Varchar2 str, @PackageImplFunctionParam(name = "in_text", dir = "in", base = "pls_integer", def = "null") Number in_text, @PackageImplFunctionParam(name = "out_text", dir = "in", base = "pls_integer", def = "null") Number out_text, @PackageImplFunctionParam(name = "p_nl", dir = "in", base = "boolean", def = "true") Boolean p_nl) {
        // A non-positive fio_pid means the file layer is not ready; unlike f_copy and f_info, this
        // method does not call fio_init itself.
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "WRITE_STR", fio_pid.toString());
        }
        // The handle must be one registered in ffio; directory handles in fdir are rejected here.
        if (file == null || file.isNull_booleanValue() || !ffio.containsKey(file.getIntValue())) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        Number v_in = standard.nvl(in_text, new Number(def_text));
        Number v_out = standard.nvl(out_text, new Number(def_text));
        Varchar2 l = Null.toVarchar2();
        if (p_nl == null) {
            p_nl = Boolean.TRUE;
        }
        if (p_nl.booleanValue()) {
            // When the string already ends in '\r', no second CR is added, so an input ending in
            // "\r" gets only "\n" appended and the line ends in "\r\n" exactly once.
            Number i = str.length();
            // для кодировок из списка проверяем, не нужно ли добавить CR к \n.
            if (standard.instr(new Varchar2(def_cr_add), new Varchar2(v_out)).gt(0).booleanValue() && (i.isNull_booleanValue() || !standard.substr(str, i, new Number(1)).eq("\r").booleanValue())) {
                if (v_in.eq(v_out).booleanValue()) {
                    l.assign(str.concat("\r\n"));
                } else {
                    // Translation maps each character of the input table to the same position in
                    // the output table, so both tables from _get_str must line up character for
                    // character.
                    l.assign(standard.translate(str, _get_str(v_in), _get_str(v_out)).concat("\r\n"));
                }
            } else if (v_in.eq(v_out).booleanValue()) {
                l.assign(str.concat("\n"));
            } else {
                l.assign(standard.translate(str, _get_str(v_in), _get_str(v_out)).concat("\n"));
            }
        } else if (v_in.eq(v_out).booleanValue()) {
            l.assign(str);
        } else {
            l.assign(standard.translate(str, _get_str(v_in), _get_str(v_out)));
        }
        // A null result means nothing is written and 0 is returned rather than calling write_str_b
        // with no data.
        if (l.isNull_booleanValue()) {
            return new Number(0);
        } else {
            return write_str_b(file, UtlRaw.cast_to_raw(l).getValue());
        }
    }

    /**
     * Raw variant: only the default encoding on both sides and p_nl false are supported; any other
     * combination throws.
     */
    public Number write_str(Number file, Raw str, Number in_text, Number out_text, Boolean p_nl) {
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "WRITE_STR", fio_pid.toString());
        }
        if (file == null || file.isNull_booleanValue() || !ffio.containsKey(file.getIntValue())) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        if (p_nl == null) {
            p_nl = Boolean.TRUE;
        }
        int v_in = in_text != null && !in_text.isNull_booleanValue() ? in_text.getIntValue() : def_text;
        int v_out = out_text != null && !out_text.isNull_booleanValue() ? out_text.getIntValue() : def_text;
        // Byte data cannot be recoded here, so any encoding other than def_text on either side
        // throws.
        if (v_in != def_text || v_out != def_text) {
            throw new RuntimeException("\u041c\u0435\u0442\u043e\u0434 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d.");
        }
        byte[] b = str.getValue();
        if (p_nl.booleanValue()) {
            throw new RuntimeException("\u041c\u0435\u0442\u043e\u0434 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d.");
        } else {
            if (b == null) {
                return new Number(0);
            } else {
                return write_str_b(file, b);
            }
        }
    }

    /**
     * Returns the byte count on success, -9 for an invalid handle and -1005 for any other I/O
     * error; callers tell success from failure by sign.
     */
    private Number write_str_b(Number file, byte[] buf) {
        /* file      - файловый дескриптор
           buf       - записываемые данные
           возвращает: `>=0` - количество записанных байт, `<0` - код ошибки
        */
        try {
            fio.write(file.getIntValue(), buf, buf.length);
        } catch (InvalidFileHandleException e) {
            return new Number(-9);
        } catch (IOException e) {
            return new Number(-1005);
        }
        // The full buffer length is reported, since fio.write is asked to write all of it.
        return new Number(buf.length);
    }

    public Number write_str(Number file, Varchar2 str, Number in_text, Number out_text) {
        return write_str(file, str, in_text, out_text, Boolean.TRUE);
    }

    public Number write_str(Number file, Varchar2 str, Number in_text) {
        return write_str(file, str, in_text, null, Boolean.TRUE);
    }

    public Number write_str(Number file, Varchar2 str) {
        return write_str(file, str, null, null, Boolean.TRUE);
    }

    /**
     * p_files true or null searches open files, false or null searches open directories; with
     * null, files win when a handle is in both maps.
     */
    public Varchar2 get_file_name(Number file, Boolean p_files) {
        FileInfoT fi;

        // No lookup is done before the file layer is initialised, so the name is null rather than
        // an error.
        if (file == null || file.isNull_booleanValue() || fio_pid.intValue() <= 0) {
            return Null.toVarchar2();
        }
        if ((p_files == null || p_files.isNull_booleanValue() || p_files.booleanValue())) {
            if (ffio.containsKey(file.getIntValue())) {
                fi = ffio.get(file.getIntValue());
                return new Varchar2(fi.name);
            }
        }
        if ((p_files == null || p_files.isNull_booleanValue() || !p_files.booleanValue())) {
            if (fdir.containsKey(file.getIntValue())) {
                fi = fdir.get(file.getIntValue());
                return new Varchar2(fi.name);
            }
        }
        return Null.toVarchar2();
    }

    public Varchar2 get_file_name(Number file) {
        return get_file_name(file, Boolean.TRUE);
    }

    @PackageImplFunction(name = "f_copy", resbase = "number")
    public Number f_copy(@PackageImplFunctionParam(name = "oldname", dir = "in", base = "varchar2") Varchar2 oldname, @PackageImplFunctionParam(name = "newname", dir = "in", base = "varchar2") Varchar2 newname, @PackageImplFunctionParam(name = "p_chk", dir = "in", base = "boolean", def = "false") Boolean p_chk, @PackageImplFunctionParam(name = "p_write", dir = "in", base = "boolean", def = "true") Boolean p_write, @PackageImplFunctionParam(name = "name_text", dir = "in", base = "pls_integer", def = "null") Number name_text) {
        // The name-only overload passes a throwaway null fsize, so the copied size is discarded.
        return f_copy(oldname, newname, Null.toVarchar2(), p_chk, p_write, name_text);
    }

    public Number f_copy(Varchar2 oldname, Varchar2 newname, Boolean p_chk, Boolean p_write) {
        return f_copy(oldname, newname, p_chk, p_write, Null.toNumber());
    }

    public Number f_copy(Varchar2 oldname, Varchar2 newname, Boolean p_chk) {
        return f_copy(oldname, newname, p_chk, Boolean.TRUE, Null.toNumber());
    }

    public Number f_copy(Varchar2 oldname, Varchar2 newname) {
        return f_copy(oldname, newname, Boolean.FALSE, Boolean.TRUE, Null.toNumber());
    }

    @Deprecated
    public static Number f_copyn(Varchar2 oldname, Varchar2 newname, Boolean p_chk, Boolean p_write, Number name_text) {
        throw new RuntimeException("\u041c\u0435\u0442\u043e\u0434 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d.");
    }

    public static Number f_copyn(Varchar2 oldname, Varchar2 newname, Boolean p_chk, Boolean p_write) {
        return f_copyn(oldname, newname, p_chk, p_write, Null.toNumber());
    }

    public static Number f_copyn(Varchar2 oldname, Varchar2 newname, Boolean p_chk) {
        return f_copyn(oldname, newname, p_chk, Boolean.TRUE, Null.toNumber());
    }

    public static Number f_copyn(Varchar2 oldname, Varchar2 newname) {
        return f_copyn(oldname, newname, Boolean.FALSE, Boolean.TRUE, Null.toNumber());
    }

    @PackageImplFunction(name = "f_copy", resbase = "number")
    public Number f_copy(@PackageImplFunctionParam(name = "oldname", dir = "in", base = "varchar2") Varchar2 oldname, @PackageImplFunctionParam(name = "newname", dir = "in", base = "varchar2") Varchar2 newname, @PackageImplFunctionParam(name = "fsize", dir = "inout", base = "varchar2") Varchar2 fsize, @PackageImplFunctionParam(name = "p_chk", dir = "in", base = "boolean", def = "false") Boolean p_chk, @PackageImplFunctionParam(name = "p_write", dir = "in", base = "boolean", def = "true") Boolean p_write, @PackageImplFunctionParam(name = "name_text", dir = "in", base = "pls_integer", def = "null") Number name_text) {
        if (p_chk == null) {
            p_chk = Boolean.FALSE;
        }
        if (p_write == null) {
            p_write = Boolean.TRUE;
        }
        if (name_text == null) {
            name_text = Null.toNumber();
        }
        // Lazy initialisation: the first f_copy or f_info call sets the file layer up, and a still
        // non-positive fio_pid afterwards is reported as an internal error.
        if (fio_pid.equals(0)) {
            fio_init();
        }
        if (fio_pid.intValue() > 0) {
            Integer i = 0;
            long size = 0;
            String o = oldname.getValue();
            String n = newname.getValue();
            // When fio_mkdir is set the copy goes straight to fio.copy; otherwise f_info is
            // checked first so that directories and missing sources are refused before copying.
            if (fio_mkdir) {
                try {
                    size = fio.copy(correct_path(o), correct_path(n), p_write.booleanValue(), p_chk.booleanValue());
                } catch (AccessDeniedException e) {
                    // Error codes: -6512 access denied or source is a directory, -1012 I/O error,
                    // -2 source not found; 0 means success.
                    i = -6512;
                } catch (IOException e) {
                    i = -1012;
                } catch (FileNotFoundException e) {
                    i = -2;
                }
            } else {
                Varchar2 attrs = Null.toVarchar2();
                Varchar2 uowner = Null.toVarchar2();
                Varchar2 gowner = Null.toVarchar2();
                Varchar2 mdate = Null.toVarchar2();
                // The caller's fsize is replaced by a new object here, so on this branch the size
                // is written to a local value and never reaches the caller.
                fsize = Null.toVarchar2();
                Number inf = f_info(new Varchar2(o), attrs, uowner, gowner, mdate, fsize, p_chk, new Number(def_text));
                // A nonzero code from f_info, such as -2 for a missing file, is returned unchanged
                // and no copy is attempted.
                i = inf.isNull_booleanValue() ? null : inf.getIntValue();
                if (i != null && i.equals(0)) {
                    // The first character of attrs is 'd' for a directory, as built by f_info.
                    if (attrs.substr(1, 1).eq("d").booleanValue()) {
                        i = -6512;
                    } else {
                        try {
                            size = fio.copy(correct_path(o), correct_path(n), p_write.booleanValue(), p_chk.booleanValue());
                        } catch (AccessDeniedException e) {
                            i = -6512;
                        } catch (IOException e) {
                            i = -1012;
                        } catch (FileNotFoundException e) {
                            i = -2;
                        }
                    }
                }
            }
            // fsize gets "0" whenever the copy failed or was skipped, because size keeps its
            // initial value.
            fsize.assign(String.valueOf(size));
            return new Number(i.intValue());
        }
        Packages.message().error("EXEC", "INTERNAL_ERROR", "FCOPY", fio_pid.toString());
        return Null.toNumber();
    }

    public Number f_copy(Varchar2 oldname, Varchar2 newname, Varchar2 fsize, Boolean p_chk, Boolean p_write) {
        return f_copy(oldname, newname, fsize, p_chk, p_write, Null.toNumber());
    }

    public Number f_copy(Varchar2 oldname, Varchar2 newname, Varchar2 fsize, Boolean p_chk) {
        return f_copy(oldname, newname, fsize, p_chk, Boolean.TRUE, Null.toNumber());
    }

    public Number f_copy(Varchar2 oldname, Varchar2 newname, Varchar2 fsize) {
        return f_copy(oldname, newname, fsize, Boolean.FALSE, Boolean.TRUE, Null.toNumber());
    }

    /**
     * Numeric-size variant: the size is read into text first and converted on assign; on
     * conversion failure fsize becomes -1, and on a nonzero result it becomes null.
     */
    public Number f_info(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, Number fsize, Boolean p_chk, Number name_text) {
        Number i;
        Varchar2 s = Null.toVarchar2();
        i = f_info(name, attrs, uowner, gowner, mdate, s, p_chk, name_text);
        if (i.eq(0).booleanValue()) try {
            fsize.assign(s);
        } catch (Exception e) {
            fsize.assign(-1);
        } else {
            fsize.assign(Null.toNumber());
        }
        return i;
    }

    public Number f_info(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, Number fsize, Boolean p_chk) {
        return f_info(name, attrs, uowner, gowner, mdate, fsize, p_chk, Null.toNumber());
    }

    public Number f_info(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, Number fsize) {
        return f_info(name, attrs, uowner, gowner, mdate, fsize, Boolean.FALSE, Null.toNumber());
    }

    /**
     * Fills attrs, mdate and fsize and returns 0, or returns -2 if the file does not exist, -1010
     * if no File was obtained, -6512 on access denial, -1002 on I/O error; uowner and gowner are
     * never set.
     */
    @PackageImplFunction(name = "f_info", resbase = "varchar2")
    public Number f_info(@PackageImplFunctionParam(name = "name", dir = "in", base = "varchar2") Varchar2 name, @PackageImplFunctionParam(name = "attrs", dir = "inout", base = "varchar2") Varchar2 attrs, @PackageImplFunctionParam(name = "uowner", dir = "inout", base = "varchar2") Varchar2 uowner, @PackageImplFunctionParam(name = "gowner", dir = "inout", base = "varchar2") Varchar2 gowner, @PackageImplFunctionParam(name = "mdate", dir = "inout", base = "varchar2") Varchar2 mdate, @PackageImplFunctionParam(name = "fsize", dir = "inout", base = "pls_integer") Varchar2 fsize, @PackageImplFunctionParam(name = "p_chk", dir = "in", base = "boolean", def = "false") Boolean p_chk, @PackageImplFunctionParam(name = "name_text", dir = "in", base = "pls_integer", def = "null") Number name_text) {
        if (p_chk == null) {
            p_chk = Boolean.FALSE;
        }
        if (name_text == null) {
            name_text = Null.toNumber();
        }
        if (fio_pid.equals(0)) {
            fio_init();
        }
        if (fio_pid.intValue() > 0) {
            int i = 0;
            String n = name.getValue();
            try {
                File f = fio.getFile(correct_path(n), p_chk.booleanValue());
                if (f != null) {
                    if (f.exists()) {
                        // attrs follows a ten-character listing layout; only type and owner-style
                        // read, write and execute flags are known, the rest stay '-'. A readable,
                        // writable plain file gives "-rw-------".
                        char[] a = new char[10];
                        // признак каталога
                        a[0] = f.isDirectory() ? 'd' : '-';
                        // чтение, запись, исполнение
                        a[1] = f.canRead() ? 'r' : '-';
                        a[2] = f.canWrite() ? 'w' : '-';
                        a[3] = f.canExecute() ? 'x' : '-';
                        // остальные не определены
                        a[4] = '-';
                        a[5] = '-';
                        a[6] = '-';
                        a[7] = '-';
                        a[8] = '-';
                        a[9] = '-';
                        attrs.assign(String.valueOf(a));
                        // последнее изменение
                        mdate.assign(new Date(new Timestamp(f.lastModified())).to_char("YYYY-MM-DD HH24:MI:SS"));
                        // The size is the length in bytes reported by File; for a directory this
                        // value is platform-dependent.
                        fsize.assign(Long.valueOf(f.length()));
                    } else {
                        i = -2;
                    }
                } else {
                    i = -1010;
                }
            } catch (AccessDeniedException e) {
                i = -6512;
            } catch (IOException e) {
                i = -1002;
            }
            return new Number(i);
        }
        Packages.message().error("EXEC", "INTERNAL_ERROR", "FINFO", fio_pid.toString());
        return Null.toNumber();
    }

    public Number f_info(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, Varchar2 fsize, Boolean p_chk) {
        return f_info(name, attrs, uowner, gowner, mdate, fsize, p_chk, Null.toNumber());
    }

    public Number f_info(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, Varchar2 fsize) {
        return f_info(name, attrs, uowner, gowner, mdate, fsize, Boolean.FALSE, Null.toNumber());
    }
}
