/*
 * Exposes session, user, report, electronic-document and large-object operations to runtime
 * callers as a package, mostly by forwarding to other packages, the access service or a pluggable
 * Service. Operations that depend on the database go through ServiceHolder.getService. On each
 * call it picks the first ServiceLoader-registered Service whose test accepts the current
 * operation's connection, so their behaviour follows the connection in use. The other methods call
 * IAccessService.INSTANCE with the session's authenticated user, the Packages accessors, rtl and
 * security, or the audit service. Many overloads only fill omitted arguments with Null values or
 * defaults and then call the full form.
 */
package ru.fentetec.platform.business.runtime.core;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.function.Predicate;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.method.MethodStack;
import ru.fentetec.platform.core.container.FunctionBlock;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.audit.IAuditService;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.LongData;
import ru.fentetec.platform.core.container.orm.ValueHistoryItem;
import ru.fentetec.platform.core.container.security.Certificate;
import ru.fentetec.platform.core.container.service.IAccessService;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.NClob;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

@PackageImplementation
public class nav extends Package {

	private static final long serialVersionUID = 7040248025708667739L;

	/**
	 * Shared by every caller. It is only iterated inside the synchronized getService, because a
	 * ServiceLoader instance is not safe for concurrent use.
	 */
	private static final ServiceLoader<Service> services = ServiceLoader.load(Service.class);

	/**
	 * Nested holder, so the audit-service lookup below runs only when the holder class is first
	 * used, not when nav itself is loaded.
	 */
	private static class ServiceHolder {
		/**
		 * Rescans the providers on every call instead of caching one, because the right
		 * implementation depends on the current connection. The first provider in ServiceLoader
		 * order whose test returns true wins.
		 */
		private static synchronized Service getService() {
			Connection connection = OperationContext.get().getCurrentConnection();
			for (Service service : services) {
				if (service.test(connection)) {
					return service;
				}
			}
			// Reached when no registered provider accepts the connection, including when none is
			// registered at all; every method that delegates to the Service then fails with this
			// error.
			throw new ServiceConfigurationError("No one " + Service.class.getCanonicalName() + " found");
		}

		private static final IAuditService AUDIT_SERVICE = ServiceUtils.lookup(IAuditService.class);
	}

	/**
	 * Node-type codes recognised by network_register_node; any other value leaves the audit code
	 * as an empty string.
	 */
	private static final Number NODE_TYPE_CLIENT = new Number.Constant(0L);
	private static final Number NODE_TYPE_AS = new Number.Constant(1L);
	private static final Number NODE_TYPE_TS = new Number.Constant(2L);

	/**
	 * Implementations are selected per connection through test, so test should return true only
	 * for connections the implementation can serve.
	 */
	public interface Service extends Predicate<Connection> {

		/**
		 * Type names kept as plain strings for implementations to share; nothing in nav reads
		 * them.
		 */
		public static final Varchar2 raw_type = new Varchar2("RAW");
		public static final Varchar2 blob_type = new Varchar2("BLOB");
		public static final Varchar2 long_raw_type = new Varchar2("LONG RAW");
		public static final Varchar2 bfile_type = new Varchar2("BFILE");
		public static final Varchar2 clob_type = new Varchar2("CLOB");
		public static final Varchar2 long_type = new Varchar2("LONG");
		public static final Varchar2 nclob_type = new Varchar2("NCLOB");

		List<Certificate> getEdocCertificates();

		Varchar2 check_error_message(Varchar2 error_text);

		void find_sul(Varchar2 p_list);

		void setmodule(Varchar2 p_module, Varchar2 p_action);

		Number open_ole(Varchar2 obj_id, Varchar2 class_id, Varchar2 qual, Varchar2 obj_type, Number will_write);

		void close_ole(Number handle);

		void set_ole_datab(Number ahandle, Raw abuffer, Number aoffset, Number aamount);

		void set_ole_datac(Number ahandle, Varchar2 abuffer, Number aoffset, Number aamount);

		Number get_ole_datab(Number ahandle, Raw abuffer, Number aoffset, Number aamount);

		Number get_ole_datac(Number ahandle, Varchar2 abuffer, Number aoffset, Number aamount);

		NClob get_nclocator(Number ahandle);

		void cancel_report(Varchar2 p_username, Number p_job, Number p_pos);

		void rerun_report(Varchar2 p_username, Number p_job, Number p_pos);

		Varchar2 get_method_id(Varchar2 p_class, Varchar2 p_short_name);

