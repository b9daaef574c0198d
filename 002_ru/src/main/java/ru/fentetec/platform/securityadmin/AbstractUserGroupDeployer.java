/*
 * Applies a user-group configuration to the security store. It makes sure the group exists with
 * the configured name, then grants class, method, criteria, transition, object and extended object
 * rights through ISecadmin and IRules. In REPLACEMENT mode it first reads the group's stored
 * rights and links, and revokes those the configuration does not list; other modes only add. Both
 * collaborators are injected through setters and must be set before either deploy method runs. The
 * secadmin instance is also cast to IDao to read the current state, so it must implement both
 * interfaces. Subclasses supply how object rules are removed.
 */
package ru.fentetec.platform.securityadmin;

import com.google.common.base.Strings;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import ru.fentetec.platform.core.model.MetaClassRights;
import ru.fentetec.platform.core.model.MetaCriteriaRights;
import ru.fentetec.platform.core.model.MetaMethodRights;
import ru.fentetec.platform.core.model.MetaObjectRight;
import ru.fentetec.platform.core.model.MetaObjectRightEx;
import ru.fentetec.platform.core.model.MetaObjectRule;
import ru.fentetec.platform.core.model.MetaSubGroup;
import ru.fentetec.platform.core.model.MetaTransitionRights;
import ru.fentetec.platform.core.model.MetaUsergroup;
import ru.fentetec.platform.securityadmin.dao.IDao;
import ru.fentetec.platform.securityadmin.model.IMetaObject;
import ru.fentetec.platform.securityadmin.model.IUser;

/**
 * Subclasses only have to implement removeIfExistObjectRules; every other add and remove step is
 * fixed here.
 */
public abstract class AbstractUserGroupDeployer implements IUserGroupDeployer {

  /**
   * Used for writes as ISecadmin and for reads after a cast to IDao; an implementation lacking
   * IDao fails with ClassCastException on the first read.
   */
  protected ISecadmin secadmin;
  /**
   * Receives every object-rule and object-right change, including the per-class subject settings.
   */
  protected IRules rules;

  @Override
  public void setSecadmin(ISecadmin secadmin) {
    this.secadmin = secadmin;
  }

  @Override
  public void setRules(IRules rules) {
    this.rules = rules;
  }

  @Override
  public void deployGroup(MetaUsergroup metaUsergroup, DeployMode mode) throws SecadminException {
    // Stale rights are revoked before anything is granted, so the grants that follow cannot be
    // removed by this cleanup.
    if (mode == DeployMode.REPLACEMENT) {
      removeIfExist(metaUsergroup);
    }
    // The group record is created or updated before any of its rights are granted.
    deployUsergroup(metaUsergroup);

    deployClassRights(metaUsergroup);
    deployMethodRights(metaUsergroup);
    deployCriteriaRights(metaUsergroup);
    deployTransitionRights(metaUsergroup);
    deployObjectRights(metaUsergroup);
    deployObjectRightsEx(metaUsergroup);
  }

  @Override
  public void deploySubGroups(MetaUsergroup metaUsergroup, DeployMode mode) throws SecadminException {
    if (mode == DeployMode.REPLACEMENT) {
      // A stored link is kept only when both subjId and equalId match a configured subgroup,
      // ignoring case. For example, a stored (G1, ADMINS) is kept if the configuration has (g1,
      // admins), and removed otherwise.
      Collection<MetaSubGroup> dbGroups = ((IDao) secadmin).getUadmDao().getGroupsIncludingGroup(metaUsergroup.getGroupId());
      for (MetaSubGroup grp : dbGroups) {
        if (metaUsergroup.getSubgroups().stream().noneMatch(x -> x.getSubjId().equalsIgnoreCase(grp.getSubjId()) &&
            x.getEqualId().equalsIgnoreCase(grp.getEqualId()))) {
          secadmin.changeGroupWithGroup(grp.getSubjId(), grp.getEqualId(), ChangeModeEnum.REMOVE);
        }
      }
    }
    // Every configured link is sent with ADD, including links that the cleanup above kept.
    for (MetaSubGroup msg : metaUsergroup.getSubgroups()) {
      secadmin.changeGroupWithGroup(msg.getSubjId(), msg.getEqualId(), ChangeModeEnum.ADD);
    }
  }


  /**
   * The abstract object-rule removal runs between the transition and object-right steps.
   * removeIfExistObjectRights revokes the per-class setting for every class with object rights,
   * and deployObjectRights then restores it for the configured classes.
   */
  private void removeIfExist(MetaUsergroup metaUsergroup) throws SecadminException {
    removeIfExistClasses(metaUsergroup);
    removeIfExistMethods(metaUsergroup);
    removeIfExistCriterias(metaUsergroup);
    removeIfExistTransitions(metaUsergroup);
    removeIfExistObjectRules(metaUsergroup);
    removeIfExistObjectRightsList(metaUsergroup);
    removeIfExistObjectRights(metaUsergroup);
    removeIfExistObjectRightsEx(metaUsergroup);
  }


