/*
 * Oracle variant of UadmDao that writes an audit entry by calling AUD.diarys_ins in an anonymous
 * PL/SQL block with seven positional parameters, on the inherited connection.
 */
package ru.fentetec.platform.securityadmin.dao;

import java.math.BigDecimal;

import ru.fentetec.platform.securityadmin.SecadminException;

public class OracleUadmDao extends UadmDao {
    @Override
    public void writeLog(String currentUserName, String code, String message, BigDecimal audsid) throws SecadminException {

        String sql = "begin\n" +
            "    AUD.diarys_ins(?, ?, ?, ?, ?, ?, ?);\n" +
            "end;";

        SqlCursor cursor = new SqlCursor(connection);

        cursor.prepare(sql);
        // Parameters 1, 2 and 5 are fixed: 'IBS', a null long and 'U'.
        cursor.setString(1, "IBS");
        cursor.setLong(2, null);
        cursor.setBigDecimal(3, audsid);
        cursor.setString(4, currentUserName);
        cursor.setString(5, "U");
        cursor.setString(6, code);
        cursor.setString(7, message);

        cursor.open(false);
        cursor.close();

    }
}
