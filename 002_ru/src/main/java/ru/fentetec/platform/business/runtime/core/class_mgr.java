package ru.fentetec.platform.business.runtime.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.business.runtime.dao.BusinessDAO;
import ru.fentetec.platform.business.runtime.type.Cursor;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClassRelation;
import ru.fentetec.platform.core.container.util.StackUtils;
import ru.fentetec.platform.core.packages.constant.boolean_table_s;
import ru.fentetec.platform.core.packages.rtl.no_privileges;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.hibernate.SQLQuery;

/**
 * Пакет class_mgr предназначен для реализации общефункциональных процедур и функций операций
 * изменения модели данных.
 * 
 */
public final class class_mgr extends ru.fentetec.platform.core.packages.class_mgr {
  private final static long serialVersionUID = 1L;

  /**
   * Интерфейс сервиса, добавляющего поведение процедурам пакета
   */
  public interface Service {
    void check_user(Boolean p_change);
    Varchar2 build_interface(Varchar2 p_class_id);
    void write_changes(Varchar2 aobj_type, Varchar2 aobj_id, Varchar2 achange_type, Boolean _adeleting);
    void check_changes_access(Varchar2 aobj_type, Varchar2 aobj_id, Varchar2 achange_type, Boolean _acheck);
    void check_obj_access(Varchar2 aobj_type, Varchar2 aobj_class_id, Varchar2 aobj_sname, Varchar2 achange_type, Boolean _acheck);
  }
  private static class ServiceHolder {
    final static Service INSTANCE = ServiceUtils.lookup(Service.class);
  }
  
  /**
   * Префикс пакета интерфейса с моделью данных класса
   */
  private static final Varchar2 NAME_PREFIX = new Varchar2("Z#");
  /**
   * Постфикс пакета интерфейса с моделью данных класса.
   */
  private static final Varchar2 PACK_SUFFIX = new Varchar2("#INTERFACE");
  /**
   * Признак, что модель данных доступна только для просмотра.
   */
  private Boolean is_ReadOnly = new Boolean();
  /**
   * Тип объекта, для которого признак контроля изменений не контролируется.
   */
  private Varchar2 skip_obj_type = new Varchar2();
  /**
   * Вид изменения, для которого признак контроля изменений не контролируется.
   */
  private Varchar2 skip_change_type = new Varchar2();
  /**
   * Пользователь является администратором.
   */
  private Boolean is_admin = new Boolean();
  /**
   * Таблица доступности типов объектов.
   */
  private final boolean_table_s tblobjaccessible = new boolean_table_s();
  /**
   * Таблица доступности видов изменений.
   */
  private final boolean_table_s tblsysaccessible = new boolean_table_s();
  /**
   * Проверять доступ к данным
   */
  private final Boolean chk_access = new Boolean();

  private static final Varchar2 LF = standard.chr(new Number(10));
  private static final Varchar2 TB = standard.chr(new Number(9));
  private static final Varchar2 TB2 = TB.concat(TB);
  private static final Varchar2 TB3 = TB2.concat(TB);
  private static final Varchar2 LF2 = LF.concat(LF);

  private final boolean_table_s tblStack = new boolean_table_s();

  public class_mgr() {
    super(new CorePackageProviderImpl());
  }

  public void create_class_interface(Varchar2 p_class_id, Boolean _body_only) {
    // The body_only default is computed, but the method always throws before using it.
    Boolean body_only = (_body_only != null ? _body_only : new Boolean(false));
    throw new RuntimeException("Not implemented");
  }

  /**
   * Замена в имени символов, запрещенных в именах Oracle.
   * Запрещенные символы: <code>@&->[]{}()%?!|/\^~`'",:;<+=* </code>.
   * Такие символы замещаются на "#".
   * 
   * @param p_name имя с запрещенными символами.
   * @return Имя без запрещенных символов.
   */
  @Override
	public Varchar2 replace_invalid_symbols(Varchar2 p_name) {
    return standard.translate(
      p_name, 
      new Varchar2("@&->[]{}()%?!|/\\^~`'\",:;<+=* "), 
      new Varchar2("#############################"));
  }

