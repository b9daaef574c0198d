/*
 * Sends edoc diagnostics to two places: debug text to a named pipe through stdio when the
 * session's debug level allows it, and audit records through a PL/SQL call to the auditor schema's
 * edh_ins procedure. Debug state (level, pipe name, session id) lives in one debug_t per package.
 * initialize seeds that state from edoc settings, and the set_debug_* methods adjust it later. log
 * chooses whether the audit insert runs in its own autonomous transaction or in the caller's, and
 * log_edoc builds and runs the statement on the current connection.
 */
package ru.fentetec.platform.business.runtime.core.edoc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.business.runtime.core.inst_info;
import ru.fentetec.platform.business.runtime.core.utils;
import ru.fentetec.platform.core.container.util.StackUtils;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.packages.rtl;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class edoc_logger extends ru.fentetec.platform.core.runtime.type.Package {

    private static final long serialVersionUID = 1L;

    /**
     * Mutable debug settings read by ws. The fields are final references whose values change
     * through assign.
     */
    private final debug_t debug = new debug_t();
    private final loglevel_t loglevel = new loglevel_t();
    private final edoc_utils.settings_t settings = new edoc_utils.settings_t();

    public void set_debug_pipe(ru.fentetec.platform.core.runtime.type.Varchar2 p_pipe_name) {
        // The name is trimmed first, so a blank name becomes null and switches debug output off by
        // zeroing the level.
        debug.pipe_name.assign(standard.trim(p_pipe_name));
        if (debug.pipe_name.isNull_booleanValue()) {
            debug.level.assign(0);
        }
    }

    public void set_debug_level(ru.fentetec.platform.core.runtime.type.Number p_level) {
        debug.level.assign(p_level);
        // A positive level with no pipe yet falls back to the pipe DEBUG, so raising the level
        // alone is enough to start output.
        if (debug.level.gt(0).booleanValue() && debug.pipe_name.isNull_booleanValue()) {
            debug.pipe_name.assign("DEBUG");
        }
    }

    /**
     * Writes only when the current debug level is at least p_level. For example, with level 2,
     * proc (1) and info (2) messages go out and block (4) ones are dropped.
     */
    public void ws(ru.fentetec.platform.core.runtime.type.Number p_level,
                   ru.fentetec.platform.core.runtime.type.Varchar2 p_msg) {
        // For the stack level, the message is followed by the formatted call stack with each
        // further stack line prefixed by the message again. The result is re-sent at proc level,
        // so it appears whenever the debug level is 1 or more.
        if (p_level.eq(loglevel.stack).booleanValue()) {
            ws   (loglevel.proc,
                  p_msg.concat(" ")
                  .concat(standard.replace(
                          new Varchar2(StackUtils.format_call_stack()),
                          standard.chr(new ru.fentetec.platform.core.runtime.type.Number(10)),
                          standard.chr(new ru.fentetec.platform.core.runtime.type.Number(10))
                  .concat(p_msg).concat(" ")
                 )));
        }
        else if (debug.level.ge(p_level).booleanValue()) {
            // Every line gets the session id in front: with id S, the text a, lf, b is sent as S
            // a, lf, S b.
            Packages.stdio().put_line_pipe(debug.unique_session_id.concat(" ")
                                           .concat(standard.replace(p_msg, constant.lf,
                                           constant.lf.concat(debug.unique_session_id.concat(" ")))),
                                                   debug.pipe_name);
        }
        return;
    }

   private void log_edoc(ru.fentetec.platform.core.runtime.type.Number p_obj_id,
                          ru.fentetec.platform.core.runtime.type.Varchar2 p_class_id,
                          ru.fentetec.platform.core.runtime.type.Varchar2 p_edt_id,
                          ru.fentetec.platform.core.runtime.type.Varchar2 p_code,
                          ru.fentetec.platform.core.runtime.type.Varchar2 p_text, boolean autonomous) {
	   String LOG_EDOC_SQL =
			   "declare\n" +
	           (autonomous ? "pragma AUTONOMOUS_TRANSACTION;\n" : "") + 
	           "begin\n" +
			        inst_info.auditor().getValue() +
			        ".edh_ins(?, ?, ?, ?, ?, ?, ?, ?, ?);\n" +
	           (autonomous ? "commit;\n" : "") + 
			   "end;\n";  
	   // Filled by rtl.get_user_info below; supplies the user id and the ORA_USER.OS_USER pair
	   // bound at positions 5 and 6.
	   rtl.users_info cur_user = new rtl.users_info();

        if (autonomous) {
         ws(loglevel.proc,
            new Varchar2("[LOG_EDOC] " +
                         "Логирование в автономной транзакции."));
        } else {
         ws(loglevel.proc,
            new Varchar2("[LOG_EDOC] " +
                         "Логирование в обрамляющей транзакции."));
         }
       if ((Packages.rtl().get_user_info(cur_user)).booleanValue()) {
               ;
       }
        PreparedStatement ps = null;
		try {
			ps  = Context.getCurrentConnection().prepareStatement(LOG_EDOC_SQL);
			// Binds follow the nine edh_ins placeholders in order: owner, a null number, object
			// id, class id, user id, user pair, edt id, code and text.
			StatementTools.setVarchar2(ps,1,Packages.inst_info().owner());
			StatementTools.setNumber(ps,2,Null.toNumber());
			StatementTools.setNumber(ps,3,p_obj_id);
			StatementTools.setVarchar2(ps,4,p_class_id);
			StatementTools.setNumber(ps,5,cur_user.ID);
			StatementTools.setVarchar2(ps,6,
					cur_user.ORA_USER.concat(".").
					concat(cur_user.OS_USER));
			StatementTools.setVarchar2(ps,7,p_edt_id);
			StatementTools.setVarchar2(ps,8,p_code);
			StatementTools.setVarchar2(ps,9,p_text);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CoreRuntimeException("edoc_logger.log_edoc call",e);
		} finally {
			StatementTools.closeStatement(ps);
		}
    }

    public void log(ru.fentetec.platform.core.runtime.type.Number p_obj_id,
            ru.fentetec.platform.core.runtime.type.Varchar2 p_class_id,
            ru.fentetec.platform.core.runtime.type.Varchar2 p_edt_id,
            ru.fentetec.platform.core.runtime.type.Varchar2 p_code,
            ru.fentetec.platform.core.runtime.type.Varchar2 p_text) {
		// A Java null text becomes an SQL-null Varchar2, so bind 9 receives a null value rather
		// than a null reference.
		p_text = p_text != null ? p_text : Null.toVarchar2();
        String s = StackUtils.format_call_stack();
        // A non-empty formatted call stack sends the record through an autonomous transaction; a
        // null or empty one keeps it in the caller's transaction.
        if ((s != null) && (!s.isEmpty())) {
            log_edoc(p_obj_id, p_class_id, p_edt_id, p_code, p_text, true);
        }
        else {
            log_edoc(p_obj_id, p_class_id, p_edt_id, p_code, p_text, false);
        }
    }

    public void log_model(ru.fentetec.platform.core.runtime.type.Varchar2 p_code,
                          ru.fentetec.platform.core.runtime.type.Varchar2 p_text) {
        // Model messages bypass edh_ins and go to rtl.write_log with kind Q and a null number.
        ru.fentetec.platform.business.runtime.core.rtl.write_log(new Varchar2("Q"), p_text, Null.toNumber(), p_code);
        return;
    }

    @Override
    public void initialize() {
        try {
            // The level comes from the edoc debug_level setting. Only a positive level sets the
            // pipe (defaulting to DEBUG) and the session id that ws puts in front of each line.
            debug.level.assign(Packages.edoc_utils().get_setting(settings.debug_level).toNumber());
            if (debug.level.gt(0).booleanValue()) {
                debug.pipe_name.assign(standard.nvl(Packages.edoc_utils().get_setting(settings.debug_pipe_name),
                        new Varchar2("DEBUG")));
                debug.unique_session_id.assign(utils.session_id());
                // Logged at level none (0), which any positive debug level passes, so the active
                // level is announced once.
                this.ws(loglevel.none,
                        new Varchar2("Уровень отладки: ").concat(debug.level.toVarchar2()));
            }
        } catch(CoreRuntimeException e) {
        	// On a settings error debug output is turned off. The exception is pushed onto the
        	// context while the level is reset, popped in finally, and not rethrown.
        	Context.pushException(e);
        	try {
        		debug.level.assign(0);
        	} finally {
        		Context.popException(e);
        	}
        }
    }

    /// Тип для хранения общих параметров отладки
    private final static class debug_t {
        public final Varchar2 unique_session_id = new Varchar2();
        public final Varchar2 pipe_name = new Varchar2();
        public final ru.fentetec.platform.core.runtime.type.Number level = new ru.fentetec.platform.core.runtime.type.Number();

        public debug_t() {}

        /**
         * Copies values field by field into this instance's own objects.
         */
        public void assign(debug_t other) {
            this.unique_session_id.assign(other.unique_session_id);
            this.pipe_name.assign(other.pipe_name);
            this.level.assign(other.level);
        }

    }

    /**
     * Levels compare numerically in ws; max is reached only when the debug level equals
     * Integer.MAX_VALUE.
     */
    public final static class loglevel_t {
        public final ru.fentetec.platform.core.runtime.type.Number none = new ru.fentetec.platform.core.runtime.type.Number(0);
        public final ru.fentetec.platform.core.runtime.type.Number proc = new ru.fentetec.platform.core.runtime.type.Number(1);
        public final ru.fentetec.platform.core.runtime.type.Number info = new ru.fentetec.platform.core.runtime.type.Number(2);
        public final ru.fentetec.platform.core.runtime.type.Number stack = new ru.fentetec.platform.core.runtime.type.Number(3);
        public final ru.fentetec.platform.core.runtime.type.Number block = new ru.fentetec.platform.core.runtime.type.Number(4);
        public final ru.fentetec.platform.core.runtime.type.Number sign = new ru.fentetec.platform.core.runtime.type.Number(5);
        public final ru.fentetec.platform.core.runtime.type.Number max = new ru.fentetec.platform.core.runtime.type.Number(Integer.MAX_VALUE);

        public void assign(loglevel_t other) {
            this.none.assign(other.none);
            this.proc.assign(other.proc);
            this.info.assign(other.info);
            this.stack.assign(other.stack);
            this.block.assign(other.block);
            this.sign.assign(other.sign);
            this.max.assign(other.max);
        }

    }
}
