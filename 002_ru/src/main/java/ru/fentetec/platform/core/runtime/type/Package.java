/*
 * Base for runtime packages: a subclass must supply initialize and may override the empty
 * deinitialize. It also carries a serializable session-scope flag, false by default, which is only
 * stored and read here.
 */
package ru.fentetec.platform.core.runtime.type;

import java.io.Serializable;

public abstract class Package implements Serializable {
    private final static long serialVersionUID = 1L;
    private boolean sessionScope = false;

    public abstract void initialize();

    public void deinitialize() {
    }

    /**
     * 
     * @param sessionScope
     *            the sessionScope to set
     */
    public void setSessionScope(boolean sessionScope) {
        this.sessionScope = sessionScope;
    }

    /**
     * 
     * @return the sessionScope
     */
    public boolean isSessionScope() {
        return sessionScope;
    }

}
