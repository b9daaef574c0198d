/*
 * Exposes pipe messaging as a platform package. Every annotated method forwards its arguments to
 * one Service implementation, obtained by ServiceUtils.lookup when the class initializes and
 * shared by all instances. The annotations give the names, base types, defaults and out direction
 * that callers see. Unannotated overloads fill the defaults (8192 for pipe size, true for a
 * private pipe, MAXWAIT for timeouts) and then call the fuller form, so each chain ends at the
 * same Service method.
 */
package ru.fentetec.platform.business.runtime.oracle;

import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.RowId;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

@PackageImplementation
public class dbms_pipe extends Package {

	private static final long serialVersionUID = 1L;

	private static final Service INSTANCE = ServiceUtils.lookup(Service.class,
			null, false);

	/**
	 * 86400 * 1000 = 86,400,000, the same value as the def of each timeout parameter. It is public
	 * and also serves as the default timeout of receive_message and send_message.
	 */
	public static final Number MAXWAIT = new Number(86400 * 1000);
	/**
	 * Matches the def of 8192 on create_pipe and send_message, so the overloads and the annotated
	 * defaults agree.
	 */
	private static final Number MAXPIPESIZE = new Number(8192);

	// перегрузка для вызова из типов по умолчанию
	public Number create_pipe(Varchar2 pipename) {
		// Chain: create_pipe(name) calls create_pipe(name, 8192), which calls create_pipe(name,
		// 8192, TRUE), which reaches the Service.
		return create_pipe(pipename, MAXPIPESIZE);
	}
	
	// перегрузка для вызова из типов по умолчанию
	public Number create_pipe(Varchar2 pipename, Number maxpipesize) {
		return create_pipe(pipename, maxpipesize, Boolean.TRUE);
	}
	
	@PackageImplFunction(name="create_pipe", resbase="integer")
	public Number create_pipe(
			@PackageImplFunctionParam(name="pipename", base="string") Varchar2 pipename, 
			@PackageImplFunctionParam(name="maxpipesize", base="integer", def="8192") Number maxpipesize, 
			@PackageImplFunctionParam(name="p_private", base="boolean", def="true") Boolean p_private) {
		return INSTANCE.create_pipe(pipename, maxpipesize, p_private);
	}

	@PackageImplFunction(name="next_item_type", resbase="integer")
	public Number next_item_type() {
		return INSTANCE.next_item_type();
	}
	
	/**
	 * Three pack_message overloads share one package name and differ only by base (string, date or
	 * integer); raw and rowid items use their own names.
	 */
	@PackageImplFunction(name="pack_message")
	public void pack_message(@PackageImplFunctionParam(name="item", base="string") Varchar2 item) {	
		INSTANCE.pack_message(item);
	}
	
	@PackageImplFunction(name="pack_message")
	public void pack_message(@PackageImplFunctionParam(name="item", base="date") Date item) {
		INSTANCE.pack_message(item);
	}
	
	@PackageImplFunction(name="pack_message")
	public void pack_message(@PackageImplFunctionParam(name="item", base="integer") Number item) {
		INSTANCE.pack_message(item);
	}
	
	@PackageImplFunction(name="pack_message_raw")
	public void pack_message_raw(@PackageImplFunctionParam(name="item", base="raw") Raw item) {
		INSTANCE.pack_message_raw(item);
	}
	
	@PackageImplFunction(name="pack_message_rowid")
	public void pack_message_rowid(@PackageImplFunctionParam(name="item", base="rowid") RowId item) {
		INSTANCE.pack_message_rowid(item);
	}
	
	/**
	 * dir="out" marks item as an out parameter, so the caller passes a holder for the Service to
	 * fill with the next item of this base.
	 */
	@PackageImplFunction(name="unpack_message")
	public void unpack_message(@PackageImplFunctionParam(name="item", dir="out", base="string") Varchar2 item) {
		INSTANCE.unpack_message(item);
	}
	
	@PackageImplFunction(name="unpack_message")
	public void unpack_message(@PackageImplFunctionParam(name="item", dir="out", base="date") Date item) {	
		INSTANCE.unpack_message(item);
	}
	
