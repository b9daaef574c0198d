/*
 * Decides from the formatted call stack text whether the current code runs inside a job runner or
 * an end-of-day operation. setuserid changes the current user's ID only when one of these checks
 * holds. check_job first requires lock_info.get_user_info to succeed. It then tests one stack line
 * through match_info, which uses prev_line to walk the stack text backward by line feeds.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.util.StackUtils;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

@PackageImplementation
public class app_security extends ru.fentetec.platform.core.runtime.type.Package
{
	private static final long serialVersionUID = 1L;
	public app_security() { }
	@PackageImplFunction(name = "check_job", resbase = "boolean")
	public static ru.fentetec.platform.core.runtime.type.Boolean check_job()
	{
		Varchar2 stack = new Varchar2();
		ru.fentetec.platform.core.runtime.type.Number pos = new ru.fentetec.platform.core.runtime.type.Number();
		ru.fentetec.platform.core.packages.rtl.users_info u = new ru.fentetec.platform.core.packages.rtl.users_info();
		// Without user info the stack is not inspected and the result is FALSE.
		if (lock_info.get_user_info(u).booleanValue())
		{
			stack.assign(StackUtils.format_call_stack(-1));
			// Tests only the single line that prev_line returns from the end of the stack text,
			// with pos left unmoved on mismatch.
			if (app_security.match_info(stack,new Varchar2("ru.fentetec.platform.job.JobRunner"),pos,ru.fentetec.platform.core.runtime.type.Boolean.FALSE).booleanValue())
				return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
			else return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		}
		else return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
	}
	public static ru.fentetec.platform.core.runtime.type.Boolean check_end_od()
    {
        Varchar2 stack = new Varchar2();
        stack.assign(StackUtils.format_call_stack(-1));
        // TRUE when the END_OD operation name appears anywhere in the stack text.
        if (stack.instr("business.app.end_od_operation.END_OD").gt(0).booleanValue())
        {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        else
        {
            return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
        }
    }

	@PackageImplFunction(name = "setuserid", resbase = "number")
	public static Number setuserid(@PackageImplFunctionParam(name = "newuserid", dir = "in", base = "number") Number newuserid) {
		// The current user is read by invoking USERID through the STDLIB method registered for
		// RUNTIME.
		MetaMethod STDLIB = MetamodelDataAccess.getInstance().getMethodByShortName("STDLIB", "RUNTIME");
		Ref old_user_id = null;
		Number id = new Number();

		try {
			old_user_id = (Ref) MethodAdapter.invokeMethod(STDLIB, "USERID");
			if (old_user_id != null)
			{
				id = old_user_id.getId();
				// The ID is replaced only inside a job or end-of-day call and only when it differs
				// from newuserid, with a null newuserid compared as 0.
				if (app_security.check_job().or(app_security.check_end_od()).and(old_user_id.getId().ne(standard.nvl(newuserid,new Number(0)))).booleanValue())
				{
					MethodAdapter.setObjectValue(old_user_id, "ID", newuserid, 0);
				}
			}
			// Returns the ID held before any change, or an empty Number when USERID returned null.
			return id;
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
	}
	
	/**
	 * Returns the text between the line feed found before ppos and ppos, and leaves that line
	 * feed's position in pos. When the line feed sits at ppos, as for a trailing line feed, the
	 * loop steps back and searches again. When none is found, pos becomes 1 and the text from the
	 * start is returned.
	 */
	private static Varchar2 prev_line(Varchar2 stack, Number pos) {
		Number ppos = new Number(standard.nvl(pos,standard.length(stack).add(1)));
		while (true)
		{
			ppos.assign(ppos.subtract(new Number(1)));
			pos.assign(standard.instr(stack,constant.lf, ppos.subtract(new Number(1)).subtract(standard.length(stack))));
			if (pos.le(0).booleanValue())
			{
				pos.assign(1);
				return standard.substr(stack,new Number(1),ppos);
			}
			else if (pos.lt(ppos).booleanValue())
				return standard.substr(stack, pos.add(1) , ppos.subtract(pos));
			ppos.assign(pos);
		}
	}

	private static Boolean match_info(Varchar2 stack, Varchar2 pattern,	Number pos, Boolean _move_on_false) {
		Boolean move_on_false = _move_on_false != null ? _move_on_false : new Boolean(false);
		Number pos1 = new Number(pos);
		Varchar2 line = new Varchar2();
		line.assign(prev_line(stack,pos1));
		// Compares the part after the first space, cut to the pattern length. Example: "x
		// ru.fentetec.platform.job.JobRunner.run" yields "ru.fentetec.platform.job.JobRunner",
		// which matches.
		if (standard.substr(line,line.instr(" ").add(1),standard.length(pattern)).like(pattern).booleanValue())
		{
			pos.assign(pos1);
			return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
		}
		// The caller's pos moves on a match, and on a mismatch only when move_on_false is set;
		// null counts as false.
		if (move_on_false.booleanValue())
			pos.assign(pos1);
		return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
	}

	@Override
	public void initialize() {
	}

}
