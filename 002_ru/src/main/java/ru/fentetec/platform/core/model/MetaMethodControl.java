package ru.fentetec.platform.core.model;

/**
 * Control of a method's form. Linked to its method by MetaMethod's add/remove methods.
 */
public class MetaMethodControl implements IMetaObject {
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
