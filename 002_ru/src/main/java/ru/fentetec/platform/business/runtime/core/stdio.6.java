package ru.fentetec.platform.business.runtime.core;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.exception.AccessDeniedException;
import ru.fentetec.platform.business.runtime.fio.FileManager;
import ru.fentetec.platform.business.runtime.fio.FileNotFoundException;
import ru.fentetec.platform.business.runtime.fio.IOException;
import ru.fentetec.platform.business.runtime.fio.InvalidFileHandleException;
import ru.fentetec.platform.business.runtime.fio.InvalidOperationException;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.UtlRaw;

/**
 * Runtime обработчик работы с файлами
 */
@PackageImplementation
public final class stdio extends ru.fentetec.platform.core.packages.stdio {
    // Менеджер файловых операций
    private FileManager fio;

    // Хранилище информации об открытых файлах
    private Map<Integer,FileInfoT> ffio = new HashMap<Integer,FileInfoT>();

    // Хранилище информации об открытых каталогах
    private Map<Integer,FileInfoT> fdir = new HashMap<Integer,FileInfoT>();

    // Признак инициализации файлового ввода-вывода
    private Integer fio_pid = 0;

    // Коды ошибок
    private static final Integer EINVAL = -22; // Недопустимый аргумент

    // Тип текста по умолчанию
    private int def_text;
    // Длина строки по умолчанию для открываемых файлов
    private long stdio_line_size;

    // Коды текста, у которых строки завершаются парой символов \r\n
    private String def_cr_add;