  /**
   * Получить наименование с учетом замены запрещенных символов.
   * Максимальная длина уменьшается до 30 символов.
   * См. {@link class_mgr#replace_invalid_symbols(Varchar2)}
   * 
   * @param p_name имя.
   * @return Наименование без запрещенных символов.
   */
  @Override
	public Varchar2 make_valid_literal(Varchar2 p_name) {
    Varchar2 ora_name = new Varchar2();

    ora_name.assign(replace_invalid_symbols(p_name));

    // Only the first 30 characters are kept, so two long names that share their first 30
    // characters map to the same identifier.
    if (!ora_name.isNull_booleanValue() && ora_name.length().gt(30).booleanValue()){
      ora_name = ora_name.substr(new Number(1), new Number(30));
    }
    return ora_name;
  }    

  /**
   * Возвращает id и class_id родительского объекта элемента коллекции
   * в актуальном периоде.
   *
   * Ищет класс-родитель, где содержится элемент, id которого передан.
   *
   * @param p_collect id элемента коллекции
   * @param p_class класс элемента коллекции
   * @return Возвращает id и class_id родительского
   * объекта элемента коллекции
   */
  public static rtl.object_rec get_parent(Number p_collect, Varchar2 p_class) {
    return get_parent(p_collect, p_class, ArchiveCondition.ACTUAL);
  }

  /**
   * Возвращает id и class_id родительского объекта элемента коллекции.
   *
   * Ищет класс-родитель, где содержится элемент, id которого передан.
   *
   * @param p_collect id элемента коллекции
   * @param p_class класс элемента коллекции
   * @param archiveCondition ACTUAL - актуальный период, иначе архивный
   * @return Возвращает id и class_id родительского
   * объекта элемента коллекции
   */
  public static rtl.object_rec get_parent(Number p_collect, Varchar2 p_class, ArchiveCondition archiveCondition) {
    rtl.object_rec obj = new rtl.object_rec();

    // A null or SQL-NULL collection id returns an empty record with both fields unset, and the
    // query is never run.
    if (p_collect == null || p_collect.isNull_booleanValue()){
      return obj;
    }
    // A class id that the metamodel does not know also yields the empty record, not an error.
    MetaClass cls = MetamodelDataAccess.getInstance().getClassById(p_class.getValue());
    if (cls == null) {
      return obj;
    }
    Collection<MetaClassRelation> col = MetamodelDataAccess.getInstance().getClassCollectionParent(cls);

    if (col == null || col.isEmpty()) {
      return obj;
    }
    Varchar2 parent = new Varchar2();
    Iterator<MetaClassRelation> iterator = col.iterator();
    // Only the first parent relation is used; when a class is an element of several collections,
    // the others are ignored.
    if (iterator.hasNext()) {
      MetaClassRelation rel = iterator.next();
      parent.assign(rel.getParentClass().getId());
    }
    if (parent.isNull_booleanValue()){
      return obj;
    }
    // The parent class id is replaced by the name of its collection view, "0" for the actual
    // period and "1" for the archive, and that name is concatenated into the query text.
    parent.assign(Packages.storage_mgr().view_col2obj_name(parent, new Varchar2(archiveCondition == ArchiveCondition.ACTUAL ? "0" : "1")));
    List<String> lst = getParentCollection(parent.getValue(), p_collect.getLongValue());
    // When no row matches, both fields are assigned null from the four-null list, so the caller
    // sees an empty record.
    obj.id.assign(lst.get(0));
    obj.class_id.assign(lst.get(1));
    return obj;
  }

  @SuppressWarnings("unchecked")
  private static List<String> getParentCollection(String parentCollectionTableName, long collectionId) {
    SQLQuery query = BusinessDAO.get().createSQLQuery(
            "select object_id, class_id, qual, logging from " + parentCollectionTableName + " where id = :ID");
    // setMaxResults(1) keeps uniqueResult from failing when several rows share the id; only the
    // first row is read.
    Object[] result = (Object[])query.setLong("ID", collectionId).setMaxResults(1).uniqueResult();
    if (result == null) {
        return Arrays.asList(null, null, null, null);
    }
    List<String> lst = new ArrayList<String>();
    // String.valueOf turns a SQL NULL column into the text "null", not a Java null, so callers
    // cannot test these values for null.
    lst.add(String.valueOf(result[0]));
    lst.add(String.valueOf(result[1]));
    lst.add(String.valueOf(result[2]));
    lst.add(String.valueOf(result[3]));
    return lst;
}

