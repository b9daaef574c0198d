package ru.fentetec.platform.core.container.connection;

/**
 * Буфер, связанный с соединением.
 */
public interface ConnectionBuffer {

    /**
     * Reads the buffer associated with the connection.
     */
    void read();

    /**
     * Releases the buffer and returns its contents as a string.
     */
    String release();
}
