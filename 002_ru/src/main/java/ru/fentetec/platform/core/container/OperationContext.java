package ru.fentetec.platform.core.container;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import ru.fentetec.platform.core.container.connection.AppAdm;
import ru.fentetec.platform.core.container.connection.ConnectionService;
import ru.fentetec.platform.core.container.connection.session.SessionNotExistException;
import ru.fentetec.platform.core.container.connection.session.UserSessionChecker;
import ru.fentetec.platform.core.container.connection.session.initialization.InitSessionLevel;
import ru.fentetec.platform.core.container.util.ExceptionHelper;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.core.dao.InvalidSavepointException;
import ru.fentetec.platform.core.dao.TransactionContext;
import ru.fentetec.platform.core.dao.TransactionWarningException;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.exception.HibernateException;
import ru.fentetec.platform.hibernate.exception.HibernateExceptionHandleService;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Контекст выполнения запроса.
 * Типичное использование в центральных точках входа Java-слоя:
 *
 * <pre>
 * try {
 *     OperationContext.establish(dao);
 *     ...
 *     operation code (optionally using autonomous blocks)
 *     ...
 * } finally {
 *     OperationContext.revoke();
 * }
 * </pre>
 * Здесь можно вызывать методы получения транзакции и управления ею,
 * методы поддержки исключений, методы проведения автономной транзакции,
 * методы получения и использования текущего сеанса БД.
 *
 */
public class OperationContext {

    private static final ILogger LOG = Logger.getLogger(OperationContext.class);

    private static final String AUTONOMOUS_IN_CURRENT_SESSION = "autonomous.in.current.session";

    /**
     * There is one context per thread. The static methods below only see the context bound to the
     * calling thread.
     */
    private static final ThreadLocal<OperationContext> contextHolder = new ThreadLocal<>();

    private boolean checkUserSession = true;

    /**
     * Доступ к БД через единую точку DAO.
     */
    private DAO dao;
    /**
     * Контейнер управления прикладными сессиями
     */
    private SessionContext sessionContext;
    /**
     * Объект для транзакций при работе с DAO.
     */
    private TransactionContext transactionContext;
    /**
     * Признак, что контекст создан для локального вызова холдера, после обработки контекст обязан стереть сессию из кеша 
     */
    private boolean local;
    /**
     * Менеджер блокировки объектов. Служит для выполнения условия, что объект
     * блокируется только один раз в какой-то метод валидация/исполнение
     */
    private ObjectLockManager objectLockManager;
    /**
     * Признак, что контекст был создан для автономного блока и к основному контексту
     * не имеет никакого отношения.
     * <p>
     * При закрытии этого контекста соединение необходимо закрыть немедленно.
    */
    private boolean autonomousContext;

    /**
     * Создание нового контекста операции. Новый контекст будет положен во внутренний ThreadLocal.
     * @param dao DAO
     */
    public static void establish(DAO dao) {
        set(new OperationContext(dao));
    }

    /**
     * Re-binds a context that detach removed earlier. Its suspended transaction is resumed on this
     * thread and the stored reference is cleared, so it cannot be resumed twice.
     */
    public static void establish(OperationContext context) {
        TransactionContext.resume(context.transactionContext);
        context.transactionContext = null;
        set(context);
    }

    /**
     * Освобождение контекста текущей операции (надо затереть во внутреннем ThreadLocal).
     */
    public static void revoke() {
        // Does nothing when no context is bound. The finally block unbinds the context even if
        // dispose throws.
        if (isEstablished()) {
            try {
                get().dispose();
            } finally {
                set(null);
            }
        }
    }

    private static void set(OperationContext context) {
        contextHolder.set(context);
    }

    /**
     * Получение текущего контекста операции (из внутреннего ThreadLocal).
     * @return Контекст операции
     * @throws AssertionError если контекст операции не инициализирован
     */
    public static OperationContext get() {
        OperationContext context = contextHolder.get();
        if (context == null)
            throw new AssertionError("No request context in current thread");
        return context;
    }

