package ru.fentetec.platform.core.model;

/**
 * A metamodel object with an identity made of its type and its key values.
 */
public interface Identifiable {

    /**
     * Equal identifiers need the same type and keys, as Identifier.equals checks.
     */
    Identifier<?> getIdentifier();
}
