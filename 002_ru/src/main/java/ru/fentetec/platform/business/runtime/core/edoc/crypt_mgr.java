/*
 * Wraps a session with an external crypto server, reached through the crypto_bcr package, to sign
 * data and files, verify one or several signatures, hash files and check that an object is not
 * signed twice with one key. Each crypto method calls bcr_begin to open the session into the
 * shared handle when it is not connected, then calls the matching crypto_bcr function. It retries
 * once after clearing the connection settings when the result is -1 or the lost-connection code,
 * and turns a remaining nonzero result into signs_error or provider_error, both of which throw.
 * Verification methods first resolve the public key database path through set_sign_dat, which
 * caches its lookups in instance fields between calls. Helpers convert key ids and server text
 * between Raw bytes and Varchar2 in fixed or database character sets.
 */
package ru.fentetec.platform.business.runtime.core.edoc;

import java.io.UnsupportedEncodingException;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.executor;
import ru.fentetec.platform.business.runtime.type.Cursor;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.StringLibrary;
import ru.fentetec.platform.core.runtime.util.UtlRaw;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class crypt_mgr extends ru.fentetec.platform.core.runtime.type.Package {

    private static final long serialVersionUID = 1L;
    /**
     * Separate from edoc_logger: every crypto_bcr call below writes a debug line here before the
     * call and an error line with the exception when the call throws.
     */
    private static final ILogger BCR_LOG = Logger.getLogger(crypt_mgr.class.getName() + ".bicrypt");

    public void initialize() {
    }

    /**
     * Decodes the bytes with the Java charset that StringLibrary maps from the session's
     * NLS_CHARACTERSET database parameter. A null Raw gives a null Varchar2. An unsupported
     * charset name is rethrown as CoreRuntimeException. sign2hash uses this to read the format
     * marker and to log parts of a signature.
     */
    public static Varchar2 cast_to_varchar2(Raw r) {
        if (r.isNull_booleanValue()) return Null.toVarchar2();
        try {
            return new Varchar2(new String(r.getValue(), StringLibrary.convertCharsetName(SessionContext.get().getNlsDbParameter("NLS_CHARACTERSET"))));
        } catch (UnsupportedEncodingException e) {
            throw new CoreRuntimeException(e);
        }
    }

    /**
     * Inverse of cast_to_varchar2: encodes the text with the charset mapped from NLS_CHARACTERSET.
     * Null text gives a null Raw, and an unsupported charset becomes a CoreRuntimeException.
     */
    public static Raw cast_to_raw(Varchar2 c) {
        if (c.isNull_booleanValue()) return Null.toRaw();
        try {
            return new Raw(c.getValue().getBytes(StringLibrary.convertCharsetName(SessionContext.get().getNlsDbParameter("NLS_CHARACTERSET"))));
        } catch (UnsupportedEncodingException e) {
            throw new CoreRuntimeException(e);
        }
    }

    /**
     * Key ids collected by add_unique_cert. That method fills the table densely from index 1
     * upward, so count equals the last index and the linear scan there can stop at count.
     */
    public static class cert_ids_list extends IndexByTable<Number, Raw> {
        private static final long serialVersionUID = 1L;

        public cert_ids_list() {
            super(new IndexByTable.TableTraits<Number, Raw>(Null.toNumber(), Raw.class));
        }

        @Override
        protected Raw createValue() {
            return new Raw();
        }

        @Override
        public cert_ids_list copy() {
            // The copy is built by assign into a fresh table, so later changes to either table are
            // not seen by the other.
            final cert_ids_list tbl = new cert_ids_list();
            tbl.assign(this);
            return tbl;
        }
    }

    public static final class crypt_info_type {
        public final Varchar2 id = new Varchar2();

        public final void assign(crypt_info_type other) {
            this.id.assign(other.id);
        }
    }

    /**
     * Of these fields, the verification methods here set only id, which gets the key id reported
     * by the crypto server; assign copies all five.
     */
    public static final class edoc_certificate_t {
        public final Raw id = new Raw();
        public final Varchar2 issuer = new Varchar2();
        public final Varchar2 subject = new Varchar2();
        public final Date valid_from = new Date();
        public final Date valid_to = new Date();

        public final void assign(edoc_certificate_t other) {
            this.id.assign(other.id);
            this.issuer.assign(other.issuer);
            this.subject.assign(other.subject);
            this.valid_from.assign(other.valid_from);
            this.valid_to.assign(other.valid_to);
        }
    }

    public static final class edoc_signer_t {
        public final Varchar2 name = new Varchar2();
        public final edoc_certificate_t certificate = new edoc_certificate_t();

        public final void assign(edoc_signer_t other) {
            this.name.assign(other.name);
            this.certificate.assign(other.certificate);
        }
    }

    /**
     * Both input and output of the verification methods. A non-null sign_dat is an explicit key
     * database path that wins over the lookup; edt_id and src_id select the path row;
     * archive_check other than "0" together with a non-null created date selects the dated archive
     * base. The signer's certificate id receives the verified key id.
     */
    public static class edoc_signed_data_t {
        public final Varchar2 sign_dat = new Varchar2();
        public final Varchar2 edt_id = new Varchar2();
        public final Varchar2 src_id = new Varchar2();
        public final Varchar2 archive_check = new Varchar2();
        public final Date created = new Date();
        public final edoc_signer_t signer = new edoc_signer_t();

        public edoc_signed_data_t() {

        }

        public void assign(edoc_signed_data_t other) {
            this.sign_dat.assign(other.sign_dat);
            this.edt_id.assign(other.edt_id);
            this.src_id.assign(other.src_id);
            this.archive_check.assign(other.archive_check);
            this.created.assign(other.created);
            this.signer.assign(other.signer);
        }
    }

    /**
     * Holds the setting names read through edoc_utils.get_setting (host, port, loglevel, logname,
     * sign_dat_bp, characterset) and the provider id bcr returned by get_crypt_info.
     */
    private final edoc_utils.cryptobox_t crypto_crypto = new edoc_utils.cryptobox_t();
    private final edoc_logger.loglevel_t logger_loglevel = new edoc_logger.loglevel_t();
    /**
     * Reason codes passed to the message package by signs_error and provider_error to pick the
     * error text.
     */
    private final edoc_messages.reason_error_t crypto_reason = new edoc_messages.reason_error_t();
    private final edoc_messages.error_params_t crypto_params = new edoc_messages.error_params_t();
    /**
     * Charset assumed for crypto server messages when the characterset setting is empty;
     * bcr_err_msg converts from it to the database charset when the two differ.
     */
    private static final Varchar2 bcr_characterset = new Varchar2("CL8MSWIN1251");
    /**
     * Returned by bcr_begin_class when host or port settings are missing, and one of the two
     * results that trigger the single reconnect-and-retry in each crypto method.
     */
    private static final Number bad_result = new Number(Number.minus(1));
    /**
     * Cached key database paths. They survive between calls and are refreshed by set_sign_dat only
     * when the edt_id, src_id or archive_check it is given changes, or archive_check is null.
     */
    private final Varchar2 sign_dat_base = new Varchar2();
    private final Varchar2 sign_dat_arch = new Varchar2();
    /**
     * Cache key for sign_dat_base and sign_dat_arch; set_sign_dat writes only its edt_id, src_id
     * and archive_check.
     */
    private final edoc_signed_data_t signed_data = new edoc_signed_data_t();
    /**
     * Session handle passed to every crypto_bcr call. bcr_begin fills it when opening the session,
     * and logoff passes it to bcr_end.
     */
    private final Raw handle = new Raw();
    private static final Varchar2 S_CALCULATED = new Varchar2("CALCULATED");

    /**
     * Returns a new record each call, so the caller may change it without touching crypto_crypto.
     */
    public crypt_info_type get_crypt_info() {
        final crypt_info_type get_crypt_info = new crypt_info_type();

        get_crypt_info.id.assign(crypto_crypto.bcr);

        return get_crypt_info;
    }

    /**
     * Raises the EDOC_BAD_PKDB event only when three checks pass in order: the code is positive,
     * the error message contains the key database path (cut at its first NUL), and the event is
     * active in executor. Failures while sending are logged and not propagated, so a failed notice
     * never hides the signature error the caller raises next. Example: p_code 5 with a message
     * naming the path sends the notice; p_code null becomes 0 and returns at the first check.
     */
    private void send_notify(Number p_code, Varchar2 p_err_msg, Varchar2 p_sign_dat) {
        final Varchar2 evt_bad_pkdb = new Varchar2("EDOC_BAD_PKDB");
        final Varchar2 sign_dat = new Varchar2(prstr2str(p_sign_dat));
        Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("Отсылка оповещения [SEND_NOTIFY]"));
        if (standard.nvl(p_code, new Number(0)).le(0).booleanValue()) {
            Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.SEND_NOTIFY] Код ошибки не положительный: ").concat(p_code.toVarchar2()));
            Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.SEND_NOTIFY] Проблема не в БОК."));
            return;
        }
        // instr gives 0 when the path is not found and null when either argument is null; nvl maps
        // null to 0, so a null message or path also ends here.
        if (standard.nvl(standard.instr(p_err_msg, sign_dat), new Number(0)).le(0).booleanValue()) {
            Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.SEND_NOTIFY] Проблема не в БОК."));
            return;
        }
        Packages.executor();
        if (Boolean.not(executor.check_notify_event(evt_bad_pkdb)).booleanValue()) {
            Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.SEND_NOTIFY] Событие EDOC_BAD_PKDB неактивно."));
            return;
        }
        // The send is wrapped so that any CoreRuntimeException is only logged with
        // Context.SQLERRM; the exception is pushed on the Context for the handler and popped in
        // finally.
        try {
            Packages.executor();
            executor.send_notify(evt_bad_pkdb, null, null, null, sign_dat, new Varchar2(p_code), p_err_msg, null, null, null, null, null, null);
        } catch (CoreRuntimeException e) {
            Context.pushException(e);
            try {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.SEND_NOTIFY] Ошибка отсылки оповещения: ").concat(Context.SQLERRM()));
            } finally {
                Context.popException(e);
            }
        }
    }

    /**
     * Always throws edoc_utils.provider_error with the EDOC message for the extproc_lib reason, so
     * code after a call to it in the same branch is not reached.
     */
    private void provider_error(Varchar2 p_err) {
        throw new edoc_utils.provider_error(Packages.message().get_text(new Varchar2("EDOC"), crypto_reason.extproc_lib, p_err).getValue());
    }

    /**
     * Always throws edoc_utils.signs_error. The error text is copied first so that put_property
     * can attach the reason to the copy without changing the caller's value; a null p_arg becomes
     * a null Varchar2 argument for the message.
     */
    private void signs_error(Varchar2 p_reason, Varchar2 p_err, Varchar2 p_arg) {
        final Varchar2 p1 = p_arg != null ? p_arg : new Varchar2(Null.toVarchar2());
        final Varchar2 err = new Varchar2(p_err);
        // Skipped for a null reason, in which case the copied text passes to the message package
        // unchanged.
        if (!p_reason.isNull_booleanValue()) {
            Packages.method().put_property(err, crypto_params.reason, p_reason);
        }
        throw new edoc_utils.signs_error(Packages.message().get_text(new Varchar2("EDOC"), p_reason, err, p1).getValue());
    }

    /**
     * Resetting all four connection settings to null matters because bcr_begin_class reloads
     * settings only while the host is null; after this call the next session open reads host, port
     * and logging settings afresh.
     */
    private void bcr_clear() {
        Packages.crypto_bcr().set_bcr_logname(Null.toVarchar2());
        Packages.crypto_bcr().set_bcr_loglevel(Null.toNumber());
        Packages.crypto_bcr().set_bcr_host(Null.toVarchar2());
        Packages.crypto_bcr().set_bcr_port(Null.toVarchar2());
    }

    private Boolean bcr_connected() {
        return Packages.crypto_bcr().connected();
    }

    /**
     * Ends the server session only when crypto_bcr reports it connected, but clears the settings
     * in every case, so the next crypto call rereads them.
     */
    public void logoff() {
        if (bcr_connected().booleanValue()) {
            Packages.crypto_bcr().bcr_end(handle);
        }
        bcr_clear();
    }

    /**
     * Opens the server session when it is not already connected. A nonzero result from
     * bcr_begin_class clears the settings, logs, and throws provider_error carrying that code; for
     * example missing host settings give -1, which becomes the error code in the message.
     */
    private void bcr_begin() {
    	final bcr_begin_class bcr_begin = new bcr_begin_class();
    	
        final Number res = new Number();

        // Leaving early keeps the existing handle; opening again would overwrite it while a
        // session is still in use.
        if (bcr_connected().booleanValue()) {
            return;
        }

        res.assign(bcr_begin.bcr_begin(handle));

        if (!res.eq(0).booleanValue()) {
            bcr_clear();
            Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.BEGIN] Ошибка соединения с криптосервером, код возврата: \"").concat(res.toVarchar2()).concat("\""));
            provider_error(Packages.edoc_utils().format_err_msg(res, new Varchar2("Ошибка соединения с криптосервером, код возврата: \"").concat(res.toVarchar2()).concat("\""), null));
        }
    }

    /**
     * Turns a path into the dated archive form ":DDMMYY:path" using the day, month and two-digit
     * year of arch_date; a null date returns the path unchanged.
     */
    private Varchar2 arch_sign_dat(Varchar2 sign_dat, Date arch_date) {
        if (arch_date.isNull_booleanValue())
            return sign_dat;
        return new Varchar2(":").concat(standard.to_char(arch_date, new Varchar2("DDMMYY"))).concat(":").concat(sign_dat);
    }

    /**
     * Resolves a key database path from one edoc_members row and one edoc_types row joined by a
     * backslash. No row returns null; any other SQL error is rethrown. After spaces are removed,
     * archive mode returns a leading backslash plus that relative part; base mode prefixes the
     * sign_dat_bp setting and appends "\sign.dat", returning null when the setting is empty.
     * Example: member "keys", type "docs", base "D:\base\" gives "D:\base\\keys\docs\sign.dat",
     * and collapsing doubled backslashes yields "D:\base\keys\docs\sign.dat".
     */
    private Varchar2 get_sign_dat(Varchar2 p_edt_id, Varchar2 p_src_id, Boolean arch) {
        final Varchar2 base_path = new Varchar2();
        final Varchar2 sign_dat = new Varchar2();

        try {
        	final SqlCursor _sql = Context.SQL();
            // The Java escape makes the SQL literal a single backslash.
            _sql.prepare("select m.sign_dat_path || '\\' || t.sign_dat_path from edoc_types t, edoc_members m where m.id = ? and t.id = ?");
            _sql.setVarchar2(1, p_src_id);
            _sql.setVarchar2(2, p_edt_id);
            _sql.open(true);
            try {
                _sql.fetchExactlyOne();
                _sql.getVarchar2(1, sign_dat);
            } finally {
                _sql.close();
            }
        } catch (CoreRuntimeException e) {
            Context.pushException(e);
            try {
                // A missing row yields null, which set_sign_dat turns into the sign_dat_is_absent
                // error when that path is the one to use.
                if (e.equalsTo(CoreRuntimeException.NO_DATA_FOUND)) {
                    return Null.toVarchar2();
                }
                throw e;

            } finally {
                Context.popException(e);
            }
        }

        // The two-argument replace removes every space from the joined relative path.
        sign_dat.assign(standard.replace(sign_dat, new Varchar2(" ")));
        if (arch.booleanValue()) {
            Packages.edoc_logger().ws(logger_loglevel.info, new Varchar2("[CRP.GET_SIGN_DAT] Путь для формирования архивной базы открытых ключей: \"").concat("\\").concat(sign_dat).concat("\\"));
            // Unlike the base path, the archive path carries no base prefix and no file name;
            // arch_sign_dat later prefixes the date to it.
            return standard.replace(new Varchar2("\\").concat(sign_dat), new Varchar2("\\\\"), new Varchar2("\\"));
        }
        base_path.assign(Packages.edoc_utils().get_setting(crypto_crypto.sign_dat_bp));
        if (base_path.isNull_booleanValue()) {
            return Null.toVarchar2();
        }
        Packages.edoc_logger().ws(logger_loglevel.info, new Varchar2("[CRP.GET_SIGN_DAT] База открытых ключей: \"").concat(base_path).concat("\\").concat(sign_dat).concat("\\sign.dat").concat("\""));
        return standard.replace(base_path.concat("\\").concat(sign_dat).concat("\\sign.dat"), new Varchar2("\\\\"), new Varchar2("\\"));
    }

    /**
     * Chooses the key database path for one verification and fails through signs_error when none
     * can be found. An explicit sign_dat replaces the cached base path; otherwise both cached
     * paths are recomputed only when the cache key changes. The archive form is used when
     * archive_check is not "0" and a created date is present; in every other case the base path is
     * returned.
     */
    private Varchar2 set_sign_dat(edoc_signed_data_t p_signed_data) {
        final Varchar2 sign_dat = new Varchar2();

        if (!p_signed_data.sign_dat.isNull_booleanValue()) {
            sign_dat_base.assign(p_signed_data.sign_dat);
        } else if (p_signed_data.edt_id.ne(standard.nvl(signed_data.edt_id, new Varchar2("!"))).or(p_signed_data.src_id.ne(standard.nvl(signed_data.src_id, new Varchar2("!")))).or(p_signed_data.archive_check.ne(standard.nvl(signed_data.archive_check, new Varchar2("!")))).or(p_signed_data.archive_check.isNull()).booleanValue()) {
            signed_data.edt_id.assign(p_signed_data.edt_id);
            signed_data.src_id.assign(p_signed_data.src_id);
            signed_data.archive_check.assign(p_signed_data.archive_check);
            sign_dat_base.assign(get_sign_dat(p_signed_data.edt_id, p_signed_data.src_id, Boolean.FALSE));
            // The archive path is looked up only for archive-checked types, so sign_dat_arch keeps
            // an earlier value when archive_check is "0".
            if (p_signed_data.archive_check.ne("0").booleanValue()) {
                sign_dat_arch.assign(get_sign_dat(p_signed_data.edt_id, p_signed_data.src_id, Boolean.TRUE));
            }
        }

        if (p_signed_data.archive_check.ne("0").booleanValue() && !p_signed_data.created.isNull_booleanValue()) {
            // With no archive path cached, the explicit sign_dat from the record is dated instead.
            if (sign_dat_arch.isNull_booleanValue())
                sign_dat_arch.assign(p_signed_data.sign_dat);
            sign_dat.assign(arch_sign_dat(sign_dat_arch, p_signed_data.created));
            if (sign_dat.isNull_booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.SET_SIGN_DAT] Не удалось получить путь для формирования архивной базы данных публичных ключей"));
                signs_error(crypto_reason.sign_dat_is_absent, Packages.edoc_utils().format_err_msg(crypto_reason.sign_dat_is_absent_err, null, null), null);
            }
        } else {
            sign_dat.assign(sign_dat_base);
            if (sign_dat.isNull_booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.SET_SIGN_DAT] Не удалось получить путь к базе данных публичных ключей"));
                signs_error(crypto_reason.sign_dat_is_absent, Packages.edoc_utils().format_err_msg(crypto_reason.sign_dat_is_absent_err, null, null), null);
            }
        }
        Packages.edoc_logger().ws(logger_loglevel.info, new Varchar2("[CRP.SET_SIGN_DAT] Используемая база открытых ключей: \"").concat(sign_dat).concat("\""));
        return sign_dat;
    }

    /**
     * Returns the signature the server writes into sign. The key id is padded to 64 characters in
     * its text form, turned into a RU8PC866 string by hash2str and passed with the content. A -1
     * or lost-connection result gets one reconnect and retry; any other nonzero result after that
     * throws signs_error with reason not_signed. Exceptions with the listed codes become
     * provider_error; others are rethrown.
     */
    public Raw sign_data(Raw p_cert_id, Raw p_content) {
        final Number res = new Number();
        final Raw cert_id = new Raw();
        final Raw sign = new Raw();

        try {
            // Right-pads with "0" characters: a text form "AB12" becomes "AB12" followed by sixty
            // zeros.
            cert_id.assign(standard.rpad(p_cert_id.toVarchar2(), new Number(64), new Varchar2("0")));
            bcr_begin();
            try {
                BCR_LOG.debug("sign data");
                res.assign(Packages.crypto_bcr().bcr_sign_data(handle, hash2str(cert_id), p_content, sign));
            } catch (CoreRuntimeException e) {
                BCR_LOG.error("sign data, error: " + e.getMessage(), e);
                Context.pushException(e);
                try {
                    // Mapping this code to lost_connection_number lets the retry check below
                    // handle it; any other exception goes to the outer catch.
                    if (e.equalsTo(-28576)) {
                        res.assign(crypto_bcr.lost_connection_number);
                    } else
                        throw e;
                } finally {
                    Context.popException(e);
                }
            }
            // One retry only: clear the settings, open again (bcr_begin does nothing if crypto_bcr
            // still reports a connection) and repeat the call. An exception from the retry is
            // handled by the outer catch, not this inner one.
            if (res.in(new Number[] { bad_result, crypto_bcr.lost_connection_number }).booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.SIGN_DATA] Повторное соединение, код возврата: \"").concat(res.toVarchar2()).concat("\""));
                bcr_clear();
                bcr_begin();

                BCR_LOG.debug("reconnecting and sign data");
                res.assign(Packages.crypto_bcr().bcr_sign_data(handle, hash2str(cert_id), p_content, sign));
            }

            // The check sees the retry's result when a retry happened, otherwise the first result;
            // the message text comes from the server through get_err_msg.
            if (res.ne(0).booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.SIGN_DATA] Ошибка при наложении подписи, код возврата: \"").concat(res.toVarchar2()).concat("\""));
                signs_error(crypto_reason.not_signed,
                Packages.edoc_utils().format_err_msg(res, get_err_msg(), null), null);
            }
            return sign;
        } catch (CoreRuntimeException e) {
            BCR_LOG.error("sign data, error: " + e.getMessage(), e);
            Context.pushException(e);
            try {
                // These codes become provider_error with the current SQLCODE; any other exception
                // is rethrown unchanged.
                if (e.equalsTo(-28575) || e.equalsTo(-28576) || e.equalsTo(-6520) || e.equalsTo(-6521)) {
                    provider_error(Packages.edoc_utils().format_err_msg(Context.SQLCODE(), get_err_msg(), null));
                } else
                    throw e;
            } finally {
                Context.popException(e);
            }
            // Both branches above throw, so this return is reached only to satisfy the compiler.
            return Null.toRaw();
        }
    }

    /**
     * Same connect, retry and error flow as sign_data, but the server signs the file named by
     * p_file and nothing is returned, so success is shown only by the absence of an exception.
     */
    public void sign_file(Raw p_cert_id, Varchar2 p_file) {
        final Number res = new Number();
        final Raw cert_id = new Raw();

        try {
            cert_id.assign(standard.rpad(p_cert_id.toVarchar2(), new Number(64), new Varchar2("0")));
            bcr_begin();
            try {
                BCR_LOG.debug("sign file");
                res.assign(Packages.crypto_bcr().bcr_sign_file(handle, hash2str(cert_id), p_file));
            } catch (CoreRuntimeException e) {
                BCR_LOG.error("sign file, error: " + e.getMessage(), e);
                Context.pushException(e);
                try {
                    if (e.equalsTo(-28576)) {
                        res.assign(crypto_bcr.lost_connection_number);
                    } else
                        throw e;
                } finally {
                    Context.popException(e);
                }
            }
            if (res.in(new Number[] { bad_result, crypto_bcr.lost_connection_number }).booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.SIGN_FILE] Повторное соединение, код возврата: \"").concat(res.toVarchar2()).concat("\""));
                bcr_clear();
                bcr_begin();

                BCR_LOG.debug("reconnecting and sign file");
                res.assign(Packages.crypto_bcr().bcr_sign_file(handle, hash2str(cert_id), p_file));
            }
            if (res.ne(0).booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.SIGN_FILE] Ошибка при наложении подписи, код возврата: \"").concat(res.toVarchar2()).concat("\""));
                signs_error(crypto_reason.not_signed,
                Packages.edoc_utils().format_err_msg(res, get_err_msg(), null), null);
            }
        } catch (CoreRuntimeException e) {
            BCR_LOG.error("sign file, error: " + e.getMessage(), e);
            Context.pushException(e);
            try {
                if (e.equalsTo(-28575) || e.equalsTo(-28576) || e.equalsTo(-6520) || e.equalsTo(-6521)) {
                    provider_error(Packages.edoc_utils().format_err_msg(Context.SQLCODE(), get_err_msg(), null));
                } else
                    throw e;
            } finally {
                Context.popException(e);
            }
        }
    }

    /**
     * Verifies a detached signature of p_content against the key database chosen by set_sign_dat,
     * with p_characterset passed through to the server. The signer key id reported by the server
     * is stored in the record's certificate. Positive failure codes send the bad key database
     * notice and raise bad_signature; negative ones raise not_verified. Exceptions follow the same
     * code mapping as sign_data.
     */
    public void verify_data_sign(edoc_signed_data_t p_signed_data, Object p_content, Raw p_sign, Varchar2 p_characterset, Boolean p_raise_expired) {
        final Varchar2 sign_dat = new Varchar2();
        final Raw cert_id = new Raw();
        final Number res = new Number();

        try {
            // The path is resolved before the session opens, so a missing key database fails
            // without contacting the server.
            sign_dat.assign(set_sign_dat(p_signed_data));
            bcr_begin();
            try {
                BCR_LOG.debug("verify data sign");
                res.assign(Packages.crypto_bcr().bcr_verify_data_sign(handle, sign_dat, p_content, p_sign, p_characterset, cert_id));
            } catch (CoreRuntimeException e) {
                BCR_LOG.error("verify data sign, error: " + e.getMessage(), e);
                Context.pushException(e);
                try {
                    if (e.equalsTo(-28576)) {
                        res.assign(crypto_bcr.lost_connection_number);
                    } else
                        throw e;
                } finally {
                    Context.popException(e);
                }
            }
            if (res.in(new Number[] { bad_result, crypto_bcr.lost_connection_number }).booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.VERIFY_DATA_SIGN] Повторное соединение, код возврата: \"").concat(res.toVarchar2()).concat("\""));
                bcr_clear();
                bcr_begin();
                BCR_LOG.debug("reconnecting and verify data sign");
                res.assign(Packages.crypto_bcr().bcr_verify_data_sign(handle, sign_dat, p_content, p_sign, p_characterset, cert_id));
            }
            // Stored before the result check, so on failure the record still holds whatever id the
            // server returned before signs_error is thrown.
            p_signed_data.signer.certificate.id.assign(cert_id);
            if (res.ne(0).booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.VERIFY_DATA_SIGN] Ошибка при валидации подписи, код возврата: \"").concat(res.toVarchar2()).concat("\""));
                // Only positive codes go through send_notify, which also ignores non-positive
                // codes on its own.
                if (res.gt(0).booleanValue()) {
                    send_notify(res, Context.SQLERRM(),
                    sign_dat);
                }
                signs_error(res.gt(0).booleanValue() ? crypto_reason.bad_signature :
                crypto_reason.not_verified, Packages.edoc_utils().format_err_msg(res, get_err_msg(), null), null);
            }
            Packages.edoc_logger().ws(logger_loglevel.info, new Varchar2("[CRP.VERIFY_DATA_SIGN] Подпись верна, ключ: \"").concat(hash2str(cert_id)).concat("\""));
        } catch (CoreRuntimeException e) {
            BCR_LOG.error("verify data sign, error: " + e.getMessage(), e);
            Context.pushException(e);
            try {
                if (e.equalsTo(-28575) || e.equalsTo(-28576) || e.equalsTo(-6520) || e.equalsTo(-6521)) {
                    provider_error(Packages.edoc_utils().format_err_msg(Context.SQLCODE(), get_err_msg(), null));
                } else
                    throw e;
            } finally {
                Context.popException(e);
            }
        }
    }

    /**
     * File counterpart of verify_data_sign, with p_remove_sign passed through to the server.
     * Unlike that method, the key id is written to the record only after the result check passes,
     * so a failed verification leaves the certificate id unchanged.
     */
    public void verify_file_sign(edoc_signed_data_t p_signed_data, Varchar2 p_file, Number p_remove_sign) {
        final Varchar2 sign_dat = new Varchar2();
        final Varchar2 file = new Varchar2();
        final Raw cert_id = new Raw();
        final Number res = new Number();

        try {
            sign_dat.assign(set_sign_dat(p_signed_data));
            file.assign(p_file);
            bcr_begin();
            try {
                BCR_LOG.debug("verify file sign");
                res.assign(Packages.crypto_bcr().bcr_verify_file_sign(handle, sign_dat, file, p_remove_sign, cert_id));
            } catch (CoreRuntimeException e) {
                BCR_LOG.error("verify file sign, error: " + e.getMessage(), e);
                Context.pushException(e);
                try {
                    if (e.equalsTo(-28576)) {
                        res.assign(crypto_bcr.lost_connection_number);
                    } else
                        throw e;
                } finally {
                    Context.popException(e);
                }
            }
            if (res.in(new Number[] { bad_result, crypto_bcr.lost_connection_number }).booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.VERIFY_FILE_SIGN] Повторное соединение, код возврата: \"").concat(res.toVarchar2()).concat("\""));
                bcr_clear();
                bcr_begin();
                BCR_LOG.debug("reconnecting and verify file sign");
                res.assign(Packages.crypto_bcr().bcr_verify_file_sign(handle, sign_dat, file, p_remove_sign, cert_id));
            }
            if (res.ne(0).booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.VERIFY_FILE_SIGN] Ошибка при валидации подписи, код возврата: \"").concat(res.toVarchar2()).concat("\""));
                if (res.gt(0).booleanValue()) {
                    send_notify(res, Context.SQLERRM(),
                    sign_dat);
                }
                signs_error(res.gt(0).booleanValue() ? crypto_reason.bad_signature :
                crypto_reason.not_verified, Packages.edoc_utils().format_err_msg(res, get_err_msg(), null), null);
            }
            p_signed_data.signer.certificate.id.assign(cert_id);
            Packages.edoc_logger().ws(logger_loglevel.info, new Varchar2("[CRP.VERIFY_FILE_SIGN] Подпись верна, ключ: \"").concat(hash2str(cert_id)).concat("\""));
        } catch (CoreRuntimeException e) {
            BCR_LOG.error("verify file sign, error: " + e.getMessage(), e);
            Context.pushException(e);
            try {
                if (e.equalsTo(-28575) || e.equalsTo(-28576) || e.equalsTo(-6520) || e.equalsTo(-6521)) {
                    provider_error(Packages.edoc_utils().format_err_msg(Context.SQLCODE(), get_err_msg(), null));
                } else
                    throw e;
            } finally {
                Context.popException(e);
            }
        }
    }

    /**
     * Returns the server's result code instead of throwing on a nonzero result, leaving the
     * decision to the caller. The hash is copied to p_file_hash whenever no exception escapes, so
     * on failure the caller gets the empty local Raw. Exceptions with the listed codes still
     * become provider_error.
     */
    private Number bcr_hash_file(Varchar2 p_file_path, Raw p_file_hash) {
    	final Varchar2 file_path = new Varchar2(p_file_path);
        final Raw file_hash = new Raw();
        final Number res = new Number();

        try {
            bcr_begin();
            try {
                BCR_LOG.debug("hash file");
                res.assign(Packages.crypto_bcr().bcr_hash_file(handle, file_path, file_hash));
            } catch (CoreRuntimeException e) {
                BCR_LOG.error("hash file, error: " + e.getMessage(), e);
                Context.pushException(e);
                try {
                    if (e.equalsTo(-28576)) {
                        res.assign(crypto_bcr.lost_connection_number);
                    } else
                        throw e;
                } finally {
                    Context.popException(e);
                }
            }
            if (res.in(new Number[] { bad_result, crypto_bcr.lost_connection_number }).booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.BCR_HASH_FILE] Повторное соединение, код возврата: \"").concat(res.toVarchar2()).concat("\""));
                bcr_clear();
                bcr_begin();
                BCR_LOG.debug("reconnecting and hash file");
                res.assign(Packages.crypto_bcr().bcr_hash_file(handle, file_path, file_hash));
            }
        } catch (CoreRuntimeException e) {
            BCR_LOG.error("hash file, error: " + e.getMessage(), e);
            Context.pushException(e);
            try {
                if (e.equalsTo(-28575) || e.equalsTo(-28576) || e.equalsTo(-6520) || e.equalsTo(-6521)) {
                    provider_error(Packages.edoc_utils().format_err_msg(Context.SQLCODE(), get_err_msg(), null));
                } else
                    throw e;
            } finally {
                Context.popException(e);
            }
        }
        // Runs after the try so it is reached both on success and on a nonzero result code.
        p_file_hash.assign(file_hash);

        return res;
    }

    /**
     * Never raises on a nonzero hash result: it logs the code with the server message, sends the
     * notice for positive codes, and still writes the possibly empty hash to p_hash_file. Only a
     * successful hash is logged with the CALCULATED status; exceptions from bcr_hash_file
     * propagate.
     */
    public void get_hash_file(Varchar2 p_file_path, Raw p_hash_file) {
        final Varchar2 file_path = new Varchar2(p_file_path);
        final Raw hash_file = new Raw();
        final Number res = Null.toNumber();
        final Varchar2 err_msg = Null.toVarchar2();

        Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("Получение Hash файла [GET_HASH_FILE]"));

        Packages.edoc_logger().ws(logger_loglevel.stack, new Varchar2("[CRP.GET_HASH_FILE]"));

        Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.GET_HASH_FILE] Файл: \"" + p_file_path + "\""));

        // The path passes through str2prstr, which returns it unchanged.
        res.assign(bcr_hash_file(str2prstr(file_path), hash_file));
        if (res.ne(0).booleanValue()) {
            Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.GET_HASH_FILE] Ошибка при получении hash файла: \"" + res + "\", \"" + get_err_msg() + "\""));

            if (res.gt(0).booleanValue()) {
                // Here the text searched for in the message is the file path, not a key database
                // path as in the verification methods.
                send_notify(res, get_err_msg(),
                p_file_path);
            }
        } else {
            Packages.edoc_logger().ws(logger_loglevel.info, new Varchar2("[CRP.GET_HASH_FILE] Hash файла получен. Hash: \"" + hash2str(hash_file) + "\""));
            Packages.edoc_logger().log(null, null, null, S_CALCULATED, err_msg);
        }

        p_hash_file.assign(hash_file);
    }

    /**
     * Verifies the set of signatures named by signs on a file, against the key database from
     * set_sign_dat. Result handling matches verify_file_sign: positive codes notify and raise
     * bad_signature, others raise not_verified, and the key id is stored only after success.
     */
    public void check_file_signs(edoc_signed_data_t p_signed_data, Varchar2 p_file, Number p_remove_sign, Varchar2 signs) {
        final Varchar2 sign_dat = new Varchar2();
        final Varchar2 file = new Varchar2(p_file);
        final Raw cert_id = new Raw();
        final Number res = new Number();

        try {
            sign_dat.assign(set_sign_dat(p_signed_data));

            bcr_begin();
            try {
                BCR_LOG.debug("check file signs");
                res.assign(Packages.crypto_bcr().bcr_check_file_signs(handle, sign_dat, file, p_remove_sign, signs, cert_id));
            } catch (CoreRuntimeException e) {
                BCR_LOG.error("check file signs, error: " + e.getMessage(), e);
                Context.pushException(e);
                try {
                    if (e.equalsTo(-28576)) {
                        res.assign(crypto_bcr.lost_connection_number);
                    } else
                        throw e;
                } finally {
                    Context.popException(e);
                }
            }
            if (res.in(new Number[] { bad_result, crypto_bcr.lost_connection_number }).booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.CHECK_FILE_SIGNS] Повторное соединение, код возврата: \"").concat(res.toVarchar2()).concat("\""));
                bcr_clear();
                bcr_begin();
                BCR_LOG.debug("reconnecting and check file signs");
                res.assign(Packages.crypto_bcr().bcr_check_file_signs(handle, sign_dat, file, p_remove_sign, signs, cert_id));
            }
            if (res.ne(0).booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.CHECK_FILE_SIGNS] Ошибка при валидации массива подписей файла, код возврата: \"").concat(res.toVarchar2()).concat("\""));
                if (res.gt(0).booleanValue()) {
                    send_notify(res, Context.SQLERRM(),
                    sign_dat);
                }
                signs_error(res.gt(0).booleanValue() ? crypto_reason.bad_signature : crypto_reason.not_verified, Packages.edoc_utils().format_err_msg(res, get_err_msg(), null), null);
            }
            p_signed_data.signer.certificate.id.assign(cert_id);

            Packages.edoc_logger().ws(logger_loglevel.info, new Varchar2("[CRP.CHECK_FILE_SIGNS] Подписи верны, ключ: \"").concat(hash2str(cert_id)).concat("\""));
        } catch (CoreRuntimeException e) {
            BCR_LOG.error("check file signs, error: " + e.getMessage(), e);
            Context.pushException(e);
            try {
                if (e.equalsTo(-28575) || e.equalsTo(-28576) || e.equalsTo(-6520) || e.equalsTo(-6521)) {
                    provider_error(Packages.edoc_utils().format_err_msg(Context.SQLCODE(), get_err_msg(), null));
                } else
                    throw e;
            } finally {
                Context.popException(e);
            }
        }
    }

    /**
     * Finds the key id of the process linked to a class method through edoc_proc_meths and
     * edoc_processes. No row gives a null id; more than one row or any other SQL error is raised
     * by fetchExactlyOne or rethrown. The result is padded like the ids in sign_data, so it
     * compares equal to ids built by add_unique_cert.
     */
    public Raw get_as_key(Varchar2 p_class_id, Varchar2 p_short_name) {
        final Raw as_key_id = new Raw();

        try {
        	final SqlCursor _sql = Context.SQL();
            _sql.prepare("select p.key_id from edoc_proc_meths m, edoc_processes p where m.class_id = ? and m.short_name = ? and m.process_id = p.id");
            _sql.setVarchar2(1, p_class_id);
            _sql.setVarchar2(2, p_short_name);
            _sql.open(true);

            try {
                _sql.fetchExactlyOne();
                _sql.getRaw(1, as_key_id);
            } finally {
                _sql.close();
            }
        } catch (CoreRuntimeException e) {
            Context.pushException(e);
            try {
                if (e.equalsTo(CoreRuntimeException.NO_DATA_FOUND)) {
                    as_key_id.assign(Null.toRaw());
                } else
                    throw e;
            } finally {
                Context.popException(e);
            }
        }
        return new Raw(standard.rpad(as_key_id.toVarchar2(), new Number(64), new Varchar2("0")));
    }

    /**
     * Adds a key id to the list unless it is already there, returning TRUE when the id is new or
     * is a permitted repeat, and FALSE otherwise. The scan walks indices from 1 to count. Example:
     * list [A, B] and id C: A and B differ, index 3 exceeds count, so C is stored at last()+1 = 3
     * and TRUE returned. With id B the match at index 2 leads to the process queries. A permitted
     * repeat is not stored again.
     */
    public Boolean add_unique_cert(cert_ids_list p_cert_ids, Raw p_cert_id, Date _p_created) {
        final Raw cert_id = new Raw(p_cert_id);
        final Number i = new Number();

        // Padding to 64 characters keeps ids from sign2hash and from callers comparable; the same
        // padding is applied in sign_data and get_as_key.
        cert_id.assign(standard.rpad(cert_id.toVarchar2(), new Number(64), new Varchar2("0")));

        // An empty list takes the id at index 1 with no database check.
        if (p_cert_ids.count().eq(0).booleanValue()) {
            p_cert_ids.get(new Number(1), true).assign(cert_id);
            return Boolean.TRUE;
        }
        i.assign(new Number(1));
        do {
            if (i.le(p_cert_ids.count()).booleanValue()) {
                if (p_cert_ids.get(i).eq(cert_id).booleanValue()) {
                    // a repeated key is allowed when it belongs to a process or a process change
                    final SqlCursor s1 = Context.SQL();
                    s1.prepare("select 1 fff1 from EDOC_PROCESSES where key_id = ?");
                    s1.setRaw(1, cert_id);

                    // Any row is enough; the cursor is closed in finally whether or not the method
                    // returns from inside.
                    s1.open(true);
                    try {
                        if (s1.fetch()) {
                            return Boolean.TRUE;
                        }
                    } finally {
                        s1.close();
                    }

                    final SqlCursor s2 = Context.SQL();
                    s2.prepare("select 1 fff2 from EDOC_PROC_CHANGES where key_id = ?");
                    s2.setRaw(1, cert_id);

                    s2.open(true);
                    try {
                        if (s2.fetch()) {
                            return Boolean.TRUE;
                        }
                    } finally {
                        s2.close();
                    }

                    Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.ADD_UNIQUE_CERT] Более одной подписи ключом: \"").concat(hash2str(cert_id)).concat("\""));
                    return Boolean.FALSE;
                } else {
                    i.inc();
                }
            } else {
                // The new id goes after the last index, which in this dense list is count + 1.
                p_cert_ids.get(p_cert_ids.last().add(1), true).assign(cert_id);
                return Boolean.TRUE;
            }
        } while (true);

    }

    /**
     * Seeds a fresh list with the caller's key id and then adds the key id of each stored
     * signature for this type and object, taken from the signature bytes by sign2hash. The first
     * repeat not allowed by add_unique_cert returns FALSE, so a stored signature by the caller's
     * own key counts as a duplicate unless that key belongs to a process or process change.
     * Without such a repeat the method returns TRUE, including when no signatures are stored.
     */
    public Boolean check_unique_signs(Varchar2 p_edt_id, Varchar2 p_obj_id, Raw p_cert_id) {
        final cert_ids_list cert_ids = new cert_ids_list();
        final Raw cert_id = new Raw(p_cert_id);

        // The list is empty at this call, so add_unique_cert returns TRUE and the stored
        // signatures are always examined.
        if (add_unique_cert(cert_ids, cert_id, null
        ).booleanValue()) {
            final Raw sign = new Raw();
            final Cursor _sql = new Cursor();
            _sql.prepare("select sign from edoc_signs where type_id = ? and obj_id = ?");
            _sql.setVarchar2(1, p_edt_id);
            _sql.setVarchar2(2, p_obj_id);
            _sql.open(true);
            try {
                while (_sql.fetch()) {
                    _sql.getRaw(1, sign);
                    cert_id.assign(sign2hash(sign));
                    Packages.edoc_logger().ws(logger_loglevel.info, new Varchar2("[CRP.CHECK_UNIQUE_SIGNS] Ключ из базы: ").concat(new Varchar2(cert_id)).concat(", ").concat(hash2str(cert_id)));

                    if (Boolean.not(add_unique_cert(cert_ids, cert_id, null
                    )).booleanValue()) {
                        Packages.edoc_logger().ws(logger_loglevel.info, new Varchar2("[CRP.CHECK_UNIQUE_SIGNS] Более одной подписи ключом: \"").concat(hash2str(cert_id)).concat("\""));
                        return Boolean.FALSE;
                    }

                }
            } finally {
                _sql.close();
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Loads the connection settings only while the host is null, which holds on the first use and
     * after bcr_clear, then asks crypto_bcr to open a session into the given handle. Missing host
     * or port returns -1 without contacting the server, and the host stays null, so the next
     * attempt reloads every setting.
     */
    private class bcr_begin_class {
    	
    	public Number bcr_begin(Raw handle) {
    		
    		if (Packages.crypto_bcr().get_bcr_host().isNull_booleanValue()) {
                Packages.edoc_logger().ws(logger_loglevel.proc, new Varchar2("[CRP.BEGIN] Получение настроек."));
                try {
                    // An empty loglevel setting defaults to 0.
                    Packages.crypto_bcr().set_bcr_loglevel(standard.nvl(Packages.edoc_utils().get_setting(crypto_crypto.loglevel), new Number(0).toVarchar2()).toNumber());
                } catch (CoreRuntimeException e) {
                    Context.pushException(e);

                    try {
                        Packages.crypto_bcr().set_bcr_loglevel(new Number(0));
                    } finally {
                        Context.popException(e);
                    }
                }

                // Server logging needs a log name; when none is configured the level drops back to
                // 0 and logging is off.
                if (Packages.crypto_bcr().get_bcr_loglevel().ne(0).booleanValue()) {
                    Packages.crypto_bcr().set_bcr_logname(Packages.edoc_utils().get_setting(crypto_crypto.logname));
                    if (Packages.crypto_bcr().get_bcr_logname().isNull_booleanValue()) {
                        Packages.crypto_bcr().set_bcr_loglevel(new Number(0));
                    }
                }
                // A single space replaces a null log name so that bcr_begin always receives a
                // non-null name.
                if (Packages.crypto_bcr().get_bcr_logname().isNull_booleanValue()) {
                    Packages.crypto_bcr().set_bcr_logname(new Varchar2(" "));
                }
                Packages.crypto_bcr().set_bcr_host(Packages.edoc_utils().get_setting(crypto_crypto.host));
                if (Packages.crypto_bcr().get_bcr_host().isNull_booleanValue()) {
                    return bad_result;
                }
                Packages.crypto_bcr().set_bcr_port(Packages.edoc_utils().get_setting(crypto_crypto.port));
                if (Packages.crypto_bcr().get_bcr_port().isNull_booleanValue()) {
                    return bad_result;
                }
            }
            // Runs with settings loaded just now or kept from an earlier load, as long as
            // bcr_clear has not run since.
            return Packages.crypto_bcr().bcr_begin(handle, Packages.crypto_bcr().get_bcr_logname(), Packages.crypto_bcr().get_bcr_loglevel(), Packages.crypto_bcr().get_bcr_host(), Packages.crypto_bcr().get_bcr_port());
    		
    	}
    }

    /**
     * Extracts the key id from a stored signature: the bytes from position 67 to the end,
     * excluding a 4-byte marker when the signature ends with "BICS". Example: a 100-byte signature
     * without the marker gives substr(67, 100 - 66 = 34), bytes 67 to 100; with the marker the
     * length becomes 96 and the result is 30 bytes, 67 to 96. check_unique_signs pads the result
     * before comparing.
     */
    public Raw sign2hash(Raw s) {
        final Number sign_len = new Number();
        sign_len.assign(UtlRaw.length(s));
        Packages.edoc_logger().ws(logger_loglevel.sign, new Varchar2("[CRP.SIGN2HASH] Длина подписи ").concat(sign_len.toVarchar2()));

        Packages.edoc_logger().ws(logger_loglevel.sign, new Varchar2("[CRP.SIGN2HASH] Исследуемая часть подписи [").concat(cast_to_varchar2(UtlRaw.substr(s, new Number(67)))).concat("]")); 

        // the new signature format ends with a 4-byte "BICS" marker
        if (cast_to_varchar2(UtlRaw.substr(s, sign_len.subtract(new Number(3)), new Number(4))).eq("BICS").booleanValue()) {
            Packages.edoc_logger().ws(logger_loglevel.sign, new Varchar2("[CRP.SIGN2HASH] Новый формат подписи"));
            // Shortening the length by the marker drops those last four bytes from the extracted
            // id.
            sign_len.assign(sign_len.subtract(new Number(4)));
        } else {
            Packages.edoc_logger().ws(logger_loglevel.sign, new Varchar2("[CRP.SIGN2HASH] Старый формат подписи"));
        }
        Packages.edoc_logger().ws(logger_loglevel.sign, new Varchar2("[CRP.SIGN2HASH] Идентификатор ключа [").concat(cast_to_varchar2(UtlRaw.substr(s, new Number(67), sign_len.subtract(new Number(66))))).concat("]"));
        return UtlRaw.substr(s,
        new Number(67), sign_len.subtract(new Number(66)));
    }

    /**
     * Turns key id bytes into the text sent to the crypto server and written to logs, decoding
     * with the charset mapped from RU8PC866 rather than the database charset; null or a null Raw
     * gives null.
     */
    public Varchar2 hash2str(Raw p_cert_id) {
        if ((p_cert_id != null) && (!p_cert_id.isNull_booleanValue())) {
            try {
                return new Varchar2(new String(p_cert_id.getValue(), StringLibrary.convertCharsetName("RU8PC866")));
            } catch (UnsupportedEncodingException e) {
                throw new CoreRuntimeException(e);
            }
        }
        return Null.toVarchar2();
    }

    /**
     * Inverse of hash2str, encoding with the same RU8PC866-mapped charset; null input gives a null
     * Raw.
     */
    public Raw str2hash(Varchar2 p_cert_id) {
        if ((p_cert_id != null) && (!p_cert_id.isNull_booleanValue())) {
            try {
                return new Raw(p_cert_id.getValue().getBytes(StringLibrary.convertCharsetName("RU8PC866")));
            } catch (UnsupportedEncodingException e) {
                throw new CoreRuntimeException(e);
            }
        }
        return Null.toRaw();
    }

    /**
     * Returns a copy holding only the text before the first NUL character. Example: "abc", NUL,
     * "xyz" finds NUL at position 4 and returns substr(1, 3), "abc"; text without a NUL comes back
     * unchanged.
     */
    public Varchar2 prstr2str(Varchar2 str) {
        final Varchar2 s = new Varchar2();
        final Number pos = new Number();
        s.assign(str);
        // cut the string at the first NUL character
        pos.assign(standard.instr(s, standard.chr(new Number(0))));
        if (pos.gt(0).booleanValue()) {
            s.assign(standard.substr(s, new Number(1), pos.subtract(new Number(1))));
        }
        return s;
    }

    public Varchar2 str2prstr(Varchar2 str) {
        return str;
    }

    /**
     * Decodes server bytes with UtlRaw.cast_to_varchar2 and cuts them at the first NUL; used for
     * the server's error message.
     */
    public Varchar2 prraw2str(Raw r) {
        return prstr2str(UtlRaw.cast_to_varchar2(r));
    }

    
    private class bcr_err_msg_class {

    	 /**
    	  * Reads the server's last error message for the handle. A zero result decodes the bytes,
    	  * cuts them at the first NUL, and converts them to the database charset from the
    	  * configured server charset (CL8MSWIN1251 when unset) only when the two differ. Any
    	  * nonzero result returns null; exceptions are logged and rethrown.
    	  */
    	 public Varchar2 bcr_err_msg(Raw handle) {
    		 final Raw msg = new Raw();
    		 final Number res = new Number();

             try {
                 BCR_LOG.debug("err msg");
                 res.assign(Packages.crypto_bcr().bcr_err_msg(handle, msg));
             } catch (CoreRuntimeException e) {
                 BCR_LOG.error("err msg, error: " + e.getMessage(), e);
                 throw e;
             }
             if (res.eq(0).booleanValue()) {
                 final Varchar2 s = new Varchar2();
                 final Varchar2 bcr_characterset_ = new Varchar2();
                 final Varchar2 db_characterset = new Varchar2(Packages.edoc_utils().get_db_characterset());

                 s.assign(prraw2str(msg));

                 bcr_characterset_.assign(Packages.edoc_utils().get_setting(crypto_crypto.characterset));
                 if (bcr_characterset_.isNull_booleanValue()) {
                     bcr_characterset_.assign(bcr_characterset);
                 }
                 if (bcr_characterset_.ne(db_characterset).booleanValue()) {
                     // convert takes the target charset first and the source charset last.
                     return standard.convert(s, db_characterset, bcr_characterset_);
                 }
                 return s;
             }
             return Null.toVarchar2();
         }	
    }

    
    /**
     * Gives the text used in the error messages of every crypto method: a fixed connection error
     * text when no session is connected, otherwise the server's message for the last call on the
     * shared handle.
     */
    public Varchar2 get_err_msg() {
    	final bcr_err_msg_class bcr_err_msg = new bcr_err_msg_class();
    	
        if (Boolean.not(bcr_connected()).booleanValue()) {
            return new Varchar2("Ошибка соединения с криптосервером");
        }
        return bcr_err_msg.bcr_err_msg(handle);
    }

}