    /**
     * Проверка наличия текущего контекста операции (иницилизирован ли внутренний ThreadLocal).
     * @return Признак наличия
     */
    public static boolean isEstablished() {
        return contextHolder.get() != null;
    }

    /**
     * Открепление текущего контекста от вызывающего потока. Контекст продолжает использоваться.
     * После открепления могут образоваться несколько контекстов, открепленных от текущега потока.
     * Возвращается открепленный контекст
     * @return Текущий контекст операции
     */
    public static OperationContext detach() {
        // Suspends the thread's transaction and keeps it inside the context, so establish(context)
        // can resume it later, possibly on another thread.
        OperationContext context = get();
        context.transactionContext = TransactionContext.suspend();
        set(null);
        return context;
    }

    private boolean autonomousInCurrentSession = false;

    private LongTransaction longTransaction;

    /**
     * Управление исключениями
     */
    private Stack<CoreRuntimeException> exceptions = new Stack<>();

    private final MapBackend backend = new MapBackend();

    private int viewDataStreamJob = 0;

    private ConnectionService connectionService = new ConnectionService();

    private Map<String, Object> attributes = new HashMap<>();

    private OperationContext(DAO dao) {
        this.dao = dao;
    }

    public ConnectionService accessConnectionService() {
        return connectionService;
    }

    /**
     * Доступ к текущему подключению к СУБД
     * @return Текущее подключение
     */
    public Connection getCurrentConnection() {
        return dao.getCurrentConnection();
    }

    /**
     * Доступ к текущей сессии работы с СУБД
     * @return Текущая сессия
     */
    public Session getCurrentSession() {
        Session session = dao.getCurrentSession();
        // Every session request checks that the application user session still exists. Each time
        // this runs there is a database lookup through UserSessionChecker.
        checkUserSession(session.getConnection());
        return session;
    }

    public Database getCurrentDatabase() {
        return dao.getDatabaseUnit().getDatabase(dao.getCurrentDatabaseType());
    }

    /**
     * Установка интерфейса доступа к данным
     * @param dao DAO
     */
    public void setDAO(DAO dao) {
        this.dao = dao;
    }

    /**
     * Доступ к интерфейсу доступа к данным
     * @return DAO
     */
    public DAO getDAO() {
        return dao;
    }

    public Integer getSessionId() {
        return sessionContext.getUserSessionId(dao);
    }

    /**
     * The check is skipped when checking was disabled, when the connection has no AppAdm, or when
     * AppAdm has no session id.
     */
    private void checkUserSession(Connection connection) {
        if (!checkUserSession) {
            return;
        }

        AppAdm adm = ConnectionService.getAppAdm(connection);
        if (adm == null) {
            return;
        }

        if (adm.getSessionId() == null) {
            return;
        }

        if (!UserSessionChecker.checkSessionExists(adm)) {
            // Checking is switched off before throwing, so later calls on this context do not
            // throw the same error again.
            checkUserSession = false;
            throw new SessionNotExistException();
        }
    }

    public void disableUserSessionChecker(){
        checkUserSession = false;
    }
    /**
     * Исполнение блока с заданным DAO
     * @param block Блок
     * @param dao DAO
     * @return Результат исполнения
     */
    public <Result> Result doWithDAO(final FunctionBlock<Result> block, DAO dao) {
        Result result = null;
        // The previous DAO is restored in finally, so a block that throws cannot leave this
        // context on the temporary DAO.
        DAO previousDao = this.dao;
        try {
            setDAO(dao);
            result = block.invoke();
        } finally {
            setDAO(previousDao);
        }
        return result;
    }

    /**
     * Исполнение блока с заданным DAO
     * @param block Блок
     * @param dao DAO
     */
    public void doWithDAO(final ProcedureBlock block, DAO dao) {
        doWithDAO(new FunctionBlock<Object>() {
            @Override
            public Object invoke() {
                block.invoke();
                return null;
            }
        }, dao);
    }

