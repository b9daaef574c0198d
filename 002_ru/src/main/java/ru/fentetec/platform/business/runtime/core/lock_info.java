package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.packages.rtl.users_info;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Пакет работы с блокировками
 */
public final class lock_info extends Package {

  private static final long serialVersionUID = 1L;

  /**
   * Состояние пакета блокировок
   *
   * @return Состояние пакета блокировок
   */
  public static Boolean info_active() {
    return rtl.info_active();
  }

  /**
   * Удаление блокировок пользователя
   *
   * @param p_object  объект блокировки
   * @param p_subject предмет блокировки
   */
  public static void del(Varchar2 p_object, Varchar2 p_subject) {

    // A null subject is replaced by the platform's typed null, so the rtl layer always receives a
    // Varchar2 object and never a Java null.
    if (p_subject == null) p_subject = Null.toVarchar2();

    rtl.lock_del(p_object, p_subject);
  }

  /**
   * Удаление блокировок пользователя
   *
   * @param p_object объект блокировки
   */
  public static void del(Varchar2 p_object) {
    // Passing Java null is deliberate here; the two-argument overload turns it into a typed null
    // subject before calling rtl.
    del(p_object, null);
  }

  /**
   * Снятие блокировок
   *
   * @param p_object  объект блокировки / '%' - все блокировки
   * @param p_user_id ИД сессии блокировки / -1 = текущая сессия
   * @return число снятых блокировок
   */
  public static Number clear_locks(Varchar2 p_object, Number p_user_id) {
    // The overloads with fewer arguments default to waiting for busy locks, because p_nowait is
    // FALSE unless the caller passes it.
    return clear_locks(p_object, p_user_id, Boolean.FALSE);
  }

  /**
   * Снятие блокировок
   *
   * @param p_object объект блокировки / '%' - все блокировки
   * @return число снятых блокировок
   */
  public static Number clear_locks(Varchar2 p_object) {
    // Without a user id, a typed null Number is passed rather than -1. Which session rtl picks for
    // a null id is decided there, not here.
    return clear_locks(p_object, Null.toNumber(), Boolean.FALSE);
  }

  /**
   * Снятие блокировок
   *
   * @param p_object  объект блокировки / '%' - все блокировки
   * @param p_user_id ИД сессии блокировки / -1 = текущая сессия
   * @param p_nowait  true = не ждать освобождения занятых блокировок
   * @return число снятых блокировок
   */
  public static Number clear_locks(Varchar2 p_object, Number p_user_id, Boolean p_nowait) {
    return rtl.clear_locks(p_object, p_user_id, p_nowait);
  }

  /**
   * Формирование структуры информации о блокировках
   *
   * @param l_info структура информации о блокировках
   * @param u_info структура информации о пользователях блокировок
   * @return true = исключительно для текущей сессии
   */
  public static Boolean info(rtl.locks_info l_info, users_info u_info) {
    return rtl.lock_info(l_info, u_info);
  }

  /**
   * Формирование структуры информации о пользователях блокировок
   *
   * @param u_info структура информации о блокировках
   * @param u_idx  ИД сессии; если null - используется Rtl0
   * @param u_sid  битовая карта признаков segment id сессий для которых формируются данные
   *               и номер сегмента / -1 = текущие данные / null = только сегмент ИД сессии
   * @param p_init false = использовать данные из структуры / true = формировать данные
   * @return есть блокировки
   */
  public static Boolean get_user_info(users_info u_info, Number u_idx, Number u_sid, Boolean p_init) {

    // Every missing argument becomes a typed value before the call. u_idx and u_sid become typed
    // nulls, and p_init becomes TRUE, so by default the data is built fresh rather than reused
    // from u_info.
    if (u_idx == null) u_idx = Null.toNumber();
    if (u_sid == null) u_sid = Null.toNumber();
    // A fresh Boolean wrapping TRUE is passed instead of the shared constant, so rtl gets an
    // object of its own.
    if (p_init == null) p_init = new Boolean(Boolean.TRUE);

    // This goes through the rtl instance from Packages, not the static rtl methods that most
    // wrappers in this class call.
    return Packages.rtl().get_user_info(u_info, u_idx, u_sid, p_init);
  }

