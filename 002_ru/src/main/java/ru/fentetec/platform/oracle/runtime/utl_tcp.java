/*
 * A TCP client layer over java.net.Socket that reports failures as CoreRuntimeException with
 * ORA-style codes: -29260 for an unknown host or a connection that is not open, -1482 for an
 * unsupported charset, -29261 for a bad argument and -29276 for a timeout. Each open_connection
 * overload passes null for its next parameter until the eleven-parameter form, which fills in
 * defaults, configures and connects the socket, and returns a connection record holding the socket
 * and its streams. read_raw, write_raw and close_connection work on that record and first check
 * that its socket is connected and not closed. The static crlf value starts empty and is filled by
 * initialize(); connections opened with the default newline hold a reference to that same object.
 */
package ru.fentetec.platform.oracle.runtime;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_utl_tcp;

public class utl_tcp extends ru.fentetec.platform.core.runtime.type.Package {

    private static final long   serialVersionUID    = 1L;

    /**
     * Shared line terminator; every connection opened without an explicit newline refers to this
     * instance, not to a copy.
     */
    public static final Varchar2 crlf = new Varchar2();
    /**
     * Inclusive bounds for remote_port; open_connection rejects 0 or 70000 with ORA-29261.
     */
    private static final long   MIN_PORT_NUMBER     = 1;
    private static final long   MAX_PORT_NUMBER     = 65535;

