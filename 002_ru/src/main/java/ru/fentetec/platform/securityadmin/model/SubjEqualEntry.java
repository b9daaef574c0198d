package ru.fentetec.platform.securityadmin.model;

import java.util.Objects;

/**
 * One subject equivalence: subject subj has the rights of subject equal. Entries are collected in
 * sets, so equality is the pair (subj, equal).
 */
public class SubjEqualEntry {
    private String subj;
    private String equal;

    public String getSubj() {
        return subj;
    }

    /**
     * The setters change the fields that equals and hashCode use. An entry changed while it sits
     * in a hash set stays under its old hash and can no longer be found.
     */
    public void setSubj(String subj) {
        this.subj = subj;
    }

    public String getEqual() {
        return equal;
    }

    public void setEqual(String equal) {
        this.equal = equal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubjEqualEntry)) {
            return false;
        }
        SubjEqualEntry other = (SubjEqualEntry) o;
        // Null fields equal null fields. equals and hashCode must keep using the same two fields.
        return Objects.equals(subj, other.subj) && Objects.equals(equal, other.equal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(subj, equal);
    }
}
