package ru.fentetec.platform.core.container.orm;

import java.util.Objects;

/**
 * Equality is by getId() alone and final, so subclasses cannot add fields to identity; objects of
 * different subclasses with equal ids compare equal.
 */
public abstract class StandardCoreObject extends CoreObject {

    private static final long serialVersionUID = 4774633914562392404L;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this){
            return true;
        }
        if (obj instanceof StandardCoreObject){
            StandardCoreObject other = (StandardCoreObject) obj;
            return Objects.equals(other.getId(), this.getId());
        }

        return false;
    }

    @Override
    public final int hashCode(){
        // A null id (an unsaved object) hashes to 0, matching equals, which treats two null ids
        // as equal.
        return Objects.hashCode(getId());
    }

    public abstract Object getId();
}
