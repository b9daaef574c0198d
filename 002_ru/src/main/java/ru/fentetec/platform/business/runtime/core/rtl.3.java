package ru.fentetec.platform.business.runtime.core;

import java.util.Random;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.business.runtime.exception.BusinessObjectNotFoundException;
import ru.fentetec.platform.business.runtime.type.BaseInstance;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.business.runtime.type.InstanceWithStringId;
import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.core.container.audit.IAuditService;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.core.runtime.util.TypeUtils;
import ru.fentetec.platform.hibernate.LockMode;

/**
 * Static implementation of the rtl package. Shorter overloads fill omitted arguments with platform
 * nulls or with the package defaults.
 */
@PackageImplementation
public final class rtl extends ru.fentetec.platform.core.packages.rtl {

  // Набор методов для работы с объектами

  public static Varchar2 get_class(Varchar2 p_object_id, Varchar2 p_class, Varchar2 p_info) {
    // Проверка содержимого идентификатора объекта
    Varchar2 v_class = new Varchar2();
    // An id of the form "CLASS:ID" carries its own class. For "ACCOUNT:123", instr gives 8, the
    // class is substr(1, 7) = "ACCOUNT" and the id becomes substr(9) = "123". A colon in first
    // position is not taken as a prefix.
    Number i = p_object_id.instr(":");
    if (i.gt(1).booleanValue()) {
      v_class.assign(p_object_id.substr(1, i.getIntValue() - 1));
      // This rewrites the caller's Varchar2 in place, so after the call the argument holds only
      // the part after the colon.
      p_object_id.assign(p_object_id.substr(i.getIntValue() + 1));
    } else {
      // A null p_class defaults to "OBJECT", which triggers the lookup by id.
      v_class.assign(standard.nvl(p_class.getValue(), "OBJECT"));
      // With no class given, the class is looked up by id alone. The METACLASS result is replaced
      // by the id itself, and the early return skips the subclass check below.
      if (v_class.eq("OBJECT").booleanValue() && !p_object_id.isNull_booleanValue()) {
        try {
          v_class.assign(rtlobj.get_class(p_object_id));
          if (!v_class.eq("METACLASS").booleanValue())
            return v_class;
          else
            return new Varchar2(p_object_id);
        } catch (NoDataFoundException e) {
          // Without p_info a missing object gives null. With p_info the error is reported through
          // the message package, with p_info as context.
          if (p_info.isNull_booleanValue())
            return Null.toVarchar2();
          Packages.message().error("EXEC", "OBJECT_NOT_FOUND", ns(p_object_id), p_info.getValue(), e);
        }
      }
    }

    // Проверка содержимого класса объекта
    if (p_info.isNull_booleanValue() && !v_class.eq("OBJECT").booleanValue() && !v_class.eq("METACLASS").booleanValue()) {
      MetaClass metaClass = MetamodelDataAccess.getInstance().getClassById(v_class.getValue());
      // A class with no children cannot have a more specific subclass, so it is returned without
      // loading the object. On this path the object's existence is not checked.
      if (metaClass != null && (metaClass.getChildrenClasses() == null || metaClass.getChildrenClasses().isEmpty())) {
        // Для классов, не имеющих потомков, возвращаем имя сложнокомпонентного класса
        return v_class;
      }
      // The object is loaded only to read its actual class id. A missing object gives null, and
      // any other failure is wrapped in CoreRuntimeException.
      try {
        // Определяем реальный класс по идентификатору объекта
        v_class.assign(((BaseInstance)BaseInstance.class.cast(valmgr.getObject(p_object_id, v_class))).getClassId());
      } catch (BusinessObjectNotFoundException e) {
        // Если объект не найден, возвращаем null
        return Null.toVarchar2();
      }
      catch (Exception e) {
        throw new CoreRuntimeException(e);
      }
    }

    return v_class;
  }

  public static Varchar2 get_class(Varchar2 p_object_id, Varchar2 p_class) {
    return get_class(p_object_id, p_class, Null.toVarchar2());
  }

  public static Varchar2 get_class(Varchar2 p_object_id) {
    return get_class(p_object_id, Null.toVarchar2(), Null.toVarchar2());
  }

