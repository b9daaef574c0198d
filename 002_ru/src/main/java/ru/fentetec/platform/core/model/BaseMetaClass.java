/*
 * Contract for a metamodel class with a string id, attributes keyed by string, and a deploy class
 * name.
 */
package ru.fentetec.platform.core.model;

import java.util.Map;

public interface BaseMetaClass extends IMetaObject, Identifiable {
    MetaClassAttribute addAttribute(final MetaClassAttribute attribute);

    Map<String, MetaClassAttribute> getAttributes();

    void setAttributes(Map<String, MetaClassAttribute> attributes);

    String getDeployClass();

    String getId();

    void setId(String id);
}
