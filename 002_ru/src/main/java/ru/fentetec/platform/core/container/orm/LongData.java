package ru.fentetec.platform.core.container.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.util.ToString;

/**
 * Длинные данные (OLE/LOB) объекта. The unid is the number an object attribute holds to refer to
 * the data (nav.set_ole_id); identity is that unid.
 */
public class LongData extends StandardCoreObject implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long unid;

  private byte[] data;

  @Override
  public Object getId() {
    // The unid is the identity, boxed as a Long, and it is null until set.
    return unid;
  }

  @ToString
  public Long getUnid() {
    return unid;
  }

  public void setUnid(Long unid) {
    this.unid = unid;
  }

  /**
   * @return Содержимое; the array itself, not a copy.
   */
  public byte[] getData() {
    return data;
  }

  /**
   * Stores the caller's array itself, so later changes to that array show through getData.
   */
  public void setData(byte[] data) {
    this.data = data;
  }
}