    //
    // автономные блоки
    //

    public <Result> Result doAutonomousBlockSystem(FunctionBlock<Result> block) {
        return doAutonomousBlock(block, false, true);
    }
    /**
     * Исполнение блока в автономной транзакции. В блоке идет подключение сессии БД с
     * текущим пользователем
     * @param block Блок
     * @return Результат исполнения
     */
    public <Result> Result doAutonomousBlock(final FunctionBlock<Result> block) {
        return doAutonomousBlock(block, true);
    }

    /**
     * Исполнение блока в автономной транзакции. При указании useUserContext блок будет исполняться с подключением сессии БД с
     * текущим пользователем
     * @param block Блок
     * @param useUserContext Признак необходимости использования текущего пользователя
     * @return Результат исполнения
     */
    public <Result> Result doAutonomousBlock(final FunctionBlock<Result> block, boolean useUserContext) {
        return doAutonomousBlock(block, useUserContext, false);
    }

    /**
     * Исполнение блока в автономной транзакции. При указании useUserContext блок будет исполняться с подключением сессии БД с
     * текущим пользователем
     * @param block Блок
     * @param useUserContext Признак необходимости использования текущего пользователя
     * @param fromSystem  Признак, что исполнение осуществляется как часть системного вызова
     * @return Результат исполнения
     */
    public <Result> Result doAutonomousBlock(final FunctionBlock<Result> block, boolean useUserContext, boolean fromSystem) {
        Result result = null;
        // When the autonomous-in-current-session setting is on, a non-system block is not
        // autonomous. It runs in the current transaction, and only a flag is set that turns commit
        // and rollback into no-ops. System calls always take the real autonomous path.
        if (!fromSystem && GlobalSettings.get().isContainerSettingEnabled(AUTONOMOUS_IN_CURRENT_SESSION)) {
            // The old flag value is saved so nested blocks restore it correctly.
            boolean externalAutonomousInCurrentSession = autonomousInCurrentSession;
            try {
                autonomousInCurrentSession = true;
                result = block.invoke();
            } finally {
                autonomousInCurrentSession = externalAutonomousInCurrentSession;
            }
        } else {
            // Real autonomous path. The outer transaction, the exception stack, the lock manager,
            // the autonomous flag and the connection settings are all saved first, because the
            // block gets fresh copies of each. All of them are restored in finally, even when the
            // block throws.
            TransactionContext externalTransaction = TransactionContext.suspend();
            Stack<CoreRuntimeException> externalExceptions = exceptions;
            ObjectLockManager externalObjectLockManager = objectLockManager;
            boolean externalAutonomousContext = autonomousContext;
            InitSessionLevel externalInitializationLevel = ConnectionService.get().getRequiredInitializationLevel();
            boolean externalCloseDelay = ConnectionService.get().hasConnectionCloseDelayEnabled();
            try {
                autonomousContext = true;
                exceptions = new Stack<>();
                // Set to null so that getObjectLockManager creates a separate manager for the
                // block. Locks taken inside the block do not affect the outer pass.
                objectLockManager = null;
                TransactionContext.establish();
                ConnectionService.get().setRequiredInitializationLevel(useUserContext ? InitSessionLevel.LIGHT_INITIALIZATION : InitSessionLevel.WITHOUT_INITIALIZATION);
                // Close delay is turned off inside the block. This fits the note that an
                // autonomous context's connection must be closed right away.
                ConnectionService.get().setConnectionCloseDelayEnabled(false);
                result = block.invoke();
            } finally {
                // The block's own transaction is revoked before the outer one is resumed. In this
                // order the inner transaction is never left open on the thread.
                TransactionContext.revoke();
                TransactionContext.resume(externalTransaction);
                ConnectionService.get().setConnectionCloseDelayEnabled(externalCloseDelay);
                ConnectionService.get().setRequiredInitializationLevel(externalInitializationLevel);
                objectLockManager = externalObjectLockManager;
                exceptions = externalExceptions;
                autonomousContext = externalAutonomousContext;
            }
        }
        return result;
    }

