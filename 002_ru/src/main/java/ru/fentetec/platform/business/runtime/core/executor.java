package ru.fentetec.platform.business.runtime.core;

import static ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
import static ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
import static ru.fentetec.platform.core.runtime.type.Null.toBoolean;
import static ru.fentetec.platform.core.runtime.type.Null.toNumber;
import static ru.fentetec.platform.core.runtime.type.Null.toVarchar2;

import java.lang.reflect.Method;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodUtils;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Package implementation of the executor. Most methods forward to rtl, opt_mgr, stdio, or to a
 * Service looked up at runtime. Shorter overloads fill in defaults with null values.
 */
@PackageImplementation
public class executor extends ru.fentetec.platform.core.packages.executor {
  private static final long serialVersionUID = 1L;

  /**
   * Operations implemented by a separately registered service. The ServiceUtils lookup supplies
   * the instance.
   */
  public static interface Service {
    Number lock_open(Varchar2 p_name);
    Boolean check_notify_event(Varchar2 p_event);
    void send_notify(Varchar2 p_event, Varchar2 _p_subj1, Varchar2 _p_subj2, Varchar2 _p_subj3, Varchar2 _p_mes1, Varchar2 _p_mes2, Varchar2 _p_mes3, Varchar2 _p_mes4, Varchar2 _p_mes5, Varchar2 _p_mes6, Varchar2 _p_mes7, Varchar2 _p_mes8, Varchar2 _p_mes9);
    void set_ids(Varchar2 p_id1, Varchar2 p_id2, Varchar2 p_id3, Varchar2 p_id4);
    Boolean check_ids(Varchar2 p_id1, Varchar2 p_id2, Varchar2 p_id3, Varchar2 p_id4);
    void clear_pipes(Boolean p_locks, Boolean p_clear);
    Boolean check_status(Varchar2 p_id);
    Varchar2 get_status(Varchar2 p_id);
    Varchar2 get_limit(Varchar2 p_id);
  }

  /**
   * The holder class makes the service lookup happen only on first use of a service-backed method,
   * not when the class loads.
   */
  private static class ServiceHolder {
    static final Service INSTANCE = ServiceUtils.lookup(Service.class);
  }

  /**
   * These values repeat rtl's debug destination and size constants, so callers can use them
   * through this package.
   */
  public static final Varchar2 debug2null = rtl.debug2null;
  public static final Varchar2 debug2buf = rtl.debug2buf;
  public static final Varchar2 debug2log = rtl.debug2log;
  public static final Varchar2 debug2pipe = rtl.debug2pipe;
  public static final Number debugpipesize = rtl.debugpipesize;
  public static final Number debugbuffersize = rtl.debugbuffersize;

  private static final String NOT_IMPLEMENTED = "Метод не реализован.";

  /**
   * Создаёт новый объект класса <code>executor</code>.
   */
  public executor() {
    super(new CorePackageProviderImpl());
  }

  /**
   * Метод возвращает текст, сохраненный в буфере отладочной информации
   * 
   * @param ddir тип точки выдачи отладок (debug2null - не выдавать, debug2buf - в буфер, debug2log - в лог,
   *          debug2pipe - в pipe )
   * @param p_clear признак необходимости очистки буфера
   * @return -varchar2; текст, сохраненный в буфере отладочной информации
   */
  public static Varchar2 get_debug_text(Varchar2 ddir, Boolean p_clear) {
    return Packages.rtl().get_debug_text(ddir, p_clear);
  }
  
  /**
   * Метод возвращает текст, сохраненный в буфере отладочной информации
   * 
   * @param ddir тип точки выдачи отладок (debug2null - не выдавать, debug2buf - в буфер, debug2log - в лог,
   *          debug2pipe - в pipe )
   * @return -varchar2; текст, сохраненный в буфере отладочной информации
   */
  public static Varchar2 get_debug_text(Varchar2 ddir) {
    // Without the clear flag, the buffer is cleared after reading.
    return get_debug_text(ddir, TRUE);
  }

  /**
   * Метод возвращает текст, сохраненный в буфере отладочной информации
   * 
   * @return -varchar2; текст, сохраненный в буфере отладочной информации
   */
  public static Varchar2 get_debug_text() {
    // The default reads the buffer destination and clears it after reading.
    return get_debug_text(debug2buf, TRUE);
  }

