/*
 * Read and write access to metamodel records (classes, attributes, tables, methods, views, method
 * groups, print settings, long data and host sources) through a single implementation found by
 * ServiceUtils.lookup. Most members are abstract; the default methods are built only on
 * getViewById, getAttributeById and getClassById, so they work with any implementation. The main
 * logic is getViewColumnsWithReferences: it walks all views of a class and picks reference-like
 * columns. It picks them by a qualifier match when a qualifier is given, and otherwise by how the
 * requested target class relates to each column's target class.
 */
package ru.fentetec.platform.core.container.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.orm.Col2Obj;
import ru.fentetec.platform.core.container.orm.LongData;
import ru.fentetec.platform.core.container.orm.StateHistoryItem;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClassAttribute;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClassRelation;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClassTabColumn;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClassTable;
import ru.fentetec.platform.core.container.orm.metamodel.MetaEdocClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaGuideGroup;
import ru.fentetec.platform.core.container.orm.metamodel.MetaHostSource;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodGroup;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodGroupMember;
import ru.fentetec.platform.core.container.orm.metamodel.MetaPrintDriver;
import ru.fentetec.platform.core.container.orm.metamodel.MetaPrintMacro;
import ru.fentetec.platform.core.container.orm.metamodel.MetaSource;
import ru.fentetec.platform.core.container.orm.metamodel.MetaView;
import ru.fentetec.platform.core.container.orm.metamodel.MetaViewColumn;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Помощник доступа к метаданным
 */
public interface MetamodelDataAccess {

    /**
     * Resolved once, when the interface is initialized; getInstance always returns this shared
     * object.
     */
    MetamodelDataAccess INSTANCE = ServiceUtils.lookup(MetamodelDataAccess.class);

    static MetamodelDataAccess getInstance() {
        return INSTANCE;
    }

    MetaClass getClassById(String classId);

    Collection<MetaClass> getGuidesByIds(Collection<String> classIds);

    Collection<MetaClass> getTypesByIds(Collection<String> classIds);

    MetaClassTable getTableById(String table);

    MetaClassAttribute getAttributeById(String attributeId, String classId);

    MetaClassAttribute getAttributeByPosition(int position, String classId);

    MetaClassTable getClassTableById(String classId);

    MetaClassTable getIdByClassTable(String classId);

    MetaMethod getMethodById(String methodId);

    MetaMethod getMethodByShortName(String shortName, String classId);

    MetaView getViewById(String viewId);

    MetaMethodControl getControlById(String controlId);

    MetaMethodGroup getMethodGroupById(String methodGroupId);

    MetaEdocClass getEdocClass(String classId);

    List<MetaClassTabColumn> getAllClassColumns(String objId, String userId);

    Collection<MetaClassTabColumn> getReferenceColumns(MetaClass src, MetaClass ref);

    Collection<MetaGuideGroup> getGuideGroups();

    Collection<MetaClassTabColumn> getEditableColumns(MetaClass metaclass, String universe);

    String getRawItemById(String itemId);

    Set<String> getChildrenClasses(String classId);

    MetaView getViewByShortName(String classId);