  /**
   * An existing group is edited only when its stored full name is null or differs from the
   * configured name. A change to the description or OS user alone, with the same name, leaves the
   * group untouched.
   */
  protected void deployUsergroup(MetaUsergroup metaUsergroup) throws SecadminException {
    IUser group = ((IDao) secadmin).getUadmDao().getGroup(metaUsergroup.getGroupId());
    if (group != null) {
      if (group.getFullName() == null || !group.getFullName().equals(metaUsergroup.getName())) {
        secadmin.editGroup(metaUsergroup.getGroupId(), metaUsergroup.getName(), metaUsergroup.getDescription(), metaUsergroup.getOsUser());
      }
      return;
    }
    secadmin.createGroup(metaUsergroup.getGroupId(), metaUsergroup.getName(), metaUsergroup.getDescription(),
        metaUsergroup.getOsUser());
  }

  /**
   * Each class entry is granted with its own subject id and its notInMenu flag. Entries already
   * present are sent again.
   */
  protected void deployClassRights(MetaUsergroup metaUsergroup) throws SecadminException {
    for (MetaClassRights mcr : metaUsergroup.getClasses()) {
      secadmin.changeClassRights(mcr.getObjId(), mcr.getSubjId(), mcr.getNotInMenu(), ChangeModeEnum.ADD);
    }
  }

  /**
   * Entries without a resolved method are skipped silently, so they grant nothing.
   */
  protected void deployMethodRights(MetaUsergroup metaUsergroup) throws SecadminException {
    for (MetaMethodRights mmr : metaUsergroup.getMethods()) {
      if (mmr.getMethod() != null) {
        secadmin.changeMethodRights(mmr.getClassId(), mmr.getMethod().getShortName(), mmr.getSubjId(),
            ChangeModeEnum.ADD);
      }
    }
  }

  protected void deployCriteriaRights(MetaUsergroup metaUsergroup) throws SecadminException {
    for (MetaCriteriaRights mcr : metaUsergroup.getCriterias()) {
      if (mcr.getCriteria() != null) {
        secadmin.changeCriteriaRights(mcr.getClassId(), mcr.getCriteria().getShortName(), mcr.getSubjId(),
            ChangeModeEnum.ADD);
      }
    }
  }

  protected void deployTransitionRights(MetaUsergroup metaUsergroup) throws SecadminException {
    for (MetaTransitionRights mtr : metaUsergroup.getTrans()) {
      if (mtr.getTransition() != null) {
        secadmin.changeTransitionRights(mtr.getClassId(), mtr.getTransition().getShortName(), mtr.getSubjId(),
            ChangeModeEnum.ADD);
      }
    }
  }

  /**
   * Unlike the other lists, this one may be null; a null or empty list means nothing to add.
   */
  protected void deployObjectRightsEx(MetaUsergroup metaUsergroup) throws SecadminException {
    if (metaUsergroup.getObjectRightExs() == null || metaUsergroup.getObjectRightExs().isEmpty()) {
      return;
    }
    for (MetaObjectRightEx more : metaUsergroup.getObjectRightExs()) {
      secadmin.changeObjectRightsEx(more.getSubjId(), more.getObjId(), more.getClassId(), more.getReferenceClassId(),
          ChangeModeEnum.ADD);
    }
  }


  /**
   * Rules are added first, then object rights. After that, the distinct class ids from both lists
   * get a per-class setting under the group id, not under each entry's subject. For example, rules
   * on A and B plus rights on B and C give {A, B, C}: three setSubjClassRights calls.
   */
  private void deployObjectRights(MetaUsergroup metaUsergroup) throws SecadminException {

    for (MetaObjectRule metaObjectRule : metaUsergroup.getObjectRules()) {
      rules.changeRule(metaObjectRule.getClassId(), metaObjectRule.getSubjId(), metaObjectRule.getAttributeId(),
          metaObjectRule.getAttributeValue(), metaObjectRule.getAttributeLevel(), metaObjectRule.getAccessGroup(),
          ChangeModeEnum.ADD);
    }
    for (MetaObjectRight metaObjectRight : metaUsergroup.getObjectRights()) {
      rules.changeObjectRight(metaObjectRight.getSubjId(), metaObjectRight.getClassId(), metaObjectRight.getObjId(),
          metaObjectRight.isRejected(), ChangeModeEnum.ADD, null);
    }
    Set<String> classes = metaUsergroup.getObjectRules().stream().map(MetaObjectRule::getClassId)
                                                                .collect(Collectors.toSet());
    classes.addAll(metaUsergroup.getObjectRights().stream().map(MetaObjectRight::getClassId)
                                                           .collect(Collectors.toSet()));
    for (String classId : classes) {
      rules.setSubjClassRights(metaUsergroup.getGroupId(), classId, ChangeModeEnum.ADD);
    }

  }