  /**
   * Метод включает системный контекст
   * 
   * @param _p_rights параметр, указывающий, требуется ли установка прав (по умолчанию FALSE)
   * @param _p_init параметр, указывающий, требуется ли инициализация контекста (по умолчанию TRUE - да)
   * @param _p_raise параметр, указывающий, требуется ли возбуждать ошибку при недоступности прав (по умолчанию TRUE)
   */
  public static void set_system_context(Boolean _p_rights, Boolean _p_init, Boolean _p_raise) {
    // A null init flag counts as TRUE. Only init decides whether the user context is initialised
    // here.
    Boolean p_init = ((_p_init != null) ? _p_init : TRUE);
    if (p_init.booleanValue()) {
      Context.initUserContext(true);
    }
  }

  /**
   * Метод включает системный контекст
   */
  public static void set_system_context() {
    set_system_context(FALSE, TRUE, TRUE);
  }

  /**
   * Метод включает системный контекст
   * 
   * @param p_rights параметр, указывающий, требуется ли установка прав (по умолчанию FALSE)
   */
  public static void set_system_context(Boolean p_rights) {
    set_system_context(p_rights, TRUE, TRUE);
  }

  /**
   * Метод включает системный контекст
   * 
   * @param p_rights параметр, указывающий, требуется ли установка прав (по умолчанию FALSE)
   * @param p_init параметр, указывающий, требуется ли инициализация контекста (по умолчанию TRUE - да)
   */
  public static void set_system_context(Boolean p_rights, Boolean p_init) {
    set_system_context(p_rights, p_init, TRUE);
  }

  /**
   * Метод устанавливает значение элемента пользовательского контекста
   * 
   * @param key -varchar2 in
   * @param value -varchar2 in
   */
  @Override
  @PackageImplFunction(name = "set_context")
  public void set_context(@PackageImplFunctionParam(name = "key", dir = "in", base = "varchar2") Varchar2 key,
                          @PackageImplFunctionParam(name = "value", dir = "in", base = "varchar2") Varchar2 value) {
    // A null key or value, or an empty key, is silently ignored. An empty value is still stored.
    if ((key == null) || (value == null) || (key.isNull_booleanValue())) {
      return;
    } else {
      SessionContext.get().putUserContextItem(key.getValue(), value.getValue());
    }
  }

  /**
   * Функция возвращает значение лимитированного параметра. Значение сначала ищется в пользовательском контексте,
   * затем запрашивается у сервиса.
   * 
   * @param p_id -varchar2 in
   * @return string
   */
  public static Varchar2 get_limit(Varchar2 p_id) {
    // The user context entry with the same key overrides the service value. Only a missing entry
    // falls through to the service.
    String ret = SessionContext.get().getUserContextItem(p_id.getValue(), false);
    if (ret == null) {
      try {
        return ServiceHolder.INSTANCE.get_limit(p_id);
      } catch (CoreRuntimeException e) {
        // A service VALUE_ERROR is turned into ValueErrorException. This lets callers catch it as
        // the usual value error. All other errors pass through unchanged.
        if (e.getErrorCode() == CoreRuntimeException.VALUE_ERROR) {
          throw new ValueErrorException();
        }
        throw e;
      }
    }
    return new Varchar2(ret);
  }

  /**
   * Функция возвращает имя активного приложения
   * 
   * @return -varchar2 возвращает имя активного приложения
   */
  public static Varchar2 get_app_name() {
    return opt_mgr.get_app_name();
  }

  /**
   * Процедура межмодульного журналирования
   * 
   * @param p_topic -varchar2 in
   * @param p_text -varchar2 in
   * @param p_id -number in default
   * @param p_code -varchar2 in default
   */
  public static void write_log(Varchar2 p_topic, Varchar2 p_text, Number p_id, Varchar2 p_code) {
    rtl.write_log(p_topic, p_text, p_id, p_code);
  }

  /**
   * Процедура межмодульного журналирования
   * 
   * @param p_topic -varchar2 in
   * @param p_text -varchar2 in
   * @param p_id -number in default
   */
  public static void write_log(Varchar2 p_topic, Varchar2 p_text, Number p_id) {
    write_log(p_topic, p_text, p_id, toVarchar2());
  }

  /**
   * Процедура межмодульного журналирования
   * 
   * @param p_topic -varchar2 in
   * @param p_text -varchar2 in
   */
  public static void write_log(Varchar2 p_topic, Varchar2 p_text) {
    write_log(p_topic, p_text, toNumber(), toVarchar2());
  }

