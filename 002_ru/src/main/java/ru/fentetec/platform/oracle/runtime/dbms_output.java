/*
 * Exposes output operations (enable, disable, put, put_line, new_line, get_line and initialize) as
 * a package whose calls are all delegated to an OutputPackage taken from the current session
 * context. The delegate is looked up on first use and then cached, so every later call on the same
 * instance goes to that same OutputPackage.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.business.runtime.OutputPackage;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Специальный пакет для работы с выводом, аналог oracle-овского dbms_output
 */
public class dbms_output extends Package {

    /**
     * Cached delegate; it stays null until getOutput first runs and is set nowhere else in this
     * class.
     */
    private OutputPackage output;

    @SuppressWarnings("unused")
    public void enable(Number buffer_size) {
        getOutput().enable(buffer_size);
    }

    @SuppressWarnings("unused")
    public void enable() {
        getOutput().enable();
    }

    @SuppressWarnings("unused")
    public void disable() {
        getOutput().disable();
    }

    @SuppressWarnings("unused")
    public void get_line(Varchar2 line, Number status) {
        getOutput().get_line(line, status);
    }

    @SuppressWarnings("unused")
    public void new_line() {
        getOutput().new_line();
    }

    @SuppressWarnings("unused")
    public void put(Varchar2 item) {
        getOutput().put(item);
    }

    @SuppressWarnings("unused")
    public void put_line(Varchar2 item) {
        getOutput().put_line(item);
    }

    @Override
    public void initialize() {
        // initialize also goes through getOutput, so it triggers the session lookup if no other
        // call has done so yet.
        getOutput().initialize();
    }

    /**
     * Looks up the delegate only while the field is null, so the session that is current at the
     * first call decides the delegate for the life of this instance.
     */
    private OutputPackage getOutput() {
        if (this.output == null) {
            this.output = SessionContext.get().getPackage(OutputPackage.class);
        }
        return this.output;
    }

    /**
     * Версия пакета
     */
    private static final long serialVersionUID = 1L;

}
