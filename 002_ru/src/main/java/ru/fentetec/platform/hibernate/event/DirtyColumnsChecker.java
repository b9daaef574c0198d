package ru.fentetec.platform.hibernate.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.type.ComponentType;

import ru.fentetec.platform.hibernate.impl.SessionImpl;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Описание: проверка изменённых колонок сущности после обновления
 */
public class DirtyColumnsChecker implements EventPredicate<Object> {
    private static ILogger logger = Logger.getLogger(DirtyColumnsChecker.class);

    private static final String SYS_COL_SN = "SN";

    private static final String SYS_COL_SU = "SU";

    private static final String SYS_COL_CLSID = "CLASS_ID";

    private static final String SYS_COL_COLID = "COLLECTION_ID";

    private static final String SYS_COL_STATEID = "STATE_ID";

    private static final String SYS_COL_ID = "ID";

    private PostUpdateEvent event;

    private SingleTableEntityPersister persister;

    private String entityName;

    private Predicate<Object> validObjectPredicate;

    private List<ChangedColumn> dirtyCols = new ArrayList<ChangedColumn>();

    @Override
    public boolean test(AbstractEvent event, Predicate<Object> predicate) {
        this.event = (PostUpdateEvent) event;
        this.persister = (SingleTableEntityPersister) this.event.getPersister();
        this.entityName = this.event.getEntity().toString();
        this.validObjectPredicate = predicate;

        // Plain columns give an answer in the first pass; structures saved for later are checked
        // field by field only if that pass finds nothing.
        if (prepareAndAnalyzeDirtyCols())
            return true;

        return analyzeDirtyStructures();
    }

    /**
     * Подготовка к анализу изменений и первый проход
     */
    private boolean prepareAndAnalyzeDirtyCols() {
        if (logger.isDebugEnabled())
            logger.debug(entityName + ": prepareAndAnalyzeDirtyCols()");

        // Reset on each call so columns from a previous event are not rechecked.
        dirtyCols = new ArrayList<ChangedColumn>();

        for (int dirtyProperty : event.getDirtyProperties()) {
            ChangedColumn col = prepareDirtyCol(dirtyProperty);

            // Service columns (SN, SU) never count as a change.
            if (col.isServiced())
                continue;

            // A cached non-system column, or any system column when system columns are cached, is
            // a change at once; everything else is kept for the second pass.
            if (!col.isSystem() && !col.isNotCached())
                return true;
            if (col.isSystem() && event.isSystemColumnsCached())
                return true;

            dirtyCols.add(col);
        }
        return false;
    }