		void save_ole(LongData ld);

		Collection<ValueHistoryItem> select_history(String p_obj_id, String p_qual, String p_like_qual, String p_log_table, String p_class_id);

		/**
		 * Record of mutable slots: each field is a final reference to a value object, so callers
		 * fill the values in place and never reassign the fields.
		 */
		class lob_t {
			public final Varchar2 obj_id = new Varchar2();
			public final Varchar2 obj_class = new Varchar2();
			public final Varchar2 obj_type = new Varchar2();
			public final Number write_mode = new Number();
			public final Blob blocator = new Blob();
			public final Clob clocator = new Clob();
			public final Varchar2 flocator = new Varchar2();
			public final Varchar2 query_get = new Varchar2();
		}

	}

	/**
	 * getValue ignores the padded constructor value and asks SessionContext on every call, so the
	 * result follows whatever session context is current at that moment.
	 */
	public Varchar2 MAC = new Varchar2("            ") {
		private static final long serialVersionUID = 1L;
		@Override
		public String getValue() {
			return SessionContext.get().getMacAddress();
		}
	};

	/**
	 * Same per-call lookup as MAC, but for the session's IP address.
	 */
	public Varchar2 IP = new Varchar2("   .   .   .   ") {
		private static final long serialVersionUID = 1L;
		@Override
		public String getValue() {
			return SessionContext.get().getIpAddress();
		}
	};

	/**
	 * Nothing to prepare, because service state lives in the static holder or is fetched on each
	 * call.
	 */
	@Override
	public void initialize() {
		//do nothing
	}

	/**
	 * Returns "1" when the access service reports the user as privileged, otherwise "0"; a null
	 * argument is passed on as a null name.
	 */
	public static Varchar2 get_privuser(final Varchar2 username) {
		return new Varchar2(IAccessService.INSTANCE.checkUserPrivileged(username == null ? null : username.getValue()) ? "1" : "0");
	}

	/**
	 * Formats with no decimal places, the same as passing a null precision.
	 */
	public static Varchar2 number_char(final Number num) {
		return number_char(num, null);
	}

	/**
	 * With a null, null-valued or zero precision, the format is 21 nines, so to_char rounds to a
	 * whole number without group separators. Otherwise the format gets group separators, a 0
	 * before the decimal point and precision nines after it. For example, precision 2 gives
	 * "999,999,999,999,999,999,990.99", so 1234.5 formats as "1,234.50". ltrim strips the leading
	 * blanks that to_char leaves for the sign and unused digits.
	 */
	@PackageImplFunction(name = "number_char", resbase = "varchar2")
	public static Varchar2 number_char(
			@PackageImplFunctionParam(name = "nnumber", dir = "in", base = "number") Number sum,
			@PackageImplFunctionParam(name = "precision", dir = "def", base = "number") Number precision
	) {
		Varchar2 fmt = new Varchar2();
		if (precision == null || precision.isNull_booleanValue() || precision.eq(0).booleanValue()) {
			fmt.assign("999999999999999999999");
		} else {
			fmt.assign(new Varchar2("999,999,999,999,999,999,990.").concat(standard.rpad(new Varchar2("9"), precision, new Varchar2("9"))));
		}
		return standard.to_char(sum, fmt).ltrim();
	}

	/**
	 * Resolves the display name of the session's authenticated user through the access service.
	 */
	public static Varchar2 get_username() {
		String username = IAccessService.INSTANCE.getUserName(SessionContext.get().getAuthenticatedUser());
		return new Varchar2(username);
	}

	public static Boolean is_novo_allowed() {
		return new Boolean(IAccessService.INSTANCE.checkNovoAllowed());
	}

	/**
	 * These edoc methods are instance methods that only forward to the edoc_mgr package.
	 */
	public Varchar2 get_attrs(Varchar2 p_edt_id) {
		return Packages.edoc_mgr().get_attrs(p_edt_id);
	}

	public void log_edoc(Number p_obj_id, Varchar2 p_class_id, Varchar2 p_edt_id, Varchar2 p_code, Varchar2 p_text) {
		Packages.edoc_mgr().log_edoc(p_obj_id, p_class_id, p_edt_id, p_code, p_text);
	}

	public void add_sign(Varchar2 p_edt_id, Number p_obj_id, Varchar2 p_state_id, Raw p_block, Raw p_sign) {
		Packages.edoc_mgr().add_sign(p_edt_id, p_obj_id, p_state_id, p_block, p_sign);
	}

