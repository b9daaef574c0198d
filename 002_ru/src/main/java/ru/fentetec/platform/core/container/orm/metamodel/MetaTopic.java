package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

/**
 * Раздел описания метода или представления (help topic). Owners keep their topics in a map keyed
 * by the topic name, so identity is the owner id and the topic name.
 */
public class MetaTopic extends CoreObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Идентификатор владельца (метода или представления) */
    private String ownerId;
    /** Имя раздела */
    private String topic;
    /** Текст раздела */
    private String text;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetaTopic) {
            MetaTopic other = (MetaTopic) obj;
            // The text is not compared, so a topic whose text changed still equals the old entry,
            // and a set keeps only one of them.
            return CoreObjectUtils.compositeEquals(ownerId, topic, other.ownerId, other.topic);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Must use the same two fields as equals. Adding a field to only one of them breaks hash
        // lookups.
        return CoreObjectUtils.compositeHashCode(ownerId, topic);
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        // Changing the topic or ownerId after the object is in a hash-based collection changes its
        // hash.
        this.topic = topic;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
