package ru.fentetec.platform.business.runtime.lock;

import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Session-level lock API resolved through LockManager; an implementation is usable only after
 * initialize returned true for its database.
 */
public interface LockService {

    /**
     * Инициализация сервиса Lock.
     */
    boolean initialize(Database business);

    /**
     * Функция возвращает информацию по блокировке указанной категории
     *
     */
    ru.fentetec.platform.core.runtime.type.Boolean lock_info(rtl.locks_info outlockinfo,
            ru.fentetec.platform.core.packages.rtl.users_info user);

    /**
     * Функция устанавливает блокировку
     *
     */
    Varchar2 lock_request(Varchar2 messageRequest, Varchar2 messageBoundUnlock, Varchar2 lockCategory,
            ru.fentetec.platform.core.runtime.type.Number needSleep);

    /**
     * Функция удаляет все блокировки, установленные данной сессией.
     *
     */
    void lock_clear(ru.fentetec.platform.core.runtime.type.Boolean deleteLocksforce,
            ru.fentetec.platform.core.runtime.type.Number sessionId,
            ru.fentetec.platform.core.runtime.type.Boolean deleteUserCategory);

    /**
     * Функция уничтожает блокировку
     *
     */
    void lock_del(Varchar2 messageName, Varchar2 lockCategory);

    /**
     * Функция устанавливает признак блокировки и временной точки восстановления
     *
     */
    void lock_put_push(Varchar2 messageName, Varchar2 lockCategory, Varchar2 comment);

    /**
     * Функция получает состояние блокировки из точки восстановления и проверяет на
     * соответствие текущему
     *
     */
    void lock_get_push(Varchar2 messageName, Varchar2 lockCategory);

    /**
     * Функция помещает информацию о блокировке в стек
     *
     */
    void push_info();

    /**
     * Функция извлекает информацию о блокировке из стека
     *
     */
    ru.fentetec.platform.core.runtime.type.Boolean pop_info();

    /**
     * Функция сбрасывает блокировку в стек и прочитывает новую блокировку указанной
     * глубины
     *
     */
    ru.fentetec.platform.core.runtime.type.Boolean stack_info(ru.fentetec.platform.core.runtime.type.Number needMove);

    /**
     * функция очищает стек от блокировок
     *
     */
    void clear_stack();

    /**
     * Функция возвращает список заблокированных сообщений
     *
     */
    ru.fentetec.platform.core.runtime.type.Boolean get_lock_list(rtl.locks_tbl lock_array,
            ru.fentetec.platform.core.runtime.type.Number userMessageId, Date timePosted, Varchar2 locksmessage,
            ru.fentetec.platform.core.runtime.type.Number session_id);

    /**
     * Функция возвращает все блокировки пользователя
     *
     */
    ru.fentetec.platform.core.runtime.type.Boolean get_user_locks(rtl.locks_tbl lockTable,
            ru.fentetec.platform.core.runtime.type.Number userMessageId, Date lockTime);

    /**
     * Функция возвращает всю информацию о блокировке
     *
     */
    ru.fentetec.platform.core.runtime.type.Boolean get_lock_info(rtl.locks_info outlockinfo,
            ru.fentetec.platform.core.runtime.type.Number sessionId);

    /**
     * Функция удаляет блокировки установленные сессией или пользователем
     *
     */
    ru.fentetec.platform.core.runtime.type.Number clear_locks(Varchar2 username,
            ru.fentetec.platform.core.runtime.type.Number lockTypeStr,
            ru.fentetec.platform.core.runtime.type.Boolean lockCategory);

    /**
     * Функция устанавливает блокировку, если она не была установлена и
     * устанавливает ее владельцем себя
     *
     */
    void lock_get(Varchar2 lockMessage, Varchar2 strongly);

    /**
     * Функция устанавливает разделяемую блокировку
     *
     */
    void lock_put(Varchar2 messageName, Varchar2 lockCategory, Varchar2 restart,
            ru.fentetec.platform.core.runtime.type.Number needSleep);

    /**
     * Функция устанавливает блокировку и label (точку восстановления)
     *
     */
    void lock_put_get(Varchar2 messageName, Varchar2 lockCategory, Varchar2 comment);

    /**
     * Функция устанавливает блокировку
     *
     */
    Varchar2 request_lock(Varchar2 messageName, Varchar2 restart, Varchar2 lockCategory);

    /**
     * Checks that the named lock exists with the expected category.
     */
    void checkLock(Varchar2 lockName, Varchar2 expectedCategory);

    /**
     * Функция проверяет наличие блокировки и вероятность установки блокировки
     *
     */
    void relock(Varchar2 messageName, Varchar2 lockCategory, ru.fentetec.platform.core.runtime.type.Boolean replace_lock,
            ru.fentetec.platform.core.runtime.type.Boolean prohibitRestart, Varchar2 customMessage,
            boolean isLockCategorySpeciallyStated);

    /**
     * Removes every lock held by the given session id, unlike lock_clear, which is controlled by
     * flags.
     */
    void clearAllLocks(Integer sessionId);

}
