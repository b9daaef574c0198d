package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.dao.UserDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodGroup;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodGroupMember;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * ********************************************************************************** Package Method 
 * ----------------------------------------------------------------------------------
 * Methods for editing method groups. A method group is the user-defined relation between methods.
 * ***********************************************************************************
 */
public class method_group extends Package {

	private static final long serialVersionUID = 1L;

	/**
	 * Check access method groups owner user
	 * 
	 * @param target_user - target user name
	 * @param is_admin - greater than 0 if the current user have the administrative rights 
	 */
	private void check_access(Varchar2 target_user, Number is_admin) {
		// Access is allowed when the current user is the installation owner, or the target is
		// %SYSTEM% and is_admin > 0, or the current user is the target user. User names are
		// compared ignoring case, but the "%SYSTEM%" match is case-sensitive.
		Varchar2 current_user = Context.getPackage(rtl.class).usr();  	
		if ( ! Packages.inst_info().owner().getValue().equalsIgnoreCase(current_user.getValue())
	     && ( ! ("%SYSTEM%".equals(target_user.getValue()) && is_admin.gt(0).booleanValue()) )
			 && ! current_user.getValue().equalsIgnoreCase(target_user.getValue())) {
			// Reached only when none of the three allowances holds.
			Context.getPackage(message.class).error("UADMIN", "CANNOT_CHANGE_OTHERS_OPTIONS");
		}
    }

	
  /**
   * Create a new method group.
   * @param new_name name of the group
   * @param new_class_id class within which this group has to be displayed
   * @param new_parent_id parent group (optional)
   * @param new_position position (optional)
   * @param isadmin if zero or not set, the group belongs to the current user, otherwise to %SYSTEM%
   * @return id of the new group
   */
  public Varchar2 add_group(Varchar2 new_name, Varchar2 new_class_id,
      Varchar2 new_parent_id, Number new_position, Number isadmin) {
	  
	// nvl turns a null isadmin into 0, so null or 0 gives the current user. Any other value,
	// negative included, makes %SYSTEM% the owner.
	String qwner_user = standard.nvl(isadmin, new Number(0)).eq(0).booleanValue() ? Context.getPackage(rtl.class).usr().getValue() : "%SYSTEM%" ;
	User user = UserDataAccess.getInstance().getUser(qwner_user);
	  
	MetaMethodGroup mg = MetamodelDataAccess.getInstance().createMethodGroup();
	mg.setOwnerUser(user);
	mg.setName(new_name.getValue());
	mg.setOwnerClass(MetamodelDataAccess.getInstance().getClassById(new_class_id.getValue()));
    // Parent and position are set only when given; otherwise the group's own defaults stay.
    if (!new_parent_id.isNull_booleanValue()) {
    	mg.setParentGroup(MetamodelDataAccess.getInstance().getMethodGroupById(new_parent_id.getValue()));
    }
    if (!new_position.isNull_booleanValue()) {
    	mg.setPosition(new_position.getIntValue());
    }
    MetamodelDataAccess.getInstance().save(mg);
    // The id is read from the group after it has been saved.
    return new Varchar2(mg.getId());
  }

  public Varchar2 add_group(Varchar2 new_name, Varchar2 new_class_id,
	      Varchar2 new_parent_id, Number new_position) {
	  // The omitted isadmin is Null, so the group goes to the current user.
	  return add_group(new_name, new_class_id, new_parent_id, new_position, Null.toNumber());
  }

  public Varchar2 add_group(Varchar2 new_name, Varchar2 new_class_id,
	      Varchar2 new_parent_id) {
	  return add_group(new_name, new_class_id, new_parent_id, Null.toNumber());
  }

  public Varchar2 add_group(Varchar2 new_name, Varchar2 new_class_id) {
	  return add_group(new_name, new_class_id, Null.toVarchar2());
  }

  /**
   * Rename a method group.
   * 
   * @param grp_id id of group
   * @param new_name new group name
   * @param isadmin administrative rights flag used by the access check
   */
  public void rename_group(Varchar2 grp_id, Varchar2 new_name, Number isadmin) {
	  
	MetaMethodGroup mg = MetamodelDataAccess.getInstance().getMethodGroupById(grp_id.getValue());
    // An unknown grp_id does nothing and raises no error.
    if (mg != null) {
      // The target is the group's stored owner, so a %SYSTEM% group needs isadmin > 0 unless the
      // caller is the installation owner. The check precedes setName, so if it raises, the name is
      // unchanged.
      check_access(new Varchar2(mg.getOwnerUser().getUserName()), isadmin);
      mg.setName(new_name.getValue());
      MetamodelDataAccess.getInstance().save(mg);
    }
  }