  /**
   * Формирование структуры информации о пользователях блокировок
   *
   * @param u_info структура информации о блокировках
   * @param u_idx  ИД сессии; если null - используется Rtl0
   * @param u_sid  битовая карта признаков segment id сессий для которых формируются данные
   *               и номер сегмента / -1 = текущие данные / null = только сегмент ИД сессии
   * @return есть блокировки
   */
  public static Boolean get_user_info(users_info u_info, Number u_idx, Number u_sid) {
    // Java null is passed on purpose: the four-argument overload maps it to p_init = TRUE.
    return get_user_info(u_info, u_idx, u_sid, null);
  }

  /**
   * Формирование структуры информации о пользователях блокировок
   *
   * @param u_info структура информации о блокировках
   * @param u_idx  ИД сессии; если null - используется Rtl0
   * @return есть блокировки
   */
  public static Boolean get_user_info(users_info u_info, Number u_idx) {
    return get_user_info(u_info, u_idx, null, null);
  }

  /**
   * Формирование структуры информации о пользователях блокировок
   *
   * @param u_info структура информации о блокировках
   * @return есть блокировки
   */
  public static Boolean get_user_info(users_info u_info) {
    return get_user_info(u_info, null, null, null);
  }

  /**
   * Формирование записи о пользователе
   *
   * @param p_user запись информации о пользователе блокировки.
   * @return есть блокировки
   */
  public static Boolean init_user(users_info p_user) {
    return Packages.rtl().init_user(p_user);
  }

  /**
   * Запрос на установку блокировки.
   * Выполняется только в конкурентном режиме без фиксации.
   * Действительно до вызова команды commit или rollback.
   * Передаваемые параметры ничем кроме информации не являются.
   * Дополнить модскриптом для выполнения диагностики.
   *
   * @param p_object  объект блокировки (динамическая блокировка)
   * @param p_info    информация для блокировки
   * @param p_wait    время ожидания
   * @param p_class   вид блокировки
   * @return идентификатор блокировки
   */
  public static Varchar2 request(Varchar2 p_object, Varchar2 p_info, Number p_wait, Varchar2 p_class) {

    // Info, wait time and lock class are optional. Each one left null becomes a typed null of its
    // own type, so rtl.lock_request always gets non-null arguments.
    if (p_info == null) p_info = Null.toVarchar2();
    if (p_wait == null) p_wait = Null.toNumber();
    if (p_class == null) p_class = Null.toVarchar2();

    return rtl.lock_request(p_object, p_info, p_wait, p_class);
  }

  /**
   * Запрос на установку блокировки.
   * Выполняется только в конкурентном режиме без фиксации.
   * Действительно до вызова команды commit или rollback.
   * Передаваемые параметры ничем кроме информации не являются.
   * Дополнить модскриптом для выполнения диагностики.
   *
   * @param p_object  объект блокировки (динамическая блокировка)
   * @param p_info    информация для блокировки
   * @param p_wait    время ожидания
   * @return идентификатор блокировки
   */
  public static Varchar2 request(Varchar2 p_object, Varchar2 p_info, Number p_wait) {
    // The overloads with fewer arguments pass Java null, and the four-argument version normalises
    // it; they depend on that null handling staying in place.
    return request(p_object, p_info, p_wait, null);
  }

  /**
   * Запрос на установку блокировки.
   * Выполняется только в конкурентном режиме без фиксации.
   * Действительно до вызова команды commit или rollback.
   * Передаваемые параметры ничем кроме информации не являются.
   * Дополнить модскриптом для выполнения диагностики.
   *
   * @param p_object объект блокировки (динамическая блокировка)
   * @param p_info   информация для блокировки
   * @return идентификатор блокировки
   */
  public static Varchar2 request(Varchar2 p_object, Varchar2 p_info) {
    return request(p_object, p_info, null, null);
  }

  /**
   * Запрос на установку блокировки.
   * Выполняется только в конкурентном режиме без фиксации.
   * Действительно до вызова команды commit или rollback.
   * Передаваемые параметры ничем кроме информации не являются.
   * Дополнить модскриптом для выполнения диагностики.
   *
   * @param p_object объект для блокировки
   * @return идентификатор блокировки
   */
  public static Varchar2 request(Varchar2 p_object) {
    return request(p_object, null, null, null);
  }