    /**
     * Raised by read_raw when the stream reports -1; read_raw rethrows it as is, so callers see
     * code -29259 rather than a wrapped error.
     */
    public static class end_of_input extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public end_of_input() {
            super("end_of_input", -29259, "End of input from the connection");
        }
    }

    /**
     * Per-connection state: public parameter values as passed to open_connection, plus the socket
     * and the streams opened on it.
     */
    public static final class connection {
        public Varchar2 remote_host = new Varchar2();
        public Number remote_port = new Number();
        public Varchar2 local_host = new Varchar2();
        public Number local_port = new Number();
        public Varchar2 charset = new Varchar2();
        public Varchar2 newline = new Varchar2();
        public Number tx_timeout = new Number();
        public Number private_sd = new Number(); // TODO Oracle private socket decriptor

        /**
         * Created unconnected with the record, so open_connection can set timeouts and buffer
         * sizes before connect.
         */
        private Socket socket = new Socket();
        private InputStream is; // TODO seek, mark  (copy?)
        private OutputStream os; // TODO seek, mark (copy?)

        /**
         * Value fields are copied through each type's assign, but the socket and streams are
         * copied by reference, so both records then drive one socket, and closing it through
         * either closes it for both.
         */
        public final void assign(connection other) {
            remote_host.assign(other.remote_host);
            remote_port.assign(other.remote_port);
            local_host.assign(other.local_host);
            local_port.assign(other.local_port);
            charset.assign(other.charset);
            newline.assign(other.newline);
            tx_timeout.assign(other.tx_timeout);
            private_sd.assign(other.private_sd);
            socket = other.socket;
            is = other.is;
            os = other.os;
        }

        /**
         * False for a socket that never connected and for one already closed; close_connection,
         * read_raw and write_raw throw ORA-29260 in both cases.
         */
        private boolean isConnected() {
            return socket.isConnected() && !socket.isClosed();
        }
    }

    /**
     * Each shorter overload forwards null for the next parameter; the eleven-parameter form turns
     * those nulls into defaults.
     */
    public static connection open_connection(Varchar2 remote_host, Number remote_port) {
        return open_connection(remote_host, remote_port, null);
    }

    public static connection open_connection(Varchar2 remote_host, Number remote_port, Varchar2 local_host) {
        return open_connection(remote_host, remote_port, local_host, null);
    }

    public static connection open_connection(Varchar2 remote_host, Number remote_port, Varchar2 local_host, Number local_port) {
        return open_connection(remote_host, remote_port, local_host, local_port, null);
    }

    public static connection open_connection(Varchar2 remote_host, Number remote_port, Varchar2 local_host, Number local_port, Number in_buffer_size) {
        return open_connection(remote_host, remote_port, local_host, local_port, in_buffer_size, null);
    }

    public static connection open_connection(Varchar2 remote_host, Number remote_port, Varchar2 local_host, Number local_port, Number in_buffer_size, Number out_buffer_size) {
        return open_connection(remote_host, remote_port, local_host, local_port, in_buffer_size, out_buffer_size, null);
    }

    public static connection open_connection(Varchar2 remote_host, Number remote_port, Varchar2 local_host, Number local_port, Number in_buffer_size, Number out_buffer_size, Varchar2 charset) {
        return open_connection(remote_host, remote_port, local_host, local_port, in_buffer_size, out_buffer_size, charset, null);
    }

    public static connection open_connection(Varchar2 remote_host, Number remote_port, Varchar2 local_host, Number local_port, Number in_buffer_size, Number out_buffer_size, Varchar2 charset, Varchar2 newline) {
        return open_connection(remote_host, remote_port, local_host, local_port, in_buffer_size, out_buffer_size, charset, newline, null);
    }

    public static connection open_connection(Varchar2 remote_host, Number remote_port, Varchar2 local_host, Number local_port, Number in_buffer_size, Number out_buffer_size, Varchar2 charset, Varchar2 newline, Number tx_timeout) {
        return open_connection(remote_host, remote_port, local_host, local_port, in_buffer_size, out_buffer_size, charset, newline, tx_timeout, null);
    }

    public static connection open_connection(Varchar2 remote_host, Number remote_port, Varchar2 local_host, Number local_port, Number in_buffer_size, Number out_buffer_size, Varchar2 charset, Varchar2 newline, Number tx_timeout, Varchar2 wallet_path) {
        return open_connection(remote_host, remote_port, local_host, local_port, in_buffer_size, out_buffer_size, charset, newline, tx_timeout, wallet_path, null);
    }

    public static connection open_connection(Varchar2 remote_host,
                                             Number remote_port,
                                             Varchar2 local_host,
                                             Number local_port,
                                             Number in_buffer_size,
                                             Number out_buffer_size,
                                             Varchar2 charset,
                                             Varchar2 newline,
                                             Number tx_timeout,
                                             Varchar2 wallet_path,
                                             Varchar2 wallet_password) {
        // Java nulls become SQL-null values so the comparisons below can be called on them;
        // newline instead defaults to the shared crlf object.
        if ( local_host == null )
            local_host = Null.toVarchar2();
        if ( local_port == null )
            local_port = Null.toNumber();
        if ( in_buffer_size == null )
            in_buffer_size = Null.toNumber();
        if ( out_buffer_size == null )
            out_buffer_size = Null.toNumber();
        if ( charset == null )
            charset = Null.toVarchar2();
        if ( newline == null )
            newline = crlf;
        if ( tx_timeout == null )
            tx_timeout = Null.toNumber();
        if ( wallet_path == null )
            wallet_path = Null.toVarchar2();
        if ( wallet_password == null )
            wallet_password = Null.toVarchar2();

        connection conn = new connection();
        conn.remote_host = remote_host;
        conn.remote_port = remote_port;
        conn.local_host = local_host;
        conn.local_port = local_port;
        conn.charset = charset;
        conn.newline = newline;
        conn.tx_timeout = tx_timeout;

        try {
            // A port outside 1..65535 is turned into ORA-29261 by the IllegalArgumentException
            // handler below.
            if ( !remote_port.between(MIN_PORT_NUMBER, MAX_PORT_NUMBER).booleanValue() )
                throw new IllegalArgumentException(remote_port.toString() + " is invalid port number");

            // tx_timeout is in seconds: 0 gives a 1 ms read timeout, and 5 gives 5000 ms; when
            // neither comparison is true, the socket keeps its default timeout.
            if ( tx_timeout.eq(0).booleanValue() )
                conn.socket.setSoTimeout(1);
            else if ( tx_timeout.ne(0).booleanValue() )
                conn.socket.setSoTimeout(tx_timeout.getIntValue() * 1000);

            // Values above 32767 are rejected; other nonzero sizes are passed to the socket as
            // receive or send buffer hints.
            if ( in_buffer_size.gt(32767).booleanValue() )
                throw new IllegalArgumentException("The maximum size of the input buffer is 32767 bytes");
            else if ( in_buffer_size.ne(0).booleanValue() )
                conn.socket.setReceiveBufferSize(in_buffer_size.getIntValue());

            if ( out_buffer_size.gt(32767).booleanValue() )
                throw new IllegalArgumentException("The maximum size of the output buffer is 32767 bytes");
            else if ( out_buffer_size.ne(0).booleanValue() )
                conn.socket.setSendBufferSize(out_buffer_size.getIntValue());

            // Only checks that the name is known; an unknown name throws
            // UnsupportedCharsetException, and the Charset object is not kept.
            if ( !charset.isNull_booleanValue() ) {
                Charset.forName(charset.getValue());
            }

            // The one-argument connect applies no connect timeout of its own; the SO_TIMEOUT set
            // above governs later reads.
            conn.socket.connect(new InetSocketAddress(remote_host.getValue(), remote_port.getIntValue()));
            // Buffered so that read_raw can peek using mark and reset.
            conn.is = new BufferedInputStream(conn.socket.getInputStream());
            conn.os = conn.socket.getOutputStream();

            return conn;
        } catch ( UnknownHostException e) {
            throw new CoreRuntimeException("ORA-29260", -29260, "ORA-29260: ошибка сети: Сбой соединения, т.к. конечный хост или объект не существуют", e);
        } catch ( UnsupportedCharsetException e ) {
            throw new CoreRuntimeException("ORA-01482", -1482, "ORA-01482: набор символов не поддерживается", e);
        } catch ( IllegalArgumentException e ) {
            throw new CoreRuntimeException("ORA-29261", -29261, "ORA-29261: неверный аргумент", e);
        } catch( Exception e ) {
            throw new CoreRuntimeException ("Error while utl_tcp.open_connection", e);
        }
    }

    /**
     * Closing a connection twice fails on the second call, because the closed socket no longer
     * passes isConnected.
     */
    public static void close_connection(connection conn) {
        if ( !conn.isConnected() ) {
            throw new CoreRuntimeException("ORA-29260", -29260, "ORA-29260: ошибка сети: не соединен");
        }

        try {
            conn.socket.close();
        } catch( Exception e ) {
            throw new CoreRuntimeException("Error while utl_tcp.close_connection", e);
        }
    }

    public static void close_all_connections() {
        // TODO not implemented

        throw new CoreRuntimeException("utl_tcp.close_all_connections is not implemented");
    }

    public static Number available(connection conn) {
        return available(conn, null);
    }

    public static Number available(connection conn, Number timeout) {
        if ( timeout == null )
            timeout = Number.ZERO();

        // TODO not implemented

        throw new CoreRuntimeException("utl_tcp.available is not implemented");
    }

    public static Number read_line(connection conn, Varchar2 data) {
        return read_line(conn, data, null);
    }

    public static Number read_line(connection conn, Varchar2 data, Boolean remove_crlf) {
        return read_line(conn, data, remove_crlf, null);
    }

    public static Number read_line(connection conn, Varchar2 data, Boolean remove_crlf, Boolean peek) {
        if ( remove_crlf == null )
            remove_crlf = Boolean.FALSE;
        if ( peek == null )
            peek = Boolean.FALSE;

        // TODO not implemented

        throw new CoreRuntimeException("utl_tcp.read_line is not implemented");
    }

    public static Number write_line(connection conn) {
        return write_line(conn, null);
    }

    public static Number write_line(connection conn, Varchar2 data) {
        if ( data == null )
            data = Null.toVarchar2();

        // TODO not implemented

        throw new CoreRuntimeException("utl_tcp.write_line is not implemented");
    }

    public static Varchar2 get_line(connection conn) {
        return get_line(conn, null);
    }

    public static Varchar2 get_line(connection conn, Boolean remove_crlf) {
        return get_line(conn, remove_crlf, null);
    }

    public static Varchar2 get_line(connection conn, Boolean remove_crlf, Boolean peek) {
        if ( remove_crlf == null )
            remove_crlf = Boolean.FALSE;
        if ( peek == null )
            peek = Boolean.FALSE;

        // TODO not implemented

        throw new CoreRuntimeException("utl_tcp.get_line is not implemented");
    }

    public static Number read_raw(connection conn, Raw data) {
        return read_raw(conn, data, null);
    }

    public static Number read_raw(connection conn, Raw data, Number len) {
        return read_raw(conn, data, len, null);
    }

    public static Number read_raw(connection conn, Raw data, Number len, Boolean peek) {
        // len defaults to 1 byte and peek to false.
        if ( len == null )
            len = Number.ONE();
        if ( peek == null )
            peek = Boolean.FALSE;

        if ( !conn.isConnected() ) {
            throw new CoreRuntimeException("ORA-29260", -29260, "ORA-29260: ошибка сети: не соединен");
        }

        try {
            int readBytes = 0;

            // A transfer timeout of 0 fails at once with ORA-29276, without reading from the
            // stream.
            if ( conn.tx_timeout.eq(0).booleanValue() )
                throw new SocketTimeoutException();

            // A null or negative length becomes ORA-29261.
            if( len.isNull_booleanValue() || len.lt(0).booleanValue() ) {
                throw new IllegalArgumentException();
            }

            // A single read returns up to len bytes and may return fewer: with len 100 and 40
            // bytes buffered, readBytes is 40.
            byte[] buffer = new byte[len.getIntValue()];

            // mark(buffer.length) with read(buffer): the bytes are still returned after reset
            // because BufferedInputStream keeps up to the mark limit within its own buffer.
            if ( peek.booleanValue() ) {
                conn.is.mark(buffer.length);
                readBytes = conn.is.read(buffer);
                conn.is.reset();
            } else
                readBytes = conn.is.read(buffer);

            // The buffer is trimmed so that data holds exactly the bytes read, for example 40 of
            // 100; when len is 0 an empty array is assigned and 0 is returned.
            if ( readBytes > 0 ) {
                if ( readBytes < buffer.length ) {
                    byte[] buffer2 = new byte[readBytes];
                    System.arraycopy(buffer, 0, buffer2, 0, readBytes);
                    buffer = buffer2;
                }
            } else if ( readBytes == -1 ) {
                // -1 means the peer closed its side of the stream.
                throw new end_of_input();
            }

            data.assign(buffer);

            return new Number(readBytes);
        } catch ( end_of_input e ) {
            throw e;
        } catch ( SocketTimeoutException e) {
            throw new CoreRuntimeException("ORA-29276", -29276, "ORA-29276: истекло время ожидания передачи", e);
        } catch ( IllegalArgumentException e ) {
            throw new CoreRuntimeException("ORA-29261", -29261, "ORA-29261: неверный аргумент", e);
        } catch( Exception e ) {
            throw new CoreRuntimeException ("Error while utl_tcp.read_raw", e);
        }
    }

    public static Number write_raw(connection conn, Raw data) {
        return write_raw(conn, data, null);
    }

    /**
     * len defaults to SQL null, which sends the whole value.
     */
    public static Number write_raw(connection conn, Raw data, Number len) {
        if( len == null )
            len = Null.toNumber();

        if ( !conn.isConnected() ) {
            throw new CoreRuntimeException("ORA-29260", -29260, "ORA-29260: ошибка сети: не соединен");
        }

        try {
            // SQL-null data is treated as zero bytes.
            byte[] message = data.isNull_booleanValue() ? new byte[0] : data.getValue();

            // A negative length, or one longer than the data, becomes ORA-29261: 12 is rejected
            // for 10 bytes of data.
            if ( len.lt( 0 ).booleanValue() || len.gt(data.length()).booleanValue() )
                throw new IllegalArgumentException();

            // With a length given, only its leading bytes are sent, so len 4 on 10 bytes sends the
            // first four.
            if ( !len.isNull_booleanValue() ) {
                byte[] _message = new byte[len.getIntValue()];
                System.arraycopy(message, 0, _message, 0, len.getIntValue());
                message = _message;
            }

            conn.os.write(message);
            // Flushed on every call so the bytes leave at once; the return value is the number of
            // bytes handed to the stream.
            conn.os.flush();

            return new Number(message.length);
        } catch ( IllegalArgumentException e ) {
            throw new CoreRuntimeException("ORA-29261", -29261, "ORA-29261: неверный аргумент", e);
        } catch( Exception e ) {
            throw new CoreRuntimeException ("Error while utl_tcp.write_raw", e);
        }
    }

    public static Number read_text(connection conn, Varchar2 data) {
        return read_text(conn, data, null);
    }

    public static Number read_text(connection conn, Varchar2 data, Number len) {
        return read_text(conn, data, len, null);
    }

    public static Number read_text(connection conn, Varchar2 data, Number len, Boolean peek) {
        if ( len == null )
            len = Number.ONE();
        if ( peek == null )
            peek = Boolean.FALSE;

        // TODO not implemented

        throw new CoreRuntimeException("utl_tcp.read_text is not implemented");
    }

    public static Number write_text(connection conn, Varchar2 data) {
        return write_text(conn, data, null);
    }

    public static Number write_text(connection conn, Varchar2 data, Number len) {
        if( len == null )
            len = Null.toNumber();

        // TODO not implemented

        throw new CoreRuntimeException("utl_tcp.write_text is not implemented");
    }

    @Override
    public void initialize() {
        // Assigns into the existing crlf object rather than replacing it, so connections that
        // already hold crlf as their newline see the new value.
        crlf.assign(ora_utl_tcp.crlf());
    }
}
