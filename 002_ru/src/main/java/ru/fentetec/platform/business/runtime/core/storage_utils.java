/*
 * Runs SQL blocks through the context cursor and writes progress and error messages through a
 * service found at runtime. execute_sql can echo a comment, then executes the block and returns
 * its row count. Its silent flag decides which database error codes are rethrown and which are
 * swallowed; a swallowed error returns 0. The static verbose and pipe_name fields are shared by
 * all instances and returned by the getters.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class storage_utils extends ru.fentetec.platform.core.packages.storage_utils {

    private static final long serialVersionUID = 1L;

    public interface Service {
        void WS(Varchar2 msg_str);
    }

    private static class ServiceHolder {
        /**
         * Lazy holder, so the service lookup happens on the first WS call.
         */
        private static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    public static ru.fentetec.platform.core.runtime.type.Boolean verbose = new ru.fentetec.platform.core.runtime.type.Boolean(
            false);

    public static Varchar2 pipe_name = new Varchar2("DEBUG");

    public storage_utils() {
        super(new CorePackageProviderImpl());
    }

    @Override
    public ru.fentetec.platform.core.runtime.type.Boolean get$verbose() {
        return verbose;
    }

    @Override
    public Varchar2 get$pipe_name() {
        return pipe_name;
    }

    public static void WS(Varchar2 msg_str) {
        ServiceHolder.INSTANCE.WS(msg_str);
    }

    public static ru.fentetec.platform.core.runtime.type.Number execute_sql(Varchar2 p_sql_block,
            Varchar2 _comment,
            ru.fentetec.platform.core.runtime.type.Boolean silent) {
        // A missing comment becomes a SQL-null Varchar2, which suppresses every message that would
        // carry it.
        Varchar2 comment = _comment != null ? _comment : new Varchar2(Null.toVarchar2());

        ru.fentetec.platform.core.runtime.type.Number result = new ru.fentetec.platform.core.runtime.type.Number(0);
        if (!comment.isNull_booleanValue()) {
            WS(comment);
        }

        try {
            SqlCursor _sql = Context.SQL();
            _sql.prepare(p_sql_block.toString());
            // The block is executed and the cursor closed at once; only the row count is kept,
            // read from the cursor after close.
            _sql.open(false);

            _sql.close();

            // Only a null silent flag writes the " - OK." line. The two- and one-argument
            // overloads pass FALSE, so they never write it.
            if (silent == null) {
                if (!comment.isNull_booleanValue()) {
                    WS(comment.concat(" - OK."));
                }
            }

            return _sql.rowCount();

        } catch (CoreRuntimeException _e) {

            // With silent FALSE, the failing SQL and the error text are written before the code
            // decides whether to rethrow.
            if (silent != null && !silent.booleanValue()) {
                WS(p_sql_block);
                WS(Context.SQLERRM());
            }

            // Codes -6508 and -4061 are rethrown whatever silent is. A null silent also rethrows
            // -28, -1033, -1089 and -3113; FALSE rethrows everything except -24344; TRUE swallows
            // the rest. A swallowed error returns 0.
            if (_e.equalsTo(-6508) || _e.equalsTo(-4061)) {
                throw _e;
            } else if (silent == null) {
                if (_e.equalsTo(-28) || _e.equalsTo(-1033) || _e.equalsTo(-1089) || _e.equalsTo(-3113)) {
                    throw _e;
                }
            } else if (!silent.booleanValue()) {
                if (!_e.equalsTo(-24344)) {
                    throw _e;
                }
            }

        }
        return result;
    }

    public static ru.fentetec.platform.core.runtime.type.Number execute_sql(Varchar2 p_sql_block, Varchar2 _comment) {
        return storage_utils.execute_sql(p_sql_block, _comment, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    public static ru.fentetec.platform.core.runtime.type.Number execute_sql(Varchar2 p_sql_block) {
        return storage_utils.execute_sql(p_sql_block, Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }
}
