package ru.fentetec.platform.business.runtime.core;

import java.util.HashMap;
import java.util.Map;
import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.business.runtime.fio.FileManager;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.core.runtime.util.StringLibrary;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.runtime.type.Raw;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.OutputPackage;
import ru.fentetec.platform.business.runtime.exception.AccessDeniedException;
import ru.fentetec.platform.business.runtime.exception.BufferOverflowException;
import ru.fentetec.platform.business.runtime.fio.FileNotFoundException;
import ru.fentetec.platform.business.runtime.fio.IOException;
import ru.fentetec.platform.business.runtime.fio.InvalidOperationException;
import ru.fentetec.platform.business.runtime.fio.InvalidFileHandleException;
import java.util.Arrays;
import ru.fentetec.platform.core.runtime.type.Boolean;
import java.util.Iterator;
import ru.fentetec.platform.core.runtime.util.UtlRaw;
import java.io.File;
import java.sql.Timestamp;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.dao.ProfileDataAccess;
import ru.fentetec.platform.core.container.dao.UserDataAccess;
import ru.fentetec.platform.core.container.orm.Resource;
import ru.fentetec.platform.core.container.security.orm.User;

/**
 * Стандартный пакет для работы с файлами и потоками.<br>
 * <p>
 * Package implementation whose file operations return numeric status codes instead of throwing: 0
 * or a count on success, negatives on failure (-2 not found, -6512 access denied,
 * -1009/-1007/-1006 I/O failures per operation). Every public entry point initialises lazily
 * through fio_init on first use.
 * <p>
 * Runtime обработчик работы с файлами
 */
@PackageImplementation
public final class stdio extends ru.fentetec.platform.core.packages.stdio {

    private static final long serialVersionUID = -8621132478018878457L;


    /**
     * Holds the Service used for pipes, external commands, zip and proxy environment lookups.
     * INSTANCE is an instance field, so ServiceUtils.lookup runs when a holder is constructed,
     * which happens once for each stdio object through the serviceHolder initializer. Every
     * private *0 delegate below reads it.
     */
    private static class ServiceHolder {
        final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }


    /**
     * Created together with each package instance, so the Service lookup has already happened
     * before any pipe, run or zip call reaches serviceHolder.INSTANCE.
     */
    ServiceHolder serviceHolder = new ServiceHolder();


    private static final String NOT_IMPLEMENTED = "Метод не реализован.";

    private static final String INVALID_ENCODING = "Некорректно задана кодировка.";


    /**
     * Numeric code-page identifiers 1 to 4. def_text holds one of them. _get_str maps each to a
     * translate table and get_str maps each to a Java charset name; any other value falls back to
     * whatever def_text selects.
     */
    private static final int DOSTEXT_INT = 1;

    private static final int UNXTEXT_INT = 2;

    private static final int WINTEXT_INT = 3;

    private static final int KOITEXT_INT = 4;


    /**
     * Public setting names. DEF_TEXT and DEF_SLASH are also wrapped as Varchar2 keys below, and
     * get_setting answers DEF_SLASH from the container setting instead of rtl.
     */
    public static final String SETTING_SYS_DATE = "SYS_DATE";

    public static final String SETTING_DEF_TEXT = "DEF_TEXT";

    public static final String SETTING_DEF_SLASH = "DEF_SLASH";


    /**
     * Number forms of the code-page identifiers. _get_str compares against them with eq, and
     * set_def_text appends their text forms to def_cr_add, so DOSTEXT contributes "1" and KOITEXT
     * contributes "4".
     */
    public static final Number DOSTEXT = new Number(DOSTEXT_INT);

    public static final Number UNXTEXT = new Number(UNXTEXT_INT);

    public static final Number WINTEXT = new Number(WINTEXT_INT);

    public static final Number KOITEXT = new Number(KOITEXT_INT);