  /**
   * Запуск задания для удаления блокировок
   *
   * @param p_submit управление заданием (true) или возврат текста задания (false)
   * @param p_commit выполнение команды commit
   * @return текст для запуска
   */
  public static Varchar2 submit_job(Boolean p_submit, Boolean p_commit) {
    return Packages.rtl().submit_job(p_submit, p_commit);
  }

  /**
   * Запуск задания для удаления блокировок
   *
   * @param p_submit управление заданием (true) или возврат текста задания (false)
   * @return текст для запуска
   */
  public static Varchar2 submit_job(Boolean p_submit) {
    // With only p_submit given, p_commit defaults to TRUE, so a commit is requested unless the
    // caller says otherwise.
    return submit_job(p_submit, Boolean.TRUE);
  }

  /**
   * Останов ведущих сессий управления блокировками
   *
   * @param p_instance признак останова блокировок для одного/всех экземпляров
   * @param p_node     признак останова блокировок для одного/всех узлов
   * @param p_mode     режим останова:
   *                   0 - останов присоединённых узлов с ожиданием;
   *                   1 - останов присоединённых узлов без ожидания;
   *                   2 - полный останов запущенных сессий.
   */
  public static void stop(Number p_instance, Number p_node, Number p_mode) {

    Packages.rtl().lock_stop(p_instance, p_node, p_mode);
  }

  /**
   * Останов ведущих сессий управления блокировками
   *
   * @param p_instance признак останова блокировок для одного/всех экземпляров
   * @param p_node     признак останова блокировок для одного/всех узлов
   */
  public static void stop(Number p_instance, Number p_node) {
    // The missing arguments are filled with new Number() objects, not with Null.toNumber() as in
    // other wrappers. Whether these mean null or zero for p_mode depends on how Number's
    // no-argument constructor works.
    stop(p_instance, p_node, new Number());
  }

  /**
   * Останов ведущих сессий управления блокировками
   *
   * @param p_instance признак останова блокировок для одного/всех экземпляров
   */
  public static void stop(Number p_instance) {
    stop(p_instance, new Number(), new Number());
  }

  /**
   * Останов ведущих сессий управления блокировками
   */
  public static void stop() {
    stop(new Number(), new Number(), new Number());
  }

  /**
   * Переназначение ведущих сессий управления блокировками
   *
   * @param p_instance признак переназначения для одного/всех экземпляров
   * @param p_node     признак переназначения для одного/всех узлов
   */
  public static void refresh(Number p_instance, Number p_node) {

    Packages.rtl().lock_refresh(p_instance, p_node);
  }

  /**
   * Переназначение ведущих сессий управления блокировками
   *
   * @param p_instance признак переназначения для одного/всех экземпляров
   */
  public static void refresh(Number p_instance) {
    // The missing node flag is filled the same way as in stop, with a new Number() object.
    refresh(p_instance, new Number());
  }

  /**
   * Переназначение ведущих сессий управления блокировками
   */
  public static void refresh() {
    refresh(new Number(), new Number());
  }

  /**
   * Установка блокировки и получение информации блокировки
   *
   * @param p_object  объект блокировки
   * @param p_subject предмет блокировки
   * @param p_info    информация для блокировки
   */
  public static void put_get(Varchar2 p_object, Varchar2 p_subject, Varchar2 p_info) {

    Packages.rtl().lock_put_get(p_object, p_subject, p_info);
  }

  /**
   * Установка блокировки и получение информации блокировки
   *
   * @param p_object  объект блокировки
   * @param p_subject предмет блокировки
   */
  public static void put_get(Varchar2 p_object, Varchar2 p_subject) {
    // Each missing subject or info becomes a new empty Varchar2 object, not Null.toVarchar2().
    put_get(p_object, p_subject, new Varchar2());
  }

  /**
   * Установка блокировки и получение информации блокировки
   *
   * @param p_object объект блокировки
   */
  public static void put_get(Varchar2 p_object) {
    put_get(p_object, new Varchar2(), new Varchar2());
  }

