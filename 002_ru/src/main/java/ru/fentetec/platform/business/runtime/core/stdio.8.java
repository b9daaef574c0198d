package ru.fentetec.platform.business.runtime.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.exception.AccessDeniedException;
import ru.fentetec.platform.business.runtime.fio.FileManager;
import ru.fentetec.platform.business.runtime.fio.FileNotFoundException;
import ru.fentetec.platform.business.runtime.fio.IOException;
import ru.fentetec.platform.business.runtime.fio.InvalidFileHandleException;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

@PackageImplementation
public final class stdio extends ru.fentetec.platform.core.packages.stdio {

    ServiceHolder serviceHolder = new ServiceHolder();


    /**
     * проверить существование файла или директории
     *
     * @param name      -  полный путь к файлу
     * @return 0 - файл существует
     */
    public ru.fentetec.platform.core.runtime.type.Number finfo(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, ru.fentetec.platform.core.runtime.type.Number fsize, ru.fentetec.platform.core.runtime.type.Boolean p_chk, ru.fentetec.platform.core.runtime.type.Number name_text) {
        // f_info reports the size through a string out-parameter, which is then assigned to the
        // numeric fsize. On any non-zero status fsize is set to null rather than left unchanged.
        Varchar2 s = Null.toVarchar2();
        ru.fentetec.platform.core.runtime.type.Number i = f_info(name, attrs, uowner, gowner, mdate, s, p_chk, name_text);
        if (i.eq(0).booleanValue()) {
            fsize.assign(s);
        } else {
            fsize.assign(Null.toNumber());
        }
        return i;
    }

    public ru.fentetec.platform.core.runtime.type.Number finfo(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, ru.fentetec.platform.core.runtime.type.Number fsize, ru.fentetec.platform.core.runtime.type.Boolean p_chk) {
        return finfo(name, attrs, uowner, gowner, mdate, fsize, p_chk, Null.toNumber());
    }

    public ru.fentetec.platform.core.runtime.type.Number finfo(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, ru.fentetec.platform.core.runtime.type.Number fsize) {
        return finfo(name, attrs, uowner, gowner, mdate, fsize, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber());
    }

