/*
 * A plain value object for one history entry: each field is set through its setter and read back
 * unchanged, with no checks on any of them. Equality and hashing use all five fields, so two
 * entries that differ in any one field stay distinct. For example, the same value written to the
 * same attribute at two different times gives two entries.
 */
package ru.fentetec.platform.core.container.orm;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import ru.fentetec.platform.core.container.util.ToString;

/**
 * One entry of an attribute's value history (nav.select_history): which attribute (qual) of which
 * object got which value, when and by whom.
 */
public class ValueHistoryItem extends CoreObject implements Serializable {

  private static final long serialVersionUID = 1L;

  private String objId;

  private String qual;

  /**
   * getTime returns this stored Date itself, so changing that Date later also changes what equals
   * and hashCode see for this entry.
   */
  private Date time;

  private String userName;

  private String value;

  @ToString
  public String getObjId() {
    return objId;
  }

  public void setObjId(String objId) {
    this.objId = objId;
  }

  @ToString
  public String getQual() {
    return qual;
  }

  public void setQual(String qual) {
    this.qual = qual;
  }

  @ToString
  public Date getTime() {
    return time;
  }

  public void setTime(Date time) {
    this.time = time;
  }

  @ToString
  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  @ToString
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * Objects.equals treats two nulls as equal, so entries whose unset fields are all null compare
   * equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ValueHistoryItem) {
      ValueHistoryItem other = (ValueHistoryItem) obj;
      return Objects.equals(objId, other.objId) && Objects.equals(qual, other.qual)
          && Objects.equals(time, other.time) && Objects.equals(userName, other.userName)
          && Objects.equals(value, other.value);
    }
    return false;
  }

  /**
   * Built from the same five fields as equals, so equal entries always get equal hash codes.
   */
  @Override
  public int hashCode() {
    return Objects.hash(objId, qual, time, userName, value);
  }
}
