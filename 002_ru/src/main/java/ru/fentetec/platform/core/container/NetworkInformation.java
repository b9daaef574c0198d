/*
 * Immutable holder for client and terminal-server connection details plus a module name. The
 * constructor stores the seven strings as given, with no checks, so any of them may be null, and
 * each getter returns its field unchanged.
 */
package ru.fentetec.platform.core.container;

public class NetworkInformation {
    private final String clientName;
    private final String clientIP;
    private final String clientUser;
    private final String moduleName;
    private final String terminalServerName;
    private final String terminalServerIP;
    private final String terminalServerUser;

    /**
     * All seven parameters are Strings, so the compiler cannot catch arguments passed in the wrong
     * order; it stores each one in the field of the same name.
     */
    public NetworkInformation(String clientName, String clientIP, String clientUser, String moduleName, String terminalServerName, String terminalServerIP, String terminalServerUser) {
        this.clientName = clientName;
        this.clientIP = clientIP;
        this.clientUser = clientUser;
        this.moduleName = moduleName;
        this.terminalServerName = terminalServerName;
        this.terminalServerIP = terminalServerIP;
        this. terminalServerUser = terminalServerUser;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientIP() {
        return clientIP;
    }

    public String getClientUser() {
        return clientUser;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getTerminalServerName() {
        return terminalServerName;
    }

    public String getTerminalServerIP() {
        return terminalServerIP;
    }

    public String getTerminalServerUser() {
        return terminalServerUser;
    }
}
