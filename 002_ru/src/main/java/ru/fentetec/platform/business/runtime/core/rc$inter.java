/*
 * Static facade that routes document attribute, dictionary, file chunk, attachment, signature,
 * client lifecycle, group membership and event calls to one Service implementation found with
 * ServiceUtils.lookup. The lookup happens once, when the first delegating call touches
 * ServiceHolder, and every static method then goes through ServiceHolder.INSTANCE. Optional
 * trailing arguments are handled in two steps: short overloads pass Java null to the full
 * overload, which substitutes a default before the single service call. The defaults are
 * Null.toVarchar2(), Null.toNumber(), Null.toDate(), Varchar2 "0" or "1", or Boolean false.
 * Unchecked arguments, required ones included, go to the service exactly as given.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Extends the platform Package type; it holds no instance state, and its initialize override is
 * empty.
 */
public class rc$inter extends ru.fentetec.platform.core.runtime.type.Package {
	
	/**
	 * Serialization id for this Package subtype; altering it breaks compatibility with instances
	 * serialized earlier.
	 */
	private static final long serialVersionUID = -348395665625906660L;

	/**
	 * Contract the looked-up implementation must satisfy. The static wrappers always call it with
	 * the full parameter list, so implementations do not need to handle the shortened overloads.
	 */
	public interface Service {
		public ru.fentetec.platform.core.runtime.type.Number dictdelrow(Varchar2 p_dictid, Varchar2 p_extid);
		public Varchar2 getdictval(ru.fentetec.platform.core.runtime.type.Number p_row_id, Varchar2 p_name);
		public Varchar2 getdoctype(Varchar2 pdocid);
		public Date getsenddate(Varchar2 pdocid);
		/**
		 * The attribute readers always receive a field name and an array index. Through the
		 * wrappers these are never Java null, because the wrappers substitute Null values first.
		 */
		public Varchar2 getattrstr(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex);
		public ru.fentetec.platform.core.runtime.type.Number getattrnum(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex);
		public ru.fentetec.platform.core.runtime.type.Boolean getattrbool(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex);
		public Date getattrdate(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex);
		public Varchar2 newdoc(Varchar2 p_dt, Varchar2 p_ref, Varchar2 p_cid);
		public void setattrstate(Varchar2 p_docid, Varchar2 p_val);
		/**
		 * Four writes share the name setattrstr and differ only in the value type. Overload choice
		 * depends on the compile-time type of pvalue, so a bare null literal value is ambiguous
		 * and does not compile.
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
		 * getattrstate takes only the document id and is forwarded without any default.
		 */
		public Varchar2 getattrstate(Varchar2 p_docid);
		/**
		 * activclient accepts a Date that its wrapper defaults to Null.toDate() when omitted.
		 */
		public void activclient(Varchar2 p_obj, Date p_time);
		/**
		 * The Boolean new_client flag is defaulted by its wrapper to false when omitted.
		 */
		public void deactivclient(Varchar2 p_obj, ru.fentetec.platform.core.runtime.type.Boolean new_client);
		public void arcclient(Varchar2 oid);
		public void addclientingroup(Varchar2 p_group, Varchar2 obj_id, Varchar2 send_flg);
		public void dropclientfromgroup(Varchar2 p_group, Varchar2 obj_id);
	}

	/**
	 * Initialization-on-demand holder: INSTANCE is looked up once, when ServiceHolder is first
	 * accessed. The JVM serializes that class initialization across threads.
	 */
	private static class ServiceHolder {
		/**
		 * An exception from lookup leaves ServiceHolder uninitialized, so every later delegating
		 * call fails with NoClassDefFoundError. A null result instead causes a
		 * NullPointerException on each call.
		 */
		final static Service INSTANCE = ServiceUtils.lookup(Service.class);
	}