    /**
     * открыть директорию
     *
     * @param dirname   - путь к директории
     * @param mask      - маска имен файлов
     * @return дескриптор директории или код ошибки
     */
    @PackageImplFunction(name = "opendir", resbase = "number")
    public ru.fentetec.platform.core.runtime.type.Number opendir(@PackageImplFunctionParam(name = "dirname", dir = "in", base = "varchar2") Varchar2 dirname,
                          @PackageImplFunctionParam(name = "mask", dir = "def", base = "varchar2") Varchar2 mask,
                          @PackageImplFunctionParam(name = "dir_flag", dir = "def", base = "number") ru.fentetec.platform.core.runtime.type.Number dir_flag,
                          @PackageImplFunctionParam(name = "p_chk", dir = "def", base = "boolean") ru.fentetec.platform.core.runtime.type.Boolean p_chk,
                          @PackageImplFunctionParam(name = "name_text", dir = "def", base = "number") ru.fentetec.platform.core.runtime.type.Number name_text) {
        if (mask == null) {
            mask = Null.toVarchar2();
        }
        if (dir_flag == null) {
            dir_flag = new ru.fentetec.platform.core.runtime.type.Number(0);
        }
        if (p_chk == null) {
            p_chk = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
        }
        if (name_text == null) {
            name_text = Null.toNumber();
        }
        // A pid of 0 means the file service has not been initialised yet, so it is set up here on
        // first use. A non-positive pid after that raises INTERNAL_ERROR.
        if (fio_pid.equals(0)) {
            fio_init();
        }
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "OPENDIR", fio_pid.toString());
        }
        int i = 0;
        String theName;
        // theName keeps the raw name, which read_dir later uses to list and look up files. Only
        // the path passed to openDirectory goes through correct_path, and a null name becomes an
        // empty string.
        String n = correct_path(theName = (dirname.isNull_booleanValue() ? "" : dirname.getValue()));
        String m = mask.getValue();
        // A null flag is treated as 0, the same value used when dir_flag is omitted.
        int flag = dir_flag.isNull_booleanValue() ? 0 : dir_flag.getIntValue();
        try {
            i = fio.openDirectory(n, m, p_chk.booleanValue(), flag);
            FileInfoT fi = new FileInfoT();
            fi.handle = i;
            // This is a display name made of the path, the slash field and the mask, with "*" used
            // when no mask is set.
            fi.name = n + slash + (m == null ? "*" : m);
            fi.dirName = theName;
            fi.flag = flag;
            fi.mask = m;
            // The handle is recorded only after openDirectory succeeds. closedir and read_dir
            // accept only handles found in this map.
            fdir.put(i, fi);
        } catch (AccessDeniedException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-6512);
        } catch (FileNotFoundException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-2);
        } catch (IOException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-1002);
        }
        return new ru.fentetec.platform.core.runtime.type.Number(i);
    }

    public ru.fentetec.platform.core.runtime.type.Number opendir(Varchar2 dirname, Varchar2 mask, ru.fentetec.platform.core.runtime.type.Number dir_flag, ru.fentetec.platform.core.runtime.type.Boolean p_chk) {
        return opendir(dirname, mask, dir_flag, p_chk, null);
    }

    public ru.fentetec.platform.core.runtime.type.Number opendir(Varchar2 dirname, Varchar2 mask, ru.fentetec.platform.core.runtime.type.Number dir_flag) {
        return opendir(dirname, mask, dir_flag, null, null);
    }

    public ru.fentetec.platform.core.runtime.type.Number opendir(Varchar2 dirname, Varchar2 mask) {
        return opendir(dirname, mask, null, null, null);
    }

    public ru.fentetec.platform.core.runtime.type.Number opendir(Varchar2 dirname) {
        return opendir(dirname, null, null, null, null);
    }

    /**
     * закрыть директорию
     *
     * @param dir - ссылка на директорию
     */
    @PackageImplFunction(name = "closedir", resbase = "number")
    public ru.fentetec.platform.core.runtime.type.Number closedir(@PackageImplFunctionParam(name = "dir", dir = "inout", base = "number") ru.fentetec.platform.core.runtime.type.Number dir) {
        // Unlike opendir, this does not initialise the service. Calling it before any opendir
        // raises INTERNAL_ERROR.
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "CLOSEDIR", fio_pid.toString());
        }
        if (dir == null || dir.isNull_booleanValue() || !fdir.containsKey(dir.getIntValue())) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        // The map entry is removed and the caller's variable is nulled only after closeDirectory
        // succeeds. On -9 or -1003 the handle stays registered.
        try {
            fio.closeDirectory(dir.getIntValue());
            fdir.remove(Integer.valueOf(dir.getIntValue()));
            // dir is an in/out parameter, so the caller's handle variable becomes null after a
            // successful close.
            dir.assign(Null.toNumber());
        } catch (InvalidFileHandleException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-9);
        } catch (IOException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-1003);
        }
        return new ru.fentetec.platform.core.runtime.type.Number(0);
    }

    @Deprecated
    public static ru.fentetec.platform.core.runtime.type.Number resetdir(ru.fentetec.platform.core.runtime.type.Number dir) {
        throw new RuntimeException("Метод не реализован.");
    }

    /**
     * читать содержимое директории
     *
     * @param dir      - дескриптор директории
     * @param name     - имя файла
     * @param attrs    - атрибуты файла
     * @param uowner   - параметры владельца
     * @param gowner   - владелец группы
     * @param mdate    - дата последней модификации
     * @param fsize    - размер файла
     */
    @Deprecated
    @PackageImplFunction(name = "readdir", resbase = "number")
    public ru.fentetec.platform.core.runtime.type.Number readdir(@PackageImplFunctionParam(name = "dir", dir = "in", base = "number") ru.fentetec.platform.core.runtime.type.Number dir,
                          @PackageImplFunctionParam(name = "name", dir = "inout", base = "varchar2") Varchar2 name,
                          @PackageImplFunctionParam(name = "attrs", dir = "inout", base = "varchar2") Varchar2 attrs,
                          @PackageImplFunctionParam(name = "uowner", dir = "inout", base = "varchar2") Varchar2 uowner,
                          @PackageImplFunctionParam(name = "gowner", dir = "inout", base = "varchar2") Varchar2 gowner,
                          @PackageImplFunctionParam(name = "mdate", dir = "inout", base = "varchar2") Varchar2 mdate,
                          @PackageImplFunctionParam(name = "fsize", dir = "inout", base = "number") ru.fentetec.platform.core.runtime.type.Number fsize) {
        return read_dir(dir, name, attrs, uowner, gowner, mdate, fsize);
    }

    @Deprecated
    @PackageImplFunction(name = "readdir", resbase = "number")
    public ru.fentetec.platform.core.runtime.type.Number readdir(@PackageImplFunctionParam(name = "dir", dir = "in", base = "number") ru.fentetec.platform.core.runtime.type.Number dir,
                          @PackageImplFunctionParam(name = "name", dir = "inout", base = "varchar2") Varchar2 name,
                          @PackageImplFunctionParam(name = "attrs", dir = "inout", base = "varchar2") Varchar2 attrs,
                          @PackageImplFunctionParam(name = "uowner", dir = "inout", base = "varchar2") Varchar2 uowner,
                          @PackageImplFunctionParam(name = "gowner", dir = "inout", base = "varchar2") Varchar2 gowner,
                          @PackageImplFunctionParam(name = "mdate", dir = "inout", base = "varchar2") Varchar2 mdate,
                          @PackageImplFunctionParam(name = "fsize", dir = "inout", base = "varchar2") Varchar2 fsize) {
        return read_dir(dir, name, attrs, uowner, gowner, mdate, fsize.toNumber());
    }

    @Deprecated
    public ru.fentetec.platform.core.runtime.type.Number read_dir(ru.fentetec.platform.core.runtime.type.Number dir, Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, ru.fentetec.platform.core.runtime.type.Number fsize) {
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "CLOSEDIR", fio_pid.toString());
        }
        // A null handle, or a handle that opendir never registered, raises FILEHANDLE0 before fdir
        // is read.
        if (dir.isNull_booleanValue()) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        int handle = dir.getIntValue();
        if (!fdir.containsKey(handle)) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }

        FileInfoT fi = fdir.get(handle);
        int ind;
        // The listing is built on the first read_dir call for a handle and reused by later calls,
        // so files added to the directory after that call are not seen through this handle.
        if (fi.arr == null) {
            // список файлов читается один раз; маска передаётся после разделителя "///"
            Varchar2 theList = new Varchar2();
            theList.assign(file_list(new Varchar2(fi.dirName + (fi.mask != null && fi.mask.length() > 0 ? "///" + fi.mask : "")), new ru.fentetec.platform.core.runtime.type.Number(fi.flag), Null.toBoolean(), Null.toBoolean(), Null.toNumber()));
            // An empty listing marks the handle as exhausted at once, so the first read already
            // takes the branch that nulls every output.
            if (theList.isNull_booleanValue()) {
                fi.idx = -1;
            } else {
                // Entries are separated by line feeds. For a listing "a\nb", arr is {"a","b"} and
                // len is 2.
                fi.arr = theList.getValue().split(LF);
                fi.len = fi.arr.length;
                fi.idx = 0;
            }
        }
        // The return value is the index of the next entry, or 0 when nothing was read. With
        // {"a","b"}, successive calls return 1, 2 and then 0.
        ind = 0;
        if (fi.idx >= 0) {
            ind = fi.idx;
            name.assign(fi.arr[ind]);
            fi.idx++;
            ind = fi.idx;
            // Setting idx to -1 after the last entry means the following call returns 0 and clears
            // the outputs instead of reading past the end of arr.
            if (fi.idx == fi.len) {
                fi.idx = -1;
            }
            Varchar2 s = Null.toVarchar2();
            // The file is looked up by joining the directory name as the caller gave it, a
            // backslash and the entry name. The attribute outputs are filled by f_info, and the
            // size is kept only when f_info returns 0.
            ru.fentetec.platform.core.runtime.type.Number i = f_info(new Varchar2(fi.dirName + "\\" + name), attrs, uowner, gowner, mdate, s, Null.toBoolean(), Null.toNumber());
            if (i.eq(0).booleanValue()) {
                fsize.assign(s);
            } else {
                fsize.assign(Null.toNumber());
            }
        } else {
            name.assign(Null.toVarchar2());
            attrs.assign(Null.toVarchar2());
            uowner.assign(Null.toVarchar2());
            gowner.assign(Null.toVarchar2());
            mdate.assign(Null.toVarchar2());
            fsize.assign(Null.toNumber());
        }
        // The same FileInfoT object is stored again under the same handle, so the index advanced
        // above is kept for the next call.
        fdir.put(handle, fi);
        return new ru.fentetec.platform.core.runtime.type.Number(ind);
    }

    /**
     * получить File из полного имени
     *
     * @throws AccessDeniedException
     */
    public File getFile(Varchar2 name) throws AccessDeniedException {
        if (fio_pid.equals(0))
            fio_init();
        if (name != null && fio_pid.intValue() > 0) {
            String n = name.getValue();
            // A null value is treated as an empty path, the same way opendir handles it.
            if (n == null)
                n = "";
            try {
                return fio.getFile(correct_path(n), false);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * добавление строки в БПК
     *
     * @param p_text - текст, добавляемый к буфферу
     * @param p_pipe - имя БПК
     * @return - статус
     */

    public static ru.fentetec.platform.core.runtime.type.Number put_pipe(Varchar2 p_text, Varchar2 p_pipe, ru.fentetec.platform.core.runtime.type.Number p_time, ru.fentetec.platform.core.runtime.type.Number p_size, ru.fentetec.platform.core.runtime.type.Boolean p_nl, ru.fentetec.platform.core.runtime.type.Boolean p_expand) {
        if (p_pipe == null)
            p_pipe = Null.toVarchar2();
        if (p_time == null)
            p_time = Null.toNumber();
        if (p_size == null)
            p_size = Null.toNumber();
        // When omitted, p_nl defaults to TRUE and p_expand to FALSE.
        if (p_nl == null)
            p_nl = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        if (p_expand == null)
            p_expand = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
        // In script play mode nothing is sent to the pipe and 0 is returned.
        if (SessionContext.get().inScriptsPlayMode())
            return ru.fentetec.platform.core.runtime.type.Number.ZERO();
        // This method is static, so the session's package instance is fetched to reach its
        // serviceHolder.
        return ((stdio)Context.getPackage (stdio.class)).put_pipe0(p_text, p_pipe, p_time, p_size, p_nl, p_expand);
    }

    private ru.fentetec.platform.core.runtime.type.Number put_pipe0(Varchar2 p_text, Varchar2 p_pipe, ru.fentetec.platform.core.runtime.type.Number p_time, ru.fentetec.platform.core.runtime.type.Number p_size, ru.fentetec.platform.core.runtime.type.Boolean p_nl, ru.fentetec.platform.core.runtime.type.Boolean p_expand) {
        return serviceHolder.INSTANCE.put_pipe(p_text, p_pipe, p_time, p_size, p_nl, p_expand);
    }

    public static ru.fentetec.platform.core.runtime.type.Number put_pipe(Varchar2 p_text, Varchar2 p_pipe, ru.fentetec.platform.core.runtime.type.Number p_time, ru.fentetec.platform.core.runtime.type.Number p_size, ru.fentetec.platform.core.runtime.type.Boolean p_nl) {
        return put_pipe(p_text, p_pipe, p_time, p_size, p_nl, null);
    }

    public static ru.fentetec.platform.core.runtime.type.Number put_pipe(Varchar2 p_text, Varchar2 p_pipe, ru.fentetec.platform.core.runtime.type.Number p_time, ru.fentetec.platform.core.runtime.type.Number p_size) {
        return put_pipe(p_text, p_pipe, p_time, p_size, null, null);
    }

    public static ru.fentetec.platform.core.runtime.type.Number put_pipe(Varchar2 p_text, Varchar2 p_pipe, ru.fentetec.platform.core.runtime.type.Number p_time) {
        return put_pipe(p_text, p_pipe, p_time, null, null, null);
    }

    public static ru.fentetec.platform.core.runtime.type.Number put_pipe(Varchar2 p_text, Varchar2 p_pipe) {
        return put_pipe(p_text, p_pipe, null, null, null, null);
    }

    public static ru.fentetec.platform.core.runtime.type.Number put_pipe(Varchar2 p_text) {
        return put_pipe(p_text, null, null, null, null, null);
    }

    /**
     * добавление строки в БПК с добавлением переводв строки
     */
    public static void put_line_pipe(Varchar2 p_text, Varchar2 _p_pipe, ru.fentetec.platform.core.runtime.type.Number _p_time, ru.fentetec.platform.core.runtime.type.Number _p_size, ru.fentetec.platform.core.runtime.type.Boolean _p_nl) {
        Varchar2 p_pipe = _p_pipe != null ? _p_pipe : Null.toVarchar2();
        ru.fentetec.platform.core.runtime.type.Number p_time = _p_time != null ? _p_time : Null.toNumber();
        ru.fentetec.platform.core.runtime.type.Number p_size = _p_size != null ? _p_size : Null.toNumber();
        ru.fentetec.platform.core.runtime.type.Boolean p_nl = _p_nl != null ? _p_nl : ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        ru.fentetec.platform.core.runtime.type.Number v_status = new ru.fentetec.platform.core.runtime.type.Number();
        // Errors from put_pipe are pushed and popped from the context instead of propagating, and
        // the status is not returned, so callers cannot see whether the write succeeded.
        try {
            v_status.assign(put_pipe(p_text, p_pipe, p_time, p_size, p_nl));
        } catch (CoreRuntimeException _e) {
            Context.pushException(_e);
            Context.popException(_e);
        }
    }

    public static void put_line_pipe(Varchar2 p_text, Varchar2 p_pipe, ru.fentetec.platform.core.runtime.type.Number p_time, ru.fentetec.platform.core.runtime.type.Number p_size) {
        put_line_pipe(p_text, p_pipe, p_time, p_size, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }

    public static void put_line_pipe(Varchar2 p_text, Varchar2 p_pipe, ru.fentetec.platform.core.runtime.type.Number p_time) {
        put_line_pipe(p_text, p_pipe, p_time, Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }

    public static void put_line_pipe(Varchar2 p_text, Varchar2 p_pipe) {
        put_line_pipe(p_text, p_pipe, Null.toNumber(), Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }

    public static void put_line_pipe(Varchar2 p_text) {
        put_line_pipe(p_text, Null.toVarchar2(), Null.toNumber(), Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }

    /**
     * чтение из БПК
     *
     * @param p_text - буффер в сессии
     * @param p_pipe - имя БПК
     * @return статус
     */
    public static ru.fentetec.platform.core.runtime.type.Number get_pipe(Varchar2 p_text, Varchar2 p_pipe, ru.fentetec.platform.core.runtime.type.Number p_time) {
        return ((stdio)Context.getPackage (stdio.class)).get_pipe0(p_text, p_pipe, p_time);
    }

    private ru.fentetec.platform.core.runtime.type.Number get_pipe0(Varchar2 p_text, Varchar2 p_pipe, ru.fentetec.platform.core.runtime.type.Number p_time) {
        return serviceHolder.INSTANCE.get_pipe(p_text, p_pipe, p_time);
    }

    public static ru.fentetec.platform.core.runtime.type.Number get_pipe(Varchar2 p_text, Varchar2 p_pipe) {
        return get_pipe(p_text, p_pipe, Null.toNumber());
    }

    public static ru.fentetec.platform.core.runtime.type.Number get_pipe(Varchar2 p_text) {
        return get_pipe(p_text, Null.toVarchar2(), Null.toNumber());
    }

    /**
     * чтение с обработкой
     *
     * @return статус чтения, -1 при ошибке
     */
    public static ru.fentetec.platform.core.runtime.type.Number get_line_pipe(Varchar2 p_text, Varchar2 p_pipe, ru.fentetec.platform.core.runtime.type.Number p_time) {
        // Any exception, not only platform ones, is turned into -1 here. This differs from
        // get_pipe, which lets exceptions propagate.
        try {
            return get_pipe(p_text, p_pipe, p_time);
        } catch (Exception e) {
            return new ru.fentetec.platform.core.runtime.type.Number(-1);
        }
    }

    public static ru.fentetec.platform.core.runtime.type.Number get_line_pipe(Varchar2 p_text, Varchar2 p_pipe) {
        return get_line_pipe(p_text, p_pipe, Null.toNumber());
    }

    public static ru.fentetec.platform.core.runtime.type.Number get_line_pipe(Varchar2 p_text) {
        return get_line_pipe(p_text, Null.toVarchar2(), Null.toNumber());
    }

    /**
     * получить текст из БПК
     */
    public static Varchar2 get_pipe_text(Varchar2 p_pipe,ru.fentetec.platform.core.runtime.type.Number p_time) {
        if (p_pipe == null)
            p_pipe = Null.toVarchar2();
        // A missing wait time defaults to 0 here, while get_pipe passes a null number when the
        // time is omitted.
        if (p_time == null)
            p_time = new ru.fentetec.platform.core.runtime.type.Number(0);
        return ((stdio)Context.getPackage (stdio.class)).get_pipe_text0(p_pipe, p_time);
    }

    private Varchar2 get_pipe_text0(Varchar2 p_pipe,ru.fentetec.platform.core.runtime.type.Number p_time) {
        // The same defaults are applied again because this method can be reached without going
        // through the static wrapper.
        if (p_pipe == null)
            p_pipe = Null.toVarchar2();
        if (p_time == null)
            p_time = new ru.fentetec.platform.core.runtime.type.Number(0);
        return serviceHolder.INSTANCE.get_pipe_text(p_pipe, p_time);
    }

    public static Varchar2 get_pipe_text(Varchar2 p_pipe) {
        return get_pipe_text(p_pipe, null);
    }

    public static Varchar2 get_pipe_text() {
        return get_pipe_text(null, null);
    }

    /**
     * Per-handle state of an open directory. The arr, len and idx fields drive read_dir: arr stays
     * null until the first read, and idx is the next entry to return or -1 once there are none.
     */
    private class FileInfoT{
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
    /**
     * Open directory handles belong to this package instance and are not shared with other
     * sessions' instances.
     */
    private Map<Integer,FileInfoT> fdir = new HashMap<>();
    /**
     * 0 means not initialised yet. Any non-positive value after fio_init is treated as an internal
     * error by the directory calls.
     */
    private Integer fio_pid = 0;
    private FileManager fio;
    private static final String LF = String.valueOf('\n');
    private String slash = "";
}
