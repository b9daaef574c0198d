package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.audit.IAuditService;
import ru.fentetec.platform.core.container.util.StackUtils;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.ApplicationErrorException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

@PackageImplementation
public final class rtl extends ru.fentetec.platform.core.packages.rtl {

    /**
     * Holder class, so both services are looked up on first use of ServiceHolder rather than when
     * rtl is loaded. The JVM runs this initialisation once.
     */
    private static class ServiceHolder {
        private static final Service INSTANCE = ServiceUtils.lookup(Service.class);
        private static final IAuditService AUDIT_SERVICE = ServiceUtils.lookup(IAuditService.class);
    }
	/**
	 * While true, the next lock-related logging call runs lock_init_private first.
	 */
	private boolean need_init_lock = true;
	
	/**
	 * While true, the next debug call runs debug_init first to fill the fields below.
	 */
	private boolean init_debug = true;
	private int debug_level = 0;

	private String debug_dir;
	private Varchar2 debug_pipe_name = Null.toVarchar2();
	private ru.fentetec.platform.core.runtime.type.Number debug_pipe_size = Null.toNumber();
	private long debug_buffer_size;
	private boolean debug_err;

	private Varchar2 debug_buf = Null.toVarchar2();
	private String debug_file_name;
	private ru.fentetec.platform.core.runtime.type.Number debug_file_handle = Null.toNumber();
	private int debug_file_start;
	private ru.fentetec.platform.core.runtime.type.Number debug_file_pos = Null.toNumber();
    
   
    @PackageImplFunction(name = "get_debug_info")
    public void get_debug_info( 
        @PackageImplFunctionParam(name = "dlevel", base = "pls_integer", dir = "out")
            ru.fentetec.platform.core.runtime.type.Number dlevel, 
        @PackageImplFunctionParam(name = "buf_size", base = "pls_integer", dir = "out")
            ru.fentetec.platform.core.runtime.type.Number buf_size, 
        @PackageImplFunctionParam(name = "pipe_name", base = "varchar2", dir = "out")
            Varchar2 pipe_name, 
        @PackageImplFunctionParam(name = "pipe_size", base = "pls_integer", dir = "out")
            ru.fentetec.platform.core.runtime.type.Number pipe_size
    ) {
        // Settings are read only after initialisation, so callers never get the uninitialised
        // defaults.
        if(init_debug)
            debug_init();
      
        dlevel.assign( debug_level );
        buf_size.assign( debug_buffer_size );
        pipe_name.assign(debug_pipe_name);
        pipe_size.assign( debug_pipe_size );
    }
	
