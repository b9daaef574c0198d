/*
 * Decides access questions for the runtime. It checks whether a user may use a class, method,
 * transition, object, reference or criteria view, and whether one subject may act for another. It
 * also decides whether a method call should be audit-logged. Most checks return "1" or "0" as
 * Varchar2 and follow the same order: answer early on missing input, then take an optional
 * administrator shortcut through hasAdminRights when chkadmin is "1", then ask SecurityDataAccess
 * or MetamodelDataAccess. checkmethodscall instead runs configured check methods through
 * MethodAdapter and reports their failures through the message package. check_log keeps the only
 * mutable state, a cached audit option in a static field.
 */
package ru.fentetec.platform.business.runtime.core;

import java.util.Iterator;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.business.runtime.type.InstanceWithStringId;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.dao.SecurityDataAccess;
import ru.fentetec.platform.core.container.dao.UserDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaView;
import ru.fentetec.platform.core.container.orm.metamodel.MethodType;
import ru.fentetec.platform.core.container.security.MetamodelSecurity;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Registered as a package implementation; every entry point is static, and many overloads only
 * fill trailing arguments with null wrappers or defaults before delegating to the widest form.
 */
@PackageImplementation
public final class security extends ru.fentetec.platform.core.runtime.type.Package {

  private static final long serialVersionUID = 1L;
  /**
   * Cached first letter of the METHODS audit setting, read lazily by check_log; being static, it
   * is shared by every caller of this class, not kept per session.
   */
  private static Varchar2 aud_log_opt = new Varchar2();

  /**
   * Returns "1" when classid is null, so an absent class never blocks access. With chkadmin "1",
   * an unknown user is refused before the rights table is consulted.
   */
  public static Varchar2 cls_accessible(Varchar2 classid, Varchar2 username, Varchar2 chkadmin) {
    if(classid.isNull_booleanValue()) return new Varchar2("1");

    // The administrator shortcut is only tried for chkadmin "1"; any other value goes straight to
    // the stored class rights.
    if(chkadmin.eq("1").booleanValue()) {
      Boolean hasAdminRights = hasAdminRights(username);
      // A null from hasAdminRights means the user could not be resolved, so access is denied
      // outright instead of falling through to checkClassAccessible.
      if(hasAdminRights == null) return new Varchar2("0");

      // The instance owner and administrators pass without a rights lookup; a non-admin known user
      // falls through to the class rights check below.
      if(username.eq(Packages.inst_info().owner()).booleanValue() || hasAdminRights) {
        return new Varchar2("1");
      }
    }

    if(SecurityDataAccess.getInstance().checkClassAccessible(classid.getValue(), username.getValue())) {
      return new Varchar2("1");
    }
    return new Varchar2("0");
  }
  /**
   * The two-argument form always applies the administrator shortcut.
   */
  public static Varchar2 cls_accessible(Varchar2 classid,Varchar2 username) { return security.cls_accessible(classid,username,new Varchar2("1")); }

