/*
 * Defines a message package for platform code: five error-number categories and a length bound,
 * each held both as an Integer and as a runtime Number, plus four overload families named
 * sys_error, error, get_text and gettext. Each family has one full form that takes a topic, a code
 * and nine further Varchar2 values. Every shorter overload forwards to that full form and fills
 * the missing trailing values, so the behaviour for every arity lives in one method. The error and
 * get_text families fill gaps with Java null, while gettext fills them with Null.toVarchar2(), so
 * the two text families pass different absent values to their full forms.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class message extends CorePackage {
	private static final long serialVersionUID = -7439104093171944256L;
	
	/**
	 * The five category numbers run from -20100 down to -20500 in steps of 100, so each category
	 * has a distinct value; keep them distinct when adding one.
	 */
	public static final Integer ERROR_NUMBER = -20100;
	public static final Integer SYS_ERROR_NUMBER = -20200;
	public static final Integer APP_ERROR_NUMBER = -20300;
	public static final Integer INFO_ERROR_NUMBER = -20400;
	public static final Integer LOCK_ERROR_NUMBER = -20500;
	/**
	 * A bound of 2000 kept alongside the error numbers; no method in this class reads it.
	 */
	public static final Integer MAX_LENGTH = 2000;
	
	/**
	 * Each lowercase Number below is built once at class load from the Integer constant of the
	 * same meaning, so editing the Integer also changes its Number twin.
	 */
	public static final Number error_number = new Number(ERROR_NUMBER);
	
	public static final Number sys_error_number = new Number(SYS_ERROR_NUMBER);
	
	public static final Number app_error_number = new Number(APP_ERROR_NUMBER);
	
	public static final Number info_error_number = new Number(INFO_ERROR_NUMBER);
	
	public static final Number lock_error_number = new Number(LOCK_ERROR_NUMBER);
	
	public static final Number max_length = new Number(MAX_LENGTH);
		
	
	/**
	 * All state beyond the static constants comes through the provider handed to CorePackage.
	 */
	public message(CorePackageProvider packageProvider) {
		super(packageProvider);
	}
	
	/**
	 * Full sys_error form; the three-argument overload below forwards here.
	 */
	public void	sys_error(final Varchar2 p_topic, final Varchar2 p_code, final Varchar2 p1,
				  final Varchar2 p2, final Varchar2 p3, final Varchar2 p4,
				  final Varchar2 p5, final Varchar2 p6, final Varchar2 p7,
				  final Varchar2 p8, final Varchar2 p9) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	/**
	 * This is the only short sys_error form, so a caller with two to eight extra values must call
	 * the eleven-argument form and pass the gaps itself.
	 */
	public void	sys_error(final Varchar2 p_topic, final Varchar2 p_code, final Varchar2 p1) {
		sys_error(p_topic, p_code, p1, null, null, null, null, null, null, null, null);
	}
	
	/**
	 * Full error form; each of the nine shorter error overloads below ends up here.
	 */
	public void error(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1, Varchar2 p2, Varchar2 p3,
			  Varchar2 p4, Varchar2 p5, Varchar2 p6, Varchar2 p7, Varchar2 p8, Varchar2 p9) {
		throw new NotImplemented(this.getClass().getName());
	}
	
	/**
	 * Each shorter error overload keeps the values it was given in position and passes null for
	 * the rest; for example, error(t, c, a, b) reaches the full form with p1 = a, p2 = b and p3 to
	 * p9 null.
	 */
	public void error(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1, Varchar2 p2, Varchar2 p3,
			  Varchar2 p4, Varchar2 p5, Varchar2 p6, Varchar2 p7, Varchar2 p8) {
		error(p_topic, p_code, p1, p2, p3, p4, p5, p6, p7, p8, null);
	}

	public void error(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1, Varchar2 p2, Varchar2 p3,
			  Varchar2 p4, Varchar2 p5, Varchar2 p6, Varchar2 p7) {
		error(p_topic, p_code, p1, p2, p3, p4, p5, p6, p7, null, null);
	}

	public void error(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1, Varchar2 p2, Varchar2 p3,
			  Varchar2 p4, Varchar2 p5, Varchar2 p6) {
		error(p_topic, p_code, p1, p2, p3, p4, p5, p6, null, null, null);
	}

	public void error(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1, Varchar2 p2, Varchar2 p3,
			  Varchar2 p4, Varchar2 p5) {
		error(p_topic, p_code, p1, p2, p3, p4, p5, null, null, null, null);
	}

	public void error(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1, Varchar2 p2, Varchar2 p3,
			  Varchar2 p4) {
		error(p_topic, p_code, p1, p2, p3, p4, null, null, null, null, null);
	}

	public void error(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1, Varchar2 p2, Varchar2 p3) {
		error(p_topic, p_code, p1, p2, p3, null, null, null, null, null, null);
	}

	public void error(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1, Varchar2 p2) {
		error(p_topic, p_code, p1, p2, null, null, null, null, null, null, null);
	}

	public void error(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1) {
		error(p_topic, p_code, p1, null, null, null, null, null, null, null, null);
	}

	/**
	 * With only topic and code, all nine extra values reach the full form as null.
	 */
	public void error(Varchar2 p_topic, Varchar2 p_code) {
		error(p_topic, p_code, null, null, null, null, null, null, null, null, null);
	}	
	
	/**
	 * Full get_text form; every shorter get_text returns its result unchanged.
	 */
	public Varchar2 get_text(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1,
				 Varchar2 p2, Varchar2 p3, Varchar2 p4, Varchar2 p5, Varchar2 p6,
				 Varchar2 p7, Varchar2 p8, Varchar2 p9) {
		
		throw new NotImplemented(this.getClass().getName());
	}
	
	/**
	 * Same chain as error: one dropped trailing value per overload, each filled with Java null.
	 */
	public Varchar2 get_text(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1,
			 Varchar2 p2, Varchar2 p3, Varchar2 p4, Varchar2 p5, Varchar2 p6,
			 Varchar2 p7, Varchar2 p8) {
		return get_text(p_topic, p_code, p1, p2, p3, p4, p5, p6, p7, p8, null);
	}
	
	public Varchar2 get_text(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1,
			 Varchar2 p2, Varchar2 p3, Varchar2 p4, Varchar2 p5, Varchar2 p6,
			 Varchar2 p7) {
		
		return get_text(p_topic, p_code, p1, p2, p3, p4, p5, p6, p7, null, null);
	}
	
	public Varchar2 get_text(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1,
			 Varchar2 p2, Varchar2 p3, Varchar2 p4, Varchar2 p5, Varchar2 p6) {
		return get_text(p_topic, p_code, p1, p2, p3, p4, p5, p6, null, null, null);
	}
	
	public Varchar2 get_text(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1,
			 Varchar2 p2, Varchar2 p3, Varchar2 p4, Varchar2 p5) {
		return get_text(p_topic, p_code, p1, p2, p3, p4, p5, null, null, null, null);
	}
	
	public Varchar2 get_text(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1,
			 Varchar2 p2, Varchar2 p3, Varchar2 p4) {
		return get_text(p_topic, p_code, p1, p2, p3, p4, null, null, null, null, null);
	}	
	
	public Varchar2 get_text(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1,
			 Varchar2 p2, Varchar2 p3) {
		return get_text(p_topic, p_code, p1, p2, p3, null, null, null, null, null, null);
	}
	

	public Varchar2 get_text(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1,
							 Varchar2 p2) {
		return get_text(p_topic, p_code, p1, p2, null, null, null, null, null, null, null);
	}

	public Varchar2 get_text(Varchar2 p_topic, Varchar2 p_code, Varchar2 p1) {
		return get_text(p_topic, p_code, p1, null, null, null, null, null, null, null, null);
	}

	/**
	 * get_text(t, c) passes nine nulls, whereas gettext(t, c) below passes nine Null.toVarchar2()
	 * values, so the two do not hand the same arguments to their full forms.
	 */
	public Varchar2 get_text(Varchar2 p_topic, Varchar2 p_code) {
		return get_text(p_topic, p_code, null, null, null, null, null, null, null, null, null);
	}
	
	
	/**
	 * Full gettext form; it parallels get_text, but its short overloads never pass Java null.
	 */
	public Varchar2	gettext(final Varchar2 p_topic, final Varchar2 p_code, final Varchar2 p1,
							final Varchar2 p2, final Varchar2 p3, final Varchar2 p4,
							final Varchar2 p5, final Varchar2 p6, final Varchar2 p7, 
							final Varchar2 p8, final Varchar2 p9) {
		
		throw new NotImplemented(this.getClass().getName());
	}

	/**
	 * Every omitted value becomes the result of Null.toVarchar2(), so the full form receives
	 * Varchar2 results rather than null references.
	 */
	public Varchar2 gettext(final Varchar2 p_topic, final Varchar2 p_code) {
		return gettext(p_topic, p_code, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
	}
	
	public Varchar2 gettext(final Varchar2 p_topic, final Varchar2 p_code, final Varchar2 p1) {
		// Same pattern from here to the eight-value form: the given values stay in place and
		// Null.toVarchar2() fills each later slot.
		return gettext(p_topic, p_code, p1, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
	}
	
	public Varchar2 gettext(final Varchar2 p_topic, final Varchar2 p_code, final Varchar2 p1,
			final Varchar2 p2) {
		return gettext(p_topic, p_code, p1, p2, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
	}
	
	public Varchar2 gettext(final Varchar2 p_topic, final Varchar2 p_code, final Varchar2 p1,
			final Varchar2 p2, final Varchar2 p3) {
		return gettext(p_topic, p_code, p1, p2, p3, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
	}
	
	public Varchar2 gettext(final Varchar2 p_topic, final Varchar2 p_code, final Varchar2 p1,
			final Varchar2 p2, final Varchar2 p3, final Varchar2 p4) {
		return gettext(p_topic, p_code, p1, p2, p3, p4, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
	}
	
	public Varchar2 gettext(final Varchar2 p_topic, final Varchar2 p_code, final Varchar2 p1,
			final Varchar2 p2, final Varchar2 p3, final Varchar2 p4,
			final Varchar2 p5) {
		return gettext(p_topic, p_code, p1, p2, p3, p4, p5, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
	}
	
	public Varchar2 gettext(final Varchar2 p_topic, final Varchar2 p_code, final Varchar2 p1,
			final Varchar2 p2, final Varchar2 p3, final Varchar2 p4,
			final Varchar2 p5, final Varchar2 p6) {
		return gettext(p_topic, p_code, p1, p2, p3, p4, p5, p6, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2());
	}
	
	public Varchar2 gettext(final Varchar2 p_topic, final Varchar2 p_code, final Varchar2 p1,
			final Varchar2 p2, final Varchar2 p3, final Varchar2 p4,
			final Varchar2 p5, final Varchar2 p6, final Varchar2 p7) {
		return gettext(p_topic, p_code, p1, p2, p3, p4, p5, p6, p7, Null.toVarchar2(), Null.toVarchar2());
	}
	
	public Varchar2 gettext(final Varchar2 p_topic, final Varchar2 p_code, final Varchar2 p1,
			final Varchar2 p2, final Varchar2 p3, final Varchar2 p4,
			final Varchar2 p5, final Varchar2 p6, final Varchar2 p7, 
			final Varchar2 p8) {
		// The eight-value form fills only p9.
		return gettext(p_topic, p_code, p1, p2, p3, p4, p5, p6, p7, p8, Null.toVarchar2());
	}
	
}