  /**
   * Removes classes from group which doesn't have in configuration.
   * @throws SecadminException if error occurs
   */
  private void removeIfExistClasses(MetaUsergroup metaUsergroup) throws SecadminException {
    // Stored class rights refer to the class by its metaclass id, so each one is resolved to a
    // shortname through the metadata DAO. Rows whose class no longer resolves are skipped.
    String groupname = metaUsergroup.getGroupId();

    Collection<MetaClassRights> classesRights = ((IDao) secadmin).getUadmDao().getClassRights(groupname);
    Set<String> classes = getAllClasses(metaUsergroup);

    for (MetaClassRights dbRights : classesRights) {
      // Find class by it's metaclass id in DB
      IMetaObject dbClass = ((IDao) secadmin).getMetadataDao().getClass(dbRights.getObjId());
      if (dbClass == null) {
        continue;
      }
      String classname = Strings.nullToEmpty(dbClass.getShortname()).toUpperCase();
      // A class right is kept if any configured right names the class, ignoring case, including
      // method, criteria and transition entries; see getAllClasses. Removal passes the uppercased
      // shortname, not the stored id.
      if (classes.stream().noneMatch(classname::equalsIgnoreCase)) {
        secadmin.changeClassRights(classname, groupname, null, ChangeModeEnum.REMOVE);
      }
    }

  }

  /**
   * Removes criterias from group which doesn't have in configuration
   */
  private void removeIfExistCriterias(MetaUsergroup metaUsergroup) throws SecadminException {
    String groupname = metaUsergroup.getGroupId();

    Collection<MetaCriteriaRights> criteriasRights = ((IDao) secadmin).getUadmDao().getCriteriaRights(groupname);

    for (MetaCriteriaRights dbRights : criteriasRights) {
      // The class name comes from the criteria's metadata record, whereas the method and
      // transition steps take it from the stored right row.
      IMetaObject dbCrit = ((IDao) secadmin).getMetadataDao().getCriteriaById(dbRights.getObjId());
      if (dbCrit == null) {
        continue;
      }
      String critShortname = Strings.nullToEmpty(dbCrit.getShortname());
      String critClassname = Strings.nullToEmpty(dbCrit.getClassId());
      // A stored criteria right survives only if a configured entry with a non-null criteria
      // matches both the class and the shortname, ignoring case.
      if (metaUsergroup.getCriterias().stream().noneMatch(x -> x.getCriteria() != null && critClassname.equalsIgnoreCase(x.getClassId()) &&
          critShortname.equalsIgnoreCase(x.getCriteria().getShortName()))) {
        secadmin.changeCriteriaRights(critClassname, critShortname, groupname, ChangeModeEnum.REMOVE);
      }
    }

  }

  /**
   * Removes methods from group which doesn't have in configuration
   */
  private void removeIfExistMethods(MetaUsergroup metaUsergroup) throws SecadminException {
    String groupname = metaUsergroup.getGroupId();

    Collection<MetaMethodRights> methodsRights = ((IDao) secadmin).getUadmDao().getMethodRights(groupname);
    for (MetaMethodRights dbRights: methodsRights) {
      IMetaObject dbMethod = ((IDao) secadmin).getMetadataDao().getMethodById(dbRights.getObjId());
      if (dbMethod == null) {
        continue;
      }
      String methodShortname = Strings.nullToEmpty(dbMethod.getShortname());
      // A missing class or shortname becomes an empty string, which matches a configured entry
      // only if that entry's value is also empty.
      String methodClassname = Strings.nullToEmpty(dbRights.getClassId());
      if (metaUsergroup.getMethods().stream().noneMatch(x -> x.getMethod() != null && methodClassname.equalsIgnoreCase(x.getClassId()) &&
          methodShortname.equalsIgnoreCase(x.getMethod().getShortName()))) {
        secadmin.changeMethodRights(methodClassname, methodShortname, groupname, ChangeModeEnum.REMOVE);
      }

    }

  }