  /**
   * Проверка прав пользователя на модификацию модели данных в системе.
   *
   *⇐ p_change Проверяется допустимость внесения изменений. Да/Нет
   */
  public void check_user(Boolean p_change){
    Boolean p_change_ = new Boolean(p_change);
    // Признак разрешения изменений модели берется из контекста сессии

    SessionContext.get().updateChangeModelContextItem();

    // Changes are allowed only when the session flag is exactly "1"; a missing flag counts as "0",
    // so the model is read-only.
    this.is_ReadOnly.assign(
      ! standard.nvl(SessionContext.get().getChangeModelContextItem(), "0").equals("1"));
    if (! this.is_ReadOnly.booleanValue()){
      // Even with the session flag set, the ADMIN_READ_ONLY setting forces read-only when its
      // first character, upper-cased, is "1" or "Y". For example, "yes" gives "Y" and read-only.
      this.is_ReadOnly.assign(standard.nvl(Packages.stdio().setting(
        new Varchar2("ADMIN_READ_ONLY")), 
        new Varchar2("0")).upper().substr(1,1).in("1","Y").booleanValue());
    }
    this.skip_obj_type = new Varchar2();
    this.skip_change_type = new Varchar2();
    // is_admin is worked out once per package instance and then cached; a later change of user
    // properties is not seen until it is reset.
    if (this.is_admin.isNull_booleanValue()){
      is_admin.assign(Packages.rtl().usr().eq(GlobalSettings.get().getDbOwnerName()));
      if (! is_admin.booleanValue()){
        String properties = Packages.rtl().getUser().getProperties();
        // The markers are matched with a leading "|", so a property list must separate entries
        // with "|" for ADMIN or PICKER to be found.
        if(null != properties && (properties.indexOf("|ADMIN")>=0 || properties.indexOf("|PICKER")>=0)) {
          is_admin.assign(true);
        }
      }
    }
    if(is_admin.booleanValue()) {
      // An admin is stopped only when a change is asked for while the model is read-only; a
      // read-only check by an admin passes.
      if(p_change_.booleanValue() && is_ReadOnly.booleanValue()) {
	    Packages.message().error("CLS", "METADATA");
	  }
	}
    else{
      // A non-admin is always marked read-only before the error is raised, so the flag is set even
      // if the error is caught.
      this.is_ReadOnly.assign(true);
      Packages.message().err(
        Packages.message().sys_error_number(),
        new Varchar2("KRNL"),
        new Varchar2("NOT_OWNER"),
        Packages.rtl().usr(),
        Packages.inst_info().owner());
    }
    // The lookup service runs only after the built-in checks, and only when they did not raise an
    // error.
    ServiceHolder.INSTANCE.check_user(p_change);
  }

  /**
   * Проверка прав пользователя на модификацию модели данных в системе.
   */
  public void check_user() {
    check_user(Boolean.FALSE);
  }
  /**
   * Построение имени модуля с сигнатурой функций и процедур класса.
   *
   ⇐ p_class_id Идентификатор класса
   ⇒ Имя модуля сигнатуры класса
   */
  @Override
	public Varchar2 interface_package(Varchar2 p_class_id){
    // For example, class "ACC" gives "Z#ACC#INTERFACE"; a long class id loses the "#INTERFACE"
    // suffix when the name is cut at 30.
    return make_valid_literal(NAME_PREFIX.concat(p_class_id).concat(PACK_SUFFIX));
  }

