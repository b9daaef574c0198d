/*
 * Access checks against the database owner and the session user, plus null-safe readers of User
 * fields that return "" when there is no user. The implementation is looked up once through
 * ServiceUtils into INSTANCE. The default methods read GlobalSettings and SessionContext, and
 * checkNovoAllowed is left to the implementation.
 */
package ru.fentetec.platform.core.container.service;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.SecurityDataAccess;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public interface IAccessService {

  public static final IAccessService INSTANCE = ServiceUtils.lookup(IAccessService.class);

  /**
   * The owner name matches case-sensitively and grants access before SecurityDataAccess is asked;
   * a null user name skips that match.
   */
  default boolean checkAddressAccessible(final String addr, String userName) {
    if(userName != null && userName.equals(GlobalSettings.get().getDbOwnerName()))
      return true;
    if(SecurityDataAccess.getInstance().checkAddressAccessible(addr, userName))
      return true;
    return false;
  }

  default boolean checkUserPrivileged(String userName) {
    final User user =
      SessionContext.get().getAuthenticatedUser();
    final String un;

    // A given name is trimmed and upper-cased, so " admin " is compared as "ADMIN"; a null or
    // empty name falls back to the session user's short name.
    if( null!=userName && !userName.isEmpty() )
      un = userName.trim().toUpperCase();
    else
      un = getUserShortName(user);

    // The owner always passes; anyone else must be the session user and an administrator. With no
    // session user the short name is "" and only the owner passes.
    if( !un.equals(GlobalSettings.get().getDbOwnerName())
      &&
      !(
        un.equals(getUserShortName(user))
        &&
        user != null && user.isAdministrator()
      )
    )
      return false;

    return true;
  }

  default String getUserName(User user) {
    return user == null ? "" : user.getName();
  }

  default String getUserProperties(User user) {
    return user == null ? "" : user.getProperties();
  }

  default String getUserShortName(User user) {
    return user == null ? "" : user.getUserName();
  }

  boolean checkNovoAllowed();

}