    public void doAutonomousBlockSystem(ProcedureBlock block) {
        doAutonomousBlock(block, false, true);
    }

    /**
     * Исполнение блока в автономной транзакции. В блоке идет подключение сессии БД с
     * текущим пользователем
     * @param block Блок
     */
    public void doAutonomousBlock(final ProcedureBlock block) {
        doAutonomousBlock(block, true);
    }

    /**
     * Исполнение блока в автономной транзакции. При указании useUserContext блок будет исполняться с подключением сессии БД с
     * текущим пользователем
     * @param block Блок
     * @param useUserContext Признак необходимости использования текущего пользователя
     */
    public void doAutonomousBlock(final ProcedureBlock block, boolean useUserContext) {
        doAutonomousBlock(block, useUserContext, false);
    }

    /**
     * Исполнение блока в автономной транзакции. При указании useUserContext блок будет исполняться с подключением сессии БД с
     * текущим пользователем
     * @param block Блок
     * @param useUserContext Признак необходимости использования текущего пользователя
     * @param fromSystem  Признак, что исполнение осуществляется как часть системного вызова
     */
    public void doAutonomousBlock(final ProcedureBlock block, boolean useUserContext, boolean fromSystem) {
        doAutonomousBlock(new FunctionBlock<Object>() {
            @Override
            public Object invoke() {
                block.invoke();
                return null;
            }
        }, useUserContext, fromSystem);
    }

    //
    // эмуляция внутренних исключений уровня модуля runtime
    //

    public CoreRuntimeException pushException(CoreRuntimeException exception) {
        exceptions.push(exception);
        return exception;
    }

    /**
     * SQLException and CoreRuntimeException keep their own codes when wrapped. Any other Throwable
     * is wrapped with OTHER_EXCEPTION_ERROR_CODE.
     */
    public CoreRuntimeException pushException(Throwable exception) {
        if (exception instanceof SQLException)
            return pushException(new CoreRuntimeException((SQLException) exception));
        else if (exception instanceof CoreRuntimeException)
            return pushException((CoreRuntimeException) exception);
        else
            return pushException(new CoreRuntimeException(CoreRuntimeException.OTHER_EXCEPTION_ERROR_CODE, exception));
    }

    /**
     * Сброс исключения с вершины стека при его успешной обработке.
     */
    public void popException(CoreRuntimeException exception) {
        try {
            // The top is popped only when it is this exact instance, compared by reference. An
            // exception that is not on top leaves the stack unchanged.
            if (!exceptions.isEmpty() && exceptions.peek() == exception) {
                exceptions.pop();
            }
        } catch (EmptyStackException e) {
            // ignore
        }
    }

    //
    // имитация Oracle стандартных функций sqlcode/sqlerrm
    //

    /**
     * Возвращает код последнего созданного исключения.
     */
    public int SQLCODE() {
        // Like sqlcode: 0 when no exception is pending, otherwise the code of the most recently
        // pushed exception.
        if (exceptions.isEmpty())
            return 0;
        else
            return exceptions.peek().getErrorCode();
    }

    /**
     * Возвращает сообщение об исключении.
     */
    public String SQLERRM() {
        if (exceptions.isEmpty())
            return "ORA-0000: normal, successful completion";

        // The Stack iterator runs from the oldest exception to the newest, so the messages are
        // joined in push order, one per line.
        Iterator<CoreRuntimeException> i = exceptions.iterator();
        String msg = "";
        while (i.hasNext()) {
            msg = msg.concat(i.next().getMessage());
            if (i.hasNext())
                msg = msg.concat("\n");
        }

        // The result is cut to 2000 characters. For example, a 2500-character joined message keeps
        // its first 2000.
        if (msg.length() > 2000)
            msg = msg.substring(0, 2000);

        return msg;
    }

