/*
 * Gives package-style access to query, command and pipe-message operations. Each public method
 * does one of two things: it forwards to a Service that ServiceHolder resolves on first use, or it
 * supplies Null or FALSE for omitted trailing arguments and calls a longer overload. No state is
 * kept here. The Service's Number and Boolean results are returned unchanged. Arguments always
 * reach the Service by position, so where a wrapper's parameter names differ from the interface's,
 * the position decides the meaning.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class runproc_pkg extends Package {

    private static final long serialVersionUID = -3165834957887899213L;

    public interface Service {
        void updquery(Varchar2 pId, Date pDate, Varchar2 pBroken, Boolean pCheck, Number pFail, Number pMaxFailures);

        void checkquery(Varchar2 queue, Varchar2 commandId);

        void updquery(Varchar2 pId, Date pDate, Varchar2 pBroken, Boolean pCheck, Number pFail);

        void put_command(Varchar2 p_cmd);

        void dropquery(Varchar2 queue, Varchar2 commandId);

        Number get_msg(Varchar2 pipename, Varchar2 pId, Varchar2 msg, Varchar2 code);

        Number put_msg(Varchar2 pipename, Varchar2 msg);

        Number addquery(Varchar2 pText, Date pTime, Varchar2 pCode, Varchar2 type, Number maxFailures);

        Number put_end(Varchar2 msg, Varchar2 pId, Varchar2 code);

        void execquery(Varchar2 commandId);

        Number put_query(Varchar2 pText, Varchar2 pId, Varchar2 pCode, Number maxFailures);

        Number addquery(Varchar2 pText, Date pTime, Varchar2 pCode, Varchar2 type);

        Number put_query(Varchar2 pText, Varchar2 pId, Varchar2 pCode);

        Boolean test_server();

        Number put_mess(Varchar2 pText, Varchar2 pId);
    }

    private static class ServiceHolder {
        static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    /**
     * Each shorter addquery appends one Null. For example, addquery(t) becomes addquery(t, Null
     * date), then adds a Null type_code and a Null command_id before reaching the four-argument
     * Service method.
     */
    public Number addquery(Varchar2 pText) {
        return addquery(pText, Null.toDate());
    }

    public Number addquery(Varchar2 pText, Date pTime) {
        return addquery(pText, pTime, Null.toVarchar2());
    }

    public Number addquery(Varchar2 pText, Date pTime, Varchar2 type_code) {
        return addquery(pText, pTime, type_code, Null.toVarchar2());
    }

    public Number addquery(Varchar2 pText, Date pTime, Varchar2 type_code, Varchar2 command_id) {
        // By position, type_code fills the Service's pCode slot and command_id fills its type
        // slot.
        return ServiceHolder.INSTANCE.addquery(pText, pTime, type_code, command_id);
    }

    public Number addquery(Varchar2 pText, Date pTime, Varchar2 type_code, Varchar2 command_id, Number max_duration) {
        // This is the only route to the five-argument Service addquery. max_duration fills the
        // slot the interface calls maxFailures.
        return ServiceHolder.INSTANCE.addquery(pText, pTime, type_code, command_id, max_duration);
    }

    public void checkquery(Varchar2 queue, Varchar2 command_id) {
        ServiceHolder.INSTANCE.checkquery(queue, command_id);
    }

    public void dropquery(Varchar2 queue, Varchar2 command_id) {
        ServiceHolder.INSTANCE.dropquery(queue, command_id);
    }

    public void execquery(Varchar2 pCommand) {
        ServiceHolder.INSTANCE.execquery(pCommand);
    }

    public Number get_msg(Varchar2 pipename, Varchar2 text, Varchar2 text_id) {
        // The omitted code_id becomes Null before the four-argument Service call.
        return get_msg(pipename, text, text_id, Null.toVarchar2());
    }

    public Number get_msg(Varchar2 pipename, Varchar2 text, Varchar2 text_id, Varchar2 code_id) {
        return ServiceHolder.INSTANCE.get_msg(pipename, text, text_id, code_id);
    }

    public void put_command(Varchar2 p_cmd) {
        ServiceHolder.INSTANCE.put_command(p_cmd);
    }

    public Number put_end(Varchar2 pText, Varchar2 pCode, Varchar2 pipe_name) {
        // By position, pCode goes into the Service's pId slot and pipe_name into its code slot.
        return ServiceHolder.INSTANCE.put_end(pText, pCode, pipe_name);
    }

    public Number put_mess(Varchar2 pText, Varchar2 pId) {
        return ServiceHolder.INSTANCE.put_mess(pText, pId);
    }

    public Number put_msg(Varchar2 pipename, Varchar2 text) {
        return ServiceHolder.INSTANCE.put_msg(pipename, text);
    }

    public Number put_query(Varchar2 pText, Varchar2 type_code) {
        // queue defaults to Null, so this ends at the three-argument Service put_query, never the
        // form with max_duration.
        return put_query(pText, type_code, Null.toVarchar2());
    }

    public Number put_query(Varchar2 pText, Varchar2 type_code, Varchar2 queue) {
        // By position, type_code fills the Service's pId slot and queue fills its pCode slot.
        return ServiceHolder.INSTANCE.put_query(pText, type_code, queue);
    }

    public Number put_query(Varchar2 pText, Varchar2 type_code, Varchar2 queue, Number max_duration) {
        // max_duration fills the slot the interface calls maxFailures.
        return ServiceHolder.INSTANCE.put_query(pText, type_code, queue, max_duration);
    }

    public Boolean test_server() {
        return ServiceHolder.INSTANCE.test_server();
    }

    public void updquery(Varchar2 pCode, Date pDate, Varchar2 pText) {
        // auto_commit defaults to Boolean.FALSE and the trailing Number to Null, so this chain
        // ends at the five-argument Service updquery.
        updquery(pCode, pDate, pText, Boolean.FALSE);
    }

    public void updquery(Varchar2 pCode, Date pDate, Varchar2 pText, Boolean auto_commit) {
        updquery(pCode, pDate, pText, auto_commit, Null.toNumber());
    }

    public void updquery(Varchar2 pCode, Date pDate, Varchar2 pText, Boolean auto_commit, Number type_code) {
        ServiceHolder.INSTANCE.updquery(pCode, pDate, pText, auto_commit, type_code);
    }

    public void updquery(Varchar2 command_id, Date pDate, Varchar2 p_verdict, Boolean auto_commit, Number pId, Number max_duration) {
        // This six-argument form goes straight to the matching Service method and is not reached
        // from the shorter updquery overloads.
        ServiceHolder.INSTANCE.updquery(command_id, pDate, p_verdict, auto_commit, pId, max_duration);
    }

    @Override
    public void initialize() {

    }

}