	/**
	 * Direct delegation: the arguments go to the service as given, null included, and its result
	 * is returned unchanged; wrappers without a null check all behave this way.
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
    /**
     * overloaded function
     */
	public static Varchar2 getattrstr(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex) {
		// A null field name is replaced by the Varchar2 from Null.toVarchar2(), and a null index
		// below by the Number from Null.toNumber(). pdocid and pname are left as they are.
		if(pfieldname == null) pfieldname = Null.toVarchar2();
		if(parrindex == null) parrindex = Null.toNumber();
		return ServiceHolder.INSTANCE.getattrstr(pdocid, pname, pfieldname, parrindex);
	}
    /**
     * overloaded function
     */
	public static Varchar2 getattrstr(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname) {
		// Leaves the index null for the four-argument overload to replace.
		return getattrstr(pdocid, pname, pfieldname, null);
	}
    /**
     * overloaded function
     */
	public static Varchar2 getattrstr(Varchar2 pdocid, Varchar2 pname) {
		// For example, getattrstr(doc, name) is delivered as getattrstr(doc, name,
		// Null.toVarchar2(), Null.toNumber()).
		return getattrstr(pdocid, pname, null, null);
	}
    /**
     * overloaded function
     */
	public static ru.fentetec.platform.core.runtime.type.Number getattrnum(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex) {
		// Numeric reads use the same two substitutions as getattrstr before delegating.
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
		// Both optional arguments are left to the four-argument defaults.
		return getattrnum(pdocid, pname, null, null);
	}
    /**
     * overloaded function
     */
	public static ru.fentetec.platform.core.runtime.type.Boolean getattrbool(Varchar2 pdocid, Varchar2 pname, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex) {
		// Boolean reads use the same two substitutions before delegating.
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
		// Date reads use the same two substitutions before delegating.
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
		// Only p_dt is mandatory. For example, newdoc(dt, ref) is delivered as newdoc(dt, ref,
		// Null.toVarchar2()), and the service's Varchar2 result is returned.
		if(p_ref == null) p_ref = Null.toVarchar2();
		if(p_cid == null) p_cid = Null.toVarchar2();
		return ServiceHolder.INSTANCE.newdoc(p_dt, p_ref, p_cid);
	}
    /**
     * overloaded function
     */
	public static Varchar2 newdoc(Varchar2 p_dt, Varchar2 p_ref) {
		return newdoc(p_dt, p_ref, null);
	}
    /**
     * overloaded function
     */
	public static Varchar2 newdoc(Varchar2 p_dt) {
		return newdoc(p_dt, null, null);
	}

	public static void setattrstate(Varchar2 p_docid, Varchar2 p_val) {
		// Neither argument is defaulted; a null p_val is delivered as null.
		ServiceHolder.INSTANCE.setattrstate(p_docid, p_val);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, Varchar2 pvalue, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex) {
		// pvalue itself is never defaulted, so a null value is passed through; only the field name
		// and index are replaced.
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
		// For example, setattrstr(doc, name, value) is delivered as setattrstr(doc, name, value,
		// Null.toVarchar2(), Null.toNumber()).
		setattrstr(pdocid, pname, pvalue, null, null);
	}
    /**
     * overloaded function
     */
	public static void setattrstr(Varchar2 pdocid, Varchar2 pname, ru.fentetec.platform.core.runtime.type.Number pvalue, Varchar2 pfieldname, ru.fentetec.platform.core.runtime.type.Number parrindex) {
		// The Number-valued write applies the same field-name and index defaults.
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
		// The Boolean-valued write applies the same field-name and index defaults.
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
		// The Date-valued write applies the same field-name and index defaults.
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
		// A missing signature argument becomes a newly created Varchar2 "0", not
		// Null.toVarchar2(), so the service always receives a concrete string.
		if(p_sign == null) p_sign = new Varchar2("0");
		ServiceHolder.INSTANCE.senddoc(pdocid, p_to, p_sign);
	}
    /**
     * overloaded function
     */
	public static void senddoc(Varchar2 pdocid, Varchar2 p_to) {
		// For example, senddoc(doc, to) is delivered as senddoc(doc, to, "0").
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
		// A separate two-argument service method, not a shortened form of the three-argument
		// getdictid, so no defaults are involved.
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
		// Only the recipient has a default; cdict and nrowid pass through even when null.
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
		// A null dictionary id becomes Null.toVarchar2().
		if(pdictid == null) pdictid = Null.toVarchar2();
		ServiceHolder.INSTANCE.repldicts(pdictid);
	}
    /**
     * overloaded function
     */
	public static void repldicts() {
		// The no-argument form is delivered as repldicts(Null.toVarchar2()).
		repldicts(null);
	}

