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

/**
 * Стандартный пакет для работы с файлами и потоками.<br>
 */
@PackageImplementation
public final class stdio extends ru.fentetec.platform.core.packages.stdio {

    private static final long serialVersionUID = -8621132478018878457L;

    /**
     * Holds the looked-up service per instance; the lookup runs when the holder is created with
     * the package object.
     */
    private static class ServiceHolder {
        final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    ServiceHolder serviceHolder = new ServiceHolder();

    private static final String NOT_IMPLEMENTED = "Метод не реализован.";
    private static final String INVALID_ENCODING = "Некорректно задана кодировка.";

    private static final int DOSTEXT_INT = 1;
    private static final int UNXTEXT_INT = 2;
    private static final int WINTEXT_INT = 3;
    private static final int KOITEXT_INT = 4;

    public static final String SETTING_SYS_DATE = "SYS_DATE";
    public static final String SETTING_DEF_TEXT = "DEF_TEXT";
    public static final String SETTING_DEF_SLASH = "DEF_SLASH";

    /**
     * Public encoding codes accepted by transform; their numeric values match the private int
     * constants used for comparison in _get_str.
     */
    public static final Number DOSTEXT = new Number(DOSTEXT_INT);
    public static final Number UNXTEXT = new Number(UNXTEXT_INT);
    public static final Number WINTEXT = new Number(WINTEXT_INT);
    public static final Number KOITEXT = new Number(KOITEXT_INT);


    /**
     * Exception raised with a message key; the key string must match the runtime message
     * resources.
     */
    public static final class invalid_path extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public invalid_path() {
            super("runtime.STDIO.invalid_path");
        }
    }