  /**
   * Removes transitions from group which doesn't have in configuration
   */
  private void removeIfExistTransitions(MetaUsergroup metaUsergroup) throws SecadminException {
    String groupname = metaUsergroup.getGroupId();

    Collection<MetaTransitionRights> transRights = ((IDao) secadmin).getUadmDao().getTransitionRights(groupname);
    for (MetaTransitionRights dbRights : transRights) {
      IMetaObject dbTrans = ((IDao) secadmin).getMetadataDao().getTransitionById(dbRights.getObjId());
      if (dbTrans == null) {
        continue;
      }
      String transShortname = Strings.nullToEmpty(dbTrans.getShortname());
      String transClassname = Strings.nullToEmpty(dbRights.getClassId());
      // Matching mirrors the method step: a non-null transition, the same class and the same
      // shortname, ignoring case.
      if (metaUsergroup.getTrans().stream().noneMatch(x -> x.getTransition() != null && transClassname.equalsIgnoreCase(x.getClassId()) &&
          transShortname.equalsIgnoreCase(x.getTransition().getShortName()))) {
        secadmin.changeTransitionRights(transClassname, transShortname, groupname, ChangeModeEnum.REMOVE);
      }

    }

  }

  private void removeIfExistObjectRightsEx(MetaUsergroup metaUsergroup) throws SecadminException {
    String groupname = metaUsergroup.getGroupId();
    Collection<MetaObjectRightEx> rightEx = ((IDao) secadmin).getUadmDao().getMetaObjectRightEx(groupname);
    for (MetaObjectRightEx dbRights : rightEx) {
      String classId = Strings.nullToEmpty(dbRights.getClassId());
      String refClassId = Strings.nullToEmpty(dbRights.getReferenceClassId());
      String objId = Strings.nullToEmpty(dbRights.getObjId());
      // A null configured list removes every stored extended right. Otherwise all three keys must
      // match, ignoring case.
      if (metaUsergroup.getObjectRightExs() == null || metaUsergroup.getObjectRightExs().stream().noneMatch(x -> classId.equalsIgnoreCase(x.getClassId()) &&
                                                                      refClassId.equalsIgnoreCase(x.getReferenceClassId()) &&
                                                                      objId.equalsIgnoreCase(x.getObjId()))) {
        secadmin.changeObjectRightsEx(groupname, objId, classId, refClassId, ChangeModeEnum.REMOVE);
      }
    }
  }

  private void removeIfExistObjectRights(MetaUsergroup metaUsergroup) throws SecadminException {
    String groupname = metaUsergroup.getGroupId();
    // Revokes the per-class setting for every class the group holds object rights on, whether or
    // not it is configured; deployObjectRights adds back the configured ones.
    Set<String> classes = ((IDao)secadmin).getUadmDao().getAllUniqueObjectRightsClassIds(groupname);
    for (String classId: classes) {
      rules.setSubjClassRights(groupname, classId, ChangeModeEnum.REMOVE);

    }
  }

  /**
   * Hook for dropping object rules the configuration no longer lists; it runs only in REPLACEMENT
   * mode.
   */
  protected abstract void removeIfExistObjectRules (MetaUsergroup metaUsergroup) throws SecadminException;

  private void removeIfExistObjectRightsList(MetaUsergroup metaUsergroup) throws SecadminException {
    String groupname = metaUsergroup.getGroupId();
    Collection<MetaObjectRight> objectRights = ((IDao) secadmin).getUadmDao().getMetaObjectRightsList(groupname);
    for (MetaObjectRight right: objectRights) {
      String classId = Strings.nullToEmpty(right.getClassId());
      String objId = Strings.nullToEmpty(right.getObjId());
      // The key is the class id plus the object id; the subject and the rejected flag are not
      // compared. A stored right whose flag differs from its configured twin is therefore kept.
      if (metaUsergroup.getObjectRights().stream().noneMatch(x -> classId.equalsIgnoreCase(x.getClassId()) &&
                                                          objId.equalsIgnoreCase(x.getObjId()))) {
        // The stored row's own values, including any nulls, are passed for removal, not the
        // empty-string copies used for matching.
        rules.changeObjectRight(right.getSubjId(), right.getClassId(), right.getObjId(), right.isRejected(),
                                                                                            ChangeModeEnum.REMOVE,null);
      }
    }
  }

  /**
   * Collects every class id the configuration mentions in any of the four right lists, in the case
   * it was written in; callers compare it ignoring case.
   */
  private Set<String> getAllClasses(MetaUsergroup metaUsergroup) {
    Set<String> classes = new HashSet<>();
    classes.addAll(metaUsergroup.getClasses().stream().map(MetaClassRights::getObjId).collect(Collectors.toSet()));
    classes.addAll(metaUsergroup.getMethods().stream().map(MetaMethodRights::getClassId).collect(Collectors.toSet()));
    classes.addAll(metaUsergroup.getCriterias().stream().map(MetaCriteriaRights::getClassId).collect(Collectors.toSet()));
    classes.addAll(metaUsergroup.getTrans().stream().map(MetaTransitionRights::getClassId).collect(Collectors.toSet()));
    return classes;

  }

}