	/**
	 * The certificate list comes from the connection-specific Service, not from edoc_mgr.
	 */
	public static List<Certificate> getEdocCertificates() {
		return ServiceHolder.getService().getEdocCertificates();
	}

	public Number pki_supported() {
		return Packages.edoc_mgr().pki_supported();
	}

	public Number avest_supported() {
		return Packages.edoc_mgr().avest_supported();
	}

	/**
	 * @deprecated Use pki_supported()
	 */
	@Deprecated
	public static Number edocPKISupportCheck() {
		return Packages.edoc_mgr().pki_supported();
	}

	public static Varchar2 get_usershortname() {
		return new Varchar2(IAccessService.INSTANCE.getUserShortName(SessionContext.get().getAuthenticatedUser()));
	}

	public static Varchar2 get_userprop() {
		return new Varchar2(IAccessService.INSTANCE.getUserProperties(SessionContext.get().getAuthenticatedUser()));
	}

	/**
	 * The setting name is upper-cased before the lookup, so the caller's case does not matter;
	 * value_name must not be null.
	 */
	public static Varchar2 get_sysinfo(Varchar2 value_name) {
		return Packages.stdio().setting(value_name.upper());
	}

	/**
	 * A null username becomes a Null Varchar2 so getValue can still be called on it, while address
	 * must be non-null. Returns "1" or "0".
	 */
	public static Varchar2 address_accessible(Varchar2 address, Varchar2 username) {
		if (username == null) {
			username = Null.toVarchar2();
		}
		return new Varchar2(IAccessService.INSTANCE.checkAddressAccessible(address.getValue(), username.getValue()) ? "1" : "0");
	}

	/**
	 * p_self counts as true only when it equals "1"; the result is "1" or "0" depending on
	 * lib.has_collection_id.
	 */
	public static Varchar2 needs_collection_id(Varchar2 class_id, Varchar2 p_self) {
		if (Packages.lib().has_collection_id(class_id, p_self.eq("1")).booleanValue()) {
			return new Varchar2("1");
		}
		return new Varchar2("0");

	}
	/**
	 * The one-argument form passes "1" for p_self.
	 */
	public static Varchar2 needs_collection_id(Varchar2 class_id) {
		return needs_collection_id(class_id, new Varchar2("1"));
	}

	/**
	 * Fetches the method's source in its VBSCRIPT form from the method package.
	 */
	public static Varchar2 get_client_script(Varchar2 methodID) {
		return Packages.method().get_source(methodID, new Varchar2("VBSCRIPT"));
	}

	/**
	 * Постановка отчета на выполнение
	 *
	 * @param autonomous определяет тип транзакции:
	 *      false - в текущей транзакции
	 *      true - в отдельной транзакции
	 */
	public void create_report(
			Number job,
			Number pos,
			Varchar2 username,
			Varchar2 os_user,
			Varchar2 os_domain,
			Varchar2 class_id,
			Varchar2 method_id,
			Varchar2 params,
			Varchar2 rpt_name,
			Varchar2 out_name,
			Varchar2 props,
			Varchar2 rtp_drv,
			Varchar2 trace_opt,
			Date schedule,
			Number priority,
			boolean autonomous) {
		// The autonomous path creates the report in a separate transaction and commits it through
		// cache_mgr inside that block, so the result does not depend on whether the caller's
		// transaction later commits.
		if (autonomous) {
			OperationContext.get().doAutonomousBlock(new FunctionBlock<Object>() {
				@Override
				public Object invoke() {
					Packages.report_mgr().create_report(
							job, pos, username, os_user, os_domain, class_id, method_id, params,
							rpt_name, out_name, props, rtp_drv, trace_opt, schedule, priority, null, null, null);

					//  явный COMMIT внутри автономной транзакции
					Packages.cache_mgr().cache_commit(false, true);
					return null;
				}
			});
		} else {
			// On this path the report is created in the caller's transaction, and committing is
			// left to the caller.
			Packages.report_mgr().create_report(
					job, pos, username, os_user, os_domain, class_id, method_id, params,
					rpt_name, out_name, props, rtp_drv, trace_opt, schedule, priority, null, null, null);
		}
	}

	/**
	 * Forwards the deletion of the job/position entry to report_mgr.
	 */
	public void delete_report(Varchar2 username, Number job, Number pos, boolean autonomous) {
		//TODO autonomous
		Packages.report_mgr().delete_report(username, job, pos);
	}

