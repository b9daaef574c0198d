/*
 * Gives Java code access to the database's utl_http package by running one anonymous PL/SQL block
 * per call on the connection that OperationContext supplies. Request, response and connection
 * records are never kept on the Java side as PL/SQL objects. Each method copies the caller's req,
 * resp or connection fields into a record declared inside the block, calls the utl_http routine,
 * and writes the record fields back. The Java objects therefore carry the state from one call to
 * the next, and the private_hndl field ties them to the object utl_http holds in the database
 * session. A request normally goes through begin_request, then header, property and body calls,
 * then get_response, reads and end_response, all on the same session. Booleans cross the JDBC
 * boundary as character values, and every SQLException is rethrown as a CoreRuntimeException.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleCallableStatement;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.TypeUtils;
import ru.fentetec.platform.oracle.runtime.utl_http.connection;
import ru.fentetec.platform.oracle.runtime.utl_http.connection_table;
import ru.fentetec.platform.oracle.runtime.utl_http.cookie;
import ru.fentetec.platform.oracle.runtime.utl_http.cookie_table;
import ru.fentetec.platform.oracle.runtime.utl_http.req;
import ru.fentetec.platform.oracle.runtime.utl_http.resp;

/**
 * Holds only static methods and no fields. All HTTP state lives either in the record objects the
 * caller passes around or in the database session behind getCurrentConnection(), so calls that
 * belong to one request must use the same operation context.
 */
public class ora_utl_http {