  public void rename_group(Varchar2 grp_id, Varchar2 new_name) {
	  rename_group(grp_id, new_name, Null.toNumber());
  }


  
  /**
   * Remove a method group
   * 
   * @param grp_id identifier of the group
   * @param csd how to remove underlying subgroups (if 0, the children are
   *         inherited by the parent group; default = 1)
   * @param isadmin administrative rights flag used by the access check
   */
  public void remove_group(Varchar2 grp_id, Number csd, Number isadmin) {
	MetaMethodGroup mg = MetamodelDataAccess.getInstance().getMethodGroupById(grp_id.getValue());
    if (mg != null) {
        check_access(new Varchar2(mg.getOwnerUser().getUserName()), isadmin);
        // A null csd counts as 0 here, but the one-argument overload passes 1. So remove_group(id)
        // leaves subgroups alone, while remove_group(id, null) moves them to the parent.
        if (standard.nvl(csd, new Number(0)).eq(0).booleanValue() && (mg.getSubgroups() != null)) {

        	for (MetaMethodGroup cmg : mg.getSubgroups()) {                		
        		// Children of a top-level group get the null parent and so become top-level. Each
        		// is saved before their old parent is deleted.
        		cmg.setParentGroup(mg.getParentGroup());
                MetamodelDataAccess.getInstance().save(cmg);
        	}
		}
    	MetamodelDataAccess.getInstance().delete(mg);
    }
  }

  public void remove_group(Varchar2 grp_id, Number csd) {
	  remove_group(grp_id, csd, Null.toNumber());
  }

  public void remove_group(Varchar2 grp_id) {
	  remove_group(grp_id, new Number(1));
  }


  
  /**
   * Add a method to a method group
   * 
   * @param new_meth_id id of the new method
   * @param grp_id id of the group
   * @param new_position position of the method inside the group (optional)
   * @param isadmin administrative rights flag used by the access check
   */
  public void add_method(Varchar2 new_meth_id, Varchar2 grp_id,
      Number new_position, Number isadmin) {
	  
	MetaMethodGroup mg = MetamodelDataAccess.getInstance().getMethodGroupById(grp_id.getValue());
	MetaMethod m = MetamodelDataAccess.getInstance().getMethodById(new_meth_id.getValue());
    // Both the group and the method must exist; otherwise the call is silently skipped.
    if (mg !=  null && m != null) { 
       check_access(new Varchar2(mg.getOwnerUser().getUserName()), isadmin);
       MetaMethodGroupMember mgm = MetamodelDataAccess.getInstance().createMethodGroupMember();
       mgm.setOwnerGroup(mg);
       mgm.setOwnerMethod(m);
       // A null position is not written, so the member keeps its default.
       if (!new_position.isNull_booleanValue()) {
    	   mgm.setPosition(new_position.getIntValue());
       }
       MetamodelDataAccess.getInstance().save(mgm);
    }
  }

  public void add_method(Varchar2 new_meth_id, Varchar2 grp_id,
	      Number new_position) {
	  add_method(new_meth_id, grp_id, new_position, Null.toNumber());	  
  }

  public void add_method(Varchar2 new_meth_id, Varchar2 grp_id) {
	  add_method(new_meth_id, grp_id, Null.toNumber());
  }

  
  /**
   * Remove a method from a method group
   * 
   * @param removed_meth_id id of the method that should be removed
   * @param grp_id id of the method group
   * @param isadmin administrative rights flag used by the access check
  */
  public void remove_method(Varchar2 removed_meth_id,
      Varchar2 grp_id, Number isadmin) {
    MetaMethodGroup mg = MetamodelDataAccess.getInstance().getMethodGroupById(grp_id.getValue());
    MetaMethod m = MetamodelDataAccess.getInstance().getMethodById(removed_meth_id.getValue());
    // A missing group or method makes the call a no-op.
    if (mg !=  null && m != null) { 
       check_access(new Varchar2(mg.getOwnerUser().getUserName()), isadmin);
       MetaMethodGroupMember mgm = MetamodelDataAccess.getInstance().createMethodGroupMember();
       mgm.setOwnerGroup(mg);
       mgm.setOwnerMethod(m);
       MetamodelDataAccess.getInstance().delete(mgm);
    }
  }

  public void remove_method(Varchar2 removed_meth_id, Varchar2 grp_id) {
	  remove_method(removed_meth_id, grp_id, Null.toNumber());
  }

@Override
public void initialize() {
}
}
