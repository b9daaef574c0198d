/*
 * Error signalling that a collection bound through bind_array has no elements. It is built only
 * from a fixed code, the number -6569 and the message passed to CoreRuntimeException.
 */
package ru.fentetec.platform.business.runtime.exception;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

/**
 * «Набор, связанный bind_array, не содержит элементов»
 *
 */
public class CollectionContainsNoElementsException extends CoreRuntimeException {

    private static final long serialVersionUID = 1L;

    public CollectionContainsNoElementsException() {
        super(
                "collection_bound_by_bind_array_contains_no_elements", -6569,
                "Набор, связанный bind_array, не содержит элементов");
    }
}
