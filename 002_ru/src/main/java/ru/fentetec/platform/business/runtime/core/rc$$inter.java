/*
 * Static facade that forwards document attribute, dictionary, file chunk, attachment, signature,
 * client and event calls to one Service implementation obtained through ServiceUtils.lookup. Every
 * public static method ends in a call on ServiceHolder.INSTANCE. The service is resolved only when
 * the first such call initializes ServiceHolder, so loading this class alone does no lookup.
 * Shorter overloads fill omitted trailing arguments by calling the longest form with Java null.
 * The longest form then swaps selected nulls for defaults (Null.toVarchar2(), Null.toNumber() or a
 * fixed Varchar2) before delegating. Parameters without such a check reach the service unchanged,
 * null included.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Extends the platform Package type but adds no instance fields, and its only instance method,
 * initialize, is empty, so callers use the static methods directly.
 */
public class rc$$inter extends ru.fentetec.platform.core.runtime.type.Package {
	
	/**
	 * Fixed serialization id for this Package subtype; changing it makes previously serialized
	 * instances incompatible.
	 */
	private static final long serialVersionUID = -221591537527621918L;

	/**
	 * Contract the looked-up implementation must fulfil. Every static method below calls one of
	 * these with its full argument list, so an implementation never sees the shortened overload
	 * forms.
	 */
	public interface Service {
		
