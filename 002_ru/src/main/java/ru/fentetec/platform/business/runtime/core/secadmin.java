/*
 * Implements a security administration package on top of one shared Service object. Most public
 * methods only fill in default arguments through overload chains and then forward to the Service
 * method of the same name. A few answers are computed locally from runtime and data access
 * singletons: isadmingrp, checkuser, ischeckmethodvalid, isrevisor and the private root-domain
 * check. Results about the current user and the admin-group option are cached in per-instance
 * fields, so each new secadmin object asks again on first use.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.SecurityPackage;
import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.dao.SecurityDataAccess;
import ru.fentetec.platform.core.container.dao.UserDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Registered as a package implementation. Every Service method has exactly one full-arity
 * forwarder here, so the interface never sees an omitted argument; shorter overloads resolve
 * defaults first.
 */
@PackageImplementation
public final class secadmin
        extends
        ru.fentetec.platform.core.packages.secadmin {
  private static final long serialVersionUID = 8030689827443800328L;

  /**
   * Holder idiom: INSTANCE is resolved when a forwarding method first touches ServiceHolder, not
   * when secadmin loads, and the JVM's class initialization makes that lookup happen once for all
   * instances. If the lookup throws, class initialization fails and later touches of ServiceHolder
   * fail with NoClassDefFoundError.
   */
  private static class ServiceHolder {
    static final Service INSTANCE = ServiceUtils.lookup(Service.class);
  }

  /**
   * Option key passed to opt_mgr().option_enabled by IsAdminGrpEnabled; a constant so every call
   * queries the same option.
   */
  private static final Varchar2 admin_grp_enabled = new Varchar2("ADMIN_GRP_ENABLED");
  /**
   * Placeholder text the overloads pass for omitted OS domain and OS user, and in edituser also
   * for an omitted prop. Other omitted strings go out as empty Varchar2 values instead.
   */
  private static final String NO_VALUE = "<NO VALUE>";

  /**
   * Tri-state cache: null means the option has not yet given a non-null answer. It stays null when
   * the option returns a null-valued Boolean, so that case is queried again on every call.
   */
  private java.lang.Boolean isAdminGrpEnabled = null;
  /**
   * Cached revisor flag of the current runtime user; null until isrevisor first runs, then fixed
   * for the life of this instance.
   */
  private java.lang.Boolean isRevisor = null;
  /**
   * Cached answer of isRootDomainUser; null until first asked.
   */
  private java.lang.Boolean isRootDomainUser = null;

  /**
   * Hands a fresh CorePackageProviderImpl to the generated package superclass.
   */
  public secadmin() {
    super(new CorePackageProviderImpl());
  }

  // Changes the domain of all system users
  public void changeuserdomains() {
    ServiceHolder.INSTANCE.changeuserdomains();
  }

  public void changeuserdomain(Varchar2 p_user, Varchar2 p_domain) {
    changeuserdomain(p_user, p_domain, null, null);
  }

  public void changeuserdomain(Varchar2 p_user, Varchar2 p_domain, Date p_exec_date) {
    changeuserdomain(p_user, p_domain, p_exec_date, null);
  }

  /**
   * Only Java null arguments are replaced: a missing exec date becomes the typed null date and a
   * missing change_dept becomes "1". Example: changeuserdomain(u, d) reaches the service as (u, d,
   * null Date, "1"). A Varchar2 that holds a null value is passed on as it is.
   */
  public void changeuserdomain(Varchar2 p_user, Varchar2 p_domain, Date _p_exec_date, Varchar2 _p_change_dept) {
    Date p_exec_date = _p_exec_date != null ? _p_exec_date : Null.toDate();
    Varchar2 p_change_dept = _p_change_dept != null ? _p_change_dept : new Varchar2("1");
    ServiceHolder.INSTANCE.changeuserdomain(p_user, p_domain, p_exec_date, p_change_dept);
  }

  /**
   * Contract the looked-up implementation must satisfy. Each method takes its full argument list,
   * because the defaulting for shorter calls is done in the secadmin overloads before forwarding.
   */
  public interface Service {
    void setobjrightsex(Varchar2 usrname, Varchar2 objid, Varchar2 clsid, Varchar2 refclsid, Varchar2 sign);

    // Changes the domain of all system users
    void changeuserdomains();

    // Changes the domain of a user
    void changeuserdomain(Varchar2 user, Varchar2 domain, Date exec_date, Varchar2 change_dept);

    void setreportrightsforsubject(Varchar2 userName, Boolean clear, Boolean rptAbs, Boolean cascade);

    void createsynonymsforsubject(Varchar2 userName, Boolean clear, Boolean rptAbs, Boolean grantCheck);

    // ************************************************************************
    // Set User rights to a class
    // ************************************************************************
    void setclassrights(Varchar2 classId, Varchar2 usrName, Varchar2 notInMenu);

    void copyrightsx(Varchar2 srcSubject, Varchar2 dstSubject, Varchar2 rightsMask);

    void insert_user_to_group(Varchar2 usrName, Varchar2 groupId);

    void deleteuser(Varchar2 usrName, Varchar2 userType);

    // Creates a new user
    void createuser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
        Varchar2 lockStatus, Date lockDate, Date unlockDate, Varchar2 securityDomain, Varchar2 p_os_domain,
        Varchar2 p_os_user, Boolean p_check_3l);

    // Edits an old user
    void edituser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
        Varchar2 lockStatus, Date lockDate, Date unlockDate, Varchar2 p_os_domain, Varchar2 p_os_user,
        Boolean p_wait_status);

    // Sets a method right
    void setmethodrights(Varchar2 classId, Varchar2 methId, Varchar2 usrName,
        ru.fentetec.platform.core.runtime.type.Boolean mkProcView);

    void settransitionrights(Varchar2 classId, Varchar2 transitionId, Varchar2 usrName);

    void setcriteriarights(Varchar2 classId, Varchar2 critId, Varchar2 usrName);

    // Removes a method right
    void removemethodrights(Varchar2 classId, Varchar2 methId, Varchar2 usrName,
        ru.fentetec.platform.core.runtime.type.Boolean mkProcView);

    void removeclassrights(Varchar2 classId, Varchar2 usrName);

    void removetransitionrights(Varchar2 classId, Varchar2 transitionId, Varchar2 usrName);

    void removecriteriarights(Varchar2 classId, Varchar2 critId, Varchar2 usrName);

    /**
     * Убирает право на выполнение процедуры
     *
     * @param procName - имя процедуры
     * @param usrName - имя пользователя
     */
    void removeprocrights(Varchar2 procName, Varchar2 usrName);

    // Inserts group to group
    void insert_group_to_group(Varchar2 groupId, Varchar2 targetGroupId);

    void delete_user_from_group(Varchar2 usrName, Varchar2 groupId);

    void insert_user_to_address(Varchar2 usrName, Varchar2 address, Varchar2 description);

    // Edits user description
    void edituserdescription(Varchar2 usrName, Varchar2 userType, Varchar2 description);

    void insert_address(Varchar2 address, Varchar2 description, Varchar2 domain);

    // Предназначена для редактирования пользовательских свойств
    void modifyprops(Varchar2 properties, Varchar2 propName, Boolean bSet);

    /*
     * Проверяет, является ли пользователь usrName частью роли role
     */
    Boolean check_role(Varchar2 usrName, Varchar2 role);

    void delete_user_from_address(Varchar2 usrName, Varchar2 address);

    /* create domain passing APPID as parameter */
    void createdomain(Varchar2 p_id, Varchar2 p_parent_id, Varchar2 p_name, Varchar2 p_app_id);

    void addgrouptodomain(Varchar2 p_group, Varchar2 p_domain);

    Varchar2 getchecksubject();

    void killchecksubject(Boolean p_kill);

    void delete_group_from_group(Varchar2 DelGroupID, Varchar2 GroupID);

    /* get domain ID of system domain passing APPID as parameter */

    Varchar2 appidtodomain(Varchar2 p_app_id);

    /*
     * Сервис получения значения строкового свойства из таблицы AUD_SETTINGS
     */

    Varchar2 aud_setting(Varchar2 p_name);

    // Assign owner/author ID for a client domain
    Number fill_userid();

    //Removes the specified rights from the subject and his owner

    void tempdeleterights(Varchar2 SelfSubject, Varchar2 OwnerSubject);

    /**
     * The basic method granting objects rights
     *
     * @param objId - ID object
     * @param usrName - Login
     * @param sign - Signature
     * @param accessGrp - Access events (R - Read, W - Write, D - Delete)
     * @param classId - ID class to which object refers. Is used when checking if
     *           object is being removed
     */
    void setobjrights(Varchar2 objId, Varchar2 usrName, Varchar2 sign, Varchar2 accessGrp, Varchar2 classId);

  }

  /**
   * Full form; the shorter overloads below all end here, never calling the service directly.
   */
  public void setreportrightsforsubject(Varchar2 pUserName, Boolean pClear, Boolean p_rpt_abs, Boolean p_cascade) {
    ServiceHolder.INSTANCE.setreportrightsforsubject(pUserName, pClear, p_rpt_abs, p_cascade);
  }

  /**
   * Omitted flags default to TRUE. Example: setreportrightsforsubject(u) arrives at the service as
   * (u, TRUE, TRUE, TRUE).
   */
  public void setreportrightsforsubject(Varchar2 pUserName, Boolean pClear, Boolean p_rpt_abs) {
    setreportrightsforsubject(pUserName, pClear, p_rpt_abs, Boolean.TRUE);
  }

  public void setreportrightsforsubject(Varchar2 pUserName, Boolean pClear) {
    setreportrightsforsubject(pUserName, pClear, Boolean.TRUE, Boolean.TRUE);
  }

  public void setreportrightsforsubject(Varchar2 pUserName) {
    setreportrightsforsubject(pUserName, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
  }

  /**
   * Same defaulting pattern as setreportrightsforsubject: every omitted Boolean becomes TRUE
   * before the four-argument forward.
   */
  public void createsynonymsforsubject(Varchar2 pUserName, Boolean pClear, Boolean p_rpt_abs, Boolean p_grant_check) {
    ServiceHolder.INSTANCE.createsynonymsforsubject(pUserName, pClear, p_rpt_abs, p_grant_check);
  }

  public void createsynonymsforsubject(Varchar2 pUserName, Boolean pClear, Boolean p_rpt_abs) {
    createsynonymsforsubject(pUserName, pClear, p_rpt_abs, Boolean.TRUE);
  }

  /**
   * Example: createsynonymsforsubject(u, FALSE) reaches the service as (u, FALSE, TRUE, TRUE).
   */
  public void createsynonymsforsubject(Varchar2 pUserName, Boolean pClear) {
    createsynonymsforsubject(pUserName, pClear, Boolean.TRUE, Boolean.TRUE);
  }

  public void createsynonymsforsubject(Varchar2 pUserName) {
    createsynonymsforsubject(pUserName, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
  }

  // ************************************************************************
  // Set User rights to a class
  // ************************************************************************
  public void setclassrights(Varchar2 classId, Varchar2 usrName, Varchar2 notInMenu) {
    ServiceHolder.INSTANCE.setclassrights(classId, usrName, notInMenu);
  }

  /**
   * An omitted notInMenu is sent as an empty Varchar2 rather than Java null.
   */
  public void setclassrights(Varchar2 classId, Varchar2 usrName) {
    setclassrights(classId, usrName, new Varchar2());
  }

  /**
   * Both annotated insert_user_to_group signatures share one name so the package can be called
   * with or without p_commit; this one hands only the user and group to the two-argument form.
   */
  @PackageImplFunction(name = "insert_user_to_group")
  public void insert_user_to_group(
      @PackageImplFunctionParam(name = "usrName", dir = "in", base = "varchar2") Varchar2 usrName,
      @PackageImplFunctionParam(name = "groupId", dir = "in", base = "varchar2") Varchar2 groupId,
      @PackageImplFunctionParam(name = "p_commit", dir = "in", base = "boolean", def = "true") Boolean pCommit) {
    insert_user_to_group(usrName, groupId);
  }

  @PackageImplFunction(name = "insert_user_to_group")
  public void insert_user_to_group(
      @PackageImplFunctionParam(name = "usrName", dir = "in", base = "varchar2") Varchar2 usrName,
      @PackageImplFunctionParam(name = "groupId", dir = "in", base = "varchar2") Varchar2 groupId) {
    ServiceHolder.INSTANCE.insert_user_to_group(usrName, groupId);
  }

  public void copyrightsx(Varchar2 srcSubject, Varchar2 dstSubject, Varchar2 rightsMask) {
    ServiceHolder.INSTANCE.copyrightsx(srcSubject, dstSubject, rightsMask);
  }

  /**
   * The sign parameter is declared with base "char" in the annotation while its Java type is
   * Varchar2.
   */
  @PackageImplFunction(name = "setobjrightsex")
  public void setobjrightsex(
      @PackageImplFunctionParam(name = "usrname", dir = "in", base = "varchar2") Varchar2 usrname,
      @PackageImplFunctionParam(name = "objid", dir = "in", base = "varchar2") Varchar2 objid,
      @PackageImplFunctionParam(name = "clsid", dir = "in", base = "varchar2") Varchar2 clsid,
      @PackageImplFunctionParam(name = "refclsid", dir = "in", base = "varchar2") Varchar2 refclsid,
      @PackageImplFunctionParam(name = "sign", dir = "in", base = "char") Varchar2 sign) {
    ServiceHolder.INSTANCE.setobjrightsex(usrname, objid, clsid, refclsid, sign);
  }

  /**
   * Returns TRUE only when the ADMIN_GRP_ENABLED option is on and the rights-propagation check for
   * "ADMIN_GRP" and the subject succeeds. With the option off, SecurityDataAccess is not consulted
   * and the answer is FALSE.
   */
  public Boolean isadmingrp(Varchar2 subjId) {
    boolean b = false;
    if (IsAdminGrpEnabled().booleanValue()) {
      b = SecurityDataAccess.getInstance().checkRightsPropagation("ADMIN_GRP", subjId.getValue());
    }
    return Boolean.valueOf(b);
  }

  /**
   * First call asks the option manager. Only a non-null answer is stored in isAdminGrpEnabled; a
   * null-valued answer is returned as it is and not cached. Once cached, the stored
   * java.lang.Boolean is rewrapped into a runtime Boolean on each call.
   */
  private Boolean IsAdminGrpEnabled() {
    Boolean result;
    if (isAdminGrpEnabled == null) {
      result = Packages.opt_mgr().option_enabled(admin_grp_enabled);
      if(!result.isNull_booleanValue()){
      	isAdminGrpEnabled = result.getValue();
      }
    } else {
      result = Boolean.valueOf(isAdminGrpEnabled);
    }
    return result;
  }

  /**
   * A null-valued id yields 0 without touching the metamodel. Otherwise the method is loaded by id
   * and the int from SecurityPackage.checkMethodValid is returned as a Number.
   */
  public Number ischeckmethodvalid(Varchar2 checkMethodId) {
    if (checkMethodId.isNull_booleanValue()) {
      return new Number(0);
    }
    return new Number(IsCheckMethodValid(MetamodelDataAccess.getInstance().getMethodById(checkMethodId.getValue())));
  }

  /**
   * Bridge to SecurityPackage.checkMethodValid; ischeckmethodvalid reaches it after resolving the
   * MetaMethod.
   */
  public int IsCheckMethodValid(MetaMethod checkMethod) {
    return SecurityPackage.checkMethodValid(checkMethod);
  }

  /**
   * Normalises the name by trimming both ends and upper-casing, then looks the user up. Example: "
   * admin " is looked up as "ADMIN". The result is TRUE only if a User object comes back.
   */
  @PackageImplFunction(name = "checkuser", resbase = "boolean")
  public Boolean checkuser(
    @PackageImplFunctionParam(name = "UsrName", dir = "in", base = "varchar2") Varchar2 usrName) {
    Boolean res = new Boolean(false);
    Varchar2 user = new Varchar2(usrName);
    // The trimmed, upper-cased value is assigned back into the local user value, and that value is
    // what the lookup uses.
    user.assign(user.ltrim().rtrim().upper());
    User usr = null;
    // Any exception from the lookup leaves usr null, so a failed lookup yields FALSE instead of
    // propagating.
    try {
      usr = UserDataAccess.getInstance().getUser(user.getValue());
    } catch (Exception e) {
      // nop
    }
    res.assign(usr != null);
    return res;
  }

  /**
   * The database owner is never a revisor; any other user takes the flag from User.isRevisor,
   * cached after the first call. A null-valued bRoot skips the domain test. Otherwise bRoot must
   * equal the root-domain answer, which is evaluated only in that case. Example: a revisor with
   * domains and bRoot TRUE gives TRUE.eq(false), so FALSE.
   */
  public Boolean isrevisor(Boolean bRoot) {
    if (isRevisor == null) {
      User user = Packages.rtl().getUser();
      if (isOwner(user)) {
        isRevisor = false;
      } else {
        isRevisor = user.isRevisor();
      }
    }

    return Boolean.valueOf(isRevisor.booleanValue()
        && (bRoot.isNull_booleanValue() || bRoot.eq(isRootDomainUser()).booleanValue()));
  }

  /**
   * Boolean.NULL makes isrevisor ignore whether the user is in the root domain.
   */
  public Boolean isrevisor() {
  	return isrevisor(Boolean.NULL);
  }
  
  /**
   * The owner always counts as root. Any other user counts only when getUserDomains returns an
   * empty collection. The answer is cached for this instance.
   */
  private boolean isRootDomainUser() {
    if (isRootDomainUser == null) {
      User user = Packages.rtl().getUser();
      isRootDomainUser = isOwner(user) || UserDataAccess.getInstance().getUserDomains(user).isEmpty();
    }
    return isRootDomainUser;
  }

  /**
   * Exact, case-sensitive String.equals between the current user name and the configured database
   * owner name.
   */
  private boolean isOwner(User user) {
    return user.getUserName().equals(GlobalSettings.get().getDbOwnerName());
  }

  /**
   * The def = "null" on userType matches the one-argument overload below, which passes Java null.
   */
  @PackageImplFunction(name = "deleteuser")
  public void deleteuser(@PackageImplFunctionParam(name = "UsrName", dir = "in", base = "varchar2") Varchar2 usrName,
      @PackageImplFunctionParam(name = "userType", dir = "in", base = "char", def = "null") Varchar2 userType) {
    ServiceHolder.INSTANCE.deleteuser(usrName, userType);
  }

  public void deleteuser(Varchar2 usrName) {
    deleteuser(usrName, null);
  }

  /**
   * Each shorter createuser overload fills all remaining positions itself and calls the
   * twelve-argument form directly. The defaults are userType 'U', empty password, prop, lock
   * status and security domain, new Date() for both dates, NO_VALUE for OS domain and user, and
   * p_check_3l TRUE.
   */
  public void createuser(Varchar2 usrName, Varchar2 fullName) {
    createuser(usrName, fullName, new Varchar2('U'), new Varchar2(), new Varchar2(), new Varchar2(), new Date(),
        new Date(), new Varchar2(), new Varchar2(NO_VALUE), new Varchar2(NO_VALUE), Boolean.TRUE);
  }

  public void createuser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType) {
    createuser(usrName, fullName, userType, new Varchar2(), new Varchar2(), new Varchar2(), new Date(), new Date(),
        new Varchar2(), new Varchar2(NO_VALUE), new Varchar2(NO_VALUE), Boolean.TRUE);
  }

  public void createuser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass) {
    createuser(usrName, fullName, userType, userPass, new Varchar2(), new Varchar2(), new Date(), new Date(),
        new Varchar2(), new Varchar2(NO_VALUE), new Varchar2(NO_VALUE), Boolean.TRUE);
  }

  public void createuser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop) {
    createuser(usrName, fullName, userType, userPass, prop, new Varchar2(), new Date(), new Date(), new Varchar2(),
        new Varchar2(NO_VALUE), new Varchar2(NO_VALUE), Boolean.TRUE);
  }

  public void createuser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
      Varchar2 lockStatus) {
    createuser(usrName, fullName, userType, userPass, prop, lockStatus, new Date(), new Date(), new Varchar2(),
        new Varchar2(NO_VALUE), new Varchar2(NO_VALUE), Boolean.TRUE);
  }

  public void createuser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
      Varchar2 lockStatus, Date lockDate) {
    createuser(usrName, fullName, userType, userPass, prop, lockStatus, lockDate, new Date(), new Varchar2(),
        new Varchar2(NO_VALUE), new Varchar2(NO_VALUE), Boolean.TRUE);
  }

  public void createuser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
      Varchar2 lockStatus, Date lockDate, Date unlockDate) {
    createuser(usrName, fullName, userType, userPass, prop, lockStatus, lockDate, unlockDate, new Varchar2(),
        new Varchar2(NO_VALUE), new Varchar2(NO_VALUE), Boolean.TRUE);
  }

  public void createuser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
      Varchar2 lockStatus, Date lockDate, Date unlockDate, Varchar2 securityDomain) {
    createuser(usrName, fullName, userType, userPass, prop, lockStatus, lockDate, unlockDate, securityDomain,
        new Varchar2(NO_VALUE), new Varchar2(NO_VALUE), Boolean.TRUE);
  }

  public void createuser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
      Varchar2 lockStatus, Date lockDate, Date unlockDate, Varchar2 securityDomain, Varchar2 p_os_domain) {
    createuser(usrName, fullName, userType, userPass, prop, lockStatus, lockDate, unlockDate, securityDomain,
        p_os_domain, new Varchar2(NO_VALUE), Boolean.TRUE);
  }

  /**
   * The only createuser overload that reaches the service; every other overload ends here.
   */
  public void createuser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
      Varchar2 lockStatus, Date lockDate, Date unlockDate, Varchar2 securityDomain, Varchar2 p_os_domain,
      Varchar2 p_os_user, Boolean p_check_3l) {
    ServiceHolder.INSTANCE.createuser(usrName, fullName, userType, userPass, prop, lockStatus, lockDate, unlockDate,
        securityDomain, p_os_domain, p_os_user, p_check_3l);
  }

  /**
   * Eleven-argument form used when OS domain and user are known; p_check_3l defaults to TRUE as in
   * all shorter forms.
   */
  public void createuser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
      Varchar2 lockStatus, Date lockDate, Date unlockDate, Varchar2 securityDomain, Varchar2 p_os_domain,
      Varchar2 p_os_user) {
    createuser(usrName, fullName, userType, userPass, prop, lockStatus, lockDate, unlockDate, securityDomain,
        p_os_domain, p_os_user, Boolean.TRUE);
  }

  /**
   * The only edituser overload that reaches the service.
   */
  public void edituser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
      Varchar2 lockStatus, Date lockDate, Date unlockDate, Varchar2 p_os_domain, Varchar2 p_os_user,
      Boolean p_wait_status) {
    ServiceHolder.INSTANCE.edituser(usrName, fullName, userType, userPass, prop, lockStatus, lockDate, unlockDate,
        p_os_domain, p_os_user, p_wait_status);
  }

  /**
   * An omitted p_wait_status is FALSE in every shorter edituser form.
   */
  public void edituser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
      Varchar2 lockStatus, Date lockDate, Date unlockDate, Varchar2 p_os_domain, Varchar2 p_os_user) {
    edituser(usrName, fullName, userType, userPass, prop, lockStatus, lockDate, unlockDate, p_os_domain, p_os_user,
        Boolean.FALSE);
  }

  /**
   * Edituser defaults differ from createuser: prop and p_os_domain default to NO_VALUE rather than
   * empty. Example: edituser(u, f) sends ('U', empty password, NO_VALUE prop, empty lock status,
   * new dates, NO_VALUE, NO_VALUE, FALSE).
   */
  public void edituser(Varchar2 usrName, Varchar2 fullName) {
    edituser(usrName, fullName, new Varchar2('U'), new Varchar2(), new Varchar2(NO_VALUE), new Varchar2(), new Date(),
        new Date(), new Varchar2(NO_VALUE), new Varchar2(NO_VALUE), Boolean.FALSE);
  }

  public void edituser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType) {
    edituser(usrName, fullName, userType, new Varchar2(), new Varchar2(NO_VALUE), new Varchar2(), new Date(),
        new Date(), new Varchar2(NO_VALUE), new Varchar2(NO_VALUE), Boolean.FALSE);
  }

  public void edituser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass) {
    edituser(usrName, fullName, userType, userPass, new Varchar2(NO_VALUE), new Varchar2(), new Date(), new Date(),
        new Varchar2(NO_VALUE), new Varchar2(NO_VALUE), Boolean.FALSE);
  }

  public void edituser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop) {
    edituser(usrName, fullName, userType, userPass, prop, new Varchar2(), new Date(), new Date(), new Varchar2(NO_VALUE),
        new Varchar2(NO_VALUE), Boolean.FALSE);
  }

  public void edituser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
      Varchar2 lockStatus) {
    edituser(usrName, fullName, userType, userPass, prop, lockStatus, new Date(), new Date(), new Varchar2(NO_VALUE),
        new Varchar2(NO_VALUE), Boolean.FALSE);
  }

  public void edituser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
      Varchar2 lockStatus, Date lockDate) {
    edituser(usrName, fullName, userType, userPass, prop, lockStatus, lockDate, new Date(), new Varchar2(NO_VALUE),
        new Varchar2(NO_VALUE), Boolean.FALSE);
  }

  public void edituser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
      Varchar2 lockStatus, Date lockDate, Date unlockDate) {
    edituser(usrName, fullName, userType, userPass, prop, lockStatus, lockDate, unlockDate, new Varchar2(NO_VALUE),
        new Varchar2(NO_VALUE), Boolean.FALSE);
  }

  public void edituser(Varchar2 usrName, Varchar2 fullName, Varchar2 userType, Varchar2 userPass, Varchar2 prop,
      Varchar2 lockStatus, Date lockDate, Date unlockDate, Varchar2 p_os_domain) {
    edituser(usrName, fullName, userType, userPass, prop, lockStatus, lockDate, unlockDate, p_os_domain,
        new Varchar2(NO_VALUE), Boolean.FALSE);
  }

  /**
   * mkProcView defaults to true when omitted.
   */
  public void setmethodrights(Varchar2 classId, Varchar2 methId, Varchar2 usrName) {
    setmethodrights(classId, methId, usrName, new Boolean(true));
  }

  public void setmethodrights(Varchar2 classId, Varchar2 methId, Varchar2 usrName,
                              Boolean mkProcView) {
    ServiceHolder.INSTANCE.setmethodrights(classId, methId, usrName, mkProcView);
  }

  /**
   * All three annotated setcriteriarights signatures share one name so calls with or without
   * ToPrinter and ToFile resolve. Only classId, critId and usrName are passed on to the
   * three-argument form.
   */
  @PackageImplFunction(name = "setcriteriarights")
  public void setcriteriarights(
      @PackageImplFunctionParam(name = "classId", dir = "in", base = "varchar2") Varchar2 classId,
      @PackageImplFunctionParam(name = "critId", dir = "in", base = "varchar2") Varchar2 critId,
      @PackageImplFunctionParam(name = "usrName", dir = "in", base = "varchar2") Varchar2 usrName,
      @PackageImplFunctionParam(name = "ToPrinter", dir = "in", base = "varchar2", def = "null") Varchar2 toPrinter,
      @PackageImplFunctionParam(name = "ToFile", dir = "in", base = "varchar2", def = "null") Varchar2 toFile) {
    setcriteriarights(classId, critId, usrName);
  }

  @PackageImplFunction(name = "setcriteriarights")
  public void setcriteriarights(
      @PackageImplFunctionParam(name = "classId", dir = "in", base = "varchar2") Varchar2 classId,
      @PackageImplFunctionParam(name = "critId", dir = "in", base = "varchar2") Varchar2 critId,
      @PackageImplFunctionParam(name = "usrName", dir = "in", base = "varchar2") Varchar2 usrName,
      @PackageImplFunctionParam(name = "ToPrinter", dir = "in", base = "varchar2", def = "null") Varchar2 toPrinter) {
    setcriteriarights(classId, critId, usrName);
  }

  /**
   * The one setcriteriarights form that reaches the service.
   */
  @PackageImplFunction(name = "setcriteriarights")
  public void setcriteriarights(@PackageImplFunctionParam(name = "classId", dir = "in", base = "varchar2") Varchar2 classId,
                                @PackageImplFunctionParam(name = "critId", dir = "in", base = "varchar2") Varchar2 critId,
                                @PackageImplFunctionParam(name = "usrName", dir = "in", base = "varchar2") Varchar2 usrName) {
    ServiceHolder.INSTANCE.setcriteriarights(classId, critId, usrName);
  }

  public void settransitionrights(Varchar2 classId, Varchar2 transitionId, Varchar2 usrName) {
    ServiceHolder.INSTANCE.settransitionrights(classId, transitionId, usrName);
  }

  /**
   * Like setmethodrights, an omitted mkProcView is sent as true.
   */
  public void removemethodrights(Varchar2 classId, Varchar2 methId, Varchar2 usrName) {
    removemethodrights(classId, methId, usrName, new Boolean(true));
  }

  public void removemethodrights(Varchar2 classId, Varchar2 methId, Varchar2 usrName,
                                 Boolean mkProcView) {
    ServiceHolder.INSTANCE.removemethodrights(classId, methId, usrName, mkProcView);
  }

  public void removecriteriarights(Varchar2 classId, Varchar2 critId, Varchar2 usrName) {
    ServiceHolder.INSTANCE.removecriteriarights(classId, critId, usrName);
  }

  public void removeclassrights(Varchar2 classId, Varchar2 usrName) {
    ServiceHolder.INSTANCE.removeclassrights(classId, usrName);
  }

  public void removeprocrights(Varchar2 procName, Varchar2 usrName) {
    ServiceHolder.INSTANCE.removeprocrights(procName, usrName);
  }

  public void removetransitionrights(Varchar2 classId, Varchar2 transitionId, Varchar2 usrName) {
    ServiceHolder.INSTANCE.removetransitionrights(classId, transitionId, usrName);
  }

  public void insert_group_to_group(Varchar2 groupId, Varchar2 targetGroupId) {
    ServiceHolder.INSTANCE.insert_group_to_group(groupId, targetGroupId);
  }

  @PackageImplFunction(name = "delete_user_from_group")
  public void delete_user_from_group(@PackageImplFunctionParam(name = "usrName", dir = "in", base = "varchar2") Varchar2 usrName,
      @PackageImplFunctionParam(name = "groupId", dir = "in", base = "varchar2") Varchar2 groupId) {
    ServiceHolder.INSTANCE.delete_user_from_group(usrName, groupId);
  }

  public void insert_user_to_address(Varchar2 usrName, Varchar2 address, Varchar2 description) {
    ServiceHolder.INSTANCE.insert_user_to_address(usrName, address, description);
  }

  public void edituserdescription(Varchar2 usrName, Varchar2 userType, Varchar2 description) {
    ServiceHolder.INSTANCE.edituserdescription(usrName, userType, description);
  }

  public void insert_address(Varchar2 address, Varchar2 description, Varchar2 domain) {
    ServiceHolder.INSTANCE.insert_address(address, description, domain);
  }

  /**
   * An omitted domain is sent as the typed null Varchar2, not Java null.
   */
  public void insert_address(Varchar2 address, Varchar2 description) {
    insert_address(address, description, Null.toVarchar2());
  }

  public void modifyprops(Varchar2 properties, Varchar2 propName, Boolean bSet) {
    ServiceHolder.INSTANCE.modifyprops(properties, propName, bSet);
  }

  public Varchar2 appidtodomain(Varchar2 p_app_id) {
    return ServiceHolder.INSTANCE.appidtodomain(p_app_id);
  }

  public void createdomain(Varchar2 p_id, Varchar2 p_parent_id, Varchar2 p_name, Varchar2 p_app_id) {
    ServiceHolder.INSTANCE.createdomain(p_id, p_parent_id, p_name, p_app_id);
  }

  public void addgrouptodomain(Varchar2 p_group, Varchar2 p_domain) {
    ServiceHolder.INSTANCE.addgrouptodomain(p_group, p_domain);
  }


  /**
   * Returns whatever the service reports, unchanged.
   */
  public Varchar2 getchecksubject()  {
    return ServiceHolder.INSTANCE.getchecksubject();
  }

  /**
   * Passes Java null straight to the service; killchecksubject(null) on the overload below would
   * send FALSE instead.
   */
  public void killchecksubject() {
    ServiceHolder.INSTANCE.killchecksubject(null);
  }

  /**
   * Only a Java null becomes FALSE; a null-valued Boolean is forwarded as it is.
   */
  public void killchecksubject(Boolean _p_kill) {
    Boolean p_kill = _p_kill != null ? _p_kill : Boolean.FALSE;
    ServiceHolder.INSTANCE.killchecksubject(p_kill);
  }

  public void delete_group_from_group(Varchar2 DelGroupID, Varchar2 GroupID) {
    ServiceHolder.INSTANCE.delete_group_from_group(DelGroupID, GroupID);
  }

  /**
   * Returns the service's string as is; no defaulting is applied to p_name.
   */
  public Varchar2 aud_setting(Varchar2 p_name) {
    return ServiceHolder.INSTANCE.aud_setting(p_name);
  }

  /**
   * Returns the service's Boolean without caching, unlike the isrevisor and admin-group answers.
   */
  public Boolean check_role(Varchar2 usrName, Varchar2 role) {
    return ServiceHolder.INSTANCE.check_role(usrName, role);
  }

  public void delete_user_from_address(Varchar2 usrName, Varchar2 address) {
    ServiceHolder.INSTANCE.delete_user_from_address(usrName, address);
  }

  /**
   * Answered from the runtime package rather than the Service, so it needs no ServiceHolder
   * lookup.
   */
  public Varchar2 usr() {
    return Packages.rtl().usr();
  }

  /**
   * Returns the service's Number directly; nothing here depends on its value.
   */
  public Number fill_userid() {
    return ServiceHolder.INSTANCE.fill_userid();
  }

  /**
   * Both subjects are forwarded unchanged, in the same order.
   */
  public void tempdeleterights(Varchar2 SelfSubject, Varchar2 OwnerSubject) {
    ServiceHolder.INSTANCE.tempdeleterights(SelfSubject, OwnerSubject);
  }

  /**
   * All five arguments reach the service as given; no overload supplies defaults for setobjrights.
   */
  public void setobjrights(Varchar2 objId, Varchar2 usrName, Varchar2 sign, Varchar2 accessGrp, Varchar2 classId) {
    ServiceHolder.INSTANCE.setobjrights(objId, usrName, sign, accessGrp, classId);
  }
}
