/*
 * Exposes SMTP client operations as a runtime package whose entry points forward directly to the
 * ora_utl_smtp proxy and return its results unchanged. Callers typically open a connection, send
 * helo or ehlo, then mail, rcpt, open_data, write_data, close_data and quit, in the order the SMTP
 * protocol requires; this class does not check that order itself. Shorter overloads fill trailing
 * arguments with null values and FALSE before calling the longest form. The nested connection,
 * reply and replies types carry the state and server answers between these calls, and three
 * exception classes pair with negative error-code fields.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_utl_smtp;

public class utl_smtp extends ru.fentetec.platform.core.runtime.type.Package {
    private static final long serialVersionUID = 1L;

    // Exception definitions: oracle err codes
    public final ru.fentetec.platform.core.runtime.type.Number invalid_operation_errcode = Number.minus(new Number(29277L));

    /**
     * Carries message key core.utl_smtp.invalid_operation and code -29277; the second constructor
     * also keeps the causing exception.
     */
    public static final class invalid_operation extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public invalid_operation() {
            super("core.utl_smtp.invalid_operation", -29277);
        }

        public invalid_operation(final java.lang.Exception e) {
            super("core.utl_smtp.invalid_operation", -29277, e);
        }
    }

    /**
     * Holds -29278, matching the numeric code raised by transient_error.
     */
    public final ru.fentetec.platform.core.runtime.type.Number transient_error_errcode = Number.minus(new Number(29278L));

    public static final class transient_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public transient_error() {
            super("core.utl_smtp.invalid_operation", -29278);
        }

        public transient_error(final java.lang.Exception e) {
            super("core.utl_smtp.invalid_operation", -29278, e);
        }
    }

    /**
     * Holds -29279, matching the numeric code raised by permanent_error.
     */
    public final ru.fentetec.platform.core.runtime.type.Number permanent_error_errcode = Number.minus(new Number(29279L));

    public static final class permanent_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public permanent_error() {
            super("core.utl_smtp.permanent_error", -29279);
        }

        public permanent_error(final java.lang.Exception e) {
            super("core.utl_smtp.permanent_error", -29279, e);
        }
    }

    /**
     * Mutable connection state handed to every protocol call; the fields are public so the proxy
     * can read and update them.
     */
    public static final class connection {
        public Varchar2 host = new Varchar2();

        public Number port = new Number();

        public Number tx_timeout = new Number();

        public utl_tcp.connection private_tcp_con = new utl_tcp.connection();

        public Number private_state = new Number();

        /**
         * Copies each field through its own assign, so this object keeps its existing field
         * objects rather than sharing the other's.
         */
        public final void assign(final connection other) {
            this.host.assign(other.host);
            this.port.assign(other.port);
            this.tx_timeout.assign(other.tx_timeout);
            this.private_tcp_con.assign(other.private_tcp_con);
            this.private_state.assign(other.private_state);
        }
    }

    /**
     * One server answer: CODE is the numeric SMTP reply code and TEXT the accompanying text.
     */
    public static final class reply implements Clonable<reply> {
        public Number CODE = new Number();

        public Varchar2 TEXT = new Varchar2();

        public final void assign(final reply other) {
            this.CODE.assign(other.CODE);
            this.TEXT.assign(other.TEXT);
        }

        @Override
        public utl_smtp.reply copy() {
            utl_smtp.reply rpl = new utl_smtp.reply();
            rpl.assign(this);
            return rpl;
        }

    }

    /**
     * Table of replies indexed by Number, used when a command such as ehlo returns several lines.
     */
    public static class replies extends IndexByTable<Number, reply> {
        private static final long serialVersionUID = 1L;

        @Override
        protected reply createValue() {
            return new reply();
        }

        public replies() {
            super(new IndexByTable.TableTraits<Number, reply>(Null.toNumber(), reply.class));
        }

        @Override
        public replies copy() {
            // Builds a separate table and fills it through assign, so later changes to the table
            // itself do not touch this one.
            replies tbl = new replies();
            tbl.assign(this);
            return tbl;
        }

    }

    /**
     * Instance variant that fills the caller-supplied connection c and returns the server's
     * greeting reply instead of a new connection.
     */
    public reply open_connection(final Varchar2 host, final Number port, utl_smtp.connection c,
            final Number tx_timeout, final Varchar2 wallet_path, final Varchar2 wallet_password,
            final Boolean secure_connection_before_smtp) {
        return ora_utl_smtp.open_connection(host, port, c, tx_timeout, wallet_path, wallet_password,
                secure_connection_before_smtp);
    }

    public reply open_connection(final Varchar2 host, final Number port, utl_smtp.connection c,
            final Number tx_timeout, final Varchar2 wallet_path, final Varchar2 wallet_password) {
        // Each shorter instance overload supplies null wallet values and FALSE for the secure
        // flag, then calls the full form.
        return this.open_connection(host, port, c, tx_timeout, wallet_path, wallet_password, Boolean.FALSE);
    }

    public reply open_connection(final Varchar2 host, final Number port, utl_smtp.connection c,
            final Number tx_timeout, final Varchar2 wallet_path) {
        return this.open_connection(host, port, c, tx_timeout, wallet_path, Null.toVarchar2(), Boolean.FALSE);
    }

    public reply open_connection(final Varchar2 host, final Number port, utl_smtp.connection c,
            final Number tx_timeout) {
        return this.open_connection(host, port, c, tx_timeout, Null.toVarchar2(), Null.toVarchar2(), Boolean.FALSE);
    }

    public reply open_connection(final Varchar2 host, final Number port, utl_smtp.connection c) {
        return this.open_connection(host, port, c, Null.toNumber(), Null.toVarchar2(), Null.toVarchar2(), Boolean.FALSE);
    }

    /**
     * Static variant that returns the connection built by the proxy; all static overloads below
     * end here.
     */
    public static connection open_connection(final Varchar2 host, final Number port, final Number tx_timeout,
            final Varchar2 wallet_path, final Varchar2 wallet_password, final Boolean secure_connection_before_smtp) {
        return ora_utl_smtp.open_connection(host, port, tx_timeout, wallet_path, wallet_password,
                secure_connection_before_smtp);
    }

    public static connection open_connection(final Varchar2 host, final Number port, final Number tx_timeout,
            final Varchar2 wallet_path, final Varchar2 wallet_password) {
        return open_connection(host, port, tx_timeout, wallet_path, wallet_password, Boolean.FALSE);
    }

    public static connection open_connection(final Varchar2 host, final Number port, final Number tx_timeout,
            final Varchar2 wallet_path) {
        return open_connection(host, port, tx_timeout, wallet_path, Null.toVarchar2(), Boolean.FALSE);
    }

    public static connection open_connection(final Varchar2 host, final Number port, final Number tx_timeout) {
        return open_connection(host, port, tx_timeout, Null.toVarchar2(), Null.toVarchar2(), Boolean.FALSE);
    }

    public static connection open_connection(final Varchar2 host, final Number port) {
        return open_connection(host, port, Null.toNumber(), Null.toVarchar2(), Null.toVarchar2(),
                Boolean.FALSE);
    }

    public static connection open_connection(final Varchar2 host) {
        // With only a host, the port defaults to 25, the standard SMTP port, and timeout and
        // wallet values are null.
        return open_connection(host, new Number(25), Null.toNumber(), Null.toVarchar2(), Null.toVarchar2(),
                Boolean.FALSE);
    }

    public static reply helo(final connection c, final Varchar2 domain) {
        return ora_utl_smtp.helo(c, domain);
    }

    /**
     * Returns a replies table rather than a single reply, so every line of the server's extended
     * greeting can be kept.
     */
    public static replies ehlo(final connection c, final Varchar2 domain) {
        return ora_utl_smtp.ehlo(c, domain);
    }

    public static reply command(final connection c, final Varchar2 cmd, final Varchar2 arg) {
        return ora_utl_smtp.command(c, cmd, arg);
    }

    public static reply command(final connection c, final Varchar2 cmd) {
        // Sends cmd with a null argument.
        return command(c, cmd, Null.toVarchar2());
    }

    public static reply mail(final connection c, final Varchar2 sender, final Varchar2 parameters) {
        return ora_utl_smtp.mail(c, sender, parameters);
    }

    public static reply mail(final connection c, final Varchar2 sender) {
        // Uses null parameters for the sender command.
        return mail(c, sender, Null.toVarchar2());
    }

    /**
     * Unlike most operations here, rcpt is an instance method, so callers need a utl_smtp object;
     * it may be called once per recipient.
     */
    public reply rcpt(final connection c, final Varchar2 recipient, final Varchar2 parameters) {
        return ora_utl_smtp.rcpt(c, recipient, parameters);
    }

    public reply rcpt(final connection c, final Varchar2 recipient) {
        // Passes null parameters to the three-argument form.
        return this.rcpt(c, recipient, Null.toVarchar2());
    }

    /**
     * Must precede write_data or write_raw_data; the message body is then ended by close_data.
     */
    public static reply open_data(final connection c) {
        return ora_utl_smtp.open_data(c);
    }

    public static void write_raw_data(final connection c, final Raw data) {
        ora_utl_smtp.write_raw_data(c, data);
    }

    /**
     * This Varchar2 overload delegates to the proxy's write_data, exactly as write_data below
     * does.
     */
    public static void write_raw_data(final connection c, final Varchar2 data) {
        ora_utl_smtp.write_data(c, data);
    }

    public static void write_data(connection c, Varchar2 data) {
        ora_utl_smtp.write_data(c, data);
    }

    /**
     * Ends the message body begun by open_data and returns the server's reply to it.
     */
    public static reply close_data(final connection c) {
        return ora_utl_smtp.close_data(c);
    }

    /**
     * Ends the session on connection c and returns the server's final reply.
     */
    public static reply quit(final connection c) {
        return ora_utl_smtp.quit(c);
    }

    @Override
    public void initialize() {
    }
}