  /**
   * Decides whether a method may be invoked, mainly for a revisor session. Text types then select
   * the outcome, with validator flipping the answer for types "1" and "2".
   */
  public static Varchar2 invocation_accessible(Varchar2 methodid,ru.fentetec.platform.core.runtime.type.Boolean validator,ru.fentetec.platform.core.runtime.type.Boolean readonly) {
    // For a session that is not a revisor, only a readonly flag set to true leads on to the method
    // checks; null or false returns "1" at once.
    if(!Packages.secadmin().isrevisor().booleanValue()) {
      if(readonly.isNull_booleanValue() || !readonly.booleanValue()) {
        return new Varchar2("1");
      }
    }
    MetaMethod method = MetamodelDataAccess.getInstance().getMethodById(methodid.getValue());
    MethodType methodType = method.getMethodType();
    // Print and report methods are always allowed, whatever their text type.
    if(   (methodType == MethodType.PRINT)
       || (methodType == MethodType.REPORT)
      ) {
      return new Varchar2("1");
    }

    // Mapping of text type to result: "0" gives "1"; "1" gives "1" only for a validator; "2" gives
    // "1" only for a non-validator; "3" gives "0"; any other value gives "1". For example, text
    // type "2" with validator true returns "0".
    String textType = method.getTextType();
    if(textType.equals("0")) {
      return new Varchar2("1");
    } else if(textType.equals("1")) {
      if(validator.booleanValue()) {
        return new Varchar2("1");
      }
      return new Varchar2("0");
    } else if(textType.equals("2")) {
      if(validator.booleanValue()) {
        return new Varchar2("0");
      }
      return new Varchar2("1");
    } else if(textType.equalsIgnoreCase("3")) {
      return new Varchar2("0");
    }
    return new Varchar2("1");
  }
  public static Varchar2 invocation_accessible(Varchar2 methodid, ru.fentetec.platform.core.runtime.type.Boolean validator) {
    // readonly defaults to FALSE, so a non-revisor session gets "1" without the method being
    // loaded.
    return security.invocation_accessible(methodid, validator, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
  }

  /**
   * Returns "0" only when the named belong group is locked; a null group counts as not locked.
   */
  public static Varchar2 check_belonggroup(Varchar2 belonggroup) {
    if(belonggroup.isNull_booleanValue()) {
      return new Varchar2("1");
    }
    // The group name is upper-cased before lookup, so "sales" and "SALES" hit the same lock entry.
    if(SecurityDataAccess.getInstance().checkBelongGroupLocked(belonggroup.upper().getValue())) {
      return new Varchar2("0");
    }
    return new Varchar2("1");
  }

  /**
   * Runs every check method the subject may use for the given method, and reports each non-null
   * result through app_error. objid, objclass, methodclassid and methodshortname are optional and
   * resolved on demand.
   */
  public static void checkmethodscall(
      Varchar2 subjid,
      Varchar2 methodid,
      Varchar2 objid,
      Varchar2 objclass,
      Varchar2 callmode,
      Varchar2 methodclassid,
      Varchar2 methodshortname
      )
  {
    MetaMethod meth;

    String objectId = objid.getValue();

    String objectClassId = objclass.getValue();

    // Wrapped in new variables because assign below fills them in when the caller passed nulls.
    Varchar2 methodClassId = new Varchar2(methodclassid);

    Varchar2 methodShortName = new Varchar2(methodshortname);

    // The check method ids come from the security tables for this subject and method; an empty
    // result means no checks run and the call returns silently.
    Iterator<String> checkMethodIds =
        SecurityDataAccess
        .getInstance()
        .getAccessibleCheckMethodIds(subjid.getValue(), methodid.getValue())
        .iterator();
    while (checkMethodIds.hasNext()) {
      MetaMethod checkMethod =
          MetamodelDataAccess
          .getInstance()
          .getMethodById(checkMethodIds.next());
      // follow the extension chain down to the final method
      while(checkMethod.getExtensionMethodId() != null) {
        // Each step replaces the method with its extension, so the loop ends on the method whose
        // extension id is null, and that method is the one executed.
        checkMethod =
            MetamodelDataAccess
            .getInstance()
            .getMethodById(checkMethod.getExtensionMethodId());

      }
      // A zero from IsCheckMethodValid is reported as BAD_METHOD_TYPE using the owner class id and
      // short name, for example "CLS.CHECK".
      if(Packages.secadmin().IsCheckMethodValid(checkMethod) == 0) {
        Packages.message().error ("ADMIN", "BAD_METHOD_TYPE",
            checkMethod.getOwnerClass().getId() + "." + checkMethod.getShortName()
            );
      }
      // Resolved only while still null, so the object class found for the first check method is
      // reused by every later check method in the loop.
      if(objectClassId == null) {
        if(objectId == null) {
          // Without an object id, the check method's own owner class stands in as the object
          // class.
          objectClassId = checkMethod.getOwnerClass().getId();
        } else {
          // With an object id, rtl.get_class resolves the object's class, passing the check
          // method's owner class as the second argument.
          objectClassId = rtl.get_class(
              new Varchar2(objectId),
              new Varchar2(checkMethod.getOwnerClass().getId())
              ).getValue();
        }

      }
      // Filled at most once: after assign, the wrapper is no longer null-valued, so later
      // iterations skip the lookup of the called method.
      if(methodClassId.isNull_booleanValue()) {
        meth =
            MetamodelDataAccess
            .getInstance()
            .getMethodById(methodid.getValue());
        methodClassId.assign(meth.getOwnerClass().getId());
        methodShortName.assign(meth.getShortName());
      }
      MethodAdapter adapter = new MethodAdapter(methodid.getValue());
      String result;
      try {
        // Arguments are set by position: 2 carries the call mode, 3 the called method's class id
        // and 4 its short name, each tagged "_EXECUTE". Arguments 0 and 1 come from init with the
        // object id and class.
        adapter.setExternalControl(true);
        adapter.init(checkMethod, objectId, objectClassId, false, false);
        adapter.setArgByPosition(2, callmode, "_EXECUTE");
        adapter.setArgByPosition(3, methodClassId, "_EXECUTE");
        adapter.setArgByPosition(4, methodShortName, "_EXECUTE");
        // The check method's result string is its verdict: null means the call passes, any other
        // text is the error message.
        adapter.checkAndExecute(null);
        result = adapter.getResult();
      } catch(Exception e) {
        // An exception becomes the result text (its message, or toString when the message is
        // null), so a failing check is reported like a refusing one.
        result = e.getMessage() != null ? e.getMessage() : e.toString();
      }
      // Each refusing check is reported separately through app_error, named by the check method's
      // owner class and short name.
      if(result != null) {
        Packages.message().app_error (checkMethod.getOwnerClass().getId() + "." + checkMethod.getShortName(), result);
      }
    }
  }
  public static void checkmethodscall(
      Varchar2 subjid,
      Varchar2 methodid,
      Varchar2 objid,
      Varchar2 objclass,
      Varchar2 callmode,
      Varchar2 methodclassid
      ) {

    // Missing trailing arguments become null-valued Varchar2 wrappers, which the main form then
    // resolves from the metamodel.
    security.checkmethodscall(subjid, methodid, objid, objclass, callmode, methodclassid, Null.toVarchar2());

  }
  public static void checkmethodscall(
      Varchar2 subjid,
      Varchar2 methodid,
      Varchar2 objid,
      Varchar2 objclass,
      Varchar2 callmode
      ) {

    security.checkmethodscall(subjid, methodid, objid, objclass, callmode, Null.toVarchar2(), Null.toVarchar2());

  }
  public static void checkmethodscall(
      Varchar2 subjid,
      Varchar2 methodid,
      Varchar2 objid,
      Varchar2 objclass
      ) {

    security.checkmethodscall(subjid, methodid, objid, objclass, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());

  }
  public static void checkmethodscall(
      Varchar2 subjid,
      Varchar2 methodid,
      Varchar2 objid
      ) {

    security.checkmethodscall(subjid, methodid, objid, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());

  }

  /**
   * Returns TRUE when the call of method_id should be audit-logged. A leading "+" strips that
   * character and clears the cached option, so the audit setting is read again.
   */
  public static ru.fentetec.platform.core.runtime.type.Boolean check_log(Varchar2 method_id) {
    Varchar2 s = new Varchar2("");
    s.assign(method_id);

    // For input "+M1", substr(2) leaves "M1" and the cached option is reset before use.
    if(s.like("+%").booleanValue()){
      s = s.substr(2);
      aud_log_opt = new Varchar2();
    }

    String profile = Packages.rtl().getUser().getProfile();
    stdio stdioPkg = SessionContext.get().getPackage(stdio.class);
    Varchar2 operParamAudSettings = stdioPkg.get_resource(new Varchar2(profile), new Varchar2("AUD.PARAM_OPER"));
    // The profile resource AUD.PARAM_OPER set to "YES" forces logging before the cached option is
    // even consulted.
    if(operParamAudSettings != null && "YES".equals(operParamAudSettings.getValue())) {
      return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
    }

    if(aud_log_opt.isNull_booleanValue()) {
      // Only the first letter of the upper-cased METHODS setting is kept, defaulting to "O" when
      // the setting is null; for example "optional" becomes "O".
      aud_log_opt = standard.nvl(standard.substr(standard.upper(Packages.secadmin().aud_setting(new Varchar2("METHODS"))), new Number(1), new Number(1)), new Varchar2("O"));
    }

    // "N" turns method logging off completely; any letter other than "N" or "O" logs every call.
    if(aud_log_opt.eq("N").booleanValue()) return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;

    if(aud_log_opt.eq("O").booleanValue()) {
      // A one-character argument is itself the flag: "Y" logs. Otherwise the method's PARAMS
      // property decides. In both cases FORCE_METH_LOG equal to "1", in the owner's _USER context,
      // forces logging.
      if(s.length().eq(1).booleanValue()) return ( s.eq("Y").or(standard.nvl(Context.sys_context(Packages.inst_info().owner().concat("_USER"), new Varchar2("FORCE_METH_LOG")), "0").eq("1")) );
      return ( standard.nvl(Packages.method().get_property(s, new Varchar2("PARAMS")), "N").eq("Y").or(standard.nvl(Context.sys_context(Packages.inst_info().owner().concat("_USER"), new Varchar2("FORCE_METH_LOG")), "0").eq("1")) );
    }

    return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
  }

  /**
   * Looks up the method by short name within classid and returns TRUE only when mtd_accessible
   * yields "1"; an unknown method gives FALSE.
   */
  @PackageImplFunction(name = "is_method_accessible", resbase = "boolean")
  public static ru.fentetec.platform.core.runtime.type.Boolean is_method_accessible(
          @PackageImplFunctionParam(name = "classid", base = "varchar2", dir = "in") final Varchar2 classid,
          @PackageImplFunctionParam(name = "methodshort", base = "varchar2", dir = "in") final Varchar2 methodshort,
          @PackageImplFunctionParam(name = "username", base = "varchar2", dir = "in") final Varchar2 username,
          @PackageImplFunctionParam(name = "objectid", base = "varchar2", dir = "in", def = "null")
                  Varchar2 objectid,
          @PackageImplFunctionParam(name = "classidowner", base = "varchar2", dir = "in", def = "null")
                  Varchar2 classidowner,
          @PackageImplFunctionParam(name = "chkadmin", base = "varchar2", dir = "in", def = "1")
                  Varchar2 chkadmin) {
    // Java callers of the other overloads may pass null for optional arguments, so each one gets
    // the same default the annotation declares.
    if (objectid == null) {
      objectid = Null.toVarchar2();
    }
    if (classidowner == null) {
      classidowner = Null.toVarchar2();
    }
    if (chkadmin == null) {
      chkadmin = new Varchar2("1");
    }

    MetaMethod metaMethod = MetamodelDataAccess.getInstance().getMethodByShortName(methodshort.getValue(), classid.getValue());
    if (metaMethod == null) {
      return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    Varchar2 methodId = new Varchar2(metaMethod.getId());
    Varchar2 methodGrp = new Varchar2(metaMethod.getAccessGroup());
    Varchar2 methodBGrp = new Varchar2(metaMethod.getBelongGroup());
    // Passes 2 or 0 instead of -1, so mtd_accessible can use this flag and does not need to load
    // the method a second time.
    Number methodAccess = new Number(metaMethod.isNullSafeAbsolutelyAccessible() ? 2 : 0);

    // classidowner, when present, replaces classid as the class against which method rights are
    // checked.
    return mtd_accessible(standard.nvl(classidowner, classid), methodId, username, objectid, methodGrp, methodAccess, methodBGrp, chkadmin).eq("1");
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean is_method_accessible(Varchar2 classid, Varchar2 methodshort, Varchar2 username, Varchar2 objectid, Varchar2 classidowner) {
    return security.is_method_accessible(classid, methodshort, username, objectid, classidowner, new Varchar2("1"));
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean is_method_accessible(Varchar2 classid, Varchar2 methodshort, Varchar2 username, Varchar2 objectid) {
    return security.is_method_accessible(classid, methodshort, username, objectid, null, new Varchar2("1"));
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean is_method_accessible(Varchar2 classid, Varchar2 methodshort, Varchar2 username
  ) {
    return security.is_method_accessible(classid, methodshort, username, Null.toVarchar2(), Null.toVarchar2(), new Varchar2("1"));
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean is_method_accessible(Varchar2 classid, Varchar2 methodshort, Varchar2 username, Instance objectid, Varchar2 classidowner,
          Varchar2 chkadmin) {
	  // A null instance becomes a null-valued id, so the call behaves as if no object was given.
	  Varchar2 tmpObjectId =  objectid != null ? objectid.getId().toVarchar2() : Null.toVarchar2();
    return security.is_method_accessible(classid, methodshort, username, tmpObjectId, classidowner, chkadmin);
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean is_method_accessible(Varchar2 classid, Varchar2 methodshort, Varchar2 username, Instance objectid, Varchar2 classidowner) {
	   Varchar2 tmpObjectId =  objectid != null ? objectid.getId().toVarchar2() : Null.toVarchar2();
	  return security.is_method_accessible(classid, methodshort, username,tmpObjectId, classidowner, new Varchar2("1"));
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean is_method_accessible(Varchar2 classid, Varchar2 methodshort, Varchar2 username, Instance objectid) {
	  Varchar2 tmpObjectId =  objectid != null ? objectid.getId().toVarchar2() : Null.toVarchar2();
    return security.is_method_accessible(classid, methodshort, username, tmpObjectId, null, new Varchar2("1"));
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean is_method_accessible(Varchar2 classid, Varchar2 methodshort,
                                             Varchar2 username, InstanceWithStringId objectid,
                                             Varchar2 classidowner, Varchar2 chkadmin) {
    return security.is_method_accessible(classid, methodshort, username,
            objectid != null ? objectid.getId() : Null.toVarchar2(),
            classidowner, chkadmin);
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean is_method_accessible(Varchar2 classid, Varchar2 methodshort,
                                             Varchar2 username, InstanceWithStringId objectid,
                                             Varchar2 classidowner) {
    return security.is_method_accessible(classid, methodshort, username,
            objectid != null ? objectid.getId() : Null.toVarchar2(),
            classidowner, new Varchar2("1"));
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean is_method_accessible(Varchar2 classid, Varchar2 methodshort,
                                             Varchar2 username, InstanceWithStringId objectid) {
    return security.is_method_accessible(classid, methodshort, username,
            objectid != null ? objectid.getId() : Null.toVarchar2(),
            null, new Varchar2("1"));
  }

  /**
   * Numeric object ids are converted to text; a null Number becomes a null-valued id.
   */
  public static ru.fentetec.platform.core.runtime.type.Boolean is_method_accessible(Varchar2 classid, Varchar2 methodshort,
                                             Varchar2 username, Number objectid,
                                             Varchar2 classidowner, Varchar2 chkadmin) {
    return security.is_method_accessible(classid, methodshort, username,
            objectid != null ? objectid.toVarchar2() : Null.toVarchar2(),
            classidowner, chkadmin);
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean is_method_accessible(Varchar2 classid, Varchar2 methodshort,
                                             Varchar2 username, Number objectid, Varchar2 classidowner) {
    return security.is_method_accessible(classid, methodshort, username,
            objectid != null ? objectid.toVarchar2() : Null.toVarchar2(), classidowner, new Varchar2("1"));
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean is_method_accessible(Varchar2 classid, Varchar2 methodshort,
                                             Varchar2 username, Number objectid) {
    return security.is_method_accessible(classid, methodshort, username,
            objectid != null ? objectid.toVarchar2() : Null.toVarchar2(), null, new Varchar2("1"));
  }

  /**
   * Returns "1" or "0" for calling methodid as username. The order is: locked belong group,
   * session blocks, administrator shortcut, absolute access, method rights, and finally object
   * access for an access group.
   */
  public static Varchar2 mtd_accessible(Varchar2 classid, Varchar2 methodid, Varchar2 username, Varchar2 objectid, Varchar2 accessgroup, Number methaccess, Varchar2 belonggroup,
      Varchar2 chkadmin)
  {
    if(objectid == null) objectid = Null.toVarchar2();

    if(accessgroup == null) accessgroup = Null.toVarchar2();

    // -1 marks the accessibility flag as unknown, so it is read from the metamodel below.
    if(methaccess == null) methaccess = new Number(-1);

    if(belonggroup == null) belonggroup = Null.toVarchar2();

    if(chkadmin == null) chkadmin = new Varchar2("1");

    // A locked belong group denies the call before any administrator shortcut, so even the owner
    // is refused.
    if((!belonggroup.isNull_booleanValue()) && check_belonggroup(belonggroup).eq("0").booleanValue()) return new Varchar2("0");

    // An options context item keyed by this method id, or any CLIENT_IDENTIFIER in the user
    // environment, denies the call. This also runs ahead of the administrator check.
    if(SessionContext.get().getOptionsContextItem(methodid.getValue()) != null || SessionContext.get().getUserEnvContextItem("CLIENT_IDENTIFIER") != null)
      return new Varchar2("0");

    if(chkadmin.eq("1").booleanValue()) {

      Boolean hasAdminRights = hasAdminRights(username);
      if(hasAdminRights == null) return new Varchar2("0");

      if(username.eq(Packages.inst_info().owner()).booleanValue() || hasAdminRights) {
        return new Varchar2("1");
      }
    }

    boolean accessible;
    // For methaccess -1 the metamodel flag is read, and an unknown method id gives "0". Otherwise
    // only the value 2 means absolutely accessible, and 0 or any other number falls through to the
    // rights check.
    if (methaccess.eq(-1).booleanValue()) {
    	MetaMethod metaMethod = MetamodelDataAccess.getInstance().getMethodById(methodid.getValue());
    	if(metaMethod == null) return new Varchar2("0");
    	accessible = metaMethod.isNullSafeAbsolutelyAccessible();
    } else {
        accessible = methaccess.eq(2).booleanValue();
    }
    if (accessible) {
      return new Varchar2("1");
    }

    // Method rights are checked against the class passed in, which is classidowner when called
    // from is_method_accessible.
    if(!SecurityDataAccess.getInstance().checkMethodAccessible(methodid.getValue(), classid.getValue(), username.getValue())) {
      return new Varchar2("0");
    }

    // Object-level checks run only for methods with an access group. Without one, passing the
    // method rights check is enough.
    if(!accessgroup.isNull_booleanValue()) {
      String accessGrp = accessgroup.upper().getValue();

      String objId = objectid.getValue();

      // The object's actual class is resolved from objid, with classid as fallback argument and
      // "MTD_ACCESSIBLE" as the caller tag.
      String clsId = rtl.get_class(
          new Varchar2(objId),
          classid,
          new Varchar2("MTD_ACCESSIBLE")
          ).getValue();

      // The upper-cased access group name, the object id and its resolved class together decide
      // whether the user may touch this object.
      if(!SecurityDataAccess.getInstance().checkObjAccessible(
          username.getValue(),
          objId,
          clsId,
          accessGrp)) {

        return new Varchar2("0");
      }
    }
    return new Varchar2("1");
  }
  public static Varchar2 mtd_accessible(Varchar2 classid,Varchar2 methodid,Varchar2 username,Varchar2 objectid,Varchar2 accessgroup,Number methaccess,Varchar2 belonggroup) {
    // A null chkadmin in the main form defaults to "1", so every shorter overload applies the
    // administrator shortcut.
    return security.mtd_accessible(classid,methodid,username,objectid,accessgroup,methaccess,belonggroup,null);
  }
  public static Varchar2 mtd_accessible(Varchar2 classid,Varchar2 methodid,Varchar2 username,Varchar2 objectid,Varchar2 accessgroup,Number methaccess) {
    return security.mtd_accessible(classid,methodid,username,objectid,accessgroup,methaccess,null,null);
  }
  public static Varchar2 mtd_accessible(Varchar2 classid,Varchar2 methodid,Varchar2 username,Varchar2 objectid,Varchar2 accessgroup) {
    return security.mtd_accessible(classid,methodid,username,objectid,accessgroup,null,null,null);
  }
  public static Varchar2 mtd_accessible(Varchar2 classid,Varchar2 methodid,Varchar2 username,Varchar2 objectid) {
    return security.mtd_accessible(classid,methodid,username,objectid,null,null,null,null);
  }
  public static Varchar2 mtd_accessible(Varchar2 classid,Varchar2 methodid,Varchar2 username) {
    return security.mtd_accessible(classid,methodid,username,null,null,null,null,null);
  }

  /**
   * Checks a state transition of a class for the user, with an optional owner and admin-group
   * shortcut.
   */
  public static Varchar2 trn_accessible(Varchar2 classid, Varchar2 transitionid, Varchar2 username, Varchar2 chkadmin) {
    if(chkadmin == null) chkadmin = new Varchar2("1");

    if(chkadmin.eq("1").booleanValue()) {
      // This uses isadmingrp directly instead of hasAdminRights, so an unknown user is not refused
      // here and still reaches the transition rights lookup.
      if(  username.eq(Packages.inst_info().owner())
               .or(Packages.secadmin().isadmingrp(username))
               .booleanValue()
        ) {
        return new Varchar2("1");
      }
    }

    if(SecurityDataAccess.getInstance().checkTransitionAccessible(
        transitionid.getValue(),
        classid.getValue(),
        username.getValue()
        )) {
      return new Varchar2("1");
    }
    return new Varchar2("0");
  }
  public static Varchar2 trn_accessible(Varchar2 classid,Varchar2 transitionid,Varchar2 username) {
    return security.trn_accessible(classid,transitionid,username,null);
  }

  /**
   * Returns "1" when subjid may act with the rights of equalid: the two are the same, or an
   * administrator shortcut applies, or rights propagate from equalid to subjid.
   */
  @PackageImplFunction(name = "check_equal", resbase = "char")
  public static ru.fentetec.platform.core.runtime.type.Varchar2 check_equal(
          @PackageImplFunctionParam(name = "subjid", base = "varchar2", dir = "in") ru.fentetec.platform.core.runtime.type.Varchar2 subjid,
          @PackageImplFunctionParam(name = "equalid", base = "varchar2", dir = "in") ru.fentetec.platform.core.runtime.type.Varchar2 equalid,
          @PackageImplFunctionParam(name = "chkadmin", base = "varchar2", dir = "in", def = "1") ru.fentetec.platform.core.runtime.type.Varchar2 chkadmin) {
    if(chkadmin==null){chkadmin=new ru.fentetec.platform.core.runtime.type.Varchar2("1");}
    // The same subject is always equal to itself, even when chkadmin is "0".
    if(subjid.eq(equalid).booleanValue()){return new ru.fentetec.platform.core.runtime.type.Varchar2("1");}

    if(chkadmin.eq("1").booleanValue()){

      // The administrator check applies to subjid, the subject asking for the rights.
      Boolean hasAdminRights = hasAdminRights(subjid);
      if(hasAdminRights == null) return new Varchar2("0");

      if(subjid.eq(Packages.inst_info().owner()).booleanValue() || hasAdminRights){
        return new ru.fentetec.platform.core.runtime.type.Varchar2("1");
      }
    }

    if(SecurityDataAccess.getInstance().checkRightsPropagation(equalid.getValue(), subjid.getValue())){
      return new ru.fentetec.platform.core.runtime.type.Varchar2("1");
    }
    return new ru.fentetec.platform.core.runtime.type.Varchar2("0");

  }
  public static ru.fentetec.platform.core.runtime.type.Varchar2 check_equal(ru.fentetec.platform.core.runtime.type.Varchar2 subjid,ru.fentetec.platform.core.runtime.type.Varchar2 equalid) {
    return security.check_equal(subjid, equalid, null);
  }

  /**
   * Returns "1" when the user may access the object, optionally within a given class, with the
   * usual administrator shortcut.
   */
  @PackageImplFunction(name = "obj_accessible", resbase = "char")
  public static ru.fentetec.platform.core.runtime.type.Varchar2 obj_accessible(
          @PackageImplFunctionParam(name = "objid", base = "varchar2", dir = "in") ru.fentetec.platform.core.runtime.type.Varchar2 objid,
          @PackageImplFunctionParam(name = "username", base = "varchar2", dir = "in") ru.fentetec.platform.core.runtime.type.Varchar2 username,
          @PackageImplFunctionParam(name = "classid", base = "varchar2", dir = "in", def = "null") ru.fentetec.platform.core.runtime.type.Varchar2 classid,
          @PackageImplFunctionParam(name = "chkadmin", base = "varchar2", dir = "in", def = "1") ru.fentetec.platform.core.runtime.type.Varchar2 chkadmin) {
    if(classid == null) classid = Null.toVarchar2();
    if(chkadmin == null) chkadmin = new ru.fentetec.platform.core.runtime.type.Varchar2("1");
    if(chkadmin.eq("1").booleanValue()){
      Boolean hasAdminRights = hasAdminRights(username);
      if(hasAdminRights == null) return new ru.fentetec.platform.core.runtime.type.Varchar2("0");

      if(username.eq(Packages.inst_info().owner()).booleanValue() || hasAdminRights){
        return new ru.fentetec.platform.core.runtime.type.Varchar2("1");
      }
    }

    boolean b;
    // A null-valued classid is passed on as a Java null, so the data access resolves the object
    // without a class filter.
    if(classid.isNull_booleanValue()){
      b = SecurityDataAccess.getInstance().checkObjAccessible(username.getValue(), objid.getValue(),null,null);
    }else{
      b = SecurityDataAccess.getInstance().checkObjAccessible(username.getValue(), objid.getValue(), classid.getValue(), null);
    }
    return new ru.fentetec.platform.core.runtime.type.Varchar2(b ? "1" : "0");
  }
  public static ru.fentetec.platform.core.runtime.type.Varchar2 obj_accessible(ru.fentetec.platform.core.runtime.type.Varchar2 objid,ru.fentetec.platform.core.runtime.type.Varchar2 username,ru.fentetec.platform.core.runtime.type.Varchar2 classid) {
    return security.obj_accessible(objid,username,classid,null);
  }
  public static ru.fentetec.platform.core.runtime.type.Varchar2 obj_accessible(ru.fentetec.platform.core.runtime.type.Varchar2 objid,ru.fentetec.platform.core.runtime.type.Varchar2 username) {
    return security.obj_accessible(objid,username,null,null);
  }

  /**
   * chkadmin and classid are used without null defaults, so callers pass non-null wrappers, as
   * both shorter overloads do.
   */
  public static Varchar2 ref_accessible(Varchar2 objid, Varchar2 username, Varchar2 refclass, Varchar2 classid, Varchar2 chkadmin) {
  if(chkadmin.eq("1").booleanValue()){
    Boolean hasAdminRights = hasAdminRights(username);
    if(hasAdminRights == null) return new Varchar2("0");

    if(username.eq(Packages.inst_info().owner()).booleanValue() || hasAdminRights){
      return new Varchar2("1");
    }
  }

  boolean b;
  // As in obj_accessible, a null-valued classid is sent as a Java null, and refclass names the
  // referenced class being checked.
  if(classid.isNull_booleanValue()){
    b = SecurityDataAccess.getInstance().checkRefAccessible(username.getValue(), objid.getValue(), refclass.getValue(), null);
  }else{
    b = SecurityDataAccess.getInstance().checkRefAccessible(username.getValue(), objid.getValue(), refclass.getValue(), classid.getValue());
  }
  return new Varchar2(b ? "1" : "0");
  }
  public static Varchar2 ref_accessible(Varchar2 objid, Varchar2 username, Varchar2 refclass, Varchar2 classid) {
  return security.ref_accessible(objid,username,refclass,classid,new Varchar2("1"));
  }
  public static Varchar2 ref_accessible(Varchar2 objid, Varchar2 username, Varchar2 refclass) {
  return security.ref_accessible(objid,username,refclass,Null.toVarchar2(),new Varchar2("1"));
  }

  /**
   * Checks access to a criteria view of a class. Null arguments are replaced by new Varchar2
   * objects so the getValue calls below have a wrapper to read from.
   */
  public static Varchar2 crt_accessible(Varchar2 classId, Varchar2 criteriaId, Varchar2 userName, Varchar2 chkAdmin) {
    if (chkAdmin == null) {
      // Unlike the other checks, a null chkAdmin is not defaulted to "1", so the administrator
      // shortcut runs only when "1" is passed explicitly.
      chkAdmin = new Varchar2();
    }
    if (userName == null) {
      userName = new Varchar2();
    }
    if (criteriaId == null) {
      criteriaId = new Varchar2();
    }
    if (classId == null) {
      classId = new Varchar2();
    }
    if("1".equals(chkAdmin.getValue())){
      Boolean hasAdminRights = hasAdminRights(userName);
      // An unresolved user is refused here, as in the other checks, before the class and view are
      // looked up.
      if(hasAdminRights == null) return new Varchar2("0");

      if(Packages.inst_info().owner().eq(userName).booleanValue() || hasAdminRights(userName)){
        return new Varchar2("1");
      }
    }
    // Without a class or view id there is nothing to check, so access is denied.
    if (classId.getValue() == null || criteriaId.getValue() == null) {
      return new Varchar2("0");
    }
    MetaClass metaClass = MetamodelDataAccess.getInstance().getClassById(classId.getValue());
    MetaView metaView = MetamodelDataAccess.getInstance().getViewById(criteriaId.getValue());
    // An id that matches no class or view in the metamodel is refused, rather than treated as
    // unrestricted.
    if(metaClass == null || metaView == null) return new Varchar2("0");

    if (!MetamodelSecurity.getInstance().checkViewAccessible(metaView, metaClass, userName.getValue())) {
      return new Varchar2("0");
    }
    return new Varchar2("1");
  }

  public static Varchar2 crt_accessible(Varchar2 classId, Varchar2 criteriaId, Varchar2 userName) {
    return security.crt_accessible(classId, criteriaId, userName, new Varchar2("1"));
  }

  /**
   * Nothing to prepare at package start; aud_log_opt is filled lazily by check_log.
   */
  @Override
  public void initialize() {
  }

  // null means the user is unknown or not given
  private static Boolean hasAdminRights(Varchar2 userName) {
    // A missing name or a null-valued name returns null, which every caller turns into a denial.
    if(userName == null || userName.isNull_booleanValue()) return null;

    // For the current session user, the session's user object answers directly, and the group and
    // revisor checks below are skipped.
    if(userName.eq(Packages.rtl().usr()).booleanValue()) {
      return Packages.rtl().getUser().isAdministrator();
    }

    // Membership in an administrator group is enough on its own.
    if(Packages.secadmin().isadmingrp(userName).booleanValue()) return true;

    // A user record is loaded only for other users who are not in an admin group. An unknown name
    // falls through to null.
    User user = UserDataAccess.getInstance().getUser(userName.getValue());
    if(user != null) {
      // A revisor counts as an administrator only with an empty list of domains. For example, a
      // revisor limited to one domain gets false and must pass the ordinary rights checks.
      if(user.isRevisor()) {
        return UserDataAccess.getInstance().getUserDomains(user).isEmpty();
      } else {
        return false;
      }
    }

    return null;
  }

}