  /**
   * Функция проверяет, доступна ли опция
   * 
   * @param p_id -varchar2 in
   * @return boolean
   */
  public static Boolean option_enabled(Varchar2 p_id) {
    return Packages.opt_mgr().option_enabled(p_id);
  }

  /**
   * Устанавливает формат разделителей в соответствии с установленными в конфигурации
   * 
   * @param raise -boolean in
   */
  public static void setnlsparameters(Boolean raise) {
    // Each call asks the session for the NLS parameter with the forcing flag, so the configured
    // values are applied in this order.
    try {
      SessionContext.get().getNlsParameter("NLS_DATE_FORMAT", true);
      SessionContext.get().getNlsParameter("NLS_NUMERIC_CHARACTERS", true);
      SessionContext.get().getNlsParameter("NLS_CURRENCY", true);
      SessionContext.get().getNlsParameter("NLS_LANGUAGE", true);
      SessionContext.get().getNlsParameter("NLS_SORT", true);
      SessionContext.get().getNlsParameter("NLS_TERRITORY", true);
    } catch (CoreRuntimeException e) {
      if ((raise != null) && raise.booleanValue())
        throw e;
    }
  }

  /**
   * Устанавливает формат разделителей в соответствии с установленными в конфигурации
   */
  public static void setnlsparameters() {
    setnlsparameters(TRUE);
  }

  /**
   * Процедура перехода состояний
   * 
   * @param p_object_id -varchar2 in
   * @param p_new_state -varchar2 in
   * @param p_method_name -varchar2 in default
   * @param p_class_id -varchar2 in default
   * @param p_async -boolean in default
   */
  public static void change_state(Varchar2 p_object_id, Varchar2 p_new_state, Varchar2 p_method_name, Varchar2 p_class_id, Boolean p_async) {
    // A revisor session is refused with error -20999 READ_ONLY before any state change happens.
    if (Packages.secadmin().isrevisor().booleanValue()) {
      Packages.message().err(Integer.valueOf(-20999), "EXEC", "READ_ONLY");
    }
    Packages.rtl().change_state(p_object_id, p_new_state, p_method_name, p_class_id, TRUE);
  }

  /**
   * Процедура перехода состояний
   * 
   * @param p_object_id -varchar2 in
   * @param p_new_state -varchar2 in
   * @param p_method_name -varchar2 in default
   * @param p_class_id -varchar2 in default
   */
  public static void change_state(Varchar2 p_object_id, Varchar2 p_new_state, Varchar2 p_method_name, Varchar2 p_class_id) {
    change_state(p_object_id, p_new_state, p_method_name, p_class_id, FALSE);
  }

  /**
   * Процедура перехода состояний
   * 
   * @param p_object_id -varchar2 in
   * @param p_new_state -varchar2 in
   * @param p_method_name -varchar2 in default
   */
  public static void change_state(Varchar2 p_object_id, Varchar2 p_new_state, Varchar2 p_method_name) {
    change_state(p_object_id, p_new_state, p_method_name, toVarchar2(), FALSE);
  }

  /**
   * Процедура перехода состояний
   * 
   * @param p_object_id -varchar2 in
   * @param p_new_state -varchar2 in
   */
  public static void change_state(Varchar2 p_object_id, Varchar2 p_new_state) {
    change_state(p_object_id, p_new_state, toVarchar2(), toVarchar2(), FALSE);
  }

  /**
   * Процедура перехода состояний
   * 
   * @param p_object_id -varchar2 in
   */
  public static void change_state(Varchar2 p_object_id) {
    change_state(p_object_id, toVarchar2(), toVarchar2(), toVarchar2(), FALSE);
  }

  /**
   * Устанавливает уровень отладочной информации
   * 
   * @param dlevel -number in
   * @param ddir -varchar2 in
   * @param buf_size -number in
   */
  public static void set_debug(Number dlevel, Varchar2 ddir, Number buf_size) {
    Packages.rtl().set_debug(dlevel, ddir, buf_size);
  }

  /**
   * Устанавливает уровень отладочной информации
   * 
   * @param dlevel -number in
   * @param ddir -varchar2 in
   */
  public static void set_debug(Number dlevel, Varchar2 ddir) {
    set_debug(dlevel, ddir, toNumber());
  }

  /**
   * Устанавливает уровень отладочной информации
   * 
   * @param dlevel -number in
   */
  public static void set_debug(Number dlevel) {
    set_debug(dlevel, debug2buf, toNumber());
  }