    /**
     * Выброс исключения с вершины стека.
     */
    public void throwException() {
        // Calls peek on an empty stack, which throws EmptyStackException instead of a pending
        // error. getException below behaves the same way.
        throw exceptions.peek();
    }

    public CoreRuntimeException getException() {
        return exceptions.peek();
    }

    public CoreRuntimeException[] getExceptionStack() {
        // The order is reversed so that index 0 holds the most recent exception.
        Vector<CoreRuntimeException> vector = new Vector<>(exceptions);
        Collections.reverse(vector);
        CoreRuntimeException[] array = new CoreRuntimeException[vector.size()];
        vector.toArray(array);
        return array;
    }

    public void clearExceptions() {
        exceptions.clear();
    }

    //
    // доступ к транзакции/сессии БД
    //

    public void setSavePoint(String savepoint) {
        try {
            TransactionContext.get().setSavepoint(savepoint);
        } catch (RuntimeException e) {
            throw HibernateExceptionHandleService.<RuntimeException>handle(e, HibernateException.JDBCException, ()->ExceptionHelper.convert(e));
        } catch (SQLException e) {
            throw new CoreRuntimeException("set_savepoint call", e);
        }
    }

    public void rollbackSavePoint(String savepoint) {
        try {
            // Lock records are cleared before rolling back, since rolled-back locks no longer
            // hold.
            getObjectLockManager().clear();
            TransactionContext.get().rollbackToSavepoint(savepoint);
        } catch (SQLException e) {
            throw new CoreRuntimeException("savepoint_rollback call", e);
        } catch (InvalidSavepointException e) {
            throw new SavepointNeverEstablishedException(e.getSavepointName());
        }
    }

    public void rollbackTransaction(boolean forceRollback) {
        // Unless forced, a rollback outside an autonomous context is skipped while a long
        // transaction is active, so the long transaction keeps its work.
        if (!autonomousContext && !forceRollback && hasLongTransactionActive()) {
            LOG.info("Rollback call is ignored because long session is active");
            return;
        }
        // Rollback is also a no-op when the session forbids commits outside an autonomous context,
        // or inside an autonomous-in-current-session block.
        if ((!SessionContext.get().getCommitAllowed() && !autonomousContext) || autonomousInCurrentSession) {
            LOG.info("Rollback call is disabled");
            return;
        }
        try {
            getObjectLockManager().clear();
            TransactionContext.get().rollbackTransaction();
        } catch (Throwable e) {
            throw new CoreRuntimeException("transaction_rollback call", e);
        }
    }

    public void rollbackTransaction() {
        rollbackTransaction(false);
    }

    public void commitTransaction(boolean forceCommit) {
        // Like rollback, but a skipped commit still flushes pending changes to the database.
        if (!autonomousContext && !forceCommit && hasLongTransactionActive()) {
            LOG.info("Commit call is ignored because long session is active");
            flush();
            return;
        }
        if ((!SessionContext.get().getCommitAllowed() && !autonomousContext) || autonomousInCurrentSession) {
            LOG.info("Commit call is disabled");
            flush();
            return;
        }
        try {
            getObjectLockManager().clear();
            TransactionContext.get().commitTransaction();
        } catch (TransactionWarningException e) {
            // The sign of the warning's error code is flipped for the runtime exception.
            throw new CoreRuntimeException(e.getMessage(), -e.getErrorCode(), e);
        } catch (Throwable e) {
            throw new CoreRuntimeException("transaction_commit call", e);
        }
    }

    public void commitTransaction() {
        commitTransaction(false);
    }

    public void flush() {
        try {
            DAO.flushAll();
        } catch (RuntimeException e) {
            throw HibernateExceptionHandleService.<RuntimeException>handle(e, HibernateException.JDBCException, ()->ExceptionHelper.convert(e));
        }
    }