  /**
   * Явное указание об игнорировании некоторого вида обработки изменений конструктора.
   * skip_changes предназначена для пакетных операций.
   * Если тип объекта и вид изменения указан, операция будет выполняться только для этих
   * параметров, в остальных случаях все значения операции будут сброшены.
   * При установке признака необходимо обеспечить достаточность привилегий для безусловного
   * исполнения операции.
   * В противном случае будет возбуждена ошибка.
   *
   * @param p_obj_type Тип объекта
   * @param p_change_type Вид изменения конструктора
   */
  @Override
	public void skip_changes(Varchar2 p_obj_type, Varchar2 p_change_type) {
    Number i = new Number();
    Number result = new Number();
    Varchar2 str = new Varchar2();
    // Clearing both values needs no privilege check, since i is 1 before the skip values are
    // overwritten.
    if (p_obj_type.isNull_booleanValue() && p_change_type.isNull_booleanValue()) {
      i.assign(1);
    } else {
      // The caller is taken from the call stack text: the part after "class_mgr.skip_changes",
      // with this Java package prefix removed and upper-cased, from the first space up to the next
      // dot.
      str.assign(StackUtils.format_call_stack());
      String sstack = str.getValue();
      //имя этой процедуры в стеке вызовов
      String sparam = class_mgr.class.getCanonicalName() + ".skip_changes";
      //сначала найдем в стеке эту процедуру
      String ssub = sstack.substring(sstack.indexOf(sparam) + sparam.length() + 1);
      //потом выделим имя вызывающего пакета
      ssub = ssub.replace(class_mgr.class.getPackage().getName() + ".", "").toUpperCase();
      ssub = ssub.substring(ssub.indexOf(" ") + 1);
      // If the stack text lacks the expected dot, indexOf returns -1 and substring throws
      // StringIndexOutOfBoundsException.
      ssub = ssub.substring(0, ssub.indexOf("."));
      str.assign(ssub);
      // tblStack caches only callers that were found in project, so an unknown caller is queried
      // again on every call.
      if (tblStack.exists(str).booleanValue()) {
        //пакет уже проверен ранее
        i.assign(1);
      } else {
        //выясним, есть ли такой пакет в таблице project
        try {
          Cursor sql = new Cursor();
          sql.prepare("select count(1) from project where name = ? and type = 'PACKAGE'");
          sql.setVarchar2(1, str);
          sql.open(true);
          try {
            sql.fetchExactlyOne();
            sql.getNumber(1, result);
          } finally {
            sql.close();
          }
        } catch (CoreRuntimeException ex) {
          throw ex;
        }
        i.assign(result);
        if (i.gt(0).booleanValue()) {
          //такой пакет есть, добавим в массив
          tblStack.set(str, Boolean.TRUE);
        }
      }
    }
    // A caller with no PACKAGE row in project gets no_privileges, and the skip values it asked for
    // are not stored.
    if (i.gt(0).booleanValue()) {
      this.skip_obj_type.assign(p_obj_type);
      this.skip_change_type.assign(p_change_type);
    } else {
      throw new no_privileges();
    }
  }

  /**
   * Возвращает семантическое имя класса по id, используется для формирования имени 
   * комплексного типа, представляющего экземпляр класса.
   *
   * ⇐ p_class_id идентификатор класса
   * ⇒ имя класса
   */
  public Varchar2 make_class_name(Varchar2 p_class_id){
    return make_valid_literal(new Varchar2("CLASS#").concat(p_class_id));
  }

  /**
   * Возвращает имя комплексного типа, представляющего объект класса.
   *
   * ⇐ p_class_id идентификатор класса
   * ⇒ имя типа
   */
  @Override
	public Varchar2 make_otype_name(Varchar2 p_class_id){
    return make_valid_literal(new Varchar2("Z#").concat(p_class_id).concat("#TYPE"));
  }

  /**
   * Возвращает имя табличного типа объектов класса.
   *
   * ⇐ p_class_id идентификатор класса
   * ⇒ имя таблицы
   */
  @Override
	public Varchar2 make_otype_table(Varchar2 p_class_id){
    return make_valid_literal(new Varchar2("Z#").concat(p_class_id).concat("#TABLE"));
  }

  /**
   * Возвращает имя PL/SQL-таблицы, являющейся коллекцией, элементами которой являются 
   * ссылки на объект класса.
   *
   * ⇐ p_class_id идентификатор класса
   * ⇒ имя таблицы
   */
  @Override
	public Varchar2 make_plsql_table_name(Varchar2 p_class_id){
    return make_valid_literal(new Varchar2("TABLE#").concat(p_class_id));
  }