  /**
   * Устанавливает уровень отладочной информации
   */
  public static void set_debug() {
    // The default is debug level 0 into the buffer, with no buffer size given.
    set_debug(new Number(0), debug2buf, toNumber());
  }

  /**
   * Вызов метода деструктора объекта
   * 
   * @param p_obj_id -varchar2 in
   * @param p_constr_id -varchar2 in
   * @param p_class_id -varchar2 in default
   */
  public static void def_destructor(Varchar2 p_obj_id, Varchar2 p_constr_id, Varchar2 p_class_id) {
    // Null references are replaced by empty values, so the null checks below only need
    // isNull_booleanValue.
    if (p_obj_id == null)
      p_obj_id = new Varchar2();
    if (p_constr_id == null)
      p_constr_id = new Varchar2();
    if (p_class_id == null)
      p_class_id = new Varchar2();

    Number v_status = new Number();
    Varchar2 v_name = new Varchar2();
    Varchar2 v_class = new Varchar2();
    Varchar2 v_obj_id = new Varchar2();
    Varchar2 v_obj_class = new Varchar2();
    Varchar2 v_destr_id = new Varchar2();
    Varchar2 v_access = new Varchar2();

    // A null object id means there is nothing to destroy, so the method returns without any checks
    // or module change.
    if (p_obj_id.isNull_booleanValue()) {
      return;
    }
    if (p_constr_id.isNull_booleanValue()) {
      Packages.message().error(constant.admin_error.getValue(), "BAD_METHOD", p_constr_id.getValue());
    }

    MetaMethod method = MetamodelDataAccess.getInstance().getMethodById(p_constr_id.getValue());
    // The id must name a constructor, meaning its method type contains the method_new marker.
    // Otherwise a BAD_METHOD error is reported.
    if ((method == null) || (method.getMethodType().toString().indexOf(constant.method_new.getValue()) < 0)) {
      Packages.message().error(constant.admin_error.getValue(), "BAD_METHOD", p_constr_id.getValue());
    }

    // The module name is set for the duration of the call and reset to "Http.Unknown" at the end.
    // An exception in between leaves it set.
    Packages.nav().setmodule(new Varchar2("Http.Execute"), new Varchar2("Http.Execute " + method.getId()));

    v_class.assign(method.getOwnerClass().getId());
    v_name.assign(method.getDestructor());
    v_access.assign(method.getAccessGroup());
    v_obj_id.assign(p_obj_id);
    Object obj = null;

    // With no class given, the object is first loaded as an instance of the constructor's owner
    // class. If that fails, the class is resolved from the object id instead. Any loaded object is
    // reused later when deleting.
    if (p_class_id.isNull_booleanValue()) {
      try {
        v_obj_class.assign(method.getOwnerClass().getId());
        obj = valmgr.getObject(v_obj_id, v_obj_class);
      } catch (CoreRuntimeException e) {
        v_obj_class.assign(rtl.get_class(v_obj_id, p_class_id, new Varchar2("DEF_DESTRUCTOR")));
      }
    } else {
      v_obj_class.assign(rtl.get_class(v_obj_id, p_class_id, new Varchar2("DEF_DESTRUCTOR")));
    }

    // The object's class must be the constructor's class or a subclass of it. Otherwise
    // check_child is expected to stop here.
    rtl.check_child(v_obj_class, v_class);
    // A "0" from the access check means the current user may not run this method on the object.
    if (security.mtd_accessible(v_obj_class, p_constr_id, Packages.rtl().usr(), v_obj_id, v_access).eq("0").booleanValue()) {
      Packages.message().error(constant.exec_error.getValue(), "METHOD_SECURITY", p_constr_id.getValue(), Packages.rtl().usr().getValue());
    }

    // When no destructor name is defined on the constructor, the object is deleted directly, with
    // no validate/execute methods.
    if (v_name.isNull_booleanValue()) {
      if (obj == null) {
        obj = valmgr.getObject(v_obj_id, v_obj_class);
      }
      ((BaseObject) obj).delete();
    } else {
      // имя деструктора может быть задано в виде "класс.метод"
      v_status.assign(standard.instr(v_name, new Varchar2(".")));
      if (v_status.gt(0).booleanValue()) {
        v_class.assign(standard.substr(v_name, new Number(1), v_status.subtract(1)));
        v_name.assign(standard.substr(v_name, (v_status.add(1))));
      }

      method = null;
      if (!v_class.isNull_booleanValue() && !v_name.isNull_booleanValue()) {
        method = MetamodelDataAccess.getInstance().getMethodByShortName(v_name.getValue(), v_class.getValue());
      }
      if (method != null) {
        v_destr_id.assign(method.getId());
        v_obj_class.assign(method.getExtensionMethodId());
        if (method.getExtensionMethod() != null) {
          v_class.assign(method.getExtensionMethod().getOwnerClass().getId());
          v_name.assign(method.getExtensionMethod().getShortName());
          v_destr_id.assign(method.getExtensionMethod().getId());

          // For an extension method, its own parameter count decides the result. A destructor that
          // takes any parameter is rejected by clearing v_destr_id, which then raises
          // UNKNOWN_METHOD below.
          v_status.assign(method.getExtensionMethod().getParameters().size());
          method = method.getExtensionMethod();
        } else {
          v_status.assign(method.getParameters().size());
        }
        if (v_status.gt(0).booleanValue()) {
          v_destr_id.assign(toVarchar2());
        }
      } else {
        v_destr_id.assign(toVarchar2());
      }

      if (v_destr_id.isNull_booleanValue()) {
        Packages.message().error(constant.exec_error.getValue(), "UNKNOWN_METHOD", v_name.getValue(), v_obj_id.getValue());
      } else {
        try {
          Class<?>[] argClasses = null;
          Object[] argValues = null;
          Class<? extends ru.fentetec.platform.core.runtime.type.Package> methodClass = MethodUtils.getMethodClass(method);

          Object javaMethodObject = Context.getPackage(methodClass);
          String methodSN = MethodUtils.getMethodShortName(method.getShortName());

          // The destructor is called through two generated Java methods: "<name>_VALIDATE" with 4
          // parameters, then "<name>_EXECUTE" with 2. Validate must run first and get the same ref
          // object.
          Method validate = MethodUtils.getMethodWithParameters(methodClass.getDeclaredMethods(), methodSN + "_VALIDATE", 4);
          argClasses = validate.getParameterTypes();

          Object instance = valmgr.getObject(v_obj_id, v_class);
          // The type of validate's first parameter decides what ref object wraps the instance.
          // Execute reuses that ref.
          Object refObj = MethodAdapter.getRefForInstance(argClasses[0], instance);

          argValues = new Object[] {refObj, toVarchar2(), new Varchar2("DEFAULT"), new Varchar2()};
          validate.invoke(javaMethodObject, argValues);

          Method execute = MethodUtils.getMethodWithParameters(methodClass.getDeclaredMethods(), methodSN + "_EXECUTE", 2);
          argValues = new Object[] {refObj, toVarchar2()};
          execute.invoke(javaMethodObject, argValues);
        } catch (Exception e) {
          if (e instanceof CoreRuntimeException) {
            throw ((CoreRuntimeException) (e));
          }
          throw new CoreRuntimeException(e);
        }
      }
    }
    Packages.nav().setmodule(new Varchar2("Http.Unknown"), new Varchar2("Http.Unknown"));
  }