		public ru.fentetec.platform.core.runtime.type.Number dictdelrow(Varchar2 p_dictid, Varchar2 p_extid);
		public Varchar2 getdictval(ru.fentetec.platform.core.runtime.type.Number p_row_id, Varchar2 p_name);
		public Varchar2 getdoctype(Varchar2 pdocid);
		public Date getsenddate(Varchar2 pdocid);
		public Varchar2 getattrstate(Varchar2 p_docid);
		/**
		 * When reached through the static wrappers, pfieldname and parrindex are never Java null
		 * here, because the four-argument wrapper has already replaced them.
		 */
		public Varchar2 getattrstr(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex);
		public ru.fentetec.platform.core.runtime.type.Number getattrnum(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex);
		public ru.fentetec.platform.core.runtime.type.Boolean getattrbool(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex);
		public Date getattrdate(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex);
		public Varchar2 newdoc(Varchar2 p_dt, Varchar2 p_ref, Varchar2 p_cid);
		public void setattrstate(Varchar2 p_docid, Varchar2 p_val);
		/**
		 * These setattrstr overloads differ only in the type of pvalue (Varchar2, Number, Boolean,
		 * Date). Java chooses between them by the static type at the call site, so passing a bare
		 * null literal as the value does not compile because the call is ambiguous.
		 */
		public void setattrstr(Varchar2 pdocid, Varchar2 pname, Varchar2 pvalue, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex);
		public void setattrstr(Varchar2 pdocid, Varchar2 pname, ru.fentetec.platform.core.runtime.type.Number pvalue, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex);
		public void setattrstr(Varchar2 pdocid, Varchar2 pname, ru.fentetec.platform.core.runtime.type.Boolean pvalue, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex);
		public void setattrstr(Varchar2 pdocid, Varchar2 pname, Date pvalue, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex);
		public void senddoc(Varchar2 pdocid, Varchar2 p_to, Varchar2 p_sign);
		public ru.fentetec.platform.core.runtime.type.Number getarrcount(Varchar2 pdocid, Varchar2 pname);
		public Varchar2 getdict(Varchar2 p_oid, Varchar2 p_name);
		public Varchar2 getdictid(Varchar2 p_dict, Varchar2 p_name, Varchar2 p_val);
		public Varchar2 getdictid(Varchar2 p_dict, Varchar2 p_extid);
		public Varchar2 getdictextid(Varchar2 p_oid);
		public ru.fentetec.platform.core.runtime.type.Number dictrowsubscript(Varchar2 p_oid, Varchar2 p_row_id);
		public void dictrow2client(Varchar2 p_rcl_id, ru.fentetec.platform.core.runtime.type.Number p_row_id, ru.fentetec.platform.core.runtime.type.Boolean inc);
		public ru.fentetec.platform.core.runtime.type.Number dictinsrow(Varchar2 p_dictid, Varchar2 p_extid);
		public void dictsetval(Varchar2 p_d, Varchar2 p_e, Varchar2 p_c, Varchar2 p_v);
		public void dictsendrow(Varchar2 cdict, ru.fentetec.platform.core.runtime.type.Number nrowid, Varchar2 p_to);
		public void repldicts(Varchar2 pdictid);
		public ru.fentetec.platform.core.runtime.type.Number newfile(Varchar2 p_file_name);
		public Varchar2 getfilename(ru.fentetec.platform.core.runtime.type.Number p_file_id);
		public void addfilechunk(ru.fentetec.platform.core.runtime.type.Number p_file_id, Raw p_chunk_data);
		public Raw getfilechunk(ru.fentetec.platform.core.runtime.type.Number p_file_id, ru.fentetec.platform.core.runtime.type.Number p_chunk_num);		
		public ru.fentetec.platform.core.runtime.type.Number getfilechunksnum(ru.fentetec.platform.core.runtime.type.Number p_file_id);
		public void attach(Varchar2 pdocid, ru.fentetec.platform.core.runtime.type.Number pfileid);
		public ru.fentetec.platform.core.runtime.type.Number getattachnum(Varchar2 pdocid);
		public ru.fentetec.platform.core.runtime.type.Number getattachfileid(Varchar2 pdocid, ru.fentetec.platform.core.runtime.type.Number n);
		public ru.fentetec.platform.core.runtime.type.Number getsignnum(Varchar2 pdocid);
		public ru.fentetec.platform.core.runtime.type.Number getsignstat(Varchar2 pdocid, ru.fentetec.platform.core.runtime.type.Number n);
		public Varchar2 getsignwho(Varchar2 pdocid, ru.fentetec.platform.core.runtime.type.Number n);
		public void newclient(Varchar2 oid, Varchar2 dname, Varchar2 printname, Varchar2 gn, Varchar2 edis, Varchar2 p_regingns);
		public void dropclient(Varchar2 oid);
		public void setremoteprintname(Varchar2 p_oid, Varchar2 p_printname);
		public Varchar2 gnsname2name(Varchar2 p_from_name, Varchar2 p_from_space, Varchar2 p_to_space);
		public void sendevent(Varchar2 p_to, Varchar2 p_cid, Varchar2 p_evt, Date p_fired, Varchar2 p_text, Varchar2 p_code);
		/**
		 * Reached statically through init(); it is separate from the instance initialize()
		 * override at the end of the class, which does nothing.
		 */
		public void init();
		/**
		 * The setattrstrnew variants take no field name or array index, and their static wrappers
		 * apply no defaults, so every argument passes through as given.
		 */
		public void setattrstrnew(Varchar2 pdocid, Varchar2 pname, Varchar2 pvalue);
		public void setattrstrnew(Varchar2 pdocid, Varchar2 pname, ru.fentetec.platform.core.runtime.type.Number pvalue);
		public void setattrstrnew(Varchar2 pdocid, Varchar2 pname, ru.fentetec.platform.core.runtime.type.Boolean pvalue);
		public void setattrstrnew(Varchar2 pdocid, Varchar2 pname, Date pvalue);
		public void senddocnew(Varchar2 pdocid, Varchar2 p_to, Varchar2 p_sign);
	}

	/**
	 * Initialization-on-demand holder: the JVM initializes this nested class, and so runs
	 * ServiceUtils.lookup, on the first access to INSTANCE. That initialization runs once and is
	 * serialized across threads.
	 */
	private static class ServiceHolder {
		/**
		 * If lookup throws, ServiceHolder fails to initialize. The first call then fails with
		 * ExceptionInInitializerError and later calls fail with NoClassDefFoundError, without a
		 * retry. If lookup returns null, each delegating call throws NullPointerException.
		 */
		final static Service INSTANCE = ServiceUtils.lookup(Service.class);
	}

