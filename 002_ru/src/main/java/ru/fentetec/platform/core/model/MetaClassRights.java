package ru.fentetec.platform.core.model;

/**
 * Access of a user or group (subject) to a metaclass (object); notInMenu hides the class
 * from the subject's menu while keeping the access.
 */
public class MetaClassRights implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This holds the class id.
     */
    private String objId;
    private String subjId;
    /**
     * The flag is held as the raw string, and nothing here interprets its value.
     */
    private String notInMenu;

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getSubjId() {
        return subjId;
    }

    public void setSubjId(String subjId) {
        this.subjId = subjId;
    }

    public String getNotInMenu() {
        return notInMenu;
    }

    public void setNotInMenu(String notInMenu) {
        this.notInMenu = notInMenu;
    }
}
