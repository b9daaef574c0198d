/*
 * Parses a user's property string, pipe-separated "name value" entries, into a map and writes it
 * back in sorted form. The diff methods compare this object with an older one to produce the
 * added, deleted and changed entries, and modifyProperties switches a single flag on or off. LOCK
 * is handled in reverse in the diffs: when LOCK is newly present it is reported as deleted, and
 * when LOCK is removed it is reported as added.
 */
package ru.fentetec.platform.securityadmin.model;

import com.google.common.base.Strings;

import ru.fentetec.platform.core.container.security.orm.UserProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class UserProperties {
    /**
     * Keys are property names, matched exactly including case; a value is empty for a bare name,
     * or null after modifyProperties puts a name.
     */
    private Map<String, String> properties;
    /**
     * Separator used by toString; the constructor splits on the same character.
     */
    private final static String DML = "|";

    /**
     * "|A 1|B|" parses to {A=1, B=""}. For a repeated name the first entry wins;
     * any EXPIRE entry is always dropped.
     */
    public UserProperties(String properties) {
        // Each piece is split on whitespace, the first token becomes the key and the second the
        // value, and any later tokens are ignored, so "A 1 2" gives A=1.
        this.properties = Arrays.stream(Strings.nullToEmpty(properties).split("\\|"))
            .filter(s -> !Strings.isNullOrEmpty(Strings.nullToEmpty(s).replace("|", "")))
            .map(s -> Strings.nullToEmpty(s).replace("|", "").split("\\s+"))
            .collect(Collectors.toMap(s -> s[0], s -> s.length > 1 ? s[1] : "", (a, b) -> a));
        this.properties.remove(UserProperty.EXPIRE.name);
    }

    public boolean hasProperty(UserProperty property) {
        return properties.containsKey(property.name);
    }

    public String getValue(UserProperty property) {
        return properties.get(property.name);
    }

    public Map<String, String> getAdded(UserProperties oldProperties) {
        // Names present now but not in the old object, excluding LOCK, with null values turned
        // into "".
        Map<String, String> added = properties.entrySet()
            .stream()
            .filter(p -> !oldProperties.properties.containsKey(p.getKey()) && !p.getKey().equalsIgnoreCase(UserProperty.LOCK.name))
            .collect(Collectors.toMap(Map.Entry::getKey, p -> Strings.nullToEmpty(p.getValue())));
        // Reversed for LOCK: with old {LOCK=, A=1} and new {B=2}, the result is {B=2, LOCK=""}.
        if (!properties.containsKey(UserProperty.LOCK.name)
                && oldProperties.properties.containsKey(UserProperty.LOCK.name)) {
            added.put(UserProperty.LOCK.name, "");
        }
        return added;
    }

    public Map<String, String> getDeleted(UserProperties oldProperties) {
        // Names in the old object that are missing now, excluding LOCK, keeping their old values.
        Map<String, String> removed = oldProperties.properties.entrySet().stream()
            .filter(p -> !properties.containsKey(p.getKey()) && !p.getKey().equalsIgnoreCase(UserProperty.LOCK.name))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Reversed for LOCK: with old {A=1} and new {A=1, LOCK=}, the result is {LOCK=""}.
        if (properties.containsKey(UserProperty.LOCK.name) && !oldProperties.properties.containsKey(UserProperty.LOCK.name)) {
            removed.put(UserProperty.LOCK.name, "");
        }
        return removed;
    }

    public Map<String, String> getChanged(UserProperties oldProperties) {
        // Names present in both whose values differ, with a null current value compared as "". For
        // example, old {A=1} and new {A=2} give {A=2}; LOCK is not excluded here.
        return properties.entrySet()
            .stream()
            .filter(p -> oldProperties.properties.containsKey(p.getKey()) && !Strings.nullToEmpty(p.getValue()).equals(oldProperties.properties.get(p.getKey())))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public void modifyProperties(UserProperty property, boolean put) {
        if (put) {
            // Puts the name with a null value, replacing any existing value; toString then writes
            // the bare name.
            properties.put(property.name, null);
        } else {
            properties.remove(property.name);
        }
    }

    @Override
    public String toString() {
        // Each entry is written as "key" or "key value", and the entries are sorted as strings and
        // joined with "|". For example, {B=, A=1} becomes "|A 1|B|".
        String result = DML + properties.entrySet().stream()
            .map(e -> Strings.isNullOrEmpty(e.getValue()) ? e.getKey() : e.getKey() + " " + e.getValue())
            .sorted()
            .collect(Collectors.joining(DML));
        // The closing separator is added only when there are entries, so an empty map gives "|".
        if (properties.size() > 0) {
            result += DML;
        }
        return result;
    }
}
