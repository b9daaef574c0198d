package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.business.runtime.oracle.dbms_lob;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_lob;

/**
 * Implements the dbms_lob conversion service by passing every argument unchanged to ora_dbms_lob.
 */
public class dbms_lobService implements dbms_lob.Service {
  @Override
  public void converttoblob(Blob dest_lob, Clob src_clob, Number amount, Number dest_offset, Number src_offset, Number blob_csid, Number lang_context, Number warning) {
    ora_dbms_lob.converttoblob(dest_lob, src_clob, amount, dest_offset, src_offset, blob_csid, lang_context, warning);
  }

  @Override
  public void converttoclob(Clob dest_lob, Blob src_blob, Number amount, Number dest_offset, Number src_offset, Number blob_csid, Number lang_context, Number warning) {
    ora_dbms_lob.converttoclob(dest_lob, src_blob, amount, dest_offset, src_offset, blob_csid, lang_context, warning);
  }
}
