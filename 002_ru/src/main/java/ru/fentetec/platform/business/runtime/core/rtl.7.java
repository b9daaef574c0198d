package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.lock.LockManager;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.business.runtime.type.InstanceWithStringId;
import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.business.runtime.type.RefWithStringId;
import ru.fentetec.platform.core.container.audit.IAuditService;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.ApplicationErrorException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

@PackageImplementation
public final class rtl extends ru.fentetec.platform.core.packages.rtl {

    /**
     * The holder class is initialised on first use, so the services are looked up lazily and only
     * once, under the JVM's class-initialisation guarantee.
     */
    private static class ServiceHolder {
        private static final Service INSTANCE = ServiceUtils.lookup(Service.class);
        private static final IAuditService AUDIT_SERVICE = ServiceUtils.lookup(IAuditService.class);
    }

    /**
     * While this is true, read and get_user_info call lock_init_private.
     */
    private boolean need_init_lock = true;

    /**
     * Возвращает строковое значение реквизита объекта по квалификатору.
     *
     * @param obj_id_ идентификатор объекта
     * @param qual_   квалификатор реквизита
     * @param class_  класс объекта
     * @param target_ добавить к значению ссылки класс, на который она указывает
     */
    public static Varchar2 get_value(Varchar2 obj_id_, Varchar2 qual_, Varchar2 class_,
            ru.fentetec.platform.core.runtime.type.Boolean target_) {
        // A Java null or SQL-null id returns a null string without any lookup.
        if (obj_id_ != null && !obj_id_.isNull_booleanValue()) {
            Varchar2 class_id_ = new Varchar2(class_);
            class_id_.assign(get_class(obj_id_, class_id_, new Varchar2("GET_VALUE")));
            Varchar2 v_qual_ = new Varchar2(qual_);
            Varchar2 self_class = new Varchar2();
            Varchar2 base_id = new Varchar2();
            Varchar2 target_id = new Varchar2();
            Varchar2 func = new Varchar2();
            Varchar2 prefix = new Varchar2();
            Varchar2 suffix = new Varchar2();
            // This is a read with class replacement on, so a single-segment qualifier may replace
            // class_id_ with the attribute's class before getObject runs.
            get_props(class_id_, v_qual_, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, self_class, base_id,
                    target_id, func, prefix, suffix, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);

            Object obj_ = null;
            try {
                obj_ = valmgr.getObject(obj_id_, class_id_);
            } catch (ApplicationErrorException e) {
                // Only -20100 from getObject is turned into the OBJECT_NOT_FOUND message with code
                // -20999. Every other error propagates unchanged.
                if (e.getErrorCode() != -20100)
                    throw e;
                Packages.message().err(Integer.valueOf(-20999), "CLS", "OBJECT_NOT_FOUND", obj_id_.getValue(),
                        class_id_.getValue());
            }

            Object obj = null;
            // When the qualifier resolves to the object itself, the object is the value and
            // get_value2 is skipped.
            if (!ru.fentetec.platform.core.packages.constant.object.eq(func).booleanValue()) {
                try {
                    obj = valmgr.get_value2(obj_, v_qual_, class_id_);
                } catch (ApplicationErrorException e) {
                    // A -20999 from get_value2 falls back to the object itself. Any other error
                    // code propagates.
                    if (e.getErrorCode() != -20999)
                        throw e;
                    obj = obj_;
                }
            } else {
                obj = obj_;
            }

            if (obj == null)
                return Null.toVarchar2();

            Varchar2 res;
            // References and instances become their id, dates are formatted with
            // constant.date_format, and any type not listed here yields null.
            if (obj instanceof Ref) {
                res = ((Ref) obj).getId().toVarchar2();
            } else if (obj instanceof RefWithStringId) {
                res = ((RefWithStringId) obj).getId();
            } else if (obj instanceof Varchar2) {
                res = new Varchar2((Varchar2) obj);
            } else if (obj instanceof ru.fentetec.platform.core.runtime.type.Boolean) {
                res = ((ru.fentetec.platform.core.runtime.type.Boolean) obj).toVarchar2();
            } else if (obj instanceof ru.fentetec.platform.core.runtime.type.Number) {
                res = ((ru.fentetec.platform.core.runtime.type.Number) obj).toVarchar2();
            } else if (obj instanceof Date) {
                res = standard.to_char((Date) obj, ru.fentetec.platform.core.packages.constant.date_format);
            } else if (obj instanceof Instance) {
                res = ((Instance) obj).getId().toVarchar2();
            } else {
                if (!(obj instanceof InstanceWithStringId))
                    return Null.toVarchar2();
                res = ((InstanceWithStringId) obj).getId();
            }

            // With target_ set and a known reference class, the class is appended after a dot. For
            // example, id "1001" with target "X" becomes "1001.X".
            if (target_.booleanValue() && !target_id.isNull_booleanValue())
                res.assign(res.concat(".").concat(target_id));

            return res;
        }
        return Null.toVarchar2();
    }