    public <T> void putEntry(Class<T> entryClass, T entry) {
        // Entries are stored under the canonical class name, so each class has at most one entry.
        // getEntry fails with ClassCastException if a stored value does not match its type.
        backend.putAttribute(entryClass.getCanonicalName(), entry);
    }

    public <T> T getEntry(Class<T> entryClass) {
        return entryClass.cast(backend.getAttribute(entryClass.getCanonicalName()));
    }

    public boolean hasLongTransactionActive() {
        return longTransaction != null && longTransaction.isActive();
    }

    void setLongTransaction(LongTransaction longTransaction) {
        this.longTransaction = longTransaction;
    }

    /**
     * This must run after establish, because get() throws otherwise. While a long transaction is
     * active, its saved transaction is resumed; otherwise a fresh transaction starts. Monitor or
     * unauthenticated sessions get no initialization.
     */
    static void setSessionContext(SessionContext sessionContext, boolean isLocal) {
        boolean monitor = sessionContext.isMonitorSession();
        boolean established = !monitor && sessionContext.isAuthenticated();

        OperationContext context = OperationContext.get();
        context.sessionContext = sessionContext;
        context.local = isLocal;
        context.setLongTransaction(sessionContext.getLongTransaction());
        if (context.hasLongTransactionActive()) {
            TransactionContext.resume(context.longTransaction.popTransactionContext());
        } else {
            TransactionContext.establish();
        }
        ConnectionService.get().setRequiredInitializationLevel(established ? InitSessionLevel.LIGHT_INITIALIZATION : InitSessionLevel.WITHOUT_INITIALIZATION);
    }

    void resetTransactionContext() {
        TransactionContext.revoke();
        TransactionContext.establish();
    }

    public boolean isAutonomousContext() {
        return autonomousContext;
    }

    public boolean isAutonomousInCurrentSession() {
        return autonomousInCurrentSession;
    }

    SessionContext accessSessionContext() {
        return this.sessionContext;
    }

    /**
     * Packages are deinitialized first. Then the transaction is parked back in the long
     * transaction if one is active, and revoked if not. A local context also aborts its session so
     * that it leaves the cache.
     */
    private void dispose() {
        clearTransientPackages();
        if (hasLongTransactionActive()) {
            longTransaction.putTransactionContext(TransactionContext.suspend());
        } else {
            TransactionContext.revoke();
        }
        if (sessionContext != null) {
            sessionContext.onOperationFinished();
            if (local) {
                sessionContext.abort();
            }
        }
    }

    public boolean isViewDataStreamOutput() {
        // Any job number above 0 counts as active stream output.
        return viewDataStreamJob > 0;
    }

    public void setViewDataStreamJob(int jobNum) {
        viewDataStreamJob = jobNum;
    }

    public int getViewDataStreamJob() {
        return viewDataStreamJob;
    }

    /**
     * The manager is created lazily, so a null left by an autonomous block is replaced on first
     * use.
     */
    public ObjectLockManager getObjectLockManager() {
        if (this.objectLockManager != null)
            return objectLockManager;

        this.objectLockManager = new ObjectLockManager();

        return this.objectLockManager;
    }

    public void setAttribute(String name, Object value) {
        this.attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return this.attributes.get(name);
    }

    private Map<String, Package> transientPackages = new HashMap<>();

    private void clearTransientPackages() {
        transientPackages.values().forEach(Package::deinitialize);
        transientPackages.clear();
    }

    public <T extends Package> T getPackage(Class<T> packageClass) {
        return packageClass.cast(transientPackages.get(packageClass.getName()));
    }

    /**
     * Packages are keyed by class name, so tracking a second instance of the same class replaces
     * the first one without deinitializing it.
     */
    public void trackPackage(Package pkg) {
        transientPackages.put(pkg.getClass().getName(), pkg);
    }

}
