/*
 * Base class for data access objects that routes persistence calls to the one QueryService found
 * through ServiceLoader. It passes that service the session bound to the current thread for this
 * DAO. Sessions come from the thread's SessionManager, keyed by this DAO instance and the type
 * from getCurrentDatabaseType, so repeated calls on one DAO in one thread share a session while
 * other threads get their own. save, update and delete first check whether the unit's database of
 * that type is read-only. Subclasses supply the SessionFactory and may override the database type
 * and session interceptor.
 */
package ru.fentetec.platform.core.dao;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ServiceLoader;

import ru.fentetec.platform.hibernate.DMLReturningQuery;
import ru.fentetec.platform.hibernate.ExtendedSQLQuery;
import ru.fentetec.platform.hibernate.LockMode;
import ru.fentetec.platform.hibernate.Query;
import ru.fentetec.platform.hibernate.QueryService;
import ru.fentetec.platform.hibernate.SQLQuery;
import ru.fentetec.platform.hibernate.SQLQueryCancelable;
import ru.fentetec.platform.hibernate.SQLTransformer;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.SessionFactory;
import ru.fentetec.platform.hibernate.SessionInterceptor;
import ru.fentetec.platform.hibernate.SpecialEntity;

public abstract class DAO {
    
    /**
     * Resolved once, at class initialization, and exactly one QueryService provider must be
     * present; zero or two providers throw IllegalStateException, so the class fails to initialize
     * and no DAO can be used.
     */
    private final static QueryService queryService;
    
    static {
        QueryService qs = null;
        for (QueryService service : ServiceLoader.load(QueryService.class)) {
            if (qs != null) throw new IllegalStateException("More than one " + QueryService.class.getSimpleName() + " found");
            qs = service;
        }
        if (qs == null) throw new IllegalStateException("No one " + QueryService.class.getSimpleName() + " found"); 
        queryService = qs;
    }
    
    private DatabaseUnit dbu;

    protected DAO(DatabaseUnit dbu) {
        this.dbu = dbu;
    }
    
    /**
     * Сбросить состояние всех сессий, открытых для текущего потока.
     */
    public static void resetAll() {
        // This kills the thread's session connections and drops every cached session and
        // connection, so the next call on any DAO in this thread opens new ones.
        SessionManager.get().deleteSessions();
    }

    /**
     * Выполнить сброс (flush) всех сессий, открытых для текущего потока.
     */
    public static void flushAll() {
        SessionManager.get().flushSessions();
    }

    /**
     * Обнулить состояние всех сессий, открытых для текущего потока.
     */
    public static void clearAll() {
        SessionManager.get().clearSessions();
    }

    public final DatabaseUnit getDatabaseUnit() {
        return dbu;
    }
    
    /**
     * Загрузка объекта по id.
     */
    public <T> T get(Class<T> clasz, Serializable id) {
        return queryService.get(clasz, id, getCurrentSession());
    }
    
    public <T> T get(Class<T> clasz, Serializable id, LockMode lockMode){
        return queryService.get(clasz, id, lockMode, getCurrentSession());
    }
    
    public <T> T load(Class<T> clasz, Serializable id) {
        return queryService.load(clasz, id, getCurrentSession());
    }

    public void save(Object object) {
        // Writes are refused when the current type's database is read-only; refresh and lock do
        // not make this check.
        if (isReadOnly()) throw new RuntimeException("database open for read-only access");
        queryService.save(object, getCurrentSession());
    }

    public void update(Object object) {
        if (isReadOnly()) throw new RuntimeException("database open for read-only access");
        queryService.update(object, getCurrentSession());
    }

    public void delete(Object object) {
        if (isReadOnly()) throw new RuntimeException("database open for read-only access");
        queryService.delete(object, getCurrentSession());
    }

    public void refresh(Object object) {
        queryService.refresh(object, getCurrentSession());
    }
    
    public void refresh(Object object, LockMode lockMode){
        queryService.refresh(object, lockMode, getCurrentSession());
    }

    /**
     * This and refreshByClass go to the session itself rather than through the QueryService.
     */
    public void refreshById(Serializable id) {
        getCurrentSession().refreshById(id);        
    }

    public void refreshByClass(Class<? extends SpecialEntity> cls) {
        getCurrentSession().refreshByClass(cls);        
    }

    /**
     * Захватить объект блокировкой LockMode.NONE.
     */
    public void lock(Object object){
        lock(object, LockMode.NONE);
    }
    
    /**
     * Захватить объект блокировкой с заданным режимом.
     */
    public void lock(Object object,LockMode lockMode){
        queryService.lock(object, lockMode, getCurrentSession());
    }
    
    /**
     *  Сброс состояния сессии с БД.
     */
    public void flush() {
        getCurrentSession().flush();
    }
    
    /**
     *  Получить именованный HQL запрос.
     */
    public Query getNamedQuery(String queryName) {
        return queryService.getNamedQuery(queryName, getCurrentSession());
    }
    
