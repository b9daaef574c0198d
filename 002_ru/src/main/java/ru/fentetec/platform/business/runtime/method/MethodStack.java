package ru.fentetec.platform.business.runtime.method;

import java.sql.Connection;
import java.util.NoSuchElementException;
import java.util.Stack;

import ru.fentetec.platform.business.runtime.dao.IDataSourceService;
import ru.fentetec.platform.business.runtime.exception.ExistingStateOfPackagesHasBeenDiscardedException;
import ru.fentetec.platform.core.container.ContextBackend;
import ru.fentetec.platform.core.container.ContextItem;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.connection.ConnectionService;
import ru.fentetec.platform.core.container.connection.session.initialization.InitSessionLevel;
import ru.fentetec.platform.core.container.osgi.ServicesFactory;
import ru.fentetec.platform.core.dao.DatabaseType;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Стэк методов бизнес-логики. Привязан к сессии.
 */
public class MethodStack extends Stack<IMethod> implements ContextItem
{
    private static final long serialVersionUID = 1L;
    
    private static final ILogger logger = Logger.getLogger(MethodStack.class);

    /**
     * Размер стека. ключ для сохранения параметра
     */
    private static final String ATTRIBUTE_SIZE = "size";

    /**
     * Текущий тип БД. ключ для сохранения параметра
     */
    private static final String ATTRIBUTE_DB_TYPE = "db-type";

    private static final IDataSourceService DATASOURCE_SERVICE = ServiceUtils.lookup(IDataSourceService.class);

    /**
     * Бэкэнд контекстного реестра
     */
    private ContextBackend backend;

    /**
     * Признак, что от стэка что-либо взято и его нужно потом сохранить (store()). 
     * При отсутствии операций сохранение можно пропустить
     */
    private boolean mustStore;

    /**
     * Текущий тип БД в сессии
     */
    private DatabaseType dbType;

    /**
     * Возвращает стэк методов, объект привязан к текущей сессии
     * @return стэк методов
     */
    public static MethodStack get()
    {
        return get(false);
    }

    /**
     * force is passed to the session lookup; restoreForVirtualSession uses it after switching the
     * virtual session ID.
     */
    private static MethodStack get(boolean force)
    {
        // Получить контекст сессии
        MethodStack stack = SessionContext.get().getItem(MethodStack.class, true, force);

        // При восстановлении стэка обновить текущий адаптер в сессии, если стэк не пустой
        if (stack.size() > 0) {
            // Peeking a restored stack may lazily load the top method from the backend before its
            // class ID is read.
            OperationContext.get().setDAO(DATASOURCE_SERVICE.getClassDAO(stack.getCurrentAdapter().getCurrentClassId()));
        }

        if (stack.dbType != null) {
            // Установить в DatasourceService текущий тип БД в сессии 
            DATASOURCE_SERVICE.setCurrentDatabaseType(stack.dbType);
        }

        return stack;
    }

    public static void restoreForVirtualSession(String virtualSessionId)
    {
        SessionContext.get().setVirtualSessionId(virtualSessionId);
        get(true);
    }

    /**
     * Флаг валидности стэка (сбрасывается через markAsInvalid())
     */
    private boolean valid = true;

    /**
     * Совместимость со старым кодом
     * @param method_id идентификатор вызываемого метода
     * @return идентификатор текущего фрейма
     */
    @Deprecated
    public String beginMethod(String method_id)
    {
        IMethod instance = null;
        if (isEmpty()) {
            this.valid = true;

            // Инициализация системных контекстов сессии, если что-то изменилось (пакеты и т.п.)
            if (ServicesFactory.isBundleVersionChanged()) {
                // Инициализация системных контекстов
                SessionContext.fireInitContext();
            }
        } else {
            // Проверка того, что стэк не устарел и был сброшен
            check();
        }

        // Получить тип БД операции и переключить на него текущий тип БД
        DatabaseType type = DATASOURCE_SERVICE.getMethodDatabaseType(method_id);
        switchDatabaseType(type);

        // Once a Core1 method with the same DB type is on the stack, every nested method of that
        // type runs as a Core1 provider.
        if (!isCore1MethodStackByDatabaseType(type)) {
            // Выбор ядра исполнения операции
            instance = MethodFactory.isCore1Method(method_id) ? MethodFactory.createProvider(method_id) : MethodFactory.createAdapter(method_id);
        } else {
            // В стеке уже есть метод ТЯ1 с этим типом БД - выполнение только на уровне ядра 1
            instance = MethodFactory.createProvider(method_id);
        }
        instance.setDatabaseType(type);

        push(instance);
        // После любого добавления или удаления из методстэк нужно будет сохранить
        mustStore = true;

        // Вернуть текущий фрейм
        return getCurrentFrame();
    }