    /**
     * Thrown by open only when raising is true and f_open returned ENOENT. The string passed to
     * super is a message key, not the message itself.
     */
    public static final class invalid_path extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public invalid_path() {
            super("runtime.STDIO.invalid_path");
        }
    }


    /**
     * Thrown by open, check_fput, put_line and get_line when raising is true and the status code
     * is not one of the specific cases they test for.
     */
    public static final class invalid_operation extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public invalid_operation() {
            super("runtime.STDIO.invalid_operation");
        }
    }


    /**
     * Thrown by get_line when raising is true and the line read is longer than l_size, or longer
     * than the handle's lsize when l_size is null.
     */
    public static final class invalid_linesize extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public invalid_linesize() {
            super("runtime.STDIO.invalid_linesize");
        }
    }


    /**
     * Thrown by get_line when raising is true and read_str returned EIO or EPIPE.
     */
    public static final class read_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public read_error() {
            super("runtime.STDIO.read_error");
        }
    }


    /**
     * Profile name used when a user has no profile of their own. For this profile,
     * get_resource_value answers FIO_TEMP_DIR and FIO_HOME_DIR from container settings. fio_init
     * also falls back to its resources and merges its FIO_% entries under the user's.
     */
    private static final Varchar2 DEFAULT_PROFILE = new Varchar2("DEFAULT");

    
    /**
     * Setting names read by set_def_text through setting() when p_txt or p_add_cr is not given.
     */
    private static final Varchar2 DEF_TEXT = new Varchar2(SETTING_DEF_TEXT);

    private static final Varchar2 DEF_SLASH = new Varchar2(SETTING_DEF_SLASH);

    private static final Varchar2 DEF_CR_ADD = new Varchar2("DEF_CR_ADD");

    private static final Varchar2 STDIO_FN_TEXT = new Varchar2("STDIO_FILE_NAME_TEXT");

    /**
     * Setting names read by set_sizes through num_set when no explicit line or buffer size is
     * passed.
     */
    private static final Varchar2 STDIO_LINE_SIZE = new Varchar2("STDIO_LINE_SIZE");

    private static final Varchar2 STDIO_BUFFER_SIZE = new Varchar2("STDIO_BUFFER_SIZE");

    /**
     * Resource read in fio_init into fio_srch. correct_path replaces this path prefix with
     * fio_home at the start of any file name.
     */
    private static final Varchar2 FIO_REPLACE_DIR = new Varchar2("FIO_REPLACE_DIR");

    /**
     * Root and base directory resources that fio_init combines with fio_home before passing them
     * to FileManager.initialize.
     */
    private static final Varchar2 FIO_ROOT_DIR = new Varchar2("FIO_ROOT_DIR");

    private static final Varchar2 FIO_BASE_DIR = new Varchar2("FIO_BASE_DIR");

    /**
     * A value starting with Y, checked case-insensitively, sets fio_mkdir. That permits mkdir and
     * lets fdelete, fmove and f_copy act without first checking that the target is not a
     * directory.
     */
    private static final Varchar2 FIO_MAKE_DIR = new Varchar2("FIO_MAKE_DIR");

    /**
     * Answered for the DEFAULT profile from the container setting stdio.temp_path by
     * get_resource_value. It is not read from the profile store.
     */
    private static final Varchar2 FIO_TEMP_DIR = new Varchar2("FIO_TEMP_DIR");

    /**
     * Log file and debug level resources. fio_init passes them to FileManager.initialize, parsing
     * the level as an integer with 0 when it is empty or not numeric.
     */
    private static final Varchar2 FIO_LOG_FILE = new Varchar2("FIO_LOG_FILE");

    private static final Varchar2 FIO_DEBUG_LEVEL = new Varchar2("FIO_DEBUG_LEVEL");

    private static final Varchar2 JOB_PROFILE = new Varchar2("JOB_PROFILE");


    /**
     * get_jfio_resource first looks up this letter followed by the name, for example
     * JFIO_ROOT_DIR, and falls back to FIO_ROOT_DIR when that value is null.
     */
    private static final Varchar2 JFIO_PEFIX = new Varchar2("J");


    /**
     * Message keys used with group EXEC in Packages.message().error. The methods below pass the
     * same keys as string literals.
     */
    private static final String INTERNAL_ERROR = "INTERNAL_ERROR";

    private static final String EXTERNAL_ERROR = "EXTERNAL_ERROR";

    private static final String FORMON_ERROR = "FORMON_ERROR";

    private static final String FILEPATH = "FILEPATH";

    private static final String FILEMODE = "FILEMODE";

    private static final String FILEOPERATION = "FILEOPERATION";

    private static final String FILEHANDLE = "FILEHANDLE";

    private static final String FILEHANDLE0 = "FILEHANDLE0";

    private static final String LINESIZE = "LINESIZE";

    private static final String FILEWRITE = "FILEWRITE";

    private static final String FILEREAD = "FILEREAD";


    /**
     * Status returned in place of an exception. error_message maps this value back to
     * FIO_HANDLE_MSG's text.
     */
    private static final int FIO_HANDLE_ERR = -6501;

    private static final String FIO_HANDLE_MSG = "Invalid pointer-handle reference";

    /**
     * Returned whenever FileManager raises AccessDeniedException. fdelete, fmove and f_copy also
     * return it when the source is a directory, and mkdir returns it when fio_mkdir is false.
     */
    private static final int FIO_ACCESS_ERR = -6512;

    private static final String FIO_ACCESS_MSG = "FIO Access denied";

    private static final String INTERNAL_MSG = "Internal error";


    /**
     * Returned for handles that are unknown or rejected by the manager. Its value equals EBADF, so
     * error_message shows the same text for both.
     */
    private static final int INVALID_HANDLE_ERR = -9;

    private static final String INVALID_HANDLE_MSG = "Invalid handle error";

    /**
     * File-operation failure codes from -1002 to -1014. Each is returned from the IOException
     * catch of its own operation, and error_message has a case for every one.
     */
    private static final int OPEN_FILE_ERR = -1002;

    private static final String OPEN_FILE_MSG = "Open file error";

    private static final int CLOSE_FILE_ERR = -1003;

    private static final String CLOSE_FILE_MSG = "Close file error";

    private static final int READ_FILE_ERR = -1004;

    private static final String READ_FILE_MSG = "Read file error";

    private static final int WRITE_FILE_ERR = -1005;

    private static final String WRITE_FILE_MSG = "Write file error";

    private static final int LIST_FILES_ERR = -1006;

    private static final String LIST_FILES_MSG = "List files error";

    private static final int MAKE_DIR_ERR = -1007;

    private static final String MAKE_DIR_MSG = "Make directory error";

    private static final int RENAME_ERR = -1008;

    private static final String RENAME_MSG = "Rename error";

    private static final int REMOVE_ERR = -1009;

    private static final String REMOVE_MSG = "Remove error";

    private static final int FILE_INFO_ERR = -1010;

    private static final String FILE_INFO_MSG = "Get file info error";

    private static final int SEEK_FILE_ERR = -1011;

    private static final String SEEK_FILE_MSG = "Seek file error";

    private static final int COPY_ERR = -1012;

    private static final String COPY_MSG = "Copy error";

    private static final int ENCODING_ERR = -1013;

    private static final String ENCODING_MSG = "Unsupported Encoding";

    private static final int FLUSH_FILE_ERR = -1014;

    private static final String FLUSH_FILE_MSG = "Flush file error";


    /**
     * Same value as ENOENT. Because of that, error_message prints "No such file or directory" for
     * every not-found result of fdelete, fmove, flist, f_info and the open calls.
     */
    public static final int FILE_EXISTS_ERR = -2;

    private static final String FILE_EXISTS_MSG = "No such file or directory";

    /**
     * Returned by flist when listFiles raises InvalidOperationException.
     */
    public static final int NOT_DIR_ERR = -20;

    private static final String NOT_DIR_MSG = "Not a directory";

    /**
     * Returned by fdelete when remove raises InvalidOperationException.
     */
    public static final int DIR_NOT_EMPTY_ERR = -39;

    private static final String DIR_NOT_EMPTY_MSG = "Directory not empty";

    /**
     * Stays true until enable_buf runs. While it is true, write_buf and get_buf_text call
     * enable_buf first so the OutputPackage buffer is sized before first use; init sets it back to
     * true.
     */
    private java.lang.Boolean buf_enable = true; // Буферизация включена?


    /**
     * Environment table that fio_init fills from FIO_% profile resources and from the computed
     * paths. get_env and put_env upper-case the name they use as key; fio_init stores resource
     * names as they come.
     */
    private Map<String, String> fio_env = new HashMap<String, String>();

    /**
     * Cache of resource values keyed "PROFILE.NAME". get_resource fills it, including null
     * results, set_resource updates or removes entries, and init_resource clears one entry or all
     * of them.
     */
    private Map<String, Varchar2> profs = new HashMap<String, Varchar2>();



    private static final String strdos = "Cp866";      // Ibm866
      // Ibm866
    private static final String strunx = "ISO8859_5";

    private static final String strwin = "Cp1251";     // windows-1251
     // windows-1251
    private static final String strkoi = "KOI8_R";     // koi8-r
     // koi8-r
    private static Varchar2 _strdos; // Ibm866
 // Ibm866
    private static Varchar2 _strunx;

    /**
     * The four static translate tables, built once by set_def_text when _strdos is null or
     * SQL-null and then shared by every instance in the JVM.
     */
    private static Varchar2 _strwin; // windows-1251
 // windows-1251
    private static Varchar2 _strkoi; // koi8-r
 // koi8-r

    private static final String ENCODING_WIN = "W";

    /**
     * First-letter codes. set_def_text matches the first character of p_txt or DEF_TEXT against
     * them, so "win" upper-cased gives W and therefore WINTEXT_INT. In p_add_cr these letters are
     * searched anywhere in the string, so "DW" selects both DOS and Windows.
     */
    private static final String ENCODING_DOS = "D";

    private static final String ENCODING_KOI = "K";

    private static final String ENCODING_UNIX = "U";


    /**
     * set_def_text switches slash to a backslash only when the first character of p_slash equals
     * this string; any other character yields "/".
     */
    private static final String BACK_SLASH_STRING = "\\";

    private static final String SLASH_STRING = "/";

    private static final String DOT_STRING = ".";


    /**
     * Negative errno-style codes. open, close, check_fput, put_line and get_line branch on ENOENT,
     * EINVAL, EIO and EPIPE to choose between exceptions and messages.
     */
    private static final Integer ENOENT = -2;

    private static final Integer EIO = -5;

    private static final Integer EBADF = -9;

    private static final Integer EACCES = -13;

    private static final Integer EFAULT = -14;

    private static final Integer EBUSY = -16;

    private static final Integer ETXTBSY = -26;

    private static final Integer EPIPE = -32;


    /**
     * write_buf sends text longer than 4000 characters as several OutputPackage lines.
     * get_buf_text treats a line of exactly this length ending in LSEP as a piece to join with the
     * next one.
     */
    private static final int BUFFER_LINE_SIZE = 4000;

    /**
     * Upper bound of 1,000,000 for the output buffer. enable_buf asks for an unlimited (null) size
     * above it, and put_buf stops growing the buffer once last_buf_size reaches it.
     */
    private static final int BUFFER_LIMIT_SIZE = 1000000;


    /**
     * Default code page, 1 to 4, set by set_def_text. Null in_text and out_text parameters default
     * to it, so when both are null the two codes are equal and no translation is done.
     */
    private int def_text; // Перекодировка файлов (1 - Dos/Ibm866, 2 - Unix/ISO8859,
 // Перекодировка файлов (1 - Dos/Ibm866, 2 - Unix/ISO8859,
                          // 3 - Windows/Windows-1251, 4 - Koi/Koi8-R)
    private long stdio_line_size; // Размер буфера для чтения строки
 // Размер буфера для чтения строки
    private long stdio_buf_size; // Размер буфера для транзакции
 // Размер буфера для транзакции

    private long last_buf_size; // Текущий размер буфера
 // Текущий размер буфера
    private long max_buf_size; // Максимальный размер буфера

    /**
     * Set by get_buf_text when the next buffered line would push its result past 32000 characters.
     * That line stays in buf_text and is returned first on the following call.
     */
    private boolean buf_err = false; // Флаг ошибки записи в буфер для транзакций
 // Флаг ошибки записи в буфер для транзакций
    private Varchar2 buf_text = Null.toVarchar2(); // Накопленное содержимое буфера для транзакций
 // Дополнительные режимы для кодировок
    private String fio_home = ""; // Домашний каталог для доступа к файлам на сервере
 // Домашний каталог для доступа к файлам на сервере
    private String fio_srch = ""; // Путь, по которому ищем файлы на сервере
 // Путь, по которому ищем файлы на сервере
    private String slash = ""; // Разделитель для каталогов (\/)
 // Разделитель для каталогов (\/)

    /**
     * Конструктор.
     */
    public stdio() {
        // The provider object is handed to the inherited package class, which owns the package
        // constants such as STDIOLINESIZE and STDIOPIPENAME used below.
        super(new CorePackageProviderImpl());
    }


    /**
     * Перекодирует строку.
     */
    @PackageImplFunction(name = "transform", resbase = "varchar2")
    public Varchar2 transform(
            @PackageImplFunctionParam(name = "txt", dir = "in", base = "varchar2") Varchar2 txt,
            @PackageImplFunctionParam(name = "in_text", dir = "in", base = "pls_integer") Number in_text,
            @PackageImplFunctionParam(name = "out_text", dir = "in", base = "pls_integer") Number out_text) {

        // Makes sure def_text and the static tables exist before they are read. After the first
        // call set_def_text clears init_text, so this runs once per initialisation.
        if (init_text) {
            set_def_text(Null.toVarchar2());
        }

        // A null in or out code falls back to def_text. For example, a call with in_text 3 and
        // out_text null converts from Windows to the default page.
        Number v_in = standard.nvl(in_text, new Number(def_text));
        Number v_out = standard.nvl(out_text, new Number(def_text));
        if (v_in == v_out) {
            return new Varchar2(txt);
        } else {
            // _get_str picks the table for each code, and translate maps the characters of the
            // source table onto the target table.
            return standard.translate(txt, _get_str(v_in), _get_str(v_out));
        }
    }


    /**
     * Code 1 gives the DOS table, 2 the ISO table, 3 the Windows table and 4 the KOI table. Any
     * other code, for example 7, uses def_text instead: DOS, Windows or KOI for 1, 3 or 4, and the
     * ISO table for everything else.
     */
    private Varchar2 _get_str(Number typ) {
        if (typ.eq(DOSTEXT).booleanValue()) {
            return _strdos;
        } else if (typ.eq(UNXTEXT).booleanValue()) {
            return _strunx;
        } else if (typ.eq(WINTEXT).booleanValue()) {
            return _strwin;
        } else if (typ.eq(KOITEXT).booleanValue()) {
            return _strkoi;
        } else {
            if (def_text == DOSTEXT_INT) {
                return _strdos;
            } else if (def_text == WINTEXT_INT) {
                return _strwin;
            } else if (def_text == KOITEXT_INT) {
                return _strkoi;
            } else {
                return _strunx;
            }
        }
    }


    /**
     * Устаналивает параметры файлового процессора по умолчанию.<br>
     *
     * @param p_txt
     *            код кодировки, определяется по первому символу<br>
     *            - W: Windows кодировка <br>
     *            - D: Dos кодировка <br>
     *            - K: Koi кодировка <br>
     *            - прочие значения: Unix кодировка <br>
     *            если не задан, берется из настройки DEF_TEXT <br>
     * @param p_slash
     *            код разделителя для спецификации пути к файлу<br>
     *            \ - обратная косая черта, иначе / <br>
     *            если не задан, разделитель не меняется <br>
     * @param p_add_cr
     *            "дополнительная" строка, управляющая обработкой кодировок<br>
     *            наличие в строке символов D, U, W, K - воспринимать файлы с
     *            концом строки в формате, соответствующем кодировке <br>
     * @param p_name_txt
     *            тип кодировки имен файлов<br>
     * @deprecated
     */
    @Deprecated
    public void set_def_text(Varchar2 p_txt, Varchar2 p_slash,
            Varchar2 p_add_cr, Varchar2 p_name_txt) {

        // Missing trailing arguments become SQL nulls, so the isNull checks further down work
        // without separate Java null checks.
        if (p_add_cr == null) p_add_cr = Null.toVarchar2();
        if (p_name_txt == null) p_name_txt = Null.toVarchar2();

        // The tables are static and are built only while _strdos is unset, so only the first call
        // in the JVM pays for building them. Each of the four tables holds 67 codes, which keeps
        // any two of them usable as the from and to sets of translate.
        if (_strdos == null || _strdos.isNull().booleanValue()) {
            // IBM866 -> CP866 (Cp866)
            int[] dos = { 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143,
                          144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159,
                          160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175,
                          224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239,
                          240, 241, 252 };
            _strdos = new Varchar2(StringLibrary.codes2string(dos));

            // ISO8859-5 (ISO8859_5)
            int[] unx = { 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191,
                          192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207,
                          208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223,
                          224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239,
                          161, 241, 240 };
            _strunx = new Varchar2(StringLibrary.codes2string(unx));

            // windows-1251 (Cp1251)
            int[] win = { 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207,
                          208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223,
                          224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239,
                          240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255,
                          168, 184, 185 };
            _strwin = new Varchar2(StringLibrary.codes2string(win));

            // KOI8-R (KOI8_R)
            int[] koi = { 225, 226, 247, 231, 228, 229, 246, 250, 233, 234, 235, 236, 237, 238, 239, 240,
                          242, 243, 244, 245, 230, 232, 227, 254, 251, 253, 255, 249, 248, 252, 224, 241,
                          193, 194, 215, 199, 196, 197, 214, 218, 201, 202, 203, 204, 205, 206, 207, 208,
                          210, 211, 212, 213, 198, 200, 195, 222, 219, 221, 223, 217, 216, 220, 192, 209,
                          179, 163, 191 };
            _strkoi = new Varchar2(StringLibrary.codes2string(koi));

        }

        // Without p_txt the DEF_TEXT setting decides. Only its first character counts,
        // upper-cased, and anything other than W, D or K, including an empty setting, gives the
        // Unix code 2.
        if (p_txt == null || p_txt.isNull_booleanValue()) {
            String v_txt = standard.nvl(setting(DEF_TEXT).substr(1, 1).getValue(), "").toUpperCase();
            if (ENCODING_WIN.equals(v_txt)) {
                def_text = WINTEXT_INT;
            } else if (ENCODING_DOS.equals(v_txt)) {
                def_text = DOSTEXT_INT;
            } else if (ENCODING_KOI.equals(v_txt)) {
                def_text = KOITEXT_INT;
            } else {
                def_text = UNXTEXT_INT;
            }
        } else {
            // An explicit p_txt is read the same way. For example, "koi8" upper-cases to K and
            // sets def_text to 4, while "cp1251" starts with C and gives 2.
            String v_txt = standard.nvl(p_txt.substr(1, 1).getValue(), "").toUpperCase();
            if (ENCODING_WIN.equals(v_txt)) {
                def_text = WINTEXT_INT;
            } else if (ENCODING_DOS.equals(v_txt)) {
                def_text = DOSTEXT_INT;
            } else if (ENCODING_KOI.equals(v_txt)) {
                def_text = KOITEXT_INT;
            } else {
                def_text = UNXTEXT_INT;
            }
        }

        // A null p_slash leaves slash unchanged. Only a leading backslash selects "\\"; a leading
        // "/" or any other character sets "/".
        if (p_slash != null && !p_slash.isNull_booleanValue()) {
            String v_slash = standard.nvl(p_slash.substr(1, 1).getValue(), "");
            if (v_slash.equals(BACK_SLASH_STRING)) {
                slash = BACK_SLASH_STRING;
            } else {
                slash = SLASH_STRING;
            }
        }

        // The CR list comes from p_add_cr when given, otherwise from the DEF_CR_ADD setting, using
        // at most 100 characters. When both are empty, "DK" is used, so DOS and KOI text get CR+LF
        // line ends by default.
        String v_cr;
        if (!(p_add_cr.isNull_booleanValue())) {
            v_cr = standard.nvl(p_add_cr.substr(1, 100).getValue(), "");
        } else {
            v_cr = standard.nvl(setting(DEF_CR_ADD).substr(1, 100).getValue(), "");
        }
        v_cr = (v_cr.length() != 0) ? v_cr.toUpperCase() : "DK";

        // def_cr_add is rebuilt as a string of code digits, for example "DK" gives "14" and "WU"
        // gives "23". write_str, putf and read_str test membership with indexOf or instr on the
        // text form of a code.
        def_cr_add = "";
        if (v_cr.indexOf(ENCODING_DOS) >= 0) {
            def_cr_add += DOSTEXT.toString();
        }
        if (v_cr.indexOf(ENCODING_UNIX) >= 0) {
            def_cr_add += UNXTEXT.toString();
        }
        if (v_cr.indexOf(ENCODING_WIN) >= 0) {
            def_cr_add += WINTEXT.toString();
        }
        if (v_cr.indexOf(ENCODING_KOI) >= 0) {
            def_cr_add += KOITEXT.toString();
        }

        // Cleared so that transform, putf and fio_init skip this setup from now on. init sets the
        // flag back to true.
        init_text = false; // Установка параметров умолчания произведена
    }


    /**
     * @param p_txt
     *            код кодировки, определяется по первому символу<br>
     *            - W: Windows кодировка <br>
     *            - D: Dos кодировка <br>
     *            - K: Koi кодировка <br>
     *            - прочие значения: Unix кодировка <br>
     * @param p_slash
     *            код разделителя для спецификации пути к файлу<br>
     *            \ - обратная косая черта, иначе / <br>
     * @param p_add_cr
     *            "дополнительная" строка, управляющая обработкой кодировок<br>
     *            наличие в строке символов D, U, W, K - воспринимать файлы с
     *            концом строки в формате, соответствующем кодировке <br>
     */
    public void set_def_text(Varchar2 p_txt, Varchar2 p_slash,
            Varchar2 p_add_cr) {
        // Keeps the name-text argument null. In the four-argument form p_name_txt is only
        // defaulted, so these overloads behave the same.
        this.set_def_text(p_txt, p_slash, p_add_cr, Null.toVarchar2());
    }


    /**
     * @param p_txt
     *            код кодировки, определяется по первому символу<br>
     *            - W: Windows кодировка <br>
     *            - D: Dos кодировка <br>
     *            - K: Koi кодировка <br>
     *            - прочие значения: Unix кодировка <br>
     * @param p_slash
     *            код разделителя для спецификации пути к файлу<br>
     *            \ - обратная косая черта, иначе / <br>
     */
    public void set_def_text(Varchar2 p_txt, Varchar2 p_slash) {
        // Leaves the CR list to the DEF_CR_ADD setting, or to "DK" when that setting is empty.
        this.set_def_text(p_txt, p_slash, Null.toVarchar2(),
                Null.toVarchar2());
    }


    /**
     * @param p_txt
     *            код кодировки, определяется по первому символу<br>
     *            - W: Windows кодировка <br>
     *            - D: Dos кодировка <br>
     *            - K: Koi кодировка <br>
     *            - прочие значения: Unix кодировка <br>
     */
    public void set_def_text(Varchar2 p_txt) {
        // The slash separator is left as it is, because a null p_slash skips that step.
        this.set_def_text(p_txt, Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2());
    }


    /**
     * Устанавливает размеры буфера для транзакций.
     * 
     * @param line_size
     *            размер строки (буфера) для чтения данных
     * @param buffer_size
     *            размер буфера для транзакций
     */
    public void set_sizes(Number line_size, Number buffer_size) {
        // Explicit sizes take precedence. Otherwise the STDIO_LINE_SIZE and STDIO_BUFFER_SIZE
        // settings are read through num_set.
        Number v_line;
        if (line_size != null && !line_size.isNull_booleanValue()) {
            v_line = new Number(line_size);
        } else {
            v_line = num_set(STDIO_LINE_SIZE);
        }
        Number v_buf;
        if (buffer_size != null && !buffer_size.isNull_booleanValue()) {
            v_buf = new Number(buffer_size);
        } else {
            v_buf = num_set(STDIO_BUFFER_SIZE);
        }

        // Zero or negative values are replaced by the inherited defaults STDIOLINESIZE and
        // STDIOBUFFERSIZE. For example, a line size of 0 or -5 gives STDIOLINESIZE.
        if (v_line.le(0).booleanValue()) {
            v_line.assign(STDIOLINESIZE);
        }
        if (v_buf.le(0).booleanValue()) {
            v_buf.assign(STDIOBUFFERSIZE);
        }

        // A value that is still SQL-null, for example because the setting does not exist, also
        // becomes the default before being stored as a long.
        this.stdio_line_size = v_line.isNull_booleanValue() ? STDIOLINESIZE.getLongValue() : v_line.getLongValue();
        this.stdio_buf_size = v_buf.isNull_booleanValue() ? STDIOBUFFERSIZE.getLongValue() : v_buf.getLongValue();
        // Cleared so that get_sizes, get_buf_sizes, enable_buf and fio_init stop calling
        // set_sizes; init sets it back to true.
        this.init_sizes = false;
    }


    /**
     * @param line_size
     *            размер строки (буфера) для чтения данных
     */
    public void set_sizes(Number line_size) {
        this.set_sizes(line_size, Null.toNumber());
    }


    /**
     * Устанавливает размеры буфера для транзакций.
     */
    public void set_sizes() {
        this.set_sizes(Null.toNumber(), Null.toNumber());
    }


    /**
     * Получает текущие размеры буфера для транзакций.
     * 
     * @param line_size
     *            размер строки (буфера) для чтения данных
     * @param buffer_size
     *            размер буфера для транзакций
     */
    public void get_sizes(Number line_size, Number buffer_size) {
        // Reads settings on first use. Then the stored sizes are copied into the caller's Number
        // objects, which therefore must not be Java null.
        if (this.init_sizes) {
            this.set_sizes();
        }

        line_size.assign(this.stdio_line_size);
        buffer_size.assign(this.stdio_buf_size);
    }


    /**
     * Возвращает текущий и максимальный размеры буфера.
     * 
     * @param cur_size
     *            текущий размер буфера
     * @param max_size
     *            максимальный размер буфера
     */
    public void get_buf_sizes(Number cur_size, Number max_size) {
        // last_buf_size is the size last passed to the output package by enable_buf. max_buf_size
        // is the largest such size since the last call that cleared the buffer.
        if (this.init_sizes) {
            this.set_sizes();
        }

        cur_size.assign(last_buf_size);
        max_size.assign(max_buf_size);
    }



	/**
	 * Thrown by open when raising is true and f_open returned EINVAL, which comes from
	 * InvalidOperationException in openFile.
	 */
	public final static class invalid_mode extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

		public invalid_mode() {
			super("runtime.STDIO.invalid_mode");
		}
	}


	/**
	 * Thrown by close, check_fput, put_line and get_line when raising is true and the status is
	 * EINVAL.
	 */
	public final static class invalid_filehandle extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

		public invalid_filehandle() {
			super("runtime.STDIO.invalid_filehandle");
		}
	}


	/**
	 * Thrown by close for any failing status other than EINVAL, and by check_fput and put_line for
	 * EIO or EPIPE, when raising is true.
	 */
	public final static class write_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

		public write_error() {
			super("runtime.STDIO.write_error");
		}
	}


	/**
	 * Open-file records keyed by the FileManager handle. fopen, fcreate and f_open add entries;
	 * fclose, f_close and f_closeall remove them. The handle checks in f_read, f_write, f_seek,
	 * read_str and write_str test membership here.
	 */
	private Map<Integer, FileInfoT> ffio = new HashMap<Integer, FileInfoT>();

	/**
	 * Line feed and carriage return characters used as list separators and line ends by file_list,
	 * putf, read_dir and get_buf_text.
	 */
	private final static String LF = String.valueOf((char)10);

	private final static String CR = String.valueOf((char)13);

	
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
		// Null defaults: raising becomes FALSE and line_size becomes SQL-null, so the lsize
		// override below is skipped.
		if (raising == null) raising = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		if (line_size == null) line_size = Null.toNumber();
		// The first call of a session initialises the file manager and reads the profile
		// directories.
		if (fio_pid.equals(0)) fio_init();
		// location_ starts as the bare separator, so a null location opens the file name at the
		// root. With slash "/" and filename "a.txt", f_open receives "/a.txt".
		Varchar2 location_ = new Varchar2(slash);
		// A location already ending in either kind of slash is kept as it is. Otherwise slash is
		// appended, so "in" becomes "in/" and "in\\" stays "in\\".
		if (location != null && !location.isNull_booleanValue()) {
			String l = location.getValue();
			l = l.substring(l.length()-1);
			if (l.equals("\\") || l.equals("/"))
				location_.assign(location);
			else
				location_.assign(location.concat(slash));
		}
		// f_open is called with p_chk FALSE. It normalises the mode and records the handle
		// together with the default line size.
		ru.fentetec.platform.core.runtime.type.Number idx = f_open(location_.concat(filename), open_mode, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, name_text);
		// For a positive handle, an explicit positive line_size overrides the lsize that f_open
		// stored, which get_line later uses as its limit.
		if (idx.gt(0).booleanValue()) {
			if (line_size.gt(0).booleanValue())
				ffio.get(idx.getIntValue()).lsize = line_size.getLongValue(); 
		} else {
			// On failure, raising selects an exception; otherwise an EXEC message is sent. ENOENT
			// reports the path, EINVAL reports the mode, and every other code reports the
			// operation.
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
		// The status is returned unchanged, so when no exception is thrown the caller still sees
		// the negative code.
		return idx;
	}


	/**
	 * Shorter forms fill the missing arguments with FALSE for raising and SQL-null for line_size
	 * and name_text.
	 */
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
		// f_close sets file to null only when the close succeeds. In both error branches below,
		// file therefore still holds the handle for get_file_name.
		ru.fentetec.platform.core.runtime.type.Number idx = f_close(file);
		// raising is defaulted after the close has been attempted, because it only affects how a
		// failure is reported.
		if (raising == null) raising = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		// Status 0 means the file was closed and its ffio record removed.
		if (idx.eq(0).booleanValue()) return;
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


	/**
	 * f_closeall with null closes every open file and also drops all directory records.
	 */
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
		// A null file is treated as handle 0. The result is TRUE only when the manager is
		// initialised and ffio holds the handle.
		int iFile = 0;
		if (file != null && !file.isNull_booleanValue()) {
			iFile = file.getIntValue();
		}
		return new ru.fentetec.platform.core.runtime.type.Boolean(fio_pid > 0 && ffio.containsKey(iFile));
		}

	
	/**
	 * Writes nothing (a null raw buffer) and asks fput to flush, so flush failures are reported
	 * through check_fput like write failures.
	 */
	public void flush(ru.fentetec.platform.core.runtime.type.Number file, ru.fentetec.platform.core.runtime.type.Boolean raising) {
		fput(file, Null.toRaw(), raising, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
	}


	public void flush( ru.fentetec.platform.core.runtime.type.Number file) {
		flush(file, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
	}


	/**
	 * A null or empty buffer writes nothing and idx stays 0. Otherwise write_str with p_nl FALSE
	 * writes the converted text without adding a line end.
	 */
	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Boolean p_flash, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text) {
		ru.fentetec.platform.core.runtime.type.Number idx = new ru.fentetec.platform.core.runtime.type.Number(0);
		if (buffer != null && !buffer.isNull_booleanValue()) {
			idx.assign(write_str(file, buffer, in_text, out_text, ru.fentetec.platform.core.runtime.type.Boolean.FALSE));
		}
		check_fput(idx, file, raising, p_flash);
	}

	
	/**
	 * Raw data goes through the Raw overload of write_str, which accepts only the default code
	 * page in both directions.
	 */
	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Raw buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Boolean p_flash, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text) {
		ru.fentetec.platform.core.runtime.type.Number idx = new ru.fentetec.platform.core.runtime.type.Number(0);
		if (buffer != null && !buffer.isNull_booleanValue()) {
			idx.assign(write_str(file, buffer, in_text, out_text, ru.fentetec.platform.core.runtime.type.Boolean.FALSE));
		}
		check_fput(idx, file, raising, p_flash);
	}


	/**
	 * Flushes only when p_flash is TRUE and the write did not fail. Negative codes then map as
	 * follows: EINVAL gives invalid_filehandle, EIO or EPIPE gives write_error, and everything
	 * else gives invalid_operation; when raising is FALSE an EXEC message is sent instead.
	 */
	private void check_fput(ru.fentetec.platform.core.runtime.type.Number idx, ru.fentetec.platform.core.runtime.type.Number file, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Boolean p_flash) {
		if (p_flash == null) p_flash = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		if (p_flash.and(idx.ge(0)).booleanValue()) {
			idx.assign(f_flush(file));
		}
		if (raising == null) raising = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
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

	
	/**
	 * Shorter fput forms pass Java null for the code pages; write_str's nvl defaults then resolve
	 * them to def_text.
	 */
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


	/**
	 * Without raising or flush, a failure only produces an EXEC message.
	 */
	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer) {
		fput(file, buffer, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, null, null);
	}


	public void fput(ru.fentetec.platform.core.runtime.type.Number file, Raw buffer) {
		fput(file, buffer, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, null, null);
	}


	/**
	 * Formats a line from a template and writes it without an automatic line end.
	 */
	public void putf(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 format, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text, Varchar2 p_text1, Varchar2 p_text2, Varchar2 p_text3, Varchar2 p_text4, Varchar2 p_text5) {
		// buf stays an empty Varchar2 when format is null, so fput then writes nothing.
		Varchar2 buf = new Varchar2();
		// def_text and def_cr_add must be set before they are read, so defaults are loaded on
		// first use.
		if(init_text) {
			set_def_text(Null.toVarchar2());
		}
		ru.fentetec.platform.core.runtime.type.Number v_in = standard.nvl(in_text, new ru.fentetec.platform.core.runtime.type.Number(def_text));
		ru.fentetec.platform.core.runtime.type.Number v_out = standard.nvl(out_text, new ru.fentetec.platform.core.runtime.type.Number(def_text));
		Varchar2 nl;
		// nl is CR+LF when the output code appears in def_cr_add. For example, with def_cr_add
		// "14" an output code of 1 gives CR+LF and 3 gives LF alone.
		if (def_cr_add.indexOf(String.valueOf(v_out)) >= 0) nl = new Varchar2(CR+LF);
		else nl = new Varchar2(LF);
		// Parameters %1 to %5 are substituted first, so escape sequences inside parameter text are
		// expanded as well. Then \n, \t and \\ are replaced in that order.
		if (format != null) {
			// подстановка параметров %1..%5 и разбор escape-последовательностей
			buf = format.replace(new Varchar2("%1"), p_text1);
			buf = buf.replace(new Varchar2("%2"), p_text2);
			buf = buf.replace(new Varchar2("%3"), p_text3);
			buf = buf.replace(new Varchar2("%4"), p_text4);
			buf = buf.replace(new Varchar2("%5"), p_text5);
			buf = buf.replace(new Varchar2("\\n"), nl);
			buf = buf.replace(new Varchar2("\\t"), standard.chr(new ru.fentetec.platform.core.runtime.type.Number(9)));
			buf = buf.replace(new Varchar2("\\\\"), new Varchar2("\\"));
			// Translation runs after all substitutions, so parameter values are converted together
			// with the template text.
			if (!v_in.eq(v_out).booleanValue())
				buf.assign(standard.translate(buf, _get_str(v_in), _get_str(v_out)));
		}
		// Written through fput with p_nl FALSE, so line ends come only from \n sequences in the
		// format.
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
		// write_str defaults p_nl to TRUE and appends LF or CR+LF according to the output code.
		ru.fentetec.platform.core.runtime.type.Number idx = new ru.fentetec.platform.core.runtime.type.Number(0);
		idx = write_str(file, buffer, in_text, out_text);
		if (raising == null) raising = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		// Non-negative results are byte counts. Negative codes map to exceptions or messages the
		// same way as in check_fput.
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


    /**
     * Shorter put_line forms default out_text, and then in_text and raising, to null or FALSE.
     */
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


    /**
     * Two DEL characters (code 127) that mark an OutputPackage line which write_buf cut at the
     * 4000-character limit. get_buf_text strips them and joins the piece to the next one without
     * LF.
     */
    private final static String LSEP = String.valueOf((char) 127) + String.valueOf((char) 127);

    /**
     * Position of the last character of the current text that write_buf has passed to the output
     * package. After an overflow, put_buf reads it to know how much went through, then sets it
     * back to 0.
     */
    private ru.fentetec.platform.core.runtime.type.Number buf_written = Null.toNumber();


    /**
     * Procedure form of get_line. It raises no_data_found when get_line returns FALSE, which
     * happens at end of file.
     */
    @PackageImplFunction(name = "get_line")
    public void get_line$procedure(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") ru.fentetec.platform.core.runtime.type.Number file, @PackageImplFunctionParam(name = "buffer", dir = "out", base = "varchar2") Varchar2 buffer, @PackageImplFunctionParam(name = "raising", dir = "in", base = "boolean", def = "false") ru.fentetec.platform.core.runtime.type.Boolean raising, @PackageImplFunctionParam(name = "in_text", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number in_text, @PackageImplFunctionParam(name = "out_text", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number out_text, @PackageImplFunctionParam(name = "l_size", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number l_size) {
        if (ru.fentetec.platform.core.runtime.type.Boolean.not(get_line(file, buffer, raising, in_text, out_text, l_size)).booleanValue()) {
            throw new ru.fentetec.platform.core.packages.rtl.no_data_found();
        }
    }


    public void get_line$procedure(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text) {
        get_line$procedure(file, buffer, raising, in_text, out_text, Null.toNumber());
    }


    public void get_line$procedure(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text) {
        get_line$procedure(file, buffer, raising, in_text, Null.toNumber(), Null.toNumber());
    }


    public void get_line$procedure(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising) {
        get_line$procedure(file, buffer, raising, Null.toNumber(), Null.toNumber(), Null.toNumber());
    }


    public void get_line$procedure(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer) {
        get_line$procedure(file, buffer, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber(), Null.toNumber(), Null.toNumber());
    }



    @PackageImplFunction(name = "get_line", resbase = "boolean")
    public ru.fentetec.platform.core.runtime.type.Boolean get_line(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") ru.fentetec.platform.core.runtime.type.Number file, @PackageImplFunctionParam(name = "buffer", dir = "out", base = "varchar2") Varchar2 buffer, @PackageImplFunctionParam(name = "raising", dir = "in", base = "boolean", def = "false") ru.fentetec.platform.core.runtime.type.Boolean raising, @PackageImplFunctionParam(name = "in_text", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number in_text, @PackageImplFunctionParam(name = "out_text", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number out_text, @PackageImplFunctionParam(name = "l_size", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number l_size) {
        // read_str reads one line in line mode, removes its line end and converts it into buf. idx
        // receives the number of raw bytes read.
        final Varchar2 buf = Null.toVarchar2();
        ru.fentetec.platform.core.runtime.type.Number idx = new ru.fentetec.platform.core.runtime.type.Number();

        idx.assign(read_str(file, buf, in_text, out_text));
        if (raising == null) {
            raising = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
        }
        // Zero bytes means end of file, or an InvalidOperationException in read_str. An empty line
        // still returns 1 byte, so it yields TRUE with a null buffer.
        if (idx.eq(0).booleanValue()) {
            buffer.assign(Null.toVarchar2());
            return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
        } else if (idx.ge(0).booleanValue()) {
            // The limit is l_size when given, otherwise the lsize stored in the handle's ffio
            // record.
            ru.fentetec.platform.core.runtime.type.Number l = l_size != null && !l_size.isNull_booleanValue() ? l_size : new ru.fentetec.platform.core.runtime.type.Number(ffio.get(file.getIntValue()).lsize);

            // An over-long line raises invalid_linesize or sends LINESIZE. When no exception is
            // thrown the whole line is still returned.
            if (buf.length().gt(l).booleanValue()) {
                if (raising.booleanValue()) {
                    throw new invalid_linesize();
                } else {
                    Packages.message().error("EXEC", "LINESIZE", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue(), l.toString());
                }
            }
            buffer.assign(buf);
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        } else {
            if(idx.eq(EINVAL.intValue()).booleanValue()){
                if (raising.booleanValue()) {
                    throw new invalid_filehandle();
                } else {
                    Packages.message().error("EXEC", "FILEHANDLE", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
                }
            }
            else if (idx.eq(EIO.intValue()).booleanValue() || idx.eq(EPIPE.intValue()).booleanValue()) {
                if (raising.booleanValue()) {
                    throw new read_error();
                } else {
                    Packages.message().error("EXEC", "FILEREAD", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
                }
            } else {
                if (raising.booleanValue()) {
                    throw new invalid_operation();
                } else {
                    Packages.message().error("EXEC", "FILEOPERATION", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
                }
            }
        }
        // Error paths that do not throw end here with Boolean NULL, which is distinct from the
        // FALSE returned for end of file.
        return ru.fentetec.platform.core.runtime.type.Boolean.NULL;
    }


    /**
     * Shorter get_line forms pass SQL nulls for the missing code pages and size.
     */
    public ru.fentetec.platform.core.runtime.type.Boolean get_line(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text) {
        return get_line(file, buffer, raising, in_text, out_text, Null.toNumber());
    }


    public ru.fentetec.platform.core.runtime.type.Boolean get_line(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text) {
        return get_line(file, buffer, raising, in_text, Null.toNumber(), Null.toNumber());
    }


    public ru.fentetec.platform.core.runtime.type.Boolean get_line(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising) {
        return get_line(file, buffer, raising, Null.toNumber(), Null.toNumber(), Null.toNumber());
    }


    public ru.fentetec.platform.core.runtime.type.Boolean get_line(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer) {
        return get_line(file, buffer, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber(), Null.toNumber(), Null.toNumber());
    }


    /**
     * Returns how many characters of p_text reached the output buffer, growing the buffer on
     * request.
     */
    public ru.fentetec.platform.core.runtime.type.Number put_buf(Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Boolean p_nl, ru.fentetec.platform.core.runtime.type.Boolean p_expand) {

        // Null or SQL-null text counts as length 0, which write_buf turns into an empty line when
        // p_nl is TRUE.
        int len = (p_text != null && !p_text.isNull_booleanValue() ? p_text.getValue().length() : 0);
        if (p_nl == null) {
            p_nl = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        if (p_expand == null) {
            p_expand = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
        }
        // If the output package raises BufferOverflowException, buf_written tells how far
        // write_buf got. Only when that is short of the text length is anything retried.
        try {
            write_buf(p_text, p_nl);
        } catch (BufferOverflowException e) {
            if (buf_written.lt(len).booleanValue()) {
                len = buf_written.getIntValue();
                // Growth stops once last_buf_size reaches 1,000,000. For example, 990000 grows by
                // 10000 to the limit, while 20000 grows by 32768 to 52768.
                if (p_expand.booleanValue() && last_buf_size < BUFFER_LIMIT_SIZE) {
                    // grow the buffer by at most 32768 and write the rest of the text
                    long i = BUFFER_LIMIT_SIZE - last_buf_size;
                    i = (i > 0 && i < 32768) ? i : 32768;
                    // p_clear FALSE keeps what is already buffered while the size is raised.
                    enable_buf(new ru.fentetec.platform.core.runtime.type.Number(last_buf_size + i), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
                    // The rest of the text, starting at position len + 1, is written recursively
                    // with p_expand TRUE, so it can grow again until the limit, and its count is
                    // added.
                    len += put_buf(p_text.substr(new ru.fentetec.platform.core.runtime.type.Number(len + 1)), p_nl, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getIntValue();
                }
            }
            // Reset in every overflow case so the next write starts counting from zero.
            buf_written.assign(0);
        }
        return new ru.fentetec.platform.core.runtime.type.Number(len);
    }


    public ru.fentetec.platform.core.runtime.type.Number put_buf(Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Boolean p_nl) {
        return put_buf(p_text, p_nl, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }


    public ru.fentetec.platform.core.runtime.type.Number put_buf(Varchar2 p_text) {
        return put_buf(p_text, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }


    /**
     * Sends text to the OutputPackage buffer. It may raise the package's BufferOverflowException,
     * which put_buf and put_line_buf catch.
     */
    public void write_buf(Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Boolean p_nl) {
        int len = (p_text != null && !p_text.isNull_booleanValue() ? p_text.getValue().length() : 0);
        if (p_nl == null) {
            p_nl = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        // Reset before writing so an overflow during this call reports only this text's progress.
        buf_written.assign(0);
        // The first write sizes the buffer through enable_buf(). That call clears, so anything
        // buffered earlier is dropped only on this first use.
        if (buf_enable) {
            enable_buf();
        }
        // Short text goes out as one line. With p_nl FALSE, put is used and empty text writes
        // nothing at all.
        if (len <= BUFFER_LINE_SIZE) {
            if (p_nl.booleanValue()) {
                if (len > 0) {
                    Context.getPackage(OutputPackage.class).put_line(p_text);
                } else {
                    Context.getPackage(OutputPackage.class).new_line();
                }
            } else if (len > 0) {
                Context.getPackage(OutputPackage.class).put(p_text);
            }
        } else {
            // long text is written in lines of at most 4000 characters; a split line ends with LSEP
            ru.fentetec.platform.core.runtime.type.Number len1 = Null.toNumber();
            // pos0 is the 1-based start of the current piece, pos1 its end, and len1 its length.
            // All three are Numbers because substr and instr work on them.
            ru.fentetec.platform.core.runtime.type.Number pos0 = new ru.fentetec.platform.core.runtime.type.Number(1);
            ru.fentetec.platform.core.runtime.type.Number pos1 = Null.toNumber();

            do {
                boolean b_add_sep = false;
                // Each piece ends at the next LF, which is itself not written, unless a cut at
                // 4000 characters comes first.
                pos1.assign(p_text.instr(LF, pos0.getIntValue()));
                // When the LF is the very last character, pos1 moves one past it, so the final
                // piece keeps that LF and the loop then ends.
                if (pos1.eq(len).booleanValue()) {
                    pos1.inc();
                }
                // With no further LF, or with the next LF more than 4000 characters away, a
                // 4000-character piece is cut. A separator is needed only if text remains after
                // it.
                if (pos1.eq(0).or(pos1.gt(pos0.add(BUFFER_LINE_SIZE))).booleanValue()) {
                    len1.assign(BUFFER_LINE_SIZE);
                    pos1.assign(pos0.add(BUFFER_LINE_SIZE).subtract(1));
                    // For example, 9000 characters without LF give pieces starting at 1 and 3999,
                    // each 3998 characters plus LSEP, and a last piece from 7997 with the
                    // remaining 1004 characters.
                    b_add_sep = pos1.lt(len).booleanValue();
                } else {
                    len1.assign(pos1.subtract(pos0));
                }
                if (!b_add_sep) {
                    Context.getPackage(OutputPackage.class).put_line(new Varchar2(p_text.substr(pos0, len1)));
                } else {
                    // The piece is shortened by the two LSEP characters so that piece plus marker
                    // is exactly 4000 characters, which is the length get_buf_text checks for.
                    len1.assign(len1.subtract(LSEP.length()));
                    pos1.assign(pos1.subtract(LSEP.length()));
                    Context.getPackage(OutputPackage.class).put_line(new Varchar2(p_text.substr(pos0, len1) + LSEP));
                }
                // Recorded before the next piece is sent, so after an overflow buf_written marks
                // the end of the last piece that was accepted.
                buf_written.assign(pos1);
                pos0.assign(pos1.add(1));
            } while (pos0.le(len).booleanValue());
        }
    }


    public void write_buf(Varchar2 p_text) {
        write_buf(p_text, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }


    /**
     * Same as write_buf, except that an overflow is swallowed and only buf_written is reset. Text
     * beyond the point of overflow is lost.
     */
    @PackageImplFunction(name = "put_line_buf")
    public void put_line_buf(@PackageImplFunctionParam(name = "p_text", dir = "in", base = "string") Varchar2 p_text, @PackageImplFunctionParam(name = "p_nl", dir = "in", base = "boolean", def = "true") ru.fentetec.platform.core.runtime.type.Boolean p_nl) {
        if (p_nl == null) {
            p_nl = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        try {
            write_buf(p_text, p_nl);
        } catch (BufferOverflowException e) {
            buf_written.assign(0);
        }
    }


    public void put_line_buf(Varchar2 p_text) {
        put_line_buf(p_text, null);
    }


    /**
     * Reads one line from the output package into p_text and returns its status. Exceptions pass
     * through.
     */
    public static ru.fentetec.platform.core.runtime.type.Number get_buf(Varchar2 p_text) {
        ru.fentetec.platform.core.runtime.type.Number v_status = Null.toNumber();
        Context.getPackage(OutputPackage.class).get_line(p_text, v_status);
        return v_status;
    }


    /**
     * Any CoreRuntimeException becomes status 1. get_buf_text stops on any status other than 0, so
     * an error ends its loop like an empty buffer.
     */
    public static ru.fentetec.platform.core.runtime.type.Number get_line_buf(Varchar2 p_text) {
        ru.fentetec.platform.core.runtime.type.Number v_status = Null.toNumber();
        try {
            Context.getPackage(OutputPackage.class).get_line(p_text, v_status);
            return v_status;
        } catch (CoreRuntimeException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(1);
        }
    }


    /**
     * Collects buffered lines into one text of at most 32000 characters, rejoining pieces that
     * write_buf split.
     */
    public Varchar2 get_buf_text() {
        Varchar2 v_add_text = Null.toVarchar2();
        Varchar2 v_res_text = Null.toVarchar2();
        final int TEXT_LENGTH = 32000;

        // The first use sets up the buffer at stdio_buf_size without clearing what is already
        // there.
        if (buf_enable) {
            enable_buf(Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
        }
        // A line held back by the previous call, flagged by buf_err, is placed first, with LF or
        // with LSEP removed as in the loop.
        if (buf_err) {
            if (buf_text.length().eq(BUFFER_LINE_SIZE).booleanValue() &&
                    buf_text.substr(-LSEP.length()).eq(LSEP).booleanValue()) {
                v_res_text = buf_text.rtrim(new Varchar2(LSEP));
            } else {
                v_res_text = buf_text.concat(LF);
            }
        }
        buf_err = false;
        // Lines are read while the status is 0. A 4000-character line ending in LSEP loses the
        // marker and joins the next line without LF; every other line gets LF appended.
        while (get_line_buf(buf_text).eq(0).booleanValue()) {
            if (buf_text.length().eq(BUFFER_LINE_SIZE).booleanValue() &&
                    buf_text.substr(-LSEP.length()).eq(LSEP).booleanValue()) {
                v_add_text = buf_text.rtrim(LSEP);
            } else {
                v_add_text = buf_text.concat(LF);
            }
            // Once the total would exceed 32000 characters, the loop stops and the pending line
            // stays in buf_text with buf_err set, so the next call returns it first.
            if (v_res_text.length().add(v_add_text.length()).gt(TEXT_LENGTH).booleanValue()) {
                buf_err = true;
                break;
            }
            v_res_text = v_res_text.concat(v_add_text);
        }
        return v_res_text;
    }


    /**
     * A null size becomes 0, which enable_buf(long, boolean) replaces with stdio_buf_size. A null
     * p_clear counts as TRUE.
     */
    public void enable_buf(ru.fentetec.platform.core.runtime.type.Number p_size, ru.fentetec.platform.core.runtime.type.Boolean p_clear) {

        long v_size = (p_size != null && !p_size.isNull_booleanValue() ? p_size.getLongValue() : 0);

        if (p_clear == null) p_clear = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        enable_buf(v_size, p_clear.booleanValue());
    }


    public void enable_buf(ru.fentetec.platform.core.runtime.type.Number p_size) {
        enable_buf(p_size, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }



    /**
     * Clears the buffer and re-creates it at stdio_buf_size. write_buf uses this on its first
     * call.
     */
    public void enable_buf() {
        enable_buf(Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }


    public void enable_buf(final long p_size, final boolean p_clear) {
        long v_size = p_size;
        // Clearing disables the output package first and restarts tracking of the maximum size.
        if (p_clear) {
            Context.getPackage(OutputPackage.class).disable();
            max_buf_size = 0;
        }
        // stdio_buf_size must be known before a size of 0 can be replaced by it.
        if (init_sizes) {
            set_sizes();
        }
        if (v_size <= 0) {
            v_size = stdio_buf_size;
        }
        // Above 1,000,000 the output package receives a null size; any other size is passed as it
        // is.
        if (v_size > BUFFER_LIMIT_SIZE) {
            Context.getPackage(OutputPackage.class).enable(Null.toNumber());
        } else {
            v_size = BUFFER_LIMIT_SIZE < v_size ? BUFFER_LIMIT_SIZE : v_size;
            Context.getPackage(OutputPackage.class).enable(new ru.fentetec.platform.core.runtime.type.Number(v_size));
        }
        // Both sizes are recorded for get_buf_sizes. max_buf_size keeps the largest size since the
        // last clearing call.
        last_buf_size = v_size;
        max_buf_size = max_buf_size > v_size ? max_buf_size : v_size;
        // From now on write_buf and get_buf_text stop re-enabling the buffer until init sets the
        // flag again.
        buf_enable = false;
    }


    public static void disable_buf() {
        Context.getPackage(OutputPackage.class).disable();
    }



    /**
     * Aliases kept under the formon names that open and close the file manager.
     */
    public void formon_open() {
        fio_open();
    }


    public void formon_close() {
        fio_close();
    }


    /**
     * Initialises only when not yet initialised or when the last initialisation failed, since any
     * non-positive fio_pid counts.
     */
    public void fio_open() {
        if (fio_pid <= 0) {
            fio_init();
        }
    }


    /**
     * Errors from f_closeall are ignored, so closing everything in the manager and clearing both
     * record maps always happens.
     */
    public void fio_close() {
        if (fio_pid > 0) {
            try {
                f_closeall();
            } catch (Exception e) {
            }
            fio.closeAllFiles();
            ffio.clear();
            fdir.clear();
        }
        // Set to 0 even when nothing was open, so the next file call runs fio_init again.
        fio_pid = 0;
    }


    /**
     * Returns SQL-null unless the manager is initialised; otherwise it returns the positive id
     * from FileManager.initialize.
     */
    public ru.fentetec.platform.core.runtime.type.Number get_fio_pid() {
        return new ru.fentetec.platform.core.runtime.type.Number(fio_pid > 0 ? Long.valueOf(fio_pid.longValue()) : null);
    }


    @PackageImplFunction(name = "file_list", resbase = "varchar2")
    public Varchar2 file_list(@PackageImplFunctionParam(name = "location", dir = "in", base = "varchar2") Varchar2 location, @PackageImplFunctionParam(name = "dir_flag", dir = "def", base = "number") ru.fentetec.platform.core.runtime.type.Number dir_flag, @PackageImplFunctionParam(name = "p_sort", dir = "def", base = "boolean") ru.fentetec.platform.core.runtime.type.Boolean p_sort, @PackageImplFunctionParam(name = "p_chk", dir = "def", base = "boolean") ru.fentetec.platform.core.runtime.type.Boolean p_chk, @PackageImplFunctionParam(name = "name_text", dir = "def", base = "number") ru.fentetec.platform.core.runtime.type.Number name_text) {
        // The first call of a session initialises the manager.
        if (fio_pid.equals(0)) {
            fio_init();
        }
        if (p_chk == null) {
            p_chk = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
        }

        if(name_text==null){
            name_text = Null.toNumber();
        }

        // A failed initialisation leads to an INTERNAL_ERROR message and a null result.
        if (fio_pid > 0) {
            Varchar2 res = Null.toVarchar2();
            String s = null;
            if (location != null) {
                s = location.getValue();
            }
            // A null dir_flag means flag 0. The flag is passed unchanged to listFiles.
            int flag = (dir_flag != null && !dir_flag.isNull_booleanValue() ? dir_flag.getIntValue() : 0);

            try {
                // Names are joined with LF and a trailing LF is added, so the entries a and b give
                // "a\nb\n". An empty listing leaves res SQL-null.
                List<String> l = fio.listFiles(correct_path(s), p_chk.booleanValue(), flag);
                if (l.size() > 0) {
                    res.assign(StringUtils.join(l.toArray(), LF) + LF);
                    // Sorting happens only with two or more entries and a non-null p_sort, where
                    // TRUE means ascending. qsort keeps the trailing LF out of the sort.
                    if (l.size() > 1 && p_sort != null && !p_sort.isNull_booleanValue()) {
                        qsort(res, constant.lf, p_sort);
                    }
                }
            } catch (AccessDeniedException e) {
                // Every failure becomes an EXTERNAL_ERROR message naming FILE_LIST with the
                // exception text, and res stays null.
                Packages.message().error("EXEC", "EXTERNAL_ERROR", "FILE_LIST", e.getMessage());
            } catch (IOException e) {
                Packages.message().error("EXEC", "EXTERNAL_ERROR", "FILE_LIST", e.getMessage());
            } catch (FileNotFoundException e) {
                Packages.message().error("EXEC", "EXTERNAL_ERROR", "FILE_LIST", e.getMessage());
            } catch (InvalidOperationException e) {
                Packages.message().error("EXEC", "EXTERNAL_ERROR", "FILE_LIST", e.getMessage());
            }

            return res;
        } else {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "FILE_LIST", fio_pid.toString());
            return Null.toVarchar2();
        }
    }


    /**
     * 0 means not initialised, and many entry points call fio_init when they see it. fio_init
     * stores the value returned by FileManager.initialize, where a positive value means ready, and
     * fio_close sets it back to 0.
     */
    private Integer fio_pid = 0;


    // List files
    public Varchar2 file_list(Varchar2 location,
                              ru.fentetec.platform.core.runtime.type.Number dir_flag,
                              ru.fentetec.platform.core.runtime.type.Boolean p_sort,
                              ru.fentetec.platform.core.runtime.type.Boolean p_chk) {
        // Defaults that the shorter overloads fill in: name_text null, then p_chk FALSE, then
        // p_sort NULL (unsorted), then dir_flag 0.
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
        return file_list(location, new ru.fentetec.platform.core.runtime.type.Number(0), ru.fentetec.platform.core.runtime.type.Boolean.NULL, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber());
    }


    @PackageImplFunction(name = "move_file")
    public void move_file(@PackageImplFunctionParam(name = "old_name", dir = "in", base = "varchar2") Varchar2 old_name,
                          @PackageImplFunctionParam(name = "new_name", dir = "in", base = "varchar2") Varchar2 new_name,
                          @PackageImplFunctionParam(name = "p_chk", dir = "def", base = "boolean") ru.fentetec.platform.core.runtime.type.Boolean p_chk,
                          @PackageImplFunctionParam(name = "name_text", dir = "def", base = "number") ru.fentetec.platform.core.runtime.type.Number name_text) {
        // A negative status from fmove becomes an EXTERNAL_ERROR message with the text from
        // error_message. A null status is not reported.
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
        // Same reporting as move_file: negative codes from fdelete become EXTERNAL_ERROR messages
        // with the error_message text.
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

        // Initialises on the first call. If initialisation fails, the INTERNAL_ERROR message is
        // sent and the method goes on to attempt the open anyway.
        if (fio_pid.equals(0)) {
            fio_init();
        }
        if (fio_pid <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "FOPEN", fio_pid.toString());
        }

        if (name_i != null) {
            n = correct_path(name_i.getValue());
        }
        // Unlike f_open, p_chk defaults to TRUE here.
        if (p_chk == null) {
            p_chk = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        if (name_text == null) {
            name_text = Null.toNumber();
        }

        // Flag 0 opens with "r", 1 with "w" and 2 with "r+". A null or other flag leaves mode null
        // for openFile to handle.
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
            // The last openFile argument is false here, while f_open passes true.
            i = fio.openFile(n, mode, p_chk.booleanValue(), false);
            FileInfoT fi = new FileInfoT();
            fi.handle = i;
            fi.name = n;
            // The record gets the current stdio_line_size, which get_line uses as the default line
            // limit.
            fi.lsize = stdio_line_size;
            ffio.put(i, fi);
            return new ru.fentetec.platform.core.runtime.type.Number(i);
        } catch (AccessDeniedException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(FIO_ACCESS_ERR);
        } catch (FileNotFoundException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(ENOENT.intValue());
        } catch (InvalidOperationException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(EINVAL.intValue());
        } catch (IOException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(OPEN_FILE_ERR);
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
        // Opens the file and creates it first when the open reports it missing.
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

        // name_i and mode_i are dereferenced directly, so callers must pass non-null Java objects,
        // even if their values are SQL-null.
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
            // The first open attempt decides whether to create. If createFile returns false, the
            // result is OPEN_FILE_ERR; a not-found from the second open falls through to the outer
            // ENOENT catch.
            try {
                i = fio.openFile(n, mode, p_chk.booleanValue(), false);
            } catch (FileNotFoundException e) {
                if (fio.createFile(n, p_chk.booleanValue())) {
                    i = fio.openFile(n, mode, p_chk.booleanValue(), false);
                } else {
                    return new ru.fentetec.platform.core.runtime.type.Number(OPEN_FILE_ERR);
                }
            }
            // As in fopen, the handle record gets stdio_line_size as its lsize.
            FileInfoT fi = new FileInfoT();
            fi.handle = i;
            fi.name = n;
            fi.lsize = stdio_line_size;
            ffio.put(i, fi);
        } catch (AccessDeniedException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(FIO_ACCESS_ERR);
        } catch (FileNotFoundException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(ENOENT.intValue());
        } catch (InvalidOperationException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(EINVAL.intValue());
        } catch (IOException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(OPEN_FILE_ERR);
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
        // The first call of a session initialises the manager; a failed initialisation is reported
        // by message.
        if (fio_pid.equals(0)) {
            fio_init();
        }
        if (fio_pid <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "FCLOSE", fio_pid.toString());
        }

        // A null handle gives a SQL-null result. A handle missing from ffio gives
        // INVALID_HANDLE_ERR without calling the manager.
        if (fh_i.isNull_booleanValue()) {
            return new ru.fentetec.platform.core.runtime.type.Number();
        } else if (!ffio.containsKey(fh_i.getIntValue())) {
            return new ru.fentetec.platform.core.runtime.type.Number(INVALID_HANDLE_ERR);
        }

        try {
            fio.closeFile(fh_i.getIntValue());
            // The record is removed only after the manager closed the handle. Unlike f_close, fh_i
            // keeps its value.
            ffio.remove(fh_i.getIntValue());
            return new ru.fentetec.platform.core.runtime.type.Number(0);
        } catch (InvalidFileHandleException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(INVALID_HANDLE_ERR);
        } catch (IOException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(CLOSE_FILE_ERR);
        }
    }


    @Deprecated
    public ru.fentetec.platform.core.runtime.type.Number fseek(ru.fentetec.platform.core.runtime.type.Number fh_i, Varchar2 pos, ru.fentetec.platform.core.runtime.type.Number off_i, ru.fentetec.platform.core.runtime.type.Number how_i) {
        if (fio_pid <= 0) {
            fio_init();
        }
        if (fio_pid <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "FSEEK", fio_pid.toString());
        }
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
        // Does not initialise the manager; it only reports an uninitialised state. It then
        // delegates to f_read with the size and buffer arguments swapped into f_read's order.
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
        // A null size means 0, which is read below as "write the whole buffer".
        if (sz_i == null) {
            sz_i = new ru.fentetec.platform.core.runtime.type.Number(0);
        }

        if (fio_pid.equals(0)) {
            fio_init();
        }

        if (fio_pid <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "FWRITE", fio_pid.toString());
        }

        // A null handle gives a SQL-null result, and a null buffer gives 0, both before the
        // manager is called.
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
        // A size of 0 or one larger than the buffer writes the whole buffer. For example, size 10
        // with 4 bytes writes 4, and size 2 writes the first 2.
        int lenght = sz_i.getIntValue();
        if (lenght == 0 || lenght > bf.length) {
            lenght = bf.length;
        }

        try {
            fio.write(fh_i.getIntValue(), bf, lenght);
            return new ru.fentetec.platform.core.runtime.type.Number(lenght);
        } catch (InvalidFileHandleException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(INVALID_HANDLE_ERR);
        } catch (IOException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(WRITE_FILE_ERR);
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
        // The static entry resolves the session's stdio instance through Context.getPackage and
        // delegates to the looked-up Service.
        return (Context.getPackage(stdio.class)).zip0(arcname, dirname);
    }


    private ru.fentetec.platform.core.runtime.type.Number zip0(Varchar2 arcname, Varchar2 dirname) {
        return serviceHolder.INSTANCE.zip(arcname, dirname);
    }


    // Environment variable lookup by name

    public static Varchar2 get_proxy_env(Varchar2 env) {
        // Asks the Service for the value. It does not read the local fio_env that get_env uses.
        return (Context.getPackage(stdio.class)).get_proxy_env0(env);
    }


    private Varchar2 get_proxy_env0(Varchar2 env) {
        return serviceHolder.INSTANCE.get_env(env);
    }


    // Error message from stdio handler

    @PackageImplFunction(name = "error_message", resbase = "varchar2")
    public Varchar2 error_message(@PackageImplFunctionParam(name = "error_number_i", dir = "in", base = "pls_integer") ru.fentetec.platform.core.runtime.type.Number error_number_i) {
        String message = "";
        if (error_number_i != null) {
            // Only negative codes produce text; null, zero and positive codes give an empty
            // string.
            if (error_number_i.lt(0).booleanValue()) {
                int err_num = error_number_i.getIntValue();

                // INVALID_HANDLE_ERR shares its value with EBADF and FILE_EXISTS_ERR shares its
                // value with ENOENT, so those codes print these texts too.
                switch (err_num) {
                    case INVALID_HANDLE_ERR:
                        message = "Invalid handle error";
                        break;
                    case NOT_DIR_ERR:
                        message = "Not a directory";
                        break;
                    case DIR_NOT_EMPTY_ERR:
                        message = "Directory not empty";
                        break;
                    case OPEN_FILE_ERR:
                        message = "Open file error";
                        break;
                    case CLOSE_FILE_ERR:
                        message = "Close file error";
                        break;
                    case READ_FILE_ERR:
                        message = "Read file error";
                        break;
                    case WRITE_FILE_ERR:
                        message = "Write file error";
                        break;
                    case LIST_FILES_ERR:
                        message = "List files error";
                        break;
                    case MAKE_DIR_ERR:
                        message = "Make directory error";
                        break;
                    case RENAME_ERR:
                        message = "Rename error";
                        break;
                    case REMOVE_ERR:
                        message = "Remove error";
                        break;
                    case FILE_INFO_ERR:
                        message = "Get file info error";
                        break;
                    case SEEK_FILE_ERR:
                        message = "Seek file error";
                        break;
                    case COPY_ERR:
                        message = "Copy error";
                        break;
                    case ENCODING_ERR:
                        message = "Unsupported Encoding";
                        break;
                    case FLUSH_FILE_ERR:
                        message = "Flush file error";
                        break;
                    case FIO_HANDLE_ERR:
                        message = "Invalid pointer-handle reference";
                        break;
                    case FIO_ACCESS_ERR:
                        message = "FIO Access denied";
                        break;
                    case FILE_EXISTS_ERR:
                        message = "No such file or directory";
                        break;
                    default:
                        // Codes without a case print their absolute value. For example, EINVAL
                        // (-22) gives "Unknown error 22" and EIO (-5) gives "Unknown error 5".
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
        // i starts at 0 and keeps that value when the rename raises nothing.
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

        if (fio_pid > 0) {
            o = oldname_i.getValue();
            n = newname_i.getValue();
            // With FIO_MAKE_DIR enabled the rename is attempted directly. Otherwise f_info must
            // first report that the source exists, and a directory source is refused with
            // FIO_ACCESS_ERR.
            if (fio_mkdir) {
                try {
                    fio.rename(correct_path(o), correct_path(n), p_chk.booleanValue());
                } catch (AccessDeniedException e) {
                    i = FIO_ACCESS_ERR;
                } catch (IOException e) {
                    i = RENAME_ERR;
                } catch (FileNotFoundException e) {
                    i = ENOENT.intValue();
                } catch (InvalidOperationException e) {
                    // InvalidOperationException gives a SQL-null result instead of a negative
                    // code, so move_file does not report it.
                    i = null;
                }
            } else {
                Varchar2 attrs = Null.toVarchar2();
                Varchar2 uowner = Null.toVarchar2();
                Varchar2 gowner = Null.toVarchar2();
                Varchar2 mdate = Null.toVarchar2();
                Varchar2 fsize = Null.toVarchar2();
                ru.fentetec.platform.core.runtime.type.Number inf = f_info(new Varchar2(o), attrs, uowner, gowner, mdate, fsize, p_chk, new ru.fentetec.platform.core.runtime.type.Number(def_text));
                // A non-zero f_info status, such as ENOENT for a missing source, is returned
                // unchanged without attempting the rename.
                i = inf.isNull_booleanValue() ? null : Integer.valueOf(inf.getIntValue());
                if (i != null && i.equals(0)) {
                    if (attrs.substr(1, 1).eq("d").booleanValue()) {
                        i = FIO_ACCESS_ERR;
                    } else {
                        try {
                            fio.rename(correct_path(o), correct_path(n), p_chk.booleanValue());
                        } catch (AccessDeniedException e) {
                            i = FIO_ACCESS_ERR;
                        } catch (IOException e) {
                            i = RENAME_ERR;
                        } catch (FileNotFoundException e) {
                            i = ENOENT.intValue();
                        } catch (InvalidOperationException e) {
                            i = null;
                        }
                    }
                }
            }
        } else {
            // A failed initialisation is reported by message and gives a SQL-null result.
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


	/**
	 * Set by fio_init to true when the FIO_MAKE_DIR resource starts with Y, and false otherwise.
	 * It enables mkdir and lets fdelete, fmove and f_copy skip the f_info check.
	 */
	private java.lang.Boolean fio_mkdir;

	
	// ======= PUBLIC ACTIVE FUNCTIONS AND PROCEDURES =======
	
	//1
	@PackageImplFunction(
			name = "fdelete",
			resbase = "number"
	)
	public Number fdelete(@PackageImplFunctionParam(name = "filename_i", dir = "in", base = "varchar2") Varchar2 filename_i,@PackageImplFunctionParam(name = "p_chk", dir = "def", base = "boolean") Boolean p_chk,@PackageImplFunctionParam(name = "name_text", dir = "def", base = "number") Number name_text) {
		
		Integer i;
		String n;
		
		// p_chk defaults to TRUE and is passed to remove and f_info as their check flag.
		if (p_chk == null) {
			p_chk = Boolean.TRUE;
		}
		
		if (name_text == null) {
			name_text = Null.toNumber();
		}
		
		if (fio_pid.equals(0)) {
			fio_init();
		}
		if (fio_pid.intValue() > 0) {
			// A SQL-null file name gives a SQL-null result without touching the file system.
			if ((n = filename_i.getValue()) == null) {
				return Null.toNumber();
			}
			if (fio_mkdir) {
				try {
					// A false result from remove becomes REMOVE_ERR, and InvalidOperationException
					// becomes DIR_NOT_EMPTY_ERR.
					i = fio.remove(correct_path(n), p_chk.booleanValue()) ? 0 : REMOVE_ERR;
				} catch (AccessDeniedException e) {
					i = FIO_ACCESS_ERR;
				} catch (IOException e) {
					i = REMOVE_ERR;
				} catch (FileNotFoundException e) {
					i = ENOENT.intValue();
				} catch (InvalidOperationException e) {
					i = DIR_NOT_EMPTY_ERR;
				}
			} else {
				Varchar2 attrs, uowner, gowner, mdate, fsize;
				Number inf;
				attrs = Null.toVarchar2();
				uowner = Null.toVarchar2();
				gowner = Null.toVarchar2();
				mdate = Null.toVarchar2();
				fsize = Null.toVarchar2();
				// Without FIO_MAKE_DIR, the name is checked with f_info using def_text as its name
				// text, before any removal.
				inf = f_info(new Varchar2(n), attrs, uowner, gowner, mdate, fsize, p_chk, new Number(def_text));
				i = inf.isNull_booleanValue() ? null : inf.getIntValue();
				if (i != null && i.equals(0)) {
					// directories are not removed here
					if ((attrs.substr(1, 1).eq("d")).booleanValue()) {
						// A directory source is refused with FIO_ACCESS_ERR, so this path removes
						// files only.
						i = FIO_ACCESS_ERR;
					} else {
						try {
							i = fio.remove(correct_path(n), p_chk.booleanValue()) ? 0 : REMOVE_ERR;
						} catch (AccessDeniedException e) {
							i = FIO_ACCESS_ERR;
						} catch (IOException e) {
							i = REMOVE_ERR;
						} catch (FileNotFoundException e) {
							i = ENOENT.intValue();
						} catch (InvalidOperationException e) {
							i = DIR_NOT_EMPTY_ERR;
						}
					}
				}
			}
			return new Number(i.intValue());
		} else {
			// A failed initialisation is reported by message and gives a SQL-null result.
			Packages.message().error("EXEC", "INTERNAL_ERROR", "FDELETE", fio_pid.toString());
			return Null.toNumber();
		}
		
	}

	
	public Number fdelete(Varchar2 filename_i, Boolean p_chk){
		return fdelete(filename_i, p_chk, Null.toNumber());
	}

	
	public Number fdelete(Varchar2 filename_i){
		return fdelete(filename_i, Boolean.TRUE, Null.toNumber());
	}

	
	//2
	@PackageImplFunction(
			name = "mkdir",
			resbase = "pls_integer"
	)
	public Number mkdir(@PackageImplFunctionParam(name = "name_i", dir = "in", base = "varchar2") Varchar2 name_i,@PackageImplFunctionParam(name = "mode_i", dir = "in", base = "pls_integer") Number mode_i,@PackageImplFunctionParam(name = "p_chk", dir = "in", base = "boolean", def = "true") Boolean p_chk,@PackageImplFunctionParam(name = "name_text", dir = "in", base = "pls_integer", def = "null") Number name_text) {
		
		Integer i;
		String n;
		
		// p_chk defaults to TRUE and is forwarded to makeDirectory.
		if (p_chk == null) {
			p_chk = Boolean.TRUE;
		}
		
		if (name_text == null) {
			name_text = Null.toNumber();
		}
		
		if (fio_pid.equals(0)) {
			fio_init();
		}
		if (fio_pid.intValue() > 0) {
			n = name_i.getValue();
			// Directories can be created only when FIO_MAKE_DIR is enabled; otherwise the call
			// returns FIO_ACCESS_ERR without trying. A false result from makeDirectory gives
			// MAKE_DIR_ERR.
			if (fio_mkdir) {
				try {
					i = fio.makeDirectory(correct_path(n), p_chk.booleanValue()) ? 0 : MAKE_DIR_ERR;
				} catch (AccessDeniedException e) {
					i = FIO_ACCESS_ERR;
				} catch (IOException e) {
					i = MAKE_DIR_ERR;
				}
			} else {
				i = FIO_ACCESS_ERR;
			}
			return new Number(i.intValue());
		} else {
			Packages.message().error("EXEC", "INTERNAL_ERROR", "MKDIR", fio_pid.toString());
			return Null.toNumber();
		}
		
	}

	
	public Number mkdir(Varchar2 name_i, Number mode_i, Boolean p_chk){
		return mkdir(name_i, mode_i, p_chk, Null.toNumber());
	}

	
	public Number mkdir(Varchar2 name_i, Number mode_i){
		return mkdir(name_i, mode_i, Boolean.TRUE, Null.toNumber());
	}

	
	//3
	
	public Varchar2 flist(Varchar2 dirname_i, Number dirflag_i, Boolean p_sort, Number name_text) {
		// String form: file_list with p_chk TRUE. Errors become messages and the result is the
		// LF-joined list.
		return file_list(dirname_i, dirflag_i, p_sort, Boolean.TRUE, name_text);
	}

	public Varchar2 flist(Varchar2 dirname_i, Number dirflag_i, Boolean p_sort) {
		return flist (dirname_i, dirflag_i, p_sort, Null.toNumber());
	}

	public Varchar2 flist(Varchar2 dirname_i, Number dirflag_i) {
		return flist (dirname_i, dirflag_i, Boolean.NULL, Null.toNumber());
	}

	
	/**
	 * Status form: returns the number of entries and places the LF-joined list in filelist_o (""
	 * when the directory is empty). Failures return negative codes and are not reported as
	 * messages.
	 */
	public Number flist(Varchar2 dirname_i, Number dirflag_i, Varchar2 filelist_o, Boolean p_sort, Boolean p_chk, Number name_text) {
		
		String n;
		Integer flag;
		
		if (p_sort == null) {
			p_sort = Boolean.NULL;
		}
		
		if (p_chk == null) {
			p_chk = Boolean.TRUE;
		}
		
		if (name_text == null) {
			name_text = Null.toNumber();
		}
		
		if (fio_pid.equals(0)) {
			fio_init();
		}
		if (fio_pid.intValue() > 0) {
			n = dirname_i.getValue();
			// dirflag_i is dereferenced directly, so it must not be Java null.
			flag = dirflag_i.isNull_booleanValue() ? 0 : dirflag_i.getIntValue();
			try {
				List<String> l = fio.listFiles(correct_path(n),
						p_chk.booleanValue(),
						flag
				);
				if (l.size() > 0) {
					filelist_o.assign(StringUtils.join(l.toArray(), LF) + LF);
					if (l.size() > 1) {
						if (!p_sort.isNull_booleanValue()) {
							// A null separator makes qsort split on LF.
							stdio.qsort(filelist_o, null, p_sort);
						}
					}
					return new Number(l.size());
				} else {
					filelist_o.assign("");
					return new Number(0);
				}
			} catch (AccessDeniedException e) {
				return new Number(FIO_ACCESS_ERR);
			} catch (IOException e) {
				return new Number(LIST_FILES_ERR);
			} catch (FileNotFoundException e) {
				return new Number(ENOENT.intValue());
			} catch (InvalidOperationException e) {
				// InvalidOperationException from listFiles means the path is not a directory, so
				// NOT_DIR_ERR is returned.
				return new Number(NOT_DIR_ERR);
			}
			
		} else {
			Packages.message().error("EXEC", "INTERNAL_ERROR", "FLIST", fio_pid.toString());
			return Null.toNumber();
		}
	}

	
	public Number flist(Varchar2 dirname_i, Number dirflag_i, Varchar2 filelist_o, Boolean p_sort, Boolean p_chk){
		return flist(dirname_i, dirflag_i, filelist_o, p_sort, p_chk, Null.toNumber());
	}

	
	public Number flist(Varchar2 dirname_i, Number dirflag_i, Varchar2 filelist_o, Boolean p_sort){
		return flist(dirname_i, dirflag_i, filelist_o, p_sort, Boolean.TRUE, Null.toNumber());
	}

	
	public Number flist(Varchar2 dirname_i, Number dirflag_i, Varchar2 filelist_o){
		return flist(dirname_i, dirflag_i, filelist_o, Boolean.NULL, Boolean.TRUE, Null.toNumber());
	}

	
	//4
	static public Number run(Varchar2 ev_i,
	                          Varchar2 a0_i,
	                          Varchar2 a1_i,
	                          Varchar2 a2_i,
	                          Varchar2 a3_i,
	                          Varchar2 a4_i,
	                          Varchar2 a5_i,
	                          Varchar2 a6_i,
	                          Varchar2 a7_i,
	                          Varchar2 a8_i,
	                          Varchar2 a9_i,
	                          Boolean p_env) {
		// Null arguments become SQL nulls and p_env defaults to TRUE. The call then goes through
		// the session instance to Service.run.
		if (a0_i == null) {
			a0_i = Null.toVarchar2();
		}
		if (a1_i == null) {
			a1_i = Null.toVarchar2();
		}
		if (a2_i == null) {
			a2_i = Null.toVarchar2();
		}
		if (a3_i == null) {
			a3_i = Null.toVarchar2();
		}
		if (a4_i == null) {
			a4_i = Null.toVarchar2();
		}
		if (a5_i == null) {
			a5_i = Null.toVarchar2();
		}
		if (a6_i == null) {
			a6_i = Null.toVarchar2();
		}
		if (a7_i == null) {
			a7_i = Null.toVarchar2();
		}
		if (a8_i == null) {
			a8_i = Null.toVarchar2();
		}
		if (a9_i == null) {
			a9_i = Null.toVarchar2();
		}
		if (p_env == null) {
			p_env = Boolean.TRUE;
		}
		return (Context.getPackage(stdio.class)).run0(ev_i, a0_i, a1_i, a2_i, a3_i, a4_i, a5_i, a6_i, a7_i, a8_i, a9_i, p_env);
	}

	
	private Number run0(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i, Varchar2 a5_i, Varchar2 a6_i, Varchar2 a7_i, Varchar2 a8_i, Varchar2 a9_i, Boolean p_env) {
		return serviceHolder.INSTANCE.run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  a5_i,  a6_i,  a7_i,  a8_i,  a9_i,  p_env);
	}

	
	/**
	 * Shorter run forms pad the missing arguments with SQL nulls and pass p_env TRUE.
	 */
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i, Varchar2 a5_i, Varchar2 a6_i, Varchar2 a7_i, Varchar2 a8_i, Varchar2 a9_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  a5_i,  a6_i,  a7_i,  a8_i,  a9_i,  Boolean.TRUE);
	}

	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i, Varchar2 a5_i, Varchar2 a6_i, Varchar2 a7_i, Varchar2 a8_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  a5_i,  a6_i,  a7_i,  a8_i,  Null.toVarchar2(),  Boolean.TRUE);
	}

	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i, Varchar2 a5_i, Varchar2 a6_i, Varchar2 a7_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  a5_i,  a6_i,  a7_i,  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}

	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i, Varchar2 a5_i, Varchar2 a6_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  a5_i,  a6_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}

	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i, Varchar2 a5_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  a5_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}

	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}

	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}

	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}

	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i) {
		return run( ev_i,  a0_i,  a1_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}

	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i) {
		return run( ev_i,  a0_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}

	
	static public Number run(Varchar2 ev_i) {
		return run( ev_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}

	
	//5
	static public void qsort(Varchar2 buf, Varchar2 p_char, Boolean p_mode) {
		
		String str, asc[], desc[], sep;
		int i, length;
		
		// A null separator means LF, and a null p_mode means TRUE, which sorts ascending.
		if (p_char == null) {
			p_char = Null.toVarchar2();
		}
		
		if (p_mode == null) {
			p_mode = Boolean.TRUE;
		}
		
		// A SQL-null buffer is left unchanged.
		if (!buf.isNull_booleanValue()) {
			str = buf.getValue();
			sep = p_char.isNull_booleanValue() ? LF : p_char.getValue();
			// leading and trailing separators are kept out of the sort
			String prefix = "";
			// Leading and trailing separators are removed and put back afterwards, so "b\na\n"
			// sorts "b\na" and the result keeps its final LF.
			while (str.startsWith(sep)) {
				str = str.substring(sep.length());
				prefix += sep;
			}
			String suffix = "";
			while (str.endsWith(sep)) {
				str = str.substring(0, str.length() - sep.length());
				suffix += sep;
			}
			// String.split reads sep as a regular expression. Arrays.sort uses natural String
			// order, which is case-sensitive.
			asc = str.split(sep);
			// Sort arrays
			Arrays.sort(asc);
			// FALSE gives descending order by reversing the sorted array. For example, "b\na\nc\n"
			// becomes "a\nb\nc\n" ascending and "c\nb\na\n" descending.
			if (!p_mode.booleanValue()) {
				length = asc.length;
				desc = new String[length];
				for (i = 0; i < length; i++) {
					desc[length - i - 1] = asc[i];
				}
				str = StringUtils.join(desc, sep);
			} else {
				str = StringUtils.join(asc, sep);
			}
			buf.assign(prefix + str + suffix);
		}
		
	}

	
	static public void qsort(Varchar2 buf, Varchar2 p_char) {
		qsort(buf, p_char, null);
	}

	
	static public void qsort(Varchar2 buf) {
		qsort(buf, null, null);
	}

	
	//8
	@PackageImplFunction(
			name = "get_env",
			resbase = "varchar2"
	)
	public Varchar2 get_env(@PackageImplFunctionParam(name = "name", dir = "in", base = "varchar2") Varchar2 name) {
		
		// A Java null name gives a SQL-null result.
		if (name == null) {
			return Null.toVarchar2();
		}
		
		// The first call initialises the manager, which also loads the FIO_% resources and
		// computed paths into fio_env.
		if (fio_pid.equals(0)) {
			fio_init();
		}
		if (fio_pid.intValue() <= 0) {
			Packages.message().error("EXEC", "INTERNAL_ERROR", "GETENV", fio_pid.toString());
		}
		// The name is upper-cased before lookup, so "fio_root_dir" finds FIO_ROOT_DIR. An unknown
		// name gives a SQL-null Varchar2.
		return new Varchar2(fio_env.get(name.upper().getValue()));
		
	}

	
	/**
	 * Stores the value under the upper-cased name and returns the value's length, or 0 for a null
	 * value. A null name gives a SQL-null result.
	 */
	public Number put_env(Varchar2 name, Varchar2 value) {
		
		if (name == null || name.isNull_booleanValue()) {
			return Null.toNumber();
		}
		
		if (value == null) {
			value = new Varchar2();
		}
		
		
		// Initialising first matters: fio_init fills fio_env, and running it afterwards would
		// overwrite the keys it computes.
		if (fio_pid.equals(0)) {
			fio_init();
		}
		if (fio_pid.intValue() <= 0) {
			Packages.message().error("EXEC", "INTERNAL_ERROR", "PUTENV", fio_pid.toString());
		}
		fio_env.put(name.upper().getValue(), value.getValue());
		return value.isNull_booleanValue() ?
				new Number(0) :
				value.length();
		
	}


    // Менеджер файловых операций
    private FileManager fio;


    // Хранилище информации об открытых каталогах
    private Map<Integer,FileInfoT> fdir = new HashMap<Integer,FileInfoT>();


    // Коды ошибок
    private static final Integer EINVAL = -22; // Недопустимый аргумент


    /**
     * Opens a file in C-style mode and records it in ffio. This is the call that open uses.
     */
    @PackageImplFunction(name = "f_open", resbase = "pls_integer")
    public Number f_open(@PackageImplFunctionParam(name = "filename", dir = "in", base = "varchar2") Varchar2 filename,
            @PackageImplFunctionParam(name = "open_mode", dir = "in", base = "varchar2") Varchar2 open_mode,
            @PackageImplFunctionParam(name = "p_chk", dir = "in", base = "boolean", def = "false") Boolean p_chk,
            @PackageImplFunctionParam(name = "name_text", dir = "in", base = "pls_integer", def = "null") Number name_text) {
        // p_chk defaults to FALSE here, while fopen and fcreate default it to TRUE.
        if (p_chk == null) {
            p_chk = Boolean.FALSE;
        }
        if (name_text == null) {
            name_text = Null.toNumber();
        }
        if (fio_pid.equals(0)) {
            fio_init();
        }
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "F_OPEN", fio_pid.toString());
        }
        int i = 0;
        String n = correct_path(filename.getValue());
        // The mode is normalised from its first letter and the presence of "+". For example, "RB+"
        // gives "r+", "append" gives "a", "x" gives "r", and a null mode gives "r".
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
            // true as the last argument, unlike fopen and fcreate. The record stores the corrected
            // path and the current default line size.
            i = fio.openFile(n, mode, p_chk.booleanValue(), true);
            FileInfoT fi = new FileInfoT();
            fi.handle = i;
            fi.name = n;
            fi.lsize = stdio_line_size;
            ffio.put(i, fi);
            return new Number(i);
        } catch (AccessDeniedException e) {
            return new Number(FIO_ACCESS_ERR);
        } catch (FileNotFoundException e) {
            // Not-found and invalid-mode results become ENOENT and EINVAL, which open reports as
            // invalid_path and invalid_mode.
            return new Number(ENOENT.intValue());
        } catch (InvalidOperationException e) {
            return new Number(EINVAL.intValue());
        } catch (IOException e) {
            return new Number(OPEN_FILE_ERR);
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
        // An unknown or null handle is reported through the FILEHANDLE0 message before the close
        // is attempted.
        if ((file == null) || (file.isNull_booleanValue()) || (!ffio.containsKey(file.getIntValue()))) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        try {
            fio.closeFile(file.getIntValue());
            // The record is removed only after the manager accepted the close. The caller's
            // variable is then set to null, which is why the parameter is declared inout.
            ffio.remove(file.getIntValue());
            // Обнуляем переданный файловый дескриптор
            file.assign(Null.toNumber());
            return new Number(0);
        } catch (InvalidFileHandleException e) {
            return new Number(INVALID_HANDLE_ERR);
        } catch (IOException e) {
            return new Number(CLOSE_FILE_ERR);
        }
    }


    /**
     * p_files selects what is closed. NULL closes all files and drops all directory records, TRUE
     * closes files only, and FALSE reaches neither block.
     */
    public void f_closeall(Boolean p_files) {
        if (p_files == null) {
            p_files = Boolean.NULL;
        }
        Varchar2 msg = Null.toVarchar2();
        if (fio_pid.intValue() > 0) {
            if (standard.nvl(p_files, Boolean.TRUE).booleanValue()) {
                // Each file is closed through the iterator, so successful entries are removed
                // safely while iterating. Entries whose close fails stay in ffio and their names
                // are collected.
                Iterator<FileInfoT> itr = ffio.values().iterator();
                while (itr.hasNext()) {
                    FileInfoT file = itr.next();
                    try {
                        fio.closeFile(file.handle);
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
                    // Directory records are only removed from fdir; the manager is not asked to
                    // close them here.
                    Iterator<FileInfoT> itr = fdir.values().iterator();
                    while (itr.hasNext()) {
                        FileInfoT file = itr.next();
                        itr.remove();
                    }
                }
            }
            // All failures are reported in one FILEWRITE message. substr(2) drops the leading
            // comma, so the names a and b give "a,b".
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
        // The handle is read as an int even after the FILEHANDLE0 report, so a null handle fails
        // here if the message call returns.
        int h = file.getIntValue();
        try {
            fio.flush(h);
        } catch (InvalidFileHandleException e) {
            return new Number(INVALID_HANDLE_ERR);
        } catch (IOException e) {
            return new Number(FLUSH_FILE_ERR);
        }
        return new Number(0);
    }


    /**
     * Returns the new position on success and a negative code on failure. A position that cannot
     * be assigned into a Number becomes Integer.MAX_VALUE.
     */
    public Number f_seek(Number file, Number off_i, Number how_i) {
        Number i = new Number();
        Varchar2 p = new Varchar2();
        i.assign(f_seek(file, p, off_i, how_i));
        if (i.eq(0).booleanValue()) {
            try {
                i.assign(p);
            } catch (CoreRuntimeException e) {
                i.assign(Integer.MAX_VALUE);
            }
        }
        return i;
    }


    /**
     * A missing origin means 0.
     */
    public Number f_seek(Number file, Number off_i) {
        return f_seek(file, off_i, new Number(0));
    }


    /**
     * Same as the three-argument f_seek but without the Integer.MAX_VALUE fallback, so a
     * conversion failure propagates.
     */
    @PackageImplFunction(name = "f_seekn", resbase = "pls_integer")
    public Number f_seekn(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") Number file,
            @PackageImplFunctionParam(name = "off_i", dir = "in", base = "pls_integer") Number off_i,
            @PackageImplFunctionParam(name = "how_i", dir = "in", base = "pls_integer", def = "0") Number how_i) {
        Number i = new Number();
        Varchar2 p = new Varchar2();
        i.assign(f_seek(file, p, off_i, how_i));
        if (i.eq(0).booleanValue()) {
            i.assign(p);
        }
        return i;
    }


    public Number f_seekn(Number file, Number off_i) {
        return f_seekn(file, off_i, new Number(0));
    }


    /**
     * Seeks through the manager and writes the resulting position as text into pos. Null offset
     * and origin mean 0, and the status is 0 on success.
     */
    public Number f_seek(Number file, Varchar2 pos, Number off_i, Number how_i) {
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "F_SEEK", fio_pid.toString());
        }
        if ((file == null) || (file.isNull_booleanValue()) || (!ffio.containsKey(file.getIntValue()))) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        long offset = 0;
        if ((off_i != null) && (!off_i.isNull_booleanValue())) {
            offset = off_i.getLongValue();
        }
        int origin = 0;
        if ((how_i != null) && (!how_i.isNull_booleanValue())) {
            origin = how_i.getIntValue();
        }
        try {
            // The origin is passed to the manager unchanged. f_tell uses offset 0 with origin 1 to
            // obtain the current position.
            long position = fio.seek(file.getIntValue(), offset, origin);
            pos.assign(Long.valueOf(position));
            return new Number(0);
        } catch (InvalidFileHandleException e) {
            return new Number(INVALID_HANDLE_ERR);
        } catch (IOException e) {
            return new Number(SEEK_FILE_ERR);
        }
    }


    public Number f_seek(Number file, Varchar2 pos, Number off_i) {
        return f_seek(file, pos, off_i, new Number(0));
    }


    @PackageImplFunction(name = "f_tell", resbase = "pls_integer")
    public Number f_tell(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") Number file) {
        // When the manager is not initialised, i stays an empty Number after the INTERNAL_ERROR
        // message.
        Number i = new Number();
        if (fio_pid.intValue() > 0) {
            if ((file == null) || (file.isNull_booleanValue()) || (!ffio.containsKey(file.getIntValue()))) {
                Packages.message().error("EXEC", "FILEHANDLE0");
            }
            Varchar2 p = new Varchar2();
            // A zero-length seek from origin 1 returns the position; on success the status is
            // replaced by that position.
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
        // Does not initialise the manager; an uninitialised state and unknown handles are only
        // reported by message.
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "F_READ", fio_pid.toString());
        }
        if ((file == null) || (file.isNull_booleanValue()) || (!ffio.containsKey(file.getIntValue()))) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        // A null size means 0, which is passed to the manager's read as it is.
        int size = 0;
        if ((sz_i != null) && (!sz_i.isNull_booleanValue())) {
            size = sz_i.getIntValue();
        }
        try {
            byte[] buf;
            buf = fio.read(file.getIntValue(), size);
            // The caller's Raw is overwritten with exactly the bytes read, and their count is
            // returned.
            bf_o.assign(buf);
            return new Number(buf.length);
        } catch (InvalidFileHandleException e) {
            return new Number(INVALID_HANDLE_ERR);
        } catch (IOException e) {
            return new Number(READ_FILE_ERR);
        } catch (InvalidOperationException e) {
            return new Number(READ_FILE_ERR);
        }
    }


    @PackageImplFunction(name = "f_write", resbase = "pls_integer")
    public Number f_write(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") Number file,
            @PackageImplFunctionParam(name = "bf_i", dir = "in", base = "raw") Raw bf_i,
            @PackageImplFunctionParam(name = "sz_i", dir = "in", base = "pls_integer", def = "0") Number sz_i) {
        // Unlike fwrite, this does not initialise the manager. Null or empty buffers give 0 and a
        // size of 0 means the whole buffer.
        if (sz_i == null) {
            sz_i = new Number(0);
        }
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "F_WRITE", fio_pid.toString());
        }
        if ((file == null) || (file.isNull_booleanValue()) || (!ffio.containsKey(file.getIntValue()))) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        if ((bf_i != null) && (!bf_i.isNull_booleanValue())) {
            byte[] bf = bf_i.getValue();
            if (bf != null) {
                int lenght = sz_i.getIntValue();
                if ((lenght == 0) || (lenght > bf.length)) {
                    lenght = bf.length;
                }
                try {
                    fio.write(file.getIntValue(), bf, lenght);
                    return new Number(lenght);
                } catch (InvalidFileHandleException e) {
                    return new Number(INVALID_HANDLE_ERR);
                } catch (IOException e) {
                    return new Number(WRITE_FILE_ERR);
                }
            } else
                return new Number(0);
        } else
            return new Number(0);
    }


    public Number f_write(Number file, Raw bf_i) {
        return f_write(file, bf_i, null);
    }


    /**
     * Overloads pass size 0, which selects line mode: read one line and strip its line end.
     */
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
        // Reads a line, or a number of bytes, converts it to text and optionally translates the
        // code page. It returns the number of raw bytes read.
        if (fio_pid.intValue() > 0) {
            if ((file != null) && (!file.isNull_booleanValue()) && (ffio.containsKey(file.getIntValue()))) {
                Integer size = 0;
                if ((sz_i != null) && (!sz_i.isNull_booleanValue())) {
                    size = sz_i.getIntValue();
                }
                // Null codes default to def_text, so with both defaulted no translation happens.
                Number v_in = standard.nvl(in_text, new Number(def_text));
                Number v_out = standard.nvl(out_text, new Number(def_text));
                try {
                    byte[] buf;
                    // Size 0 reads one line via getLine; any other size reads that many bytes and
                    // keeps them as they are.
                    if (size.intValue() == 0) {
                        buf = fio.getLine(file.getIntValue());
                    } else {
                        buf = fio.read(file.getIntValue(), size);
                    }
                    // The raw bytes become the string before translation, so translation operates
                    // on characters, not bytes.
                    str.assign(UtlRaw.cast_to_varchar2(new Raw(buf)));
                    if (!v_in.eq(v_out).booleanValue()) {
                        str.assign(standard.translate(str, _get_str(v_in), _get_str(v_out)));
                    }
                    // Only in line mode is the line end stripped: a trailing \n, and a \r before
                    // it when the input code is in def_cr_add. For example, "abc\r\n" with in code
                    // 1 and def_cr_add "14" gives "abc", with in code 3 it gives "abc\r", and "\n"
                    // alone gives null.
                    if (!str.isNull_booleanValue() && ((sz_i == null) || sz_i.isNull_booleanValue() || (sz_i.getIntValue() == 0))) {
                        Integer j = str.length().getIntValue();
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
                    // The count includes line-end bytes, so an empty line returns 1 and get_line
                    // treats it as data, not end of file.
                    return new Number(buf.length);
                } catch (InvalidFileHandleException e) {
                    return new Number(INVALID_HANDLE_ERR);
                } catch (IOException e) {
                    return new Number(READ_FILE_ERR);
                } catch (InvalidOperationException e) {
                    // InvalidOperationException leaves the string null and returns 0, which
                    // get_line reads as end of file.
                    str.assign((String) null);
                    return new Number(0);
                }
            }
            // Reached only when the manager is ready but the handle is null or unknown; the result
            // is SQL-null after the message.
            Packages.message().error("EXEC", "FILEHANDLE0");
        } else {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "READ_STR", fio_pid.toString());
        }
        return Null.toNumber();
    }


    /**
     * One record type for both kinds of handle. Files use name, lsize and handle; directories use
     * dirName, mask and flag, plus the arr, len and idx cursor that read_dir walks.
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

 // кодировка по умолчанию
    private String def_cr_add;  // кодировки, в которых принудительно добавляется '\r' перед '\n' при записи строки в файл
  // кодировки, в которых принудительно добавляется '\r' перед '\n' при записи строки в файл

    @PackageImplFunction(name = "write_str", resbase = "pls_integer")
    public Number write_str(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") Number file, @PackageImplFunctionParam(name = "str", dir = "in", base = "varchar2") Varchar2 str, @PackageImplFunctionParam(name = "in_text", dir = "in", base = "pls_integer", def = "null") Number in_text, @PackageImplFunctionParam(name = "out_text", dir = "in", base = "pls_integer", def = "null") Number out_text, @PackageImplFunctionParam(name = "p_nl", dir = "in", base = "boolean", def = "true") Boolean p_nl) {
        // The handle is checked only by message. If that call returns, the write below still
        // reaches the manager with the given handle.
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "WRITE_STR", fio_pid.toString());
        }
        if (file == null || file.isNull_booleanValue() || !ffio.containsKey(file.getIntValue())) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        // Null codes default to def_text, so translation happens only when the two resolved codes
        // differ.
        Number v_in = standard.nvl(in_text, new Number(def_text));
        Number v_out = standard.nvl(out_text, new Number(def_text));
        Varchar2 l = Null.toVarchar2();
        if (p_nl == null) {
            p_nl = Boolean.TRUE;
        }
        // With p_nl, CR+LF is appended when the output code is in def_cr_add and the text does not
        // already end in \r; otherwise LF is appended. For example, with def_cr_add "14", out code
        // 4 and text "abc", the result is "abc\r\n".
        if (p_nl.booleanValue()) {
            Number i = str.length();
            // для кодировок из списка проверяем, не нужно ли добавить CR к \n.
            if (standard.instr(new Varchar2(def_cr_add), new Varchar2(v_out)).gt(0).booleanValue() && (i.isNull_booleanValue() || !standard.substr(str, i, new Number(1)).eq("\r").booleanValue())) {
                if (v_in.eq(v_out).booleanValue()) {
                    l.assign(str.concat("\r\n"));
                } else {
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
        // A SQL-null result, for example a null string with p_nl FALSE, writes nothing and returns
        // 0.
        if (l.isNull_booleanValue()) {
            return new Number(0);
        } else {
            // cast_to_raw turns the line into bytes written in one call. The result is the byte
            // count or a negative code from write_str_b.
            return write_str_b(file, UtlRaw.cast_to_raw(l).getValue());
        }
    }


    /**
     * Raw overload. It supports only the default code page for both sides and p_nl FALSE, and
     * throws RuntimeException otherwise; the raw fput forms always pass p_nl FALSE.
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
        if (v_in != def_text || v_out != def_text) {
            throw new RuntimeException("\u041c\u0435\u0442\u043e\u0434 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d.");
        }
        // The bytes are written exactly as given. A null array gives 0.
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
     * The whole array goes to the manager in one call, so the count returned is always the array
     * length on success.
     */
    private Number write_str_b(Number file, byte[] buf) {
        /* file      - файловый дескриптор
           buf       - записываемые данные
           возвращает: `>=0` - количество записанных байт, `<0` - код ошибки
        */
        try {
            fio.write(file.getIntValue(), buf, buf.length);
        } catch (InvalidFileHandleException e) {
            return new Number(INVALID_HANDLE_ERR);
        } catch (IOException e) {
            return new Number(WRITE_FILE_ERR);
        }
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


    public Varchar2 get_file_name(Number file, Boolean p_files) {
        FileInfoT fi;

        // A null handle or an uninitialised manager gives SQL-null.
        if (file == null || file.isNull_booleanValue() || fio_pid.intValue() <= 0) {
            return Null.toVarchar2();
        }
        // TRUE searches files only, FALSE searches directories only, and NULL searches both, files
        // first, since a handle number could appear in both maps.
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


    /**
     * Copies without returning the size: the size is written into a fresh null Varchar2 that is
     * then discarded.
     */
    @PackageImplFunction(name = "f_copy", resbase = "number")
    public Number f_copy(@PackageImplFunctionParam(name = "oldname", dir = "in", base = "varchar2") Varchar2 oldname, @PackageImplFunctionParam(name = "newname", dir = "in", base = "varchar2") Varchar2 newname, @PackageImplFunctionParam(name = "p_chk", dir = "in", base = "boolean", def = "false") Boolean p_chk, @PackageImplFunctionParam(name = "p_write", dir = "in", base = "boolean", def = "true") Boolean p_write, @PackageImplFunctionParam(name = "name_text", dir = "in", base = "pls_integer", def = "null") Number name_text) {
        return f_copy(oldname, newname, Null.toVarchar2(), p_chk, p_write, name_text);
    }


    /**
     * Shorter f_copy forms default p_write to TRUE, p_chk to FALSE and name_text to null.
     */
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
        // p_chk defaults to FALSE and p_write to TRUE; both are passed to FileManager.copy.
        if (p_chk == null) {
            p_chk = Boolean.FALSE;
        }
        if (p_write == null) {
            p_write = Boolean.TRUE;
        }
        if (name_text == null) {
            name_text = Null.toNumber();
        }
        if (fio_pid.equals(0)) {
            fio_init();
        }
        if (fio_pid.intValue() > 0) {
            Integer i = 0;
            long size = 0;
            String o = oldname.getValue();
            String n = newname.getValue();
            // With FIO_MAKE_DIR enabled, the copy is attempted directly. Otherwise f_info must
            // report an existing source that is not a directory, and a directory source gives
            // FIO_ACCESS_ERR.
            if (fio_mkdir) {
                try {
                    size = fio.copy(correct_path(o), correct_path(n), p_write.booleanValue(), p_chk.booleanValue());
                } catch (AccessDeniedException e) {
                    i = FIO_ACCESS_ERR;
                } catch (IOException e) {
                    i = COPY_ERR;
                } catch (FileNotFoundException e) {
                    i = ENOENT.intValue();
                }
            } else {
                Varchar2 attrs = Null.toVarchar2();
                Varchar2 uowner = Null.toVarchar2();
                Varchar2 gowner = Null.toVarchar2();
                Varchar2 mdate = Null.toVarchar2();
                // f_info reports the source size into a local value; the caller's fsize gets the
                // copied size below.
                Varchar2 isize = Null.toVarchar2();
                Number inf = f_info(new Varchar2(o), attrs, uowner, gowner, mdate, isize, p_chk, new Number(def_text));
                // A non-zero f_info status, for example ENOENT, is returned unchanged and no copy
                // takes place.
                i = inf.isNull_booleanValue() ? null : inf.getIntValue();
                if (i != null && i.equals(0)) {
                    if (attrs.substr(1, 1).eq("d").booleanValue()) {
                        i = FIO_ACCESS_ERR;
                    } else {
                        try {
                            size = fio.copy(correct_path(o), correct_path(n), p_write.booleanValue(), p_chk.booleanValue());
                        } catch (AccessDeniedException e) {
                            i = FIO_ACCESS_ERR;
                        } catch (IOException e) {
                            i = COPY_ERR;
                        } catch (FileNotFoundException e) {
                            i = ENOENT.intValue();
                        }
                    }
                }
            }
            // fsize receives the copied size as text, and "0" when no copy happened, including
            // every error case.
            fsize.assign(String.valueOf(size));
            return new Number(i.intValue());
        }
        // Reached only when the manager is not initialised; the result is SQL-null after the
        // message.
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
     * Number form of the size. Text that cannot be assigned gives -1, and any non-zero status
     * gives a SQL-null size.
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


    /**
     * Shorter forms default p_chk to FALSE and name_text to null.
     */
    public Number f_info(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, Number fsize, Boolean p_chk) {
        return f_info(name, attrs, uowner, gowner, mdate, fsize, p_chk, Null.toNumber());
    }


    public Number f_info(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, Number fsize) {
        return f_info(name, attrs, uowner, gowner, mdate, fsize, Boolean.FALSE, Null.toNumber());
    }


    @PackageImplFunction(name = "f_info", resbase = "varchar2")
    public Number f_info(@PackageImplFunctionParam(name = "name", dir = "in", base = "varchar2") Varchar2 name, @PackageImplFunctionParam(name = "attrs", dir = "inout", base = "varchar2") Varchar2 attrs, @PackageImplFunctionParam(name = "uowner", dir = "inout", base = "varchar2") Varchar2 uowner, @PackageImplFunctionParam(name = "gowner", dir = "inout", base = "varchar2") Varchar2 gowner, @PackageImplFunctionParam(name = "mdate", dir = "inout", base = "varchar2") Varchar2 mdate, @PackageImplFunctionParam(name = "fsize", dir = "inout", base = "pls_integer") Varchar2 fsize, @PackageImplFunctionParam(name = "p_chk", dir = "in", base = "boolean", def = "false") Boolean p_chk, @PackageImplFunctionParam(name = "name_text", dir = "in", base = "pls_integer", def = "null") Number name_text) {
        // p_chk defaults to FALSE and is forwarded to getFile.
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
                // A null File from the manager gives FILE_INFO_ERR, and a File that does not exist
                // gives ENOENT.
                File f = fio.getFile(correct_path(n), p_chk.booleanValue());
                if (f != null) {
                    if (f.exists()) {
                        // attrs is a 10-character string: d or - for a directory, then r, w and x
                        // from the JVM's access checks, then six dashes. For example, a readable,
                        // writable directory without execute rights gives "drw-------".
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
                        // uowner and gowner are never assigned, so they keep whatever the caller
                        // passed.
                        attrs.assign(String.valueOf(a));
                        // последнее изменение
                        mdate.assign(new Date(new Timestamp(f.lastModified())).to_char("YYYY-MM-DD HH24:MI:SS"));
                        fsize.assign(Long.valueOf(f.length()));
                    } else {
                        i = ENOENT.intValue();
                    }
                } else {
                    i = FILE_INFO_ERR;
                }
            } catch (AccessDeniedException e) {
                i = FIO_ACCESS_ERR;
            } catch (IOException e) {
                // An IOException while resolving the file is reported as OPEN_FILE_ERR, not
                // FILE_INFO_ERR.
                i = OPEN_FILE_ERR;
            }
            return new Number(i);
        }
        // Reached only when the manager is not initialised; the result is SQL-null after the
        // message.
        Packages.message().error("EXEC", "INTERNAL_ERROR", "FINFO", fio_pid.toString());
        return Null.toNumber();
    }


    public Number f_info(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, Varchar2 fsize, Boolean p_chk) {
        return f_info(name, attrs, uowner, gowner, mdate, fsize, p_chk, Null.toNumber());
    }


    public Number f_info(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, Varchar2 fsize) {
        return f_info(name, attrs, uowner, gowner, mdate, fsize, Boolean.FALSE, Null.toNumber());
    }




    /**
     * проверить существование файла или директории
     *
     * @param name      -  полный путь к файлу
     * @return 0 - файл существует
     */
    public ru.fentetec.platform.core.runtime.type.Number finfo(Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, ru.fentetec.platform.core.runtime.type.Number fsize, ru.fentetec.platform.core.runtime.type.Boolean p_chk, ru.fentetec.platform.core.runtime.type.Number name_text) {
        // Like the Number overload of f_info, but a size that cannot be assigned is not caught
        // here.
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
        // A null mask stays SQL-null, dir_flag defaults to 0 and p_chk to FALSE.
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
        if (fio_pid.equals(0)) {
            fio_init();
        }
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "OPENDIR", fio_pid.toString());
        }
        int i = 0;
        String theName;
        // The corrected path goes to the manager, while the raw name is kept as dirName for
        // read_dir's later listing.
        String n = correct_path(theName = (dirname.isNull_booleanValue() ? "" : dirname.getValue()));
        String m = mask.getValue();
        int flag = dir_flag.isNull_booleanValue() ? 0 : dir_flag.getIntValue();
        try {
            i = fio.openDirectory(n, m, p_chk.booleanValue(), flag);
            FileInfoT fi = new FileInfoT();
            fi.handle = i;
            fi.name = n + slash + (m == null ? "*" : m);
            fi.dirName = theName;
            fi.flag = flag;
            fi.mask = m;
            // Directory records live in fdir, separate from ffio, so get_file_name with p_files
            // FALSE finds them.
            fdir.put(i, fi);
        } catch (AccessDeniedException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(FIO_ACCESS_ERR);
        } catch (FileNotFoundException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(ENOENT.intValue());
        } catch (IOException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(OPEN_FILE_ERR);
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
        // An unknown handle is reported through FILEHANDLE0 before the close is attempted.
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "CLOSEDIR", fio_pid.toString());
        }
        if (dir == null || dir.isNull_booleanValue() || !fdir.containsKey(dir.getIntValue())) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        try {
            fio.closeDirectory(dir.getIntValue());
            // The record is removed only after the manager closed the directory. The caller's
            // handle is then set to null.
            fdir.remove(Integer.valueOf(dir.getIntValue()));
            dir.assign(Null.toNumber());
        } catch (InvalidFileHandleException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(INVALID_HANDLE_ERR);
        } catch (IOException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(CLOSE_FILE_ERR);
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
        // The varchar size form converts fsize to a Number before delegating to read_dir.
        return read_dir(dir, name, attrs, uowner, gowner, mdate, fsize.toNumber());
    }


    @Deprecated
    public ru.fentetec.platform.core.runtime.type.Number read_dir(ru.fentetec.platform.core.runtime.type.Number dir, Varchar2 name, Varchar2 attrs, Varchar2 uowner, Varchar2 gowner, Varchar2 mdate, ru.fentetec.platform.core.runtime.type.Number fsize) {
        // The handle is checked twice, for null and for membership in fdir, each time only by
        // message.
        if (fio_pid.intValue() <= 0) {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "CLOSEDIR", fio_pid.toString());
        }
        if (dir.isNull_booleanValue()) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }
        int handle = dir.getIntValue();
        if (!fdir.containsKey(handle)) {
            Packages.message().error("EXEC", "FILEHANDLE0");
        }

        FileInfoT fi = fdir.get(handle);
        int ind;
        if (fi.arr == null) {
            // список файлов читается один раз; маска передаётся после разделителя "///"
            Varchar2 theList = new Varchar2();
            theList.assign(file_list(new Varchar2(fi.dirName + (fi.mask != null && fi.mask.length() > 0 ? "///" + fi.mask : "")), new ru.fentetec.platform.core.runtime.type.Number(fi.flag), Null.toBoolean(), Null.toBoolean(), Null.toNumber()));
            if (theList.isNull_booleanValue()) {
                fi.idx = -1;
            } else {
                // String.split drops trailing empty strings, so the final LF of the listing does
                // not produce an empty entry.
                fi.arr = theList.getValue().split(LF);
                fi.len = fi.arr.length;
                fi.idx = 0;
            }
        }
        ind = 0;
        // Each call returns the next name together with its f_info attributes. The result is the
        // number of names read so far, starting at 1; after the last name it is 0 and all outputs
        // are null.
        if (fi.idx >= 0) {
            ind = fi.idx;
            name.assign(fi.arr[ind]);
            fi.idx++;
            ind = fi.idx;
            // idx becomes -1 after the last entry, so the next call takes the exhausted branch.
            if (fi.idx == fi.len) {
                fi.idx = -1;
            }
            Varchar2 s = Null.toVarchar2();
            // The path for f_info is joined with a backslash; correct_path in f_info then converts
            // that backslash to slash.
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
        // The same record object is put back under its handle, keeping the cursor for the next
        // call.
        fdir.put(handle, fi);
        return new ru.fentetec.platform.core.runtime.type.Number(ind);
    }


    /**
     * получить File из полного имени
     *
     * @throws AccessDeniedException
     */
    public File getFile(Varchar2 name) throws AccessDeniedException {
        // Returns null when the manager is unavailable or getFile raises IOException;
        // AccessDeniedException propagates to the caller.
        if (fio_pid.equals(0))
            fio_init();
        if (name != null && fio_pid.intValue() > 0) {
            String n = name.getValue();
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
        // Null arguments get defaults: p_nl TRUE, p_expand FALSE, and SQL nulls for the rest.
        if (p_pipe == null)
            p_pipe = Null.toVarchar2();
        if (p_time == null)
            p_time = Null.toNumber();
        if (p_size == null)
            p_size = Null.toNumber();
        if (p_nl == null)
            p_nl = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        if (p_expand == null)
            p_expand = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
        // In scripts play mode nothing is sent and 0 is returned.
        if (SessionContext.get().inScriptsPlayMode())
            return ru.fentetec.platform.core.runtime.type.Number.ZERO();
        // The arguments are passed positionally to Service.put_pipe through the session's
        // instance.
        return (Context.getPackage (stdio.class)).put_pipe0(p_text, p_pipe, p_time, p_size, p_nl, p_expand);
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
        // Java nulls are replaced by defaults before put_pipe is called, with p_nl defaulting to
        // TRUE.
        Varchar2 p_pipe = _p_pipe != null ? _p_pipe : Null.toVarchar2();
        ru.fentetec.platform.core.runtime.type.Number p_time = _p_time != null ? _p_time : Null.toNumber();
        ru.fentetec.platform.core.runtime.type.Number p_size = _p_size != null ? _p_size : Null.toNumber();
        ru.fentetec.platform.core.runtime.type.Boolean p_nl = _p_nl != null ? _p_nl : ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        ru.fentetec.platform.core.runtime.type.Number v_status = new ru.fentetec.platform.core.runtime.type.Number();
        // A CoreRuntimeException is pushed and then popped on the Context instead of propagating.
        // The status from put_pipe is discarded.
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
        // Reads through the Service of the session's instance into p_text and returns its status.
        return (Context.getPackage (stdio.class)).get_pipe0(p_text, p_pipe, p_time);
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
        // Any exception from get_pipe becomes status -1.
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
        // A null pipe becomes SQL-null and a null time becomes 0 before delegation; get_pipe_text0
        // repeats these defaults.
        if (p_pipe == null)
            p_pipe = Null.toVarchar2();
        if (p_time == null)
            p_time = new ru.fentetec.platform.core.runtime.type.Number(0);
        return (Context.getPackage (stdio.class)).get_pipe_text0(p_pipe, p_time);
    }


    private Varchar2 get_pipe_text0(Varchar2 p_pipe,ru.fentetec.platform.core.runtime.type.Number p_time) {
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



    private java.lang.Boolean init_pipes = true; /* признак необходимости инициализации pipe */
 /* признак необходимости инициализации pipe */

    private java.lang.Boolean init_sizes = true; /* признак необходимости инициализации размера строки и буфера */
 /* признак необходимости инициализации размера строки и буфера */

    private java.lang.Boolean init_text = true; /* признак необходимости инициализации режима вывода текста */
 /* признак необходимости инициализации режима вывода текста */

    private Varchar2 cur_profile = null; /* текущий профиль пользователя */
 /* текущий профиль пользователя */

    private static final Varchar2 FIO_HOME_DIR = new Varchar2("FIO_HOME_DIR");


    @PackageImplFunction(name = "setup_pipes")
    public static void setup_pipes(
            @PackageImplFunctionParam(
                    name = "p_read",
                    base = "varchar2",
                    def = "STDIOPIPENAME",
                    dir = "in")
                    Varchar2 p_read,
            @PackageImplFunctionParam(
                    name = "p_write",
                    base = "varchar2",
                    def = "STDIOPIPENAME",
                    dir = "in")
                    Varchar2 p_write,
            @PackageImplFunctionParam(
                    name = "p_time",
                    base = "pls_integer",
                    def = "STDIOTIMEOUT",
                    dir = "in")
                    Number p_time,
            @PackageImplFunctionParam(
                    name = "p_size",
                    base = "pls_integer",
                    def = "STDIOPIPESIZE",
                    dir = "in")
                    Number p_size
    ) {

        // Null arguments take the inherited defaults STDIOPIPENAME, STDIOTIMEOUT and
        // STDIOPIPESIZE, matching the def values in the annotations.
        if (p_read == null)
            p_read = STDIOPIPENAME;
        if (p_write == null)
            p_write = STDIOPIPENAME;
        if (p_time == null)
            p_time = STDIOTIMEOUT;
        if (p_size == null)
            p_size = STDIOPIPESIZE;

        Context.getPackage(stdio.class).setup_pipes0(p_read, p_write, p_time, p_size);
    }


    private void setup_pipes0(Varchar2 p_read, Varchar2 p_write, Number p_time, Number p_size) {
        serviceHolder.INSTANCE.setup_pipes(p_read, p_write, p_time, p_size);
    }


    public static void setup_pipes(Varchar2 p_read, Varchar2 p_write, Number p_time) {
        setup_pipes(p_read, p_write, p_time, null);
    }


    public static void setup_pipes(Varchar2 p_read, Varchar2 p_write) {
        setup_pipes(p_read, p_write, null);
    }


    public static void setup_pipes(Varchar2 p_read) {
        setup_pipes(p_read, null);
    }


    public static void setup_pipes() {
        setup_pipes(null);
    }


    @Deprecated
    public static void get_pipe_info(Varchar2 p_read, Varchar2 p_write,
            Number p_time, Number p_size) {
        throw new RuntimeException("Метод не реализован.");
    }


    /**
     * Возвращает значение настройки
     *
     * @param p_name имя настройки
     * @keyword stdio
     */
    public static Varchar2 get_setting(String p_name) {
        // DEF_SLASH is matched after trimming and upper-casing and is answered from the container
        // setting stdio.def_slash, or "/" when that is unset. Every other name goes to
        // rtl.get_setting unchanged.
        String v_name = p_name == null ? null : p_name.trim().toUpperCase();
        if ("DEF_SLASH".equals(v_name)) {
            return new Varchar2(standard.nvl(GlobalSettings.get().getContainerSetting("stdio.def_slash"), "/"));
        } else {
            return new Varchar2(rtl.get_setting(p_name));
        }

    }


    public static Varchar2 get_setting(Varchar2 p_name) {
        return get_setting(p_name.getValue());
    }


    /**
     * Settings are read through Packages.rtl(), so they follow rtl's lookup and caching.
     */
    @PackageImplFunction(name = "setting", resbase = "varchar2")
    public Varchar2 setting(
            @PackageImplFunctionParam(name = "p_name", dir = "in", base = "varchar2") String p_name) {
        return Packages.rtl().setting(new Varchar2(p_name));
    }


    public Varchar2 setting(Varchar2 p_name) {
        return Packages.rtl().setting(p_name);
    }


    /**
     * Numeric reading of a setting; set_sizes uses it for the line and buffer sizes.
     */
    public Number num_set(Varchar2 p_name) {
        return Packages.rtl().num_set(p_name);
    }


    public void put_setting(Varchar2 p_name, Varchar2 p_value, Varchar2 p_description) {
        Packages.rtl().put_setting(p_name, p_value, p_description);
    }


    public void put_setting(Varchar2 p_name, Varchar2 p_value) {
        put_setting(p_name,p_value, Null.toVarchar2());
    }


    /**
     * Clears the named setting in rtl; the no-argument form passes SQL-null.
     */
    public void init_setting(String p_name) {
        Packages.rtl().clear_setting(new Varchar2(p_name));
    }


    public void init_setting(Varchar2 p_name) {
        Packages.rtl().clear_setting(p_name);
    }


    public void init_setting() {
        init_setting(Null.toVarchar2());
    }


    // ---------------------------------------------------------------------------
    // ----------------------- Ресурсы профилей ----------------------------
    // ---------------------------------------------------------------------------

    /**
     * Возвращает значение ресурса по профилю и имени ресурса
     *
     * @keyword stdio
     * @param p_name имя ресурса
     */
    public Varchar2 get_resource_value(Varchar2 p_profile, Varchar2 p_name) {

        // Reads a resource directly from the store, with two exceptions for the DEFAULT profile.
        String v_profile = p_profile.getValue();
        String v_name = p_name.getValue();

        // For DEFAULT, FIO_TEMP_DIR and FIO_HOME_DIR come from the container settings
        // stdio.temp_path and stdio.home_path, not from the store.
        if (DEFAULT_PROFILE.eq(v_profile).booleanValue()) {
            if (FIO_TEMP_DIR.eq(v_name).booleanValue()) {
                return new Varchar2(GlobalSettings.get().getContainerSetting("stdio.temp_path"));
            } else if (FIO_HOME_DIR.eq(v_name).booleanValue()) {
                return new Varchar2(GlobalSettings.get().getContainerSetting("stdio.home_path"));
            }
        }

        // A resource missing from the store gives SQL-null.
        Resource resource = ProfileDataAccess.getInstance().getResource(v_profile, v_name);
        if (resource == null) {
            return Null.toVarchar2();
        } else {
            return new Varchar2(resource.getValue());
        }
    }


    /**
     * Возвращает значение ресурса по профилю и имени ресурса
     *
     * @param p_profile профиль
     * @param p_name    имя ресурса
     * @return значение ресурса
     * @keyword stdio
     */
    @PackageImplFunction(name = "get_resource", resbase = "varchar2")
    public Varchar2 get_resource(
            @PackageImplFunctionParam(
                    name = "p_profile",
                    base = "varchar2",
                    dir = "in")
                    Varchar2 p_profile,
            @PackageImplFunctionParam(
                    name = "p_name",
                    base = "varchar2",
                    dir = "in")
                    Varchar2 p_name) {

        // The current profile is resolved once and kept until init or fio_init resets it.
        if (cur_profile == null) {
            cur_profile = get_profile();
        }

        Varchar2 s;
        if (p_profile == null || p_profile.isNull_booleanValue()) {
            s = cur_profile;
        } else {
            s = p_profile;
        }

        // The cache key is "PROFILE.NAME" using the case as given. For example, DEFAULT with
        // FIO_ROOT_DIR gives "DEFAULT.FIO_ROOT_DIR".
        String i = s.concat(".").concat(p_name).getValue();

        // Cached values, including nulls, are reused, so a resource added to the store after the
        // first lookup is seen only after init_resource removes the entry.
        if (profs.containsKey(i)) {
            return new Varchar2(profs.get(i));
        } else {
            s = get_resource_value(s, p_name);
            profs.put(i, s);
            return new Varchar2(s);
        }

    }



    /**
     * Устанавливает ресурс для профиля
     *
     * @param p_profile     профиль, для которого устанавливается ресурс
     * @param p_name        наименование ресурса
     * @param p_value       значение ресурса
     * @param p_description описание
     * @keyword stdio
     */
    public void set_resource(Varchar2 p_profile,
            Varchar2 p_name, Varchar2 p_value, Varchar2 p_description) {
        // Profile, name and value are trimmed and upper-cased, so the value is stored in upper
        // case.
        Varchar2 v_prof = p_profile == null ? Null.toVarchar2() : p_profile.rtrim().ltrim().upper();
        Varchar2 v_name = p_name == null ? Null.toVarchar2() : p_name.rtrim().ltrim().upper();
        Varchar2 v_value = p_value == null ? Null.toVarchar2() : p_value.rtrim().ltrim().upper();

        if (cur_profile == null) {
            cur_profile = get_profile();
        }

        // A missing profile means the current user's profile.
        if (v_prof.isNull_booleanValue()) {
            v_prof.assign(cur_profile);
        }

        String i = v_name.getValue();
        i = v_prof.getValue() + "." + (i == null ? "" : i);

        Resource resource = ProfileDataAccess.getInstance().getResource(v_prof.getValue(), v_name.getValue());

        // A null value deletes the stored resource, if any, and drops the cache entry.
        if (v_value.isNull_booleanValue()) {
            if (resource != null) {
                ProfileDataAccess.getInstance().delete(resource);
            }
            profs.remove(i);
        } else {

            // A new resource is created and saved with profile and name. The value and optional
            // description are then set on that object, and the cache is updated.
            if (resource == null) {

                resource = new Resource();

                resource.setProfile(v_prof.getValue());
                resource.setName(v_name.getValue());

                ProfileDataAccess.getInstance().save(resource);
            }
            resource.setValue(v_value.getValue());
            if (p_description != null && !p_description.isNull_booleanValue()) {
                resource.setDescription(p_description.getValue());
            }
            profs.put(i, new Varchar2(v_value));
        }
        // A cache event is registered with the key "PROFILE.NAME".
        cache_mgr.reg_event(new Number(11),
                new Varchar2(i));
    }


    public void set_resource(Varchar2 p_profile, Varchar2 p_name, Varchar2 p_value) {
        set_resource(p_profile, p_name, p_value, Null.toVarchar2());
    }


    /**
     * Инициализация ресурса
     *
     * @param p_resource профиль.ресурс; null, если по всех
     * @keyword stdio
     */
    public void init_resource(Varchar2 p_resource) {
        Varchar2 p;
        Varchar2 n;
        Number i = Null.toNumber();

        // "PROF.NAME" removes one cache entry. An empty profile before the dot, as in ".NAME",
        // uses the current profile. A null argument or one without a dot clears the whole cache.
        if ((p_resource != null) && (!p_resource.isNull_booleanValue())
                && ((i = p_resource.instr(".")).gt(0)).booleanValue()) {
            p = p_resource.substr(1, i.getIntValue() - 1);
            if (p.isNull_booleanValue()) {
                cur_profile = get_profile();
                p.assign(cur_profile);
            }
            n = p_resource.substr(i.getIntValue() + 1);
            profs.remove(p.concat(".").concat(n).getValue());
        } else {
            profs.clear();
        }
    }


    public void init_resource() {
        init_resource(Null.toVarchar2());
    }


    // ---------------------------------------------------------------------------
    // ----------------------- Профили пользователей ----------------------------
    // ---------------------------------------------------------------------------

    /**
     * возвращает текущий профиль пользователя
     *
     * @param p_user пользователь
     * @return профиль пользователя
     * @keyword stdio
     */
    public static Varchar2 get_profile(Varchar2 p_user) {

        User user;
        // Looks up the user by name when one is given, otherwise takes the current user from rtl.
        if (p_user != null && !p_user.isNull_booleanValue()) {
            user = UserDataAccess.getInstance().getUser(p_user.getValue());
        } else {
            user = Packages.rtl().getUser();
        }

        if (user != null) {
            String profile = user.getProfile();
            // Only a non-empty profile is used; a missing user or an empty profile gives DEFAULT.
            if (!profile.isEmpty()) {
                return new Varchar2(profile);
            }
        }

        return new Varchar2(DEFAULT_PROFILE);
    }


    /**
     * возвращает текущий профиль пользователя
     *
     * @return профиль пользователя
     * @keyword stdio
     */
    public static Varchar2 get_profile() {
        return get_profile(Null.toVarchar2());
    }


    // ---------------------------------------------------------------------------
    // ------------------------------ Разное ---------------------------------
    // ---------------------------------------------------------------------------

    /**
     * Инициализирует все параметры, связанные с конкретным пользователем
     * сбрасвает: - файлы; - текущий пользователь/профиль; - pipe; - размер
     * строки; - буферизацию
     *
     * @keyword stdio
     */
    public void init() {
        // Closes the manager and sets all lazy flags back, so text mode, sizes, buffering and the
        // profile are all re-read on next use.
        fio_close();
        init_text = true;
        init_pipes = true;
        init_sizes = true;
        buf_enable = true;
        cur_profile = null;
    }


    /**
     * Инициализирует файловый ввод-вывод для текущего пользователя
     */
    private void fio_init() {
        String user_id;
        String fexec = "";
        String froot;
        String fbase = "";
        String flog;
        String ftmp;
        Varchar2 v_user = new Varchar2();
        ru.fentetec.platform.core.packages.rtl.users_info u = new ru.fentetec.platform.core.packages.rtl.users_info();
        boolean not_def;
        Varchar2 v_prof;
        int i, j;
        Integer fdbg;

        // The separator comes from the container setting stdio.def_slash, "/" when unset. It
        // replaces any slash chosen earlier by set_def_text.
        slash = standard.nvl(GlobalSettings.get().getContainerSetting("stdio.def_slash"), "/");
        // A new manager each time. Handles from an earlier manager are invalid, which is why both
        // record maps are cleared below.
        fio = new FileManager();
        // Sizes and text mode are loaded before the paths, because open records use
        // stdio_line_size and file names depend on def_text.
        if (init_sizes) {
            set_sizes();
        }
        if (init_text) {
            set_def_text(Null.toVarchar2());
        }
        // Reset first, so only a FIO_MAKE_DIR value starting with Y turns it on.
        fio_mkdir = false;
        ffio.clear();
        fdir.clear();
        not_def = rtl().get_user_info(u).booleanValue();
        user_id = u.ID.isNull_booleanValue() ? "" : u.ID.getValue()
                .toString();
        v_user.assign(u.ORA_USER);
        // The profile of the current database user decides which resources apply; not_def below is
        // true for any profile other than DEFAULT.
        cur_profile = get_profile(v_user);
        v_prof = cur_profile;

        not_def = !v_prof.eq(DEFAULT_PROFILE).booleanValue();

        // Each value is looked up under the J-prefixed name first, then under the plain name.
        flog = get_jfio_resource(v_prof, FIO_DEBUG_LEVEL).getValue();
        froot = get_jfio_resource(v_prof, FIO_ROOT_DIR).getValue();
        fbase = get_jfio_resource(v_prof, FIO_BASE_DIR).getValue();

        if (get_jfio_resource(v_prof, FIO_MAKE_DIR).upper().substr(1, 1)
                .eq("Y").booleanValue()) {
            fio_mkdir = true;
        }

        // For a non-default profile, a missing log level or root directory is taken from DEFAULT.
        // The base directories are combined, the user's first and then DEFAULT's, separated by
        // ";".
        if (not_def) {
            if (flog == null) {
                flog = get_jfio_resource(DEFAULT_PROFILE, FIO_DEBUG_LEVEL)
                        .getValue();
            }
            if (froot == null) {
                froot = get_jfio_resource(DEFAULT_PROFILE, FIO_ROOT_DIR)
                        .getValue();
            }
            ftmp = get_jfio_resource(DEFAULT_PROFILE, FIO_BASE_DIR).getValue();
            if (fbase == null) {
                fbase = ftmp;
            } else if (ftmp != null) {
                fbase = fbase + ";" + ftmp;
            }
        }

        if (flog == null) {
            flog = "";
        }
        if (froot == null) {
            froot = "";
        }
        if (fbase == null) {
            fbase = "";
        }

        // The debug level is parsed as an integer; an empty or non-numeric value gives 0.
        try {
            fdbg = (flog == null) ? 0 : new Integer(flog).intValue();
        } catch (RuntimeException e) {
            fdbg = 0;
        }

        // fio_home is prefixed to the root and to each base entry. fio_srch is emptied here so
        // correct_path does no prefix replacement until it is set again below.
        fio_home = standard.nvl(GlobalSettings.get().getContainerSetting("stdio.home_path"), "");
        fio_srch = "";
        // The home path is joined to the root by plain concatenation, so the root resource must
        // begin with its own separator.
        froot = correct_path(fio_home + froot);
        if (!fbase.isEmpty()) {
            // двоеточия-разделители заменяются на ';', кроме букв дисков вида "C:\"
            j = -1;

            // The loop looks at the colon following each ";". It keeps a drive letter written as
            // ";C:\" and turns any other such colon into ";". For example, "a;b:c" becomes
            // "a;b;c", while "x;C:\d" stays as it is.
            for (; ; ) {
                i = fbase.indexOf(';', j + 1);
                if (i < 0) {
                    break;
                }

                j = fbase.indexOf(':', i);
                if (j < 0) {
                    break;
                }

                if (((j == i + 2) && (j + 1 < fbase.length()))
                        && fbase.substring(j + 1, j + 2).equals("\\")) {
                    continue;
                }

                fbase = fbase.substring(0, j) + ";" + fbase.substring(j + 1);
            }
        }

        // A leading separator, for example one left when the user's base was empty, is removed
        // once.
        if (fbase.startsWith(";")) {
            fbase = fbase.replaceFirst(";", "");
        }

        // Every base entry gets fio_home prefixed, except entries starting with "<", which are
        // protected by temporarily rewriting ";<" as ":<". For example, home "/h" and "a;b;<c"
        // give "/ha;/hb;<c".
        if (!fio_home.isEmpty()) {
            fbase = fbase
                    .replace(";<", ":<")
                    .replace(";",
                            ";" + fio_home)
                    .replace(":<", ";<");
            if (!fbase.startsWith("<")) {
                fbase = fio_home + fbase;
            }
        }

        // The temp directory, "/tmp" when unset, is appended as the last base entry unless it is
        // already in the list.
        flog = standard.nvl(GlobalSettings.get().getContainerSetting("stdio.temp_path"), "/tmp");
        flog = ";" + flog;
        if (fbase.indexOf(flog) < 0) {
            fbase = fbase + flog;
        }

        // With fio_srch still empty, correct_path only normalises slashes here. The replacement
        // prefix is loaded right after, so it applies from now on to file names only.
        fbase = correct_path(fbase);
        fio_srch = standard.nvl(
                get_jfio_resource(DEFAULT_PROFILE, FIO_REPLACE_DIR).getValue(), "");
        flog = get_jfio_resource(DEFAULT_PROFILE, FIO_LOG_FILE).getValue();
        if (flog == null) {
            flog = "";
        }

        if (fexec.length() > 0) {
            fexec = fexec.substring(1);
        }
        // The first character of slash is passed as the separator. A positive return marks the
        // manager as ready.
        fio_pid = fio.initialize(froot, fbase, slash.charAt(0), fexec, flog, fdbg);

        // fio_env receives the DEFAULT FIO_% resources, then the user's resources over them, and
        // finally the computed paths, log file and debug level, which override both.
        if (fio_pid > 0) {
            List<Resource> list = ProfileDataAccess.getInstance().getResources(DEFAULT_PROFILE.getValue(), "'FIO_%'");
            for (Resource resource : list) {
                fio_env.put(resource.getName(), resource.getValue());
            }
            if (not_def) {
                list = ProfileDataAccess.getInstance().getResources(v_prof.getValue(), "'FIO_%'");
                for (Resource resource : list) {
                    fio_env.put(resource.getName(), resource.getValue());
                }
            }
            fio_env.put(FIO_HOME_DIR.getValue(), fio_home);
            fio_env.put(FIO_ROOT_DIR.getValue(), froot);
            fio_env.put(FIO_BASE_DIR.getValue(), fbase);
            fio_env.put(FIO_LOG_FILE.getValue(), flog);
            fio_env.put(FIO_DEBUG_LEVEL.getValue(), fdbg.toString());
        } else {
            // A failed initialisation leaves fio_pid non-positive and sends FORMON_ERROR with its
            // value.
            Packages.message().error("EXEC", "FORMON_ERROR", fio_pid.toString());
        }
    }


    /**
     * The J-prefixed name wins when it has a value. For example, JFIO_BASE_DIR is preferred over
     * FIO_BASE_DIR.
     */
    private Varchar2 get_jfio_resource(Varchar2 p_profile, Varchar2 p_name) {
        Varchar2 v = get_resource(p_profile, JFIO_PEFIX.concat(p_name));
        if (v.isNull_booleanValue()) {
            v = get_resource(p_profile, p_name);
        }
        return v;
    }


    /**
     * Maps a code to its Java charset name. Unknown codes fall back to def_text, and everything
     * other than 1, 3 or 4 gives ISO8859_5.
     */
    private String get_str(int typ) {
        if (typ == DOSTEXT_INT) {
            return "Cp866";
        } else if (typ == UNXTEXT_INT) {
            return "ISO8859_5";
        } else if (typ == WINTEXT_INT) {
            return "Cp1251";
        } else if (typ == KOITEXT_INT) {
            return "KOI8_R";
        } else if (def_text == DOSTEXT_INT) {
            return "Cp866";
        } else if (def_text == WINTEXT_INT) {
            return "Cp1251";
        } else if (def_text == KOITEXT_INT) {
            return "KOI8_R";
        } else {
            return "ISO8859_5";
        }
    }


    /**
     * Applied to every file name before it reaches the manager.
     */
    private String correct_path(String p_path) {
        String path = p_path;
        if (path != null) {
            // A name starting with the FIO_REPLACE_DIR prefix has that prefix replaced by
            // fio_home.
            if (fio_srch.length() > 0) {
                if (path.startsWith(fio_srch)) {
                    path = fio_home + path.substring(fio_srch.length());
                }
            }
            // Both kinds of slash are unified to slash, then "/./" segments are collapsed. For
            // example, with slash "/", prefix "X:" and home "/h", "X:\a\.\b" becomes "/h/a/b". A
            // null path is returned as null.
            path = path.replace("/", slash)
                    .replace("\\", slash)
                    .replace(slash + "." + slash, slash);
        }
        return path;
    }


    /**
     * Contract of the service found by ServiceUtils. stdio uses it for pipes, external commands,
     * zip and proxy environment lookups, passing its arguments positionally.
     */
    public interface Service {
        void setup_pipes(Varchar2 p_read, Varchar2 p_write, Number p_time, Number p_size);

        Number put_pipe(Varchar2 p_read, Varchar2 p_write, Number p_time, Number p_size,
                ru.fentetec.platform.core.runtime.type.Boolean p_is_reader, ru.fentetec.platform.core.runtime.type.Boolean p_is_writer);

        Number get_pipe(Varchar2 p_read, Varchar2 p_write, Number p_size);

        Varchar2 get_pipe_text(Varchar2 p_read, Number p_size);

        Number run(Varchar2 p_cmd, Varchar2 args1, Varchar2 args2, Varchar2 args3, Varchar2 args4, Varchar2 args5, Varchar2 args6, Varchar2 args7, Varchar2 args8,
                Varchar2 args9, Varchar2 args10, ru.fentetec.platform.core.runtime.type.Boolean p_stream);

        Number zip(Varchar2 p_src, Varchar2 p_dst);

        Number get_fio_pid();

        void fio_open();

        Varchar2 get_env(Varchar2 env_name);
    }

}
