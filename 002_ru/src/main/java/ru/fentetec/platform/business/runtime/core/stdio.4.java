package ru.fentetec.platform.business.runtime.core;
import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.business.runtime.Context;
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
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

@PackageImplementation
public final class stdio extends ru.fentetec.platform.core.packages.stdio {

    ServiceHolder serviceHolder = new ServiceHolder();

    private FileManager fio;

    /**
     * Per-handle bookkeeping for files opened through this package. The listing fields are not
     * filled in by the open paths.
     */
    private class FileInfoT {
        private String name; // fio имя
        private long lsize;  // размер строки
        private int handle; // дескриптор
        private String dirName; // имя директории
        private String[] arr; // простой список всех файлов
        private int len; // длина массива
        private int idx; // текущий индекс
        private int flag; // тип обработчика
        private String mask; // фильтр файлов по маске
    }

    /**
     * Open handles mapped to their records. An entry is added on every successful fopen or fcreate
     * and removed only by a successful fclose.
     */
    private Map<Integer, FileInfoT> ffio = new HashMap<>();
    /**
     * 0 means not yet initialised and a negative value means initialisation failed. Every
     * operation needs a positive value and raises INTERNAL_ERROR otherwise.
     */
    private Integer fio_pid = 0;
    private Boolean fio_mkdir;
    // Invalid argument
    private static final Integer EINVAL = -22;

    private int def_text;
    private long stdio_line_size;

    // List files
    public Varchar2 file_list(Varchar2 location,
                              ru.fentetec.platform.core.runtime.type.Number dir_flag,
                              ru.fentetec.platform.core.runtime.type.Boolean p_sort,
                              ru.fentetec.platform.core.runtime.type.Boolean p_chk) {
        return file_list(location, dir_flag, p_sort, p_chk, Null.toNumber());
    }

    public Varchar2 file_list(Varchar2 location,
                              ru.fentetec.platform.core.runtime.type.Number dir_flag,
                              ru.fentetec.platform.core.runtime.type.Boolean p_sort) {
        return file_list(location, dir_flag, p_sort, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber());
    }

    public Varchar2 file_list(Varchar2 location,
                              ru.fentetec.platform.core.runtime.type.Number dir_flag) {
        return file_list(location, dir_flag, ru.fentetec.platform.core.runtime.type.Boolean.NULL, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber());
    }

    public Varchar2 file_list(Varchar2 location) {
        // With no dir flag given, 0 is passed; the sort flag is NULL and the check flag is FALSE.
        return file_list(location, new ru.fentetec.platform.core.runtime.type.Number(0), ru.fentetec.platform.core.runtime.type.Boolean.NULL, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber());
    }

    @PackageImplFunction(name = "move_file")
    public void move_file(@PackageImplFunctionParam(name = "old_name", dir = "in", base = "varchar2") Varchar2 old_name,
                          @PackageImplFunctionParam(name = "new_name", dir = "in", base = "varchar2") Varchar2 new_name,
                          @PackageImplFunctionParam(name = "p_chk", dir = "def", base = "boolean") ru.fentetec.platform.core.runtime.type.Boolean p_chk,
                          @PackageImplFunctionParam(name = "name_text", dir = "def", base = "number") ru.fentetec.platform.core.runtime.type.Number name_text) {
        // A negative result from fmove is raised as EXTERNAL_ERROR with its translated text, while
        // a null result from fmove passes silently.
        ru.fentetec.platform.core.runtime.type.Number i = fmove(old_name, new_name, p_chk, name_text);
        if (i.lt(0).booleanValue()) {
            Packages.message().error("EXEC", "EXTERNAL_ERROR", "MOVE_FILE", error_message(i).getValue());
        }
    }

    public void move_file(Varchar2 old_name,
                          Varchar2 new_name,
                          ru.fentetec.platform.core.runtime.type.Boolean p_chk) {
        move_file(old_name, new_name, p_chk, Null.toNumber());
    }

    public void move_file(Varchar2 old_name,
                          Varchar2 new_name) {
        move_file(old_name, new_name, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber());
    }

