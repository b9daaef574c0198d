package ru.fentetec.platform.business.runtime.core;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.fio.FileManager;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.dao.ProfileDataAccess;
import ru.fentetec.platform.core.container.dao.UserDataAccess;
import ru.fentetec.platform.core.container.orm.Resource;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

@PackageImplementation
public final class stdio extends ru.fentetec.platform.core.packages.stdio {

    private static final Varchar2 DEFAULT_PROFILE = new Varchar2("DEFAULT");

    private Boolean init_pipes = true; /* признак необходимости инициализации pipe */

    private Boolean init_sizes = true; /* признак необходимости инициализации размера строки и буфера */

    private Boolean init_text = true; /* признак необходимости инициализации режима вывода текста */

    private Varchar2 cur_profile = null; /* текущий профиль пользователя */

    private static final Varchar2 FIO_HOME_DIR = new Varchar2("FIO_HOME_DIR");
    private static final Varchar2 FIO_REPLACE_DIR = new Varchar2("FIO_REPLACE_DIR");
    private static final Varchar2 FIO_ROOT_DIR = new Varchar2("FIO_ROOT_DIR");
    private static final Varchar2 FIO_BASE_DIR = new Varchar2("FIO_BASE_DIR");
    private static final Varchar2 FIO_MAKE_DIR = new Varchar2("FIO_MAKE_DIR");
    private static final Varchar2 FIO_TEMP_DIR = new Varchar2("FIO_TEMP_DIR");
    private static final Varchar2 FIO_LOG_FILE = new Varchar2("FIO_LOG_FILE");
    private static final Varchar2 FIO_DEBUG_LEVEL = new Varchar2("FIO_DEBUG_LEVEL");
    private static final Varchar2 JFIO_PEFIX = new Varchar2("J");

    ServiceHolder serviceHolder = new ServiceHolder();

    private Boolean buf_enable = true;
    private FileManager fio;

    private Map<Integer, FileInfoT> ffio = new HashMap<>();
    private Map<Integer, FileInfoT> fdir = new HashMap<>();
    private Map<String, String> fio_env = new HashMap<>();
    private Integer fio_pid = 0;
    private Boolean fio_mkdir;
    private Map<String, Varchar2> profs = new HashMap<>();
    private int def_text;
    private String fio_home = "";
    private String fio_srch = "";
    private String slash = "";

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

        // Null arguments get the package defaults before the call is passed to the instance held
        // by the current context.
        if (p_read == null)
            p_read = STDIOPIPENAME;
        if (p_write == null)
            p_write = STDIOPIPENAME;
        if (p_time == null)
            p_time = STDIOTIMEOUT;
        if (p_size == null)
            p_size = STDIOPIPESIZE;

