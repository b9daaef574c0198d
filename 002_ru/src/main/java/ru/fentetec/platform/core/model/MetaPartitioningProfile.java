package ru.fentetec.platform.core.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Partitioning profile shared by several metaclasses. MetaClass.setPartitioningProfile keeps the
 * membership in step through addClass/removeClass. Profiles are equal when their ids are equal,
 * so re-assigning a profile loaded again under the same id makes no membership change.
 */
public class MetaPartitioningProfile implements IMetaObject {
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * The set keeps insertion order, so getClasses lists classes in the order added, and a
     * repeated addClass is ignored.
     */
    private final Set<MetaClass> classes = new LinkedHashSet<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Only the converted form is stored, and equals and hashCode compare that form.
        this.id = ru.fentetec.platform.core.model.util.Strings.toUpperCase(id);
    }

    /**
     * Classes that use this profile; a read-only view.
     */
    public Set<MetaClass> getClasses() {
        // This is a live view, so later addClass and removeClass calls show through it.
        return Collections.unmodifiableSet(classes);
    }

    public void addClass(MetaClass metaClass) {
        classes.add(metaClass);
    }

    public void removeClass(MetaClass metaClass) {
        classes.remove(metaClass);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MetaPartitioningProfile)) return false;
        // A profile without an id equals only itself, although its hash is 0 like any other
        // profile without an id.
        return id != null && id.equals(((MetaPartitioningProfile) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