  /**
   * Обновление информации о блокировке
   *
   * @param p_wait время ожидания получения блокировки
   */
  public static void read(Number p_wait) {

    Packages.rtl().read(p_wait);
  }

  /**
   * Обновление информации о блокировке
   */
  public static void read() {
    // With no wait time given, read waits zero.
    read(Number.ZERO());
  }

  /**
   * Снятие блокировки
   *
   * @param p_user_id сессия блокировки / -1 = текущая сессия
   */
  public static void close(Number p_user_id) {

    Packages.rtl().close(p_user_id);
  }

  /**
   * Снятие блокировки
   */
  public static void close() {
    // The session defaults to new Number(). The documented "current session" value is -1, and it
    // is not passed here.
    close(new Number());
  }

  /**
   * Получение информации о блокировке
   *
   * @param p_object  объект блокировки
   * @param p_subject предмет блокировки
   * @param l_info    информация блокировки
   * @param l_time    время блокировки
   * @param l_user    пользователь блокировки
   * @param u_ses     сессия (User:SID)
   * @param os_user   OS пользователь
   * @param ora_user  Oracle пользователь
   * @param username  имя пользователя
   * @param u_info    информация сессии
   * @return есть блокировки
   */
  public static Boolean get_info(Varchar2 p_object, Varchar2 p_subject, Varchar2 l_info, Date l_time,
                                 Varchar2 l_user, Varchar2 u_ses, Varchar2 os_user, Varchar2 ora_user,
                                 Varchar2 username, Varchar2 u_info) {
    // The overload without p_wait waits 1, the same default the full version uses when given null.
    return get_info(p_object, p_subject, l_info, l_time, l_user, u_ses, os_user, ora_user, username, u_info, new Number(1));
  }

  /**
   * Получение информации о блокировке
   *
   * @param p_object  объект блокировки
   * @param p_subject предмет блокировки
   * @param l_info    информация блокировки
   * @param l_time    время блокировки
   * @param l_user    пользователь блокировки
   * @param u_ses     сессия (User:SID)
   * @param os_user   OS пользователь
   * @param ora_user  Oracle пользователь
   * @param username  имя пользователя
   * @param u_info    информация сессии
   * @param p_wait    время ожидания получения блокировки
   * @return есть блокировки
   */
  public static Boolean get_info(Varchar2 p_object, Varchar2 p_subject, Varchar2 l_info, Date l_time,
                                 Varchar2 l_user, Varchar2 u_ses, Varchar2 os_user, Varchar2 ora_user,
                                 Varchar2 username, Varchar2 u_info, Number p_wait) {

    // A null wait time is replaced by 1, not by a typed null, so the call always has a concrete
    // timeout.
    if (p_wait == null) p_wait = new Number(1);

    return Packages.rtl().get_info(p_object, p_subject, l_info, l_time, l_user, u_ses, os_user, ora_user, username, u_info, p_wait);
  }

  /**
   * Форсированное открытие блокировки
   *
   * @param p_name    наименование блокировки
   * @param p_info    информация блокировки
   * @param p_user_id сессия блокировки
   * @param p_commit  выполнение команды commit
   * @return ИД сессии
   */
  public static Number open(Varchar2 p_name, Varchar2 p_info, Number p_user_id, Boolean p_commit) {
    return rtl.open(p_name, p_info, p_user_id, p_commit);
  }

  /**
   * Форсированное открытие блокировки
   *
   * @param p_name    наименование блокировки
   * @param p_info    информация блокировки
   * @param p_user_id сессия блокировки
   * @return ИД сессии
   */
  public static Number open(Varchar2 p_name, Varchar2 p_info, Number p_user_id) {
    // The open overloads commit by default (p_commit = TRUE). Where the session or info is not
    // given, a typed null is passed.
    return open(p_name, p_info, p_user_id, Boolean.TRUE);
  }

  /**
   * Форсированное открытие блокировки
   *
   * @param p_name наименование блокировки
   * @param p_info информация блокировки
   * @return ИД сессии
   */
  public static Number open(Varchar2 p_name, Varchar2 p_info) {
    return open(p_name, p_info, Null.toNumber(), Boolean.TRUE);
  }

