package ru.fentetec.platform.core.container.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.util.ToString;

/**
 * Лицензионные данные, stored under an id (LicensingDataAccess.getLicenseData). The object only
 * carries what is stored; checking it is the job of LicensingDataAccess.
 */
public class LicenseData extends StandardCoreObject implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The id is a String here, and getId overrides the base method to return it.
   */
  private String id;

  private String data;

  @Override
  @ToString
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Returned exactly as stored; nothing here decodes or checks it.
   */
  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }
}
