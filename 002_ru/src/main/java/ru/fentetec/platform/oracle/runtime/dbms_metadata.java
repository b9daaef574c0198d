/*
 * Forwards DBMS_METADATA.GET_DDL to ora_dbms_metadata and returns its Clob. Each overload adds one
 * more trailing string (schema, version, model, transform) and calls the proxy overload with the
 * same number of arguments. No default values are filled in here.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_metadata;

public class dbms_metadata extends Package {
  private static final long serialVersionUID = 1L;

  @Override
  public void initialize() {
  }

  public Clob get_ddl(Varchar2 object_type, Varchar2 name) {
    return ora_dbms_metadata.get_ddl(object_type, name);
  }

  public Clob get_ddl(Varchar2 object_type, Varchar2 name, Varchar2 schema) {
    return ora_dbms_metadata.get_ddl(object_type, name, schema);
  }

  public Clob get_ddl(Varchar2 object_type, Varchar2 name, Varchar2 schema, Varchar2 version) {
    return ora_dbms_metadata.get_ddl(object_type, name, schema, version);
  }

  public Clob get_ddl(Varchar2 object_type, Varchar2 name, Varchar2 schema, Varchar2 version, Varchar2 model) {
    return ora_dbms_metadata.get_ddl(object_type, name, schema, version, model);
  }

  public Clob get_ddl(Varchar2 object_type, Varchar2 name, Varchar2 schema, Varchar2 version, Varchar2 model, Varchar2 transform) {
    return ora_dbms_metadata.get_ddl(object_type, name, schema, version, model, transform);
  }

}