  /**
   * Форсированное открытие блокировки
   *
   * @param p_name наименование блокировки
   * @return ИД сессии
   */
  public static Number open(Varchar2 p_name) {
    return open(p_name, Null.toVarchar2(), Null.toNumber(), Boolean.TRUE);
  }

  /**
   * Форсированное открытие блокировки
   *
   * @return ИД сессии
   */
  public static Number open() {
    return open(Null.toVarchar2(), Null.toVarchar2(), Null.toNumber(), Boolean.TRUE);
  }

  /**
   * Снятие всех или блокировок пользователя
   *
   * @param p_all     true - все блокировки
   * @param p_user_id ИД сессии
   */
  public static void clear(Boolean p_all, Number p_user_id) {
    rtl.lock_clear(p_all, p_user_id);
  }

  /**
   * Снятие всех или блокировок пользователя
   *
   * @param p_all true - все блокировки
   */
  public static void clear(Boolean p_all) {
    // With no user id, a typed null Number is passed. The no-argument clear() also sets p_all to
    // FALSE, so it never asks to remove all locks.
    clear(p_all, Null.toNumber());
  }

  /**
   * Снятие всех или блокировок пользователя
   */
  public static void clear() {
    clear(Boolean.FALSE, Null.toNumber());
  }

  /**
   * Проверка объекта для блокировки
   *
   * @param p_object объект блокировки
   * @param p_get    true = без владельца объекта
   * @param p_class  вид блокировки
   */
  public static void check_obj(Varchar2 p_object, Boolean p_get, Varchar2 p_class) {
    rtl.check_obj(p_object, p_get, p_class);
  }

  /**
   * Проверка объекта для блокировки
   *
   * @param p_object обект блокировки
   * @param p_get    true = без владельца объекта
   */
  public static void check_obj(Varchar2 p_object, Boolean p_get) {
    check_obj(p_object, p_get, Null.toVarchar2());
  }

  /**
   * Проверка объекта для блокировки
   *
   * @param p_object обект блокировки
   */
  public static void check_obj(Varchar2 p_object) {
    // With only the object given, p_get defaults to TRUE, meaning a check without the object's
    // owner, and the class is a typed null.
    check_obj(p_object, Boolean.TRUE, Null.toVarchar2());
  }

  /**
   * TS-интерфейс для получения информации о блокировках
   *
   * @param p_locks    информация блокировок
   * @param p_user_id  сессия блокировки
   * @param p_time     время блокировки
   * @param p_subject  предмет блокировки
   * @param p_user_sid сессия блокировки
   * @return наличие информации о блокировках
   */
  public static Boolean get_lock_list(rtl.locks_tbl p_locks, Number p_user_id, Date p_time,
                                      Varchar2 p_subject, Number p_user_sid) {
    return rtl.get_lock_list(p_locks, p_user_id, p_time, p_subject, p_user_sid);
  }

  /**
   * TS-интерфейс для получения информации о блокировках
   *
   * @param p_locks    информация блокировок
   * @param p_user_id  сессия блокировки
   * @param p_time     время блокировки
   * @param p_subject  предмет блокировки
   * @return наличие информации о блокировках
   */
  public static Boolean get_lock_list(rtl.locks_tbl p_locks, Number p_user_id, Date p_time, Varchar2 p_subject) {
    // Each shorter overload fills the trailing filter arguments (time, subject, sid) with typed
    // nulls of the right type.
    return get_lock_list(p_locks, p_user_id, p_time, p_subject, Null.toNumber());
  }

  /**
   * TS-интерфейс для получения информации о блокировках
   *
   * @param p_locks    информация блокировок
   * @param p_user_id  сессия блокировки
   * @param p_time     время блокировки
   * @return наличие информации о блокировках
   */
  public static Boolean get_lock_list(rtl.locks_tbl p_locks, Number p_user_id, Date p_time) {
    return get_lock_list(p_locks, p_user_id, p_time, Null.toVarchar2(), Null.toNumber());
  }

  /**
   * TS-интерфейс для получения информации о блокировках
   *
   * @param p_locks    информация блокировок
   * @param p_user_id  сессия блокировки
   * @return наличие информации о блокировках
   */
  public static Boolean get_lock_list(rtl.locks_tbl p_locks, Number p_user_id) {
    return get_lock_list(p_locks, p_user_id, Null.toDate(), Null.toVarchar2(), Null.toNumber());
  }