    /**
     * Returns a new list that may be empty, e.g. for a null class or null views. A non-null qual
     * alone decides each column, and targetClassId is then ignored.
     */
    default ArrayList<MetaViewColumn> getViewColumnsWithReferences(MetaClass c, String qual, String targetClassId) {
        ArrayList<MetaViewColumn> vcr = new ArrayList<>();
        if (c == null || c.getViews() == null) {
            return vcr;
        }
        // При NOVO.BACKLINK_OLD=YES совпавшие по квалификатору колонки типа REFERENCE тоже попадают в выборку
        String backLinkOldParam = GlobalSettings.get().getSystemSettingsValue("NOVO.BACKLINK_OLD");
        // Upper-casing makes the later YES test case-insensitive; a null value stays null and
        // never equals YES.
        if (backLinkOldParam != null && !backLinkOldParam.isEmpty()) {
            backLinkOldParam = backLinkOldParam.toUpperCase();
        }
        Collection<MetaView> views = c.getAllViews();
        for (MetaView v : views) {
            List<MetaViewColumn> vc = v.getColumns();
            // Null column lists and null columns are skipped rather than failing the whole walk.
            if (vc == null)
                continue;
            for (MetaViewColumn cc : vc) {
                boolean ccAdd = false;
                if (cc == null)
                    continue;

                if (qual != null) {
                    // A column counts as reference-like if it has a non-empty reference id with an
                    // unvisible flag that is null or "0", or if its base class is REFERENCE with a
                    // flag other than "1".
                    if ((cc.getReferenceId() != null && cc.getReferenceId().length() > 0 && (cc.getUnvisible() == null || "0".equals(cc.getUnvisible())))
                            || ("REFERENCE".equals(cc.getBaseClassId()) && !"1".equals(cc.getUnvisible()))) {
                        // Незаданный квалификатор колонки считается пустым
                    	String ccQual = cc.getQual() == null ? "" : cc.getQual();
                    	// Accepts exactly one extra dot-separated level after qual: with qual "a",
                    	// "a.b" matches, but "a.b.c" is rejected by the second pattern.
                    	boolean matches = ccQual.matches("^" + qual + "\\..*") && !ccQual.matches("^" + qual + "\\..*\\..*");
                        // Without YES, REFERENCE-typed columns are dropped from prefix matches,
                        // though an exact qualifier match below still keeps them.
                        boolean matchesAndLink = "YES".equals(backLinkOldParam) ?
                                matches : matches && !"REFERENCE".equals(cc.getBaseClassId());
                        // A column is kept on exact equality, on the one-level prefix match, or
                        // when the whole qualifier is a colon followed by qual, e.g. ":a" for qual
                        // "a".
                        ccAdd = qual.equals(ccQual) || matchesAndLink || ccQual.matches(":" + qual);
                    }
                } else if (targetClassId != null && targetClassId.length() > 0 && cc.getTargetClass() != null &&
                        !"1".equals(cc.getUnvisible()) &&
                        ("REFERENCE".equals(cc.getBaseClassId()) || (cc.getReferenceId() != null && cc.getReferenceId().length() > 0))) {
                    // Reached only for a non-empty targetClassId and a visible reference-like
                    // column that has a target class; an unknown targetClassId yields null and
                    // excludes the column.
                    MetaClass targetClass = getClassById(targetClassId);
                    // The column is kept when getDistanceToParent from the requested class to the
                    // column's target class returns anything above -1.
                    ccAdd = targetClass != null && targetClass.getDistanceToParent(cc.getTargetClass()) > -1;
                }

                if (ccAdd) {
                    vcr.add(cc);
                }
            }
        }
        return vcr;
    }

    /**
     * Returns null, not an empty list, when no view has that id; otherwise it returns whatever the
     * view's getColumns gives.
     */
    default List<MetaViewColumn> getViewColumns(String viewId) {
        MetaView mview = getViewById(viewId);
        if (mview == null) {
            return null;
        }
        return mview.getColumns();
    }

    /**
     * Same lookup as getViewColumns, but it reads getAllColumns from the view.
     */
    default List<MetaViewColumn> getViewAllColumns(String viewId) {
        MetaView mview = getViewById(viewId);
        if (mview == null) {
            return null;
        }
        return mview.getAllColumns();
    }

    Collection<MetaMethodControl> getMethodAliases(MetaMethod meth);

    MetaMethodGroup getMethodGroup(MetaMethod meth, User u);

    Collection<MetaPrintMacro> getPrintMacros();

    Collection<MetaPrintDriver> getPrintDrivers();

    Collection<MetaMethodGroup> getClassMethodGroups(User u, MetaClass meta);

    /**
     * Null when the attribute is not found for that class; otherwise the attribute's self class.
     */
    default MetaClass getSelfClassByAttr(String attributeId, String classId) {
        MetaClassAttribute attr = getAttributeById(attributeId, classId);
        if (attr != null) {
            return attr.getSelfClass();
        }
        return null;
    }

    MetaClass getCollectionMetaClass(Long unid);

    MetaClass getInstanceMetaClass(Long unid);

    MetaClass getInstanceWithStringIdMetaClass(String unid);

    Col2Obj getCol2Obj(Long objCollectionPos);

    Collection<MetaClassRelation> getClassCollectionParent(MetaClass metaClass);

    Collection<StateHistoryItem> getObjectStateHistory(String unid, MetaClass classId);

    Collection<MetaSource> getMethodSources(String classId, String shortName);

    LongData getLongData(Long unid);

    void saveLongData(LongData longData);

    void deleteLongData(Long unid);

    MetaHostSource getHostSource(String hostname, String sourceId);

    MetaHostSource getHostSource(String hostname);

    void lock(Object meta);

    MetaMethodGroup createMethodGroup();

    void save(MetaMethodGroup group);

    void delete(MetaMethodGroup group);

    MetaMethodGroupMember createMethodGroupMember();

    void save(MetaMethodGroupMember member);

    void delete(MetaMethodGroupMember member);

    void refresh(MetaMethod metaMethod);

    /**
     * Разбирает sourceName на свойства для формирования условий HQL отбора источников
     *
     * @param sourceName отсюда разбираем, какой у него тип, свойство и значение и заполняем SB для подстановки в HQL
     * @param classid    класс-источник контекста
     * @param columnId   присоединяемое свойство
     * @param valueName  имя значения (добавляемое к id)
     * @param valueId    id значения, заданное в SN
     */
    boolean sn2props(String sourceName, String classid,
                     StringBuilder columnId, StringBuilder valueName, StringBuilder valueId);
}