    @PackageImplFunction(name = "f_open", resbase = "pls_integer")
    public Number f_open(@PackageImplFunctionParam(name = "filename", dir = "in", base = "varchar2") Varchar2 filename,
            @PackageImplFunctionParam(name = "open_mode", dir = "in", base = "varchar2") Varchar2 open_mode,
            @PackageImplFunctionParam(name = "p_chk", dir = "in", base = "boolean", def = "false") Boolean p_chk,
            @PackageImplFunctionParam(name = "name_text", dir = "in", base = "pls_integer", def = "null") Number name_text) {
        if (p_chk == null) {
            p_chk = Boolean.FALSE;
        }
        if (name_text == null) {
            name_text = Null.toNumber();
        }
        // File I/O is initialised lazily on the first open; fio_pid stays 0 until then, and every
        // other operation reports INTERNAL_ERROR while it is not positive.
        if (fio_pid.equals(0)) {
            fio_init();
        }
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "F_OPEN", fio_pid.toString());
        }
        int i = 0;
        String n = correct_path(filename.getValue());
        // Mode is normalised to one of r, r+, w, w+, a, a+ by its first letter and whether it
        // contains "+"; anything else, or a null mode, opens for reading, so "x" and "rb+" become
        // "r" and "r+".
        String mode = open_mode.lower().getValue();
        if (mode == null) {
            mode = "r";
        } else {
            if (mode.startsWith("a")) {
                if (mode.contains("+")) {
                    mode = "a+";
                } else {
                    mode = "a";
                }
            } else if (mode.startsWith("r")) {
                if (mode.contains("+")) {
                    mode = "r+";
                } else {
                    mode = "r";
                }
            } else if (mode.startsWith("w")) {
                if (mode.contains("+")) {
                    mode = "w+";
                } else {
                    mode = "w";
                }
            } else {
                mode = "r";
            }
        }
        try {
            // The handle is registered in ffio only after openFile succeeds, so a failed open
            // leaves no entry and handle-checking operations reject it.
            i = fio.openFile(n, mode, p_chk.booleanValue(), true);
            FileInfoT fi = new FileInfoT();
            fi.handle = i;
            fi.name = n;
            fi.lsize = stdio_line_size;
            ffio.put(i, fi);
            return new Number(i);
        } catch (AccessDeniedException e) {
            return new Number(-6512);
        } catch (FileNotFoundException e) {
            return new Number(-2);
        } catch (InvalidOperationException e) {
            return new Number(EINVAL.intValue());
        } catch (IOException e) {
            return new Number(-1002);
        }
    }

    public Number f_open(Varchar2 filename, Varchar2 open_mode, Boolean p_chk) {
        return f_open(filename, open_mode, p_chk, Null.toNumber());
    }

    public Number f_open(Varchar2 filename, Varchar2 open_mode) {
        return f_open(filename, open_mode, Boolean.FALSE, Null.toNumber());
    }

    @Deprecated
    public static Number f_dopen(Number handle, Varchar2 open_mode) {
        throw new RuntimeException("Метод не реализован.");
    }

    @PackageImplFunction(name = "f_close", resbase = "number")
    public Number f_close(@PackageImplFunctionParam(name = "file", dir = "inout", base = "number") Number file) {
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "F_CLOSE", fio_pid.toString());
        }
        // An unknown or null handle raises FILEHANDLE0 before closeFile is tried, so -9 is
        // returned only when the manager itself rejects a handle that ffio still holds.
        if ((file == null) || (file.isNull_booleanValue()) || (!ffio.containsKey(file.getIntValue()))) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        try {
            fio.closeFile(file.getIntValue());
            // The entry is removed and the caller's handle set to Null only after a successful
            // close; on error both stay, so the caller can retry.
            ffio.remove(file.getIntValue());
            // Обнуляем переданный файловый дескриптор
            file.assign(Null.toNumber());
            return new Number(0);
        } catch (InvalidFileHandleException e) {
            return new Number(-9);
        } catch (IOException e) {
            return new Number(-1003);
        }
    }

    public void f_closeall(Boolean p_files) {
        if (p_files == null) {
            p_files = Boolean.NULL;
        }
        Varchar2 msg = Null.toVarchar2();
        if (fio_pid.intValue() > 0) {
            // A null p_files closes both files and directories; TRUE closes files only; FALSE
            // closes neither, because the directory branch also requires nvl(p_files, TRUE).
            if (standard.nvl(p_files, Boolean.TRUE).booleanValue()) {
                Iterator<FileInfoT> itr = ffio.values().iterator();
                while (itr.hasNext()) {
                    FileInfoT file = itr.next();
                    try {
                        fio.closeFile(file.handle);
                        // Files that fail to close stay in ffio and their names are collected as
                        // ",name1,name2"; substr(2) drops the leading comma before the error is
                        // raised.
                        itr.remove();
                    } catch (InvalidFileHandleException e) {
                        msg.assign(msg.concat(",").concat(file.name));
                    } catch (IOException e) {
                        msg.assign(msg.concat(",").concat(file.name));
                    }
                }
            }
            if (standard.nvl(Boolean.not(p_files), Boolean.TRUE).booleanValue()) {
                if (standard.nvl(p_files, Boolean.TRUE).booleanValue()) {
                    Iterator<FileInfoT> itr = fdir.values().iterator();
                    while (itr.hasNext()) {
                        FileInfoT file = itr.next();
                        itr.remove();
                    }
                }
            }
            // The error is raised only after all files were attempted, so one failure does not
            // stop the others from closing.
            if (!msg.isNull_booleanValue()) {
                Packages.message().error("EXEC", "FILEWRITE", msg.substr(2).getValue());
            }
        }
    }

    public void f_closeall() {
        f_closeall(null);
    }

    public Number f_flush(Number file) {
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "F_FLUSH", fio_pid.toString());
        }
        if ((file == null) || (file.isNull_booleanValue()) || (!ffio.containsKey(file.getIntValue()))) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        int h = file.getIntValue();
        try {
            fio.flush(h);
        } catch (InvalidFileHandleException e) {
            return new Number(-9);
        } catch (IOException e) {
            return new Number(-1014);
        }
        return new Number(0);
    }

    public Number f_seek(Number file, Number off_i, Number how_i) {
        Number i = new Number();
        Varchar2 p = new Varchar2();
        i.assign(f_seek(file, p, off_i, how_i));
        // On success the position is taken from the string set by f_seek; a position that does not
        // fit into the result number is reported as Integer.MAX_VALUE.
        if (i.eq(0).booleanValue()) {
            try {
                i.assign(p);
            } catch (CoreRuntimeException e) {
                i.assign(Integer.MAX_VALUE);
            }
        }
        return i;
    }

    public Number f_seek(Number file, Number off_i) {
        return f_seek(file, off_i, new Number(0));
    }

    @PackageImplFunction(name = "f_seekn", resbase = "pls_integer")
    public Number f_seekn(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") Number file,
            @PackageImplFunctionParam(name = "off_i", dir = "in", base = "pls_integer") Number off_i,
            @PackageImplFunctionParam(name = "how_i", dir = "in", base = "pls_integer", def = "0") Number how_i) {
        Number i = new Number();
        Varchar2 p = new Varchar2();
        i.assign(f_seek(file, p, off_i, how_i));
        // Unlike f_seek, no conversion error is caught here, so an oversized position propagates
        // to the caller.
        if (i.eq(0).booleanValue()) {
            i.assign(p);
        }
        return i;
    }

    public Number f_seekn(Number file, Number off_i) {
        return f_seekn(file, off_i, new Number(0));
    }

    public Number f_seek(Number file, Varchar2 pos, Number off_i, Number how_i) {
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "F_SEEK", fio_pid.toString());
        }
        if ((file == null) || (file.isNull_booleanValue()) || (!ffio.containsKey(file.getIntValue()))) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        long offset = 0;
        // A null offset means 0 and a null origin means 0; the origin value is passed to the file
        // manager unchanged.
        if ((off_i != null) && (!off_i.isNull_booleanValue())) {
            offset = off_i.getLongValue();
        }
        int origin = 0;
        if ((how_i != null) && (!how_i.isNull_booleanValue())) {
            origin = how_i.getIntValue();
        }
        try {
            long position = fio.seek(file.getIntValue(), offset, origin);
            pos.assign(Long.valueOf(position));
            return new Number(0);
        } catch (InvalidFileHandleException e) {
            return new Number(-9);
        } catch (IOException e) {
            return new Number(-1011);
        }
    }

    public Number f_seek(Number file, Varchar2 pos, Number off_i) {
        return f_seek(file, pos, off_i, new Number(0));
    }

    @PackageImplFunction(name = "f_tell", resbase = "pls_integer")
    public Number f_tell(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") Number file) {
        Number i = new Number();
        if (fio_pid.intValue() > 0) {
            if ((file == null) || (file.isNull_booleanValue()) || (!ffio.containsKey(file.getIntValue()))) {
                Packages.message().error("EXEC", "FILEHANDLE0");
            }
            Varchar2 p = new Varchar2();
            // Seeking by 0 from origin 1 returns the current position without moving it.
            i.assign(f_seek(file, p, new Number(0), new Number(1)));
            if (i.eq(0).booleanValue()) {
                i.assign(p);
            }
        } else {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "F_TELL", fio_pid.toString());
        }
        return i;
    }

    @Deprecated
    public static Number f_truncate(Number file, Number p_size) {
        throw new RuntimeException("Метод не реализован.");
    }

    public static Number f_truncate(Number file) {
        return f_truncate(file, Null.toNumber());
    }

    @PackageImplFunction(name = "f_read", resbase = "pls_integer")
    public Number f_read(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") Number file,
            @PackageImplFunctionParam(name = "bf_o", dir = "inout", base = "raw") Raw bf_o,
            @PackageImplFunctionParam(name = "sz_i", dir = "in", base = "pls_integer") Number sz_i) {
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "F_READ", fio_pid.toString());
        }
        if ((file == null) || (file.isNull_booleanValue()) || (!ffio.containsKey(file.getIntValue()))) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        int size = 0;
        // A null size is passed as 0; what the file manager reads for size 0 is decided by
        // fio.read.
        if ((sz_i != null) && (!sz_i.isNull_booleanValue())) {
            size = sz_i.getIntValue();
        }
        try {
            byte[] buf;
            buf = fio.read(file.getIntValue(), size);
            // Returns the number of bytes actually read, which can be fewer than requested.
            bf_o.assign(buf);
            return new Number(buf.length);
        } catch (InvalidFileHandleException e) {
            return new Number(-9);
        } catch (IOException e) {
            return new Number(-1004);
        } catch (InvalidOperationException e) {
            return new Number(-1004);
        }
    }

    @PackageImplFunction(name = "f_write", resbase = "pls_integer")
    public Number f_write(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") Number file,
            @PackageImplFunctionParam(name = "bf_i", dir = "in", base = "raw") Raw bf_i,
            @PackageImplFunctionParam(name = "sz_i", dir = "in", base = "pls_integer", def = "0") Number sz_i) {
        if (sz_i == null) {
            sz_i = new Number(0);
        }
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "F_WRITE", fio_pid.toString());
        }
        if ((file == null) || (file.isNull_booleanValue()) || (!ffio.containsKey(file.getIntValue()))) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        // A null buffer writes nothing and returns 0 without reaching the file manager.
        if ((bf_i != null) && (!bf_i.isNull_booleanValue())) {
            byte[] bf = bf_i.getValue();
            if (bf != null) {
                int lenght = sz_i.getIntValue();
                // A size of 0 or larger than the buffer writes the whole buffer, so sz_i 10 with 4
                // bytes writes 4; a negative size is passed through unchanged.
                if ((lenght == 0) || (lenght > bf.length)) {
                    lenght = bf.length;
                }
                try {
                    fio.write(file.getIntValue(), bf, lenght);
                    // Reports the requested length, not a count confirmed by the file manager.
                    return new Number(lenght);
                } catch (InvalidFileHandleException e) {
                    return new Number(-9);
                } catch (IOException e) {
                    return new Number(-1005);
                }
            } else
                return new Number(0);
        } else
            return new Number(0);
    }

    public Number f_write(Number file, Raw bf_i) {
        return f_write(file, bf_i, null);
    }

    public Number read_str(Number file, Varchar2 str, Number in_text, Number out_text) {
        return read_str(file, str, in_text, out_text, new Number(0));
    }

    public Number read_str(Number file, Varchar2 str, Number in_text) {
        return read_str(file, str, in_text, Null.toNumber(), new Number(0));
    }

    public Number read_str(Number file, Varchar2 str) {
        return read_str(file, str, Null.toNumber(), Null.toNumber(), new Number(0));
    }

    @PackageImplFunction(name = "read_str", resbase = "pls_integer")
    public Number read_str(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") Number file,
            @PackageImplFunctionParam(name = "str", dir = "inout", base = "varchar2") Varchar2 str,
            @PackageImplFunctionParam(name = "in_text", dir = "in", base = "pls_integer", def = "null") Number in_text,
            @PackageImplFunctionParam(name = "out_text", dir = "in", base = "pls_integer", def = "null") Number out_text,
            @PackageImplFunctionParam(name = "sz_i", dir = "in", base = "pls_integer", def = "0") Number sz_i) {
        if (fio_pid.intValue() > 0) {
            if ((file != null) && (!file.isNull_booleanValue()) && (ffio.containsKey(file.getIntValue()))) {
                Integer size = 0;
                if ((sz_i != null) && (!sz_i.isNull_booleanValue())) {
                    size = sz_i.getIntValue();
                }
                Number v_in = standard.nvl(in_text, new Number(def_text));
                Number v_out = standard.nvl(out_text, new Number(def_text));
                try {
                    byte[] buf;
                    // Size 0 reads one line via getLine; any other size reads up to that many
                    // bytes.
                    if (size.intValue() == 0) {
                        buf = fio.getLine(file.getIntValue());
                    } else {
                        buf = fio.read(file.getIntValue(), size);
                    }
                    str.assign(UtlRaw.cast_to_varchar2(new Raw(buf)));
                    // Character translation happens only when input and output text codes differ;
                    // when both are null they both default to def_text and no translation is done.
                    if (!v_in.eq(v_out).booleanValue()) {
                        str.assign(standard.translate(str, _get_str(v_in), _get_str(v_out)));
                    }
                    // Trailing line terminator is stripped only in line mode (sz_i null or 0); a
                    // fixed-size read returns the bytes as read, including any \n or \r.
                    if (!str.isNull_booleanValue() && ((sz_i == null) || sz_i.isNull_booleanValue() || (sz_i.getIntValue() == 0))) {
                        Integer j = str.length().getIntValue();
                        // j is a 1-based position of the last character; if it is \n it is
                        // dropped, so a line "ab\n" becomes "ab" and a line consisting of only
                        // "\n" becomes Null.
                        if (str.substr(j, 1).eq("\n").booleanValue()) {
                            j--;
                            // Если предыдущий символ \r, и \r должен добавляться к строке для
                            // данного типа текста, то убираем этот символ
                            if (j > 0 && def_cr_add.indexOf(String.valueOf(v_in)) >= 0
                                    && str.substr(j, 1).eq("\r").booleanValue()) {
                                j--;
                            }
                            // Если строка пустая после удаления символа переноса, то возвращаем Null
                            if (j > 0) {
                                str.assign(str.substr(1, j));
                            } else {
                                str.assign(Null.toVarchar2());
                            }
                        }
                    }
                    // The result is the raw byte count read, before translation and line-ending
                    // removal, so it can exceed the length of str.
                    return new Number(buf.length);
                } catch (InvalidFileHandleException e) {
                    return new Number(-9);
                } catch (IOException e) {
                    return new Number(-1004);
                } catch (InvalidOperationException e) {
                    str.assign((String) null);
                    return new Number(0);
                }
            }
            // Reached only when the handle is null or not registered in ffio; a valid handle
            // always returns from inside the try.
            Packages.message().error("EXEC", "FILEHANDLE0");
        } else {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "READ_STR", fio_pid.toString());
        }
        return Null.toNumber();
    }

    /**
     * One record type serves both open files in ffio and directory listings in fdir; name, lsize
     * and handle are set for files, and the dirName, mask, arr, len, idx and flag fields are not
     * set in this class.
     */
    private class FileInfoT {
        /**
         * Имя файла
         */
        private String name;
        /**
         * Максимальная длина выводимой строки
         */
        private long lsize;
        /**
         * Файловый дескриптор
         */
        private int handle;
        /**
         * Путь к искомому каталогу.
         */
        private String dirName;
        /**
         * Маска поиска
         */
        private String mask;
        /**
         * Список файлов.
         */
        private String[] arr;
        /**
         * Длина списка файлов
         */
        private int len;
        /**
         * Индекс текущего файла.
         */
        private int idx;
        /**
         * Тип поиска.
         */
        private int flag;
    }
}
