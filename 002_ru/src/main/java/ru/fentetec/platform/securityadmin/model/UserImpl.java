/*
 * A mutable IUser bean filled field by field through setters, with no validation or defaults
 * beyond Java's own. Every getter returns its field as stored, except properties. Those are parsed
 * into a UserProperties object when set, and getProperties turns them back into text, so the text
 * a caller reads back is the normalized form of what was given rather than the original string.
 * Reference fields such as type, the dates, userId and userLockStatus stay null until set, so a
 * user built without setUserLockStatus reports null rather than NONE. The trust and oracleUser
 * flags default to false, and rowNumber and totalRows stay null unless a caller sets them.
 */
package ru.fentetec.platform.securityadmin.model;

import java.math.BigDecimal;
import java.util.Date;

public class UserImpl implements IUser {
    private String shortName;
    private String fullName;
    private String description;
    private SubjectType type;
    private Date created;
    private String userCreated;
    private String userLocked;
    /**
     * Holds the parsed form; it is null only until setProperties is first called.
     */
    private UserProperties properties;
    private Date dateLock;
    private Date dateUnlock;
    private String osDomain;
    private String osUser;
    private BigDecimal userId;
    private UserLockStatus userLockStatus;
    private boolean trust;
    private boolean oracleUser;
    private Integer rowNumber;
    private Integer totalRows;

    @Override
    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Override
    public SubjectType getType() {
        return type;
    }

    public void setType(SubjectType type) {
        this.type = type;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    @Override
    public String getUserCreated() {
        return userCreated;
    }

    public void setUserCreated(String userCreated) {
        this.userCreated = userCreated;
    }

    @Override
    public String getUserLocked() {
        return userLocked;
    }

    public void setUserLocked(String userLocked) {
        this.userLocked = userLocked;
    }

    @Override
    public String getProperties() {
        // Null only if setProperties was never called. After setProperties(null) the parsed map is
        // empty and this returns "|".
        if (properties == null) {
            return null;
        }
        // Returns normalized text: "|B|A 1|" comes back as "|A 1|B|", with entries sorted and any
        // EXPIRE entry removed.
        return properties.toString();
    }

    @Override
    public UserProperties getUserProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        // Each call builds a new object, which replaces any changes made earlier through
        // getUserProperties().modifyProperties.
        this.properties = new UserProperties(properties);
    }

    @Override
    public Date getDateLock() {
        return dateLock;
    }

    public void setDateLock(Date dateLock) {
        this.dateLock = dateLock;
    }

    @Override
    public Date getDateUnlock() {
        return dateUnlock;
    }

    public void setDateUnlock(Date dateUnlock) {
        this.dateUnlock = dateUnlock;
    }

    @Override
    public String getOsDomain() {
        return osDomain;
    }

    public void setOsDomain(String osDomain) {
        this.osDomain = osDomain;
    }

    @Override
    public String getOsUser() {
        return osUser;
    }

    public void setOsUser(String osUser) {
        this.osUser = osUser;
    }

    @Override
    public BigDecimal getUserId() {
        return userId;
    }

    public void setUserId(BigDecimal userId) {
        this.userId = userId;
    }

    @Override
    public UserLockStatus getUserLockStatus() {
        return userLockStatus;
    }

    public void setUserLockStatus(UserLockStatus userLockStatus) {
        this.userLockStatus = userLockStatus;
    }

    @Override
    public boolean isTrust() {
        return trust;
    }

    @Override
    public boolean isOracleUser() {
        return oracleUser;
    }

    public void setOracleUser(boolean oracleUser) {
        this.oracleUser = oracleUser;
    }

    public void setTrust(boolean trust) {
        this.trust = trust;
    }

    @Override
    public Integer getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(Integer rowNumber) {
        this.rowNumber = rowNumber;
    }

    @Override
    public Integer getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(Integer totalRows) {
        this.totalRows = totalRows;
    }
}
