package ru.fentetec.platform.core.model;

/**
 * Entity kind of a metaclass (for example "TYPE").
 */
public class MetaEntity implements IMetaObject {
    private static final long serialVersionUID = 1L;

    /**
     * There is no equals override, so two instances with the same id are not equal.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
