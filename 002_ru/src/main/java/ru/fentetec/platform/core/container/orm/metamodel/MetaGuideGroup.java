package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * Справочная группа: a folder of the dictionaries tree that classes point to
 * (MetaClass.getGuideGroup). Identity is the id.
 */
public class MetaGuideGroup extends StandardCoreObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Идентификатор группы */
    private String id;
    /** Наименование группы */
    private String name;
    /** Родительская группа */
    private MetaGuideGroup parentGroup;

    @Override
    @ToString
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The name shows in toString but takes no part in identity.
     */
    @ToString
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MetaGuideGroup getParentGroup() {
        return parentGroup;
    }

    /**
     * Only the child holds the link to its parent. This class keeps no list of children.
     */
    public void setParentGroup(MetaGuideGroup parentGroup) {
        this.parentGroup = parentGroup;
    }
}