    /**
     * Формирование описания изменённой колонки в виде ChangedColumn
     */
    private ChangedColumn prepareDirtyCol(int propertyIndex) {
        ChangedColumn col = new ChangedColumn();
        col.setColName(persister.getPropertyColumnNames(propertyIndex));

        col.setNewState(event.getState()[propertyIndex]);
        col.setOldState(event.getOldState()[propertyIndex]);

        // A property spanning more than one column, or whose old or new value passes the
        // predicate, is a structure.
        col.setStructure((col.getColName() != null && col.getColName().length > 1) ||
                validObjectPredicate.test(col.getNewState()) || validObjectPredicate.test(col.getOldState()));

        // A missing side of a structure is replaced by an empty instance of the other side's class
        // so both can be compared; a failure is only printed.
        try {
            if (col.isStructure() && col.getNewState() == null)
                col.setNewState(col.getOldState().getClass().newInstance());
            if (col.isStructure() && col.getOldState() == null)
                col.setOldState(col.getNewState().getClass().newInstance());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // System and service flags are set only for single-column values, from the first column
        // name.
        if (!col.isStructure()) {
            col.setSystem(isSystemCol(col.getColName()[0]));
            col.setServiced(isServiceCol(col.getColName()[0]));
        }
        col.setNotCached(isNotCachedCol(col));
        col.setProp(persister.getEntityMetamodel().getProperties()[propertyIndex]);

        if (logger.isDebugEnabled())
            logger.debug(entityName + ": colName = " + String.join(",", col.getColName()) + "; col.Structure = "
                    + col.isStructure() + "; col.System = " + col.isSystem() + "; col.Serviced = " + col.isServiced()
                    + "; col.NotCached = " + col.isNotCached());

        return col;
    }

    private boolean isNotCachedCol(ChangedColumn changedCol) {
        String[] colName = changedCol.getColName();
        boolean res = false;

        // With no column names or no not-cached list, the column counts as cached and
        // notCachedSubs stays null.
        if (colName == null || colName.length == 0 || event.getNotCachedColumns() == null || event.getNotCachedColumns().length == 0)
            return res;

        boolean[] notCachedColNames = new boolean[colName.length];

        int subIndex = 0;

        // Names are compared case-insensitively; null entries in the not-cached list are skipped.
        // Example: columns A,B with list {"b"} give subs false,true and a result of true.
        for (String columnName : colName) {
            boolean flag = false;

            for (String notCachedColumn : event.getNotCachedColumns()) {
                if (notCachedColumn == null || !notCachedColumn.equalsIgnoreCase(columnName))
                    continue;

                res = true;
                flag = true;

                break;
            }

            notCachedColNames[subIndex] = flag;
            subIndex++;
        }
        changedCol.setNotCachedSubs(notCachedColNames);

        return res;
    }

    /**
     * Matches CLASS_ID, COLLECTION_ID, ID and STATE_ID ignoring case; null is not a system column.
     */
    public static boolean isSystemCol(String colName) {
        if (colName == null)
            return false;

        String tmp = colName.toUpperCase();
        if (tmp.equals(SYS_COL_CLSID) || tmp.equals(SYS_COL_COLID) || tmp.equals(SYS_COL_ID) || tmp.equals(SYS_COL_STATEID))
            return true;

        return false;
    }

    /**
     * Matches SN and SU ignoring case; null is not a service column.
     */
    public static boolean isServiceCol(String colName) {
        if (colName == null)
            return false;

        String tmp = colName.toUpperCase();
        if (tmp.equals(SYS_COL_SN) || tmp.equals(SYS_COL_SU))
            return true;

        return false;
    }

    private boolean analyzeDirtyStructures() {
        if (logger.isDebugEnabled())
            logger.debug(entityName + ": analyzeDirtyStructures()");

        for (ChangedColumn col : dirtyCols) {
            if (!col.isStructure())
                continue;

            if (analyzeDirtyStructure(col))
                return true;
        }

        return false;
    }

    /**
     * A structure whose type is not a ComponentType is always treated as changed.
     */
    private boolean analyzeDirtyStructure(ChangedColumn col) {
        if (logger.isDebugEnabled())
            logger.debug(entityName + ": analyzeDirtyStructure() " + String.join(",", col.getColName()));

        if (!(col.getProp().getType() instanceof ComponentType))
            return true;

        ComponentType compType = (ComponentType) col.getProp().getType();
        Object[] xvalues = compType.getPropertyValues(col.getOldState());
        Object[] yvalues = compType.getPropertyValues(col.getNewState());
        SessionImplementor sessionImplementor = ((SessionImpl) event.getSession()).getHibernateSessionWrapper();

        // Assumes notCachedSubs has an entry per sub-property; it is indexed by sub-property while
        // it was built per column.
        for (int i = 0; i < xvalues.length; i++) {
            int len = compType.getSubtypes()[i].getColumnSpan(sessionImplementor.getFactory());

            // Single-column subtypes use the plain dirty check; multi-column ones pass a
            // one-element checkable mask.
            if (len <= 1) {
                boolean dirty = compType.getSubtypes()[i].isDirty(xvalues[i], yvalues[i], sessionImplementor);

                if (dirty && !col.getNotCachedSubs()[i]) {
                    if (logger.isDebugEnabled())
                        logger.debug(entityName + ": analyzeDirtyStructure(): dirty = " + dirty
                                + "; compType.getPropertyNames()[" + i + "] = " + compType.getPropertyNames()[i]
                                + "; col.getNotCachedsubs()[" + i + "] = " + col.getNotCachedSubs()[i]);

                    return true;
                }
            } else {
                boolean dirty = compType.getSubtypes()[i].isDirty(xvalues[i], yvalues[i], new boolean[] { true },
                        sessionImplementor);

                if (dirty && !col.getNotCachedSubs()[i]) {
                    if (logger.isDebugEnabled())
                        logger.debug(entityName + ": analyzeDirtyStructure(): dirty = " + dirty
                                + "; compType.getPropertyNames()[" + i + "] = " + compType.getPropertyNames()[i]
                                + "; col.getNotCachedsubs()[" + i + "] = " + col.getNotCachedSubs()[i]);

                    return true;
                }
            }
        }
        return false;
    }

}