	/**
	 * Opens a request and returns a new req built from the record utl_http creates. Placeholders
	 * are numbered in the order they appear in the block text: url, method, http_version and
	 * request_context are inputs 1 to 4, and the four record fields come back at 5 to 8. The
	 * returned req is what every later request-level method in this class expects as its r
	 * argument.
	 */
	public static req begin_request(Varchar2 url, Varchar2 method, Varchar2 http_version, Number request_context) {

		// The block declares its own record, so no request data outlives the block in PL/SQL
		// except what utl_http keeps behind private_hndl. Later calls rebuild the record from the
		// Java fields and find the same request again through that handle.
		String sql = "declare request utl_http.req; "
				+ "begin "
				+ "	request := utl_http.begin_request(?,?,?,?); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "end;";


		// result is returned only after every getter has filled it; if execution throws, the
		// caller gets the CoreRuntimeException and never sees a partly filled req.
		req result = new req();
	   CallableStatement cs = null;

	   try {
		   
	     // Each method prepares a fresh statement on the current operation's connection. The
	     // handle values returned by utl_http only mean something in the session that issued them,
	     // so a request begun on one connection cannot be continued on another.
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, url);
	     StatementTools.setVarchar2(cs, 2, method);
	     StatementTools.setVarchar2(cs, 3, http_version);
	     StatementTools.setNumber(cs, 4, request_context);

	     // Output positions must be registered before executeUpdate. The registered types follow
	     // the record fields in order: three VARCHAR2 values for url, method and version, then a
	     // NUMBER for the handle.
	     StatementTools.registerVarchar2(cs, 5);
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerNumber(cs, 8);
	     
	     cs.executeUpdate();
	     
	     // Each getter receives an existing field object of result and fills it; nothing is
	     // assigned to the fields themselves, so the objects that new req() creates are the ones
	     // the caller reads.
	     StatementTools.getVarchar2(cs, 5, result.URL);
	     StatementTools.getVarchar2(cs, 6, result.METHOD);
	     StatementTools.getVarchar2(cs, 7, result.HTTP_VERSION);
	     StatementTools.getNumber(cs, 8, result.PRIVATE_HNDL);


	     return result;
	     
	   } catch (SQLException e) {
	     // The driver error is wrapped with the routine name so the caller can tell which utl_http
	     // call failed; the finally block closes the statement whether or not execution succeeded.
	     throw new CoreRuntimeException("utl_http.begin_request call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Sends the request described by r and returns a new resp. r is both input and output: its
	 * four fields go in at positions 1 to 4 and are rewritten from positions 6 to 9, so after the
	 * call r matches the record as utl_http left it. return_info_response is bound at 5 with
	 * StatementTools.setBoolean and turned into a PL/SQL boolean by valmgr.char2bool inside the
	 * block. Positions 10 to 13 carry the response's status code, reason phrase, version and
	 * handle.
	 */
	public static resp get_response(req r, Boolean return_info_response) {

		// The request record is rebuilt field by field before utl_http.get_response sees it;
		// leaving out any assignment, especially private_hndl, would hand utl_http a record that
		// points to no open request.
		String sql = "declare request utl_http.req; response utl_http.resp;"
				+ "begin "
				+ "	request.url := ?; "
				+ "	request.method := ?; "
				+ "	request.http_version := ?; "
				+ "	request.private_hndl := ?; "
				+ "	response := utl_http.get_response(request,valmgr.char2bool(?)); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "	? := response.status_code; "
				+ "	? := response.reason_phrase; "
				+ "	? := response.http_version; "
				+ "	? := response.private_hndl; "
				+ "end;";


		resp result = new resp();
	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setBoolean(cs, 5, return_info_response);

	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerNumber(cs, 9);
	     StatementTools.registerNumber(cs, 10);
	     StatementTools.registerVarchar2(cs, 11);
	     StatementTools.registerVarchar2(cs, 12);
	     StatementTools.registerNumber(cs, 13);
	     
	     cs.executeUpdate();
	     
	     // Reading the request fields back keeps the Java req in step with the record after
	     // get_response, so a later end_request or other request call works from the state
	     // utl_http produced rather than from the state before the response was fetched.
	     StatementTools.getVarchar2(cs, 6, r.URL);
	     StatementTools.getVarchar2(cs, 7, r.METHOD);
	     StatementTools.getVarchar2(cs, 8, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 9, r.PRIVATE_HNDL);
	     // The response fields are read into the fresh resp created above; its private_hndl is
	     // what read_text, read_line, read_raw, the header readers and end_response use to find
	     // this response again.
	     StatementTools.getNumber(cs, 10, result.STATUS_CODE);
	     StatementTools.getVarchar2(cs, 11, result.REASON_PHRASE);
	     StatementTools.getVarchar2(cs, 12, result.HTTP_VERSION);
	     StatementTools.getNumber(cs, 13, result.PRIVATE_HNDL);


	     return result;
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_response call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}


	/**
	 * Reads body bytes into data. The response record goes in at 1 to 4 and returns at 7 to 10 in
	 * the same order. Position 5 is both set and registered, making it an IN OUT bind: the
	 * caller's data goes in and the bytes read come back into the same Raw object. len at 6 is the
	 * amount requested from utl_http.read_raw.
	 */
	public static void read_raw(resp r, Raw data, Number len) {

		String sql = "declare response utl_http.resp;"
				+ "begin "
				+ "	response.status_code := ?; "
				+ "	response.reason_phrase := ?; "
				+ "	response.http_version := ?; "
				+ "	response.private_hndl := ?; "
				+ "	utl_http.read_raw(response,?,?); "
				+ "	? := response.status_code; "
				+ "	? := response.reason_phrase; "
				+ "	? := response.http_version; "
				+ "	? := response.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setNumber(cs, 1, r.STATUS_CODE);
	     StatementTools.setVarchar2(cs, 2, r.REASON_PHRASE);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setRaw(cs, 5, data);
	     // Registering position 5 after setting it turns it into an IN OUT parameter, which the
	     // output argument of utl_http.read_raw needs; without the registration the bytes read
	     // would have no way back to Java.
	     StatementTools.registerRaw(cs, 5);
	     StatementTools.setNumber(cs, 6, len);
	
	     StatementTools.registerNumber(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerVarchar2(cs, 9);
	     StatementTools.registerNumber(cs, 10);
	     
	     cs.executeUpdate();
	     
	     // The Raw passed in is overwritten with what utl_http returned, so the caller keeps using
	     // the same object across repeated reads.
	     StatementTools.getRaw(cs, 5, data);
	     StatementTools.getNumber(cs, 7, r.STATUS_CODE);
	     StatementTools.getVarchar2(cs, 8, r.REASON_PHRASE);
	     StatementTools.getVarchar2(cs, 9, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 10, r.PRIVATE_HNDL);


	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.read_raw call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Closes the response identified by r's handle. The record is rebuilt from r, ended, and its
	 * fields copied back into r, so r afterwards holds whatever utl_http left in the record after
	 * ending it.
	 */
	public static void end_response(resp r) {

		String sql = "declare response utl_http.resp;"
				+ "begin "
				+ "	response.status_code := ?; "
				+ "	response.reason_phrase := ?; "
				+ "	response.http_version := ?; "
				+ "	response.private_hndl := ?; "
				+ "	utl_http.end_response(response); "
				+ "	? := response.status_code; "
				+ "	? := response.reason_phrase; "
				+ "	? := response.http_version; "
				+ "	? := response.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setNumber(cs, 1, r.STATUS_CODE);
	     StatementTools.setVarchar2(cs, 2, r.REASON_PHRASE);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	
	     StatementTools.registerNumber(cs, 5);
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerNumber(cs, 8);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getNumber(cs, 5, r.STATUS_CODE);
	     StatementTools.getVarchar2(cs, 6, r.REASON_PHRASE);
	     StatementTools.getVarchar2(cs, 7, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 8, r.PRIVATE_HNDL);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.end_response call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Ends a request without fetching a response, using the same round trip as the other request
	 * methods. This block names its record r and writes the field names in upper case; PL/SQL
	 * identifiers are not case-sensitive, so these are the same fields the lower-case blocks use.
	 */
	public static void end_request(req r) {

		String sql = "declare r utl_http.req; begin "
				+ "	r.URL := ?; "
				+ "	r.METHOD := ?; "
				+ "	r.HTTP_VERSION := ?; "
				+ "	r.PRIVATE_HNDL := ?; "
				+ "	utl_http.end_request(r); "
				+ "	? := r.URL; "
				+ "	? := r.METHOD; "
				+ "	? := r.HTTP_VERSION; "
				+ "	? := r.PRIVATE_HNDL; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	
	     StatementTools.registerVarchar2(cs, 5);
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerNumber(cs, 8);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 5, r.URL);
	     StatementTools.getVarchar2(cs, 6, r.METHOD);
	     StatementTools.getVarchar2(cs, 7, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 8, r.PRIVATE_HNDL);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.end_request call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Adds one header to the request. The record fields are inputs 1 to 4, name and value are 5
	 * and 6, and the record comes back at 7 to 10. Headers only take effect if they are set before
	 * get_response sends the request.
	 */
	public static void set_header(req r, Varchar2 name, Varchar2 value) {

		String sql = "declare request utl_http.req; begin "
				+ "	request.url := ?; "
				+ "	request.method := ?; "
				+ "	request.http_version := ?; "
				+ "	request.private_hndl := ?; "
				+ "	utl_http.set_header(request,?,?); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setVarchar2(cs, 5, name);
	     StatementTools.setVarchar2(cs, 6, value);
	
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerVarchar2(cs, 9);
	     StatementTools.registerNumber(cs, 10);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 7, r.URL);
	     StatementTools.getVarchar2(cs, 8, r.METHOD);
	     StatementTools.getVarchar2(cs, 9, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 10, r.PRIVATE_HNDL);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_header call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Fetches the n-th header of the response. name and value are local VARCHAR2(32767) variables
	 * in the block because utl_http fills them as OUT arguments; they return at positions 10 and
	 * 11 into the caller's Varchar2 objects, while 6 to 9 return the record fields. Whatever name
	 * and value held before the call is never sent.
	 */
	public static void get_header(resp r, Number n, Varchar2 name, Varchar2 value) {

		String sql = "declare r utl_http.resp;"
				+ "name varchar2(32767);"
				+ "value varchar2(32767);"
				+ "begin "
				+ "	r.STATUS_CODE := ?; "
				+ "	r.REASON_PHRASE := ?; "
				+ "	r.HTTP_VERSION := ?; "
				+ "	r.PRIVATE_HNDL := ?; "
				+ "	utl_http.get_header(r,?, name, value); "
				+ "	? := r.STATUS_CODE; "
				+ "	? := r.REASON_PHRASE; "
				+ "	? := r.HTTP_VERSION; "
				+ "	? := r.PRIVATE_HNDL; "
				+ " ? := name; ? := value;"
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     // The response record starts with its status code, so position 1 binds a number here,
	     // while request records start with a VARCHAR2 url; the setter types must follow the
	     // record layout of each block.
	     StatementTools.setNumber(cs, 1, r.STATUS_CODE);
	     StatementTools.setVarchar2(cs, 2, r.REASON_PHRASE);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setNumber(cs, 5, n);
	
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerNumber(cs, 9);
	     StatementTools.registerVarchar2(cs, 10);
	     StatementTools.registerVarchar2(cs, 11);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getNumber(cs, 6, r.STATUS_CODE);
	     StatementTools.getVarchar2(cs, 7, r.REASON_PHRASE);
	     StatementTools.getVarchar2(cs, 8, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 9, r.PRIVATE_HNDL);
	     StatementTools.getVarchar2(cs, 10, name);
	     StatementTools.getVarchar2(cs, 11, value);


	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_header call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Looks up a header by name, with n choosing which occurrence when the header repeats. The
	 * block copies the caller's value into a local variable before the call, so value is bound
	 * before name and n. The found value comes back at position 12 and the record fields at 8 to
	 * 11.
	 */
	public static void get_header_by_name(resp r, Varchar2 name, Varchar2 value, Number n) {

		String sql = "declare r utl_http.resp; "
				+ "value varchar2(32767); "
				+ "begin "
				+ "	r.STATUS_CODE := ?; "
				+ "	r.REASON_PHRASE := ?; "
				+ "	r.HTTP_VERSION := ?; "
				+ "	r.PRIVATE_HNDL := ?; "
				+ " value := ?; "
				+ "	utl_http.get_header_by_name(r,?, value, ?); "
				+ "	? := r.STATUS_CODE; "
				+ "	? := r.REASON_PHRASE; "
				+ "	? := r.HTTP_VERSION; "
				+ "	? := r.PRIVATE_HNDL; "
				+ " ? := value; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setNumber(cs, 1, r.STATUS_CODE);
	     StatementTools.setVarchar2(cs, 2, r.REASON_PHRASE);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     // Placeholders count in text order, not in the order of the method's parameters: "value
	     // := ?" appears before "get_header_by_name(r,?, value, ?)", so value takes 5, name 6 and
	     // n 7. Swapping these setters would send the header name as the starting value.
	     StatementTools.setVarchar2(cs, 5, value);
	     StatementTools.setVarchar2(cs, 6, name);
	     StatementTools.setNumber(cs, 7, n);
	
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerVarchar2(cs, 9);
	     StatementTools.registerVarchar2(cs, 10);
	     StatementTools.registerNumber(cs, 11);
	     StatementTools.registerVarchar2(cs, 12);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getNumber(cs, 8, r.STATUS_CODE);
	     StatementTools.getVarchar2(cs, 9, r.REASON_PHRASE);
	     StatementTools.getVarchar2(cs, 10, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 11, r.PRIVATE_HNDL);
	     StatementTools.getVarchar2(cs, 12, value);


	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_header_by_name call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Reads body text into data, sizing the PL/SQL buffer from data and len. data must not be
	 * null, because its getSize() is consulted on every path.
	 */
	public static void read_text(resp r, Varchar2 data, Number len) {
		// maxLenght ends as the smaller of len and data's size, or as data's size when len is null
		// or holds SQL null. Example: size 100 with len 40 gives 40; size 100 with len 500 gives
		// 100; a null len gives 100.
		int maxLenght = 0;
		if (len != null && len.isNull_booleanValue() == false) {
			maxLenght = len.getIntValue();
			if (data.getSize() < maxLenght) {
				maxLenght = data.getSize();
			}
		} else {
			maxLenght = data.getSize();
		}
		// The buffer length is spliced into the declaration as text because a PL/SQL declaration
		// cannot take a bind variable. With maxLenght 40 the block declares data varchar2(40),
		// which bounds how much one utl_http.read_text call can return.
		String sql = "declare response utl_http.resp; "
				+ "data varchar2(" + maxLenght + "); "
				+ "begin "
				+ "	response.status_code := ?; "
				+ "	response.reason_phrase := ?; "
				+ "	response.http_version := ?; "
				+ "	response.private_hndl := ?; "
				+ "	utl_http.read_text(response, data, ?); "
				+ " ? := data; "
				+ "	? := response.status_code; "
				+ "	? := response.reason_phrase; "
				+ "	? := response.http_version; "
				+ "	? := response.private_hndl; "
				+ "end;";
	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setNumber(cs, 1, r.STATUS_CODE);
	     StatementTools.setVarchar2(cs, 2, r.REASON_PHRASE);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     // When len is given, the possibly capped buffer size above is passed as the read amount.
	     if (len != null && len.isNull_booleanValue() == false) {
	    	 cs.setInt(5, maxLenght);
	     } else {
	    	 // In this branch len is null or SQL null, so no capped value exists; the null is
	    	 // bound unchanged and only the declared buffer size limits the read.
	    	 StatementTools.setNumber(cs, 5, len);
	     }

	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerNumber(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerVarchar2(cs, 9);
	     StatementTools.registerNumber(cs, 10);
	     
	     cs.executeUpdate();
	     
	     // Position 6 holds the text read. It is fetched before the record fields, but the order
	     // of getters does not matter, since every output is available once executeUpdate returns.
	     StatementTools.getVarchar2(cs, 6, data);

	     StatementTools.getNumber(cs, 7, r.STATUS_CODE);
	     StatementTools.getVarchar2(cs, 8, r.REASON_PHRASE);
	     StatementTools.getVarchar2(cs, 9, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 10, r.PRIVATE_HNDL);
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.read_text call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Reads one line of body text into data. data's current contents seed the PL/SQL variable at
	 * position 5, and the line read replaces them from position 11. remove_crlf is turned into a
	 * character with TypeUtils.bool_char and back with valmgr.char2bool inside the block. Unlike
	 * read_text, the buffer is fixed at 32767 characters whatever the size of data.
	 */
	public static void read_line(resp r, Varchar2 data, Boolean remove_crlf) {

		String sql = "declare response utl_http.resp;"
                + "data varchar(32767);"
		        + "begin "
				+ "	response.status_code := ?; "
				+ "	response.reason_phrase := ?; "
				+ "	response.http_version := ?; "
				+ "	response.private_hndl := ?; "
				+ " data := ?; "
				+ "	utl_http.read_line(response, data, valmgr.char2bool(?)); "
				+ "	? := response.status_code; "
				+ "	? := response.reason_phrase; "
				+ "	? := response.http_version; "
				+ "	? := response.private_hndl; "
				+ " ? := data;"
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setNumber(cs, 1, r.STATUS_CODE);
	     StatementTools.setVarchar2(cs, 2, r.REASON_PHRASE);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setVarchar2(cs, 5, data);
	     // A null remove_crlf is bound as a null VARCHAR2 instead of being converted, so the block
	     // receives whatever valmgr.char2bool yields for null.
	     StatementTools.setVarchar2(cs, 6, remove_crlf != null ? TypeUtils.bool_char(remove_crlf) : null);
	
	     StatementTools.registerNumber(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerVarchar2(cs, 9);
	     StatementTools.registerNumber(cs, 10);
	     StatementTools.registerVarchar2(cs, 11);

	     cs.executeUpdate();
	     
	     StatementTools.getNumber(cs, 7, r.STATUS_CODE);
	     StatementTools.getVarchar2(cs, 8, r.REASON_PHRASE);
	     StatementTools.getVarchar2(cs, 9, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 10, r.PRIVATE_HNDL);
	     
	     // The line is read last; because data was also an input, the caller's object is
	     // overwritten with the new line even when the read returns nothing.
	     StatementTools.getVarchar2(cs, 11, data);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.read_line call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Writes data as body text of the request. The record goes in at 1 to 4, the text at 5, and
	 * the record comes back at 6 to 9. The body can only be written after the headers are set and
	 * before get_response is called.
	 */
	public static void write_text(req r, Varchar2 data) {

		String sql = "declare request utl_http.req; begin "
				+ "	request.url := ?; "
				+ "	request.method := ?; "
				+ "	request.http_version := ?; "
				+ "	request.private_hndl := ?; "
				+ "	utl_http.write_text(request,?); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setVarchar2(cs, 5, data);
	
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerNumber(cs, 9);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 6, r.URL);
	     StatementTools.getVarchar2(cs, 7, r.METHOD);
	     StatementTools.getVarchar2(cs, 8, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 9, r.PRIVATE_HNDL);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.write_text call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Same binding layout as write_text; only the utl_http routine differs, and it writes the text
	 * followed by a line break.
	 */
	public static void write_line(req r, Varchar2 data) {

		String sql = "declare request utl_http.req; begin "
				+ "	request.url := ?; "
				+ "	request.method := ?; "
				+ "	request.http_version := ?; "
				+ "	request.private_hndl := ?; "
				+ "	utl_http.write_line(request,?); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setVarchar2(cs, 5, data);
	
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerNumber(cs, 9);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 6, r.URL);
	     StatementTools.getVarchar2(cs, 7, r.METHOD);
	     StatementTools.getVarchar2(cs, 8, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 9, r.PRIVATE_HNDL);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.write_line call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Same layout again, with the body bound through StatementTools.setRaw so the data goes to
	 * utl_http.write_raw as bytes instead of text.
	 */
	public static void write_raw(req r, Raw data) {

		String sql = "declare request utl_http.req; begin "
				+ "	request.url := ?; "
				+ "	request.method := ?; "
				+ "	request.http_version := ?; "
				+ "	request.private_hndl := ?; "
				+ "	utl_http.write_raw(request,?); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setRaw(cs, 5, data);
	
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerNumber(cs, 9);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 6, r.URL);
	     StatementTools.getVarchar2(cs, 7, r.METHOD);
	     StatementTools.getVarchar2(cs, 8, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 9, r.PRIVATE_HNDL);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.write_raw call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Session-wide setting with no record: both strings bind directly and nothing is read back.
	 * The effect stays in the database session behind the current connection and applies to
	 * requests begun later in that session.
	 */
	public static void set_proxy(Varchar2 proxy, Varchar2 no_proxy_domains) {

		String sql = "begin "
				+ "	utl_http.set_proxy(?,?); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, proxy);
	     StatementTools.setVarchar2(cs, 2, no_proxy_domains);
	     
	     cs.executeUpdate();
	     

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_proxy call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Reads the session's proxy settings into local PL/SQL variables and returns them at positions
	 * 1 and 2. The caller's Varchar2 objects are only written to, never read, so their previous
	 * contents do not matter.
	 */
	public static void get_proxy(Varchar2 proxy, Varchar2 no_proxy_domains) {

		String sql = "declare proxy varchar(32767);"
                + "no_proxy_domains varchar(32767);"
		        + "begin "
				+ "	utl_http.get_proxy(proxy, no_proxy_domains); "
				+ " ? := proxy; "
				+ " ? := no_proxy_domains;"
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.registerVarchar2(cs, 1);
	     StatementTools.registerVarchar2(cs, 2);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 1, proxy);
	     StatementTools.getVarchar2(cs, 2, no_proxy_domains);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_proxy call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Session-wide cookie settings. enable crosses as a character made by TypeUtils.bool_char and
	 * is turned back by valmgr.char2bool; a null enable is bound as null. The two limits bind as
	 * numbers at 2 and 3. The overload below applies the flag to a single request instead.
	 */
	public static void set_cookie_support(Boolean enable, Number max_cookies, Number max_cookies_per_site) {

		String sql = "begin "
				+ "	utl_http.set_cookie_support(valmgr.char2bool(?), ?, ?); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1,
	    		 (enable != null) ? TypeUtils.bool_char(enable) : null);
	     StatementTools.setNumber(cs, 2, max_cookies);
	     StatementTools.setNumber(cs, 3, max_cookies_per_site);
	     
	     cs.executeUpdate();
	     

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_cookie_support call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Per-request overload: the request record goes in at 1 to 4, the flag at 5, and the record is
	 * read back at 6 to 9, the same round trip used by the other request setters.
	 */
	public static void set_cookie_support(req r, Boolean enable) {

		String sql = "declare request utl_http.req; begin "
				+ "	request.url := ?; "
				+ "	request.method := ?; "
				+ "	request.http_version := ?; "
				+ "	request.private_hndl := ?; "
				+ "	utl_http.set_cookie_support(request,valmgr.char2bool(?)); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setVarchar2(cs, 5,
	    		 (enable != null) ? TypeUtils.bool_char(enable) : null);
	
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerNumber(cs, 9);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 6, r.URL);
	     StatementTools.getVarchar2(cs, 7, r.METHOD);
	     StatementTools.getVarchar2(cs, 8, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 9, r.PRIVATE_HNDL);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_cookie_support call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Reads the session's cookie settings. The boolean leaves the block through valmgr.bool2char
	 * as a character value, is read into a temporary Varchar2 and converted with
	 * TypeUtils.char2bool, then assigned into enable. enable must therefore be a non-null object
	 * from the caller. The two limits go straight into the caller's Number objects.
	 */
	public static void get_cookie_support(Boolean enable, Number max_cookies, Number max_cookies_per_site) {

		String sql = "declare enable boolean;"
                + "max_cookies number;"
		        + "max_cookies_per_site number;"
		        + "begin "
				+ "	utl_http.get_cookie_support(enable, max_cookies, max_cookies_per_site); "
				+ " ? := valmgr.bool2char(enable);"
				+ " ? := max_cookies;"
				+ " ? := max_cookies_per_site;"
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.registerBoolean(cs, 1);
	     StatementTools.registerNumber(cs, 2);
	     StatementTools.registerNumber(cs, 3);
	     
	     cs.executeUpdate();
	     
	     // The temporary Varchar2 receives the character form of the flag; assigning the converted
	     // result into enable keeps the caller's object, so any reference the caller holds sees
	     // the new value.
	     Varchar2 _enable = new Varchar2();
	     StatementTools.getVarchar2(cs, 1, _enable);
	     enable.assign(TypeUtils.char2bool(_enable));
	     StatementTools.getNumber(cs, 2, max_cookies);
	     StatementTools.getNumber(cs, 3, max_cookies_per_site);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_cookie_support call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Sets the redirect limit for one request: max_redirects binds at 5 after the record fields,
	 * and the record comes back at 6 to 9.
	 */
	public static void set_follow_redirect(req r, Number max_redirects) {

		String sql = "declare request utl_http.req; begin "
				+ "	request.url := ?; "
				+ "	request.method := ?; "
				+ "	request.http_version := ?; "
				+ "	request.private_hndl := ?; "
				+ "	utl_http.set_follow_redirect(request, ?); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setNumber(cs, 5, max_redirects);
	
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerNumber(cs, 9);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 6, r.URL);
	     StatementTools.getVarchar2(cs, 7, r.METHOD);
	     StatementTools.getVarchar2(cs, 8, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 9, r.PRIVATE_HNDL);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_follow_redirect call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Session-wide form of the redirect limit; no record is involved, so only max_redirects is
	 * bound.
	 */
	public static void set_follow_redirect(Number max_redirects) {

		String sql = "begin "
				+ "	utl_http.set_follow_redirect(?); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setNumber(cs, 1, max_redirects);
	     
	     cs.executeUpdate();
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_follow_redirect call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Reads the session's redirect limit into a local variable and copies it into the caller's
	 * Number through position 1.
	 */
	public static void get_follow_redirect(Number max_redirects) {

		String sql = "declare max_redirects number;"
		        + "begin "
				+ "	utl_http.get_follow_redirect(max_redirects); "
				+ " ? := max_redirects;"
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.registerNumber(cs, 1);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getNumber(cs, 1, max_redirects);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_follow_redirect call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Sets the session's default body character set. The next two overloads apply a charset to a
	 * single request or a single response and return the record fields afterwards.
	 */
	public static void set_body_charset(Varchar2 charset) {

		String sql = "begin "
				+ "	utl_http.set_body_charset(?); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, charset);
	     
	     cs.executeUpdate();
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_body_charset call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Request overload: the record goes in at 1 to 4, charset at 5, and the record comes back at 6
	 * to 9.
	 */
	public static void set_body_charset(req r, Varchar2 charset) {

		String sql = "declare request utl_http.req; begin "
				+ "	request.url := ?; "
				+ "	request.method := ?; "
				+ "	request.http_version := ?; "
				+ "	request.private_hndl := ?; "
				+ "	utl_http.set_body_charset(request, ?); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setVarchar2(cs, 5, charset);
	
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerNumber(cs, 9);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 6, r.URL);
	     StatementTools.getVarchar2(cs, 7, r.METHOD);
	     StatementTools.getVarchar2(cs, 8, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 9, r.PRIVATE_HNDL);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_body_charset call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Response overload: the record starts with status_code, so positions 1 and 6 are numbers,
	 * while the request overload starts with a VARCHAR2 url.
	 */
	public static void set_body_charset(resp r, Varchar2 charset) {

		String sql = "declare response utl_http.resp; begin "
				+ "	response.status_code := ?; "
				+ "	response.reason_phrase := ?; "
				+ "	response.http_version := ?; "
				+ "	response.private_hndl := ?; "
				+ "	utl_http.set_body_charset(response, ?); "
				+ "	? := response.status_code; "
				+ "	? := response.reason_phrase; "
				+ "	? := response.http_version; "
				+ "	? := response.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setNumber(cs, 1, r.STATUS_CODE);
	     StatementTools.setVarchar2(cs, 2, r.REASON_PHRASE);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setVarchar2(cs, 5, charset);
	
	     StatementTools.registerNumber(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerNumber(cs, 9);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getNumber(cs, 6, r.STATUS_CODE);
	     StatementTools.getVarchar2(cs, 7, r.REASON_PHRASE);
	     StatementTools.getVarchar2(cs, 8, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 9, r.PRIVATE_HNDL);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_body_charset call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Reads the session's body charset into a local variable and copies it into the caller's
	 * Varchar2; the overload below returns a new Varchar2 instead of filling one.
	 */
	public static void get_body_charset(Varchar2 charset) {

		String sql = "declare charset varchar2(32767); "
				+ "begin "
				+ "	utl_http.get_body_charset(charset); "
				+ " ? := charset; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.registerVarchar2(cs, 1);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 1, charset);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_body_charset call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Returns a fresh Varchar2 holding the function result registered at position 1, so the caller
	 * gets an object separate from any other.
	 */
	public static Varchar2 get_body_charset() {

		String sql = "begin "
				+ "	? := utl_http.get_body_charset(); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.registerVarchar2(cs, 1);
	     
	     cs.executeUpdate();
	     
	     Varchar2 charset = new Varchar2();
	     StatementTools.getVarchar2(cs, 1, charset);
	     
	     return charset;
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_body_charset call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Session-wide persistent-connection setting: the flag goes through the character conversion
	 * at 1 and the connection limit binds at 2.
	 */
	public static void set_persistent_conn_support(Boolean enable, Number maxx_conns) {

		String sql = "begin "
				+ "	utl_http.set_persistent_conn_support(valmgr.char2bool(?) ,?); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1,
	    		 (enable != null) ? TypeUtils.bool_char(enable) : null);
	     StatementTools.setNumber(cs, 2, maxx_conns);
	     
	     cs.executeUpdate();
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_persistent_conn_support call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Per-request overload: the flag binds at 5 after the record, and the record comes back at 6
	 * to 9.
	 */
	public static void set_persistent_conn_support(req r, Boolean enable) {

		String sql = "declare request utl_http.req; begin "
				+ "	request.url := ?; "
				+ "	request.method := ?; "
				+ "	request.http_version := ?; "
				+ "	request.private_hndl := ?; "
				+ "	utl_http.set_persistent_conn_support(request, valmgr.char2bool(?)); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setVarchar2(cs, 5,
	    		 (enable != null) ? TypeUtils.bool_char(enable) : null);
	
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerNumber(cs, 9);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 6, r.URL);
	     StatementTools.getVarchar2(cs, 7, r.METHOD);
	     StatementTools.getVarchar2(cs, 8, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 9, r.PRIVATE_HNDL);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_persistent_conn_support call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Reads the session's persistent-connection settings. As in get_cookie_support, the flag
	 * returns as a character value and is converted with TypeUtils.char2bool, so enable must be
	 * non-null; the connection limit goes straight into maxx_conns.
	 */
	public static void get_persistent_conn_support(Boolean enable, Number maxx_conns) {

		String sql = "declare  enable boolean; "
		        + " maxx_conns number; "
		        + " begin "
				+ "	utl_http.get_persistent_conn_support(enable, maxx_conns); "
				+ " ? := valmgr.bool2char(enable); "
				+ " ? := maxx_conns;"
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.registerBoolean(cs, 1);
	     StatementTools.registerNumber(cs, 2);
	     
	     cs.executeUpdate();
	     
	     Varchar2 _enable = new Varchar2();
	     StatementTools.getVarchar2(cs, 1, _enable);
	     enable.assign(TypeUtils.char2bool(_enable));
	     StatementTools.getNumber(cs, 2, maxx_conns);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_persistent_conn_support call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Session-wide flag passed through the character conversion; nothing is read back.
	 */
	public static void set_response_error_check(Boolean enable) {

		String sql = "begin "
				+ "	utl_http.set_response_error_check(valmgr.char2bool(?)); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1,
	    		 (enable != null) ? TypeUtils.bool_char(enable) : null);
	     
	     cs.executeUpdate();
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_response_error_check call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Reads the flag back as a character value and assigns its converted form into enable, which
	 * must be a non-null object.
	 */
	public static void get_response_error_check(Boolean enable) {

		String sql = "declare enable boolean; "
		        + "begin "
				+ "	utl_http.get_response_error_check(enable); "
				+ " ? := valmgr.bool2char(enable); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.registerBoolean(cs, 1);
	     
	     cs.executeUpdate();
	     
	     Varchar2 _enable = new Varchar2();
	     StatementTools.getVarchar2(cs, 1, _enable);
	     enable.assign(TypeUtils.char2bool(_enable));

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_response_error_check call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Session-wide flag, bound through the same character conversion as the other boolean setters;
	 * nothing is read back.
	 */
	public static void set_detailed_excp_support(Boolean enable) {

		String sql = "begin "
				+ "	utl_http.set_detailed_excp_support(valmgr.char2bool(?)); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1,
	    		 (enable != null) ? TypeUtils.bool_char(enable) : null);
	     
	     cs.executeUpdate();
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_detailed_excp_support call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Returns the flag through valmgr.bool2char and TypeUtils.char2bool into the caller's enable
	 * object, which must not be null.
	 */
	public static void get_detailed_excp_support(Boolean enable) {

		String sql = "declare enable boolean; "
		        + "begin "
				+ "	utl_http.get_detailed_excp_support(enable); "
				+ " ? := valmgr.bool2char(enable); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.registerBoolean(cs, 1);
	     
	     cs.executeUpdate();
	     
	     Varchar2 _enable = new Varchar2();
	     StatementTools.getVarchar2(cs, 1, _enable);
	     enable.assign(TypeUtils.char2bool(_enable));
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_detailed_excp_support call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Sets the session wallet. Path and password are bound as parameters, so their text never
	 * becomes part of the SQL string.
	 */
	public static void set_wallet(Varchar2 path, Varchar2 password) {

		String sql = "begin "
				+ "	utl_http.set_wallet(?, ?); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, path);
	     StatementTools.setVarchar2(cs, 2, password);
	     
	     cs.executeUpdate();
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_wallet call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Sets a named property on one request; name and value bind at 5 and 6, and the record comes
	 * back at 7 to 10.
	 */
	public static void set_property(req r, Varchar2 name, Varchar2 value) {

		String sql = "declare request utl_http.req; begin "
				+ "	request.url := ?; "
				+ "	request.method := ?; "
				+ "	request.http_version := ?; "
				+ "	request.private_hndl := ?; "
				+ "	utl_http.set_property(request, ?, ?); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setVarchar2(cs, 5, name);
	     StatementTools.setVarchar2(cs, 6, value);
	
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerVarchar2(cs, 9);
	     StatementTools.registerNumber(cs, 10);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 7, r.URL);
	     StatementTools.getVarchar2(cs, 8, r.METHOD);
	     StatementTools.getVarchar2(cs, 9, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 10, r.PRIVATE_HNDL);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_property call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Attaches credentials to one request. username, password and scheme bind at 5 to 7, for_proxy
	 * goes through the character conversion at 8, and the record comes back at 9 to 12. They must
	 * be set before get_response sends the request.
	 */
	public static void set_authentication(req r, Varchar2 username, Varchar2 password, Varchar2 scheme, Boolean for_proxy) {

		String sql = "declare request utl_http.req; begin "
				+ "	request.url := ?; "
				+ "	request.method := ?; "
				+ "	request.http_version := ?; "
				+ "	request.private_hndl := ?; "
				+ "	utl_http.set_authentication(request, ?, ?, ?, valmgr.char2bool(?)); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setVarchar2(cs, 5, username);
	     StatementTools.setVarchar2(cs, 6, password);
	     StatementTools.setVarchar2(cs, 7, scheme);
	     StatementTools.setVarchar2(cs, 8,
	    		 (for_proxy != null) ? TypeUtils.bool_char(for_proxy) : null);
	
	     StatementTools.registerVarchar2(cs, 9);
	     StatementTools.registerVarchar2(cs, 10);
	     StatementTools.registerVarchar2(cs, 11);
	     StatementTools.registerNumber(cs, 12);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 9, r.URL);
	     StatementTools.getVarchar2(cs, 10, r.METHOD);
	     StatementTools.getVarchar2(cs, 11, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 12, r.PRIVATE_HNDL);
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_authentication call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Reads the authentication scheme and realm the server asked for. scheme and realm are seeded
	 * from the caller at 5 and 6, for_proxy is converted at 7, and the new scheme and realm return
	 * at 8 and 9 ahead of the record at 10 to 13. r must be a response obtained from get_response.
	 */
	public static void get_authentication(resp r, Varchar2 scheme, Varchar2 realm, Boolean for_proxy) {

		String sql = "declare response utl_http.resp; "
		        + "scheme varchar2(32767); "
		        + "realm varchar2(32767); "
		        + "begin "
				+ "	response.status_code := ?; "
				+ "	response.reason_phrase := ?; "
				+ "	response.http_version := ?; "
				+ "	response.private_hndl := ?; "
				+ "	scheme := ?; "
				+ "	realm := ?; "
				+ "	utl_http.get_authentication(response, scheme, realm, valmgr.char2bool(?)); "
				+ " ? := scheme; "
				+ " ? := realm; "
				+ "	? := response.status_code; "
				+ "	? := response.reason_phrase; "
				+ "	? := response.http_version; "
				+ "	? := response.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setNumber(cs, 1, r.STATUS_CODE);
	     StatementTools.setVarchar2(cs, 2, r.REASON_PHRASE);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setVarchar2(cs, 5, scheme);
	     StatementTools.setVarchar2(cs, 6, realm);
	     StatementTools.setVarchar2(cs, 7,
	    		 (for_proxy != null) ? TypeUtils.bool_char(for_proxy) : null);
	
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerVarchar2(cs, 9);
	     StatementTools.registerNumber(cs, 10);
	     StatementTools.registerVarchar2(cs, 11);
	     StatementTools.registerVarchar2(cs, 12);
	     StatementTools.registerNumber(cs, 13);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 8, scheme);
	     StatementTools.getVarchar2(cs, 9, realm);
	     StatementTools.getNumber(cs, 10, r.STATUS_CODE);
	     StatementTools.getVarchar2(cs, 11, r.REASON_PHRASE);
	     StatementTools.getVarchar2(cs, 12, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 13, r.PRIVATE_HNDL);
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_authentication call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Credentials come from a wallet entry named by alias instead of being passed in clear; alias
	 * and scheme bind at 5 and 6, for_proxy at 7, and the record returns at 8 to 11.
	 */
	public static void set_authentication_from_wallet(req r, Varchar2 alias, Varchar2 scheme, Boolean for_proxy) {

		String sql = "declare request utl_http.req; begin "
				+ "	request.url := ?; "
				+ "	request.method := ?; "
				+ "	request.http_version := ?; "
				+ "	request.private_hndl := ?; "
				+ "	utl_http.set_authentication_from_wallet(request, ?, ?, valmgr.char2bool(?)); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setVarchar2(cs, 5, alias);
	     StatementTools.setVarchar2(cs, 6, scheme);
	     StatementTools.setVarchar2(cs, 7,
	    		 (for_proxy != null) ? TypeUtils.bool_char(for_proxy) : null);
	
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerVarchar2(cs, 9);
	     StatementTools.registerVarchar2(cs, 10);
	     StatementTools.registerNumber(cs, 11);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 8, r.URL);
	     StatementTools.getVarchar2(cs, 9, r.METHOD);
	     StatementTools.getVarchar2(cs, 10, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 11, r.PRIVATE_HNDL);
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_authentication_from_wallet call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Returns how many headers the response carries. The function result is the first output
	 * placeholder, position 5, which is why the record fields start at 6. The count is read into a
	 * new Number while the record fields are written back into r.
	 */
	public static Number get_header_count(resp r) {

		String sql = "declare response utl_http.resp; "
				+ "begin "
				+ "	response.status_code := ?; "
				+ "	response.reason_phrase := ?; "
				+ "	response.http_version := ?; "
				+ "	response.private_hndl := ?; "
				+ "	? := utl_http.get_header_count(response); "
				+ " ? := response.status_code; "
				+ " ? := response.reason_phrase; "
				+ " ? := response.http_version; "
				+ "	? := response.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setNumber(cs, 1, r.STATUS_CODE);
	     StatementTools.setVarchar2(cs, 2, r.REASON_PHRASE);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	
	     StatementTools.registerNumber(cs, 5);
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerNumber(cs, 9);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getNumber(cs, 6, r.STATUS_CODE);
	     StatementTools.getVarchar2(cs, 7, r.REASON_PHRASE);
	     StatementTools.getVarchar2(cs, 8, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 9, r.PRIVATE_HNDL);
	     
	     Number header_count = new Number();
	     StatementTools.getNumber(cs, 5, header_count);
	     
	     return header_count;
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_header_count call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Returns the number of persistent connections the session holds, as a new Number read from
	 * position 1.
	 */
	public static Number get_persistent_conn_count() {

		String sql = "begin "
				+ "	? := utl_http.get_persistent_conn_count(); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.registerNumber(cs, 1);
	     
	     cs.executeUpdate();
	     
	     Number conn_count = new Number();
	     StatementTools.getNumber(cs, 1, conn_count);
	     
	     return conn_count;
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_persistent_conn_count call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Closes the session's persistent connections that match the given filters. Host, port, proxy
	 * host and proxy port bind directly; ssl goes through the character conversion. Nothing is
	 * read back.
	 */
	public static void close_persistent_conns(Varchar2 host, Number port, Varchar2 proxy_host, Number proxy_port, Boolean ssl) {

		String sql = "begin "
				+ "	utl_http.close_persistent_conns(?, ?, ?, ?, valmgr.char2bool(?)); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, host);
	     StatementTools.setNumber(cs, 2, port);
	     StatementTools.setVarchar2(cs, 3, proxy_host);
	     StatementTools.setNumber(cs, 4, proxy_port);
	     StatementTools.setVarchar2(cs, 5,
	    		 (ssl != null) ? TypeUtils.bool_char(ssl) : null);
	     
	     cs.executeUpdate();
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.close_persistent_conns call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Returns the detailed error code utl_http reports for the session, read into a new Number.
	 */
	public static Number get_detailed_sqlcode() {

		String sql = "begin "
				+ "	? := utl_http.get_detailed_sqlcode(); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.registerNumber(cs, 1);
	     
	     cs.executeUpdate();
	     
	     Number sql_code = new Number();
	     StatementTools.getNumber(cs, 1, sql_code);
	     
	     return sql_code;
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_detailed_sqlcode call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Returns the detailed error message utl_http reports for the session, in a new Varchar2.
	 */
	public static Varchar2 get_detailed_sqlerrm() {

		String sql = "begin "
				+ "	? := utl_http.get_detailed_sqlerrm(); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.registerVarchar2(cs, 1);
	     
	     cs.executeUpdate();
	     
	     Varchar2 sqlerrm = new Varchar2();
	     StatementTools.getVarchar2(cs, 1, sqlerrm);
	     
	     return sqlerrm;
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_detailed_sqlerrm call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Session-wide transfer timeout; only the number is bound.
	 */
	public static void set_transfer_timeout(Number timeout) {

		String sql = "begin "
				+ "	utl_http.set_transfer_timeout(?); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setNumber(cs, 1, timeout);
	     
	     cs.executeUpdate();
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_transfer_timeout call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Per-request timeout: timeout binds at 5 after the record fields, and the record comes back
	 * at 6 to 9.
	 */
	public static void set_transfer_timeout(req r, Number timeout) {

		String sql = "declare request utl_http.req; begin "
				+ "	request.url := ?; "
				+ "	request.method := ?; "
				+ "	request.http_version := ?; "
				+ "	request.private_hndl := ?; "
				+ "	utl_http.set_transfer_timeout(request, ?); "
				+ "	? := request.url; "
				+ "	? := request.method; "
				+ "	? := request.http_version; "
				+ "	? := request.private_hndl; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, r.URL);
	     StatementTools.setVarchar2(cs, 2, r.METHOD);
	     StatementTools.setVarchar2(cs, 3, r.HTTP_VERSION);
	     StatementTools.setNumber(cs, 4, r.PRIVATE_HNDL);
	     StatementTools.setNumber(cs, 5, timeout);
	
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerVarchar2(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerNumber(cs, 9);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 6, r.URL);
	     StatementTools.getVarchar2(cs, 7, r.METHOD);
	     StatementTools.getVarchar2(cs, 8, r.HTTP_VERSION);
	     StatementTools.getNumber(cs, 9, r.PRIVATE_HNDL);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.set_transfer_timeout call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Reads the session's timeout into a local variable and copies it into the caller's Number.
	 */
	public static void get_transfer_timeout(Number timeout) {

		String sql = "declare timeout number; "
		        + "begin "
				+ "	utl_http.get_transfer_timeout(timeout); "
				+ " ? := timeout; "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.registerNumber(cs, 1);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getNumber(cs, 1, timeout);

	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_transfer_timeout call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Creates a request context and returns its key as a new Number. The wallet values and cookie
	 * limits bind at 1 to 5, with enable_cookies converted to a character. The key can be passed
	 * to begin_request and the cookie methods, and is released with destroy_request_context.
	 */
	public static Number create_request_context(Varchar2 wallet_path, Varchar2 wallet_password, Boolean enable_cookies, Number max_cookies, Number max_cookies_per_site) {

		String sql = "declare request_context utl_http.request_context_key;"
		        + "begin "
				+ "	request_context := utl_http.create_request_context(?, ?, valmgr.char2bool(?), ?, ?); "
				+ " ? := request_context;"
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, wallet_path);
	     StatementTools.setVarchar2(cs, 2, wallet_password);
	     StatementTools.setVarchar2(cs, 3,
	    		 (enable_cookies != null) ? TypeUtils.bool_char(enable_cookies) : null);
	     StatementTools.setNumber(cs, 4, max_cookies);
	     StatementTools.setNumber(cs, 5, max_cookies_per_site);
	
	     StatementTools.registerNumber(cs, 6);
	     
	     cs.executeUpdate();
	     
	     Number context = new Number();
	     StatementTools.getNumber(cs, 6, context);
	     
	     return context;
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.create_request_context call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Releases the request context whose key is in context. The key goes in at 1 and the
	 * variable's value after the call comes back at 2 into the same Number, so the caller's object
	 * shows what utl_http left in it.
	 */
	public static void destroy_request_context(Number context) {

		String sql = "declare  request_context utl_http.request_context_key; "
		        + " begin "
		        + " request_context := ?; "
				+ "	utl_http.destroy_request_context(request_context); "
				+ " ? := request_context; "
				+ " end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setNumber(cs, 1, context);
	
	     StatementTools.registerNumber(cs, 2);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getNumber(cs, 2, context);
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.destroy_request_context call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Closes one persistent connection described by conn. The connection record is rebuilt from
	 * its five fields, with ssl passed as a character and turned into a boolean by
	 * valmgr.char2bool. After the call the fields are read back into conn, and ssl returns as text
	 * converted with TypeUtils.char_bool.
	 */
	public static void close_persistent_conn(connection conn) {

		String sql = "declare  conn utl_http.connection; "
		        + " begin "
		        + " conn.host := ?; "
		        + " conn.port := ?; "
		        + " conn.proxy_host := ?; "
		        + " conn.proxy_port := ?; "
		        + " conn.ssl := valmgr.char2bool(?); "
				+ "	utl_http.close_persistent_conn(conn); "
				+ " ? := conn.host; "
				+ " ? := conn.port; "
				+ " ? := conn.proxy_host; "
				+ " ? := conn.proxy_port; "
				+ " ? := valmgr.bool2char(conn.ssl); "
				+ " end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, conn.HOST);
	     StatementTools.setNumber(cs, 2, conn.PORT);
	     StatementTools.setVarchar2(cs, 3, conn.PROXY_HOST);
	     StatementTools.setNumber(cs, 4, conn.PROXY_PORT);
	     StatementTools.setVarchar2(cs, 5,
	    		 (conn.SSL != null) ? TypeUtils.bool_char(conn.SSL) : null);
	
	     StatementTools.registerVarchar2(cs, 6);
	     StatementTools.registerNumber(cs, 7);
	     StatementTools.registerVarchar2(cs, 8);
	     StatementTools.registerNumber(cs, 9);
	     StatementTools.registerVarchar2(cs, 10);
	     
	     cs.executeUpdate();
	     
	     StatementTools.getVarchar2(cs, 6, conn.HOST);
	     StatementTools.getNumber(cs, 7, conn.PORT);
	     StatementTools.getVarchar2(cs, 8, conn.PROXY_HOST);
	     StatementTools.getNumber(cs, 9, conn.PROXY_PORT);
	     // The ssl flag returns as text through a temporary Varchar2 and is assigned into the
	     // existing conn.SSL object, so the caller's connection keeps the same field object.
	     Varchar2 v = new Varchar2();
	     StatementTools.getVarchar2(cs, 10, v);
	     conn.SSL.assign(TypeUtils.char_bool(v));
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.close_persistent_conn call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Returns the cookie count for a request context. The function result is the first placeholder
	 * in the text, so it takes position 1 and request_context takes position 2.
	 */
	public static Number get_cookie_count(Number request_context) {

		String sql = "begin "
				+ "	? := utl_http.get_cookie_count(?); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setNumber(cs, 2, request_context);
	     
	     StatementTools.registerVarchar2(cs, 1);
	     
	     cs.executeUpdate();
	     
	     Number v = new Number();
	     StatementTools.getNumber(cs, 1, v);
	     
	     return v;
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.get_cookie_count call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Sends the caller's cookie table to utl_http.get_cookies and copies the table it returns back
	 * into cookies. The block is assembled per call: each cookie adds one record assignment,
	 * string fields travel as binds, and the filled table is flattened into one string for the
	 * return trip. The caller's table acts as both input and output.
	 */
	public static void get_cookies(cookie_table cookies, Number request_context) {
		CallableStatement cs = null;
		String str = 
		"declare l_t utl_http.cookie_table; " +
	        "s varchar2(32767); " +
	        "v_l utl_http.cookie;  " +
	        "i NUMBER; " +
	        "begin " +
	        " l_t.DELETE;";
		Number I = new Number(38, 0);
		List<Varchar2> binds = new ArrayList<Varchar2>();
		// The loop follows the caller's table from first() through next() until the index is null,
		// so sparse indexes are visited in the table's own order and an empty table adds no
		// records.
		for(I.assign(cookies.first()); Boolean.not(I.isNull()).booleanValue(); I.assign(cookies.next(I))){
			cookie c = cookies.get(I);
            // Five string fields per cookie become placeholders; expire, secure and version are
            // written into the text through toString and concatenation, and the index is written
            // as a literal so l_t keeps the caller's indexes. Example: cookies at indexes 3 and 7
            // produce l_t(3) and l_t(7) and binds 1 to 10.
            str = str +
            " v_l:=null; " +
            " v_l.name := ?; " +
            "v_l.value := ?; " +
   			"v_l.domain := ?; " +
   			"v_l.expire := " + c.EXPIRE.toString() + "; " +
   			"v_l.path := ?; " +
   			"v_l.secure := " + c.SECURE.toString() + "; " +
   			"v_l.version := " + c.VERSION + "; " +
   			"v_l.comment := ?; " +
   			" l_t(" + I.getLongValue() + "):=v_l; ";
            // These adds must stay in the order the placeholders appear above, name, value,
            // domain, path, comment, because the binds are later set purely by position.
            binds.add(c.NAME);
            binds.add(c.VALUE);
            binds.add(c.DOMAIN);
            binds.add(c.PATH);
            binds.add(c.COMMENT);
		}
		// Each cookie in the returned table becomes "@%", its index, then nine fields each
		// followed by '%'; expire is formatted with 'DD/MM/YYYY HH24:MI:SS'. s is a
		// VARCHAR2(32767), so a result longer than that raises a PL/SQL error that surfaces as
		// CoreRuntimeException.
		str = str +
        " utl_http.get_cookies(l_t, ?); " +
        " i:=l_t.FIRST; while i is not NULL loop " + 
        " s := s " +
        "||'@%' " +
        "||i " + 
        "||'%' " +
        "||l_t(i).name " +
        "||'%' " +
        "||l_t(i).value " +
        "||'%' " +
        "||l_t(i).domain " +
        "||'%'" +
        "||to_char(l_t(i).expire,'DD/MM/YYYY HH24:MI:SS')" +
        "||'%'" +
        "||l_t(i).path " +
        "||'%'" +
        "||valmgr.bool2char(l_t(i).secure) " +
        "||'%'" +
        "||l_t(i).version " +
        "||'%'" +
        "||l_t(i).comment " +
        "||'%'; " +
        " i:=l_t.NEXT(i); "+
        "end loop; " +
        "? := s; "+
        "end;";
		try {
			   
		     cs = OperationContext.get().getCurrentConnection().prepareCall(str);
		     // After the loop p is one past the last string bind, so request_context goes at p and
		     // the result at p + 1. Example: two cookies give ten binds, request_context at 11 and
		     // the output at 12.
		     int p = 1;
		     for (Varchar2 b : binds) {
		    	 StatementTools.setVarchar2(cs, p++, b);
		     }
		     StatementTools.setNumber(cs, p, request_context);
		     StatementTools.registerVarchar2(cs, p + 1);		     
		     cs.executeUpdate();		     
		     Varchar2 res = new  Varchar2();
		     StatementTools.getVarchar2(cs, p + 1, res);		     
		     // The value is null when the returned table was empty, because s starts null and the
		     // loop never appends to it; the check then leaves cookies untouched.
		     str=res.getValue();
		     if (str!=null){
		     // The text begins with "@%", so entries[0] is always empty and parsing starts at
		     // index 1.
		     String[] entries = str.split("@%");
		     for (int i=1; i<entries.length; i++){
		    	 // The limit of -1 keeps trailing empty fields, so a cookie whose comment is empty
		    	 // still yields nine fields and fields[8] stays in range. A '%' inside a name,
		    	 // value, path or comment would shift every later field.
		    	 String[] fields = entries[i].split("%", -1);
		    	 // The index text becomes a Number through a Varchar2. An existing entry at that
		    	 // index is reused and overwritten; otherwise a new cookie is stored first.
		    	 // Entries of the caller's table that utl_http did not return are kept.
		    	 I.assign(new Varchar2(fields[0]));
		    	 if (Boolean.not(cookies.exists(I)).booleanValue()){
		    		 cookies.set(I, new cookie());
		    	 }
		    	 cookie l_i = cookies.get(I);
		    	 l_i.NAME.assign(fields[1]);
		    	 l_i.VALUE.assign(fields[2]);
		    	 l_i.DOMAIN.assign(fields[3]);
		    	 // The date is parsed with the same mask the block used in to_char; changing
		    	 // either mask without the other would break this conversion.
		    	 l_i.EXPIRE.assign(new Date (fields[4], "DD/MM/YYYY HH24:MI:SS"));
		    	 l_i.PATH.assign(fields[5]);
		    	 // secure is assigned straight from the text valmgr.bool2char produced, without
		    	 // going through TypeUtils.
		    	 l_i.SECURE.assign(fields[6]);
		    	 // version is parsed from its text form; an empty field here reaches the Number
		    	 // constructor as an empty string.
		    	 l_i.VERSION.assign(new Number(fields[7]));
		    	 l_i.COMMENT.assign(fields[8]);
		     }
		     }
		   } catch (SQLException e) {
		     throw new CoreRuntimeException("utl_http.get_cookies call", e);
		   } finally {
		     StatementTools.closeStatement(cs);
		   }
	}

	/**
	 * Adds the caller's cookies to the store of the given request context. The block builds l_t
	 * exactly as get_cookies does, with the same five binds per cookie and the same literals for
	 * expire, secure, version and index. Nothing is read back, so only request_context follows the
	 * cookie binds.
	 */
	public static void add_cookies(cookie_table cookies, Number request_context) {
		CallableStatement cs = null;
		String str = 
		"declare l_t utl_http.cookie_table; " +
	        "s varchar2(32767); " +
	        "v_l utl_http.cookie;  " +
	        "i NUMBER; " +
	        "begin " +
	        " l_t.DELETE;";
		Number I = new Number(38, 0);
		List<Varchar2> binds = new ArrayList<Varchar2>();
		for(I.assign(cookies.first()); Boolean.not(I.isNull()).booleanValue(); I.assign(cookies.next(I))){
			cookie c = cookies.get(I);
            str = str +
            " v_l:=null; " +
            " v_l.name := ?; " +
            "v_l.value := ?; " +
   			"v_l.domain := ?; " +
   			"v_l.expire := " + c.EXPIRE.toString() + "; " +
   			"v_l.path := ?; " +
   			"v_l.secure := " + c.SECURE + "; " +
   			"v_l" + ".version := " + c.VERSION + "; " +
   			"v_l.comment := ?; " +
   			" l_t(" + I.getLongValue() + "):=v_l; ";
            // Same ordering rule as in get_cookies: the adds must follow the placeholder order
            // name, value, domain, path, comment.
            binds.add(c.NAME);
            binds.add(c.VALUE);
            binds.add(c.DOMAIN);
            binds.add(c.PATH);
            binds.add(c.COMMENT);
		}
		str = str +
        " utl_http.add_cookies(l_t, ?); end;";
		try {
			   
		     cs = OperationContext.get().getCurrentConnection().prepareCall(str); 

		     int p = 1;
		     for (Varchar2 b : binds) {
		    	 StatementTools.setVarchar2(cs, p++, b);
		     }
		     // request_context takes the position right after the last cookie bind; with no
		     // cookies it is position 1.
		     StatementTools.setNumber(cs, p, request_context);
		     
		     cs.executeUpdate();
		     
		   } catch (SQLException e) {
		     throw new CoreRuntimeException("utl_http.add_cookies call", e);
		   } finally {
		     StatementTools.closeStatement(cs);
		   }
	}

	/**
	 * Removes the cookies held for the given request context; only the context key is bound.
	 */
	public static void clear_cookies(Number request_context) {

		String sql = "begin "
				+ "	utl_http.clear_cookies(?); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setNumber(cs, 1, request_context);
	     
	     cs.executeUpdate();
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.clear_cookies call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Fetches a URL in one call and returns the body text in a new Varchar2. The function result
	 * is position 1, so url, proxy, wallet path and wallet password bind at 2 to 5.
	 */
	public static Varchar2 request(Varchar2 url, Varchar2 proxy, Varchar2 wallet_path, Varchar2 wallet_password) {

		String sql = "begin "
				+ "	? := utl_http.request(?, ?, ?, ?); "
				+ "end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 2, url);
	     StatementTools.setVarchar2(cs, 3, proxy);
	     StatementTools.setVarchar2(cs, 4, wallet_path);
	     StatementTools.setVarchar2(cs, 5, wallet_password);
	     
	     StatementTools.registerVarchar2(cs, 1);
	     
	     cs.executeUpdate();
	     
	     Varchar2 v = new Varchar2();
	     StatementTools.getVarchar2(cs, 1, v);
	     
	     return v;
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.request call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Fetches a URL as a series of pieces. url, max_pieces, proxy and the wallet values bind at 1
	 * to 5, and the pieces table is the output at position 6.
	 */
	public static standard.StringTable request_pieces(Varchar2 url, Number max_pieces, Varchar2 proxy, Varchar2 wallet_path, Varchar2 wallet_password) {

		String sql = "declare pieces utl_http.html_pieces; " +
				"begin " +
				"	pieces := utl_http.request_pieces(?, ?, ?, ?, ?); " +
				" ? := pieces; " +
				"end;";


	   CallableStatement cs = null;

	   try {
		   
	     cs = OperationContext.get().getCurrentConnection().prepareCall(sql); 

	     StatementTools.setVarchar2(cs, 1, url);
	     StatementTools.setNumber(cs, 2, max_pieces);
	     StatementTools.setVarchar2(cs, 3, proxy);
	     StatementTools.setVarchar2(cs, 4, wallet_path);
	     StatementTools.setVarchar2(cs, 5, wallet_password);
	     
	     // A PL/SQL index-by table can only be registered as an output through the Oracle driver's
	     // own statement interface, so the standard CallableStatement is unwrapped here.
	     OracleCallableStatement ops = cs.unwrap(OracleCallableStatement.class);
	     
	     String[] s = new String[1000];
	     // The output is registered with room for 1000 elements of up to 32000 characters each;
	     // the array s only supplies that element count.
	     ops.registerIndexTableOutParameter(6, s.length, java.sql.Types.VARCHAR, 32000);
	     
	     ops.executeUpdate();
	     
	     s = (String[]) ops.getPlsqlIndexTable(6);
	     standard.StringTable st = new standard.StringTable();
	     	     
	     return st;
	     
	   } catch (SQLException e) {
	     throw new CoreRuntimeException("utl_http.request_pieces call", e);
	   } finally {
	     StatementTools.closeStatement(cs);
	   }

	}

	/**
	 * Sends the caller's connection table to utl_http.get_persistent_conns and copies the returned
	 * table back into connections. Host and proxy host travel as binds, two per entry, while port,
	 * proxy port and ssl are written into the block as literals. The filled table returns as one
	 * flattened string that is split and parsed here.
	 */
	public static void get_persistent_conns(connection_table connections) {
		CallableStatement cs = null;
		String str = 
		"declare l_t utl_http.connection_table; " +
	        "s varchar2(32767); " +
	        "v_l utl_http.connection;  " +
	        "i NUMBER; " +
	        "begin " +
	        " l_t.DELETE;";
		Number I = new Number(38, 0);
		List<Varchar2> binds = new ArrayList<Varchar2>();
		for(I.assign(connections.first()); Boolean.not(I.isNull()).booleanValue(); I.assign(connections.next(I))){
			connection c = connections.get(I);
            // The two adds must match the two placeholders of each entry in order, host then
            // proxy_host; the numeric and boolean fields need no bind because they are
            // concatenated into the text.
            binds.add(c.HOST);
            binds.add(c.PROXY_HOST);
            str = str +
            " v_l:=null; " +
            " v_l.host := ?; " +
            "v_l.port := " + c.PORT + "; " +
   			"v_l.proxy_host := ?; " +
   			"v_l.proxy_port := " + c.PROXY_PORT + "; " +
   			"v_l.ssl := " + c.SSL.toString() + "; " +
   			" l_t(" + I.getLongValue() + "):=v_l; ";
		}
		// Each returned entry becomes "@%", its index, host, port, proxy host, proxy port and the
		// ssl text, separated by '%' with no separator after the last field. s is a
		// VARCHAR2(32767), so longer output raises a PL/SQL error surfaced as
		// CoreRuntimeException.
		str = str +
        " utl_http.get_persistent_conns(l_t); " +
        " i:=l_t.FIRST; while i is not NULL loop " + 
        " s:=s||'@%'||i||'%'||l_t(i).host||'%'||l_t(i).port||'%'||l_t(i).proxy_host||'%'||l_t(i).proxy_port||'%'||valmgr.bool2char(l_t(i).ssl); " +
        "  i:=l_t.NEXT(i); "+
        "end loop; " +
        "? := s; "+
        "end;";
		try {
			   
		     cs = OperationContext.get().getCurrentConnection().prepareCall(str);

		     
		     int p = 1;
		     for (Varchar2 b : binds) {
		    	 StatementTools.setVarchar2(cs, p++, b);
		     }
		     // The result is the only output and follows the binds directly: three connections
		     // give six binds and the output at position 7.
		     StatementTools.registerVarchar2(cs, p);
		     
		     cs.executeUpdate();
		     
		     Varchar2 res = new  Varchar2();
		     StatementTools.getVarchar2(cs, p, res);
		     
		     // A null result means the table came back empty, and connections is then left as it
		     // was.
		     str=res.getValue();
		     if (str!=null){
		     String[] entries = str.split("@%");
		     for (int i=1; i<entries.length; i++){
		    	 // fields holds the index, host, port, proxy host, proxy port and ssl text in that
		    	 // order; entries[0] is the empty text before the first "@%", which is why the
		    	 // loop starts at 1.
		    	 String[] fields = entries[i].split("%");		    
		    	 I.assign(new Varchar2(fields[0]));
		    	 if (Boolean.not(connections.exists(I)).booleanValue()){
		    		 // An index not yet in the caller's table gets a new connection before its
		    		 // fields are filled; existing entries are overwritten in place and indexes
		    		 // absent from the result are kept.
		    		 connections.set(I, new connection());
		    	 }
		    	 connection l_i = connections.get(I);
		    	 l_i.HOST.assign(fields[1]);
		    	 l_i.PORT.assign(new Number(fields[2]));
		    	 l_i.PROXY_HOST.assign(fields[3]);
		    	 l_i.PROXY_PORT.assign(new Number(fields[4]));
		    	 // The ssl text written by valmgr.bool2char is turned back into a Boolean with
		    	 // TypeUtils.char_bool before being assigned into the existing SSL field.
		    	 l_i.SSL.assign(TypeUtils.char_bool(new Varchar2(fields[5])));
		     }
		     }
		   } catch (SQLException e) {
		     throw new CoreRuntimeException("utl_http.get_persistent_conns call", e);
		   } finally {
		     StatementTools.closeStatement(cs);
		   }		
	}

}
