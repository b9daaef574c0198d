/*
 * Keeps the fixed registry of metamodel cache entity classes and two rules for each: whether it is
 * loaded and whether it is exported locally. A class taken from getMetaClassesStream can be
 * checked with toLoad and toExportLocal, turned into a per-scheme cache name from its simple name
 * with getCacheName, and instantiated blank with getInstance to reach its key, types and
 * extractors. getTableName maps a cache name back to the table part. All state is static, private
 * and built once when the class is initialized.
 */
package ru.fentetec.platform.core.metamodel.cache;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.fentetec.platform.core.metamodel.cache.orm.core.CLASSES;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CLASS_ATTRIBUTES;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CLASS_CONSTRAINTS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CLASS_IND_COLUMNS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CLASS_PARTITIONS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CLASS_REC_FIELDS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CLASS_RELATIONS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CLASS_TABLES;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CLASS_TAB_COLUMNS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CONTROLS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CRITERIA;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CRITERIA_COLUMNS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CRITERIA_METHODS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CRITERIA_TRIES;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CURSORS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CURSORS_BINDS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.CURSORS_VIEW;
import ru.fentetec.platform.core.metamodel.cache.orm.core.DEPENDENCIES;
import ru.fentetec.platform.core.metamodel.cache.orm.core.ENTITIES;
import ru.fentetec.platform.core.metamodel.cache.orm.core.ERRORS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.FAVORITES;
import ru.fentetec.platform.core.metamodel.cache.orm.core.GUIDE_GROUPS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.LRAW;
import ru.fentetec.platform.core.metamodel.cache.orm.core.MESSAGES;
import ru.fentetec.platform.core.metamodel.cache.orm.core.METHODS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.METHOD_GROUPS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.METHOD_GROUP_MEMBERS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.METHOD_PARAMETERS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.METHOD_VARIABLES;
import ru.fentetec.platform.core.metamodel.cache.orm.core.OBJ_STATIC;
import ru.fentetec.platform.core.metamodel.cache.orm.core.PARTITIONING_CONDITIONS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.PARTITIONING_PROFILES;
import ru.fentetec.platform.core.metamodel.cache.orm.core.PART_SUBPROFS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.PART_SUBPROF_CONDS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.REPORT_OBJECTS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.REPORT_PARAM_RELATIONS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.RTL_ENTRIES;
import ru.fentetec.platform.core.metamodel.cache.orm.core.RTL_PARAMETERS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.SETTINGS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.STATES;
import ru.fentetec.platform.core.metamodel.cache.orm.core.STORAGE_PARAMETERS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.TRANSITIONS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.TRANSITION_METHODS;
import ru.fentetec.platform.core.metamodel.cache.orm.core.VW_CRITERIA_COLUMNS;
import ru.fentetec.platform.core.metamodel.cache.orm.deployment.DEPLOYMENT_SUPPLY;
import ru.fentetec.platform.core.metamodel.cache.orm.deployment.HOST2PLP;
import ru.fentetec.platform.core.metamodel.cache.orm.deployment.SEQUENCE;
import ru.fentetec.platform.core.metamodel.cache.orm.deployment.SOURCES;
import ru.fentetec.platform.core.metamodel.cache.orm.oracle.DBA_COLL_TYPES;
import ru.fentetec.platform.core.metamodel.cache.orm.oracle.DBA_OBJECTS;
import ru.fentetec.platform.core.metamodel.cache.orm.oracle.DBA_SYNONYMS;
import ru.fentetec.platform.core.metamodel.cache.orm.oracle.DBA_TAB_COLUMNS;
import ru.fentetec.platform.core.metamodel.cache.orm.oracle.DBA_TYPES;
import ru.fentetec.platform.core.metamodel.cache.orm.oracle.DBA_TYPE_METHODS;

public class MetaClasses {
    /**
     * Every metamodel entity class known to the cache, from the core, deployment and Oracle
     * dictionary packages. The set is a HashSet, so iteration order is not the listed order and
     * can differ between runs; nothing may rely on CLASSES coming before CLASS_ATTRIBUTES or any
     * other order.
     */
    private static final Set<Class<? extends IMetaObject>> META_CLASSES =
            Stream.<Class<? extends IMetaObject>>of(
                    CLASS_ATTRIBUTES.class,
                    CLASS_CONSTRAINTS.class,
                    CLASS_IND_COLUMNS.class,
                    CLASS_PARTITIONS.class,
                    CLASS_REC_FIELDS.class,
                    CLASS_RELATIONS.class,
                    CLASS_TAB_COLUMNS.class,
                    CLASS_TABLES.class,
                    CLASSES.class,
                    CONTROLS.class,
                    CRITERIA_COLUMNS.class,
                    CRITERIA_METHODS.class,
                    CRITERIA_TRIES.class,
                    CRITERIA.class,
                    CURSORS_BINDS.class,
                    CURSORS_VIEW.class,
                    CURSORS.class,
                    DEPENDENCIES.class,
                    ENTITIES.class,
                    ERRORS.class,
                    FAVORITES.class,
                    GUIDE_GROUPS.class,
                    MESSAGES.class,
                    METHOD_GROUP_MEMBERS.class,
                    METHOD_GROUPS.class,
                    METHOD_PARAMETERS.class,
                    METHOD_VARIABLES.class,
                    METHODS.class,
                    OBJ_STATIC.class,
                    PART_SUBPROF_CONDS.class,
                    PART_SUBPROFS.class,
                    PARTITIONING_CONDITIONS.class,
                    PARTITIONING_PROFILES.class,
                    REPORT_OBJECTS.class,
                    REPORT_PARAM_RELATIONS.class,
                    RTL_ENTRIES.class,
                    RTL_PARAMETERS.class,
                    SETTINGS.class,
                    STATES.class,
                    STORAGE_PARAMETERS.class,
                    TRANSITIONS.class,
                    TRANSITION_METHODS.class,
                    VW_CRITERIA_COLUMNS.class,
                    LRAW.class,
                    DEPLOYMENT_SUPPLY.class,
                    HOST2PLP.class,
                    SOURCES.class,
                    SEQUENCE.class,
                    DBA_OBJECTS.class,
                    DBA_SYNONYMS.class,
                    DBA_TAB_COLUMNS.class,
                    DBA_TYPES.class,
                    DBA_COLL_TYPES.class,
                    DBA_TYPE_METHODS.class)
                            .collect(Collectors.toCollection(HashSet::new));