  /**
   * Вызов метода деструктора объекта
   * 
   * @param object_id -varchar2 in
   * @param method_id -varchar2 in
   */
  public static void def_destructor(Varchar2 object_id, Varchar2 method_id) {
    def_destructor(object_id, method_id, toVarchar2());
  }

  /**
   * Функция ожидает появления в pipe сообщения с ключом pipename, читает его и возвращает содержимое сообщения.
   * 
   * @param pipename -varchar2 in
   * @param timeout -number in
   * @return -varchar2
   */
  public static Varchar2 get_pipe_text(Varchar2 pipename, Number timeout) {
    return stdio.get_pipe_text(pipename, timeout);
  }

  /**
   * Функция ожидает появления в pipe сообщения с ключом pipename, читает его и возвращает содержимое сообщения.
   * 
   * @param pipename -varchar2 in
   * @return -varchar2
   */
  public static Varchar2 get_pipe_text(Varchar2 pipename) {
    return get_pipe_text(pipename, toNumber());
  }

  /**
   * Locks opening
   * 
   * @param p_name -varchar2 in
   * @param p_info -varchar2 in
   * @return number
   */
  public static Number lockopen(Varchar2 p_name, Varchar2 p_info) {
    return lock_open(p_name, p_info, FALSE);
  }