  /**
   * TS-интерфейс для получения информации о блокировках
   *
   * @param p_locks информация блокировок
   * @return наличие информации о блокировках
   */
  public static Boolean get_lock_list(rtl.locks_tbl p_locks) {
    return get_lock_list(p_locks, Null.toNumber(), Null.toDate(), Null.toVarchar2(), Null.toNumber());
  }

  /**
   * @param p_locks    информация блокировок
   * @param p_user     информация о пользователе
   * @param p_time     время блокировки
   * @param p_subject  предмет блокировки
   * @return наличие информации о блокировках
   */
  public static Boolean get_lock_list(rtl.locks_tbl p_locks, users_info p_user, Date p_time, Varchar2 p_subject) {
    // This overload takes a users_info record in place of a numeric session id and calls a
    // different rtl.get_lock_list overload.
    return rtl.get_lock_list(p_locks, p_user, p_time, p_subject);
  }

  /**
   * @param p_locks    информация блокировок
   * @param p_user     информация о пользователе
   * @param p_time     время блокировки
   * @return наличие информации о блокировках
   */
  public static Boolean get_lock_list(rtl.locks_tbl p_locks, users_info p_user, Date p_time) {
    return get_lock_list(p_locks, p_user, p_time, Null.toVarchar2());
  }

  /**
   * @param p_locks    информация блокировок
   * @param p_user     информация о пользователе
   * @return наличие информации о блокировках
   */
  public static Boolean get_lock_list(rtl.locks_tbl p_locks, users_info p_user) {
    return get_lock_list(p_locks, p_user, Null.toDate(), Null.toVarchar2());
  }

  /**
   * Количество экземпляров
   * @return количество экземпляров
   */
  public static Number rtl_nodes() {
    return rtl.rtl_nodes();
  }

  /**
   * Идентификатор текущего экземпляра
   * @return идентификатор текущего экземпляра
   */

  public static Number rtl_node() {
    // The current instance id comes from rtl0; the name rtl_node does not match it.
    return rtl.rtl0();
  }


  /**
   * Установка блокировки
   *
   * @param p_object  объект блокировки
   * @param p_subject предмет блокировки
   * @param p_info    информация для блокировки
   * @param p_user_id ИД сессии
   */
  public void put(Varchar2 p_object, Varchar2 p_subject, Varchar2 p_info, Number p_user_id) {
    // put and the lock_info methods below are instance methods, unlike most of the class, so
    // callers need a lock_info object to use them.
    rtl.lock_put(p_object, p_subject, p_info, p_user_id);
  }

  /**
   * Установка блокировки
   *
   * @param p_object  объект блокировки
   * @param p_subject предмет блокировки
   * @param p_info    информация для блокировки
   */
  public void put(Varchar2 p_object, Varchar2 p_subject, Varchar2 p_info) {
    // Each put overload forwards to the rtl.lock_put overload with the same arity, so defaults for
    // missing arguments are set by rtl, not here.
    rtl.lock_put(p_object, p_subject, p_info);
  }

  /**
   * Установка блокировки
   *
   * @param p_object  объект блокировки
   * @param p_subject предмет блокировки
   */
  public void put(Varchar2 p_object, Varchar2 p_subject) {
    rtl.lock_put(p_object, p_subject);
  }

  /**
   * Установка блокировки
   *
   * @param p_object объект блокировки
   */
  public void put(Varchar2 p_object) {
    rtl.lock_put(p_object);
  }

  /**
   * Получение блокировки
   *
   * @param p_object  объект блокировки
   * @param p_subject предмет блокировки
   */
  public static void get(Varchar2 p_object, Varchar2 p_subject) {
    rtl.lock_get(p_object, p_subject);
  }

  /**
   * Получение блокировки
   *
   * @param p_object объект блокировки
   */
  public static void get(Varchar2 p_object) {
    rtl.lock_get(p_object);
  }

  /**
   * Формирование структуры информации о блокировках
   *
   * @param l_info структура информации о блокировках
   * @return true = исключительно для текущей сессии
   */
  public Boolean get_lock_info(rtl.locks_info l_info) {
    return Packages.rtl().get_lock_info(l_info);
  }