    /**
     * Classes that toLoad rejects. This is a deny list: each class here also appears in
     * META_CLASSES, and a class absent from it counts as loadable even if it is not registered at
     * all. The six DBA_ classes are also in META_CLASSES_EXPORT_LOCAL, so they are skipped by the
     * normal load yet picked for local export.
     */
    private static final Set<Class<? extends IMetaObject>> META_CLASSES_EXCLUDED_FROM_LOAD =
            Stream.<Class<? extends IMetaObject>>of(
                    ERRORS.class,
                    CURSORS.class,
                    CURSORS_BINDS.class,
                    CURSORS_VIEW.class,
                    DEPENDENCIES.class,
                    DEPLOYMENT_SUPPLY.class,
                    HOST2PLP.class,
                    CLASS_PARTITIONS.class,
                    PART_SUBPROF_CONDS.class,
                    PART_SUBPROFS.class,
                    PARTITIONING_CONDITIONS.class,
                    PARTITIONING_PROFILES.class,
                    DBA_OBJECTS.class,
                    DBA_SYNONYMS.class,
                    DBA_TAB_COLUMNS.class,
                    DBA_TYPES.class,
                    DBA_COLL_TYPES.class,
                    DBA_TYPE_METHODS.class)
                            .collect(Collectors.toCollection(HashSet::new));

    /**
     * Allow list for toExportLocal; unlike the exclusion set, any class not named here gives
     * false. It mixes loadable classes such as CLASSES, METHODS and SEQUENCE with the DBA_ classes
     * that toLoad turns away.
     */
    private static final Set<Class<? extends IMetaObject>> META_CLASSES_EXPORT_LOCAL =
            Stream.<Class<? extends IMetaObject>>of(
                    CLASSES.class,
                    RTL_ENTRIES.class,
                    RTL_PARAMETERS.class,
                    ENTITIES.class,
                    SEQUENCE.class,
                    DBA_OBJECTS.class,
                    DBA_SYNONYMS.class,
                    DBA_TAB_COLUMNS.class,
                    DBA_TYPES.class,
                    DBA_COLL_TYPES.class,
                    DBA_TYPE_METHODS.class,
                    METHODS.class)
                            .collect(Collectors.toCollection(HashSet::new));

    /**
     * A new stream per call, so it can be consumed again; the stream gives no way to change the
     * private set behind it.
     */
    public static Stream<Class<? extends IMetaObject>> getMetaClassesStream() {
        return META_CLASSES.stream();
    }

    /**
     * Example: toLoad(ERRORS.class) is false and toLoad(CLASSES.class) is true; a null argument
     * gives true because HashSet.contains accepts null.
     */
    public static boolean toLoad(Class<? extends IMetaObject> meta) {
        return !META_CLASSES_EXCLUDED_FROM_LOAD.contains(meta);
    }

    /**
     * Example: toExportLocal(DBA_TYPES.class) is true although toLoad(DBA_TYPES.class) is false,
     * and toExportLocal(CONTROLS.class) is false.
     */
    public static boolean toExportLocal(Class<? extends IMetaObject> meta) {
        return META_CLASSES_EXPORT_LOCAL.contains(meta);
    }

    /**
     * Inverse of getCacheName: cuts off the scheme and one separator character by position,
     * without checking that the prefix matches. Example: scheme "ABC" and cacheName
     * "ABC_CLASS_TABLES" give substring(4) = "CLASS_TABLES"; a cacheName shorter than the scheme
     * plus one character throws StringIndexOutOfBoundsException.
     */
    public static String getTableName(String scheme, String cacheName) {
        return cacheName.substring(scheme.length() + 1);
    }

    /**
     * Uses the simple class name, so the package is dropped: scheme "ABC" with CLASS_TABLES.class
     * gives "ABC_CLASS_TABLES". Simple names must therefore stay distinct across the core,
     * deployment and oracle packages for cache names to stay distinct.
     */
    public static String getCacheName(String scheme, Class<? extends IMetaObject> cls) {
        return getCacheName(scheme, cls.getSimpleName());
    }

    /**
     * Plain concatenation with an underscore, e.g. ("ABC", "METHODS") gives "ABC_METHODS"; a null
     * scheme becomes the text "null" in the prefix.
     */
    public static String getCacheName(String scheme, String cacheName) {
        return scheme + "_" + cacheName;
    }

    /**
     * Creates a blank instance through the public no-argument constructor, which every registered
     * class therefore needs. An abstract class, an interface or an inaccessible constructor ends
     * in a RuntimeException wrapping the reflective error, while anything the constructor itself
     * throws passes through unwrapped.
     */
    @SuppressWarnings("rawtypes")
    public static IMetaObject getInstance(Class<? extends IMetaObject> cls) {
        IMetaObject meta = null;
        try {
            meta = cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return meta;
    }
}