  public static object_rec get_object(Varchar2 p_object_id, Varchar2 p_info, Boolean p_lock, Varchar2 p_class) {
    object_rec v_object = new object_rec();
    // A null id gives an empty record, and no lookup is made.
    if (p_object_id.isNull_booleanValue()) return v_object;
    // Определяем класс объекта
    v_object.id.assign(p_object_id);
    // v_object.id is passed on purpose: any "CLASS:" prefix is stripped from the id stored in the
    // returned record.
    Varchar2 v_class = get_class(v_object.id, p_class, new Varchar2("GET_OBJECT"));
    // Пробуем позиционироваться на объекте
    Object obj = valmgr.getObject(p_object_id, v_class);

    if (obj instanceof Instance) {
      Instance inst = (Instance)obj;
      v_object.class_id.assign(inst.getClassId());
      v_object.state_id.assign(inst.getStateId());
      v_object.collection_id.assign(inst.getCollectionId());
    } else if (obj instanceof InstanceWithStringId) {
      InstanceWithStringId inst = (InstanceWithStringId)obj;
      v_object.class_id.assign(inst.getClassId());
      v_object.state_id.assign(inst.getStateId());
      v_object.collection_id.assign(inst.getCollectionId());
    } else {
      // Иначе отключеный id
      Packages.message().err(-20999,"CLS","OBJECT_NOT_FOUND", p_object_id.getValue(), p_class.getValue());
    }

    return v_object;
  }

  public static object_rec get_object(Varchar2 p_object_id, Varchar2 p_info, Boolean p_lock) {
    return get_object(p_object_id, p_info, p_lock, Null.toVarchar2());
  }

  public static object_rec get_object(Varchar2 p_object_id, Varchar2 p_info) {
    return get_object(p_object_id, p_info, Boolean.FALSE, Null.toVarchar2());
  }

  public static object_rec get_object(Varchar2 p_object_id) {
    return get_object(p_object_id, Null.toVarchar2(), Boolean.FALSE, Null.toVarchar2());
  }

  public static void lock_object(Varchar2 p_object_id, Varchar2 p_info, Varchar2 p_class, Number p_wait) {
    // Overloads pass Java null for omitted arguments, and they are turned into platform nulls
    // here.
    if (p_info == null) p_info = Null.toVarchar2();
    if (p_class == null) p_class = Null.toVarchar2();
    if (p_wait == null) p_wait = Null.toNumber();
    Varchar2 v_object_id = Null.toVarchar2();
    Varchar2 v_class = Null.toVarchar2();
    // A null or empty id is a no-op, and nothing is locked.
    if (p_object_id != null && !p_object_id.isNull_booleanValue()) {
      v_object_id.assign(p_object_id);
      v_class.assign(get_class(v_object_id, p_class, new Varchar2("LOCK_OBJECT")));
      // Пробуем позиционировать на объекте и наложить блокировку
        BaseObject obj = (BaseObject) valmgr.getObject(v_object_id, v_class);
        // UPGRADE_NOWAIT fails at once if another transaction holds the row lock, instead of
        // waiting.
        obj.lock$(LockMode.UPGRADE_NOWAIT);
    }
  }

  public static void lock_object(Varchar2 p_object_id, Varchar2 p_info, Varchar2 p_class) {
    lock_object(p_object_id, p_info, p_class, null);
  }

  public static void lock_object(Varchar2 p_object_id, Varchar2 p_info) {
    lock_object(p_object_id, p_info, null, null);
  }

  public static void lock_object(Varchar2 p_object_id) {
    lock_object(p_object_id, null, null, null);
  }

  public static void lock_object_wait(Varchar2 p_object_id, Varchar2 p_info, Varchar2 p_class, Number p_wait) {
    if (p_info == null) p_info = Null.toVarchar2();
    if (p_class == null) p_class = Null.toVarchar2();
    if (p_wait == null) p_wait = Null.toNumber();
    Varchar2 v_object_id = Null.toVarchar2();
    Varchar2 v_class = Null.toVarchar2();
    if (p_object_id != null && !p_object_id.isNull_booleanValue()) {
      v_object_id.assign(p_object_id);
      v_class.assign(get_class(v_object_id, p_class, new Varchar2("LOCK_OBJECT_WAIT")));
      // Пробуем позиционировать на объекте и наложить блокировку
        BaseObject obj = (BaseObject) valmgr.getObject(v_object_id, v_class);
        // UPGRADE blocks until the row lock is free. This is the only difference from lock_object.
        obj.lock$(LockMode.UPGRADE);
    }
  }