	public static Varchar2 object_class(Varchar2 p_object_id, Varchar2 p_class) {
		return rtl.object_class(p_object_id, p_class);
	}

	/**
	 * The node type selects the audit code. A null name, IP, OS user or module is replaced with an
	 * empty string through nvl, so the audit service never receives null for these.
	 */
	public static void network_register_node(
			Number p_nodeType,
			Varchar2 p_name,
			Varchar2 p_ip,
			Varchar2 p_osUser,
			Varchar2 p_module
	) {
		String code = "";
		if (NODE_TYPE_CLIENT.eq(p_nodeType).booleanValue()) {
			code = "REG_CLIENT";
		} else if (NODE_TYPE_AS.eq(p_nodeType).booleanValue()) {
			code = "REG_APPSRV";
		} else if (NODE_TYPE_TS.eq(p_nodeType).booleanValue()) {
			code = "REG_TERMSRV";
		}
		String name = standard.nvl(p_name, "").toString();
		String ip = standard.nvl(p_ip, "").toString();
		String osUser = standard.nvl(p_osUser, "").toString();
		String module = standard.nvl(p_module, "").toString();

		ServiceHolder.AUDIT_SERVICE.registerNode(code, name, ip, osUser, module);
	}

	/**
	 * The overload without a module passes a Null module, which the full form turns into an empty
	 * string.
	 */
	public static void network_register_node(
			Number p_nodeType,
			Varchar2 p_name,
			Varchar2 p_ip,
			Varchar2 p_osUser
	) {
		network_register_node(p_nodeType, p_name, p_ip, p_osUser, Null.toVarchar2());
	}

	/**
	 * Any failure, including having no current method adapter on the stack, is caught and yields a
	 * Null value instead of an exception.
	 */
	@PackageImplFunction(name = "current_form_method_id", resbase = "varchar2")
	public Varchar2 current_form_method_id() {
		try {
			return new Varchar2(MethodStack.get().getCurrentAdapter().getMethodId());
		} catch (Throwable e) {
			return Null.toVarchar2();
		}
	}

	/**
	 * The connection-specific Service builds the message for error_text.
	 */
	public static Varchar2 check_error_message(Varchar2 error_text) {
		return ServiceHolder.getService().check_error_message(error_text);
	}

	public static void check_report_rights(Varchar2 p_username) {
		Packages.report_mgr().check_report_rights(p_username);
	}

	public void find_sul(Varchar2 p_list) {
		ServiceHolder.getService().find_sul(p_list);
	}

	/**
	 * Returns "0" and changes nothing when the current user cannot access the class. Otherwise it
	 * deletes the long-data entry whose id is stored in attribute qual, if there is one, and then
	 * clears the attribute. The stored value must parse as a Long; a non-numeric value throws
	 * before the attribute is cleared.
	 */
	public Varchar2 del_ole_id(Varchar2 objId, Varchar2 classId, Varchar2 qual) {
		if ("0".equals(security.cls_accessible(classId, Context.getPackage(rtl.class).usr()).getValue())) {
			return new Varchar2("0");
		}
		Varchar2 newId = rtl.get_value(objId, qual, classId);
		if (!newId.isNull_booleanValue()) {
			MetamodelDataAccess.getInstance().deleteLongData(new Long(newId.toString()));
		}
		Context.getPackage(rtl.class).set_value(objId, qual, Null.toVarchar2(), classId);
		return new Varchar2("1");
	}

	/**
	 * Get-or-create: returns the id already stored in attribute qual, or draws rtl.next_value,
	 * stores it in the attribute and returns it. Once an id is stored, later calls return the same
	 * id. A caller without class access gets a Null number and nothing is written.
	 */
	public Number set_ole_id(Varchar2 objId, Varchar2 classId, Varchar2 qual) {
		if ("0".equals(security.cls_accessible(classId, Context.getPackage(rtl.class).usr()).getValue())) {
			return Null.toNumber();
		}
		Number newId = rtl.get_value(objId, qual, classId).toNumber();
		if (newId.isNull_booleanValue()) {
			newId = rtl.next_value();
			Context.getPackage(rtl.class).set_value(objId, qual, newId.toVarchar2(), classId);
		}
		return newId;
	}

	public void setmodule(Varchar2 p_module, Varchar2 p_action) {
		ServiceHolder.getService().setmodule(p_module, p_action);
	}

