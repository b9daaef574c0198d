/*
 * Lets a runtime value report its nullness, as a Boolean or as a primitive.
 */
package ru.fentetec.platform.core.runtime.type;

public interface Nullable {
    public Boolean isNull();

    public boolean isNull_booleanValue();
}
