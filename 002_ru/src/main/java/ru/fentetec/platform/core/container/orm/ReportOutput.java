/*
 * Plain holder for produced report output: the bytes, a client path, a job ID, a position and an
 * output type. setData stores the given array reference and getData returns that same reference.
 * Without an equals override, instances compare by identity.
 */
package ru.fentetec.platform.core.container.orm;

public class ReportOutput {

  private byte[] data;
  private String clientPath;
  private Long jobID;
  private Integer pos;
  private String outType;

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public String getClientPath() {
    return clientPath;
  }

  public void setClientPath(String clientPath) {
    this.clientPath = clientPath;
  }

  public Long getJobID() {
    return jobID;
  }

  public void setJobID(Long jobID) {
    this.jobID = jobID;
  }

  public Integer getPos() {
    return pos;
  }

  public void setPos(Integer pos) {
    this.pos = pos;
  }

  public String getOutType() {
    return outType;
  }

  public void setOutType(String outType) {
    this.outType = outType;
  }

}