    public static final class invalid_mode extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public invalid_mode() {
            super("runtime.STDIO.invalid_mode");
        }
    }

    public static final class invalid_filehandle extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public invalid_filehandle() {
            super("runtime.STDIO.invalid_filehandle");
        }
    }

    public static final class invalid_operation extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public invalid_operation() {
            super("runtime.STDIO.invalid_operation");
        }
    }

    public static final class invalid_linesize extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public invalid_linesize() {
            super("runtime.STDIO.invalid_linesize");
        }
    }

    public static final class read_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public read_error() {
            super("runtime.STDIO.read_error");
        }
    }

    public static final class write_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public write_error() {
            super("runtime.STDIO.write_error");
        }
    }

    private static final Varchar2 DEFAULT_PROFILE = new Varchar2("DEFAULT");
    
    private static final Varchar2 DEF_TEXT = new Varchar2(SETTING_DEF_TEXT);
    private static final Varchar2 DEF_SLASH = new Varchar2(SETTING_DEF_SLASH);
    private static final Varchar2 DEF_CR_ADD = new Varchar2("DEF_CR_ADD");
    private static final Varchar2 STDIO_FN_TEXT = new Varchar2("STDIO_FILE_NAME_TEXT");
    private static final Varchar2 STDIO_LINE_SIZE = new Varchar2("STDIO_LINE_SIZE");
    private static final Varchar2 STDIO_BUFFER_SIZE = new Varchar2("STDIO_BUFFER_SIZE");
    private static final Varchar2 FIO_HOME_DIR = new Varchar2("FIO_HOME_DIR");
    private static final Varchar2 FIO_REPLACE_DIR = new Varchar2("FIO_REPLACE_DIR");
    private static final Varchar2 FIO_ROOT_DIR = new Varchar2("FIO_ROOT_DIR");
    private static final Varchar2 FIO_BASE_DIR = new Varchar2("FIO_BASE_DIR");
    private static final Varchar2 FIO_MAKE_DIR = new Varchar2("FIO_MAKE_DIR");
    private static final Varchar2 FIO_TEMP_DIR = new Varchar2("FIO_TEMP_DIR");
    private static final Varchar2 FIO_LOG_FILE = new Varchar2("FIO_LOG_FILE");
    private static final Varchar2 FIO_DEBUG_LEVEL = new Varchar2("FIO_DEBUG_LEVEL");
    private static final Varchar2 JOB_PROFILE = new Varchar2("JOB_PROFILE");

    private static final Varchar2 JFIO_PEFIX = new Varchar2("J");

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

    private static final int FIO_HANDLE_ERR = -6501;
    private static final String FIO_HANDLE_MSG = "Invalid pointer-handle reference";
    private static final int FIO_ACCESS_ERR = -6512;
    private static final String FIO_ACCESS_MSG = "FIO Access denied";
    private static final String INTERNAL_MSG = "Internal error";

    private static final int INVALID_HANDLE_ERR = -9;
    private static final String INVALID_HANDLE_MSG = "Invalid handle error";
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

    public static final int FILE_EXISTS_ERR = -2;
    private static final String FILE_EXISTS_MSG = "No such file or directory";
    public static final int NOT_DIR_ERR = -20;
    private static final String NOT_DIR_MSG = "Not a directory";
    public static final int DIR_NOT_EMPTY_ERR = -39;
    private static final String DIR_NOT_EMPTY_MSG = "Directory not empty";

    private Varchar2 cur_profile = null;
    /**
     * These flags start true and are cleared by the matching set_ methods; while true, the
     * corresponding settings still need to be loaded.
     */
    private Boolean buf_enable = true; // Буферизация включена?
    private Boolean init_pipes = true;
    private Boolean init_sizes = true;
    private Boolean init_text = true;
    private FileManager fio;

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

    /**
     * Open file and directory state, keyed by integer handle.
     */
    private Map<Integer, FileInfoT> ffio = new HashMap<Integer, FileInfoT>();
    private Map<Integer, FileInfoT> fdir = new HashMap<Integer, FileInfoT>();

    private Map<String, String> fio_env = new HashMap<String, String>();
    private Integer fio_pid = 0;
    private Boolean fio_mkdir;
    private Map<String, Varchar2> profs = new HashMap<String, Varchar2>();


    private static final String strdos = "Cp866";      // Ibm866
    private static final String strunx = "ISO8859_5";
    private static final String strwin = "Cp1251";     // windows-1251
    private static final String strkoi = "KOI8_R";     // koi8-r
    private static Varchar2 _strdos; // Ibm866
    private static Varchar2 _strunx;
    private static Varchar2 _strwin; // windows-1251
    private static Varchar2 _strkoi; // koi8-r

    /**
     * First letters recognised by set_def_text and in the mode string; compared after
     * upper-casing.
     */
    private static final String ENCODING_WIN = "W";
    private static final String ENCODING_DOS = "D";
    private static final String ENCODING_KOI = "K";
    private static final String ENCODING_UNIX = "U";

    private static final String BACK_SLASH_STRING = "\\";
    private static final String SLASH_STRING = "/";
    private static final String DOT_STRING = ".";

    /**
     * Negative error codes returned to callers; their values must stay stable since they are
     * compared as numbers.
     */
    private static final Integer ENOENT = -2;
    private static final Integer EIO = -5;
    private static final Integer EBADF = -9;
    private static final Integer EACCES = -13;
    private static final Integer EFAULT = -14;
    private static final Integer EBUSY = -16;
    private static final Integer EINVAL = -22;
    private static final Integer ETXTBSY = -26;
    private static final Integer EPIPE = -32;

    /**
     * Line and buffer size limits in characters.
     */
    private static final int BUFFER_LINE_SIZE = 4000;
    private static final int BUFFER_LIMIT_SIZE = 1000000;

    private static final String LF = String.valueOf('\n');
    private static final String CR = String.valueOf('\r');
    private static final String LSEP = String.valueOf('\u007F') + String.valueOf('\u007F');

    /**
     * Holds one of the codes 1..4 after set_def_text; the Unix code 2 is the fallback for any
     * unknown input.
     */
    private int def_text; // Перекодировка файлов (1 - Dos/Ibm866, 2 - Unix/ISO8859,
                          // 3 - Windows/Windows-1251, 4 - Koi/Koi8-R)
    private long stdio_line_size; // Размер буфера для чтения строки
    private long stdio_buf_size; // Размер буфера для транзакции

    /**
     * Reported by get_buf_sizes as the current and maximum buffer sizes.
     */
    private long last_buf_size; // Текущий размер буфера
    private long max_buf_size; // Максимальный размер буфера
    private Number buf_written = Null.toNumber();
    private boolean buf_err = false; // Флаг ошибки записи в буфер для транзакций
    private Varchar2 buf_text = Null.toVarchar2(); // Накопленное содержимое буфера для транзакций

    /**
     * A string of encoding code digits, for example "14" for DOS and KOI, built by set_def_text.
     */
    private String def_cr_add; // Дополнительные режимы для кодировок
    private String fio_home = ""; // Домашний каталог для доступа к файлам на сервере
    private String fio_srch = ""; // Путь, по которому ищем файлы на сервере
    /**
     * Empty until set_def_text receives a separator argument.
     */
    private String slash = ""; // Разделитель для каталогов (\/)

    /**
     * Конструктор.
     */
    public stdio() {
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

        // Defaults are loaded lazily on first use, so the encoding code and the translation
        // strings are ready before they are read below.
        if (init_text) {
            set_def_text(Null.toVarchar2());
        }

        // A null in_text or out_text falls back to the instance default encoding code set by
        // set_def_text.
        Number v_in = standard.nvl(in_text, new Number(def_text));
        Number v_out = standard.nvl(out_text, new Number(def_text));
        if (v_in == v_out) {
            return new Varchar2(txt);
        } else {
            // Characters of txt found in the source table are replaced by the character at the
            // same position in the target table; characters not in the source table pass through
            // unchanged.
            return standard.translate(txt, _get_str(v_in), _get_str(v_out));
        }
    }

    /**
     * Maps an encoding code (1 DOS, 2 Unix, 3 Windows, 4 KOI) to its translation string.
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
            // A code outside 1..4 falls back to the instance default encoding, and any default
            // other than DOS, Windows or KOI maps to the Unix table.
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

        // Null arguments are replaced by SQL-null values so the isNull checks below do not
        // dereference null.
        if (p_add_cr == null) p_add_cr = Null.toVarchar2();
        if (p_name_txt == null) p_name_txt = Null.toVarchar2();

        // The four translation strings are built once and kept in static fields shared by every
        // instance; they are rebuilt only while the DOS string is still unset or null, so all four
        // must be assigned together in this block.
        if (_strdos == null || _strdos.isNull().booleanValue()) {
            // IBM866 -> CP866 (Cp866)
            int[] dos = { 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143,
                          144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159,
                          160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175,
                          224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239,
                          240, 241, 252 };
            // Each code table lists characters in one fixed order, position by position, so that
            // translate can map the character at index i of one string to the character at index i
            // of another; every table must keep the same length and order.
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

        // With no explicit code the setting DEF_TEXT decides the encoding; anything unrecognised
        // leaves the Unix code, 2.
        if (p_txt == null || p_txt.isNull_booleanValue()) {
            String v_txt = standard.nvl(setting(DEF_TEXT).substr(1, 1).getValue(), "");
            if ("WINDOWS-1251".equals(v_txt)) {
                def_text = WINTEXT_INT;
            } else if ("IBM866".equals(v_txt)) {
                def_text = DOSTEXT_INT;
            } else if ("KOI8-R".equals(v_txt)) {
                def_text = KOITEXT_INT;
            } else {
                def_text = UNXTEXT_INT;
            }
        } else {
            // Only the first character of p_txt matters and case is ignored, so "win" and "W" both
            // give the Windows code 3; an empty or null first character gives Unix.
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

        // The separator is changed only when p_slash is given; a backslash as the first character
        // selects "\", any other character selects "/".
        if (p_slash != null && !p_slash.isNull_booleanValue()) {
            String v_slash = standard.nvl(p_slash.substr(1, 1).getValue(), "");
            if (v_slash.equals(BACK_SLASH_STRING)) {
                slash = BACK_SLASH_STRING;
            } else {
                slash = SLASH_STRING;
            }
        }

        String v_cr;
        if (!(p_add_cr.isNull_booleanValue())) {
            // At most the first 100 characters of the mode string are read, from the argument
            // first and from the setting DEF_CR_ADD otherwise.
            v_cr = standard.nvl(p_add_cr.substr(1, 100).getValue(), "");
        } else {
            v_cr = standard.nvl(setting(DEF_CR_ADD).substr(1, 100).getValue(), "");
        }
        // An empty mode string defaults to "DK", which gives def_cr_add "14" below.
        v_cr = (v_cr.length() != 0) ? v_cr.toUpperCase() : "DK";

        // def_cr_add is rebuilt from scratch as a string of code digits in the fixed order D, U,
        // W, K regardless of letter order in the input; for example "WU" gives "23".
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

        // Cleared only after every default above is set, so a failure earlier leaves the lazy
        // initialisation pending for the next call.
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
        // Delegates with a null file-name encoding, which the four-argument form does not
        // otherwise use.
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
        Number v_line;
        if (line_size != null && !line_size.isNull_booleanValue()) {
            // The argument is copied so assign below never changes the caller's value.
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

        // A zero or negative size is replaced by the package default, so stored sizes are always
        // positive when the defaults are.
        if (v_line.le(0).booleanValue()) {
            v_line.assign(STDIOLINESIZE);
        }
        if (v_buf.le(0).booleanValue()) {
            v_buf.assign(STDIOBUFFERSIZE);
        }

        // A size still null after the setting lookup also falls back to the package default.
        this.stdio_line_size = v_line.isNull_booleanValue() ? STDIOLINESIZE.getLongValue() : v_line.getLongValue();
        this.stdio_buf_size = v_buf.isNull_booleanValue() ? STDIOBUFFERSIZE.getLongValue() : v_buf.getLongValue();
        // Marks sizes as initialised so the getters do not reload them from settings.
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
        // Sizes are loaded from settings on first access when set_sizes has not been called.
        if (this.init_sizes) {
            this.set_sizes();
        }

        // Results are returned through the caller's Number objects, so both arguments must be
        // non-null.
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
        if (this.init_sizes) {
            this.set_sizes();
        }

        // Only the lazy size initialisation happens here; the current and maximum buffer sizes are
        // returned as they stand.
        cur_size.assign(last_buf_size);
        max_size.assign(max_buf_size);
    }

}
