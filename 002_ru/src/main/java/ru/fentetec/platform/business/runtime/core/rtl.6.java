package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.SqlPackage;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.audit.IAuditService;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.dao.StaticObjectAccess;
import ru.fentetec.platform.core.container.orm.StaticObject;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Runtime implementation of the rtl package: dynamic SQL, sequence values, system settings,
 * expression evaluation and object creation and deletion.
 */
@PackageImplementation
public final class rtl extends ru.fentetec.platform.core.packages.rtl
{
    /**
     * The short execute_sql forms delegate to the full form, filling every omitted name and value
     * with SQL null so it is not bound.
     */
    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2,
            Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4)
    {
        return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4, Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2());
    }

    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2,
            Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3)
    {
        return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }

    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2,
            Varchar2 p_value2, Varchar2 p_var3)
    {
        return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }

    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2,
            Varchar2 p_value2)
    {
        return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }

    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2)
    {
        return execute_sql(p_sql_block, p_var1, p_value1, p_var2, Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }

    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1)
    {
        return execute_sql(p_sql_block, p_var1, p_value1, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }

    public static Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1)
    {
        return execute_sql(p_sql_block, p_var1, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2());
    }

    public static Number execute_sql(Varchar2 p_sql_block)
    {
        return execute_sql(p_sql_block, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2());
    }

    /**
     * Runs a native SQL block with up to four named input binds and one in/out variable p_var
     * whose result is written back into p_value.
     */
    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 _p_var1,
            Varchar2 _p_value1, Varchar2 _p_var2, Varchar2 _p_value2, Varchar2 _p_var3, Varchar2 _p_value3,
            Varchar2 _p_var4, Varchar2 _p_value4)
    {
        // Java nulls in the optional pairs are turned into SQL nulls, so an absent name is later
        // skipped instead of failing. p_var and p_value are not normalized and must be non-null,
        // since both are dereferenced below.
        Varchar2 p_var1 = (((_p_var1) != (null)) ? (_p_var1) : (Null.toVarchar2()));
        Varchar2 p_value1 = (((_p_value1) != (null)) ? (_p_value1) : (Null.toVarchar2()));
        Varchar2 p_var2 = (((_p_var2) != (null)) ? (_p_var2) : (Null.toVarchar2()));
        Varchar2 p_value2 = (((_p_value2) != (null)) ? (_p_value2) : (Null.toVarchar2()));
        Varchar2 p_var3 = (((_p_var3) != (null)) ? (_p_var3) : (Null.toVarchar2()));
        Varchar2 p_value3 = (((_p_value3) != (null)) ? (_p_value3) : (Null.toVarchar2()));
        Varchar2 p_var4 = (((_p_var4) != (null)) ? (_p_var4) : (Null.toVarchar2()));
        Varchar2 p_value4 = (((_p_value4) != (null)) ? (_p_value4) : (Null.toVarchar2()));
        final Varchar2 v_var1 = new Varchar2((((p_var1) == (null)) ? (Null.toVarchar2()) : (p_var1)));
        final Varchar2 v_value1 = new Varchar2((((p_value1) == (null)) ? (Null.toVarchar2()) : (p_value1)));
        final Varchar2 v_var2 = new Varchar2((((p_var2) == (null)) ? (Null.toVarchar2()) : (p_var2)));
        final Varchar2 v_value2 = new Varchar2((((p_value2) == (null)) ? (Null.toVarchar2()) : (p_value2)));
        final Varchar2 v_var3 = new Varchar2((((p_var3) == (null)) ? (Null.toVarchar2()) : (p_var3)));
        final Varchar2 v_value3 = new Varchar2((((p_value3) == (null)) ? (Null.toVarchar2()) : (p_value3)));
        final Varchar2 v_var4 = new Varchar2((((p_var4) == (null)) ? (Null.toVarchar2()) : (p_var4)));
        final Varchar2 v_value4 = new Varchar2((((p_value4) == (null)) ? (Null.toVarchar2()) : (p_value4)));
        final SqlPackage sqlPackage = Context.getPackage(SqlPackage.class);
        final Number v_cursor = sqlPackage.open_cursor();
        final boolean v_var = !(p_var.isNull_booleanValue());
        // Named binds take precedence: only when none of the four input names is given is the out
        // value bound at position 1 instead of by p_var.
        final boolean bindByPosition = v_var1.isNull_booleanValue() && v_var2.isNull_booleanValue()
                && v_var3.isNull_booleanValue() && v_var4.isNull_booleanValue();
        try
        {
            // Returns 1, without running anything, when the cursor did not open. Success returns
            // 0; SQL errors propagate instead of turning into a code.
            if (!((sqlPackage.is_open(v_cursor)).booleanValue()))
                return new Number(1);
            sqlPackage.parse(v_cursor, p_sql_block, SqlPackage.NATIVE);
            if (!(v_var1.isNull_booleanValue()))
                sqlPackage.bind_variable(v_cursor, v_var1, v_value1);
            if (!(v_var2.isNull_booleanValue()))
                sqlPackage.bind_variable(v_cursor, v_var2, v_value2);
            if (!(v_var3.isNull_booleanValue()))
                sqlPackage.bind_variable(v_cursor, v_var3, v_value3);
            if (!(v_var4.isNull_booleanValue()))
                sqlPackage.bind_variable(v_cursor, v_var4, v_value4);
            if (v_var)
                if (bindByPosition)
                {
                    sqlPackage.bind_variable(v_cursor, 1, p_value);
                }
                else
                {
                    sqlPackage.bind_variable(v_cursor, p_var, p_value);
                }
            final Number v_status = sqlPackage.execute(v_cursor);
            // p_value is both input and output. With an out name it receives the bound variable's
            // value after execution; without one it receives the execute status as text.
            if (v_var)
            {
                Varchar2 v_value = new Varchar2();
                if (bindByPosition)
                {
                    sqlPackage.variable_value(v_cursor, 1, v_value);
                }
                else
                {
                    sqlPackage.variable_value(v_cursor, p_var, v_value);
                }
                p_value.assign(v_value);
            }
            else
            {
                p_value.assign(standard.to_char(v_status));
            }
            sqlPackage.close_cursor(v_cursor);
        }
        catch (CoreRuntimeException e)
        {
            if ((sqlPackage.is_open(v_cursor)).booleanValue())
                sqlPackage.close_cursor(v_cursor);
            throw e;
        }
        return new Number(0);
    }

    /**
     * The short exec_sql_out forms fill omitted pairs with SQL null, so only the given names are
     * bound.
     */
    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1,
            Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4,
                Null.toVarchar2());
    }

    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1,
            Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3,
                Null.toVarchar2(), Null.toVarchar2());
    }

    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1,
            Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, p_value2, p_var3,
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }

    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1,
            Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, p_value2, Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }

    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1,
            Varchar2 p_value1, Varchar2 p_var2)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }

    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1,
            Varchar2 p_value1)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }

    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, p_var1, Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }

    public static Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value)
    {
        return exec_sql_out(p_sql_block, p_var, p_value, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
    }

    @PackageImplFunction(name = "next_value", resbase = "number")
    public static Number next_value(@PackageImplFunctionParam(name = "p_seq_name", dir = "in", base = "varchar2") Varchar2 p_seq_name)
    {
        return next_value(p_seq_name.getValue(), OperationContext.get().getDAO());
    }

    public static Number next_value(String sequenceName, DAO dao)
    {
        // A null name falls back to SEQ_ID. Everything from the first dot on is dropped, so
        // "ab.cd" becomes "AB" before the dialect builds the next-value statement.
        sequenceName = sequenceName == null ? "SEQ_ID" : sequenceName.toUpperCase();
        int i = sequenceName.indexOf(".");
        if (i >= 0)
            sequenceName = sequenceName.substring(0, i);

        String sql = dao.getCurrentSession().getSQLDialect().getSequenceNextValString(sequenceName);
        Number res = new Number();
        SqlCursor cursor = Context.SQL();
        try
        {
            cursor.prepare(sql);
            cursor.open(true);
            // The statement must yield exactly one row. Any failure is rethrown with the generated
            // SQL in the message, and the cursor is always closed.
            cursor.fetchExactlyOne();
            cursor.getNumber(1, res);
        }
        catch (CoreRuntimeException e)
        {
            throw new CoreRuntimeException("rtl.next_value call (" + sql + ")", e);
        }
        finally
        {
            cursor.close();
        }
        return res;
    }

    public static Number next_value()
    {
        // Passes a SQL-null name so the String form can apply its default sequence.
        return next_value(Null.toVarchar2());
    }

    public static Varchar2 system(Varchar2 p_qualifier)
    {
        Varchar2 system_name = new Varchar2("SYSTEM");
        Varchar2 system_id = Null.toVarchar2();
        // A missing SYSTEM static object is recorded as id "0", which means no system and a null
        // result.
        StaticObject so = StaticObjectAccess.getInstance().getStaticObject(system_name.getValue());
        if (so == null)
        {
            system_id.assign("0");
        }
        else
        {
            system_id.assign(so.getId());
        }

        if (system_id.ne("0").booleanValue())
        {
            try
            {
                return get_value(system_id, p_qualifier, new Varchar2("SYSTEM"));
            }
            catch (CoreRuntimeException e)
            {
                return Null.toVarchar2();
            }
        }
        else
        {
            return Null.toVarchar2();
        }
    }

    public static Varchar2 system()
    {
        // The default qualifier is a single space, not null.
        return system(new Varchar2(" "));
    }

    public static Varchar2 calculate(Varchar2 p_expression, Varchar2 p_type, Boolean p_transform)
    {
        // default values
        if (p_type == null) p_type = string_expr;

        if (p_transform == null) p_transform = Boolean.FALSE;
        return ServiceHolder.INSTANCE.calculate(p_expression, p_type, p_transform);
    }

    public static Varchar2 calculate(Varchar2 p_expression, Varchar2 p_type)
    {
        return calculate(p_expression, p_type, Boolean.FALSE);
    }

    public static Varchar2 calculate(Varchar2 p_expression)
    {
        return calculate(p_expression, string_expr, Boolean.FALSE);
    }

    @PackageImplFunction(name = "constructor", rescase = "REF", resbase = "object")
    public static Varchar2 constructor(@PackageImplFunctionParam(name = "p_class_id", dir = "in", base = "varchar2") Varchar2 p_class_id,
            @PackageImplFunctionParam(name = "p_parent", dir = "def", base = "varchar2", def = "null") Varchar2 p_parent,
            @PackageImplFunctionParam(name = "p_collect", dir = "def", selfcase = "DBO", base = "collection", def = "null") Number p_collect)
    {
        Object obj;
        final Varchar2 v_parent = new Varchar2(p_parent);
        final Varchar2 v_class = new Varchar2(p_class_id);
        final Varchar2 v_collect = new Varchar2(p_collect);

        // Without a parent, the class is its own parent and the hierarchy check is skipped.
        if (p_parent == null || p_parent.isNull_booleanValue())
        {
            v_parent.assign(p_class_id);
        }
        if (v_parent.ne(p_class_id).booleanValue())
        {
            check_child(p_class_id, v_parent);
        }

        obj = null;

        try
        {
            // An unknown class id is reported as EXEC-BAD_CLASS_ID with the id as argument.
            obj = (valmgr.getObjectRef$(v_class));
        }
        catch (CoreRuntimeException e)
        {
            Packages.message().err(-20100, "EXEC", "EXEC-BAD_CLASS_ID", v_class.getValue());
        }

        // The new instance is saved into the collection given by p_collect, and its reference is
        // returned as text.
        obj = MethodAdapter.saveNewInstance(obj, v_collect.getValue(), v_class.getValue(), true);

        return MethodAdapter.getVarchar2ValueFromObject(obj);
    }

    public static Varchar2 constructor(Varchar2 p_class_id, Varchar2 p_parent)
    {
        return constructor(p_class_id, p_parent, Null.toNumber());
    }

    public static Varchar2 constructor(Varchar2 p_class_id)
    {
        return constructor(p_class_id, Null.toVarchar2(), Null.toNumber());
    }

    public void destructor(Varchar2 p_obj_id, Varchar2 p_parent, Varchar2 p_class)
    {
        read(null);

        // A null object id makes the destructor a no-op.
        if (p_obj_id == null || (p_obj_id.isNull_booleanValue()))
        {
            return;
        }
        final Varchar2 v_obj_id = new Varchar2(p_obj_id);
        // The class is resolved from the object id, with p_class as the hint and "DESTRUCTOR" as
        // the caller tag.
        final Varchar2 v_class_id = new Varchar2(get_class(v_obj_id, p_class, new Varchar2("DESTRUCTOR")));
        // The parent defaults to the object's own class.
        final Varchar2 v_parent = new Varchar2(standard.nvl(p_parent, v_class_id));

        if (!v_parent.eq(v_class_id).booleanValue())
        {
            check_child(v_class_id, v_parent);
        }
        // Deletes only when the object was found for that id and class.
        final Object obj = (valmgr.getObject(v_obj_id, v_class_id));
        if (obj != null)
        {
            ((BaseObject) obj).delete();
        }
    }

    public void destructor(Varchar2 p_obj_id, Varchar2 p_parent)
    {
        destructor(p_obj_id, p_parent, Null.toVarchar2());
    }

    public void destructor(Varchar2 p_obj_id)
    {
        destructor(p_obj_id, Null.toVarchar2(), Null.toVarchar2());
    }

    /**
     * Passes only when both ids are non-null, both classes exist, and the parent is the class
     * itself or one of its descendants. Every other case, including null ids, ends in a
     * BAD_CLASS_ID error.
     */
    public static void check_child(Varchar2 p_class_id, Varchar2 p_parent)
    {
        if (!p_class_id.isNull_booleanValue() && !p_parent.isNull_booleanValue())
        {
            MetaClass child = MetamodelDataAccess.getInstance().getClassById(p_class_id.getValue());
            MetaClass parent = MetamodelDataAccess.getInstance().getClassById(p_parent.getValue());
            if (child != null && parent != null &&
                    (parent == child || parent.getAllChildren().contains(child))
                    )
            {
                return;
            }
        }
        Packages.message().error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("BAD_CLASS_ID"), p_class_id, null, null, null, null, null, null, null, null);
    }

    /**
     * Both services are looked up once, on the first access to this holder, not when rtl is
     * loaded.
     */
    private static class ServiceHolder
    {
        private static final Service INSTANCE = ServiceUtils.lookup(Service.class);
        private static final IAuditService AUDIT_SERVICE = ServiceUtils.lookup(IAuditService.class);
    }
}
