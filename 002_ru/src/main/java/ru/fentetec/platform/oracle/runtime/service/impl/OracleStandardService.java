/*
 * Implements the platform's standard-function service for an Oracle database. The time zone,
 * timestamp parsing, GUID and error-message functions are forwarded unchanged to the ora_standard
 * proxy. The three empty large-object methods build their value in Java instead. Each one takes
 * the current connection from OperationContext, gets the factory of its object type for that
 * connection, and has a new object make itself empty with it.
 */
package ru.fentetec.platform.oracle.runtime.service.impl;

import java.sql.Connection;

import ru.fentetec.platform.business.runtime.StandardService;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.NClob;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_standard;

public class OracleStandardService implements StandardService {
    @Override
    public Varchar2 dbtimezone() {
        return ora_standard.dbtimezone();
    }

    @Override
    public Varchar2 sessiontimezone() {
        return ora_standard.sessiontimezone();
    }

    @Override
    public Varchar2 tz_offset(Varchar2 time_zone) {
        return ora_standard.tz_offset(time_zone);
    }

    @Override
    public Date to_timestamp_tz(Varchar2 left, Varchar2 format) {
        return ora_standard.to_timestamp_tz(left, format);
    }

    @Override
    public Raw sys_guid() {
        return ora_standard.sys_guid();
    }

    @Override
    public Blob empty_blob() {
        // The factory is tied to the current connection, so this needs an active operation context
        // that holds a connection.
        Connection cn = OperationContext.get().getCurrentConnection();
        Blob blob = new Blob();
        blob.makeEmpty(Blob.getFactory(cn));
        return blob;
    }

    @Override
    public Clob empty_clob() {
        Connection cn = OperationContext.get().getCurrentConnection();
        Clob clob = new Clob();
        clob.makeEmpty(Clob.getFactory(cn));
        return clob;
    }

    @Override
    public Varchar2 sqlerrm(ru.fentetec.platform.core.runtime.type.Number error_code) {
        return ora_standard.sqlerrm(error_code);
    }

    @Override
    public NClob empty_nclob() {
        Connection cn = OperationContext.get().getCurrentConnection();
        NClob nclob = new NClob();
        nclob.makeEmpty(NClob.getFactory(cn));
        return nclob;
    }
}
