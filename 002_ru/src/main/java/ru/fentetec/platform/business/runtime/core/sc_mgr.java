/*
 * Tracks files that scripts touch while the session runs in scripts mode, and reports each one as
 * a replication record to a looked-up service. initialize reads the temp directory, the root
 * directory, the path separator and the SCRIPTS_LOGGING switch, and it must run before the other
 * methods. log_open_file and log_close_file share the ffio and ffio2 maps keyed by handle and
 * path: on close, a write-mode file is copied to a numbered temp file and reported. log_file_name
 * and set_name share ffio3, which maps client file names to bare server names. log_file_name
 * reports renamed inputs with mode "-1".
 */
package ru.fentetec.platform.business.runtime.core;

import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.SettingsDataAccess;
import ru.fentetec.platform.core.container.orm.Setting;
import ru.fentetec.platform.core.container.util.StackUtils;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;


public final class sc_mgr extends ru.fentetec.platform.core.runtime.type.Package  {

    private static final long serialVersionUID = -3992128036570722944L;
    /**
     * Receives each record as strings: the session id, the file name, a second path (the temp
     * copy, or the client name for renamed inputs), and a mode.
     */
    public static interface Service {
        void repl_file(String ses, String name, String tmp, String mod);
    }

    /**
     * Nested holder class, so the service lookup runs only when repl_file first touches INSTANCE,
     * under the JVM's class-initialization locking.
     */
    private static class ServiceHolder {
        static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }


    private String tmp_dir;
    private String root_dir;
    private String slash;
    private String slash2;
    private String selfdir;

    private static final ILogger log = Logger.getLogger(sc_mgr.class);

    private static final int READ_MODE = 0;
    private static final int WRITE_MODE = 1;

    class FileInfoT {
        public String name;
        public int open_mode;
    }

    /**
     * Maps a handle to the file's root-relative name and mode; ffio2 is the reverse index from
     * name to handle, and close_file removes entries from both.
     */
    private Map<Integer, sc_mgr.FileInfoT> ffio = new HashMap<>();
    private Map<String, Integer> ffio2 = new HashMap<>();
    private Map<String, String> ffio3 = new HashMap<>();// Список переименованных входных файлов
    /**
     * Set only in initialize; while false, every logging method below returns at once (clear_names
     * excepted).
     */
    private boolean sc_logging = false;

    @Override
    public void initialize() {
        try {
            // Falls back to "/tmp" when the resource is null, and to "/" for the separator.
            this.tmp_dir  = standard.nvl(Context.getPackage(stdio.class).
                            get_resource(new Varchar2("DEFAULT"), new Varchar2("FIO_TEMP_DIR")), "/tmp").getValue();
            this.root_dir = Packages.stdio().get_env(new Varchar2("FIO_ROOT_DIR")).getValue();

            this.slash  = standard.nvl(Context.getPackage(stdio.class).setting("DEF_SLASH"), new Varchar2("/")).getValue();
            // With slash "/", slash2 is "//" and selfdir is "/./"; write_repl_files uses both to
            // normalise temp paths.
            this.slash2 = slash + slash;
            this.selfdir = slash + "." + slash;

            Setting s = SettingsDataAccess.getInstance().getSetting("SCRIPTS_LOGGING");
            if (s != null && s.getValue() != null) {
                // The prefix match is case-sensitive, so "Y..." or "1..." enables logging but "y"
                // does not.
                if (s.getValue().startsWith("1") || s.getValue().startsWith("Y")) {
                    sc_logging = true;
                }
            }

        } finally {
            // Runs even if reading a resource throws, so the switch state is always logged; the
            // exception still propagates.
            log.debug("SCRIPTS_LOGGING " + (sc_logging ? "En" : "Dis") + "abled");
        }
    }

    public boolean is_testing() {
        return SessionContext.get().inScriptsMode();
    }


    // Возвращает имя файла без пути; при тестировании учитывает переименованные входные файлы
    public Varchar2 log_file_name(Varchar2 p_name, Varchar2 p_on_client) {
        if (!sc_logging) {
            return Null.toVarchar2();
        }

        String name = p_name == null ? "" : p_name.getValue();
        String on_client = p_on_client == null ? "" : p_on_client.getValue();
        // When no separator is present, lastIndexOf gives -1 and the whole name is kept; for
        // example "/data/in/a.txt" gives "a.txt".
        String new_name = name.substring(name.lastIndexOf(this.slash) + 1);

        // A record is written only in scripts mode and only when both names are non-empty;
        // otherwise just the bare name is returned.
        if (is_testing() && !name.isEmpty() && !on_client.isEmpty()) 
        {

            String v_name = name;

            // The comparison ignores case, so a stored name that differs only in letter case
            // leaves the incoming name as it is.
            if (ffio3.containsKey(on_client) && !ffio3.get(on_client).equalsIgnoreCase(new_name)) 
            {
          // Если получаемое имя файла отличается от сохраненного переименованного имени,
          // то подменяем имя файла на сохраненное имя файла
                new_name = ffio3.get(on_client);
                // Keeps the incoming directory and swaps in the stored name: "/data/in/b.txt" with
                // stored "a.txt" becomes "/data/in/a.txt".
                v_name = v_name.substring(0, v_name.lastIndexOf(this.slash) + 1) + new_name;
            }

            write_repl_files(v_name, on_client);
        } 

        return new Varchar2(new_name);
    }

