package com.valtano.transform.rep.idocs;

/**
 * Follows the translation of IDoc types into structs, one IDoc type at a time.
 */
public interface SapIDocsTranslateMonitor {

    /**
     * Checked before each IDoc type; when true the remaining types are not translated.
     */
    public boolean isCanceled();

    /**
     * Called with the type name before its translation; done follows after it.
     */
    public void started(String idocTypeName);

    public void done(String idocTypeName);

}