	/**
	 * Plain pass-through: both arguments, null included, go to the service unchanged, and its
	 * result is returned as is; the same holds for every wrapper that has no null check.
	 */
	public static ru.fentetec.platform.core.runtime.type.Number dictdelrow(Varchar2 p_dictid, Varchar2 p_extid) {
		return ServiceHolder.INSTANCE.dictdelrow(p_dictid, p_extid);
	}

	public static Varchar2 getdictval(ru.fentetec.platform.core.runtime.type.Number p_row_id, Varchar2 p_name) {
		return ServiceHolder.INSTANCE.getdictval(p_row_id, p_name);
	}

	public static Varchar2 getdoctype(Varchar2 pdocid) {
		return ServiceHolder.INSTANCE.getdoctype(pdocid);
	}

	public static Date getsenddate(Varchar2 pdocid) {
		return ServiceHolder.INSTANCE.getsenddate(pdocid);
	}

	public static Varchar2 getattrstate(Varchar2 p_docid) {
		return ServiceHolder.INSTANCE.getattrstate(p_docid);
	}

	public static Varchar2 getattrstr(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex) {
		// A Java null field name becomes the Varchar2 from Null.toVarchar2(), so the service
		// always gets an object. pdocid and pname are not checked and may reach the service as
		// null.
		if(pfieldname == null) pfieldname = Null.toVarchar2();
		// A null array index is handled the same way, becoming the Number from Null.toNumber().
		if(parrindex == null) parrindex = Null.toNumber();
		return ServiceHolder.INSTANCE.getattrstr(pdocid, pname, pfieldname, parrindex);
	}

	public static Varchar2 getattrstr(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname) {
		// Three-argument form: passes parrindex as null, which the four-argument form then
		// replaces with Null.toNumber().
		return getattrstr(pdocid, pname, pfieldname, null);
	}

	public static Varchar2 getattrstr(Varchar2 pdocid, Varchar2 pname) {
		// Two-argument form, for example getattrstr(doc, name), reaches the service as
		// getattrstr(doc, name, Null.toVarchar2(), Null.toNumber()).
		return getattrstr(pdocid, pname, null, null);
	}
    /**
     * overloaded function
     */
	public static ru.fentetec.platform.core.runtime.type.Number getattrnum(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex) {
		// Same defaulting as getattrstr: a missing field name or index is replaced before the
		// numeric read is delegated.
		if(pfieldname == null) pfieldname = Null.toVarchar2();
		if(parrindex == null) parrindex = Null.toNumber();
		return ServiceHolder.INSTANCE.getattrnum(pdocid, pname, pfieldname, parrindex);
	}
    /**
     * overloaded function
     */
	public static ru.fentetec.platform.core.runtime.type.Number getattrnum(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname) {
		return getattrnum(pdocid, pname, pfieldname, null);
	}
    /**
     * overloaded function
     */
	public static ru.fentetec.platform.core.runtime.type.Number getattrnum(Varchar2 pdocid, Varchar2 pname) {
		// Like the other two-argument readers, it leaves both the field name and the index to the
		// four-argument defaults.
		return getattrnum(pdocid, pname, null, null);
	}
    /**
     * overloaded function
     */
	public static ru.fentetec.platform.core.runtime.type.Boolean getattrbool(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex) {
		// The Boolean reader applies the same two defaults before delegating.
		if(pfieldname == null) pfieldname = Null.toVarchar2();
		if(parrindex == null) parrindex = Null.toNumber();
		return ServiceHolder.INSTANCE.getattrbool(pdocid, pname, pfieldname, parrindex);
	}
    /**
     * overloaded function
     */
	public static ru.fentetec.platform.core.runtime.type.Boolean getattrbool(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname) {
		return getattrbool(pdocid, pname, pfieldname, null);
	}
    /**
     * overloaded function
     */
	public static ru.fentetec.platform.core.runtime.type.Boolean getattrbool(Varchar2 pdocid, Varchar2 pname) {
		return getattrbool(pdocid, pname, null, null);
	}
    /**
     * overloaded function
     */
	public static Date getattrdate(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex) {
		// The Date reader applies the same two defaults before delegating.
		if(pfieldname == null) pfieldname = Null.toVarchar2();
		if(parrindex == null) parrindex = Null.toNumber();
		return ServiceHolder.INSTANCE.getattrdate(pdocid, pname, pfieldname, parrindex);
	}
    /**
     * overloaded function
     */
	public static Date getattrdate(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname) {
		return getattrdate(pdocid, pname, pfieldname, null);
	}
    /**
     * overloaded function
     */
	public static Date getattrdate(Varchar2 pdocid, Varchar2 pname) {
		return getattrdate(pdocid, pname, null, null);
	}

