/*
 * Opens a utl_tcp connection to a local ServerSocket on a free port. The server accepts and at
 * once closes its end. read_raw must then throw utl_tcp.end_of_input before the connection is
 * closed.
 */
package ru.fentetec.platform.oracle.runtime;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

class utl_tcpTest {

	@Test
	void readRawAfterPeerClosedRaisesEndOfInput() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			utl_tcp.connection conn = utl_tcp.open_connection(new Varchar2("localhost"), new Number(server.getLocalPort()));
			// Accept must come after open_connection; called first on this single thread it would
			// block.
			server.accept().close();
			assertThrows(utl_tcp.end_of_input.class, () -> utl_tcp.read_raw(conn, new Raw()));
			utl_tcp.close_connection(conn);
		}
	}
}
