/*
 * Declares operations that run a dynamic statement and either return nothing or fetch one result
 * as a platform type: number, string, date, boolean, blob or clob. Each operation comes in two
 * forms. One takes the statement as a single string plus a string of bind names. The other,
 * suffixed _TBL, takes the statement as a string table together with clob and blob tables. Bind
 * values are handed over separately through SET_BINDS as a name-to-value map.
 */
package ru.fentetec.platform.business.runtime.dynamic;

import java.util.Map;

import ru.fentetec.platform.business.runtime.SqlPackage;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public interface DynamicPLP {

    /**
     * Runs text_statement without returning a value; name_bindIns carries the bind names as one
     * string.
     */
    void EXECUTE(Varchar2 text_statement, Varchar2 name_bindIns);
    
    ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER(Varchar2 text_statement, Varchar2 name_bindIns);
    
    Varchar2 EXECUTE_AND_FETCH_VARCHAR2(Varchar2 text_statement, Varchar2 name_bindIns);

    Date EXECUTE_AND_FETCH_DATE(Varchar2 text_statement, Varchar2 name_bindIns);

    ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN(Varchar2 text_statement, Varchar2 name_bindIns);

    Blob EXECUTE_AND_FETCH_BLOB(Varchar2 text_statement, Varchar2 name_bindIns);

    Clob EXECUTE_AND_FETCH_CLOB(Varchar2 text_statement, Varchar2 name_bindIns);

    /**
     * Table form of EXECUTE: the statement arrives as a string table alongside clob and blob
     * tables instead of as one string.
     */
    void EXECUTE_TBL(constant.StringTable text_statement,
                     SqlPackage.clob_table clob_statement, SqlPackage.blob_table blob_statement);

    ru.fentetec.platform.core.runtime.type.Number EXECUTE_AND_FETCH_NUMBER_TBL(constant.StringTable text_statement,
                                                                          SqlPackage.clob_table clob_statement, SqlPackage.blob_table blob_statement);

    Varchar2 EXECUTE_AND_FETCH_VARCHAR2_TBL(constant.StringTable text_statement,
                                            SqlPackage.clob_table clob_statement, SqlPackage.blob_table blob_statement);

    Date EXECUTE_AND_FETCH_DATE_TBL(constant.StringTable text_statement,
                                    SqlPackage.clob_table clob_statement, SqlPackage.blob_table blob_statement);

    ru.fentetec.platform.core.runtime.type.Boolean EXECUTE_AND_FETCH_BOOLEAN_TBL(constant.StringTable text_statement,
                                                                            SqlPackage.clob_table clob_statement, SqlPackage.blob_table blob_statement);

    Blob EXECUTE_AND_FETCH_BLOB_TBL(constant.StringTable text_statement,
                                    SqlPackage.clob_table clob_statement, SqlPackage.blob_table blob_statement);

    Clob EXECUTE_AND_FETCH_CLOB_TBL(constant.StringTable text_statement,
                                    SqlPackage.clob_table clob_statement, SqlPackage.blob_table blob_statement);

    /**
     * Supplies bind values keyed by name, as a map of arbitrary objects.
     */
    void SET_BINDS(Map<String, Object> binds);

}