  public static void lock_object_wait(Varchar2 p_object_id, Varchar2 p_info, Varchar2 p_class) {
    lock_object_wait(p_object_id, p_info, p_class, null);
  }

  public static void lock_object_wait(Varchar2 p_object_id, Varchar2 p_info) {
    lock_object_wait(p_object_id, p_info, null, null);

  }

  public static void lock_object_wait(Varchar2 p_object_id) {
    lock_object_wait(p_object_id, null, null, null);
  }

  // Set the time to wait before retrying a failed attempt to obtain a lock
  public static void lock_params(Number p_retry, Number p_delay) {
    ServiceHolder.INSTANCE.lock_params(p_retry, p_delay);
  }

  @Deprecated
  public static void lock_params1(Number p_active, Number p_size) {
    // Always throws. Kept only so that callers still compile.
    throw new RuntimeException("Метод не реализован.");
  }

  // Display run-time library information
  @Deprecated
  public static void rtl_info(Number p_ulist, Number p_llist, Number p_refresh, Varchar2 p_lbc, Varchar2 p_lks,
                       ru.fentetec.platform.core.packages.constant.NumberTable p_list) {
    throw new RuntimeException("Метод не реализован.");
  }


  // Randomize
  @Deprecated
  public static void randomize() {
    // Ничего не делаем, в Java автоматически
  }


  // Random number to p_base
  public static Number random(Number p_base) {
    // A null bound gives null instead of a number.
    if (p_base.isNull_booleanValue()) return Null.toNumber();
    // nextInt returns 0 to p_base - 1, so p_base = 6 gives 0..5. p_base must be positive, or
    // nextInt throws IllegalArgumentException.
    return new Number(new Random().nextInt(p_base.getIntValue()));
  }

  public static Number random() {
    return random(new Number(1));
  }

  // Whether 'OK'
  @PackageImplFunction(name = "char_bool", resbase = "boolean")
  public static Boolean char_bool(@PackageImplFunctionParam(name = "p_ok", dir = "in", base = "varchar2") Varchar2 p_ok) {
    return TypeUtils.char_bool(p_ok);
  }

  // 'OK' if 'True'
  @PackageImplFunction(name = "bool_char", resbase = "varchar2")
  public static Varchar2 bool_char(@PackageImplFunctionParam(name = "ok", dir = "in", base = "boolean") Boolean ok,
    @PackageImplFunctionParam(name = "p_true", dir = "in", base = "varchar2", def = "'1'") Varchar2 p_true,
    @PackageImplFunctionParam(name = "p_false", dir = "in", base = "varchar2", def = "'0'") Varchar2 p_false,
    @PackageImplFunctionParam(name = "p_null", dir = "in", base = "varchar2", def = "null") Varchar2 p_null) {
    // Java null arguments get the same defaults as the annotation declares: '1', '0' and null.
    Varchar2 v_true = new Varchar2((p_true == null) ? new Varchar2("1") : p_true);
    Varchar2 v_false = new Varchar2((p_false == null) ? new Varchar2("0") : p_false);
    Varchar2 v_null = new Varchar2((p_null == null) ? Null.toVarchar2() : p_null);
    return TypeUtils.bool_char(ok, v_true, v_false, v_null);
  }

  public static Varchar2 bool_char(Boolean ok, Varchar2 p_true, Varchar2 p_false) {
    return TypeUtils.bool_char(ok, p_true, p_false, Null.toVarchar2());
  }

  public static Varchar2 bool_char(Boolean ok, Varchar2 p_true) {
    // With only p_true given, false maps to the constant no, not to '0'.
    return TypeUtils.bool_char(ok, p_true, ru.fentetec.platform.core.packages.constant.no, Null.toVarchar2());
  }

  public static Varchar2 bool_char(Boolean ok) {
    return TypeUtils.bool_char(ok, ru.fentetec.platform.core.packages.constant.yes, ru.fentetec.platform.core.packages.constant.no, Null.toVarchar2());
  }

