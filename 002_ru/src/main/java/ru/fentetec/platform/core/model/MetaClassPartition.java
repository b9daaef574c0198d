/*
 * Serializable bean holding only a back-reference to the metaclass the partition belongs to, set
 * and read through one accessor pair.
 */
package ru.fentetec.platform.core.model;

/**
 * Partition of a partitioned metaclass.
 */
public class MetaClassPartition implements IMetaObject {
    private static final long serialVersionUID = 1L;

    private MetaClass metaClass;

    public MetaClass getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }
}
