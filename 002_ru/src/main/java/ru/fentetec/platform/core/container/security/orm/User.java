/*
 * Holds a user account: login name, display data, lock dates and status, creation details,
 * operating system identity and a bar-delimited properties string. The properties string is read
 * two ways: direct substring scans in getProfile, isRevisor, isUadmin and hasProperty, and a
 * UserProperties map that getUserProperties parses once and caches. The stored lock status string
 * becomes a UserLockStatus only on request through toEnum. The administrator flag is kept apart
 * from properties and set through setAdministrator, and getId makes the user name the identity.
 */
package ru.fentetec.platform.core.container.security.orm;

import java.sql.Timestamp;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;

/**
 * Пользователь
 */
public class User extends StandardCoreObject {

    private static final long serialVersionUID = 1L;

    public static final String SYSTEM_MENU_USERNAME = "%SYSTEM%";

    protected String userName;
    String name;
    String type;
    String properties;
    UserProperties userProperties;
    Timestamp dateLock;
    Timestamp dateUnlock;
    String lockStatus;
    Timestamp created;
    String userCreated;
    String osDomain;
    String osUser;
    String description;
    String userLocked;

    Boolean admin = null;

    /**
     * Значение свойства PROFILE из поля properties в верхнем регистре, либо пустая строка
     */
    public String getProfile() {
        String profile = "";
        if (properties != null) {
            // The marker includes its trailing space and is 9 characters long, hence the offset i
            // + 9. Example: for "|PROFILE abc |X|", i is 0, the next bar is at 13, substring(9,
            // 13) is "abc ", trimmed and uppercased to "ABC". Without a later bar the value runs
            // to the end; a bare "|PROFILE|" has no space, is not found and gives "".
            int i = properties.indexOf("|PROFILE ");
            if (i >= 0) {
                int j = properties.indexOf("|", i + 1);
                if (j >= 0) {
                    profile = properties.substring(i + 9, j);
                } else {
                    profile = properties.substring(i + 9);
                }
                profile = profile.trim().toUpperCase();
            }
        }
        return profile;
    }

    /**
     * Проверка простых прав администраторов
     */
    public boolean isAdministrator() {
        // Answers false while admin is still null.
        return Boolean.TRUE.equals(admin);
    }

    public void setAdministrator(Boolean value) {
        admin = value;
    }

    /**
     * Есть ли право РЕВИЗОР. Определяется по наличию строки |REVISOR в поле properties
     */
    public boolean isRevisor() {
        // A plain substring test, so the marker counts wherever it appears in properties,
        // including as the start of a longer key.
        return properties != null && properties.indexOf("|REVISOR") != -1;
    }

    /**
     * Есть ли право UADMIN. Определяется по наличию строки |UADMIN в поле properties
     */
    public boolean isUadmin() {
        return properties != null && properties.indexOf("|UADMIN") != -1;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProperties() {
        return properties;
    }

    public UserProperties getUserProperties() {
        if (userProperties == null) {
            // Built from properties on the first call and kept; a later setProperties does not
            // rebuild it, so the cached map reflects the string as it was at that first call.
            userProperties = new UserProperties(properties);
        }
        return userProperties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public Timestamp getDateLock() {
        return dateLock;
    }

    public void setDateLock(Timestamp dateLock) {
        this.dateLock = dateLock;
    }

    public Timestamp getDateUnlock() {
        return dateUnlock;
    }

    public void setDateUnlock(Timestamp dateUnlock) {
        this.dateUnlock = dateUnlock;
    }

    public UserLockStatus getUserLockStatus() {
        // Null or empty maps to NONE; any other text must match a constant name exactly, or
        // valueOf throws IllegalArgumentException.
        return UserLockStatus.toEnum(lockStatus);
    }

    public String getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(String lockStatus) {
        this.lockStatus = lockStatus;
    }

    public Timestamp getCreated() {
        return created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    public String getUserCreated() {
        return userCreated;
    }

    public void setUserCreated(String userCreated) {
        this.userCreated = userCreated;
    }

    public String getOsDomain() {
        return osDomain;
    }

    public void setOsDomain(String osDomain) {
        this.osDomain = osDomain;
    }

    public String getOsUser() {
        return osUser;
    }

    public void setOsUser(String osUser) {
        this.osUser = osUser;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUserLocked() {
        return userLocked;
    }

    public void setUserLocked(String userLocked) {
        this.userLocked = userLocked;
    }

    @Override
    public Object getId() {
        // The login name serves as the object's id.
        return userName;
    }

    public boolean hasProperty(String propertyName) {
        // Same scan style as isRevisor, so hasProperty("REVISOR") and isRevisor() answer alike.
        // The name is used as given, so its case must match the stored text.
        return properties != null && properties.contains("|" + propertyName);
    }
}