    public static Varchar2 get_value(Varchar2 obj_id_, Varchar2 qual_, Varchar2 class_) {
        return get_value(obj_id_, qual_, class_, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    public static Varchar2 get_value(Varchar2 obj_id_, Varchar2 qual_) {
        return get_value(obj_id_, qual_, new Varchar2(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    /**
     * Устанавливает значение реквизита объекта по квалификатору.
     *
     * @param obj_id_ идентификатор объекта
     * @param qual_   квалификатор реквизита
     * @param value   новое значение
     * @param class_  класс объекта
     */
    public void set_value(Varchar2 obj_id_, Varchar2 qual_, Varchar2 value, Varchar2 class_) {
        // Locks are initialised before the first write through this instance.
        read(Null.toNumber());
        if (obj_id_ != null && !obj_id_.isNull_booleanValue()) {
            Varchar2 v_obj_id = new Varchar2(obj_id_);
            Varchar2 class_id_ = new Varchar2(get_class(v_obj_id, class_, new Varchar2("SET_VALUE")));
            Varchar2 v_qual = new Varchar2(qual_);
            Varchar2 self_class = new Varchar2();
            Varchar2 base_id = new Varchar2();
            Varchar2 target_id = new Varchar2();
            Varchar2 func = new Varchar2();
            Varchar2 prefix = new Varchar2();
            Varchar2 suffix = new Varchar2();
            // This is a set: any unknown attribute on the path raises BAD_QUALIFIER, and class_id_
            // keeps the object's class.
            get_props(class_id_, v_qual, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, self_class, base_id,
                    target_id, func, prefix, suffix, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);

            Varchar2 value_ = new Varchar2();
            // Only the DATE kind is parsed, using constant.date_format. Timestamp, interval and
            // other kinds are passed on as the raw string.
            if ("DATE".equals(func.getValue()) && value != null)
                value_.assign(new Date(value.getValue(), ru.fentetec.platform.core.packages.constant.date_format.getValue()));
            else
                value_.assign(value);

            valmgr.setAttributeByQual(valmgr.getObject(v_obj_id, class_id_), v_qual, value_);
        }
    }

    public void set_value(Varchar2 obj_id_, Varchar2 qual_, Varchar2 value_) {
        set_value(obj_id_, qual_, value_, Null.toVarchar2());
    }

    @Deprecated
    public static void get_props(Varchar2 class_id_, Varchar2 qual_, ru.fentetec.platform.core.runtime.type.Boolean p_set,
            Varchar2 self_class, Varchar2 base_id, Varchar2 target_id, Varchar2 func, Varchar2 prefix, Varchar2 suffix) {
        get_props(class_id_, qual_, p_set, self_class, base_id, target_id, func, prefix, suffix,
                ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    /**
     * Разбирает квалификатор реквизита (вида "КЛАСС:А.Б.В") и возвращает свойства конечного реквизита:
     * класс, базовый класс, класс ссылки и функцию/префикс/суффикс преобразования значения.
     */
    public static void get_props(Varchar2 class_id_, Varchar2 qual_, ru.fentetec.platform.core.runtime.type.Boolean p_set,
            Varchar2 self_class, Varchar2 base_id, Varchar2 target_id, Varchar2 func, Varchar2 prefix, Varchar2 suffix,
            ru.fentetec.platform.core.runtime.type.Boolean isClassReplace) {
        Varchar2 v_class = new Varchar2();
        Varchar2 v_qual = new Varchar2();
        Varchar2 v_next = new Varchar2();
        ru.fentetec.platform.core.packages.lib.CLASS_INFO_T v_info = new ru.fentetec.platform.core.packages.lib.CLASS_INFO_T();
        ru.fentetec.platform.core.packages.lib.ATTR_INFO_T v_attr = new ru.fentetec.platform.core.packages.lib.ATTR_INFO_T();

        // класс может быть указан в квалификаторе перед двоеточием
        ru.fentetec.platform.core.runtime.type.Number i = qual_.instr(":");
        // A class can lead the qualifier before a colon. For "ACC:CLIENT.NAME", instr gives 4, so
        // class_id_ becomes "ACC" and qual_ becomes "CLIENT.NAME". The caller's class_id_ and
        // qual_ are both overwritten.
        if (i.gt(0).booleanValue()) {
            class_id_.assign(qual_.substr(new ru.fentetec.platform.core.runtime.type.Number(1), i.subtract(1)));
            qual_.assign(qual_.substr(i.add(1)));
        }
        v_class.assign(class_id_);
        v_qual.assign(qual_);

        // проход по составному квалификатору через точку
        do {
            i = v_qual.instr(".");
            if (i.gt(0).booleanValue()) {
                // Once a dot is seen, class replacement is switched off. So class_id_ is replaced
                // by the attribute's class only for a single-segment qualifier.
                isClassReplace = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
                v_next.assign(v_qual.substr(i.add(1)));
                v_qual.assign(v_qual.substr(new ru.fentetec.platform.core.runtime.type.Number(1), i.subtract(1)));
            } else {
                i.assign(0);
            }
            // BAD_QUALIFIER is raised only when the segment is not an attribute and one of these
            // holds: the call is a set, no class info was found, or the whole qualifier is
            // non-blank. A read with a blank qualifier on a known class is tolerated here and ends
            // as the object itself.
            if (!Context.getPackage(lib.class).attr_exist(v_qual, v_info, v_class, v_attr).booleanValue()
                    && (p_set.booleanValue() || v_info.CLASS_ID.isNull_booleanValue()
                    || "".equals(v_info.CLASS_ID.toString())
                    || !qual_.ltrim().isNull_booleanValue() && !"".equals(qual_.ltrim().toString()))) {
                Context.getPackage(message.class)
                        .error(ru.fentetec.platform.core.packages.constant.class_error, new Varchar2("BAD_QUALIFIER"), qual_,
                        class_id_);
            }
            if (i.ne(0).booleanValue()) {
                v_qual.assign(v_next);
                v_class.assign(v_info.CLASS_ID);
            }
        } while (i.ne(0).booleanValue());

        // After the loop, v_info describes only the last segment of the qualifier.
        base_id.assign(v_info.BASE_CLASS_ID);
        self_class.assign(v_info.CLASS_ID);
        target_id.assign(v_info.CLASS_REF);

        // The prefix and suffix wrap a value into SQL conversion text. For a date read this gives
        // TO_CHAR(x,CONSTANT.DATE_FORMAT), and for a date set it gives
        // TO_DATE(x,CONSTANT.DATE_FORMAT).
        if (base_id.eq(ru.fentetec.platform.core.packages.constant.generic_string).booleanValue()) {
            func.assign("STR");
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.generic_number).booleanValue()) {
            func.assign("NUM");
            suffix.assign(")");
            if (p_set.booleanValue())
                prefix.assign("TO_NUMBER(");
            else
                prefix.assign("TO_CHAR(");
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.generic_date).booleanValue()) {
            func.assign("DATE");
            suffix.assign(",CONSTANT.DATE_FORMAT)");
            if (p_set.booleanValue())
                prefix.assign("TO_DATE(");
            else
                prefix.assign("TO_CHAR(");
            // Kernel date classes get a finer func. TIMESTAMP classes switch to the timestamp
            // format, but a read keeps the TO_CHAR prefix. Interval classes drop the format and
            // leave a read as TO_CHAR(x).
            if (v_info.KERNEL.booleanValue()) {
                if (self_class.like("TIMESTAMP%").booleanValue()) {
                    suffix.assign(",CONSTANT.TIMESTAMP_FORMAT)");
                    if (p_set.booleanValue())
                        prefix.assign("TO_TIMESTAMP(");
                    if (self_class.eq("TIMESTAMP_TZ").booleanValue())
                        func.assign("TSTZ");
                    else if (self_class.eq("TIMESTAMP_LTZ").booleanValue())
                        func.assign("TSLTZ");
                    else
                        func.assign("TS");
                } else if (self_class.like("INTERVAL%").booleanValue()) {
                    suffix.assign(")");
                    if (self_class.eq("INTERVAL_YM").booleanValue()) {
                        func.assign("YMI");
                        if (p_set.booleanValue())
                            prefix.assign("TO_YMINTERVAL(");
                    } else {
                        func.assign("DSI");
                        if (p_set.booleanValue())
                            prefix.assign("TO_DSINTERVAL(");
                    }
                }
            }
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.generic_boolean).booleanValue()) {
            func.assign("BOOL_CHAR");
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.memo).booleanValue()) {
            func.assign("MEMO");
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.reference).booleanValue()) {
            func.assign("REF");
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.collection).booleanValue()) {
            func.assign("COLL");
        } else if (base_id.eq(ru.fentetec.platform.core.packages.constant.ole).booleanValue()) {
            func.assign("OLE");
            // For a kernel OLE class, func is the class name with its spaces removed.
            if (v_info.KERNEL.booleanValue())
                func.assign(self_class.replace(new Varchar2(" "), new Varchar2("")));
        } else if (!p_set.booleanValue() && (qual_.ltrim().isNull_booleanValue() || "".equals(qual_.ltrim()))) {
            // A blank qualifier in read mode means the object itself, and ".ID" selects its
            // identifier.
            func.assign(ru.fentetec.platform.core.packages.constant.object);
            suffix.assign(".ID");
        } else {
            Context.getPackage(message.class)
                    .error(ru.fentetec.platform.core.packages.constant.class_error, new Varchar2("BAD_QUALIFIER"), qual_,
                    class_id_);
        }

        // This runs only when the flag survived the loop, i.e. for a single-segment qualifier with
        // replacement requested.
        if (isClassReplace.booleanValue())
            class_id_.assign(v_attr.CLASS_ID);
    }

    /**
     * Record of one lock entry. Its fields are mutable holders and are filled through assign
     * rather than replaced.
     */
    public static final class locks_info implements Clonable<locks_info> {
        public final ru.fentetec.platform.core.runtime.type.Number
                ID = new ru.fentetec.platform.core.runtime.type.Number(),
                USER_ID = new ru.fentetec.platform.core.runtime.type.Number(),
                USER_SID = new ru.fentetec.platform.core.runtime.type.Number();

        public final Varchar2
                OBJECT = new Varchar2(),
                SUBJECT = new Varchar2(),
                INFO = new Varchar2(),
                EINFO = new Varchar2();

        public final Date
                TIME = new Date();

        public final void assign(rtl.locks_info p_locks_info) {
            // A null source clears every field to SQL null.
            if (p_locks_info == null) {
                this.ID.assign(Null.toNumber());
                this.USER_ID.assign(Null.toNumber());
                this.USER_SID.assign(Null.toNumber());
                this.OBJECT.assign(Null.toVarchar2());
                this.SUBJECT.assign(Null.toVarchar2());
                this.INFO.assign(Null.toVarchar2());
                this.EINFO.assign(Null.toVarchar2());
                this.TIME.assign(Null.toDate());
            } else {
                this.ID.assign(p_locks_info.ID);
                this.USER_ID.assign(p_locks_info.USER_ID);
                this.USER_SID.assign(p_locks_info.USER_SID);
                this.OBJECT.assign(p_locks_info.OBJECT);
                this.SUBJECT.assign(p_locks_info.SUBJECT);
                this.INFO.assign(p_locks_info.INFO);
                this.EINFO.assign(p_locks_info.EINFO);
                this.TIME.assign(p_locks_info.TIME);
            }
        }

        /**
         * Renders each non-null field as PL/SQL assignment text. For example, p_par "l" with ID 5
         * gives "l.ID:=5; ". TIME round-trips through to_date with the same mask it was printed
         * with.
         */
        public final java.lang.String toStringForParam(java.lang.String p_par) {
            return
                    (this.ID.isNull_booleanValue() ? "" : p_par + ".ID:=" + this.ID + "; ") +
                    (this.USER_ID.isNull_booleanValue() ? "" : p_par + ".USER_ID:=" + this.USER_ID + "; ") +
                    (this.USER_SID.isNull_booleanValue() ? "" : p_par + ".USER_SID:=" + this.USER_SID + "; ") +
                    (this.OBJECT.isNull_booleanValue() ? "" : p_par + ".OBJECT:='" + this.OBJECT.getValue() + "'; ") +
                    (this.SUBJECT.isNull_booleanValue() ? "" : p_par + ".SUBJECT:='" + this.SUBJECT.getValue() + "'; ") +
                    (this.INFO.isNull_booleanValue() ? "" : p_par + ".INFO:='" + this.INFO + "'; ") +
                    (this.EINFO.isNull_booleanValue() ? "" : p_par + ".EINFO:='" + this.EINFO + "'; ") +
                    (this.TIME.isNull_booleanValue() ? "" : p_par + ".TIME:= to_date('" + this.TIME.to_char("DD/MM/YYYY HH24:MI:SS") + "','DD/MM/YYYY HH24:MI:SS'); ");
        }

        @Override
        public locks_info copy() {
            rtl.locks_info res = new rtl.locks_info();

            res.ID.assign(this.ID);
            res.USER_ID.assign(this.USER_ID);
            res.USER_SID.assign(this.USER_SID);
            res.OBJECT.assign(this.OBJECT);
            res.SUBJECT.assign(this.SUBJECT);
            res.INFO.assign(this.INFO);
            res.EINFO.assign(this.EINFO);
            res.TIME.assign(this.TIME);

            return res;
        }
    }

    /**
     * Index-by table of lock records keyed by number. createValue supplies an empty record for a
     * new key.
     */
    public static class locks_tbl extends IndexByTable<ru.fentetec.platform.core.runtime.type.Number, rtl.locks_info> {
        private static final long serialVersionUID = 1L;

        public locks_tbl() {
            super(new IndexByTable.TableTraits<>(Null.toNumber(), locks_info.class));
        }

        @Override
        protected locks_info createValue() {
            return new rtl.locks_info();
        }

        @Override
        public locks_tbl copy() {
            rtl.locks_tbl res = new rtl.locks_tbl();
            res.assign(this);
            return res;
        }
    }

    /**
     * Index-by table of user records keyed by number, built the same way as locks_tbl.
     */
    public static class users_tbl
            extends IndexByTable<ru.fentetec.platform.core.runtime.type.Number, ru.fentetec.platform.core.packages.rtl.users_info> {
        private static final long serialVersionUID = 1L;

        public users_tbl() {
            super(new IndexByTable.TableTraits<>(Null.toNumber(), ru.fentetec.platform.core.packages.rtl.users_info.class));
        }

        @Override
        protected ru.fentetec.platform.core.packages.rtl.users_info createValue() {
            return new ru.fentetec.platform.core.packages.rtl.users_info();
        }

        @Override
        public users_tbl copy() {
            rtl.users_tbl res = new rtl.users_tbl();
            res.assign(this);

            return res;
        }
    }

    /**
     * Always TRUE.
     */
    public static ru.fentetec.platform.core.runtime.type.Boolean info_active() {
        return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
    }

    /**
     * Запрос блокировки объекта через сервис блокировок.
     *
     * @param p_object идентификатор блокируемого объекта
     * @param p_info   дополнительная информация в свободном формате
     * @param p_wait   время ожидания
     * @param p_class  класс блокировки
     */
    public static Varchar2 lock_request(Varchar2 p_object, Varchar2 p_info, ru.fentetec.platform.core.runtime.type.Number p_wait, Varchar2 p_class) {
        // Java nulls become SQL nulls before the call. Note that the service takes the class
        // before the info, unlike this method.
        if (p_info == null)
            p_info = Null.toVarchar2();

        if (p_wait == null)
            p_wait = Null.toNumber();

        if (p_class == null)
            p_class = Null.toVarchar2();

        return LockManager.getService().lock_request(p_object, p_class, p_info, p_wait);
    }

    public static Varchar2 lock_request(Varchar2 p_object, Varchar2 p_info, ru.fentetec.platform.core.runtime.type.Number p_wait) {
        return lock_request(p_object, p_info, p_wait, null);
    }

    public static Varchar2 lock_request(Varchar2 p_object, Varchar2 p_info) {
        return lock_request(p_object, p_info, null, null);
    }

    public static Varchar2 lock_request(Varchar2 p_object) {
        return lock_request(p_object, null, null, null);
    }

    private static ru.fentetec.platform.core.runtime.type.Boolean server_active(ru.fentetec.platform.core.runtime.type.Number p_instance, ru.fentetec.platform.core.runtime.type.Number p_node, ru.fentetec.platform.core.runtime.type.Boolean p_once) {
        throw new RuntimeException("Метод не реализован.");
    }

    private static ru.fentetec.platform.core.runtime.type.Boolean server_active(ru.fentetec.platform.core.runtime.type.Number p_instance, ru.fentetec.platform.core.runtime.type.Number p_node){
        return server_active(p_instance, p_node, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }

    private static ru.fentetec.platform.core.runtime.type.Boolean server_active(ru.fentetec.platform.core.runtime.type.Number p_instance){
        return server_active(p_instance, Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }

    private static ru.fentetec.platform.core.runtime.type.Boolean server_active(){
        return server_active(Null.toNumber(), Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }

    /**
     * Проверка объекта с идентификатором p_object через сервис.
     *
     * @param p_object идентификатор
     * @param p_get    флаг
     * @param p_class  класс
     */
    public static void check_obj(Varchar2 p_object, ru.fentetec.platform.core.runtime.type.Boolean p_get, Varchar2 p_class) {
        ServiceHolder.INSTANCE.check_obj(p_object, p_get, p_class);
    }

    public static void check_obj(Varchar2 p_object, ru.fentetec.platform.core.runtime.type.Boolean p_get) {
        check_obj(p_object, p_get, Null.toVarchar2());
    }

    public static void check_obj(Varchar2 p_object) {
        check_obj(p_object, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, Null.toVarchar2());
    }

    /**
     * Инициализирует блокировки при первом обращении.
     *
     * @param p_wait не используется
     */
    public void read(ru.fentetec.platform.core.runtime.type.Number p_wait) {
        // p_wait is ignored; only the initialisation flag matters.
        if (this.need_init_lock) {
            lock_init_private();
        }
    }

    public void read() {
        read(new ru.fentetec.platform.core.runtime.type.Number(0));
    }

    /**
     * Завершает работу с блокировками через сервис.
     *
     * @param p_user_id идентификатор пользователя
     * @param p_stop    флаг остановки
     */
    public static void close(ru.fentetec.platform.core.runtime.type.Number p_user_id, ru.fentetec.platform.core.runtime.type.Boolean p_stop) {
        ServiceHolder.INSTANCE.close(p_user_id, p_stop);
    }

    public static void close(ru.fentetec.platform.core.runtime.type.Number p_user_id) {
        close(p_user_id, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    public static void close() {
        close(Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    public static ru.fentetec.platform.core.runtime.type.Boolean lock_info(rtl.locks_info l_info,
            ru.fentetec.platform.core.packages.rtl.users_info u_info) {
        return LockManager.getService().lock_info(l_info, u_info);
    }

    /**
     * Получить информацию по текущему пользователю.
     *
     * @param u_info   информация по пользователю.
     * @param u_idx    идентификатор пользователя.
     * @param u_sid    не используется.
     * @param p_init   не используется.
     * @return Истина, если u_idx пуст или совпадает с текущим пользователем. Иначе ложь.
     */
    public ru.fentetec.platform.core.runtime.type.Boolean get_user_info(ru.fentetec.platform.core.packages.rtl.users_info u_info
            , ru.fentetec.platform.core.runtime.type.Number u_idx, ru.fentetec.platform.core.runtime.type.Number u_sid
            , ru.fentetec.platform.core.runtime.type.Boolean p_init) {

        if (this.need_init_lock)
            lock_init_private();

        final ru.fentetec.platform.core.runtime.type.Number id = cur_user_ID();
        // A null u_idx means the current user.
        final ru.fentetec.platform.core.runtime.type.Number idx = standard.nvl(u_idx, id);

        // Only the current user can be described. For any other user the result is FALSE and
        // u_info is left unchanged.
        if (idx.eq(id).booleanValue() || idx.isNull_booleanValue()) {
            ru.fentetec.platform.core.packages.rtl.users_info cur_user = new ru.fentetec.platform.core.packages.rtl.users_info();

            cur_user.ID.assign(cur_user_ID());
            cur_user.SES_ID.assign(cur_user_SES_ID());
            cur_user.OS_USER.assign(cur_user_OS_USER());
            cur_user.ORA_USER.assign(cur_user_ORA_USER());
            cur_user.USERNAME.assign(cur_user_USERNAME());

            u_info.assign(cur_user);
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }

        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    public ru.fentetec.platform.core.runtime.type.Boolean get_user_info(ru.fentetec.platform.core.packages.rtl.users_info u_info
            , ru.fentetec.platform.core.runtime.type.Number u_idx, ru.fentetec.platform.core.runtime.type.Number u_sid) {

        // p_init defaults to TRUE.
        return get_user_info(u_info, u_idx, u_sid, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }
}
