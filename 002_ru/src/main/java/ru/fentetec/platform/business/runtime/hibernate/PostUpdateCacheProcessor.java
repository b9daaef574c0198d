package ru.fentetec.platform.business.runtime.hibernate;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.core.cache_mgr;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.business.runtime.type.Component;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.business.runtime.type.InstanceWithStringId;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.hibernate.event.PostUpdateEvent;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Сброс кэша классов при изменении некэшируемых атрибутов<br/>
 * Класс {@link PostUpdateCacheProcessor} выполняет сброс кэша, если обновлены не
 * кэшируемые атрибуты экземпляра.<br/>
 * Выполняет сброс кэша если одновременно выполняются условия:<br/>
 * - Класс экземпляра является кэшируемым<br/>
 * - Указанный перед выполнением обновления набор атрибутов не включает полный список кэшируемых
 * атрибутов для данного класса<br/>
 */
public class PostUpdateCacheProcessor {

    /**
     * Обрабатываемое событие
     */
    private PostUpdateEvent event = null;
    /**
     * Логгер
     */
    private static ILogger logger = Logger.getLogger(PostUpdateCacheProcessor.class);

    private boolean debugMode = false;
    private String entityName = null;

    public PostUpdateCacheProcessor(PostUpdateEvent event) {
        this.event = event;
    }

    /**
     * Запуск сброса кэша
     */
    public void process() {
        // result true means the class cache gets registered as changed.
        boolean result = false;
        debugMode = logger.isDebugEnabled();
        // entityName starts empty so log lines work when there is no entity.
        entityName = "";  // entityName for logger
        BaseObject obj = null;

        if (event != null && event.getEntity() instanceof BaseObject) {
            entityName = event.getEntity().toString();
            obj = (BaseObject) event.getEntity();

            String objectId = null;
            if (obj instanceof Instance) {
                objectId = valmgr._static(new Varchar2(((Instance)obj).classId)).toString();
            } else if (obj instanceof InstanceWithStringId) {
                objectId = valmgr._static(new Varchar2(((InstanceWithStringId)obj).classId)).toString();
            }
            // True when this object's identifier equals the class's static instance id. It stays
            // false for types that are neither Instance nor InstanceWithStringId.
            boolean isStatic = obj.getIdentifier().toString().equals(objectId);

            // Only classes with a cached$ value above 1 are considered. A static instance always
            // invalidates, while others invalidate only when checkDirty says so.
            if (obj.getCached$() > 1 && !isStatic) {
                result = true;
                if (debugMode) {
                    logger.debug(entityName + ": need to analyze entity attributes");
                }
                try {
                    result = checkDirty(obj);
                } catch (Throwable e) {
                    logger.error(e); // ignore
                }
            } else if (obj.getCached$() > 1 && isStatic) {
                result = true;
            }
        }
        if (debugMode) {
            logger.debug(entityName + ": reg_change is " + result);
        }

        // Помечаем класс как измененный
        if (result) {
            // Reached only when result is true, which requires obj to be a non-null BaseObject.
            Context.getPackage(cache_mgr.class).reg_change(obj.getClassId(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
        }
    }

    private boolean checkDirty(BaseObject entity){
        // With no cached column list there is nothing to compare, so the cache must be reset.
        if (entity == null || entity.getCachedCols$() == null || entity.getCachedCols$().length() == 0) {
            return true;
        }

        if (!validate()) {
            return true; // need to reset cache
        }

        prepareNotCachedCols(entity);
        // Invalidate or not according to the event predicate, after the not-cached columns are
        // set. Component values get the special handling that the lambda selects.
        return event.getPredicate().test(event, object -> object instanceof Component);
    }

    /**
     * Список некэшируемых колонок записываем в поле обрабатываемого события
     *
     * @param entity обновленный экземпляр
     */
    private void prepareNotCachedCols(BaseObject entity) {
        // Заполнение служебных полей
        event.setNotCachedColumns(entity.getCachedCols$().split(","));
        // The column list is split on commas as given, with no trimming, so the names must match
        // exactly.
        event.setSystemColumnsCached(entity.isCachedSysCols$());
        if (debugMode) {
            logger.debug(entityName + ": entity.cachedCols$ = " + entity.getCachedCols$());
            logger.debug(entityName + ": entity.cachedSysCols$ = " + event.isSystemColumnsCached());
        }
    }

    /**
     * Проверка на допустимость работы кэша<br/>
     * 1. Тип события является {@link PostUpdateEvent}<br/>
     * 2. Persister события допустимого типа<br/>
     */
    private boolean validate() {
        // For a non-null event typed as PostUpdateEvent this check cannot fail. Only a null event
        // reaches false here.
        if (!(event instanceof PostUpdateEvent)) {
            if (debugMode) {
                logger.debug(entityName + ": event is not instanceof PostUpdateEvent");
            }
            return false;
        }
        if (!event.isValidPersister()) {
            if (debugMode) {
                logger.debug(entityName + ": event.getPersister is not of valid type");
            }
            return false;
        }
        return true;
    }
}
