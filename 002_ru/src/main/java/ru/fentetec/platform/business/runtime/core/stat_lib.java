/*
 * Exposes the statistics-collection operations to the runtime by forwarding each call, with its
 * arguments unchanged, to a Service implementation found through ServiceUtils. The class holds no
 * state of its own, so initialize has nothing to set up. Shorter overloads chain down to the
 * full-argument form and fill each missing trailing argument with a typed null from Null. The
 * service therefore always receives a full argument list with explicit nulls, and it decides what
 * those nulls mean.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class stat_lib extends ru.fentetec.platform.core.runtime.type.Package {

    /**
     * The contract the looked-up implementation must satisfy; the wrapper methods below pass their
     * results back to callers without change.
     */
    public static interface Service {
        Varchar2 get_version();

        Boolean disabled();

        void set_statistics(Boolean p_disable);

        Number check_run(Varchar2 p_obj_id, Varchar2 p_obj_type);

        Varchar2 put_start1(Number p_run, Number p_group, Varchar2 p_process, Varchar2 p_obj_id, 
                Varchar2 p_obj_type, Varchar2 p_details, Varchar2 p_obj_class_id, Varchar2 p_short_name, Varchar2 p_name, Number p_stat, Varchar2 p_prec);

        Varchar2 put_start2(Number p_run, Number p_group, Varchar2 p_process, Number p_stat, Varchar2 p_prec);

        Varchar2 put_stop(Number p_run);

        Number get_group_id(Varchar2 p_obj_id, Varchar2 p_obj_type, Varchar2 p_details);

        Number set_group_id(Varchar2 p_obj_id, Varchar2 p_obj_type, Varchar2 p_details,
                Varchar2 p_obj_class_id, Varchar2 p_short_name, Varchar2 p_name);

        void start_report_job(Number p_job, Number p_pos);

        void stop_report_job(Number p_job, Number p_pos);

        Varchar2 start_prec(Number p_group);

        void stop_prec();

        Number set_dict_object(Varchar2 p_obj_id, Varchar2 p_obj_type, Boolean p_enable, Number p_flags, Boolean p_add);
    }

    /**
     * The lookup runs on the first access to INSTANCE, so loading stat_lib alone does not require
     * the service to exist; class initialization makes the lookup happen once.
     */
    private static class ServiceHolder {
        static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    private static final long serialVersionUID = -8135837671436900409L;

    /* Версия библиотеки сбора статистики */
    public Varchar2 get_version() {
        return ServiceHolder.INSTANCE.get_version();
    }

    /* Проверка глобальной установки сбора статистики */
    public Boolean disabled() {
        return ServiceHolder.INSTANCE.disabled();
    }

    /* Установка статуса сбора статистики */
    public void set_statistics(Boolean p_disable) {
        ServiceHolder.INSTANCE.set_statistics(p_disable);
    }

    /* Проверка разрешения на сбор статистики для объекта */
    public Number check_run(Varchar2 p_obj_id, Varchar2 p_obj_type) {
        return ServiceHolder.INSTANCE.check_run(p_obj_id, p_obj_type);
    }

    /**
     * Omitting the object type sends a null type to the service.
     */
    public Number check_run(Varchar2 p_obj_id) {
        return check_run(p_obj_id, Null.toVarchar2());
    }

    public Varchar2 put_start1(Number p_run, Number p_group, Varchar2 p_process,
            Varchar2 p_obj_id, Varchar2 p_obj_type, Varchar2 p_details, Varchar2 p_obj_class_id,
            Varchar2 p_short_name, Varchar2 p_name, Number p_stat, Varchar2 p_prec) {

        return ServiceHolder.INSTANCE.put_start1(p_run, p_group, p_process, p_obj_id, p_obj_type,
                p_details, p_obj_class_id, p_short_name, p_name, p_stat, p_prec);
    }

    /**
     * Ten-argument form: supplies a null p_prec and delegates to the eleven-argument form.
     */
    public Varchar2 put_start1(Number p_run, Number p_group, Varchar2 p_process, Varchar2 p_obj_id,
            Varchar2 p_obj_type, Varchar2 p_details, Varchar2 p_obj_class_id, Varchar2 p_short_name,
            Varchar2 p_name, Number p_stat) {

        return put_start1(p_run, p_group, p_process, p_obj_id, p_obj_type, p_details, p_obj_class_id,
                p_short_name, p_name, p_stat, Null.toVarchar2());
    }

    /**
     * Nine-argument form: supplies a null p_stat, which in turn chains to a null p_prec, so both
     * trailing values arrive as nulls.
     */
    public Varchar2 put_start1(Number p_run, Number p_group, Varchar2 p_process, Varchar2 p_obj_id,
            Varchar2 p_obj_type, Varchar2 p_details, Varchar2 p_obj_class_id, Varchar2 p_short_name,
            Varchar2 p_name) {

        return put_start1(p_run, p_group, p_process, p_obj_id, p_obj_type, p_details, p_obj_class_id,
                p_short_name, p_name, Null.toNumber());
    }

    public Varchar2 put_start2(Number p_run, Number p_group, Varchar2 p_process, Number p_stat, Varchar2 p_prec) {
        return ServiceHolder.INSTANCE.put_start2(p_run, p_group, p_process, p_stat, p_prec);
    }

    /**
     * Supplies a null p_prec; the three-argument form below adds a null p_stat first, then comes
     * through here.
     */
    public Varchar2 put_start2(Number p_run, Number p_group, Varchar2 p_process, Number p_stat) {
        return put_start2(p_run, p_group, p_process, p_stat, Null.toVarchar2());
    }

    /**
     * Calling with only run, group and process therefore sends nulls for both p_stat and p_prec.
     */
    public Varchar2 put_start2(Number p_run, Number p_group, Varchar2 p_process) {
        return put_start2(p_run, p_group, p_process, Null.toNumber());
    }

    /* Завершение учета выполнения объекта */
    public Varchar2 put_stop(Number p_run) {
        return ServiceHolder.INSTANCE.put_stop(p_run);
    }

    /* Возврат группы для объекта */
    public Number get_group_id(Varchar2 p_obj_id, Varchar2 p_obj_type, Varchar2 p_details) {
        return ServiceHolder.INSTANCE.get_group_id(p_obj_id, p_obj_type, p_details);
    }

    /* Включить объект/задание в группу */
    public Number set_group_id(Varchar2 p_obj_id, Varchar2 p_obj_type, Varchar2 p_details, 
            Varchar2 p_obj_class_id, Varchar2 p_short_name, Varchar2 p_name) {
        return ServiceHolder.INSTANCE.set_group_id(p_obj_id, p_obj_type, p_details, p_obj_class_id,
                p_short_name, p_name);
    }

    /* Начало учета отложенной задачи отчета */
    public void start_report_job(Number p_job, Number p_pos) {
        ServiceHolder.INSTANCE.start_report_job(p_job, p_pos);
    }

    /* Завершение учета отложенной задачи отчета */
    public void stop_report_job(Number p_job, Number p_pos) {
        ServiceHolder.INSTANCE.stop_report_job(p_job, p_pos);
    }

    /* Переключение на учет времени задания в целом */
    public Varchar2 start_prec(Number p_group) {
        return ServiceHolder.INSTANCE.start_prec(p_group);
    }

    /* Завершение учета времени задания */
    public void stop_prec() {
        ServiceHolder.INSTANCE.stop_prec();
    }

    /**
     * Full form; the shorter overloads below each add one typed null and call the next-longer
     * overload.
     */
    public Number set_dict_object(Varchar2 p_obj_id, Varchar2 p_obj_type, Boolean p_enable, Number p_flags, Boolean p_add) {
        return ServiceHolder.INSTANCE.set_dict_object(p_obj_id, p_obj_type, p_enable, p_flags, p_add);
    }

    /**
     * Omits p_add, so a null Boolean is passed for it.
     */
    public Number set_dict_object(Varchar2 p_obj_id, Varchar2 p_obj_type, Boolean p_enable, Number p_flags) {
        return set_dict_object(p_obj_id, p_obj_type, p_enable, p_flags, Null.toBoolean());
    }

    /**
     * Omits flags and add; both reach the service as nulls.
     */
    public Number set_dict_object(Varchar2 p_obj_id, Varchar2 p_obj_type, Boolean p_enable) {
        return set_dict_object(p_obj_id, p_obj_type, p_enable, Null.toNumber());
    }

    /**
     * Two-argument form: enable, flags and add all reach the service as nulls, through three
     * chained calls.
     */
    public Number set_dict_object(Varchar2 p_obj_id, Varchar2 p_obj_type) {
        return set_dict_object(p_obj_id, p_obj_type, Null.toBoolean());
    }

    /**
     * Left empty because every operation is delegated and there is no field to prepare.
     */
    @Override
    public void initialize() {
        // need do nothing yet
    }
}
