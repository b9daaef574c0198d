/*
 * A read-only view of a user subject: names, type, description, creation and lock details,
 * operating system account, numeric id, lock status, trust and Oracle flags, and its row position.
 * Properties come in two forms, as raw text and as parsed UserProperties.
 */
package ru.fentetec.platform.securityadmin.model;

import java.math.BigDecimal;
import java.util.Date;

public interface IUser {

    public String getShortName();

    public String getFullName();

    public SubjectType getType();

    public String getDescription();

    public Date getCreated();

    public String getUserCreated();

    public String getUserLocked();

    public String getProperties();

    public UserProperties getUserProperties();

    public Date getDateLock();

    public Date getDateUnlock();

    public String getOsDomain();

    public String getOsUser();

    public BigDecimal getUserId();

    public UserLockStatus getUserLockStatus();

    public boolean isTrust();

    public boolean isOracleUser();
    
    public Integer getRowNumber();
    
    public Integer getTotalRows();
}