  /**
   * Locks opening
   * 
   * @param p_name -varchar2 in
   * @return number
   */
  public static Number lockopen(Varchar2 p_name) {
    // A null p_info leads to isOwner-only checks; the lock service then receives null as well.
    return lockopen(p_name, null);
  }

  /**
   * Locks opening
   * 
   * @return -number
   */
  public static Number lockopen() {
    return lockopen(null, null);
  }

  /**
   * Locks opening
   * 
   * @param p_name -varchar2 in default
   * @param p_info -varchar2 in default
   * @param p_commit -boolean in default
   * @return -number ID of the current user
   */
  public static Number lock_open(Varchar2 p_name, Varchar2 p_info, Boolean p_commit) {
    Varchar2 user_id = toVarchar2();
    Varchar2 cur_id = toVarchar2();
    Boolean b = toBoolean();
    Boolean isOwner = toBoolean();
    isOwner.assign(Packages.rtl().usr().eq(GlobalSettings.get().getDbOwnerName()));
    // The restricted-mode check runs only for a non-owner asking for the JOB lock or any name
    // containing "CHECK$". For example, "CHECK$DAILY" is checked but "NAV" is not.
    if (((p_name != null) && !p_name.isNull_booleanValue()) && !isOwner.booleanValue()
        && ((p_name.eq("JOB")).booleanValue() || (p_name.instr("CHECK$")).gt(0).booleanValue())) {
      // Проверка на случай установленного ограниченного режима
      if ((standard.nvl(Packages.stdio().setting(new Varchar2("RESTRICTED_MODE")), new Varchar2("0"))).upper().substr(1, 1).in("1", "Y")
          .booleanValue()) {
        Packages.message().error("EXEC", "RESTRICTED_MODE_ENABLED");
      }
    }
    ru.fentetec.platform.core.packages.rtl.users_info u = new ru.fentetec.platform.core.packages.rtl.users_info();
    Packages.rtl().get_user_info(u);
    user_id.assign(u.ID);

    // The system id from the license limits takes priority. The session id is used only when no
    // SYSTEM_ID limit is stored.
    cur_id.assign(get_system_id());
    if (cur_id.isNull_booleanValue()) {
      cur_id.assign(utils.session_id());
    }

    if ((p_info != null) && !p_info.isNull_booleanValue()) {
      // A missing ADMIN_READ_ONLY setting counts as "0", so read-only is off by default. Only the
      // first character is tested, so "yes" and "1abc" both count as on.
      b.assign((cur_id.eq(p_info)).booleanValue() && !(standard.nvl(Packages.stdio().setting(new Varchar2("ADMIN_READ_ONLY")), new Varchar2(
          "0")).upper().substr(1, 1).in("1", "Y")).booleanValue());
      if (b.booleanValue()) {
        if (!isOwner.booleanValue()) {
          // не владельцу схемы нужен признак ADMIN или PICKER
          String properties = Packages.rtl().getUser().getProperties();
          // The property string is searched for "|ADMIN" and "|PICKER" with their leading bar, so
          // a property only followed by these names, without the bar, does not match.
          b.assign((properties != null) && ((properties.indexOf("|ADMIN") >= 0) || (properties.indexOf("|PICKER")) >= 0));
        }
      }
    }
    // The flag must be stored in the session before the service call, so the lock service sees the
    // current decision.
    SessionContext.get().putChangeModelContextItem(b.booleanValue() ? "1" : "0");
    ServiceHolder.INSTANCE.lock_open(p_info);
    // The result is the current user's id from get_user_info, not the lock service's return value.
    return user_id.toNumber();
  }

  /**
   * Locks opening
   * 
   * @param p_name -varchar2 in default
   * @param p_info -varchar2 in default
   * @return -number ID of the current user
   */
  public static Number lock_open(Varchar2 p_name, Varchar2 p_info) {
    return lock_open(p_name, p_info, null);
  }

  /**
   * Locks opening
   * 
   * @param p_name -varchar2 in default
   * @return -number ID of the current user
   */
  public static Number lock_open(Varchar2 p_name) {
    return lock_open(p_name, null, null);
  }

  /**
   * Locks opening
   * 
   * @return -number ID of the current user
   */
  public static Number lock_open() {
    return lock_open(null, null, null);
  }

  /**
   * Метод не реализован
   */
  @Deprecated
  public static void lock_close() {
    throw new RuntimeException(NOT_IMPLEMENTED);
  }

