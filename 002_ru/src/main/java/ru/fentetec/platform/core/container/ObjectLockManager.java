/*
 * Tracks which object and class pairs were marked locked during a form execute/validate pass.
 * enterFormExecuteValidate and leaveFormExecuteValidate both empty the map and set or clear the
 * pass flag. Between them, setObjectLocked records a pair, and needObjectLock then answers false
 * for it. Outside a pass, or when the global lock-form-entity setting is off, nothing is recorded
 * and needObjectLock answers true.
 */
package ru.fentetec.platform.core.container;

import java.util.Map;
import java.util.TreeMap;

public class ObjectLockManager {
    /**
     * Keys are lowercased, so ids that differ only in case share one entry.
     */
    private Map<String, ObjectLockInfo> locks = new TreeMap<>();

    private boolean formExecuteValidate = false;

    public void enterFormExecuteValidate() {
        clear();
        formExecuteValidate = true;
    }

    public boolean isFormExecuteValdidate() {
        return formExecuteValidate;
    }

    public void leaveFormExecuteValidate() {
        clear();
        formExecuteValidate = false;
    }

    /**
     * Both gates are checked before the map: with locking disabled or outside a pass, true is
     * returned even for a recorded pair.
     */
    public boolean needObjectLock(String objectId, String classId) {
        if (!isLockFormEntityEnabled())
            return true;

        if (!formExecuteValidate)
            return true;

        return !isObjectLocked(objectId, classId);
    }

    public void setObjectLocked(String objectId, String classId) {
        if (!isLockFormEntityEnabled())
            return;

        if (!formExecuteValidate)
            return;

        // Recording the same pair again replaces the earlier entry and changes nothing else.
        locks.put(makeKey(objectId, classId), new ObjectLockInfo(objectId, classId));
    }

    public boolean isObjectLocked(String objectId, String classId) {
        // A null id is never treated as locked, even though makeKey would turn it into the text
        // null.
        if (objectId == null || classId == null)
            return false;

        return locks.containsKey(makeKey(objectId, classId));
    }

    public boolean isLockFormEntityEnabled() {
        return GlobalSettings.get().isLockFormEntity();
    }

    public void clear() {
        this.locks.clear();
    }

    private String makeKey(String objectId, String classId) {
        // Example: objectId AB1 and classId Doc give the key ab1$doc.
        String s = objectId + "$" + classId;
        return s.toLowerCase();
    }

    private class ObjectLockInfo {
        private String objectId = null;
        private String classId = null;

        public ObjectLockInfo(String objectId, String classId) {
            super();
            this.setObjectId(objectId);
            this.setClassId(classId);
        }

        public void setClassId(String classId) {
            this.classId = classId;
        }

        public String getClassId() {
            return classId;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        public String getObjectId() {
            return objectId;
        }
    }
}