	/**
	 * will_write defaults to 0.
	 */
	public static Number open_ole(Varchar2 obj_id, Varchar2 class_id, Varchar2 qual, Varchar2 obj_type) {
		return open_ole(obj_id, class_id, qual, obj_type, new Number(0));
	}

	public static Number open_ole(Varchar2 obj_id, Varchar2 class_id, Varchar2 qual, Varchar2 obj_type, Number will_write) {
		return ServiceHolder.getService().open_ole(obj_id, class_id, qual, obj_type, will_write);
	}

	public static void close_ole(Number handle) {
		ServiceHolder.getService().close_ole(handle);
	}

	public static void save_ole(LongData ld) {
		ServiceHolder.getService().save_ole(ld);
	}

	/**
	 * Missing offset and amount are passed on as Null numbers, so their defaults are decided by
	 * the Service implementation; the same pattern holds for the overloads below.
	 */
	public void set_ole_datab(Number ahandle, Raw abuffer) {
		set_ole_datab(ahandle, abuffer, Null.toNumber());
	}

	public void set_ole_datab(Number ahandle, Raw abuffer, Number aoffset) {
		set_ole_datab(ahandle, abuffer, aoffset, Null.toNumber());
	}

	public static void set_ole_datab(Number ahandle, Raw abuffer, Number aoffset, Number aamount) {
		ServiceHolder.getService().set_ole_datab(ahandle, abuffer, aoffset, aamount);
	}

	public static void set_ole_datac(Number ahandle, Varchar2 abuffer) {
		set_ole_datac(ahandle, abuffer, Null.toNumber());
	}

	public static void set_ole_datac(Number ahandle, Varchar2 abuffer, Number aoffset) {
		set_ole_datac(ahandle, abuffer, aoffset, Null.toNumber());
	}

	public static void set_ole_datac(Number ahandle, Varchar2 abuffer, Number aoffset, Number aamount) {
		ServiceHolder.getService().set_ole_datac(ahandle, abuffer, aoffset, aamount);
	}

	public static Number get_ole_datab(Number ahandle, Raw abuffer) {
		return get_ole_datab(ahandle, abuffer, Null.toNumber());
	}

	public static Number get_ole_datab(Number ahandle, Raw abuffer, Number aoffset) {
		return get_ole_datab(ahandle, abuffer, aoffset, Null.toNumber());
	}

	public static Number get_ole_datab(Number ahandle, Raw abuffer, Number aoffset, Number aamount) {
		return ServiceHolder.getService().get_ole_datab(ahandle, abuffer, aoffset, aamount);
	}

	public static Number get_ole_datac(Number ahandle, Varchar2 abuffer) {
		return get_ole_datac(ahandle, abuffer, Null.toNumber());
	}

	public static Number get_ole_datac(Number ahandle, Varchar2 abuffer, Number aoffset) {
		return get_ole_datac(ahandle, abuffer, aoffset, Null.toNumber());
	}

	/**
	 * Returns the NClob locator behind an open handle, as supplied by the Service.
	 */
	public static NClob get_nclocator(Number ahandle) {
		return ServiceHolder.getService().get_nclocator(ahandle);
	}

	public static Number get_ole_datac(Number ahandle, Varchar2 abuffer, Number aoffset, Number aamount) {
		return ServiceHolder.getService().get_ole_datac(ahandle, abuffer, aoffset, aamount);
	}

	/**
	 * Unlike create_report and delete_report, cancel and rerun go through the connection-specific
	 * Service rather than report_mgr.
	 */
	public void cancel_report(Varchar2 p_username, Number p_job, Number p_pos) {
		ServiceHolder.getService().cancel_report(p_username, p_job, p_pos);
	}

	public void rerun_report(Varchar2 p_username, Number p_job, Number p_pos) {
		ServiceHolder.getService().rerun_report(p_username, p_job, p_pos);
	}

	/**
	 * Takes plain Strings rather than runtime types and returns the history items produced by the
	 * Service.
	 */
	public Collection<ValueHistoryItem> select_history(String p_obj_id, String p_qual, String p_like_qual, String p_log_table, String p_class_id) {
		return ServiceHolder.getService().select_history(p_obj_id, p_qual, p_like_qual, p_log_table, p_class_id);
	}

	/**
	 * Resolves a method id from a class and a short name through the connection-specific Service.
	 */
	public static Varchar2 get_method_id(Varchar2 p_class, Varchar2 p_short_name) {
		return ServiceHolder.getService().get_method_id(p_class, p_short_name);
	}

}