	public static Varchar2 newdoc(Varchar2 p_dt, Varchar2 p_ref, Varchar2 p_cid) {
		// Only p_dt is required. For example, newdoc(dt) reaches the service as newdoc(dt,
		// Null.toVarchar2(), Null.toVarchar2()), and the result is the Varchar2 the service
		// returns.
		if(p_ref == null) p_ref = Null.toVarchar2();
		if(p_cid == null) p_cid = Null.toVarchar2();
		return ServiceHolder.INSTANCE.newdoc(p_dt, p_ref, p_cid);
	}

	public static Varchar2 newdoc(Varchar2 p_dt, Varchar2 p_ref) {
		return newdoc(p_dt, p_ref, null);
	}

	public static Varchar2 newdoc(Varchar2 p_dt) {
		return newdoc(p_dt, null, null);
	}

	/**
	 * No defaults: a null p_val reaches the service as null.
	 */
	public static void setattrstate(Varchar2 p_docid, Varchar2 p_val) {
		ServiceHolder.INSTANCE.setattrstate(p_docid, p_val);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, Varchar2 pvalue, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex) {
		// The value itself is not defaulted; only pfieldname and parrindex receive Null
		// replacements, so a null pvalue passes through.
		if(pfieldname == null) pfieldname = Null.toVarchar2();
		if(parrindex == null) parrindex = Null.toNumber();
		ServiceHolder.INSTANCE.setattrstr(pdocid, pname, pvalue, pfieldname, parrindex);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, Varchar2 pvalue, Varchar2 pfieldname) {
		setattrstr(pdocid, pname, pvalue, pfieldname, null);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, Varchar2 pvalue) {
		// For example, setattrstr(doc, name, value) becomes setattrstr(doc, name, value,
		// Null.toVarchar2(), Null.toNumber()) at the service.
		setattrstr(pdocid, pname, pvalue, null, null);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, ru.fentetec.platform.core.runtime.type.Number pvalue, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex) {
		// The Number-valued write defaults the same two optional arguments.
		if(pfieldname == null) pfieldname = Null.toVarchar2();
		if(parrindex == null) parrindex = Null.toNumber();
		ServiceHolder.INSTANCE.setattrstr(pdocid, pname, pvalue, pfieldname, parrindex);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, ru.fentetec.platform.core.runtime.type.Number pvalue, Varchar2 pfieldname) {
		setattrstr(pdocid, pname, pvalue, pfieldname, null);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, ru.fentetec.platform.core.runtime.type.Number pvalue) {
		setattrstr(pdocid, pname, pvalue, null, null);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, ru.fentetec.platform.core.runtime.type.Boolean pvalue, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex) {
		// The Boolean-valued write defaults the same two optional arguments.
		if(pfieldname == null) pfieldname = Null.toVarchar2();
		if(parrindex == null) parrindex = Null.toNumber();
		ServiceHolder.INSTANCE.setattrstr(pdocid, pname, pvalue, pfieldname, parrindex);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, ru.fentetec.platform.core.runtime.type.Boolean pvalue, Varchar2 pfieldname) {
		setattrstr(pdocid, pname, pvalue, pfieldname, null);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, ru.fentetec.platform.core.runtime.type.Boolean pvalue) {
		setattrstr(pdocid, pname, pvalue, null, null);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, Date pvalue, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex) {
		// The Date-valued write defaults the same two optional arguments.
		if(pfieldname == null) pfieldname = Null.toVarchar2();
		if(parrindex == null) parrindex = Null.toNumber();
		ServiceHolder.INSTANCE.setattrstr(pdocid, pname, pvalue, pfieldname, parrindex);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, Date pvalue, Varchar2 pfieldname) {
		setattrstr(pdocid, pname, pvalue, pfieldname, null);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, Date pvalue) {
		setattrstr(pdocid, pname, pvalue, null, null);
	}

