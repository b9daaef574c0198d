/*
 * Resolves metamodel facts for object and collection ids through MetamodelDataAccess: an object's
 * class id (from a numeric or string id), a collection's owning object and class, and a
 * collection's class. Null ids are handled differently by each method. get_class throws
 * NoDataFoundException, coll2class returns Null, and get_parent leaves its outputs untouched.
 * Every numeric object lookup goes through getInstanceMetaClass, which writes a log entry with the
 * current call stack first.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.Col2Obj;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class rtlobj extends Package {

    private static final long serialVersionUID = 1L;

    private static final ILogger logger = Logger.getLogger(rtlobj.class);

    public static Varchar2 get_class(Number p_object_id) {
        if (p_object_id.isNull_booleanValue()) {
            throw new NoDataFoundException();
        }
        MetaClass mc = getInstanceMetaClass(p_object_id.getLongValue());
        if (mc == null) {
            throw new NoDataFoundException();
        }
        return new Varchar2(mc.getId());
    }

    /**
     * The string-id lookup is tried first. If it finds nothing, the string is converted to a
     * number and looked up as an instance id; for example, "123" with no string-id match falls
     * back to instance 123. Any exception in that fallback, from conversion or lookup, becomes
     * NoDataFoundException. Only exceptions other than NoDataFoundException are logged.
     */
    public static Varchar2 get_class(Varchar2 p_object_id) {

        if (p_object_id.isNull_booleanValue()) {
            throw new NoDataFoundException();
        }
        MetaClass mc = MetamodelDataAccess.getInstance().getInstanceWithStringIdMetaClass(p_object_id.getValue());
        if (mc == null) {
            try {
                mc = getInstanceMetaClass(p_object_id.toNumber().getLongValue());
                if (mc == null) {
                    throw new NoDataFoundException();
                }
            } catch (Exception e) {
                if (!(e instanceof NoDataFoundException)) {
                    logger.error(e);
                }
                throw new NoDataFoundException();
            }
        }
        return new Varchar2(mc.getId());

    }

    /**
     * Пишет в журнал предупреждение со стеком вызовов и возвращает метакласс экземпляра.
     */
    private static MetaClass getInstanceMetaClass(Long instanceId) {
        // Logged with level "D", the current call stack and code "C2.WARNING.OBJECTS". Because
        // both get_class overloads call this for numeric ids, each such lookup leaves a log entry.
        rtl.writelog(new Varchar2("D"), utils.call_stack(), Null.toNumber(), new Varchar2("C2.WARNING.OBJECTS"));
        return MetamodelDataAccess.getInstance().getInstanceMetaClass(instanceId);
    }

    /**
     * p_object and p_class are output parameters filled through assign. They keep their previous
     * values when any argument is null, when the collection id is Null, or when no Col2Obj exists
     * for it.
     */
    public static void get_parent(Number p_collect, Varchar2 p_object, Varchar2 p_class) {
        if ((p_object == null) || (p_class == null) || (p_collect == null) || (p_collect.isNull_booleanValue())) {
            return;
        }

        MetamodelDataAccess da = MetamodelDataAccess.getInstance();
        Col2Obj cl = da.getCol2Obj(p_collect.getLongValue());
        if (cl == null) {
            return;
        }
        p_object.assign(cl.getObjectId());
        p_class.assign(cl.getOwnerClass().getId());
    }
    
    /**
     * Возвращает класс коллекции или Null, если коллекция не найдена.
     */
    public static Varchar2 coll2class(Number p_collect_id) {
        if (p_collect_id.isNull_booleanValue()) {
            return Null.toVarchar2();
        }
        try {
            MetaClass mc = MetamodelDataAccess.getInstance().getCollectionMetaClass(p_collect_id.getLongValue());
            return mc != null ? new Varchar2(mc.getId()) : Null.toVarchar2();
        } catch (Exception e) {
            // Any failure of the lookup is replaced by NoDataFoundException without being logged,
            // unlike the string form of get_class. A missing collection, by contrast, returns Null
            // rather than throwing.
            throw new NoDataFoundException();
        }
    }

    @Override
    public void initialize() {

    }

}