  /**
   * Locking System
   * 
   * @param p_object -varchar2 in
   * @param p_info -varchar2 in default
   * @param p_wait -number in default
   * @return -varchar2
   */
  public static Varchar2 lock_request(Varchar2 p_object, Varchar2 p_info, Number p_wait) {
    return lock_request(p_object, p_info, p_wait, toVarchar2());
  }

  /**
   * Locking System
   * 
   * @param p_object -varchar2 in
   * @param p_info -varchar2 in default
   * @return -varchar2
   */
  public static Varchar2 lock_request(Varchar2 p_object, Varchar2 p_info) {
    return lock_request(p_object, p_info, toNumber(), toVarchar2());
  }

  /**
   * Locking System
   * 
   * @param p_object -varchar2 in
   * @return -varchar2
   */
  public static Varchar2 lock_request(Varchar2 p_object) {
    return lock_request(p_object, toVarchar2(), toNumber(), toVarchar2());
  }

  /**
   * Locking System
   * 
   * @param p_object -varchar2 in Locking object
   * @param p_info -varchar2 in default
   * @param p_wait -number in default waiting seconds
   * @param p_class -varchar2 in default class where the object is stored (if not passed, the last class of the context is used)
   * @return -varchar2
   */
  public static Varchar2 lock_request(Varchar2 p_object, Varchar2 p_info, Number p_wait, Varchar2 p_class) {
    // A copy is made, so assigning the context class does not change the caller's p_class.
    Varchar2 v_cls = new Varchar2(p_class);

    if (p_info == null) {
      p_info = toVarchar2();
    }
    if (p_object == null) {
      p_object = toVarchar2();
    }
    if (p_wait == null) {
      p_wait = toNumber();
    }

    // For navigator requests ("Nav") without a class, the last class in the value manager is used.
    // If there is none, the lock_error text is returned instead of a lock result.
    if ((v_cls.isNull_booleanValue()) && p_info.eq("Nav").booleanValue()) {
      v_cls.assign(Packages.valmgr().getLastClass());
      if (v_cls.isNull_booleanValue()) {
        return Packages.message().get_text(constant.lock_error, new Varchar2("NO_CLASS_INITIALIZATION"));
      }
    }

    return rtl.lock_request(p_object, p_info, p_wait, v_cls);
  }

  /**
   * Метод проверяет наличие зарегистрированного события
   * 
   * @param p_event -varchar2 in
   * @return boolobj
   */
  public static Boolean check_notify_event(Varchar2 p_event) {
    return ServiceHolder.INSTANCE.check_notify_event(p_event);
  }

  /**
   * Метод рассылки сообщений
   * 
   * @param p_event -varchar2 in
   * @param _p_subj1 -varchar2 in
   * @param _p_subj2 -varchar2 in
   * @param _p_subj3 -varchar2 in
   * @param _p_mes1 -varchar2 in
   * @param _p_mes2 -varchar2 in
   * @param _p_mes3 -varchar2 in
   * @param _p_mes4 -varchar2 in
   * @param _p_mes5 -varchar2 in
   * @param _p_mes6 -varchar2 in
   * @param _p_mes7 -varchar2 in
   * @param _p_mes8 -varchar2 in
   * @param _p_mes9 -varchar2 in
   */
  public static void send_notify(Varchar2 p_event, Varchar2 _p_subj1, Varchar2 _p_subj2, Varchar2 _p_subj3, Varchar2 _p_mes1, Varchar2 _p_mes2,
                                 Varchar2 _p_mes3, Varchar2 _p_mes4, Varchar2 _p_mes5, Varchar2 _p_mes6, Varchar2 _p_mes7, Varchar2 _p_mes8,
                                 Varchar2 _p_mes9) {
    ServiceHolder.INSTANCE.send_notify(p_event, _p_subj1, _p_subj2, _p_subj3, _p_mes1, _p_mes2, _p_mes3, _p_mes4, _p_mes5, _p_mes6, _p_mes7,
                                       _p_mes8, _p_mes9);
  }

  /**
   * Метод возвращает идентификатор системы
   * 
   * @return -varchar2
   */
  public static Varchar2 get_system_id() {
    // The system id is stored as a license limit of the installation owner under the name
    // SYSTEM_ID.
    return Packages.lic_mgr().get_limit(Packages.inst_info().owner(), new Varchar2("SYSTEM_ID"));
  }

