package ru.fentetec.platform.business.runtime.core.xml;

import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Class used to create new instances of {@link ru.fentetec.platform.business.runtime.core.xml.XMLTypeValue} types depending on context
 */
abstract public class XMLTypeValueFactory {

    private static XMLTypeValueFactory instance;

    static {
        // A factory registered as a service takes precedence. If the lookup yields null,
        // getInstance falls back to XMLTypeValueFactoryJava.
        instance = ServiceUtils.lookup(
                XMLTypeValueFactory.class,
                null,
                false);
    }

    /**
     * Returns a static instance of XMLTypeValueFactory.
     *
     * @return an instance of XMLTypeValueFactory.
     */
    public static XMLTypeValueFactory getInstance() {
        // The check is unsynchronized, so concurrent first calls may each create a fallback. The
        // Java factory holds no state, so either one serves.
        if (instance == null) {
            instance = new XMLTypeValueFactoryJava();
        }
        return instance;
    }

    /**
     * Creates a new, empty XMLTypeValue object.
     *
     * @return an empty XMLTypeValue object (NULL)
     */
    public abstract XMLTypeValue create();

    /**
     * Creates a new XMLTypeValue object from specified string.
     *
     * @param xml String representation of XML
     * @return XMLTypeValue object, generated from string representation
     */
    public abstract XMLTypeValue create(String xml);

}