  /**
   * Формирование структуры информации о блокировках
   *
   * @param l_info структура информации о блокировках
   * @param l_idx  ИД сессии
   * @return true = исключительно для текущей сессии
   */
  public Boolean get_lock_info(rtl.locks_info l_info, Number l_idx) {
    return Packages.rtl().get_lock_info(l_info, l_idx);
  }

  /**
   * Установка блокировки и поддержка стека для информации блокировки
   *
   * @param p_object  объект блокировки
   * @param p_subject предмет блокировки
   * @param p_info    информация для блокировки
   */
  public static void put_push(Varchar2 p_object, Varchar2 p_subject, Varchar2 p_info) {
    rtl.lock_put_push(p_object, p_subject, p_info);
  }

  /**
   * Установка блокировки и поддержка стека для информации блокировки
   *
   * @param p_object  объект блокировки
   * @param p_subject предмет блокировки
   */
  public static void put_push(Varchar2 p_object, Varchar2 p_subject) {
    rtl.lock_put_push(p_object, p_subject);
  }

  /**
   * Установка блокировки и поддержка стека для информации блокировки
   *
   * @param p_object объект блокировки
   */
  public static void put_push(Varchar2 p_object) {
    rtl.lock_put_push(p_object);
  }

  /**
   * Получение блокировки и снятие поддержку стека для информации блокировки
   *
   * @param p_object  объект блокировки
   * @param p_subject предмет блокировки
   */
  public static void get_push(Varchar2 p_object, Varchar2 p_subject) {
    rtl.lock_get_push(p_object, p_subject);
  }

  /**
   * Получение блокировки и снятие поддержку стека для информации блокировки
   *
   * @param p_object объект блокировки
   */
  public static void get_push(Varchar2 p_object) {
    rtl.lock_get_push(p_object);
  }

  /**
   * Сохранение текущего состояния переменных пакета на стеке
   */
  public static void push_info() {
    rtl.push_info();
  }

  /**
   * Восстановление текущего состояния переменных пакета из стека
   *
   * @return true, если такие переменные существуют
   */
  public static Boolean pop_info() {
    return rtl.pop_info();
  }

  /**
   * Сохранение текущего состояния переменных на стеке или восстановление переменных из стека
   *
   * @param p_idx < 0 - сохранение на стек / > 0 - восстановление из стека
   * @return состояние переменных после действия
   */
  public static Boolean stack_info(Number p_idx) {
    // The sign of p_idx picks the direction: below zero pushes the state onto the stack, above
    // zero restores it.
    return rtl.stack_info(p_idx);
  }

  /**
   * Сохранение текущего состояния переменных на стеке или восстановление переменных из стека
   *
   * @return состояние переменных после действия
   */
  public static Boolean stack_info() {
    return rtl.stack_info();
  }

  /**
   * Формирование структуры информации о блокировках
   *
   * @param p_locks   информация блокировок
   * @param p_user_id ИД пользователя
   * @param p_time    время обновления данных
   * @return true = исключительно для текущей сессии
   */
  public Boolean get_user_locks(rtl.locks_tbl p_locks, Number p_user_id, Date p_time) {
    return rtl.get_user_locks(p_locks, p_user_id, p_time);
  }

  /**
   * Формирование структуры информации о блокировках
   *
   * @param p_locks   информация блокировок
   * @param p_user_id ИД пользователя
   * @return true = исключительно для текущей сессии
   */
  public Boolean get_user_locks(rtl.locks_tbl p_locks, Number p_user_id) {
    return rtl.get_user_locks(p_locks, p_user_id);
  }

  /**
   * Формирование структуры информации о блокировках
   *
   * @param p_locks   информация блокировок
   * @return true = исключительно для текущей сессии
   */
  public Boolean get_user_locks(rtl.locks_tbl p_locks) {
    return rtl.get_user_locks(p_locks);
  }

  /**
   * Очистка стека информации блокировок
   */
  public void clear_stack() {
    rtl.clear_stack();
  }

  /**
   * Nothing to initialise: all state lives in rtl.
   */
  @Override
  public void initialize() {
  }

}
