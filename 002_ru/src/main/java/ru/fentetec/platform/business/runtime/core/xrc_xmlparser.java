/*
 * Adapts an XML parser API onto backend packages looked up per session. Each public method checks
 * its parser handle and input, forwards the work to the xrc_xml or xmldom package fetched from the
 * current SessionContext, and turns a non-null error text from that call into an application
 * error. A parser value only wraps an xrc_xmldom handle, so parser state lives behind the backend.
 * The usual order is newparser, a parse variant, getdocument, then freeparser. raise_app_error is
 * the single place that maps internal error codes to messages, and a hash-keyed table of timers
 * adds up elapsed time and call counts per function name between starttimer and stoptimer.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class xrc_xmlparser extends ru.fentetec.platform.core.runtime.type.Package {
	private static final long serialVersionUID = 1L;
	/**
	 * Value holder for one parser; ID is final, so assign changes the existing handle's content
	 * instead of swapping the field, and a null argument assigns null into the handle.
	 */
	public static final class parser {
		public final xrc_xmldom.handle ID = new xrc_xmldom.handle();
		public void assign( parser other ) {
			if( other == null )
				this.ID.assign(null);
			else
				this.ID.assign(other.ID);
		}
	}
	/**
	 * Error codes understood by raise_app_error; a code outside this list is reported under
	 * internal_err.
	 */
	private static final Number internal_err = new Number(-20000);
	private static final Number parse_err = new Number(-20100);
	private static final Number file_err = new Number(-20101);
	private static final Number conn_err = new Number(-20102);
	private static final Number null_err = new Number(-20103);
	private static final Number column_value_is_null_err = new Number(-1405);
	/**
	 * One timer slot: starttimer stamps laststart, and stoptimer adds the elapsed span to
	 * totaltime and bumps count.
	 */
	private static class timerrec {
		public final Varchar2 funcname = new Varchar2();
		public final Number laststart = new Number();
		public final Number totaltime = new Number(0);
		public final Number count = new Number(0);
		public timerrec() {}
	}
	/**
	 * Sparse table of timer slots keyed by the hash of a function name; createValue lets
	 * get(idx,true) make a missing slot, and copy returns a new table filled through assign.
	 */
	private static class timerstable extends IndexByTable<Number,timerrec> {
		private static final long serialVersionUID = 1L;
		public timerstable() { super(new TableTraits<Number,timerrec>(Null.toNumber(),timerrec.class)); }
		protected timerrec createValue() { return new timerrec(); }
		public timerstable copy() {
			timerstable tbl = new timerstable();
			tbl.assign(this);
			return tbl;
		}
	}
	/**
	 * Held per package instance, so timings keep adding up for as long as this instance lives.
	 */
	private final timerstable timers = new timerstable();

    /**
     * Each branch calls raise_application_error with a prefix that tells parse, file and
     * connection failures apart, while null_err and column_value_is_null_err drop emesg and use a
     * fixed text. Example: parse_err with "bad tag" yields "Error occurred while parsing: bad
     * tag".
     */
    private void raise_app_error( Number ecode , Varchar2 _emesg ) {
    	// A Java null message is replaced by an SQL-null Varchar2 so that concat below has an
    	// object to work on.
    	Varchar2 emesg = (( _emesg  )!=null) ?  _emesg  : new Varchar2(Null.toVarchar2());
      if( (ecode.eq(parse_err).booleanValue()) ) {
         standard.raise_application_error(  ecode , new Varchar2("Error occurred while parsing: ").concat(emesg) );
      }
      else if( (ecode.eq(file_err).booleanValue()) ) {
         standard.raise_application_error(  ecode , new Varchar2("Error occurred while accessing a file or URL: ").concat(emesg) );
      }
      else if( (ecode.eq(conn_err).booleanValue()) ) {
         standard.raise_application_error(  ecode , new Varchar2("Error occurred while making connection: ").concat(emesg) );
      }
      else if( (ecode.eq(null_err).booleanValue()) ) {
         standard.raise_application_error(  ecode , new Varchar2("Null input is not allowed") );
      }
      else if( (ecode.eq(column_value_is_null_err).booleanValue()) ) {
         standard.raise_application_error(  ecode , new Varchar2("Fetched column value is NULL") );
      }
      else {
         // Unknown codes are not passed through; they are reported as internal_err, with the
         // message kept.
         standard.raise_application_error(  internal_err , new Varchar2("An internal error has occurred: ").concat(emesg) );
      }
    }
    /**
     * Initializes the xrc_xml backend for this session; the backend reports failure by filling
     * err, which is raised as internal_err.
     */
    public void xrc_initialize() {
       Varchar2 err = new Varchar2();
       xrc_xml().initialize(  err );
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  internal_err , err );
       }
    }
    /**
     * Maps a function name to a timer key; names that hash alike share one slot, and that slot's
     * funcname then holds whichever name was started last.
     */
    private Number gethash( Varchar2 funcname ) {
       return utils.hash_value2(  funcname , new Number(0) , new Number(128) );
    }
    public void starttimer( Varchar2 funcname ) {
       Number idx = gethash(  funcname );
       timers.get(idx,true).funcname.assign( funcname );
       // get(idx,true) creates the slot on first use, so a timer can be started for a name never
       // seen before.
       timers.get(idx,true).laststart.assign( utils.get_time() );
    }
    public void stoptimer( Varchar2 funcname ) {
       Number idx = gethash(  funcname );
       // Example: a slot with count 2 and totaltime 50, started at 100 and stopped at 130, ends
       // with count 3 and totaltime 80.
       timers.get(idx,true).count.assign( timers.get(idx).count.add(1) );
       timers.get(idx,true).totaltime.assign( timers.get(idx).totaltime.add(utils.get_time().subtract(timers.get(idx).laststart)) );
    }
    /**
     * Walks the keys in table order from first until next returns null, adding totaltime only for
     * slots stopped at least once, that is with count above zero.
     */
    public void dump(  ) {
       Number idx = new Number();
       Number total = new Number(0);
       idx.assign(timers.first());
       while( (!idx.isNull_booleanValue()) ) {
          if( (timers.get(idx).count.gt(0).booleanValue()) ) {
             total.assign( total.add(timers.get(idx).totaltime) );
          }
          idx.assign(timers.next(idx));
       }
    }
    public Varchar2 getreleaseversion(  ) {
       return new Varchar2("1.4.0.0");
    }
    public Varchar2 getjavareleaseversion(  ) {
       raise_app_error( Null.toNumber()  , new Varchar2("Not implemented") );
       throw OperationContext.get().getException();
    }
    public xrc_xmldom.domdocument parse( Varchar2 url ) {
       xrc_xmldom.domdocument doc = new xrc_xmldom.domdocument();
       Varchar2 err = new Varchar2(Null.toVarchar2());
       raise_app_error( Null.toNumber()  , new Varchar2("Not implemented") );
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  parse_err , err );
       }
       return doc;
    }
    /**
     * The handle is filled by xrc_xml.newparser; the returned parser is what the parse methods,
     * getdocument and freeparser take.
     */
    public parser newparser(  ) {
    	parser prs = new parser();
       xrc_xml().newparser(  prs.ID );
       return prs;
    }
    /**
     * Uses the xmldom backend, not xrc_xml; setValid takes no handle, so the validity flag is set
     * on the session's xmldom package and not on this parser alone.
     */
    public parser newparser( boolean vld ) {
    	parser prs = new parser();
       xmldom().newparser(  prs.ID );
       xmldom().setValid(  vld );
       return prs;
    }
    public void parsebufferr( xrc_xmlparser.parser p , Varchar2 document ) {
       Varchar2 err = new Varchar2(Null.toVarchar2());
       if( (p.ID==null) ) {
          raise_app_error(  null_err , null );
       }
       xmldom().parsebuffer(  p.ID , document , err );
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  parse_err , err );
       }
    }
    /**
     * Loads the document at url through xrc_xml; the null-handle check runs first, so an unset
     * parser raises null_err before any access, and a backend error text becomes parse_err.
     */
    public void parse( xrc_xmlparser.parser p , Varchar2 url ) {
       Varchar2 err = new Varchar2(Null.toVarchar2());
       if( ((p.ID.isNull()).booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       xrc_xml().parse(  p.ID , url , err );
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  parse_err , err );
       }
    }
    /**
     * Checks run handle first, then document, so a call with both null reports null_err; a null
     * document alone reports column_value_is_null_err.
     */
    public void parsebuffer( xrc_xmlparser.parser p , Varchar2 document ) {
       Varchar2 err = new Varchar2(Null.toVarchar2());
       if( ((p.ID.isNull()).booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       if( (document.isNull_booleanValue()) ) {
          raise_app_error(  column_value_is_null_err , null );
       }
       xrc_xml().parsebuffer(  p.ID , document , err );
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  parse_err , err );
       }
    }
    /**
     * Unlike parsebuffer, an unset handle makes this return quietly without parsing or raising,
     * while a null CLOB still raises column_value_is_null_err.
     */
    public void parseclob( xrc_xmlparser.parser p , Clob document ) {
       Varchar2 err = new Varchar2(Null.toVarchar2());
       if( ((p.ID.isNull()).booleanValue()) ) {
          return;
       }
       if( (document.isNull_booleanValue()) ) {
          raise_app_error(  column_value_is_null_err , null );
       }
       xrc_xml().parseclob(  p.ID , document , err );
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  parse_err , err );
       }
    }
    /**
     * Behaves like parseclob for BLOB input, including the quiet return on an unset handle.
     */
    public void parseblob( xrc_xmlparser.parser p , Blob document ) {
       Varchar2 err = new Varchar2(Null.toVarchar2());
       if( ((p.ID.isNull()).booleanValue()) ) {
          return;
       }
       if( (document.isNull_booleanValue()) ) {
          raise_app_error(  column_value_is_null_err , null );
       }
       xrc_xml().parseblob(  p.ID , document , err );
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  parse_err , err );
       }
    }
    public void parsedtd( xrc_xmlparser.parser p , Varchar2 url , Varchar2 root ) {
       Varchar2 err = new Varchar2(Null.toVarchar2());
       if( ((p.ID.isNull()).booleanValue()) ) {
          return;
       }
       raise_app_error( Null.toNumber()  , new Varchar2("Not implemented") );
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  parse_err , err );
       }
    }
    public void parsedtdbuffer( xrc_xmlparser.parser p , Varchar2 dtd , Varchar2 root ) {
       Varchar2 err = new Varchar2(Null.toVarchar2());
       if( ((p.ID.isNull()).booleanValue()) ) {
          return;
       }
       raise_app_error( Null.toNumber()  , new Varchar2("Not implemented") );
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  parse_err , err );
       }
    }
    /**
     * The CLOB is converted with toVarchar2 and handed to the same backend call as the Varchar2
     * overload; this variant checks only the DTD for null.
     */
    public void parsedtdclob( xrc_xmlparser.parser p , Clob dtd , Varchar2 root ) {
       Varchar2 err = new Varchar2(Null.toVarchar2());
       if( (dtd.isNull_booleanValue()) ) {
          raise_app_error(  column_value_is_null_err , null );
       }
       xrc_xml().parsedtdclob(  p.ID , dtd.toVarchar2() , root , err );
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  parse_err , err );
       }
    }
    public void parsedtdclob( xrc_xmlparser.parser p , Varchar2 dtd , Varchar2 root ) {
       Varchar2 err = new Varchar2(Null.toVarchar2());
       // Either an unset handle or a null DTD raises the same null_err.
       if( ((p.ID.isNull()).booleanValue())||(dtd.isNull_booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       xrc_xml().parsedtdclob(  p.ID , dtd , root , err );
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  parse_err , err );
       }
    }
    public void setbasedir( xrc_xmlparser.parser p , Varchar2 dir ) {
       Varchar2 err = new Varchar2(Null.toVarchar2());
       Number len = new Number();
       Varchar2 lastchr = new Varchar2();
       if( ((p.ID.isNull()).booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       // Reads the last character of dir: for "/tmp/" the length is 5, and substr from position 5
       // for 1 character gives "/".
       len.assign(standard.length(dir));
       lastchr.assign(standard.substr(dir,len,new Number(1)));
       if( (lastchr.ne("/").booleanValue()) ) {
          raise_app_error( Null.toNumber()  , new Varchar2("Not implemented") );
       }
       else {
          raise_app_error( Null.toNumber()  , new Varchar2("Not implemented") );
       }
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  file_err , err );
       }
    }
    public void showwarnings( xrc_xmlparser.parser p , Boolean yes ) {
       Number warn = new Number();
       if( ((p.ID.isNull()).booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       if( (yes.eq(true).booleanValue()) ) {
          warn.assign(1);
       }
       else {
          warn.assign(0);
       }
       raise_app_error( Null.toNumber()  , new Varchar2("Not implemented") );
    }
    /**
     * Passes the handle straight to xrc_xml.freeparser; unlike most methods here there is no
     * null-handle check first.
     */
    public void freeparser( xrc_xmlparser.parser p ) {
       xrc_xml().freeparser(  p.ID );
    }
    public void seterrorlog( xrc_xmlparser.parser p , Varchar2 filename ) {
       if( ((p.ID.isNull()).booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       raise_app_error( Null.toNumber()  , new Varchar2("Not implemented") );
    }
    public void setpreservewhitespace( xrc_xmlparser.parser p , Boolean yes ) {
       Number valid = new Number();
       if( ((p.ID.isNull()).booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       if( (yes.eq(true).booleanValue()) ) {
          valid.assign(1);
       }
       else {
          valid.assign(0);
       }
       raise_app_error( Null.toNumber()  , new Varchar2("Not implemented") );
    }
    /**
     * Converts the flag to the backend's numeric form, TRUE as 1 and anything else as 0, and
     * stores it for this handle through xrc_xml.
     */
    public void setvalidationmode( xrc_xmlparser.parser p , Boolean yes ) {
       Number valid = new Number();
       if( ((p.ID.isNull()).booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       if( (yes.eq(true).booleanValue()) ) {
          valid.assign(1);
       }
       else {
          valid.assign(0);
       }
       xrc_xml().setvalidationmode(  p.ID , valid );
    }
    /**
     * The backend fills valid as an out argument; only the value 1 reads back as TRUE, and any
     * other number yields FALSE.
     */
    public Boolean getvalidationmode( xrc_xmlparser.parser p ) {
       Number valid = new Number();
       if( ((p.ID.isNull()).booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       xrc_xml().getvalidationmode(  p.ID , valid );
       if( (valid.eq(1).booleanValue()) ) {
          return Boolean.TRUE;
       }
       return Boolean.FALSE;
    }
    public void setdoctype( xrc_xmlparser.parser p , xrc_xmldom.domdocumenttype dtd ) {
       if( ((p.ID.isNull()).booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       if( ((dtd.ID.isNull()).booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       raise_app_error( Null.toNumber()  , new Varchar2("Not implemented") );
    }
    public xrc_xmldom.domdocumenttype getdoctype( xrc_xmlparser.parser p ) {
       xrc_xmldom.domdocumenttype dtd = new xrc_xmldom.domdocumenttype();
       if( ((p.ID.isNull()).booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       raise_app_error( Null.toNumber()  , new Varchar2("Not implemented") );
       return dtd;
    }
    /**
     * Builds the wrapper for the parsed result: both flags are set and the handle's declaration
     * flag is copied across before xrc_xml.getdocument fills doc.ID from the parser, with no
     * null-handle check.
     */
    public xrc_xmldom.domdocument getdocument( xrc_xmlparser.parser p ) {
       xrc_xmldom.domdocument doc = new xrc_xmldom.domdocument();
       doc.initDoc = true;
		 doc.fictialInit =  true;
       doc.ID.setDeclaration(p.ID.isDeclaration());
       xrc_xml().getdocument(  p.ID , doc.ID );
       return doc;
    }
    /**
     * A Java null overwrite defaults to TRUE and is sent as 1, FALSE as 0; the CLOB goes to
     * xrc_xml.encodebase64 with that flag, and a reported error becomes file_err rather than
     * parse_err.
     */
    public void encodebase64( Clob cl , Boolean _overwrite ) {
       Boolean overwrite = (( _overwrite  )!=null) ?  _overwrite  : new Boolean(true);
       Varchar2 err = new Varchar2();
       Number over = new Number();
       if( (cl.isNull_booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       if( (overwrite.eq(true).booleanValue()) ) {
          over.assign(1);
       }
       else {
          over.assign(0);
       }
       xrc_xml().encodebase64(  cl , over , err );
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  file_err , err );
       }
    }
    /**
     * Same as the two-argument form with overwrite TRUE.
     */
    public void encodebase64( Clob cl ) {
    	encodebase64(  cl , Boolean.TRUE );
    }
    /**
     * Mirror of encodebase64: same defaulting of overwrite, same 1 or 0 flag and the same file_err
     * mapping, calling xrc_xml.decodebase64.
     */
    public void decodebase64( Clob cl , Boolean _overwrite ) {
       Boolean overwrite = (( _overwrite  )!=null) ?  _overwrite  : new Boolean(true);
       Varchar2 err = new Varchar2();
       Number over = new Number();
       if( (cl.isNull_booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
       if( (overwrite.eq(true).booleanValue()) ) {
          over.assign(1);
       }
       else {
          over.assign(0);
       }
       xrc_xml().decodebase64(  cl , over , err );
       if( (!err.isNull_booleanValue()) ) {
          raise_app_error(  file_err , err );
       }
    }
    /**
     * Same as the two-argument form with overwrite TRUE.
     */
    public void decodebase64( Clob cl ) {
    	decodebase64( cl , Boolean.TRUE );
    }

	/**
	 * The framework hook does nothing here; backend setup happens only when xrc_initialize is
	 * called.
	 */
	@Override
	public void initialize() {
	}


	/**
	 * Like getdocument, marks the wrapper with both flags, but checks the handle first and asks
	 * the xmldom backend, not xrc_xml, to create a new document bound to the parser's handle.
	 */
	public xrc_xmldom.domdocument newdocument(parser p) {
       xrc_xmldom.domdocument doc = new xrc_xmldom.domdocument();
       if( ((p.ID.isNull()).booleanValue()) ) {
          raise_app_error(  null_err , null );
       }
		 doc.initDoc = true;
		 doc.fictialInit =  true;
       xmldom().newdocument(  p.ID , doc.ID );
       return doc;
	}
	/**
	 * Looked up on every call from the current SessionContext, so each session works with its own
	 * backend package instance and this object keeps no backend reference.
	 */
	private xmldom xmldom() {
		return SessionContext.get().getPackage(xmldom.class);
	}
	private xrc_xml xrc_xml() {
		return SessionContext.get().getPackage(xrc_xml.class);
	}

}