    @PackageImplFunction(name = "delete_file")
    public void delete_file(@PackageImplFunctionParam(name = "file_name", dir = "in", base = "varchar2") Varchar2 file_name,
                            @PackageImplFunctionParam(name = "p_chk", dir = "in", base = "boolean", def = "false") ru.fentetec.platform.core.runtime.type.Boolean p_chk,
                            @PackageImplFunctionParam(name = "name_text", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number name_text) {
        // Like move_file, only negative codes are raised, so a null result from fdelete is not
        // treated as a failure.
        ru.fentetec.platform.core.runtime.type.Number i = fdelete(file_name, p_chk, name_text);
        if (i.lt(0).booleanValue()) {
            Packages.message().error("EXEC", "EXTERNAL_ERROR", "DELETE_FILE", error_message(i).getValue());
        }
    }

    public void delete_file(Varchar2 file_name,
                            ru.fentetec.platform.core.runtime.type.Boolean p_chk) {
        delete_file(file_name, p_chk, Null.toNumber());
    }

    public void delete_file(Varchar2 file_name) {
        delete_file(file_name, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber());
    }


    // Функция fopen открывает файл и возвращает его дескриптор.

    public ru.fentetec.platform.core.runtime.type.Number fopen(Varchar2 name_i,
                        ru.fentetec.platform.core.runtime.type.Number flag_i,
                        ru.fentetec.platform.core.runtime.type.Boolean p_chk,
                        ru.fentetec.platform.core.runtime.type.Number name_text) {
        int i = 0;
        String n = null;
        String mode = null;

        // Initialisation runs lazily, only while fio_pid is still 0; a negative fio_pid left by a
        // failed init is not retried here, and the error is raised below.
        if (fio_pid.equals(0)) {
            fio_init();
        }
        if (fio_pid <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "FOPEN", fio_pid.toString());
        }

        if (name_i != null) {
            n = correct_path(name_i.getValue());
        }
        // A null p_chk defaults to TRUE here, while the file_list, move_file and delete_file
        // overloads pass FALSE.
        if (p_chk == null) {
            p_chk = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        if (name_text == null) {
            name_text = Null.toNumber();
        }

        // A null flag or a value other than 0, 1 or 2 leaves mode null, and the file manager
        // decides what a null mode means. For example, 0 maps to "r", 1 to "w" and 2 to "r+".
        if (flag_i != null && !flag_i.isNull_booleanValue()) {
            switch (flag_i.getIntValue()) {
                case 0:
                    mode = "r";
                    break;
                case 1:
                    mode = "w";
                    break;
                case 2:
                    mode = "r+";
                    break;
            }
        }

        try {
            i = fio.openFile(n, mode, p_chk.booleanValue(), false);
            FileInfoT fi = new FileInfoT();
            fi.handle = i;
            fi.name = n;
            fi.lsize = stdio_line_size;
            // The record is keyed by the handle from the file manager, so fclose can reject
            // handles this package never opened, returning -9.
            ffio.put(i, fi);
            return new ru.fentetec.platform.core.runtime.type.Number(i);
        } catch (AccessDeniedException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-6512);
        } catch (FileNotFoundException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-2);
        } catch (InvalidOperationException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(EINVAL.intValue());
        } catch (IOException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-1002);
        }
    }

    public ru.fentetec.platform.core.runtime.type.Number fopen(Varchar2 name_i,
                        ru.fentetec.platform.core.runtime.type.Number flag_i,
                        ru.fentetec.platform.core.runtime.type.Boolean p_chk) {
        return fopen(name_i, flag_i, p_chk, Null.toNumber());
    }

    public ru.fentetec.platform.core.runtime.type.Number fopen(Varchar2 name_i, ru.fentetec.platform.core.runtime.type.Number flag_i) {
        return fopen(name_i, flag_i, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, Null.toNumber());
    }

    // Функция fcreate создает или открывает новый файл.
    public ru.fentetec.platform.core.runtime.type.Number fcreate(Varchar2 name_i,
                          ru.fentetec.platform.core.runtime.type.Number mode_i,
                          ru.fentetec.platform.core.runtime.type.Boolean p_chk,
                          ru.fentetec.platform.core.runtime.type.Number name_text) {
        int i = 0;
        String n = null;
        String mode = null;

        if (p_chk == null) {
            p_chk = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        if (name_text == null) {
            name_text = Null.toNumber();
        }

        if (fio_pid.equals(0)) {
            fio_init();
        }

        if (fio_pid <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "FCREATE", fio_pid.toString());
        }

        // name_i and mode_i are dereferenced without null checks here, unlike fopen, so a Java
        // null argument throws NullPointerException.
        n = correct_path(name_i.getValue());

        if (!mode_i.isNull_booleanValue()) {
            switch (mode_i.getIntValue()) {
                case 0:
                    mode = "r";
                    break;
                case 1:
                    mode = "w";
                    break;
                case 2:
                    mode = "r+";
                    break;
            }
        }
        try {
            // A missing file is created and then opened a second time; if createFile reports
            // false, the result is -1002, the same code as an open error.
            try {
                i = fio.openFile(n, mode, p_chk.booleanValue(), false);
            } catch (FileNotFoundException e) {
                if (fio.createFile(n, p_chk.booleanValue())) {
                    i = fio.openFile(n, mode, p_chk.booleanValue(), false);
                } else {
                    return new ru.fentetec.platform.core.runtime.type.Number(-1002);
                }
            }
            // Unlike fopen, the handle record gets no lsize, so it stays 0 rather than
            // stdio_line_size.
            FileInfoT fi = new FileInfoT();
            fi.handle = i;
            fi.name = n;
            ffio.put(i, fi);
        } catch (AccessDeniedException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-6512);
        } catch (FileNotFoundException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-2);
        } catch (InvalidOperationException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(EINVAL.intValue());
        } catch (IOException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-1002);
        }
        return new ru.fentetec.platform.core.runtime.type.Number(i);
    }

    public ru.fentetec.platform.core.runtime.type.Number fcreate(Varchar2 name_i,
                          ru.fentetec.platform.core.runtime.type.Number mode_i,
                          ru.fentetec.platform.core.runtime.type.Boolean p_chk) {
        return fcreate(name_i, mode_i, p_chk, null);
    }

    public ru.fentetec.platform.core.runtime.type.Number fcreate(Varchar2 name_i,
                          ru.fentetec.platform.core.runtime.type.Number mode_i) {
        return fcreate(name_i, mode_i, null, null);
    }

    // Функция fclose закрывает открытый файл по его дескриптору.
    public ru.fentetec.platform.core.runtime.type.Number fclose(ru.fentetec.platform.core.runtime.type.Number fh_i) {
        if (fio_pid.equals(0)) {
            fio_init();
        }
        if (fio_pid <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "FCLOSE", fio_pid.toString());
        }

        // A null handle yields a null Number rather than an error code, and nothing is closed.
        if (fh_i.isNull_booleanValue()) {
            return new ru.fentetec.platform.core.runtime.type.Number();
        } else if (!ffio.containsKey(fh_i.getIntValue())) {
            return new ru.fentetec.platform.core.runtime.type.Number(-9);
        }

        try {
            fio.closeFile(fh_i.getIntValue());
            // The record is removed only after closeFile succeeds, so a handle whose close threw
            // IOException stays registered and can be closed again.
            ffio.remove(fh_i.getIntValue());
            return new ru.fentetec.platform.core.runtime.type.Number(0);
        } catch (InvalidFileHandleException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-9);
        } catch (IOException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-1003);
        }
    }

    @Deprecated
    public ru.fentetec.platform.core.runtime.type.Number fseek(ru.fentetec.platform.core.runtime.type.Number fh_i, Varchar2 pos, ru.fentetec.platform.core.runtime.type.Number off_i, ru.fentetec.platform.core.runtime.type.Number how_i) {
        // Unlike the other entry points, this re-runs fio_init on any non-positive fio_pid,
        // including a negative one.
        if (fio_pid <= 0) {
            fio_init();
        }
        if (fio_pid <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "FSEEK", fio_pid.toString());
        }
        // Seeking is not performed; after the init check this always returns 0 and ignores every
        // argument.
        return new ru.fentetec.platform.core.runtime.type.Number(0);
    }

    @Deprecated
    public ru.fentetec.platform.core.runtime.type.Number fseek(ru.fentetec.platform.core.runtime.type.Number fh_i,
                        ru.fentetec.platform.core.runtime.type.Number off_i,
                        ru.fentetec.platform.core.runtime.type.Number how_i) {
        return fseek(fh_i, new Varchar2(), off_i, how_i);
    }

    @Deprecated
    public ru.fentetec.platform.core.runtime.type.Number fseekn(ru.fentetec.platform.core.runtime.type.Number fh_i,
                         ru.fentetec.platform.core.runtime.type.Number off_i,
                         ru.fentetec.platform.core.runtime.type.Number how_i) {
        throw new RuntimeException("Метод не реализован.");
    }

    // Функция fread
    @PackageImplFunction(name = "fread", resbase = "pls_integer")
    public ru.fentetec.platform.core.runtime.type.Number fread(@PackageImplFunctionParam(name = "fh_i", dir = "in", base = "pls_integer") ru.fentetec.platform.core.runtime.type.Number fh_i,
                        @PackageImplFunctionParam(name = "sz_i", dir = "in", base = "pls_integer") ru.fentetec.platform.core.runtime.type.Number sz_i,
                        @PackageImplFunctionParam(name = "bf_o", dir = "inout", base = "raw") Raw bf_o) {
        // fread never runs fio_init, so calling it before any open, create or write call reports
        // INTERNAL_ERROR while fio_pid is still 0.
        if (fio_pid <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "FREAD", fio_pid.toString());
        }
        return f_read(fh_i, bf_o, sz_i);
    }

    // Функция fwrite
    @PackageImplFunction(name = "fwrite", resbase = "pls_integer")
    public ru.fentetec.platform.core.runtime.type.Number fwrite(@PackageImplFunctionParam(name = "fh_i", dir = "in", base = "pls_integer") ru.fentetec.platform.core.runtime.type.Number fh_i,
                         @PackageImplFunctionParam(name = "bf_i", dir = "in", base = "raw") Raw bf_i,
                         @PackageImplFunctionParam(name = "sz_i", dir = "in", base = "pls_integer", def = "0") ru.fentetec.platform.core.runtime.type.Number sz_i) {
        if (sz_i == null) {
            sz_i = new ru.fentetec.platform.core.runtime.type.Number(0);
        }

        if (fio_pid.equals(0)) {
            fio_init();
        }

        if (fio_pid <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "FWRITE", fio_pid.toString());
        }

        // A null handle returns a null Number, but an empty buffer returns 0, so callers can tell
        // the two cases apart.
        if (fh_i == null || fh_i.isNull_booleanValue()) {
            return new ru.fentetec.platform.core.runtime.type.Number();
        }
        if (bf_i == null || bf_i.isNull_booleanValue()) {
            return new ru.fentetec.platform.core.runtime.type.Number(0);
        }

        byte[] bf = bf_i.getValue();
        if (bf == null) {
            return new ru.fentetec.platform.core.runtime.type.Number(0);
        }
        // A size of 0, or one larger than the buffer, writes the whole buffer. For example, sz_i
        // 10 with a 4-byte buffer writes 4 bytes and returns 4. A negative size is passed through
        // unchanged.
        int lenght = sz_i.getIntValue();
        if (lenght == 0 || lenght > bf.length) {
            lenght = bf.length;
        }

        try {
            fio.write(fh_i.getIntValue(), bf, lenght);
            // On success the result is the number of bytes handed to the file manager, not a count
            // it reports back.
            return new ru.fentetec.platform.core.runtime.type.Number(lenght);
        } catch (InvalidFileHandleException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-9);
        } catch (IOException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-1005);
        }
    }

    public ru.fentetec.platform.core.runtime.type.Number fwrite(ru.fentetec.platform.core.runtime.type.Number fh_i, Raw bf_i) {
        return fwrite(fh_i, bf_i, null);
    }


    ///
    // Extract LHA or LZH archive
    ///

    @Deprecated
    public static ru.fentetec.platform.core.runtime.type.Number lha(Varchar2 clinum) {
        throw new RuntimeException("Метод не реализован.");
    }

    ///
    // Extract ZIP archive
    ///

    public static ru.fentetec.platform.core.runtime.type.Number zip(Varchar2 arcname, Varchar2 dirname) {
        // These static entry points look up the package instance in the current Context, so
        // per-context state such as serviceHolder is used instead of a shared static.
        return ((stdio) Context.getPackage(stdio.class)).zip0(arcname, dirname);
    }

    private ru.fentetec.platform.core.runtime.type.Number zip0(Varchar2 arcname, Varchar2 dirname) {
        return serviceHolder.INSTANCE.zip(arcname, dirname);
    }

    // Environment variable lookup by name

    public static Varchar2 get_proxy_env(Varchar2 env) {
        return ((stdio) Context.getPackage(stdio.class)).get_proxy_env0(env);
    }

    private Varchar2 get_proxy_env0(Varchar2 env) {
        return serviceHolder.INSTANCE.get_env(env);
    }

    // Error message from stdio handler

    @PackageImplFunction(name = "error_message", resbase = "varchar2")
    public Varchar2 error_message(@PackageImplFunctionParam(name = "error_number_i", dir = "in", base = "pls_integer") ru.fentetec.platform.core.runtime.type.Number error_number_i) {
        String message = "";
        if (error_number_i != null) {
            // Only negative numbers are error codes; non-negative results such as handles or byte
            // counts map to an empty string.
            if (error_number_i.lt(0).booleanValue()) {
                int err_num = error_number_i.getIntValue();

                switch (err_num) {
                    case -9:
                        message = "Invalid handle error";
                        break;
                    case -20:
                        message = "Not a directory";
                        break;
                    case -39:
                        message = "Directory not empty";
                        break;
                    case -1002:
                        message = "Open file error";
                        break;
                    case -1003:
                        message = "Close file error";
                        break;
                    case -1004:
                        message = "Read file error";
                        break;
                    case -1005:
                        message = "Write file error";
                        break;
                    case -1006:
                        message = "List files error";
                        break;
                    case -1007:
                        message = "Make directory error";
                        break;
                    case -1008:
                        message = "Rename error";
                        break;
                    case -1009:
                        message = "Remove error";
                        break;
                    case -1010:
                        message = "Get file info error";
                        break;
                    case -1011:
                        message = "Seek file error";
                        break;
                    case -1012:
                        message = "Copy error";
                        break;
                    case -1013:
                        message = "Unsupported Encoding";
                        break;
                    case -1014:
                        message = "Flush file error";
                        break;
                    case -6501:
                        message = "Invalid pointer-handle reference";
                        break;
                    case -6512:
                        message = "FIO Access denied";
                        break;
                    case -2:
                        message = "No such file or directory";
                        break;
                    default:
                        // The code is negated for the text, so -77 gives "Unknown error 77". Null
                        // and non-negative inputs give an empty message.
                        message = "Unknown error " + String.valueOf(-err_num);
                        break;
                }
            }
        }
        return new Varchar2(message);
    }


    // Rename file
    public ru.fentetec.platform.core.runtime.type.Number fmove(Varchar2 oldname_i,
                        Varchar2 newname_i,
                        ru.fentetec.platform.core.runtime.type.Boolean p_chk,
                        ru.fentetec.platform.core.runtime.type.Number name_text) {
        Integer i = 0;
        String o, n;

        if (p_chk == null) {
            p_chk = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        if (name_text == null) {
            name_text = Null.toNumber();
        }

        if (fio_pid.equals(0)) {
            fio_init();
        }

        // Initialisation failure is raised through the message package, and the null return only
        // applies if that error call returns.
        if (fio_pid > 0) {
            o = oldname_i.getValue();
            n = newname_i.getValue();
            // fio_mkdir decides whether the rename goes straight to the file manager or is
            // preceded by an attribute check; with fio_mkdir null, unboxing throws
            // NullPointerException.
            if (fio_mkdir) {
                try {
                    fio.rename(correct_path(o), correct_path(n), p_chk.booleanValue());
                } catch (AccessDeniedException e) {
                    i = -6512;
                } catch (IOException e) {
                    i = -1008;
                } catch (FileNotFoundException e) {
                    i = -2;
                } catch (InvalidOperationException e) {
                    // InvalidOperationException makes fmove return a null Number rather than a
                    // negative code, so callers comparing the result with lt(0) see no error.
                    i = null;
                }
            } else {
                Varchar2 attrs = Null.toVarchar2();
                Varchar2 uowner = Null.toVarchar2();
                Varchar2 gowner = Null.toVarchar2();
                Varchar2 mdate = Null.toVarchar2();
                Varchar2 fsize = Null.toVarchar2();
                // With fio_mkdir off, the source is stat'ed first; f_info's nonzero or null result
                // becomes the return value and no rename is attempted.
                ru.fentetec.platform.core.runtime.type.Number inf = f_info(new Varchar2(o), attrs, uowner, gowner, mdate, fsize, p_chk, new ru.fentetec.platform.core.runtime.type.Number(def_text));
                i = inf.isNull_booleanValue() ? null : Integer.valueOf(inf.getIntValue());
                if (i != null && i.equals(0)) {
                    // A source whose attribute string starts with "d" is a directory; renaming it
                    // is refused and reported as -6512, the same code as an access denial.
                    if (attrs.substr(1, 1).eq("d").booleanValue()) {
                        i = -6512;
                    } else {
                        try {
                            fio.rename(correct_path(o), correct_path(n), p_chk.booleanValue());
                        } catch (AccessDeniedException e) {
                            i = -6512;
                        } catch (IOException e) {
                            i = -1008;
                        } catch (FileNotFoundException e) {
                            i = -2;
                        } catch (InvalidOperationException e) {
                            i = null;
                        }
                    }
                }
            }
        } else {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "FMOVE", fio_pid.toString());
            return Null.toNumber();
        }
        return i == null ? Null.toNumber() : new ru.fentetec.platform.core.runtime.type.Number(i.intValue());
    }

    public ru.fentetec.platform.core.runtime.type.Number fmove(Varchar2 oldname_i,
                        Varchar2 newname_i,
                        ru.fentetec.platform.core.runtime.type.Boolean p_chk) {
        return fmove(oldname_i, newname_i, p_chk, Null.toNumber());
    }

    public ru.fentetec.platform.core.runtime.type.Number fmove(Varchar2 oldname_i,
                        Varchar2 newname_i) {
        return fmove(oldname_i, newname_i, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, Null.toNumber());
    }
}
