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
        // Throws NullPointerException when the id is null, although equals treats two null ids as
        // equal; unsaved objects must not be hashed.
        return getId().hashCode();
    }

    public abstract Object getId();
}