  /**
   * Возвращает имя PL/SQL-типа, представляющего собой структуру обмена данными класса.
   *
   * ⇐ p_class_id идентификатор класса
   * ⇒ имя типа
   */
  @Override
  public Varchar2 make_class_rowname(Varchar2 p_class_id){
    return make_valid_literal(new Varchar2("CLSROW#").concat(p_class_id));
  }

  /**
   * Возвращает имя PL/SQL-типа, представляющего собой структуру обмена данными таблицы 
   * класса.
   *
   * ⇐ p_class_id идентификатор класса
   * ⇒ имя типа
   */
  @Override
	public Varchar2 make_table_rowname(Varchar2 p_class_id){
    return make_valid_literal(new Varchar2("TBLROW#").concat(p_class_id));
  }

  /**
   * Возвращает имя PL/SQL-типа, представляющего собой таблицу класса.
   *
   * ⇐ p_class_id идентификатор класса
   * ⇒ имя типа
   */
  @Override
	public Varchar2 make_record_tables(Varchar2 p_class_id){
    return make_valid_literal(new Varchar2("CLSTBL#").concat(p_class_id));
  }

  /**
   * Возвращает имя таблицы, хранящей данные класса.
   *
   * ⇐ p_class_id идентификатор класса
   * ⇒ имя таблицы
   */
  public Varchar2 make_table_name(Varchar2 p_class_id){
    return make_valid_literal(new Varchar2("Z#").concat(p_class_id));
  }

  /**
   * Возвращает имя архивной таблицы, хранящей данные класса.
   *
   * ⇐ p_class_id идентификатор класса
   * ⇒ имя таблицы
   */
  public Varchar2 make_arc_table_name(Varchar2 p_class_id){
    return make_valid_literal(new Varchar2("Z#").concat(p_class_id).concat("#ARC"));
  }

  /**
   * Строит имя колонки таблицы, в которой хранится некоторый класс, по семантическому
   * имени.
   *
   * ⇐ qual Семантическое имя колонки, например, «Автор.Фамилия».
   * ⇐ i Номер колонки; добавляется к имени, если qual длиннее 28 символов.
   *   При отрицательном номере используется префикс «C$».
   * ⇒ Пример: Для qual=>«Автор.Фамилия» и номера колонки i=>5 результатом будет 
   * «C_Автор#Фамилия»
   */
  public Varchar2 make_column_name(Varchar2 qual, Number i){
    Varchar2 col_name = new Varchar2();
    Varchar2 ns = new Varchar2();
    Number nl = new Number();
    Boolean b = new Boolean();
    // A negative number selects the "C$" prefix, and its absolute value is the digit string that
    // is appended.
    b.assign(i.lt(0));
    if (b.booleanValue()){
      ns.assign(standard.to_char(Number.minus(i)));
    }
    else{
      ns.assign(standard.to_char(i));
    }
    nl.assign(standard.length(ns));
    // A qual longer than 28 keeps only its last 28 minus the digit count characters and adds the
    // number. For example, a 40-character qual with i=5 keeps characters 14 to 40 (27 chars) plus
    // "5", giving 28.
    if (standard.length(qual).gt(28).booleanValue()){
      col_name = 
        standard.substr(qual, (standard.length(qual).subtract(
          (new Number(28).subtract(nl))).add(1)), null).concat(ns);
    }
    else{
      // Only a qual of 28 characters or fewer can become "VALUE" when it is blank; a short qual
      // gets no number added.
      if (standard.rtrim(qual).isNull().booleanValue()){
        col_name.assign("VALUE");
      }
      else{
        col_name.assign(qual);
      }
    }
    // Dots become "#" before the remaining forbidden symbols are replaced, so "Автор.Фамилия"
    // becomes "Автор#Фамилия".
    if (b.booleanValue()){
      return new Varchar2("C$").concat(
        replace_invalid_symbols(standard.replace(col_name, new Varchar2("."), new Varchar2("#"))));
    }
    else{
      return new Varchar2("C_").concat(
        replace_invalid_symbols(standard.replace(col_name, new Varchar2("."), new Varchar2("#"))));
    }
  }

