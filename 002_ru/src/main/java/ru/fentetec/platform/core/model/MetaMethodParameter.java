package ru.fentetec.platform.core.model;

/**
 * Parameter of a method. Linked to its method by MetaMethod's add/remove methods.
 */
public class MetaMethodParameter implements IMetaObject {
    private static final long serialVersionUID = 1L;

    private MetaMethod method;

    public MetaMethod getMethod() {
        return method;
    }

    public void setMethod(MetaMethod method) {
        // This sets only this side of the link.
        this.method = method;
    }
}