    /**
     * Получить экземпляр Query для HQL запроса;
     *  @param queryString - текст HQL запроса.
     */    
     public Query createQuery(String queryString) {
         return queryService.createQuery(queryString, getCurrentSession());
     }

    /**
     * Получить экземпляр SQLQuery для SQL запроса.
     * @param queryString - текст SQL запроса.
     */     
    public SQLQuery createSQLQuery(String queryString) {
        return queryService.createSQLQuery(queryString, getCurrentSession());
    }

    /**
     * Получить экземпляр SQLQuery для SQL запроса с возможностью отмены.
     * @param queryString - текст SQL запроса.
     */     
    public SQLQueryCancelable createSQLQueryCancelable(String queryString) {
        return queryService.createSQLQueryCancelable(queryString, getCurrentSession());
    }

    /**
     * Получить один из нескольких видов обёрток над SQL запросом.
     *  
     * @param queryString часть sql запроса, которая формально возвращает результирующий набор записей из select,
     * с точки зрения базы данных может быть всё что угодно
     */
    public ExtendedSQLQuery createExtendedSQLQuery(String queryString) {
        // The cast makes Java pass a one-element array holding null, not a null array, so the
        // varargs overload always receives a non-null array.
        return createExtendedSQLQuery(queryString, (SQLTransformer) null);
    }
    
    public ExtendedSQLQuery createExtendedSQLQuery(String queryString, SQLTransformer... transformer) {
        return queryService.createExtendedSQLQuery(queryString, getCurrentSession(), transformer);
    }
    
    /**
     * Интерфейс, доступный для вызова запроса, результатом которого будет обьект DML (insert, update, delete),
     * а также возможно возвращаемое значение этого запроса 
     */
    public DMLReturningQuery createDMLReturningQuery(String queryString) {
        // Passes the same one-element null array as createExtendedSQLQuery, but the overload below
        // asks the session directly instead of the QueryService.
        return createDMLReturningQuery(queryString, (SQLTransformer) null);
    }
    

    public DMLReturningQuery createDMLReturningQuery(String queryString, SQLTransformer... transformer) {
        return getCurrentSession().createDMLReturningQuery(queryString, transformer);
    }
    
    /**
     * Выполнить DDL
     * @param query DDL запрос
     */
    public void executeDDL(String query) throws SQLException {
        Statement stmt = null;
        try {
            stmt = getCurrentConnection().createStatement();
            // The query runs inside an anonymous PL/SQL block whose local procedure is declared an
            // autonomous transaction, so the DDL executes and commits apart from the transaction
            // of the current session; the text is placed between the single quotes of execute
            // immediate.
            stmt.execute(
                    "declare\n" +
                    " procedure ddl_prc is\n" +
                    " pragma autonomous_transaction;\n" +
                    " begin\n" +
                    "  execute immediate '" + query + "';\n" +
                    " end;\n" +
                    "begin\n" +
                    " ddl_prc;\n" +
                    "end;");
        } finally {
            // Close failures are ignored so they cannot replace an exception thrown by execute.
            if (stmt != null) try { stmt.close(); } catch (SQLException e) { }
        }
    }
    
    public Session getCurrentSession() {
        // The first call for this DAO and type in a thread opens the session through
        // getSessionFactory; later calls return the cached one until the thread's sessions are
        // closed or deleted.
        return SessionManager.get().getCurrentSession(this, getCurrentDatabaseType());
    }
    
    /**
     * Получить Connection для Session
     */
    public final Connection getCurrentConnection() {
        return getCurrentSession().getConnection();
    }
    
    public DatabaseType getCurrentDatabaseType() {
        // Subclasses override this to work with another database of the unit; the default lookup
        // throws until DatabaseType.setDefault has named a registered type.
        return DatabaseType.getDefault();
    }
    
    public boolean isReadOnly() {
        // getDatabase returns null when the unit has no database of the current type, so this then
        // throws NullPointerException.
        return getDatabaseUnit().getDatabase(getCurrentDatabaseType()).isReadOnly();
    }
    
    @Deprecated
    public Blob createBlob(byte[] value) {
        return queryService.createBlob(value, getCurrentSession());
    }
    
    protected SessionInterceptor getSessionInterceptor() {
        // SessionManager passes this value to openSession when it opens a session; subclasses
        // override it to supply an interceptor.
        return null;
    }
    
    protected void evictExpiredEntities() {
        getCurrentSession().evictExpiredEntities();
    }
    
    protected <T extends SpecialEntity> T loadOrGet(Class<T> clasz, Class<? extends T> entityClass, Serializable id, boolean exactly) {
        return getCurrentSession().loadOrGet(clasz, entityClass, id, exactly);
    }
    
    /**
     * Called by SessionManager only when this DAO's first session for a database type is opened in
     * a thread.
     */
    protected abstract SessionFactory getSessionFactory();

    public String applyTransformers(String sql, SQLTransformer[] sqlTransformers) {
        return queryService.applyTransformers(sql, getCurrentSession(), sqlTransformers);
    }

}