    private void beginCore1Chain()
    {
        // Оповещение о начале бизнес транзакции для ядра 1
        logger.debug("Начинается бизнес транзакция ТЯ1.");
        Connection cn = OperationContext.get().getCurrentConnection();
        // Order matters: the connection is set to heavy initialization before user context items
        // are uploaded to it.
        ConnectionService.setInitializationLevel(cn, InitSessionLevel.HEAVY_INITIALIZATION);
        // Если начинается новая цепочка методов, инициализируем контекст сессии
        SessionContext.get().uploadUserContextItems(cn);
        logger.debug("Контекст сессии ТЯ1 инициализирован.");
        // Постоянное удержание сессии
        ConnectionService.setCloseDelayTime(cn, -1L);
        logger.debug("Удержание сессии.");
    }

    private void endCore1Chain(DatabaseType newDbType, boolean holdSession)
    {
        logger.debug("Завершена бизнес транзакция ТЯ1.");
        if (!holdSession) {
            logger.debug("Отпускаем удерживаемую сессию.");
            // Отпустить удерживаемую сессию
            ConnectionService.setDefaultCloseDelayTime(OperationContext.get().getCurrentConnection());
        }

        // Переключить тип БД
        if (newDbType != null) {
            switchDatabaseType(newDbType);
        }

        // После переключения активной сессии нужно переустановить ассоциированный
        // с ней контекст
        SessionContext.get().downloadUserContextItems(OperationContext.get().getCurrentConnection());
        logger.debug("Контекст сессии ТЯ2 инициализирован.");
        // Также после переключения на новую сессию нужно все данные этой сессии пометить как сессионно неактуальные
        OperationContext.get().getCurrentSession().clear();
        logger.debug("Все объекты из кэша текущей сессии Hibernate помечены для обновления.");
    }

    /**
     * Остановить операцию
     * Совместимость со старым кодом
     * @param frame Фрейм операции для остановки
     */
    public void endMethod(String frame)
    {
        endMethod(frame, false);
    }

    /**
     * Остановить операцию по фрейму.
     * @param frame Фрейм операции для остановки
     * @param holdSession Признак удержания текущей сессии при
     * завершении цепочки ТЯ1
     */
    public void endMethod(String frame, boolean holdSession)
    {
        if (isEmpty() || frame == null || frame.isEmpty()) {
            return;
        }

        // Запомнить, является ли верхний метод методом ТЯ1
        boolean topIsCore1Method = isCore1MethodStack();

        // Удаление методов из стэка с указанием фрейма
        int di;
        try {
            // The frame is the index of the method to remove; it and everything above it are
            // popped, e.g. frame "1" on size 4 leaves size 1.
            di = Integer.parseInt(frame);

            // Out-of-range and non-numeric frames both end as IllegalArgumentException; mustStore
            // is set only for a valid frame.
            if (di >= size() || di < 0) {
                throw new NumberFormatException();
            }

            mustStore = true;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("Invalid frame [%s]", frame));
        }

        while (size() > di) {
            // pop clears the method's locks; the backend slot for the popped index is then erased
            // so a later restore cannot bring it back.
            pop();

            // Удалить сохранённый в бэкенде элемент
            backend.putAttribute("item." + size(), null);

            // Опустевший стэк снова считается валидным
            if (!this.valid && isEmpty()) {
                this.valid = true;
            }
        }

        // Для того, чтобы не переключить тип БД еще раз, как перед началом выполнения
        // операции, это будет происходить внутри endCore1Chain
        DatabaseType newDbType = null;
        // Выполняется, если все еще не все вышли из стэка
        if (!isEmpty()) {
            /*
             * Для определения типа БД берем тип первой
             * с вершины стэка не равной null-у операции
             */
            for (int i = size() - 1; i >= 0; i--) {
                // get may lazily load the method from the backend, throwing AssertionError if it
                // is missing there.
                IBaseMethod instance = get(i);
                if (instance != null) {
                    // Ставим новый тип стэка как у предыдущей операции
                    newDbType = instance.getDatabaseType();
                    break;
                }
            }
        } else {
            // Стэк закончился - удалить пакеты сессии
            SessionContext.get().removePackages();

            // Сбросить текущий тип БД
            dbType = null;
        }