	public static void senddoc(Varchar2 pdocid, Varchar2 p_to, Varchar2 p_sign) {
		// A missing p_sign becomes a new Varchar2 holding "0" rather than Null.toVarchar2(), so
		// the service always gets a concrete string. A fresh instance is created on each such
		// call.
		if(p_sign == null) p_sign = new Varchar2("0");
		ServiceHolder.INSTANCE.senddoc(pdocid, p_to, p_sign);
	}

	public static void senddoc(Varchar2 pdocid, Varchar2 p_to) {
		// senddoc(doc, to) reaches the service as senddoc(doc, to, "0").
		senddoc(pdocid, p_to, null);
	}

	public static ru.fentetec.platform.core.runtime.type.Number getarrcount(Varchar2 pdocid, Varchar2 pname) {
		return ServiceHolder.INSTANCE.getarrcount(pdocid, pname);
	}

	public static Varchar2 getdict(Varchar2 p_oid, Varchar2 p_name) {
		return ServiceHolder.INSTANCE.getdict(p_oid, p_name);
	}

	public static Varchar2 getdictid(Varchar2 p_dict, Varchar2 p_name, Varchar2 p_val) {
		return ServiceHolder.INSTANCE.getdictid(p_dict, p_name, p_val);
	}
    /**
     * overloaded function
     */
	public static Varchar2 getdictid(Varchar2 p_dict, Varchar2 p_extid) {
		// The two getdictid overloads differ in arity only. Each maps to its own service method,
		// with no defaults and no call between them.
		return ServiceHolder.INSTANCE.getdictid(p_dict, p_extid);
	}

	public static Varchar2 getdictextid(Varchar2 p_oid) {
		return ServiceHolder.INSTANCE.getdictextid(p_oid);
	}

	public static ru.fentetec.platform.core.runtime.type.Number dictrowsubscript(Varchar2 p_oid, Varchar2 p_row_id) {
		return ServiceHolder.INSTANCE.dictrowsubscript(p_oid, p_row_id);
	}

	public static void dictrow2client(Varchar2 p_rcl_id, ru.fentetec.platform.core.runtime.type.Number p_row_id, ru.fentetec.platform.core.runtime.type.Boolean inc) {
		ServiceHolder.INSTANCE.dictrow2client(p_rcl_id, p_row_id, inc);
	}

	public static ru.fentetec.platform.core.runtime.type.Number dictinsrow(Varchar2 p_dictid, Varchar2 p_extid) {
		return ServiceHolder.INSTANCE.dictinsrow(p_dictid, p_extid);
	}

	public static void dictsetval(Varchar2 p_d, Varchar2 p_e, Varchar2 p_c, Varchar2 p_v) {
		ServiceHolder.INSTANCE.dictsetval(p_d, p_e, p_c, p_v);
	}
    /**
     * overloaded function
     */
	public static void dictsendrow(Varchar2 cdict, ru.fentetec.platform.core.runtime.type.Number nrowid, Varchar2 p_to) {
		// Only the recipient is optional; a null p_to becomes Null.toVarchar2(), while cdict and
		// nrowid pass through unchecked.
		if(p_to == null) p_to = Null.toVarchar2();
		ServiceHolder.INSTANCE.dictsendrow(cdict, nrowid, p_to);
	}
    /**
     * overloaded function
     */
	public static void dictsendrow(Varchar2 cdict, ru.fentetec.platform.core.runtime.type.Number nrowid) {
		dictsendrow(cdict, nrowid, null);
	}