  @PackageImplFunction(name = "bool_num", resbase = "number")
  public static Number bool_num(@PackageImplFunctionParam(name = "ok", dir = "in", base = "boolean") Boolean ok,
                           @PackageImplFunctionParam(name = "p_true", dir = "in", base = "number", def = "1") Number p_true,
                           @PackageImplFunctionParam(name = "p_false", dir = "in", base = "number", def = "0") Number p_false,
                           @PackageImplFunctionParam(name = "p_null", dir = "in", base = "number", def = "null") Number p_null) {
    // Three-valued mapping: a null ok returns p_null, which is null by default.
    if (ok.isNull_booleanValue()) return p_null;
    if (ok.booleanValue()) return p_true;
    return p_false;
  }

  public static Number bool_num(Boolean ok, Number p_true, Number p_false) {
    return bool_num(ok, p_true, p_false, Null.toNumber());
  }

  public static Number bool_num(Boolean ok, Number p_true) {
    return bool_num(ok, p_true, new Number(0), Null.toNumber());
  }

  public static Number bool_num(Boolean ok) {
    return bool_num(ok, new Number(1), new Number(0), Null.toNumber());
  }

  public static Number bool_num(Boolean ok, Ref p_true, Number p_false) {
    // A Ref is mapped to its numeric id.
    return bool_num(ok, p_true.getId(), p_false, Null.toNumber());
  }

  public static Number bool_num(Boolean ok, Number p_true, Ref p_false) {
    return bool_num(ok, p_true, p_false.getId(), Null.toNumber());
  }

  public static Number bool_num(Boolean ok, Ref p_true, Ref p_false) {
    return bool_num(ok, p_true.getId(), p_false.getId(), Null.toNumber());
  }

  // return name of entity class by name of particular class
  @PackageImplFunction(name = "class_entity", resbase = "varchar2")
  public static Varchar2 class_entity(@PackageImplFunctionParam(name = "p_class_id", dir = "in", base = "varchar2") Varchar2 p_class_id) {
    return Packages.lib().class_entity(p_class_id);
  }

  // return parent class by name of child class
  public static Varchar2 class_parent(Varchar2 p_class_id) {
    Varchar2 v_class = Packages.lib().class_parent(p_class_id);
    // OBJECT is the root of the hierarchy, so it is reported as having no parent.
    if (v_class.eq("OBJECT").booleanValue()) return Null.toVarchar2();
    else return v_class;
  }

  // Get collection object
  @PackageImplFunction(name = "get_parent", rescase = "DBO", resbase = "object")
  public static object_rec get_parent(@PackageImplFunctionParam(name = "p_collect", dir = "in", selfcase = "DBO", base = "COLLECTION") Number p_collect,
                                      @PackageImplFunctionParam(name = "p_class", dir = "def", base = "varchar2", def = "null") Varchar2 p_class) {
    // The annotated entry point always searches actual, non-archived data.
    return get_parent(p_collect, p_class, ArchiveCondition.ACTUAL);
  }

  public static object_rec get_parent(Number p_collect, Varchar2 p_class, ArchiveCondition archiveCondition) {
    Varchar2 v_object = new Varchar2();
    Varchar2 v_class = new Varchar2();
    object_rec v_obj = new object_rec();

    // With a class given, the lookup goes through class_mgr and honours archiveCondition.
    if (!(p_class == null || p_class.isNull_booleanValue())) {
      v_obj = class_mgr.get_parent(p_collect, p_class, archiveCondition);
    } else {
      // v_object and v_class are filled in by this call as out parameters.
      rtlobj.get_parent(p_collect, v_object, v_class);
      v_obj.class_id.assign(v_class);
      v_obj.id.assign(v_object);
    }

    return v_obj;
  }

  public static object_rec get_parent(Number p_collect) {
    return get_parent(p_collect, Null.toVarchar2(), ArchiveCondition.ACTUAL);
  }

  public static object_rec get_parent(Number p_collect, ArchiveCondition archiveCondition) {
    return get_parent(p_collect, Null.toVarchar2(), archiveCondition);
  }

  // Parent collection object by class
  public static Varchar2 collection_parent(Number p_collect, Varchar2 p_class) {
    return new Varchar2(get_parent(p_collect, p_class).id);
  }

  public static Varchar2 collection_parent(Number p_collect) {
    return collection_parent(p_collect, Null.toVarchar2());
  }

  // Class of collection object
  public static Varchar2 collection_class(Number p_collect, Varchar2 p_class) {
    return get_parent(p_collect, p_class).class_id;
  }

  public static Varchar2 collection_class(Number p_collect) {
    return collection_class(p_collect, Null.toVarchar2());
  }

