/*
 * Gives a User subject a right on a transition, named by transition id and transition class id.
 * The three fields together are the identity for equals and hashCode through CoreObjectUtils, and
 * there are no other instance fields, so every field counts toward equality. Setters here are
 * public.
 */
package ru.fentetec.platform.core.container.security.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

public class TransitionRights extends CoreObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private User subject;
    private String transitionId;
    private String transitionClassId;

    public User getSubject() {
        return subject;
    }

    public void setSubject(User subject) {
        this.subject = subject;
    }

    public String getTransitionId() {
        return transitionId;
    }

    public void setTransitionId(String transitionId) {
        this.transitionId = transitionId;
    }

    public String getTransitionClassId() {
        return transitionClassId;
    }

    public void setTransitionClassId(String transitionClassId) {
        this.transitionClassId = transitionClassId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TransitionRights) {
            TransitionRights other = (TransitionRights) obj;
            // Fields are listed in the same order as in hashCode, so equal records feed the same
            // inputs to the hash.
            return CoreObjectUtils.compositeEquals(subject, transitionId, transitionClassId, other.subject, other.transitionId, other.transitionClassId);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return CoreObjectUtils.compositeHashCode(subject, transitionId, transitionClassId);
    }
}