	public static void repldicts(Varchar2 pdictid) {
		// A null dictionary id becomes Null.toVarchar2() before the call.
		if(pdictid == null) pdictid = Null.toVarchar2();
		ServiceHolder.INSTANCE.repldicts(pdictid);
	}
    /**
     * overloaded function
     */
	public static void repldicts() {
		// The no-argument form reaches the service as repldicts(Null.toVarchar2()).
		repldicts(null);
	}

	public static ru.fentetec.platform.core.runtime.type.Number newfile(Varchar2 p_file_name) {
		return ServiceHolder.INSTANCE.newfile(p_file_name);
	}

	public static Varchar2 getfilename(ru.fentetec.platform.core.runtime.type.Number p_file_id) {
		return ServiceHolder.INSTANCE.getfilename(p_file_id);
	}

	/**
	 * Chunk data is passed as the given Raw object, with no copy or size check made here.
	 */
	public static void addfilechunk(ru.fentetec.platform.core.runtime.type.Number p_file_id, Raw p_chunk_data) {
		ServiceHolder.INSTANCE.addfilechunk(p_file_id, p_chunk_data);
	}

	public static Raw getfilechunk(ru.fentetec.platform.core.runtime.type.Number p_file_id, ru.fentetec.platform.core.runtime.type.Number p_chunk_num) {
		return ServiceHolder.INSTANCE.getfilechunk(p_file_id, p_chunk_num);
	}

	public static ru.fentetec.platform.core.runtime.type.Number getfilechunksnum(ru.fentetec.platform.core.runtime.type.Number p_file_id) {
		return ServiceHolder.INSTANCE.getfilechunksnum(p_file_id);
	}

	public static void attach(Varchar2 pdocid, ru.fentetec.platform.core.runtime.type.Number pfileid) {
		ServiceHolder.INSTANCE.attach(pdocid, pfileid);
	}

	public static ru.fentetec.platform.core.runtime.type.Number getattachnum(Varchar2 pdocid) {
		return ServiceHolder.INSTANCE.getattachnum(pdocid);
	}

	public static ru.fentetec.platform.core.runtime.type.Number getattachfileid(Varchar2 pdocid, ru.fentetec.platform.core.runtime.type.Number n) {
		return ServiceHolder.INSTANCE.getattachfileid(pdocid, n);
	}

	public static ru.fentetec.platform.core.runtime.type.Number getsignnum(Varchar2 pdocid) {
		return ServiceHolder.INSTANCE.getsignnum(pdocid);
	}

	public static ru.fentetec.platform.core.runtime.type.Number getsignstat(Varchar2 pdocid, ru.fentetec.platform.core.runtime.type.Number n) {
		return ServiceHolder.INSTANCE.getsignstat(pdocid, n);
	}

	public static Varchar2 getsignwho(Varchar2 pdocid, ru.fentetec.platform.core.runtime.type.Number n) {
		return ServiceHolder.INSTANCE.getsignwho(pdocid, n);
	}
    /**
     * overloaded function
     */
	public static void newclient(Varchar2 oid, Varchar2 dname, Varchar2 printname, Varchar2 gn, Varchar2 edis, Varchar2 p_regingns) {
		// Only the last two parameters have defaults, a new Varchar2 "0" for edis and "1" for
		// p_regingns. For example, newclient(oid, d, p, gn) reaches the service as newclient(oid,
		// d, p, gn, "0", "1"). The first four parameters pass through even when null.
		if(edis == null) edis = new Varchar2("0");
		if(p_regingns == null) p_regingns = new Varchar2("1");
		ServiceHolder.INSTANCE.newclient(oid, dname, printname, gn, edis, p_regingns);
	}
    /**
     * overloaded function
     */
	public static void newclient(Varchar2 oid, Varchar2 dname, Varchar2 printname, Varchar2 gn, Varchar2 edis) {
		newclient(oid, dname, printname, gn, edis, null);
	}
    /**
     * overloaded function
     */
	public static void newclient(Varchar2 oid, Varchar2 dname, Varchar2 printname, Varchar2 gn) {
		// Omits both edis and p_regingns, so both fall to the six-argument defaults.
		newclient(oid, dname, printname, gn, null, null);
	}