  /**
   * Конвертирует строку семантического имени в структуру имени элемента записи для 
   * данного семантического имени.
   *
   * ⇐ qual Семантическое имя элемента записи, например, Документ.Автор
   * ⇐ _varname Имя переменной типа записи
   * ⇒ Для qual=>Документ.Номер и varname=>pc.col_5 результатом будет pc.col_5.A#Документ.A#Номер
   */
  @Override
	public Varchar2 qual2elem(Varchar2 qual, Varchar2 _varname){
    Varchar2 varname = (_varname != null ? _varname : new Varchar2());
    // A blank or null qual returns the variable name unchanged, with no ".A#" added.
    if (standard.rtrim(qual).isNull().booleanValue()){
      return varname;
    }

    return
      varname.concat(".A#").concat(
        standard.replace(replace_invalid_symbols(qual), new Varchar2("."), new Varchar2(".A#")));
  }

  /**
   * Проверяет доступность изменения объекта.
   *
   * ⇐ aobj_type Тип объекта, для которого проверяется доступность
   * ⇐ aobj_id Идентификатор объекта, для которого проверяется доступность
   * ⇐ achange_type Тип проверяемой операции
   * ⇐ _acheck Признак выбрасывания исключения при недоступности
   */
  @Override
  public void check_changes_access(Varchar2 aobj_type, Varchar2 aobj_id, Varchar2 achange_type,
                                   Boolean _acheck) {
    ServiceHolder.INSTANCE.check_changes_access(aobj_type, aobj_id, achange_type, _acheck);
  }

  /**
   * Проверяет доступ к объекту.
   *
   * ⇐ aobj_type Тип объекта
   * ⇐ aobj_class_id Идентификатор класса, в модели которого необходимо проверить доступ
   * ⇐ aobj_sname Имя объекта
   * ⇐ achange_type Тип проверяемой операции
   * ⇐ _acheck Проверить доступ к объекту
   */
  public void check_obj_access(Varchar2 aobj_type, Varchar2 aobj_class_id, Varchar2 aobj_sname,
                               Varchar2 achange_type, Boolean _acheck) {
    ServiceHolder.INSTANCE.check_obj_access(aobj_type, aobj_class_id, aobj_sname, achange_type, _acheck);
  }

  /**
   * Автоматическая инициализация пакета.
   */
  @Override
	public void initialize() {
    // Each new package state starts read-only until check_user grants changes.
    is_ReadOnly.assign(true);
  }

  @Override
	public Varchar2 build_interface(Varchar2 p_class_id) {
    return ServiceHolder.INSTANCE.build_interface(p_class_id);
  }

  @Override
	public void write_changes(Varchar2 aobj_type, Varchar2 aobj_id, Varchar2 achange_type, Boolean _adeleting) {
    ServiceHolder.INSTANCE.write_changes(aobj_type, aobj_id, achange_type, _adeleting);
  }

  /**
   * Unlike plain eq, two NULLs count as equal here, so the result is FALSE; NULL against a value
   * counts as different, so the result is TRUE.
   */
  public Boolean ne(Varchar2 v1, Varchar2 v2) {
    if (v1 == null) {
      v1 = Null.toVarchar2();
    }
    if (v2 == null) {
      v2 = Null.toVarchar2();
    }
    return ((!v1.eq(v2).booleanValue() && !(v1.isNull_booleanValue() && v2.isNull_booleanValue())) ? Boolean.TRUE : Boolean.FALSE);
  }

  public Boolean ne(Number v1, Number v2) {
    if (v1 == null) {
      v1 = Null.toNumber();
    }
    if (v2 == null) {
      v2 = Null.toNumber();
    }
    return ((!v1.eq(v2).booleanValue() && !(v1.isNull_booleanValue() && v2.isNull_booleanValue())) ? Boolean.TRUE : Boolean.FALSE);
  }

  public Boolean ne(Date v1, Date v2) {
    if (v1 == null) {
      v1 = Null.toDate();
    }
    if (v2 == null) {
      v2 = Null.toDate();
    }
    return ((!v1.eq(v2).booleanValue() && !(v1.isNull_booleanValue() && v2.isNull_booleanValue())) ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Определение необходимости создания типа Oracle для класса
   *
   * @param p_class_id идентификатор класса
   */
  public Varchar2 needs_oracle_type(Varchar2 p_class_id) {
    throw new RuntimeException("Not implemented");
  }

}