  // Object type by parent
  @Deprecated
  public static Varchar2 object_class_parent(Varchar2 p_object_id, Varchar2 p_class) {
    throw new RuntimeException("Метод не реализован.");
  }

  public static Varchar2 object_class_parent(Varchar2 p_object_id) {
    return object_class_parent(p_object_id, Null.toVarchar2());
  }

  // Object type by entity
  @Deprecated
  public static Varchar2 object_class_entity(Varchar2 p_object_id, Varchar2 p_class) {
    throw new RuntimeException("Метод не реализован.");
  }

  public static Varchar2 object_class_entity(Varchar2 p_object_id) {
    return object_class_entity(p_object_id, Null.toVarchar2());
  }

  // Get object class
  @PackageImplFunction(name = "object_class", resbase = "varchar2")
  public static Varchar2 object_class(@PackageImplFunctionParam(name = "p_object_id", dir = "in", selfcase = "ref", base = "object") Varchar2 p_object_id,
  @PackageImplFunctionParam(name = "p_class", dir = "in", base = "varchar2", def = "null") Varchar2 p_class) {
    if (p_object_id.isNull_booleanValue()) {
      return Null.toVarchar2();
    }
    // get_class rewrites its id argument when that holds a class prefix. It is handed a new
    // Varchar2 built from p_object_id, not p_object_id itself.
    Varchar2 v_object_id = new Varchar2(p_object_id);
    return get_class(v_object_id, p_class);
  }

  public static Varchar2 object_class(Varchar2 p_object_id) {
    return object_class(p_object_id, Null.toVarchar2());
  }

  public static Varchar2 object_class(object_rec object_rec) {
    if (object_rec == null) {
      return new Varchar2();
    }
    return object_rec.getClassId();
  }

  // Get collection of specified object
  @PackageImplFunction(name = "object_collection", rescase = "dbo", resbase = "collection")
  public static Number object_collection(@PackageImplFunctionParam(name = "p_object_id", dir = "in", selfcase = "ref", base = "object") Varchar2 p_object_id,
                                         @PackageImplFunctionParam(name = "p_class", dir = "def", base = "varchar2", def = "null") Varchar2 p_class) {
    if (p_object_id.isNull_booleanValue()) {
      return Null.toNumber();
    }
    // The class of a prefixed "CLASS:ID" id is resolved inside get_object.
    return get_object(p_object_id, Null.toVarchar2(), Boolean.FALSE, p_class).collection_id;
  }

  public static Number object_collection(Varchar2 p_object_id) {
    return object_collection(p_object_id, Null.toVarchar2());
  }

  public static Number object_collection(Number p_object_id, Varchar2 p_class) {
    if (p_object_id.isNull_booleanValue()) {
      return Null.toNumber();
    }
    // A numeric id is converted to its string form before the lookup.
    return get_object(p_object_id.toVarchar2(), Null.toVarchar2(), Boolean.FALSE, p_class).collection_id;
  }

  public static Number object_collection(Number p_object_id) {
    return object_collection(p_object_id, Null.toVarchar2());
  }

  // Get state of specified object
  @Deprecated
  public static Varchar2 object_state(Varchar2 p_object_id, Varchar2 p_class) {
    throw new RuntimeException("Метод не реализован.");
  }

  public static Varchar2 object_state(Varchar2 p_object_id) {
    return object_state(p_object_id, Null.toVarchar2());
  }

  // Parent object by type
  @Deprecated
  public static Varchar2 object_parent(Varchar2 p_object_id, Varchar2 p_class) {
    throw new RuntimeException("Метод не реализован.");
  }

  public static Varchar2 object_parent(Varchar2 p_object_id) {
    return object_parent(p_object_id, Null.toVarchar2());
  }

  // Object class by parent
  @Deprecated
  public static Varchar2 object_parent_class(Varchar2 p_object_id, Varchar2 p_class) {
    throw new RuntimeException("Метод не реализован.");
  }

  public static Varchar2 object_parent_class(Varchar2 p_object_id) {
    return object_parent_class(p_object_id, Null.toVarchar2());
  }

  /**
   * Holder class: both lookups run on the first use of ServiceHolder, not when rtl is loaded.
   */
  private static class ServiceHolder {
    private static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    private static final IAuditService AUDIT_SERVICE = ServiceUtils.lookup(IAuditService.class);
  }



}
