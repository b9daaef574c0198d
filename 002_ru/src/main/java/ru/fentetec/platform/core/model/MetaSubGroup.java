/*
 * Holds three group ids as plain strings and does not override equals, so two records with the
 * same ids still count as distinct in a set.
 */
package ru.fentetec.platform.core.model;

/**
 * Membership of a group (subjId) in another group (equalId), recorded by its owner.
 */
public class MetaSubGroup implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String subjId;
    private String equalId;
    /**
     * The group that recorded the link, separate from both linked groups.
     */
    private String ownerId;

    public String getSubjId() {
        return subjId;
    }

    public void setSubjId(String subjId) {
        this.subjId = subjId;
    }

    public String getEqualId() {
        return equalId;
    }

    public void setEqualId(String equalId) {
        this.equalId = equalId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }
}