        ((stdio) Context.getPackage(stdio.class)).setup_pipes0(p_read, p_write, p_time, p_size);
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
        // Only DEF_SLASH is compared trimmed and case-insensitively; other names are passed to rtl
        // unchanged.
        String v_name = p_name == null ? null : p_name.trim().toUpperCase();
        if ("DEF_SLASH".equals(v_name)) {
            // When "stdio.def_slash" is not set, the separator is "/".
            return new Varchar2(standard.nvl(GlobalSettings.get().getContainerSetting("stdio.def_slash"), "/"));
        } else {
            return new Varchar2(rtl.get_setting(p_name));
        }

    }

    public static Varchar2 get_setting(Varchar2 p_name) {
        return get_setting(p_name.getValue());
    }

    @PackageImplFunction(name = "setting", resbase = "varchar2")
    public Varchar2 setting(
            @PackageImplFunctionParam(name = "p_name", dir = "in", base = "varchar2") String p_name) {
        return Packages.rtl().setting(new Varchar2(p_name));
    }

    public Varchar2 setting(Varchar2 p_name) {
        return Packages.rtl().setting(p_name);
    }

    public Number num_set(Varchar2 p_name) {
        return Packages.rtl().num_set(p_name);
    }

    public void put_setting(Varchar2 p_name, Varchar2 p_value, Varchar2 p_description) {
        Packages.rtl().put_setting(p_name, p_value, p_description);
    }

    public void put_setting(Varchar2 p_name, Varchar2 p_value) {
        put_setting(p_name,p_value, Null.toVarchar2());
    }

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

        String v_profile = p_profile.getValue();
        String v_name = p_name.getValue();

        // In the DEFAULT profile, the temp and home dirs come from container settings and are
        // never read from stored resources.
        if (DEFAULT_PROFILE.eq(v_profile).booleanValue()) {
            if (FIO_TEMP_DIR.eq(v_name).booleanValue()) {
                return new Varchar2(GlobalSettings.get().getContainerSetting("stdio.temp_path"));
            } else if (FIO_HOME_DIR.eq(v_name).booleanValue()) {
                return new Varchar2(GlobalSettings.get().getContainerSetting("stdio.home_path"));
            }
        }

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

        if (cur_profile == null) {
            cur_profile = get_profile();
        }

        Varchar2 s;
        if (p_profile == null || p_profile.isNull_booleanValue()) {
            s = cur_profile;
        } else {
            s = p_profile;
        }

        // The cache key is "profile.name". A profile that is null or empty falls back to the
        // current profile, so its results are cached under that profile's key.
        String i = s.concat(".").concat(p_name).getValue();

        // Misses are cached too, including null values, so a resource added by another session is
        // not seen until init_resource clears the entry.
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
        // Profile, name and value are trimmed and upper-cased before storing, so stored values are
        // always upper case.
        Varchar2 v_prof = p_profile == null ? Null.toVarchar2() : p_profile.rtrim().ltrim().upper();
        Varchar2 v_name = p_name == null ? Null.toVarchar2() : p_name.rtrim().ltrim().upper();
        Varchar2 v_value = p_value == null ? Null.toVarchar2() : p_value.rtrim().ltrim().upper();

        if (cur_profile == null) {
            cur_profile = get_profile();
        }

        // The result of upper() is a new value, so assign changes only v_prof and leaves
        // cur_profile as it is.
        if (v_prof.isNull_booleanValue()) {
            v_prof.assign(cur_profile);
        }

        String i = v_name.getValue();
        i = v_prof.getValue() + "." + (i == null ? "" : i);

        Resource resource = ProfileDataAccess.getInstance().getResource(v_prof.getValue(), v_name.getValue());

        // A null or empty value deletes the resource and drops it from the cache; any other value
        // creates or updates it.
        if (v_value.isNull_booleanValue()) {
            if (resource != null) {
                ProfileDataAccess.getInstance().delete(resource);
            }
            profs.remove(i);
        } else {

            if (resource == null) {

                resource = new Resource();

                resource.setProfile(v_prof.getValue());
                resource.setName(v_name.getValue());

                // A new resource is saved before its value is set; the value is then set on the
                // same object.
                ProfileDataAccess.getInstance().save(resource);
            }
            resource.setValue(v_value.getValue());
            if (p_description != null && !p_description.isNull_booleanValue()) {
                resource.setDescription(p_description.getValue());
            }
            profs.put(i, new Varchar2(v_value));
        }
        // Raises cache event 11 with the "profile.name" key so other caches can drop that entry.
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

        // With "profile.name", only that key is dropped, and an empty profile part means the
        // current profile. Without a '.', or with null, the whole cache is cleared.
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
        if (p_user != null && !p_user.isNull_booleanValue()) {
            user = UserDataAccess.getInstance().getUser(p_user.getValue());
        } else {
            user = Packages.rtl().getUser();
        }

        if (user != null) {
            String profile = user.getProfile();
            // A user with an empty profile, and an unknown user, both get DEFAULT.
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
        // Closes files before the flags are reset, so that the next fio_init starts with no open
        // handles.
        fio_close();
        init_text = true;
        init_pipes = true;
        init_sizes = true;
        buf_enable = true;
        // Cleared so that the next get_resource or set_resource looks the profile up again.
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

        slash = standard.nvl(GlobalSettings.get().getContainerSetting("stdio.def_slash"), "/");
        fio = new FileManager();
        if (init_sizes) {
            set_sizes();
        }
        if (init_text) {
            set_def_text(Null.toVarchar2());
        }
        fio_mkdir = false;
        ffio.clear();
        fdir.clear();
        not_def = rtl().get_user_info(u).booleanValue();
        user_id = u.ID.isNull_booleanValue() ? "" : u.ID.getValue()
                .toString();
        v_user.assign(u.ORA_USER);
        cur_profile = get_profile(v_user);
        v_prof = cur_profile;

        // not_def from get_user_info is overwritten here; it is true only when the user's profile
        // is not DEFAULT, and only then do DEFAULT values fill the gaps.
        not_def = !v_prof.eq(DEFAULT_PROFILE).booleanValue();

        flog = get_jfio_resource(v_prof, FIO_DEBUG_LEVEL).getValue();
        froot = get_jfio_resource(v_prof, FIO_ROOT_DIR).getValue();
        fbase = get_jfio_resource(v_prof, FIO_BASE_DIR).getValue();

        // Directory creation is turned on when the resource starts with 'Y' or 'y'; anything else,
        // or null, leaves it off.
        if (get_jfio_resource(v_prof, FIO_MAKE_DIR).upper().substr(1, 1)
                .eq("Y").booleanValue()) {
            fio_mkdir = true;
        }

        if (not_def) {
            if (flog == null) {
                flog = get_jfio_resource(DEFAULT_PROFILE, FIO_DEBUG_LEVEL)
                        .getValue();
            }
            if (froot == null) {
                froot = get_jfio_resource(DEFAULT_PROFILE, FIO_ROOT_DIR)
                        .getValue();
            }
            // The DEFAULT base dirs are added after the profile's own, so the profile's
            // directories come first in the search order.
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

        try {
            // A debug level that is not a number falls back to 0 and does not fail initialization.
            fdbg = (flog == null) ? 0 : new Integer(flog).intValue();
        } catch (RuntimeException e) {
            fdbg = 0;
        }

        fio_home = standard.nvl(GlobalSettings.get().getContainerSetting("stdio.home_path"), "");
        fio_srch = "";
        froot = correct_path(fio_home + froot);
        if (!fbase.isEmpty()) {
            // двоеточия-разделители заменяются на ';', кроме букв дисков вида "C:\"
            j = -1;

            // Scans for ';' and then the next ':' after it; a ':' that sits two characters after
            // the ';' and is followed by a backslash is a drive letter like "C:\" and is left
            // alone, any other ':' becomes a ';'. Example: "a;b:c" turns into "a;b;c", while
            // "a;C:\x" is kept as is.
            for (; ; ) {
                i = fbase.indexOf(';', j + 1);
                if (i < 0) {
                    break;
                }

                // The ':' search starts at i, so j is never less than i; the next ';' search
                // starts at j + 1, which always moves forward and ends the loop.
                j = fbase.indexOf(':', i);
                if (j < 0) {
                    break;
                }

                // j == i + 2 matches a ';' followed by exactly one drive letter and a colon; the j
                // + 1 < length check keeps substring inside the string.
                if (((j == i + 2) && (j + 1 < fbase.length()))
                        && fbase.substring(j + 1, j + 2).equals("\\")) {
                    continue;
                }

                fbase = fbase.substring(0, j) + ";" + fbase.substring(j + 1);
            }
        }

        if (fbase.startsWith(";")) {
            fbase = fbase.replaceFirst(";", "");
        }

        // Puts fio_home in front of every entry of the ';'-separated list. Entries that start with
        // '<' are shielded: ";<" is first turned into ":<" so the ';' replace misses it, then
        // turned back.
        if (!fio_home.isEmpty()) {
            fbase = fbase
                    .replace(";<", ":<")
                    .replace(";",
                            ";" + fio_home)
                    .replace(":<", ";<");
            // The first entry has no leading ';', so it gets the home prefix here unless it starts
            // with '<'.
            if (!fbase.startsWith("<")) {
                fbase = fio_home + fbase;
            }
        }

        // The temp directory, taken from "stdio.temp_path" or "/tmp" if that is not set, is always
        // added to the search list unless it is already there as a ';'-prefixed entry.
        flog = standard.nvl(GlobalSettings.get().getContainerSetting("stdio.temp_path"), "/tmp");
        flog = ";" + flog;
        if (fbase.indexOf(flog) < 0) {
            fbase = fbase + flog;
        }

        // fio_srch is still empty at this call and at the froot call above, so neither of them
        // does the prefix replacement; only later calls of correct_path use FIO_REPLACE_DIR.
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
        // slash.charAt(0) needs a non-empty separator; slash is set from "stdio.def_slash" or "/"
        // at the top of this method.
        fio_pid = fio.initialize(froot, fbase, slash.charAt(0), fexec, flog, fdbg);

        // A non-positive pid is reported as an error. Only on success is fio_env filled: DEFAULT
        // profile FIO_* resources go in first, then the user profile's entries, which overwrite
        // them, and last the computed values, which overwrite both.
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
            Packages.message().error("EXEC", "FORMON_ERROR", fio_pid.toString());
        }
    }

    /**
     * Looks up the "J"-prefixed resource name first and uses the plain name only when the prefixed
     * one is null. Both go through get_resource, so the results are cached in profs.
     */
    private Varchar2 get_jfio_resource(Varchar2 p_profile, Varchar2 p_name) {
        Varchar2 v = get_resource(p_profile, JFIO_PEFIX.concat(p_name));
        if (v.isNull_booleanValue()) {
            v = get_resource(p_profile, p_name);
        }
        return v;
    }

    /**
     * Codes 1..4 pick a fixed charset. Any other code falls back to def_text, and when that is
     * also unknown the charset is ISO8859_5.
     */
    private String get_str(int typ) {
        if (typ == 1) {
            return "Cp866";
        } else if (typ == 2) {
            return "ISO8859_5";
        } else if (typ == 3) {
            return "Cp1251";
        } else if (typ == 4) {
            return "KOI8_R";
        } else if (def_text == 1) {
            return "Cp866";
        } else if (def_text == 3) {
            return "Cp1251";
        } else if (def_text == 4) {
            return "KOI8_R";
        } else {
            return "ISO8859_5";
        }
    }

    /**
     * Swaps a leading FIO_REPLACE_DIR prefix for fio_home, changes both kinds of slash to the
     * configured one, and removes "/./" parts. Example with slash "/": "a\\.\\b" becomes "a/b".
     * Null comes back as null.
     */
    private String correct_path(String p_path) {
        String path = p_path;
        if (path != null) {
            if (fio_srch.length() > 0) {
                if (path.startsWith(fio_srch)) {
                    path = fio_home + path.substring(fio_srch.length());
                }
            }
            path = path.replace("/", slash)
                    .replace("\\", slash)
                    .replace(slash + "." + slash, slash);
        }
        return path;
    }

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
