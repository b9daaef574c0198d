/*
 * Loads one resource bundle when the class is initialised and copies a fixed set of its entries
 * into public string constants, so other code reads message text as plain field accesses instead
 * of doing bundle lookups itself. The bundle field is read only while those constants are being
 * assigned, and the JVM assigns them in declaration order the first time any member of the class
 * is touched. After that the strings never change for the life of the class, even if the default
 * locale or the bundle files change later.
 */
package ru.fentetec.platform.securityadmin;

import java.util.ResourceBundle;

/**
 * Holder of the security-admin message texts, each read once from the
 * "ru.fentetec.platform.securityadmin.messages" bundle when the class is first initialised. Every
 * constant is resolved eagerly, so a key missing from the bundle makes ResourceBundle.getString
 * throw MissingResourceException during static initialisation; the class then fails with
 * ExceptionInInitializerError and any later use of it gets NoClassDefFoundError, not just the one
 * message.
 */
public class Messages
{
    /**
     * The getBundle overload that takes no locale resolves against Locale.getDefault() as it
     * stands when this class is initialised, and it tries the more specific locale candidates
     * before the base name. If no bundle of this base name is found at all, it throws
     * MissingResourceException before any constant is set. This declaration must stay above every
     * constant because static initialisers run top to bottom. A constant placed above it would see
     * resourceBundle as null and fail with NullPointerException.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle( "ru.fentetec.platform.securityadmin.messages" );
    /**
     * Each constant's name matches its bundle key exactly, so adding a message means adding a
     * field here and a key in the bundle with the same spelling. getString also searches parent
     * bundles, so a key present only in the base bundle still resolves when a locale-specific
     * bundle is chosen. If the bundle is a ListResourceBundle whose value for the key is not a
     * String, getString throws ClassCastException instead.
     */
    public static final String Secadmin_AddGroupToGroup = resourceBundle.getString("Secadmin_AddGroupToGroup");
    /**
     * These fields are assigned by a method call, so they are not compile-time constants. javac
     * does not inline them into other classes, and callers read whatever value was loaded at run
     * time. For the same reason they cannot be used as switch case labels or as annotation values.
     */
    public static final String Secadmin_AddUserToGroup  = resourceBundle.getString("Secadmin_AddUserToGroup");
    public static final String Secadmin_BadQualifier    = resourceBundle.getString("Secadmin_BadQualifier");
    public static final String Secadmin_CannotChangePrivs    = resourceBundle.getString("Secadmin_CannotChangePrivs");
    public static final String Secadmin_ChangeGroup     = resourceBundle.getString("Secadmin_ChangeGroup");
    public static final String Secadmin_ChangeTypeError = resourceBundle.getString("Secadmin_ChangeTypeError");
    public static final String Secadmin_ChangeTypeError2= resourceBundle.getString("Secadmin_ChangeTypeError2");
    public static final String Secadmin_ChangeUserShort = resourceBundle.getString("Secadmin_ChangeUserShort");
    public static final String Secadmin_ChangingDeleted = resourceBundle.getString("Secadmin_ChangingDeleted");
    public static final String Secadmin_ClassNotFound = resourceBundle.getString("Secadmin_ClassNotFound");
    public static final String Secadmin_ClassTableNotFound = resourceBundle.getString("Secadmin_ClassTableNotFound");
    public static final String Secadmin_ClassWasAdded = resourceBundle.getString("Secadmin_ClassWasAdded");
    public static final String Secadmin_ClassWasChanged = resourceBundle.getString("Secadmin_ClassWasChanged");
    public static final String Secadmin_ClassWasDeleted = resourceBundle.getString("Secadmin_ClassWasDeleted");
    public static final String Secadmin_CreateGroup = resourceBundle.getString("Secadmin_CreateGroup");
    public static final String Secadmin_CreateUser = resourceBundle.getString("Secadmin_CreateUser");
    /**
     * Example: with a default locale of ru_RU, this lookup checks a messages_ru_RU bundle first,
     * then messages_ru, and then the base messages bundle. It returns the first value found along
     * that chain.
     */
    public static final String Secadmin_CriteriaNotFound = resourceBundle.getString("Secadmin_CriteriaNotFound");
    public static final String Secadmin_CriteriaPrintWasChanged = resourceBundle.getString("Secadmin_CriteriaPrintWasChanged");
    public static final String Secadmin_CriteriaWasAdded = resourceBundle.getString("Secadmin_CriteriaWasAdded");
    public static final String Secadmin_CriteriaWasDeleted = resourceBundle.getString("Secadmin_CriteriaWasDeleted");
    public static final String Secadmin_DeleteGroupFromGroup = resourceBundle.getString("Secadmin_DeleteGroupFromGroup");
    public static final String Secadmin_DeleteUserFromGroup = resourceBundle.getString("Secadmin_DeleteUserFromGroup");
    public static final String Secadmin_DeleteGroup = resourceBundle.getString("Secadmin_DeleteGroup");
    public static final String Secadmin_DoNotHaveRights = resourceBundle.getString("Secadmin_DoNotHaveRights");
    public static final String Secadmin_AddObjRightsError = resourceBundle.getString("Secadmin_AddObjRightsError");
    public static final String Secadmin_DeleteObjRightsError = resourceBundle.getString("Secadmin_DeleteObjRightsError");
    public static final String Secadmin_SubjectNotFound = resourceBundle.getString("Secadmin_SubjectNotFound");
    public static final String Secadmin_GroupNotFound = resourceBundle.getString("Secadmin_GroupNotFound");
    public static final String Secadmin_HaveUser = resourceBundle.getString("Secadmin_HaveUser");
    public static final String Secadmin_HaveDomain = resourceBundle.getString("Secadmin_HaveDomain");
    public static final String Secadmin_HaveDomainUser = resourceBundle.getString("Secadmin_HaveDomainUser");
    /**
     * The keys are fetched one at a time in textual order. If several keys are missing, only the
     * first one reached is reported in the MissingResourceException, so adding that key may expose
     * the next missing one on the following start.
     */
    public static final String Secadmin_LockStatus_From = resourceBundle.getString("Secadmin_LockStatus_From");
    public static final String Secadmin_LockStatus_FromTo = resourceBundle.getString("Secadmin_LockStatus_FromTo");
    public static final String Secadmin_LockStatus_Expired = resourceBundle.getString("Secadmin_LockStatus_Expired");
    public static final String Secadmin_LockStatus_Locked = resourceBundle.getString("Secadmin_LockStatus_Locked");
    public static final String Secadmin_LockStatus_ToExpire = resourceBundle.getString("Secadmin_LockStatus_ToExpire");
    public static final String Secadmin_LockStatus_ToLock = resourceBundle.getString("Secadmin_LockStatus_ToLock");
    public static final String Secadmin_LockStatus_ToUnlock = resourceBundle.getString("Secadmin_LockStatus_ToUnlock");
    public static final String Secadmin_LogAddProp = resourceBundle.getString("Secadmin_LogAddProp");
    public static final String Secadmin_LogAddPropValue = resourceBundle.getString("Secadmin_LogAddPropValue");
    public static final String Secadmin_LogAddRole = resourceBundle.getString("Secadmin_LogAddRole");
    public static final String Secadmin_LogChangeFullname = resourceBundle.getString("Secadmin_LogChangeFullname");
    public static final String Secadmin_LogChangeDescriptionGroup = resourceBundle.getString("Secadmin_LogChangeDescriptionGroup");
    public static final String Secadmin_LogChangeDescriptionUser = resourceBundle.getString("Secadmin_LogChangeDescriptionUser");
    public static final String Secadmin_LogChangeOsUser = resourceBundle.getString("Secadmin_LogChangeOsUser");
    public static final String Secadmin_LogChangeOsDomain = resourceBundle.getString("Secadmin_LogChangeOsDomain");
    public static final String Secadmin_LogChangePropValue = resourceBundle.getString("Secadmin_LogChangePropValue");
    public static final String Secadmin_LogDelProp = resourceBundle.getString("Secadmin_LogDelProp");
    public static final String Secadmin_LogDelPropValue = resourceBundle.getString("Secadmin_LogDelPropValue");
    /**
     * Secadmin_LogDelPropValue2 is its own key, looked up separately from
     * Secadmin_LogDelPropValue. If a properties bundle defines the same key twice, the later line
     * wins when the file is loaded. Two fields therefore share text only if the bundle repeats the
     * value under both keys.
     */
    public static final String Secadmin_LogDelPropValue2 = resourceBundle.getString("Secadmin_LogDelPropValue2");
    public static final String Secadmin_ObjWasDeleted = resourceBundle.getString("Secadmin_ObjWasDeleted");
    public static final String Secadmin_ObjWasDenied = resourceBundle.getString("Secadmin_ObjWasDenied");
    public static final String Secadmin_ObjWasPermitted = resourceBundle.getString("Secadmin_ObjWasPermitted");
    public static final String Secadmin_ObjExWasDenied = resourceBundle.getString("Secadmin_ObjExWasDenied");
    public static final String Secadmin_ObjExWasPermitted = resourceBundle.getString("Secadmin_ObjExWasPermitted");
    public static final String Secadmin_LogProp2lLock = resourceBundle.getString("Secadmin_LogProp2lLock");
    public static final String Secadmin_LogPropAllObjects = resourceBundle.getString("Secadmin_LogPropAllObjects");
    public static final String Secadmin_LogPropAuthDomain = resourceBundle.getString("Secadmin_LogPropAuthDomain");
    public static final String Secadmin_LogPropBcrKey = resourceBundle.getString("Secadmin_LogPropBcrKey");
    public static final String Secadmin_LogPropContext = resourceBundle.getString("Secadmin_LogPropContext");
    public static final String Secadmin_LogPropPersonalData = resourceBundle.getString("Secadmin_LogPropPersonalData");
    public static final String Secadmin_LogPropOReport = resourceBundle.getString("Secadmin_LogPropOReport");
    public static final String Secadmin_LogPropProfile = resourceBundle.getString("Secadmin_LogPropProfile");
    public static final String Secadmin_LogPropRightsOnly = resourceBundle.getString("Secadmin_LogPropRightsOnly");
    public static final String Secadmin_LogPropSenior = resourceBundle.getString("Secadmin_LogPropSenior");
    public static final String Secadmin_LogPropSession = resourceBundle.getString("Secadmin_LogPropSession");
    public static final String Secadmin_LogPropSysprm = resourceBundle.getString("Secadmin_LogPropSysprm");
    public static final String Secadmin_LogPropSysuser = resourceBundle.getString("Secadmin_LogPropSysuser");
    public static final String Secadmin_LogPropViewPrintLock = resourceBundle.getString("Secadmin_LogPropViewPrintLock");
    public static final String Secadmin_LogRemRole = resourceBundle.getString("Secadmin_LogRemRole");
    /**
     * Only the string literal passed to getString takes part in the lookup; the field name plays
     * no part in it. A field can be renamed without touching the bundle, as long as the literal
     * still names an existing key. Editing the literal alone moves the field to a different
     * message.
     */
    public static final String Secadmin_LogRoleAdmin = resourceBundle.getString("Secadmin_LogRoleAdmin");
    public static final String Secadmin_LogRoleInitSession = resourceBundle.getString("Secadmin_LogRoleInitSession");
    public static final String Secadmin_LogRoleLock1 = resourceBundle.getString("Secadmin_LogRoleLock1");
    public static final String Secadmin_LogRoleOpenSession = resourceBundle.getString("Secadmin_LogRoleOpenSession");
    public static final String Secadmin_LogRolePdadmin = resourceBundle.getString("Secadmin_LogRolePdadmin");
    public static final String Secadmin_LogRolePicker = resourceBundle.getString("Secadmin_LogRolePicker");
    public static final String Secadmin_LogRoleRevisor1 = resourceBundle.getString("Secadmin_LogRoleRevisor1");
    public static final String Secadmin_LogRoleUadmin = resourceBundle.getString("Secadmin_LogRoleUadmin");
    public static final String Secadmin_LogRoleUadminInfoSecadm = resourceBundle.getString("Secadmin_LogRoleUadminInfoSecadm");
    public static final String Secadmin_LogRoleUadminReadOnly = resourceBundle.getString("Secadmin_LogRoleUadminReadOnly");
    public static final String Secadmin_LogRoleUadminSyncGrp1 = resourceBundle.getString("Secadmin_LogRoleUadminSyncGrp1");
    public static final String Secadmin_LogRoleUadminTechnolog = resourceBundle.getString("Secadmin_LogRoleUadminTechnolog");
    public static final String Secadmin_LogRoleUpicker = resourceBundle.getString("Secadmin_LogRoleUpicker");
    public static final String Secadmin_LogSetPropValue = resourceBundle.getString("Secadmin_LogSetPropValue");
    public static final String Secadmin_MethodNotFound = resourceBundle.getString("Secadmin_MethodNotFound");
    public static final String Secadmin_MethodWasAdded = resourceBundle.getString("Secadmin_MethodWasAdded");
    public static final String Secadmin_MethodWasDeleted = resourceBundle.getString("Secadmin_MethodWasDeleted");
    public static final String Secadmin_NoCurrentUser = resourceBundle.getString("Secadmin_NoCurrentUser");
    public static final String Secadmin_NotRegistered = resourceBundle.getString("Secadmin_NotRegistered");
    public static final String Secadmin_NoUser = resourceBundle.getString("Secadmin_NoUser");
    public static final String Secadmin_NotRootUAdmin = resourceBundle.getString("Secadmin_NotRootUAdmin");
    public static final String Secadmin_ReadOnly = resourceBundle.getString("Secadmin_ReadOnly");
    public static final String Secadmin_TransitionNotFound = resourceBundle.getString("Secadmin_TransitionNotFound");
    public static final String Secadmin_TransitionWasAdded = resourceBundle.getString("Secadmin_TransitionWasAdded");
    public static final String Secadmin_TransitionWasDeleted = resourceBundle.getString("Secadmin_TransitionWasDeleted");
    public static final String Secadmin_UserGroup = resourceBundle.getString("Secadmin_UserGroup");
    public static final String Secadmin_UserNotFound = resourceBundle.getString("Secadmin_UserNotFound");
    public static final String Secadmin_User = resourceBundle.getString("Secadmin_User");
    public static final String Secadmin_UserLock = resourceBundle.getString("Secadmin_UserLock");
    public static final String Secadmin_UserUnLock = resourceBundle.getString("Secadmin_UserUnLock");
    /**
     * Class initialisation is guarded by the JVM, so every thread that reads these fields after
     * initialisation sees the fully assigned values. A thread that touches the class while another
     * thread is initialising it waits until that initialisation finishes or fails.
     */
    public static final String Secadmin_AddUserToUser = resourceBundle.getString("Secadmin_AddUserToUser");
    public static final String Secadmin_RuleWasAdded = resourceBundle.getString("Secadmin_RuleWasAdded");
    public static final String Secadmin_RuleWasDeleted = resourceBundle.getString("Secadmin_RuleWasDeleted");
    public static final String Secadmin_Untrust = resourceBundle.getString("Secadmin_Untrust");  
    public static final String Secadmin_WrongField = resourceBundle.getString("Secadmin_WrongField");  
    /**
     * Nothing in this class clears or reloads resourceBundle, so the bundle object stays
     * referenced for as long as the class is loaded. Edited message files take effect only when
     * the class is loaded again, for example after a restart or through a new class loader.
     */
    public static final String Secadmin_WrongOrderSort = resourceBundle.getString("Secadmin_WrongOrderSort");  
}
