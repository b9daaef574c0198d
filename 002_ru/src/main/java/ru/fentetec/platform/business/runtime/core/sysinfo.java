/*
 * Reads and writes named settings through the stdio package. getvalue upper-cases the name before
 * the lookup, and the namespace overload delegates to it, so the namespace does not change the
 * result. setvalue stores a value with or without a description and passes the name as given.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.type.Varchar2;

@PackageImplementation
public class sysinfo extends ru.fentetec.platform.core.runtime.type.Package {

	private static final long serialVersionUID = 1L;
	private static final Varchar2 NO_DESCRIPTION = new Varchar2("NO DESCRIPTION");

	@PackageImplFunction(name = "getvalue", resbase = "varchar2")
	public static Varchar2 getvalue(
			@PackageImplFunctionParam(name = "value_name", dir = "in", base = "varchar2")
			Varchar2 value_name) {
		return Packages.stdio().setting(
				value_name.upper()
						);
	}

	@PackageImplFunction(name = "getvalue", resbase = "varchar2")
	public static Varchar2 getvalue(
			@PackageImplFunctionParam(name = "value_name", dir = "in", base = "varchar2")
			Varchar2 value_name,
			@PackageImplFunctionParam(
					name = "namespace", dir = "in", base = "varchar2",
					def = "null")
			Varchar2 namespace) {
		return getvalue(value_name);
	}

	public static void setvalue(Varchar2 value_name, Varchar2 value_value,
								Varchar2 value_description) {
		// A null description becomes the marker. Any description equal by value to "NO
		// DESCRIPTION" is then stored through the two-argument put_setting, exactly as if none had
		// been given.
		if(value_description==null) {
			value_description =  NO_DESCRIPTION;
		}
		if(value_description.eq(NO_DESCRIPTION).booleanValue()) {
			Packages.stdio().put_setting(
					value_name,value_value);
		} else {
			Packages.stdio().put_setting(
					value_name,value_value,value_description);
		}
	}

	public static void setvalue(Varchar2 value_name, Varchar2 value_value) {
		setvalue(value_name,value_value,null);
	}

	@Override
	public void initialize() {
	}
}
