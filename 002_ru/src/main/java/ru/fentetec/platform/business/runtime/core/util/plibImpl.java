/*
 * Implements plib.Service: getJavaCompilerVersion reads one setting over a connection to the
 * current operation's database, and each parser method throws NotImplemented with the qualified
 * name of the call.
 */
package ru.fentetec.platform.business.runtime.core.util;

import java.sql.Connection;
import java.sql.SQLException;

import ru.fentetec.platform.business.runtime.core.plib;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.runtime.exception.DataAccessException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Adapter for the plib package on the repository: the PLP2JAVA compiler version is the PLP.VERSION setting of
 * SETTINGS. The PL/SQL parser (parse, parse_package and their results) is the database's PLIB package, which the
 * repository does not hold.
 */
public class plibImpl implements plib.Service {

    @Override
    public String getJavaCompilerVersion() {
        // The connection comes from the database of the current operation context;
        // try-with-resources closes it whether the read succeeds or fails.
        try (Connection cn = OperationContext.get().getCurrentDatabase().getConnection()) {
            return JDBCUtil.getSetting(cn, JDBCUtil.SETTING_PLP_VERSION);
        } catch (SQLException e) {
            // The SQLException is wrapped in the unchecked DataAccessException, with the setting
            // key in the message, because the overriding method declares no checked exception.
            throw new DataAccessException("Error reading " + JDBCUtil.SETTING_PLP_VERSION, e);
        }
    }

    @Override
    public void parse_package(Varchar2 p_name, Varchar2 p_owner) {
        // The class holds no state, so this and every other parser method fails the same way on
        // every call, whatever the arguments.
        throw new NotImplemented("plib.parse_package");
    }

    @Override
    public void set_in_str(Varchar2 str) {
        throw new NotImplemented("plib.set_in_str");
    }

    @Override
    public Number parse(Varchar2 p_mid, Boolean p_sql, Boolean p_tbl, Boolean p_java) {
        throw new NotImplemented("plib.parse");
    }

    @Override
    public void fillOutTbl(IndexByTable<Number, Varchar2> tbl) {
        throw new NotImplemented("plib.fillOutTbl");
    }

    @Override
    public Varchar2 get_imports() {
        throw new NotImplemented("plib.get_imports");
    }

    @Override
    public Clob get_java_code() {
        throw new NotImplemented("plib.get_java_code");
    }

    @Override
    public Varchar2 get_plp$err_text() {
        throw new NotImplemented("plib.get_plp$err_text");
    }
}