	@PackageImplFunction(name="unpack_message")
	public void unpack_message(@PackageImplFunctionParam(name="item", dir="out", base="integer") Number item) {
		INSTANCE.unpack_message(item);
	}
	
	@PackageImplFunction(name="unpack_message_raw")
	public void unpack_message_raw(@PackageImplFunctionParam(name="item", dir="out", base="raw") Raw item) {
		INSTANCE.unpack_message_raw(item);
	}
	
	@PackageImplFunction(name="unpack_message_rowid")
	public void unpack_message_rowid(@PackageImplFunctionParam(name="item", dir="out", base="rowid") RowId item) {
		INSTANCE.unpack_message_rowid(item);
	}
	
	/**
	 * Forwards only the pipe name; the Service decides what purging means.
	 */
	@PackageImplFunction(name="purge")
	public void purge(@PackageImplFunctionParam(name="item", base="string") Varchar2 pipename) {
		INSTANCE.purge(pipename);
	}
	
	// перегрузка для вызова из типов по умолчанию
	public Number receive_message(Varchar2 pipename) {
		// Waits up to MAXWAIT, 86,400,000, the same as the annotated default.
		return receive_message(pipename, MAXWAIT);
	}
	
	@PackageImplFunction(name="receive_message", resbase="integer")
	public Number receive_message(
			@PackageImplFunctionParam(name="pipename", base="string") Varchar2 pipename, 
			@PackageImplFunctionParam(name="timeout", base="integer", def="86400000") Number timeout) {
		return INSTANCE.receive_message(pipename, timeout);
	}

	@PackageImplFunction(name="reset_buffer")
	public void reset_buffer() {
		INSTANCE.reset_buffer();
	}
	
	/**
	 * The integer result comes unchanged from the Service.
	 */
	@PackageImplFunction(name="remove_pipe", resbase="integer")
	public Number remove_pipe( 
			@PackageImplFunctionParam(name="pipename", base="string") Varchar2 pipename) {
		return INSTANCE.remove_pipe(pipename);
	}
	
	// перегрузка для вызова из типов по умолчанию
	public Number send_message(Varchar2 pipename) {
		// send_message(name) uses MAXWAIT and, through the next overload, 8192 as the max pipe
		// size.
		return send_message(pipename, MAXWAIT);
	}
	
	// перегрузка для вызова из типов по умолчанию
	public Number send_message(Varchar2 pipename, Number timeout) {
		return send_message(pipename, timeout, MAXPIPESIZE);
	}
	
	@PackageImplFunction(name="send_message", resbase="integer")
	public Number send_message(
			@PackageImplFunctionParam(name="pipename", base="string") Varchar2 pipename, 
			@PackageImplFunctionParam(name="timeout", base="integer", def="86400000") Number timeout, 
			@PackageImplFunctionParam(name="maxpipesize", base="integer", def="8192") Number maxpipesize) {
		return INSTANCE.send_message(pipename, timeout, maxpipesize);
	}
	
	/**
	 * The session name comes unchanged from the Service.
	 */
	@PackageImplFunction(name="unique_session_name", resbase="string")
	public Varchar2 unique_session_name() {
		return INSTANCE.unique_session_name();
	}
	
	/**
	 * One method per forwarded operation, with the same argument order as the package methods;
	 * implementations come from ServiceUtils.lookup.
	 */
	public interface Service {
		Number create_pipe(Varchar2 pipename, Number maxpipesize, Boolean p_private);
		Number next_item_type();
		void pack_message(Varchar2 item);
		void pack_message(Date item);
		void pack_message(Number item);
		void pack_message_raw(Raw item);
		void pack_message_rowid(RowId item);
		void unpack_message(Varchar2 item);
		void unpack_message(Date item);	
		void unpack_message(Number item);
		void unpack_message_raw(Raw item);
		void unpack_message_rowid(RowId item);
		void purge(Varchar2 pipename);
		Number receive_message(Varchar2 pipename, Number timeout);
		void reset_buffer();
		Number remove_pipe(Varchar2 pipename);
		Number send_message(Varchar2 pipename, Number timeout, Number maxpipesize);
		Varchar2 unique_session_name();
	}

	/**
	 * Nothing to set up here; the Service is bound statically.
	 */
	@Override
	public void initialize() {}
}
