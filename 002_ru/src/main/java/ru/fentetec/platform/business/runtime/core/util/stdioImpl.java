/*
 * Adapts the stdio interface to the runtime core stdio class. setting, num_set and put_line_buf go
 * to the instance that Context.getPackage returns for each call. The pipe methods and get_setting
 * call static methods on that class.
 */
package ru.fentetec.platform.business.runtime.core.util;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.core.packages.stdio;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class stdioImpl extends stdio implements stdio.Interface{

    private static final long serialVersionUID = 7268625387629497324L;

    public stdioImpl() {
        super(new CorePackageProviderImpl());
    }

    @Override
    public Varchar2 setting(Varchar2 p_name) {
        // setting and get_setting do not share a route. This one uses the context instance's
        // setting, while get_setting below uses the class's static get_setting. Their results can
        // therefore differ if the instance holds its own state.
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.stdio.class).setting(p_name);
    }

    @Override
    public Number num_set(Varchar2 p_name) {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.stdio.class).num_set(p_name);
    }

    @Override
    public void get_pipe_info(Varchar2 p_read, Varchar2 p_write, Number p_time, Number p_size) {
        ru.fentetec.platform.business.runtime.core.stdio.get_pipe_info(p_read, p_write, p_time, p_size);
    }

    @Override
    public void put_line_pipe(Varchar2 p_text, Varchar2 p_pipe, Number p_time, Number p_size, Boolean p_nl) {
        ru.fentetec.platform.business.runtime.core.stdio.put_line_pipe(p_text, p_pipe, p_time, p_size, p_nl);
    }

    @Override
    public Varchar2 get_setting(Varchar2 p_name) {
        return ru.fentetec.platform.business.runtime.core.stdio.get_setting(p_name);
    }

    @Override
    public void setup_pipes(Varchar2 p_read, Varchar2 p_write, Number p_time, Number p_size) {
        ru.fentetec.platform.business.runtime.core.stdio.setup_pipes(p_read, p_write, p_time, p_size);
    }

    @Override
    public Number get_line_pipe(Varchar2 p_text, Varchar2 p_pipe, Number p_time) {
        return ru.fentetec.platform.business.runtime.core.stdio.get_line_pipe(p_text, p_pipe, p_time);
    }

    @Override
    public void put_line_buf(Varchar2 p_text, Boolean p_nl) {
        // Buffered output goes to the context's instance, unlike put_line_pipe, which calls the
        // static method.
        Context.getPackage(ru.fentetec.platform.business.runtime.core.stdio.class).put_line_buf(p_text, p_nl);
    }
}
