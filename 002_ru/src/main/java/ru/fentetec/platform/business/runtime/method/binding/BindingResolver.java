/*
 * Resolves binding qualifiers of a wrapped method into class information. A qualifier is first
 * sorted into one of four kinds, giving a start class id and base: a parameter, a variable, an
 * owner-class attribute or a system reference. lib.qualprop then walks the rest of the qualified
 * path, and its self, base and target results go into a BindElement. The deprecated getClass does
 * the same walk through types.qualprop. Static helpers find a parameter or variable position,
 * build a qualified name and fill base and target from class info.
 */
package ru.fentetec.platform.business.runtime.method.binding;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.business.runtime.method.MetaMethodWrapper;
import ru.fentetec.platform.business.runtime.method.MethodInterface;
import ru.fentetec.platform.core.container.orm.metamodel.BindType;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodFeature;
import ru.fentetec.platform.core.packages.lib;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class BindingResolver {

	/**
	 * Method whose parameters, variables and owner class the qualifier lookups read; the public
	 * constructor sets it.
	 */
	private MetaMethodWrapper method = null;

	@SuppressWarnings("unused")
	private BindingResolver() {

	}

	public BindingResolver(final MetaMethodWrapper metaMethod) {
		this.method = metaMethod;
	}

	/**
	 * Returns false for an unrecognized qualifier kind or when qualprop gives a non-null result.
	 * On a null result it writes self, base and target into p_var and returns true.
	 */
	public boolean get_class(String qualifier, String p_qual, BindType.BindElement p_var) {
		Varchar2 v_class = new Varchar2();
		Varchar2 v_self = new Varchar2();
		Varchar2 v_base = new Varchar2();
		Varchar2 v_targ = new Varchar2();
		Varchar2 v_ref = new Varchar2();

		MetaMethodFeature param = null;

		// For parameters and variables, the start class and base come from the named feature's
		// type class. The name is taken from the qualifier by getParamName.
		if (MetaMethodControl.isQualParameter(qualifier)) {
			param = method.getParameterByShortName(MethodInterface
					.getParamName(qualifier));
			v_class = new Varchar2(param.getTypeClass().getId());
			v_base = new Varchar2(param.getTypeClass().getBaseClass().toString());
		} else if (MetaMethodControl.isQualVariable(qualifier)) {
			param = method.getVariableByShortName(MethodInterface
					.getParamName(qualifier));
			v_class = new Varchar2(param.getTypeClass().getId());
			v_base = new Varchar2(param.getTypeClass().getBaseClass().toString());
		} else if (MetaMethodControl.isQualAttribute(qualifier)) {
			v_class = new Varchar2(method.getOwnerClass().getId());
			v_base = new Varchar2(constant.reference);
		} else if (MetaMethodControl.isQualSystem(qualifier)) {
			v_class = new Varchar2(constant.system);
			v_base = new Varchar2(constant.reference);
		} else {
			return false;
		}

		// Self starts equal to the start class; v_self, v_base and v_targ are passed to qualprop
		// and read back afterwards.
		v_self = new Varchar2(v_class);

		if (Packages.lib().qualprop(v_class, new Varchar2(p_qual), v_self,
				v_base, v_targ, v_ref, new Varchar2()).isNull_booleanValue()) {
			p_var.setSelf(v_self.getValue());
			p_var.setBase(v_base.getValue());

			// The resolved target is used only for REFERENCE or COLLECTION bases with a non-null
			// target. For example, base STRING, or REFERENCE with a null target, gives target =
			// self.
			if (v_base.in("REFERENCE", "COLLECTION")
					.booleanValue()
					&& !v_targ.isNull_booleanValue()) {
				p_var.setTargetClass(v_targ.getValue());
			} else {
				p_var.setTargetClass(v_self.getValue());
			}

			return true;
		}

		return false;
	}

	/**
	 * Same classification as get_class, but success means types.qualprop returned without an
	 * exception, and nothing is written to a bind element.
	 */
	@Deprecated
	public boolean getClass(String qualifier, Varchar2 p_qual) {
		Varchar2 v_class = new Varchar2();
		Varchar2 v_self = new Varchar2();
		Varchar2 v_base = new Varchar2();
		Varchar2 v_targ = new Varchar2();
		Varchar2 v_ref = new Varchar2();

		if (MetaMethodControl.isQualParameter(qualifier)) {
			MetaMethodFeature param = method.getParameterByShortName(MethodInterface
					.getParamName(qualifier));
			v_class = new Varchar2(param.getTypeClass().getId());
			v_base = new Varchar2(param.getTypeClass().getBaseClass().toString());
		} else if (MetaMethodControl.isQualVariable(qualifier)) {
			MetaMethodFeature param = method.getVariableByShortName(MethodInterface
					.getParamName(qualifier));
			v_class = new Varchar2(param.getTypeClass().getId());
			v_base = new Varchar2(param.getTypeClass().getBaseClass().toString());
		} else if (MetaMethodControl.isQualAttribute(qualifier)) {
			v_class = new Varchar2(method.getOwnerClass().getId());
			v_base = new Varchar2(constant.reference);
		} else if (MetaMethodControl.isQualSystem(qualifier)) {
			v_class = new Varchar2(constant.system);
			v_base = new Varchar2(constant.reference);
		} else {
			return false;
		}

		v_self = new Varchar2(v_class);

		try {
			ru.fentetec.platform.business.runtime.core.types.qualprop(v_class, p_qual,
					v_self, v_base, v_targ, v_ref, new Varchar2());
			return true;
		} catch (CoreRuntimeException ex) {
			// Only code -6508 propagates to the caller; any other CoreRuntimeException becomes
			// false.
			if (ex.equalsTo(-6508)) {
				throw ex;
			}
			return false;
		}
	}

	/**
	 * Takes the text before the first dot, or the whole qualifier when there is none, and looks it
	 * up among the owner method's parameters or variables. For example, "P_ACC.NUM" has its dot at
	 * 6, so substr(1, 5) gives "P_ACC". Returns that feature's position, or a null Number when
	 * nothing matches.
	 */
	public static ru.fentetec.platform.core.runtime.type.Number qual2var_pos(
			MetaMethodFeature param, Varchar2 qual_, boolean isParameter) {
		ru.fentetec.platform.core.runtime.type.Number i = new ru.fentetec.platform.core.runtime.type.Number();
		Varchar2 txt = new Varchar2();
		i = qual_.instr(".");
		if (i.gt(0).booleanValue()) {
			txt = qual_.substr(new ru.fentetec.platform.core.runtime.type.Number(1),
					i.subtract(1));
		} else {
			txt = qual_;
		}
		MetaMethodFeature p;
		if (isParameter) {
			p = param.getOwnerMethod().getParameterByShortName(txt.getValue());
		} else {
			p = param.getOwnerMethod().getVariableByShortName(txt.getValue());
		}
		if (p != null) {
			return new ru.fentetec.platform.core.runtime.type.Number(p.getPosition());
		}
		return Null.toNumber();
	}

	/**
	 * Passes the part after the first dot to qual_name with a backslash separator. With no dot,
	 * instr gives 0, so substr starts at 1 and the whole qualifier is used. A null name returns
	 * p_fname; otherwise qualifier "A.B" with name "N" yields "A.B/N".
	 */
	public static Varchar2 getQualName(Varchar2 p_cls, Varchar2 p_qual,
			Varchar2 p_fname) {
		Varchar2 str = new Varchar2();
		Varchar2 cls = new Varchar2();
		Varchar2 qual = new Varchar2();

		cls.assign(p_cls);
		qual.assign(p_qual);

		str = Packages.lib().qual_name(cls,
				qual.substr(qual.instr(".").add(1)), new Varchar2("\\"));
		if (str.isNull_booleanValue()) {
			return p_fname;
		}
		return qual.concat("/").concat(str);
	}

	/**
	 * Changes p_base and p_target only when class_exist finds p_class. The target is the class's
	 * CLASS_REF, or p_class itself when that is null.
	 */
	public static void fill_class(Varchar2 p_class, Varchar2 p_base,
			Varchar2 p_target) {
		lib.CLASS_INFO_T v_class = new lib.CLASS_INFO_T();

		if (Packages.lib().class_exist(p_class, v_class).booleanValue()) {
			p_base.assign(v_class.BASE_CLASS_ID);
			p_target.assign(standard.nvl(v_class.CLASS_REF, p_class));
		}
	}

}