	public static ru.fentetec.platform.core.runtime.type.Number newfile(Varchar2 p_file_name) {
		return ServiceHolder.INSTANCE.newfile(p_file_name);
	}

	public static Varchar2 getfilename(ru.fentetec.platform.core.runtime.type.Number p_file_id) {
		return ServiceHolder.INSTANCE.getfilename(p_file_id);
	}

	public static void addfilechunk(ru.fentetec.platform.core.runtime.type.Number p_file_id, Raw p_chunk_data) {
		// The Raw chunk is handed over as received; no length check or copy happens here.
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
		// edis defaults to a new Varchar2 "0" and p_regingns to "1". For example, newclient(oid,
		// d, p, gn) is delivered with "0" and "1" appended. The other four arguments are not
		// checked.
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
		// Both trailing flags are omitted, so the six-argument overload supplies both defaults.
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
		// Only p_code gets a default; p_fired and p_text are delivered as given, even when null.
		if(p_code == null) p_code = Null.toVarchar2();
		ServiceHolder.INSTANCE.sendevent(p_to, p_cid, p_evt, p_fired, p_text, p_code);
	}
    /**
     * overloaded function
     */
	public static void sendevent(Varchar2 p_to, Varchar2 p_cid, Varchar2 p_evt, Date p_fired, Varchar2 p_text) {
		sendevent(p_to, p_cid, p_evt, p_fired, p_text, null);
	}

	public static Varchar2 getattrstate(Varchar2 p_docid) {
		return ServiceHolder.INSTANCE.getattrstate(p_docid);
	}
    /**
     * overloaded function
     */
	public static void activclient(Varchar2 p_obj, Date p_time) {
		// A null time becomes the Date from Null.toDate(), so activclient(obj) is delivered as
		// activclient(obj, Null.toDate()).
		if(p_time == null) p_time = Null.toDate();
		ServiceHolder.INSTANCE.activclient(p_obj, p_time);
	}
    /**
     * overloaded function
     */
	public static void activclient(Varchar2 p_obj) {
		activclient(p_obj, null);
	}
    /**
     * overloaded function
     */
	public static void deactivclient(Varchar2 p_obj, ru.fentetec.platform.core.runtime.type.Boolean new_client) {
		// A missing new_client flag becomes a new Boolean(false), so deactivclient(obj) is
		// delivered as deactivclient(obj, false).
		if(new_client == null) new_client = new ru.fentetec.platform.core.runtime.type.Boolean(false);
		ServiceHolder.INSTANCE.deactivclient(p_obj, new_client);
	}
    /**
     * overloaded function
     */
	public static void deactivclient(Varchar2 p_obj) {
		deactivclient(p_obj, null);
	}

	/**
	 * Forwarded with no checks; a null oid reaches the service as null.
	 */
	public static void arcclient(Varchar2 oid) {
		ServiceHolder.INSTANCE.arcclient(oid);
	}

	/**
	 * send_flg has no default and no shorter overload, so callers must always supply all three
	 * arguments.
	 */
	public static void addclientingroup(Varchar2 p_group, Varchar2 obj_id, Varchar2 send_flg) {
		ServiceHolder.INSTANCE.addclientingroup(p_group, obj_id, send_flg);
	}

	public static void dropclientfromgroup(Varchar2 p_group, Varchar2 obj_id) {
		// Forwarded unchanged; both the group and the object id are required by signature but not
		// checked here.
		ServiceHolder.INSTANCE.dropclientfromgroup(p_group, obj_id);
	}
    /**
     * Implement this method for package initialization
     */
	@Override
	public void initialize() {
		// Implement this method for package initialization
	}
}
