/*
 * Exposes an XML-generation package to the platform runtime by passing each call to a Service
 * implementation that is looked up once, when the class loads. Callers create a context with
 * newcontext or newcontextfromhierarchy and get back a Number handle. They pass that handle to the
 * setter and getxml methods, and finish with closecontext. The wrapper keeps no per-context state,
 * so everything tied to a handle lives behind the service. Without a service, every forwarding
 * method throws NotImplemented except the convert overloads, which fall back to the Java
 * DbmsXmlgen helper.
 */
package ru.fentetec.platform.business.runtime.oracle;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.DbmsXmlgen;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

@PackageImplementation
public class dbms_xmlgen extends Package {
	private static final long serialVersionUID = 8614513548244807081L;	
	
	/**
	 * Resolved once during static initialization and never reassigned. A null lookup result
	 * therefore leaves every service-backed method throwing NotImplemented for as long as this
	 * class is loaded, which is why each method checks for null before delegating.
	 */
	private static final Service INSTANCE_ORA = ServiceUtils.lookup(Service.class, null, false);

	/**
	 * Nothing to set up per instance, because the only dependency is held in a static field.
	 */
	@Override
	public void initialize() {		
	}
	
	/**
	 * Values for the dtdOrSchema argument of getxml; none (0) is what the shorter getxml overloads
	 * pass.
	 */
	public static final Number none = new Number(0);
	public static final Number dtl = new Number(1);
	public static final Number schema = new Number(2);
		
	/**
	 * Values for the convert flag; entity_encode (0) is what the one-argument overloads pass, and
	 * it matches the def = "0" declared on the annotated flag parameter.
	 */
	public static final Number entity_encode = new Number(0);
	public static final Number entity_decode = new Number(1);

	/**
	 * Values for the setnullhandling flag. Numbers repeat across these groups (drop_nulls,
	 * entity_encode and none are all 0), so the method that receives a constant, not the constant
	 * itself, decides what it means.
	 */
	public static final Number drop_nulls = new Number(0);
	public static final Number null_attr = new Number(1);
	public static final Number empty_tag = new Number(2);
		
