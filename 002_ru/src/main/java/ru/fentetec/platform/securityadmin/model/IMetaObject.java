/*
 * A read-only metadata object with identifiers, short and full names, type, parent id, a kernel
 * flag, and its row number and total row count.
 */
package ru.fentetec.platform.securityadmin.model;

public interface IMetaObject {

    public String getShortname();

    public String getFullname();

    public String getId();

    public String getType();

    public String getClassId();

    public String getParentId();

    public boolean isKernel();

    public Integer getRowNumber();

    public Integer getTotalRows();
}