  /**
   * Метод возвращает идентификатор инсталляции
   * 
   * @return -varchar2
   */
  public static Varchar2 get_installation_id() {
    // The installation id is read the same way as the system id, under the INSTALLATION_ID limit.
    return Packages.lic_mgr().get_limit(Packages.inst_info().owner(), new Varchar2("INSTALLATION_ID"));
  }

  /**
   * Метод устанавливает идентификаторы пользователя и базы.
   * 
   * @param p_id1 -varchar2: Идентификатор пользователя.
   * @param p_id2 -varchar2: Идентификатор базы.
   * @param p_id3 -varchar2: Проверочный код.
   * @param p_id4 -varchar2: Зависимый код.
   */
  public static void set_ids(Varchar2 p_id1, Varchar2 p_id2, Varchar2 p_id3, Varchar2 p_id4) {
    ServiceHolder.INSTANCE.set_ids(p_id1, p_id2, p_id3, p_id4);
  }

  /**
   * Метод устанавливает идентификаторы пользователя и базы.
   * 
   * @param p_id1 -varchar2: Идентификатор пользователя.
   * @param p_id2 -varchar2: Идентификатор базы.
   * @param p_id3 -varchar2: Проверочный код.
   */
  public static void set_ids(Varchar2 p_id1, Varchar2 p_id2, Varchar2 p_id3) {
    set_ids(p_id1, p_id2, p_id3, toVarchar2());
  }

  /**
   * Метод проверяет идентификаторы.
   * 
   * @param p_id1 -varchar2: Идентификатор пользователя.
   * @param p_id2 -varchar2: Идентификатор базы.
   * @param p_id3 -varchar2: Проверочный код.
   * @param p_id4 -varchar2: Зависимый код.
   * @return boolean: результат проверки.
   */
  public static Boolean check_ids(Varchar2 p_id1, Varchar2 p_id2, Varchar2 p_id3, Varchar2 p_id4) {
    return ServiceHolder.INSTANCE.check_ids(p_id1, p_id2, p_id3, p_id4);
  }

  /**
   * Метод преобразует короткие имена класса и метода в соответствующие идентификаторы.
   * 
   * @param p_class_id -varchar2: класс.
   * @param p_object_id -varchar2: объект.
   * @param p_method_name -varchar2: короткое имя метода.
   * @param p_method_id -varchar2: идентификатор метода.
   */
  public static void sn2id(Varchar2 p_class_id, Varchar2 p_object_id, Varchar2 p_method_name, Varchar2 p_method_id) {
    rtl.sn2id(p_class_id, p_object_id, p_method_name, p_method_id);
  }

  /**
   * Процедура очистки pipe-каналов.
   * 
   * @param p_locks -boolobj: признак очистки локов
   * @param p_clear -boolobj: признак необходимости выполнить пересоздание пайпа, если он не пуст
   */
  public static void clear_pipes(Boolean p_locks, Boolean p_clear) {
    ServiceHolder.INSTANCE.clear_pipes(p_locks, p_clear);
  }

  /**
   * Вернуть текущее значение параметра (если требуется – принудительно пересчитав формулу)
   * 
   * @param p_id -varchar2 in идентификатор параметра
   * @param p_force -boolobj in признак необходимости вычислить заново (без использования сохранённого значения), по умолчанию - false
   * @return -value
   */
  public static Varchar2 calc_value(Varchar2 p_id, Boolean p_force) {
    // A null or empty p_force counts as FALSE, so the stored value is used unless recalculation is
    // asked for explicitly.
    Boolean p_force_not_null = FALSE;
    if ((p_force != null) && !p_force.isNull_booleanValue()) {
      p_force_not_null = p_force;
    }

    // The check runs before reading, so that get_value returns the value after any forced
    // recalculation.
    Packages.opt_mgr().check_value(p_id, p_force_not_null);
    return opt_mgr.get_value(p_id);
  }

  /**
   * Метод проверки статуса
   * 
   * @param p_id -varchar2 in идентификатор
   * @return -boolobj
   */
  public static Boolean check_status(Varchar2 p_id) {
    return ServiceHolder.INSTANCE.check_status(p_id);
  }

  /**
   * Метод получения статуса
   * 
   * @param p_id -varchar2 in идентификатор
   * @return -varchar2 статус
   */
  public static Varchar2 get_status(Varchar2 p_id) {
    return ServiceHolder.INSTANCE.get_status(p_id);
  }
}