	/**
	 * Returns whatever handle the service assigns; this Number becomes the ctx argument of every
	 * other context method and is only forwarded here, never inspected.
	 */
	public Number newcontext(Varchar2 queryString) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.newcontext(...)");
		return INSTANCE_ORA.newcontext(queryString);
	}
	
	public Number newcontextfromhierarchy(Varchar2 queryString) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.newcontextfromhierarchy(...)");
		return INSTANCE_ORA.newcontextfromhierarchy(queryString);
	}
	
	/**
	 * Like every setter here, ctx is passed on unchanged, with no check here that the handle came
	 * from newcontext or is still open.
	 */
	public void setrowtag(Number ctx, Varchar2 rowTagName) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.setrowtag(...)");
		INSTANCE_ORA.setrowtag(ctx, rowTagName);
	}
	
	public void setrowsettag(Number ctx, Varchar2 rowSetTagName) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.setrowsettag(...)");
		INSTANCE_ORA.setrowsettag(ctx, rowSetTagName);
	}
	
	/**
	 * The Clob overload takes a stylesheet body and the Varchar2 overload a uri; Java picks
	 * between them by the static argument type, so a literal null must be cast to choose one.
	 */
	public void setxslt(Number ctx, Clob stylesheet) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.setxslt(...)");
		INSTANCE_ORA.setxslt(ctx, stylesheet);
	}
	
	public void setxslt(Number ctx, Varchar2 uri) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.setxslt(...)");
		INSTANCE_ORA.setxslt(ctx, uri);
	}
	
	public void setxsltparam(Number ctx, Varchar2 name, Varchar2 value) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.setxsltparam(...)");
		INSTANCE_ORA.setxsltparam(ctx, name, value);
	}

	public void removexsltparam(Number ctx, Varchar2 name) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.removexsltparam(...)");
		INSTANCE_ORA.removexsltparam(ctx, name);
	}
	
	/**
	 * Defaults dtdOrSchema to none, so both overloads reach the service through a single null
	 * check.
	 */
	public void getxml(Number ctx, Clob tmpclob) {
		getxml(ctx, tmpclob, none);
	}
	
	/**
	 * Hands the caller's Clob to the service and returns nothing itself.
	 */
	public void getxml(Number ctx, Clob tmpclob, Number dtdOrSchema) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.getxml(...)");
		 INSTANCE_ORA.getxml(ctx, tmpclob, dtdOrSchema);
	}
	
	/**
	 * Chosen over the Varchar2 form when the argument is a Number handle; the defaulting works the
	 * same way, with none (0).
	 */
	public Clob getxml(Number ctx) {
		return getxml(ctx, none);
	}
	
	public Clob getxml(Number ctx, Number dtdOrSchema) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.getxml(...)");
		return INSTANCE_ORA.getxml(ctx, dtdOrSchema);
	}

	/**
	 * Takes query text and no context handle, so it needs no prior newcontext call.
	 */
	public Clob getxml(Varchar2 sqlQuery) {
		return getxml(sqlQuery, none);
	}
	
	public Clob getxml(Varchar2 sqlQuery, Number dtdOrSchema) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.getxml(...)");
		return INSTANCE_ORA.getxml(sqlQuery, dtdOrSchema);
	}
	
	public Number getnumrowsprocessed(Number ctx) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.getnumrowsprocessed(...)");
		return INSTANCE_ORA.getnumrowsprocessed(ctx);
	}
	
	/**
	 * maxRows and skipRows are forwarded as given; zero or negative values are not range-checked
	 * here.
	 */
	public void setmaxrows(Number ctx, Number maxRows) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.setmaxrows(...)");
		INSTANCE_ORA.setmaxrows(ctx, maxRows);
	}
	
	public void setskiprows(Number ctx, Number skipRows) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.setskiprows(...)");
		INSTANCE_ORA.setskiprows(ctx, skipRows);
	}
	
	public void setconvertspecialchars(Number ctx, Boolean replace) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.setconvertspecialchars(...)");
		INSTANCE_ORA.setconvertspecialchars(ctx, replace);
	}
	
	public void setcheckinvalidchars(Number ctx, Boolean chk) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.setcheckinvalidchars(...)");
		INSTANCE_ORA.setcheckinvalidchars(ctx, chk);
	}
	
	public void useitemtagsforcoll(Number ctx) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.useitemtagsforcoll(...)");
		INSTANCE_ORA.useitemtagsforcoll(ctx);
	}
	
	public void restartquery(Number ctx) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.restartquery(...)");
		INSTANCE_ORA.restartquery(ctx);
	}
	
	/**
	 * The wrapper never held the context, so after forwarding there is nothing left for it to
	 * release.
	 */
	public void closecontext(Number ctx) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.closecontext(...)");
		INSTANCE_ORA.closecontext(ctx);
	}
	
	public Varchar2 convert(Varchar2 xmlData) {
		return convert(xmlData, entity_encode);
	}

    @PackageImplFunction(name = "convert", resbase = "string")
    public Varchar2 convert(@PackageImplFunctionParam(name = "xmlData", base = "string") Varchar2 xmlData,
                            @PackageImplFunctionParam(name = "flag", base = "number", def = "0") Number flag) {
		// The Java DbmsXmlgen helper is used when the global setting enables it or when no service
		// exists, so convert keeps working without a backing service. The call reaches
		// INSTANCE_ORA only when the setting is off and a service is present. For example, with
		// the setting off, a service present and flag 1, convert(xmlData, 1) goes to the service.
		// The setting is read on every call, not cached here.
		if (GlobalSettings.get().getEnableJavaDbmsXmlgenConvert() || INSTANCE_ORA == null) return DbmsXmlgen.convert(xmlData, flag);
        return INSTANCE_ORA.convert(xmlData, flag);
	}

	public Clob convert(Clob xmlData) {
		return convert(xmlData, entity_encode);
	}

	@PackageImplFunction(name = "convert", resbase = "clob")
	public Clob convert(@PackageImplFunctionParam(name = "xmlData", base = "clob") Clob xmlData,
						@PackageImplFunctionParam(name = "flag", base = "number", def = "0") Number flag) {
		// Same routing as the Varchar2 form, applied to Clob data.
		if (GlobalSettings.get().getEnableJavaDbmsXmlgenConvert() || INSTANCE_ORA == null) return DbmsXmlgen.convert(xmlData, flag);
		return INSTANCE_ORA.convert(xmlData, flag);
	}
	
	/**
	 * flag is meant to be one of drop_nulls, null_attr or empty_tag, but any Number is forwarded
	 * without checking.
	 */
	public void setnullhandling(Number ctx, Number flag) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.setnullhandling(...)");
		INSTANCE_ORA.setnullhandling(ctx, flag);
	}
	
	/**
	 * Passes Boolean.TRUE for the omitted attrind argument.
	 */
	public void usenullattributeindicator(Number ctx) {
		usenullattributeindicator(ctx, Boolean.TRUE);
	}
	
	public void usenullattributeindicator(Number ctx, Boolean attrind) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.usenullattributeindicator(...)");
		INSTANCE_ORA.usenullattributeindicator(ctx, attrind);
	}
	
	/**
	 * Bind name and value travel as text pairs tied to the handle; clearbindvalues forwards the
	 * matching reset for the same handle.
	 */
	public void setbindvalue(Number ctx, Varchar2 bindName, Varchar2 bindValue) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.setbindvalue(...)");
		INSTANCE_ORA.setbindvalue(ctx, bindName, bindValue);
	}
	
	public void clearbindvalues(Number ctx) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.clearbindvalues(...)");
		INSTANCE_ORA.clearbindvalues(ctx);
	}
	
	public void setprettyprinting(Number ctx, Boolean pp) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.setprettyprinting(...)");
		INSTANCE_ORA.setprettyprinting(ctx, pp);
	}
	
	/**
	 * width is forwarded without any range check.
	 */
	public void setindentationwidth(Number ctx, Number width) {
		if(INSTANCE_ORA == null)
			throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_xmlgen.Service.setindentationwidth(...)");
		INSTANCE_ORA.setindentationwidth(ctx, width);
	}
	
	/**
	 * Contract that a backing implementation must fulfil. Each method mirrors a public method
	 * above with defaults already applied, so implementations never see the short overloads.
	 * getxml has three forms: one that takes a caller Clob and returns nothing, one that returns a
	 * Clob for a handle, and one that takes query text.
	 */
	public interface Service {
		Number newcontext(Varchar2 queryString);
		Number newcontextfromhierarchy(Varchar2 queryString);
		void setrowtag(Number ctx, Varchar2 rowTagName);
		void setrowsettag(Number ctx, Varchar2 rowSetTagName);
		void setxslt(Number ctx, Clob stylesheet);
		void setxslt(Number ctx, Varchar2 uri);
		void setxsltparam(Number ctx, Varchar2 name, Varchar2 value);
		void removexsltparam(Number ctx, Varchar2 name);
		void getxml(Number ctx, Clob tmpclob, Number dtdOrSchema);
		Clob  getxml(Number ctx, Number dtdOrSchema);
		Clob  getxml(Varchar2 sqlQuery, Number dtdOrSchema);
		Number getnumrowsprocessed(Number ctx);
		void setmaxrows(Number ctx, Number maxRows);
		void setskiprows(Number ctx, Number skipRows);
		void setconvertspecialchars(Number ctx, Boolean replace);
		void setcheckinvalidchars(Number ctx, Boolean chk);
		void useitemtagsforcoll(Number ctx);
		void restartquery(Number ctx);
		void closecontext(Number ctx);
		Varchar2 convert(Varchar2 xmlData, Number flag);
		Clob convert(Clob xmlData, Number flag);
		void setnullhandling(Number ctx, Number flag);
		void usenullattributeindicator(Number ctx, Boolean attrind);
		void setbindvalue(Number ctx, Varchar2 bindName, Varchar2 bindValue);
		void clearbindvalues(Number ctx);
		void setprettyprinting(Number ctx, Boolean pp);
		void setindentationwidth(Number ctx, Number width);
	}

}