    // Запоминает имя файла (без пути) для клиентского файла
    public void set_name(Varchar2 p_on_client, Varchar2 p_name) {
        if (!sc_logging) {
            return;
        }

        String name = p_name == null ? "" : p_name.getValue();
        String on_client = p_on_client == null ? "" : p_on_client.getValue();

        // A later call for the same client name overwrites the earlier entry; a null client name
        // is stored under the key "".
        ffio3.put(on_client, name.substring(name.lastIndexOf(this.slash) + 1));
    }

    // Удаление списка соответствия клиентских файлов именам файлов сервера
    public void clear_names() {
        ffio3.clear();
    }

    public void log_open_file(int handle, Varchar2 path, Varchar2 open_mode)  {
        log_open_file(handle, path.getValue(), open_mode.getValue());
    }

    public void log_open_file(int handle, String path, String open_mode) {
        if (!sc_logging || !is_testing()) {
            return;
        }

        // Only opens whose current call stack mentions MethodAdapter are recorded; all other opens
        // are ignored.
        if (new Varchar2(StackUtils.format_call_stack())
                .instr(MethodAdapter.class.getName()).gt(0).booleanValue()) {

            sc_mgr.FileInfoT fi = new FileInfoT();
            // Strips the root plus one separator character, so root "/fio" and "/fio/out/r.txt"
            // give "out/r.txt".
            if (path.startsWith(this.root_dir)) {
                path = path.substring(this.root_dir.length() + 1);
            }
            fi.name = path;
            // "R", "r" or "0" mean read; any other mode string counts as write.
            fi.open_mode = ("R".equalsIgnoreCase(open_mode) || "0".equalsIgnoreCase(open_mode)) ? READ_MODE : WRITE_MODE;

            // Reopening a handle overwrites its entry; if the same path is opened twice, ffio2
            // points to the latest handle.
            ffio.put(handle, fi);
            ffio2.put(path, handle);
        }
    }

    public void log_close_file(int handle) {
        if (!sc_logging || !is_testing()) {
            return;
        }

        // Unknown handles are ignored; only write-mode files are copied and reported, and
        // read-mode entries are simply dropped.
        if (this.ffio.containsKey(handle)) {
            if (this.ffio.get(handle).open_mode == WRITE_MODE) {
                write_repl_files(handle);
            }
            if (this.ffio2.containsKey(this.ffio.get(handle).name)) {
                this.ffio2.remove(this.ffio.get(handle).name);
            }
            this.ffio.remove(Integer.valueOf(handle));
        }
    }

    private void write_repl_files(int handle) {

        // Builds tmp_dir + slash + owner + a 10-digit zero-padded sequence value + ".tmp";
        // sequence 42 yields "0000000042".
        String name_tmp = this.tmp_dir + this.slash + Packages.inst_info().owner()
                + standard.lpad(new Varchar2(rtl.next_value(new Varchar2("FILE_SEQUENCE"))),
                        new ru.fentetec.platform.core.runtime.type.Number(10), new Varchar2("0")) + ".tmp";
        // Maps every '/' and '\' to the configured slash; slash2 holds it twice, one for each
        // source character.
        name_tmp = standard.translate(new Varchar2(name_tmp), new Varchar2("/\\"), new Varchar2(this.slash2)).getValue();
        // Collapses "/./" segments into a single separator.
        name_tmp = name_tmp.replace(this.selfdir, this.slash);

        // A non-negative copy result counts as success; only then is the record sent, with mode
        // "1", since only write-mode handles reach here.
        if (Context.getPackage(stdio.class).f_copy(
                        new Varchar2(ffio.get(handle).name), 
                        new Varchar2(name_tmp),
                        ru.fentetec.platform.core.runtime.type.Boolean.TRUE,
                        ru.fentetec.platform.core.runtime.type.Boolean.FALSE).getIntValue() >= 0) {

            repl_file(
                    OperationContext.get().getSessionId().toString(), 
                    this.ffio.get(handle).name,
                    name_tmp,
                    String.valueOf(this.ffio.get(handle).open_mode));

        } else {
            log.error("       " + name_tmp);
        }
    }

    /**
     * Reports a renamed input file, with the client name in the temp slot and "-1" as the mode.
     */
    private void write_repl_files(String p_name, String p_on_client) {
        repl_file(
                OperationContext.get().getSessionId().toString(),
                p_name,
                p_on_client,
                "-1");
    }

    /**
     * Static, so both write_repl_files overloads share one path: a debug trace of the four values,
     * then the service call.
     */
    private static void repl_file(String ses, String name, String tmp, String open_mode) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("insert into repl_files %s %s %s %s"
                    , ses, name, tmp, open_mode ));
        }
        ServiceHolder.INSTANCE.repl_file(
                ses,
                name,
                tmp,
                open_mode);
    }
}