	public static void dropclient(Varchar2 oid) {
		ServiceHolder.INSTANCE.dropclient(oid);
	}

	public static void setremoteprintname(Varchar2 p_oid, Varchar2 p_printname) {
		ServiceHolder.INSTANCE.setremoteprintname(p_oid, p_printname);
	}

	public static Varchar2 gnsname2name(Varchar2 p_from_name, Varchar2 p_from_space, Varchar2 p_to_space) {
		return ServiceHolder.INSTANCE.gnsname2name(p_from_name, p_from_space, p_to_space);
	}
    /**
     * overloaded function
     */
	public static void sendevent(Varchar2 p_to, Varchar2 p_cid, Varchar2 p_evt, Date p_fired, Varchar2 p_text, Varchar2 p_code) {
		// Only p_code is defaulted; a null p_fired or p_text still reaches the service as null.
		if(p_code == null) p_code = Null.toVarchar2();
		ServiceHolder.INSTANCE.sendevent(p_to, p_cid, p_evt, p_fired, p_text, p_code);
	}
    /**
     * overloaded function
     */
	public static void sendevent(Varchar2 p_to, Varchar2 p_cid, Varchar2 p_evt, Date p_fired, Varchar2 p_text) {
		sendevent(p_to, p_cid, p_evt, p_fired, p_text, null);
	}

	public static void init() {
		// Calling init triggers the service lookup if no earlier call has done so.
		ServiceHolder.INSTANCE.init();
	}

	public static void setattrstrnew(Varchar2 pdocid, Varchar2 pname, Varchar2 pvalue) {
		// Forwarded with exactly three arguments; no field name, index or null default is
		// involved.
		ServiceHolder.INSTANCE.setattrstrnew(pdocid, pname, pvalue);
	}

	public static void setattrstrnew(Varchar2 pdocid, Varchar2 pname, ru.fentetec.platform.core.runtime.type.Number pvalue) {
		ServiceHolder.INSTANCE.setattrstrnew(pdocid, pname, pvalue);
	}

	public static void setattrstrnew(Varchar2 pdocid, Varchar2 pname, ru.fentetec.platform.core.runtime.type.Boolean pvalue) {
		ServiceHolder.INSTANCE.setattrstrnew(pdocid, pname, pvalue);
	}

	public static void setattrstrnew(Varchar2 pdocid, Varchar2 pname, Date pvalue) {
		ServiceHolder.INSTANCE.setattrstrnew(pdocid, pname, pvalue);
	}
    /**
     * overloaded function
     */
	public static void senddocnew(Varchar2 pdocid, Varchar2 p_to, Varchar2 p_sign) {
		// Same default as senddoc: a null p_sign becomes Varchar2 "0" before delegation.
		if(p_sign == null) p_sign = new Varchar2("0");
		ServiceHolder.INSTANCE.senddocnew(pdocid, p_to, p_sign);
	}
    /**
     * overloaded function
     */
	public static void senddocnew(Varchar2 pdocid, Varchar2 p_to) {
		// senddocnew(doc, to) reaches the service as senddocnew(doc, to, "0").
		senddocnew(pdocid, p_to, null);
	}
    /**
     * Implement this method for package initialization
     */
	@Override
	public void initialize() {
		// Implement this method for package initialization
	}
}
