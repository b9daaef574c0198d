/*
 * Converts between BLOB and CLOB contents through DBMS_LOB.CONVERTTOCLOB and CONVERTTOBLOB. Each
 * conversion runs inside an anonymous block on the current operation's connection. Both methods
 * reject a missing source or destination before opening a statement. They bind nine positions, the
 * last of which returns the converted LOB. Results are written back into the caller's objects: the
 * destination LOB through assign, and the offsets, language context and warning through their own
 * Number arguments.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Number;

/**
 * Прокси-класс хранимой процедуры dbms_lob
 *
 */
 
public class ora_dbms_lob {

    /**
     * Процедура конвертирования из blob в clob
     * @param dest_clob - целевой clob
     * @param src_blob - исходный блоб
     * @param amount - количество преобразуемых байт
     * @param dest_offset - смещение в целевом clob относительно 1
     * @param src_offset - смещение в исходном блобе относительно 1
     * @param blob_csid - идентификатор набора символов
     * @param lang_context - языковой контекст
     * @param warning - флаг потери данных при конвертировании
     * @throws CoreRuntimeException
     */
   
    public static void converttoclob(Clob dest_clob, Blob src_blob, Number amount, Number dest_offset, Number src_offset, 
	Number blob_csid, Number lang_context, Number warning) {

        // Declared before the check so the try block can assign it. The check throws outside the
        // try, so when it fails no statement is opened and the finally block does not run.
        CallableStatement cs = null;
        
        // Each LOB must be a non-null object holding a value; otherwise the call fails with code
        // -6502 before any database round trip.
        if ((src_blob == null || src_blob.isNull_booleanValue())
            || (dest_clob == null || dest_clob.isNull_booleanValue()))
            throw new CoreRuntimeException("dbms_lob.converttoclob call", -6502);

        try {
            // The bound destination is copied into a local variable that DBMS_LOB.CONVERTTOCLOB
            // modifies. The ninth placeholder hands that variable back, so position 1 acts as
            // input only.
            String query = " declare\n" +
                            "   dest_clob clob;\n" +
                            " begin\n " +
                            "\tdest_clob:= ?;\n" +
                            "\tdbms_lob.converttoclob(dest_clob, ?, ?, ?, ?, ?, ?, ?);\n" +
                            "\t? := dest_clob;\n" +
                            " end;";

            Connection conn = OperationContext.get().getCurrentConnection();
            cs = conn.prepareCall(query);

            StatementTools.setClob(cs, 1, dest_clob);
            StatementTools.setBlob(cs, 2, src_blob);
            StatementTools.setNumber(cs, 3, amount);
            StatementTools.setNumber(cs, 4, dest_offset);
            StatementTools.setNumber(cs, 5, src_offset);
            StatementTools.setNumber(cs, 6, blob_csid);
            StatementTools.setNumber(cs, 7, lang_context);
            StatementTools.setNumber(cs, 8, warning);
            
            // Positions 4, 5, 7 and 8 are both set above and registered here, making them IN OUT
            // binds. amount at 3 and blob_csid at 6 stay input only.
            StatementTools.registerNumber(cs, 4);
            StatementTools.registerNumber(cs, 5);
            StatementTools.registerNumber(cs, 7);
            StatementTools.registerNumber(cs, 8);
            StatementTools.registerClob(cs, 9);

            cs.execute();

            // A fresh Clob receives the result and is then assigned into dest_clob, so the
            // caller's object carries the converted content.
            Clob ret = new Clob();
            
            // Each updated value is written into the same Number the caller passed, so the caller
            // sees the positions and warning reported by the procedure.
            StatementTools.getNumber(cs,4,dest_offset);
            StatementTools.getNumber(cs,5,src_offset);
            StatementTools.getNumber(cs,7,lang_context);
            StatementTools.getNumber(cs,8,warning);
            
            StatementTools.getClob(cs, 9, ret);
            dest_clob.assign(ret);
            
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_lob.converttoclob call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }
    

    /**
     * Процедура конвертирования из clob в blob
     * @param dest_blob - целевой блоб
     * @param src_clob - исходный clob
     * @param amount - количество преобразуемых символов
     * @param dest_offset - смещение в целевом блобе относительно 1
     * @param src_offset - смещение в исходном clob относительно 1
     * @param blob_csid - идентификатор набора символов
     * @param lang_context - языковой контекст
     * @param warning - флаг потери данных при конвертировании
     * @throws CoreRuntimeException
     */
    
    public static void converttoblob(Blob dest_blob, Clob src_clob, Number amount, Number dest_offset, Number src_offset, 
	Number blob_csid, Number lang_context, Number warning) {

        // Same early-failure layout as converttoclob: no statement exists if validation throws.
        CallableStatement cs = null;
        
        // Both the destination BLOB and the source CLOB must be present and non-null-valued, or
        // code -6502 is raised without contacting the database.
        if ((dest_blob == null || dest_blob.isNull_booleanValue())
            || (src_clob == null || src_clob.isNull_booleanValue()))
            throw new CoreRuntimeException("dbms_lob.converttoblob call", -6502);

        try {
            // Mirrors the CLOB query with the roles swapped. The destination BLOB is held in a
            // local variable for DBMS_LOB.CONVERTTOBLOB to fill, then returned through position 9.
            String query = " declare\n" +
                            "   dest_blob blob;\n" +
                            " begin\n" +
                            "   dest_blob := ?;\n" +
                            "\tdbms_lob.converttoblob(dest_blob, ?, ?, ?, ?, ?, ?, ?);\n" +
                            "\t? := dest_blob;\n" +
                            " end;";

            Connection conn = OperationContext.get().getCurrentConnection();
            cs = conn.prepareCall(query);

            StatementTools.setBlob(cs, 1, dest_blob);
            StatementTools.setClob(cs, 2, src_clob);
            StatementTools.setNumber(cs, 3, amount);
            StatementTools.setNumber(cs, 4, dest_offset);
            StatementTools.setNumber(cs, 5, src_offset);
            StatementTools.setNumber(cs, 6, blob_csid);
            StatementTools.setNumber(cs, 7, lang_context);
            StatementTools.setNumber(cs, 8, warning);
            
            // dest_offset, src_offset, lang_context and warning are IN OUT, so their updated
            // values can be read back after execute.
            StatementTools.registerNumber(cs, 4);
            StatementTools.registerNumber(cs, 5);
            StatementTools.registerNumber(cs, 7);
            StatementTools.registerNumber(cs, 8);
            StatementTools.registerBlob(cs, 9);

            cs.execute();

            // The converted BLOB arrives in a new object and is copied into dest_blob by assign,
            // so references the caller holds to dest_blob see the result.
            Blob ret = new Blob();
            
            StatementTools.getNumber(cs,4,dest_offset);
            StatementTools.getNumber(cs,5,src_offset);
            StatementTools.getNumber(cs,7,lang_context);
            StatementTools.getNumber(cs,8,warning);
            
            StatementTools.getBlob(cs, 9, ret);
            dest_blob.assign(ret);
            
        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_lob.converttoblob call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }
    
}
