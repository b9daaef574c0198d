/*
 * Derives, per ORM class, the class names, table expression and key filter used for each archive
 * section, and caches them by metaclass id. initialize reads two database settings into static
 * flags and empties the cache, so it must run before fillORMClassPartAttrsArr;
 * getORMClassPartAttrsArr and getORMClassPartAttrs then look up what that method stored. When the
 * ARC_2MCA flag is on and a class is a partition, three descriptors are built, one per
 * ArchiveCondition; otherwise a single ACTUAL descriptor serves every condition. All state is
 * static and unsynchronized.
 */
package ru.fentetec.platform.compiler.orm.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.compiler.orm.hbm2java.ClassMapping;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClass;

public class ArchUtils {
    /**
     * Null until initialize loads it; the descriptor constructor and fillORMClassPartAttrsArr
     * unbox it, so they need initialize to have run first.
     */
    public static Boolean arc_2mca_enabled = null;
    /**
     * initialize only turns this off, when the APPLICATION.DBI setting is enabled, and does not
     * set it back to true.
     */
    public static boolean arcSectionsEnabled = true;
    /**
     * Indexed by ArchiveCondition ordinal, so this order must match the enum's constant order.
     */
    private static final String[] ARCH_SUFFIXES = {"Act", "Arc", "AArc"};
    /**
     * Keyed by metaclass id; each array is indexed by ArchiveCondition ordinal, or has one entry
     * for classes that get no per-section split.
     */
    private static Map<String, ClassPartAttributes[]> ormClassPartAttributes = new HashMap<>();

    /**
     * Инициализация признаков включения функционала ARC_2MCA на стенде
     */
    public static void initialize(Connection connection) throws SQLException {
        // Reset to null before setArc_2mca_enabled runs, so that method reads the database value.
        arc_2mca_enabled = null;
        if (Boolean.TRUE.equals(JDBCUtil.isSettingEnabled(connection, "APPLICATION.DBI")))
            arcSectionsEnabled = false;
        setArc_2mca_enabled(connection);
        ormClassPartAttributes.clear();
    }

    private static void setArc_2mca_enabled(Connection connection) throws SQLException {
        if (arc_2mca_enabled != null)
            return;
        arc_2mca_enabled = JDBCUtil.getArc2MCAEnabled(connection);
    }

    public static class ClassPartAttributes {
        private String name;
        private String tabName;
        private String superClass;
        private String where;
        private String addClassName;
        private String entityClassName;

        private ClassPartAttributes(ClassMapping classMapping, ArchiveCondition archiveCondition) {
            MetaClass cls = classMapping.getMetaClass();
            Integer currentKey = cls.getTable() == null ? null : cls.getTable().getCurrentKey();
            // Key filters indexed by condition ordinal; with current key 500 they read key=1000,
            // key>=500 and key<1000, and key<500. A missing table puts the text null into them,
            // but where is only set when the class has a table.
            String[] PartWhere = {"key=1000", "key>=" + currentKey + " and key<1000", "key<" + currentKey};

            this.name = ClassMapping.getConfigurator().getPackageName() + "." + classMapping.getName();
            this.superClass = classMapping.getSuperClass();
            this.addClassName = null;
            this.entityClassName = classMapping.getGeneratedName();
            this.tabName = cls.getTable() == null ? null : cls.getTable().getName();
            this.where = null;

            // With the flag on, a partitioned parent makes the superclass name point at its
            // matching nested section class, and a partitioned class gets a suffixed name such as
            // pkg.Doc$Arc.
            if (arc_2mca_enabled) {
                if (this.getSuperClass() != null) {
                    final MetaClass parent = ClassMapping.getConfigurator().getModel().getClasses()
                            .get(cls.getParentId());
                    if (parent.isPartition()) {
                        this.superClass = this.superClass + "." + ARCH_SUFFIXES[archiveCondition.ordinal()];
                    }
                }
                if (cls.isPartition()) {
                    this.name = this.name + "$" + ARCH_SUFFIXES[archiveCondition.ordinal()];
                    this.addClassName = ARCH_SUFFIXES[archiveCondition.ordinal()];
                    this.entityClassName = classMapping.getGeneratedName() + "." + ARCH_SUFFIXES[archiveCondition.ordinal()];
                }
            }
            // Partitioned tables get a key filter for every condition, even with the flag off;
            // only ACTUAL also narrows the table to its #0 partition, so a table named "DOC"
            // becomes "DOC" PARTITION ("DOC#0").
            if (this.tabName != null && cls.isPartition()) {
                if (archiveCondition == ArchiveCondition.ACTUAL)
                    this.tabName = this.tabName + " PARTITION (\"" + QuoteUtils.unquote(this.tabName) + "#0\")";
                this.where = PartWhere[archiveCondition.ordinal()];
            }
        }

        public String getName() {
            return this.name;
        }

        public String getTabName() {
            return this.tabName;
        }

        public String getSuperClass() {
            return this.superClass;
        }

        public String getWhere() {
            return this.where;
        }

        public String getAddClassName() {
            return this.addClassName;
        }

        public String getEntityClassName() {
            return entityClassName;
        }
    }

    /**
     * Returns null when the mapping has no metaclass. A cached array is returned as is, even when
     * it was built from another mapping with the same class id.
     */
    public static ClassPartAttributes[] fillORMClassPartAttrsArr(ClassMapping classMapping) {
        MetaClass cls = classMapping.getMetaClass();
        if (cls == null)
            return null;
        String classId = cls.getId();
        if (ormClassPartAttributes.containsKey(classId))
            return ormClassPartAttributes.get(classId);

        ClassPartAttributes[] attrsArr;
        // Slots follow ordinals, so getORMClassPartAttrs can index the result directly by
        // condition.
        if (arc_2mca_enabled && classMapping.getMetaClass().isPartition()) {
            attrsArr = new ClassPartAttributes[3];
            attrsArr[ArchiveCondition.ACTUAL.ordinal()] = new ClassPartAttributes(classMapping, ArchiveCondition.ACTUAL);
            attrsArr[ArchiveCondition.ARCHIVE.ordinal()] = new ClassPartAttributes(classMapping, ArchiveCondition.ARCHIVE);
            attrsArr[ArchiveCondition.ALL_ARCHIVE.ordinal()] = new ClassPartAttributes(classMapping,
                    ArchiveCondition.ALL_ARCHIVE);
        } else {
            attrsArr = new ClassPartAttributes[1];
            attrsArr[0] = new ClassPartAttributes(classMapping, ArchiveCondition.ACTUAL);
        }

        ormClassPartAttributes.put(classId, attrsArr);
        return attrsArr;
    }

    /**
     * Returns null for ids not filled since the last initialize.
     */
    public static ClassPartAttributes[] getORMClassPartAttrsArr(String classId) {
        if (ormClassPartAttributes.containsKey(classId))
            return ormClassPartAttributes.get(classId);
        return null;
    }

    /**
     * Expects classId to have been filled since the last initialize. A single-entry array answers
     * every condition.
     */
    public static ClassPartAttributes getORMClassPartAttrs(String classId, ArchiveCondition archiveCondition) {
        ClassPartAttributes[] attrsArr = getORMClassPartAttrsArr(classId);
        if (attrsArr != null && attrsArr.length == 1) {
            return attrsArr[0];
        }
        return attrsArr[archiveCondition.ordinal()];
    }
}