        // The Core1 state is sampled before popping; leaving the Core1 chain triggers
        // endCore1Chain, which performs the DB type switch itself.
        if (topIsCore1Method && !isCore1MethodStack()) {
            // Выход из цепочки ТЯ1
            endCore1Chain(newDbType, holdSession);
        } else if (newDbType != null) {
            // Если определилось переключение типа БД - переключить
            switchDatabaseType(newDbType);
        }
    }

    /**
     * Добавить в стэк метод (бизнес-транзакция) v.1 (компилируемый).
     * @param method_id String идентификатор вызываемого метода
     * @return currentFrame String идентификатор текущего фрейма
     */
    public String beginMethodCore1(String method_id)
    {
        // A new Core1 chain starts on an empty stack or when the top is a Core2 method; nested
        // Core1 calls only check validity.
        if (isEmpty() || isCore2MethodStack()) {
            // Начинается новая цепочка методов
            beginCore1Chain();
        } else {
            // Проверка того, что стэк не устарел и был сброшен
            check();
        }
        // Создание метода
        IMethod instance = MethodFactory.createProvider(method_id);
        // Определение типа БД, в котором нужно выполнить метод
        DatabaseType type = DATASOURCE_SERVICE.getMethodDatabaseType(method_id);
        // Переключить тип БД в DS
        switchDatabaseType(type);
        // Укажем методу его тип БД, чтобы определять, когда в стеке закончится данный тип БД
        // (см. endMethod(String frame))
        instance.setDatabaseType(type);
        // Добавление в стэк
        push(instance);

        mustStore = true;

        // Вернуть текущий фрейм
        return getCurrentFrame();
    }

    /**
     * Добавить в стэк метод (бизнес-транзакция) v.2 (интерпретируемый).
     * @param method_id String идентификатор вызываемого метода
     * @return currentFrame String идентификатор текущего фрейма
     */

    public String beginMethodCore2(String method_id)
    {
        if (isEmpty()) {
            this.valid = true;

            // Инициализация системных контекстов сессии, если что-то изменилось (пакеты и т.п.)
            if (ServicesFactory.isBundleVersionChanged()) {
                // Инициализация системных контекстов
                SessionContext.fireInitContext();
            }
        } else if (!this.valid || isCore1MethodStack()) {
            // Стэк сброшен или на вершине стэка метод ТЯ1
            throw new ExistingStateOfPackagesHasBeenDiscardedException();
        }

        IMethod instance = MethodFactory.createAdapter(method_id);

        // Определение типа БД, в котором нужно выполнить метод
        DatabaseType type = DATASOURCE_SERVICE.getMethodDatabaseType(method_id);
        // Переключить тип БД в DS
        switchDatabaseType(type);
        // Укажем методу его тип БД, чтобы определять, когда в стеке закончится данный тип БД
        // (см. endMethod(String frame))
        instance.setDatabaseType(type);

        push(instance);

        mustStore = true;

        // Вернуть текущий фрейм
        return getCurrentFrame();
    }

    /**
     * Переключает текущий тип БД
     * @param type новый тип БД
     */
    private void switchDatabaseType(DatabaseType type)
    {
        // Переключить тип БД в DS
        DATASOURCE_SERVICE.setCurrentDatabaseType(type);
        // Переключить тип БД в нашем поле (в дальнейшем сохранится в ATTRIBUTE_DB_TYPE)
        dbType = type;
    }

    public boolean isCore1MethodStack()
    {
        IBaseMethod m = peek();
        // A null result from peek means an empty stack, and then neither core check is true.
        return m != null && m.isProxy();
    }

    public boolean isCore2MethodStack()
    {
        IBaseMethod m = peek();
        return m != null && !m.isProxy();
    }

    private boolean isCore1MethodStackByDatabaseType(DatabaseType type)
    {
        if (!isEmpty()) {
            for (int i = size() - 1; i >= 0;i--) {
                IBaseMethod instance = get(i);
                if (instance != null) {
                    // The nearest method with the same DB type decides; methods with other types
                    // are skipped.
                    if (type.equals(instance.getDatabaseType())) {
                        return instance.isProxy();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Вернуть идентификатор текущего фрейма
     * @return String
     */
    public String getCurrentFrame()
    {
        // The frame is the top index as a string, e.g. size 3 gives "2"; null when empty.
        return isEmpty() ? null : Integer.toString(size() - 1);
    }

    /**
     * Возвращает текущий метод
     * @return текущий метод
     */
    public IMethod getCurrentAdapter()
    {
        check();
        return this.peek();
    }

    /*
     * Возвращает метод, который под текущим
     */
    public IMethod getUnderTopAdapter()
    {
        check();

        int stackSize = this.size();
        if (stackSize < 2) {
            return null;
        }

        return get(stackSize - 2);
    }

    /**
     * Проверка того, что стэк валиден, если не валиден - то выкинуть
     * исключение
     */
    private void check()
    {
        if (!this.valid) {
            throw new ExistingStateOfPackagesHasBeenDiscardedException();
        }
    }

    /**
     * Возвращает метод, загружая его из бэкенда, если он ещё не восстановлен
     */
    @SuppressWarnings("squid:S1644")
    @Override
    public IMethod get(int index)
    {

        IMethod instance = super.get(index);
        if (instance == null) {
            instance = lazyLoadMethod(index);
        }
        return instance;
    }

    @Override
    public IMethod pop()
    {
        IMethod instance = super.pop();
        if (instance != null) {
            instance.insureClearLocks();
        }
        return instance;
    }

    @Override
    public IMethod peek()
    {

        if (isEmpty()) {
            return null;
        }

        IMethod instance = super.peek();
        // After restore, slots hold null until first access; those entries are loaded from the
        // backend on demand.
        return instance == null ? lazyLoadMethod(size() - 1) : instance;
    }

    private MethodInterface lazyLoadMethod(int index) throws AssertionError
    {
        // Loading marks the stack dirty so the loaded instance is saved again in store.
        mustStore = true;
        MethodInterface instance = (MethodInterface)backend.getAttribute("item." + index);

        if (instance != null) {
            instance.prepareOperation();

        } else {
            // A null slot with no backend entry means stored state is inconsistent, so it is
            // reported as AssertionError with the index.
            throw new AssertionError(index);
        }

        this.set(index, instance);

        return instance;
    }

    @Override
    public void restore(ContextBackend backend)
    {
        this.backend = backend;
        Integer sizeAttribute = (Integer)backend.getAttribute(ATTRIBUTE_SIZE);
        if (sizeAttribute != null) {

            int size = sizeAttribute.intValue();
            for (int i = 0; i < size; i++) {
                // Only placeholders are added; the methods are loaded lazily in get and peek, so
                // size is correct without deserializing items.
                super.add(null);
            }
        }
        dbType = (DatabaseType)backend.getAttribute(ATTRIBUTE_DB_TYPE);
    }

    @Override
    public void store()
    {
        // Without mustStore nothing is written, so a stack that was only restored and not touched
        // leaves the backend as it was.
        if (mustStore) {
            int size = size();

            backend.putAttribute(ATTRIBUTE_SIZE, Integer.valueOf(size));
            for (int i = 0; i < size; i++) {
                IBaseMethod item = super.get(i);
                // Slots never loaded stay null and are skipped, keeping their previously stored
                // backend entries.
                if (item != null) {
                    backend.putAttribute("item." + i, item);
                }

            }
            backend.putAttribute(ATTRIBUTE_DB_TYPE, dbType);
        }
    }

    /**
     * Получение операции по её ID
     * @param metaMethodId ID операции
     * @return операция из стэка
     */
    public IMethod getMethodAdapter(String metaMethodId)
    {
        check();
        // Поиск с конца
        if (metaMethodId != null) {
            for (int i = this.size() - 1; i >= 0; i--) {
                IMethod m = get(i);
                if (metaMethodId.equals(m.getMethodId())) {
                    return m;
                }
            }
        }

        throw new NoSuchElementException("Операция не найдена в стеке (ID=" + metaMethodId + ")");
    }

    public void markAsInvalid()
    {
        this.valid = false;
    }

    @Override
    public void clear()
    {
        // Backend attributes are erased before super.clear while size still covers every item
        // slot.
        backend.putAttribute("size", null);
        for (int i = 0, size = size(); i < size; i++) {
            backend.putAttribute("item." + i, null);
        }
        backend.putAttribute("db-type", null);
        mustStore = false;
        super.clear();
    }

    public String beginSubMethod(String topMethodId, String subMethodId) throws RuntimeException {
        String subMethodKey;
        IMethod topMethod = getTopMethod(topMethodId);
        subMethodKey = topMethod.beginSubMethod(subMethodId);
        mustStore = true;
        return subMethodKey;
    }


    public void endSubMethod(String topMethodId, String subMethodKey) throws RuntimeException {
        IMethod topMethod = getTopMethod(topMethodId);
        topMethod.endSubMethod(subMethodKey);
        mustStore = true;
    }


    public IMethod getTopMethod(String topMethodId) throws RuntimeException {
        IMethod topMethod = getCurrentAdapter();
        // Only the top method can own submethods here; a lower method with the same ID is
        // rejected.
        if (topMethod != null && topMethod.getMethodId().equals(topMethodId)) {
            return topMethod;
        }
        throw new IllegalArgumentException("Операция не верхняя в стеке (ID = " + topMethodId + ")");
    }
}