	/**
	 * Initialises the debug settings first, so the file name and handle reflect debug_init.
	 */
	public void get_debug_file( Varchar2 file_name, ru.fentetec.platform.core.runtime.type.Number file_handle) {
		if( init_debug )
			debug_init();
		file_name.assign(debug_file_name);
		file_handle.assign( debug_file_handle );
	}

	
	@PackageImplFunction(name = "debug")
    public void debug( 
        @PackageImplFunctionParam(name = "msg", base = "varchar2", dir = "in", def = "")
            Varchar2 msg, 
        @PackageImplFunctionParam(name = "dlevel", base = "pls_integer", dir="in", def="1")
            ru.fentetec.platform.core.runtime.type.Number dlevel, 
        @PackageImplFunctionParam(name = "p_put_time", base = "boolean", dir="in", def="false")
            ru.fentetec.platform.core.runtime.type.Boolean p_put_time, 
        @PackageImplFunctionParam(name = "p_dir", base = "varchar2", dir="in", def="null")
            Varchar2 p_dir, 
        @PackageImplFunctionParam(name = "p_code", base = "varchar2", dir="in", def="null")
            Varchar2 p_code) 
    {
		if( init_debug )
			debug_init();

		// The threshold is the absolute value of debug_level, so a negative level filters the same
		// as its positive value. With debug_level 0, only messages of level 0 or below pass.
		if( dlevel.le( Math.abs(debug_level) ).booleanValue() ) {
			
            // Only the first 10 characters of p_dir are read, uppercased. Each of the letters B,
            // L, P and F found there selects one target, so "bp" writes to both the buffer and the
            // pipe. With no p_dir, debug_dir decides.
            String v_dir = standard.nvl( p_dir.substr( 1, 10 ).upper().getValue(), debug_dir );
			Varchar2 v_msg = Null.toVarchar2();
			ru.fentetec.platform.core.runtime.type.Number idx = Null.toNumber();
			
			if( p_put_time.booleanValue() ) {
			
				// take the caller from the second line of the call stack and prefix the message with time and caller
				v_msg.assign(StackUtils.format_call_stack());
				// Position of the second newline in the call stack text. The caller is taken from
				// the line between the first and second newlines.
				idx = v_msg.instr( "\n", 1, 2 );
				
				if( idx.gt( 0 ).booleanValue() ) {
					// The caller line starts one character after the first newline. It runs up to
					// but not including the second newline, so its length is idx - i.
					int i = v_msg.instr( "\n" ).getIntValue()+1;
					v_msg.assign(v_msg.substr( i, idx.subtract( i ).getIntValue() ));
					i = v_msg.instr( " " ).getIntValue();
					// Swaps the two halves around the first space and joins them with a colon. For
					// example, a line "12 PKG" becomes "PKG:12".
					v_msg.assign(v_msg.substr( i+1 )
					        .concat( ":" )
					        .concat( v_msg.substr( 1, i-1 ) ));
				} else
				    v_msg.assign( (String)null);
				
				v_msg.assign( getdate()
				        .to_char( "HH24:MI:SS - " )
				        .concat( v_msg )
				        .concat( " - " )
				        .concat( msg ));
			} else
				v_msg.assign(msg);

            if( v_dir.indexOf("B") >= 0 )
                Packages.stdio().put_buf(v_msg, ru.fentetec.platform.core.runtime.type.Boolean.TRUE,
                        ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
            if( v_dir.indexOf("L") >= 0 )
                rtl.write_log(new Varchar2("D"), v_msg, Null.toNumber(), p_code);
            if( v_dir.indexOf("P") >= 0 )
                stdio.put_pipe(v_msg, debug_pipe_name, Null.toNumber(), debug_pipe_size,
                        ru.fentetec.platform.core.runtime.type.Boolean.TRUE, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
            
            // The file is opened on first use, only when no handle has been recorded yet. A
            // negative result from open, write or flush is stored as the handle. After that the
            // handle is neither null nor positive, so later calls skip the file.
            if( v_dir.indexOf("F") >= 0 ) try {
                if( debug_file_handle.isNull_booleanValue() )
                    idx = set_debugfile((String)null, true );
                if( debug_file_handle.gt( 0 ).booleanValue() ) {
                    idx = Packages.stdio().write_str(debug_file_handle, v_msg, Null.toNumber(), stdio.WINTEXT);
                    // Flush only after a write that reported a positive result.
                    if( idx.gt( 0 ).booleanValue() )
                        idx = Packages.stdio().f_flush( debug_file_handle );
                }
                if( idx.lt( 0 ).booleanValue() )
                    debug_file_handle.assign(idx);
            } catch(ApplicationErrorException e) {
                // A handle of 0 stops both reopening and writing for the rest of the session. The
                // error still reaches the caller.
                debug_file_handle.assign( 0 );
                throw e;
            }
        } 
        
    }

	
	public void debug( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel,
	        ru.fentetec.platform.core.runtime.type.Boolean p_put_time, Varchar2 p_dir ) {
		debug( msg, dlevel, p_put_time, p_dir, Null.toVarchar2() );
	}

	public void debug( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel,
	        ru.fentetec.platform.core.runtime.type.Boolean p_put_time ) {
		debug( msg, dlevel, p_put_time, Null.toVarchar2(), Null.toVarchar2() );
	}
	
	public void debug( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel ) {
		debug( msg, dlevel, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toVarchar2(), Null.toVarchar2() );
	}
	
	public void debug( Varchar2 msg ) {
		debug( msg, new ru.fentetec.platform.core.runtime.type.Number( 1 ), ru.fentetec.platform.core.runtime.type.Boolean.FALSE,
		        Null.toVarchar2(), Null.toVarchar2() );
	}
	

	@PackageImplFunction(name = "debug_pipe")
    public void debug_pipe(
        @PackageImplFunctionParam(name = "msg", base = "varchar2", dir = "in")
            Varchar2 msg, 
        @PackageImplFunctionParam(name = "dlevel", base = "pls_integer", dir = "in", def = "1")
            ru.fentetec.platform.core.runtime.type.Number dlevel, 
        @PackageImplFunctionParam(name = "p_put_time", base = "boolean", dir = "in", def = "false")
            ru.fentetec.platform.core.runtime.type.Boolean p_put_time)
    {
		// Routes to the pipe only, whatever debug_dir holds.
		debug( msg, dlevel, p_put_time, debug2pipe );
	}
	
	
	public void debug_pipe( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel ) {
		debug_pipe( msg, dlevel, ru.fentetec.platform.core.runtime.type.Boolean.FALSE );
	}

	public void debug_pipe( Varchar2 msg ) {
		debug_pipe( msg, new ru.fentetec.platform.core.runtime.type.Number( 1 ), ru.fentetec.platform.core.runtime.type.Boolean.FALSE );
	}

	
	public void debug_file( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel,
	        ru.fentetec.platform.core.runtime.type.Boolean p_put_time ) {
		debug( msg, dlevel, p_put_time, debug2file );
	}

	public void debug_file( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel ) {
		debug_file( msg, dlevel, ru.fentetec.platform.core.runtime.type.Boolean.FALSE );
	}

	public void debug_file( Varchar2 msg ) {
		debug_file( msg, new ru.fentetec.platform.core.runtime.type.Number( 1 ), ru.fentetec.platform.core.runtime.type.Boolean.FALSE );
	}

	
	@PackageImplFunction(name = "debug_log")
    public void debug_log(
        @PackageImplFunctionParam(name = "msg", base = "varchar2", dir = "in")
            Varchar2 msg, 
        @PackageImplFunctionParam(name = "dlevel", base = "number", dir = "def")
            ru.fentetec.platform.core.runtime.type.Number dlevel, 
        @PackageImplFunctionParam(name = "p_put_time", base = "boolean", dir = "def")
            ru.fentetec.platform.core.runtime.type.Boolean p_put_time, 
        @PackageImplFunctionParam(name = "p_code", base = "varchar2", dir = "def")
            Varchar2 p_code) 
    {
		// Routes to the log only and keeps p_code for the log record.
		debug( msg, dlevel, p_put_time, debug2log, p_code );
	}

	
	public void debug_log( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel,
	        ru.fentetec.platform.core.runtime.type.Boolean p_put_time ) {
		debug_log( msg, dlevel, p_put_time, Null.toVarchar2() );
	}

	public void debug_log( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel ) {
		debug_log( msg, dlevel, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toVarchar2() );
	}

	public void debug_log( Varchar2 msg ) {
		debug_log( msg, new ru.fentetec.platform.core.runtime.type.Number( 1 ), ru.fentetec.platform.core.runtime.type.Boolean.FALSE,
		        Null.toVarchar2() );
	}
	

	public void debug_buf( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel,
	        ru.fentetec.platform.core.runtime.type.Boolean p_put_time ) {
		debug( msg, dlevel, p_put_time, debug2buf );
	}

	public void debug_buf( Varchar2 msg, ru.fentetec.platform.core.runtime.type.Number dlevel ) {
		debug_buf( msg, dlevel, ru.fentetec.platform.core.runtime.type.Boolean.FALSE );
	}

	public void debug_buf( Varchar2 msg ) {
		debug_buf( msg, new ru.fentetec.platform.core.runtime.type.Number( 1 ), ru.fentetec.platform.core.runtime.type.Boolean.FALSE );
	}

	
	public Varchar2 get_debug_text( Varchar2 ddir, ru.fentetec.platform.core.runtime.type.Boolean p_clear ) {
		Varchar2 g_text = Null.toVarchar2();
        ru.fentetec.platform.core.runtime.type.Number pos;
        String v_dir = ddir.getValue();
        
		// Text left in debug_buf by a call that failed with ValueErrorException is returned first.
		// This happens before initialisation and before the flag is reset.
		if( debug_err )
			g_text.assign( debug_buf.concat(lf$) );
		if( init_debug )
			debug_init();
		debug_err = false;
		
		// Only the first letter of ddir selects the source. debug() instead scans several letters.
		if(v_dir != null && v_dir.length()>0 )
			v_dir=v_dir.substring(0,1).toUpperCase();
		v_dir = standard.nvl( v_dir, debug_dir );
		
		try {
			if( v_dir.equals("B") )
				g_text.assign(Packages.stdio().get_buf_text());
			else if( v_dir.equals("L") )
				ServiceHolder.INSTANCE.get_diary_rtl(g_text, cur_user_ID().getIntValue());
			else if( v_dir.equals("P") )
				g_text.assign(stdio.get_pipe_text(debug_pipe_name, new ru.fentetec.platform.core.runtime.type.Number( 0 )));
			else if( v_dir.equals("F") ) try {
				if( debug_file_handle.gt( 0 ).booleanValue() ) {
					// Reading resumes from the saved position. If the file is shorter than the
					// recorded start, the start moves back to the seek result.
					pos = Packages.stdio().f_seek(debug_file_handle, debug_file_pos, new ru.fentetec.platform.core.runtime.type.Number( 0 ));
					if( pos.ge( 0 ).booleanValue() ) {
						if( pos.lt( debug_file_start ).booleanValue() )
							debug_file_start = pos.getIntValue();
						debug_file_pos.assign( pos );
						// Each line read advances the saved position by the count read_str
						// returns. The loop ends on a zero or negative result.
						while( (pos = Packages.stdio().read_str(debug_file_handle, debug_buf, stdio.WINTEXT )).le( 0 ).booleanValue() == false ) {
						    debug_file_pos.assign( debug_file_pos.add(pos) );
							g_text.assign(g_text.concat(debug_buf).concat(lf$));
						}
					}
				
					// A negative read result disables the file the same way a failed write does.
					// Otherwise the position rewinds to the start, so the next call reads the same
					// lines again.
					if( pos.lt( 0 ).booleanValue() )
						debug_file_handle.assign( pos );
					else
						debug_file_pos.assign( debug_file_start );
				}
			} catch(ApplicationErrorException e) {
				debug_file_handle.assign( 0 );
				throw e;
			}
				
			// Cleared only after success. On ValueErrorException the last line read stays in
			// debug_buf and the error flag is set, so the next call returns that line first.
			debug_buf.assign( Null.toVarchar2() );
			
		} catch(ValueErrorException e) {
			debug_err = true;
		}
		
		return( g_text );
	}
	
	
	public Varchar2 get_debug_text( Varchar2 ddir ) {
		return get_debug_text( ddir, ru.fentetec.platform.core.runtime.type.Boolean.TRUE );
	}


	public Varchar2 get_debug_text() {
		return get_debug_text( debug2buf, ru.fentetec.platform.core.runtime.type.Boolean.TRUE );
	}
	
	
	/**
	 * The write_log overloads pass false for the autonomous-transaction flag. The writelog
	 * overloads pass true.
	 */
	public static void write_log( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
            Varchar2 p_code, Varchar2 p_user, ru.fentetec.platform.core.runtime.type.Number p_audsid ) {
        write_log(p_topic, p_text, p_id, p_code, p_user, p_audsid, false);
	}
	
	public static void write_log( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
            Varchar2 p_code, Varchar2 p_user ) {
		write_log( p_topic, p_text, p_id, p_code, p_user, null );
	}
	
	
	public static void write_log( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
	        Varchar2 p_code ) {
		write_log( p_topic, p_text, p_id, p_code, null, null );
	}

	
	public static void write_log( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id ) {
		write_log( p_topic, p_text, p_id, null, null, null );
	}

	
	public static void write_log( Varchar2 p_topic, Varchar2 p_text ) {
		write_log( p_topic, p_text, null, null, null, null );
	}

    /**
     * Plain-string variant. Strings are wrapped in Varchar2, and user and audsid are passed as
     * absent.
     */
    public static void write_log( String p_topic, String p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
            String p_code ) {
        write_log(new Varchar2(p_topic), new Varchar2(p_text), p_id, new Varchar2(p_code), null, null);
    }

    /**
     * Same as write_log, but the audit service is told to write in an autonomous transaction.
     */
    public static void writelog(Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
            Varchar2 p_code, Varchar2 p_user, ru.fentetec.platform.core.runtime.type.Number p_audsid ) {
        write_log(p_topic, p_text, p_id, p_code, p_user, p_audsid, true);
    }

	
	public static void writelog( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
	        Varchar2 p_code, Varchar2 p_user ) {
		writelog( p_topic, p_text, p_id, p_code, p_user, Null.toNumber() );
	}
	
	
	public static void writelog( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
	        Varchar2 p_code ) {
		writelog( p_topic, p_text, p_id, p_code, Null.toVarchar2(), Null.toNumber() );
	}


	public static void writelog( Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id ) {
		writelog( p_topic, p_text, p_id, Null.toVarchar2(), Null.toVarchar2(), Null.toNumber() );
	}


	public static void writelog( Varchar2 p_topic, Varchar2 p_text ) {
		writelog( p_topic, p_text, Null.toNumber(), Null.toVarchar2(), Null.toVarchar2(), Null.toNumber() );
	}

    /**
     * Java nulls become typed nulls so getValue can be called on every argument. When the current
     * DAO is read-only, nothing is written and no error is raised.
     */
    private static void write_log(Varchar2 p_topic, Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Number p_id,
            Varchar2 p_code, Varchar2 p_user, ru.fentetec.platform.core.runtime.type.Number p_audsid,
            boolean inAutonomousTransaction
    ){
        if(p_topic==null)p_topic = Null.toVarchar2();
        if(p_text==null) p_text = Null.toVarchar2();
        if(p_id==null) p_id = Null.toNumber();
        if(p_code==null) p_code = Null.toVarchar2();
        if(p_user==null) p_user = Null.toVarchar2();
        if(p_audsid==null) p_audsid = Null.toNumber();
        if(OperationContext.get().getDAO().isReadOnly()) {
            return;
        }
        ServiceHolder.AUDIT_SERVICE.writeLog(p_topic.getValue(), p_text.getValue(), p_id.getValue(), p_code.getValue(),
                p_user.getValue(), p_audsid.getValue(), inAutonomousTransaction);
    }
    
    public static long getDiaryIdSequenceNextValue(){
        return ServiceHolder.AUDIT_SERVICE.getDiaryIdSequenceNextValue();
    }
    
    /**
     * p_id, p_qual and p_text must not be Java null, because getValue is called on them directly.
     * Only p_base is defaulted.
     */
    public static void log_param(ru.fentetec.platform.core.runtime.type.Number p_id, Varchar2 p_qual, Varchar2 p_text,
            Varchar2 p_base){
        if(p_base==null)p_base=Null.toVarchar2();
        ServiceHolder.AUDIT_SERVICE.log_param(p_id.getValue(), p_qual.getValue(), p_text.getValue(), p_base.getValue());
    }
    
    public static void log_param(ru.fentetec.platform.core.runtime.type.Number p_id, Varchar2 p_qual, Varchar2 p_text){
        log_param(p_id, p_qual, p_text, null);
    }
	
    
    /**
     * p_obj_id and p_qual must not be Java null. The user is recorded both by id and as the string
     * ORA_USER.OS_USER.
     */
    public void log_vals(Varchar2 p_obj_id, Varchar2 p_qual, Varchar2 p_base, Varchar2 p_value, Varchar2 p_class_id){
        if(p_base==null)p_base=Null.toVarchar2();
        if(p_value==null)p_value=Null.toVarchar2();
        if(p_class_id==null)p_class_id=Null.toVarchar2();
        if(need_init_lock)
            lock_init_private();
        ServiceHolder.AUDIT_SERVICE.log_vals(p_obj_id.getValue(), p_qual.getValue(), p_base.getValue(),
                p_value.getValue(), cur_user_ID().getValue(), 
                cur_user_ORA_USER().concat(".").concat(cur_user_OS_USER()).getValue(), 
                p_class_id.getValue());
    }
    
    public void log_vals(Varchar2 p_obj_id, Varchar2 p_qual, Varchar2 p_base, Varchar2 p_value){
        log_vals(p_obj_id, p_qual, p_base, p_value, null);
    }
    
    public void log_vals(Varchar2 p_obj_id, Varchar2 p_qual, Varchar2 p_base){
        log_vals(p_obj_id, p_qual, p_base, null, null);
    }
    
    public void log_vals(Varchar2 p_obj_id, Varchar2 p_qual){
        log_vals(p_obj_id, p_qual, null, null, null);
    }


    /**
     * p_obj_id and p_state must not be Java null. Only p_class_id is defaulted.
     */
    public void log_state(Varchar2 p_obj_id, Varchar2 p_state, Varchar2 p_class_id){
        if(p_class_id==null)p_class_id=Null.toVarchar2();
        if(need_init_lock)
            lock_init_private();
        ServiceHolder.AUDIT_SERVICE.log_state(p_obj_id.getValue(), p_state.getValue(), cur_user_ID().getValue(), 
                cur_user_ORA_USER().concat(".").concat(cur_user_OS_USER()).getValue(), 
                p_class_id.getValue());
    }
    
    public void log_state(Varchar2 p_obj_id, Varchar2 p_state){
        log_state(p_obj_id, p_state, null);
    }



    @Deprecated
    public static void log_colls(Varchar2 p_obj_id, ru.fentetec.platform.core.runtime.type.Number p_collection,
            Varchar2 p_class_id, Varchar2 p_parent) {
        throw new RuntimeException("Метод не реализован.");
    }
    
    public static void log_colls(Varchar2 p_obj_id, ru.fentetec.platform.core.runtime.type.Number p_collection,
            Varchar2 p_class_id){
        log_colls(p_obj_id, p_collection, p_class_id, Null.toVarchar2());
    }
    
    public static void log_colls(Varchar2 p_obj_id, ru.fentetec.platform.core.runtime.type.Number p_collection){
        log_colls(p_obj_id, p_collection, Null.toVarchar2(), Null.toVarchar2());
    }
}
