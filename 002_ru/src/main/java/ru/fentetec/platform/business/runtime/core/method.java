/*
 * Manages business methods: generating, compiling, dropping, reading sources and handling method
 * properties. Most public operations only replace Java-null arguments with defaults and forward to
 * two service interfaces, each looked up lazily through ServiceUtils. Local logic is limited to a
 * few places: a per-instance cache in front of generate_view, source reading through
 * MetamodelDataAccess, parsing and editing of '|'-delimited property strings, and a shared default
 * output text type. Writes that change a method, set_source and set_property, go to the service
 * first and then refresh the method's metamodel object. The default target type is one static
 * field: set_def_target writes it and pushes it into the context, and get_def_target reloads it
 * from the context or falls back to PLSQL_TEXT.
 */
package ru.fentetec.platform.business.runtime.core;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.business.runtime.type.RefCursor;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaSource;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Instance state is only the generate_view cache; the service handles and def_target are static
 * and therefore shared by every instance of this class.
 */
public final class method extends ru.fentetec.platform.core.packages.method {

	private static final long serialVersionUID = 2878145296666330385L;
    
    /**
     * Filled on first use by getService1 and getService2 and reused afterwards; no code here
     * resets them.
     */
    private static Service1 service1;
    private static Service2 service2;  
    
    private static Service1 getService1() {
        if (service1 == null) {
            service1 = ServiceUtils.lookup(Service1.class);
        }
        return service1;
    }
    
    private static Service2 getService2() {
        if (service2 == null) {
            service2 = ServiceUtils.lookup(Service2.class);
        }
        return service2;
    }
    
    /**
     * Operations delegated to Service1; most public wrappers below replace Java nulls with
     * defaults before calling these.
     */
    public interface Service1 {
        public Number generate(Varchar2 p_method_id, Number p_in_text_type, Number p_out_text_type, Boolean p_recompile, Varchar2 p_short_name, Boolean p_update_src);        
        public Varchar2 make_pack_name(Varchar2 p_class_id, Varchar2 p_short_name, Varchar2 p_id);        
        public Boolean check_stop_flag(Varchar2 p_pipe);    
        /**
         * p_text and p_err_text act as in/out arguments: the caching wrapper reads the generated
         * text and the error text back from these same objects after the call.
         */
        public Number generate_view(Varchar2 p_text,
                Varchar2 p_err_text,          
                Varchar2 p_crit_id);
        public void set_source(Varchar2 p_name,
                Varchar2 p_section,
                Varchar2 p_text,
                Boolean p_last);
        public void set_property(Varchar2 p_method_id,
                Varchar2 p_property,
                Varchar2 p_value);
        public void compile_dependence(Varchar2 p_class_id, Varchar2 p_qual, Varchar2 p_type, Boolean p_compile, Boolean p_error, Varchar2 p_new_qual, Boolean p_update_src, Boolean p_commit);        
        public void compile_methods(RefCursor p_cursor, Varchar2 p_pipe, Boolean p_compile, Boolean p_sort, Boolean p_mode);    
        public Varchar2 meth_errors(Varchar2 p_method_id, Boolean p_warn, Boolean p_title);   
        public Varchar2 get_sql_text(Number p_sid);    
        public void compile_referencing(Varchar2 p_method_id, Number p_in_text_type, Number p_out_text_type, Boolean p_self, Boolean p_compile, Varchar2 p_old_sname, Varchar2 p_new_sname, Boolean p_update_src, Boolean p_commit);    
        public Varchar2 method_signature(Varchar2 p_method_id,
                Varchar2       p_flags,
                Varchar2       p_result,
                Boolean p_parname,
                Boolean p_upclass);
    }
    
    /**
     * Separate service for dropping methods and ending sessions, resolved independently of
     * Service1.
     */
    public interface Service2 {
        public Number drop_method(Varchar2 p_method_id, Number p_in_text_type, Number p_out_text_type, Boolean p_recompile);
        public void kill_session(Varchar2 p_session);
    }

    /**
     * Number and Varchar2 wrappers of the inherited text type, section and prefix constants, for
     * callers that need platform-typed values.
     */
    public static final Number plsql_text = new Number(PLSQL_TEXT); 
    public static final Number plplus_text = new Number(PLPLUS_TEXT);
    public static final Number java_text = new Number(JAVA_TEXT);
    public static final Varchar2 public_section = new Varchar2(PUBLIC_SECTION);   
    public static final Varchar2 private_section = new Varchar2(PRIVATE_SECTION);
    public static final Varchar2 validate_section = new Varchar2(VALIDATE_SECTION); 
    public static final Varchar2 execute_section = new Varchar2(EXECUTE_SECTION);
    public static final Varchar2 parameters_section = new Varchar2(PARAMETERS_SECTION);
    public static final Varchar2 public_vars_section = new Varchar2(PUBLIC_VARS_SECTION);
    public static final Varchar2 validate_sys_section = new Varchar2(VALIDATE_SYS_SECTION);
    public static final Varchar2 execute_sys_section = new Varchar2(EXECUTE_SYS_SECTION);
    public static final Varchar2 pack_prefix = new Varchar2(PACK_PREFIX);
    public static final Varchar2 arch_prefix = new Varchar2(ARCH_PREFIX);
    
    public static final Varchar2 standalone_extension_property = new Varchar2("STANDALONE_EXTENSION");  
    public static final Varchar2  ext_v2_option = new Varchar2("CORE.PLP.EXT.V2");
    
    
    /**
     * Each instance hands a new CorePackageProviderImpl to the base package class.
     */
    public method() {
        super(new CorePackageProviderImpl());
    }
    
    // Cache of generate_view results keyed by the input text and the criterion
    private Map<String, String> gvCachedOutTexts = new HashMap<>();
    /**
     * The three maps are always written together under the same key, so a hit in gvCachedOutTexts
     * implies entries in the other two.
     */
    private Map<String, String> gvCachedErrTexts = new HashMap<>();
    private Map<String, BigDecimal> gvCachedResults = new HashMap<>();
    
    /**
     * Returns the service result for a text and criterion, reusing it for repeated calls on this
     * instance; on a hit no service call is made, and p_text and p_err_text are overwritten with
     * the outputs stored from the first call.
     */
    public Number generate_view(Varchar2 p_text,
                                Varchar2 p_err_text,
                                Varchar2 p_crit_id/* = NULL*/) {
        // A Java null criterion becomes a null Varchar2 object, so that both the key builder and
        // the service receive an object.
        if (p_crit_id == null) {
            p_crit_id = Null.toVarchar2();
        }
        
        // The key is built from the input text before the service call, because that call replaces
        // p_text's value with the generated output.
        String text = p_text.getValue();
        String crit = p_crit_id.getValue();
        // The length prefix keeps keys distinct when a part contains ':': crit "A:B" with text "C"
        // gives "3:A:B:C", while crit "A" with text "B:C" gives "1:A:B:C". A null part becomes
        // "-".
        String key = (crit == null ? "-" : crit.length() + ":" + crit) + (text == null ? "-" : ":" + text);
        
        BigDecimal result;
        if (gvCachedOutTexts.containsKey(key)) {
            p_text.assign(gvCachedOutTexts.get(key));
            p_err_text.assign(gvCachedErrTexts.get(key));
            result = gvCachedResults.get(key);
        } else {
            // On a miss the service fills p_text and p_err_text, and those values plus the number
            // are stored under the key; no code here removes entries, so they last as long as the
            // instance.
            result = getService1()
                    .generate_view(p_text, p_err_text, p_crit_id)
                    .getValue();
            gvCachedOutTexts.put(key, p_text.getValue());
            gvCachedErrTexts.put(key, p_err_text.getValue());
            gvCachedResults.put(key, result);
        }
        return new Number(result);
    }
    
    /**
     * Passes a Java null criterion, which the full form turns into a null Varchar2.
     */
    public Number generate_view(Varchar2 p_text,
                                Varchar2 p_err_text) {
        return this.generate_view(p_text,
                                  p_err_text,
                                  null);
    }


    /**
     * Joins every source line stored for the method and section, each followed by constant.LF, so
     * the result ends with a line break; a line with null text contributes only the break.
     */
    public Varchar2 get_source( Varchar2 p_name,
                                Varchar2 p_section) {
        // Java nulls become new Varchar2 objects, so that both a Java null and a null value reach
        // the same isNull check.
        if (p_name == null) {
            p_name = new Varchar2();
        }
        if (p_section == null) {
            p_section = new Varchar2();
        }
        
        if (p_name.isNull_booleanValue() || p_section.isNull_booleanValue()) {
            return Null.toVarchar2();
        }
        
        Collection<MetaSource> sources = MetamodelDataAccess.getInstance().getMethodSources(p_name.getValue(), p_section.getValue());
        // A null or empty collection yields a null Varchar2, not an empty string.
        if (sources != null && !sources.isEmpty()) {
            StringBuffer buf = new StringBuffer();
            for (MetaSource source : sources) {
                buf.append((source.getText() == null ? "" : source.getText()) + constant.LF);
            }
            return new Varchar2(buf.toString());
        } else {
            return Null.toVarchar2();
        } 
    }
    
    @Override
    public void set_source( Varchar2 p_name,
                            Varchar2 p_section,  
                            Varchar2 p_text,
                            Boolean p_last) {
        // The service write must come before the refresh below, so that the refresh picks up the
        // new source.
        getService1().set_source(p_name, p_section, p_text, p_last);
    
        // The method is looked up by p_name, the same identifier the service received as the
        // source name.
        ru.fentetec.platform.core.container.orm.metamodel.MetaMethod method = MetamodelDataAccess.getInstance().getMethodById(p_name.getValue());
        if (method != null) {
            MetamodelDataAccess.getInstance().refresh(method);
        }
    }
    
    @Override
    public void set_source( Varchar2 p_name,
                            Varchar2 p_section,
                            Varchar2 p_text) {
        // Passes a Java null for p_last; any default for it is left to the service.
        this.set_source(p_name,
                        p_section,
                        p_text,
                        null);
    }

    /**
     * Reads one property from a '|'-delimited string. A name that starts with '|' is matched
     * case-sensitively as written, and a bare flag yields "1"; any other name is matched
     * case-insensitively as '|NAME ' and so must be followed by a space. A blank name returns the
     * whole string trimmed.
     */
    @Override
    public Varchar2 extract_property( Varchar2 p_string,
                                      Varchar2 _p_property) {
        // A Java null name becomes a null value, which after trimming takes the early return
        // below.
        Varchar2 p_property = _p_property != null ? _p_property : new Varchar2(Null.toVarchar2()); 
        
        Varchar2 v_property = new Varchar2(); 
        Number pos = new Number(); 
        Number p1 = new Number(); 
        Number p2 = new Number();
        v_property.assign(standard.trim(p_property)); 
        
        if (v_property.isNull_booleanValue()) {
            return standard.trim(p_string);
        }

        // For a '|'-prefixed name every occurrence is scanned, because a match may be the start of
        // a longer name. Example: in "|FLAG|KEY val|" the name '|KEY' is found at 6, p1 = 10, the
        // next '|' is at 14 and the space is at 10, so substr(11, 14-10-1) returns "val".
        if (standard.ascii(v_property).eq(asc_dlm).booleanValue()) {
            pos.assign(1);
            do{
                p1.assign(standard.instr(p_string, v_property, pos)); 
                if (p1.gt(0).booleanValue()) {
                    p1.assign(p1.add(standard.length(v_property))); 
                    pos.assign(standard.instr(p_string, dlm, p1));
                    // The name is directly followed by '|', a flag without a value, reported as
                    // "1"; "|FLAG|" with '|FLAG' gives p1 = 6 = pos.
                    if (p1.eq(pos).booleanValue()) {
                        return new Varchar2("1"); 
                    }
                    // Only a space right after the name marks a value; any other character means a
                    // longer name, and the loop retries from the delimiter at pos.
                    p2.assign(standard.instr(p_string, new Varchar2(" "), p1)); 
                    if (p2.eq(p1).booleanValue()) {
                        if (pos.gt(0).booleanValue()) {
                            // nvl reports "1" when substr yields null for an entry with an empty
                            // value.
                            return standard.nvl(
                                standard.substr(p_string,
                                                p2.add(1), 
                                                pos.subtract(p2).subtract(new Number(1))),
                                new Varchar2("1"));
                        } else {
                            // No later delimiter: the value runs to the end of the string.
                            return standard.nvl(
                                standard.substr(p_string, 
                                                p2.add(1)),
                                new Varchar2("1"));
                        }
                    }
                } else {
                    break;
                }
            } while (!(pos.eq(0).booleanValue()));
        } else {
            // Other names are searched as '|NAME ' in upper case. Example: "|KEY val|" with "key"
            // finds pos = 1, p1 = 1+3+2 = 6 (just past the space), the next '|' is at 9, and
            // substr(6, 3) = "val".
            pos.assign(standard.instr(
                standard.upper(p_string), 
                dlm.concat(standard.upper(v_property)).concat(" "))); 
            
            if(pos.gt(0).booleanValue()) {
                p1.assign(pos.add(standard.length(v_property)).add(2));
                p2.assign(standard.instr(p_string, dlm, p1));
                if (p2.gt(0).booleanValue()) {
                    return standard.substr(p_string, p1, p2.subtract(p1));
                } else {
                    return standard.substr(p_string, p1);
                }
            }
        }
        
        // Not found in either mode yields a null Varchar2.
        return Null.toVarchar2(); 
    }   

    /**
     * Entry delimiter of property strings; asc_dlm holds its character code, used to test whether
     * a name or the next character is a delimiter.
     */
    private static final Varchar2 dlm = new Varchar2("|"); 
    private static final Number asc_dlm = new Number(standard.ascii(dlm)); 
    
    /**
     * Edits p_string in place to set, flag or remove one property, using the same '|' layout
     * extract_property reads. A value of "|" removes the entry. A name without a leading '|' gets
     * one added, and matching is case-insensitive for both kinds of name.
     */
    @Override
    public void put_property( Varchar2 p_string,
                                     Varchar2 _p_property,
                                     Varchar2 _p_value) {
        Varchar2 p_property = _p_property != null ? _p_property : new Varchar2(Null.toVarchar2()); 
        Varchar2 p_value = _p_value != null ? _p_value : new Varchar2(Null.toVarchar2());
        
        Varchar2 v_property = new Varchar2(); 
        Number pos = new Number(); 
        Number i = new Number(); 
        Number j = new Number();
        Boolean put = new Boolean(); 
        Boolean spc = new Boolean();
        
        v_property.assign(standard.trim(p_property)); 
        // Blank name: the whole string is replaced by the value, and a value of "|" clears it.
        if (v_property.isNull_booleanValue()) {
            if (p_value.eq(dlm).booleanValue()) {
                p_string.assign(Null.toVarchar2()); 
            } else {
                p_string.assign(p_value);
            }
            return;
        }

        // put is false only when the value is exactly "|", which selects removal.
        if (p_value.isNull_booleanValue()) {
            put.assign(true);
        } else {
            put.assign(p_value.ne(dlm));
        }
        
        // spc decides whether ' value' follows the name; only a '|'-prefixed name with a null
        // value is written as a bare flag '|NAME|'.
        if (standard.ascii(v_property).eq(asc_dlm).booleanValue()) {
            spc.assign(!p_value.isNull_booleanValue());
        } else {
            spc.assign(true);
            v_property.assign(dlm.concat(v_property));
        }
        
        pos.assign(1);

        // Finds the first occurrence whose next character is a space, a '|' or the end of the
        // string; on exit j is where the rest of the string resumes: the '|' after a value, the
        // '|' right after a flag, 0 when no delimiter follows the value, or null at the string's
        // end.
        while (true) {
            pos.assign(standard.instr(
                standard.upper(p_string), 
                standard.upper(v_property), 
                pos));

            if (pos.gt(0).booleanValue()) {
                i.assign(pos.add(standard.length(v_property)));
                j.assign(standard.ascii(
                    standard.substr(
                        p_string, 
                        i, 
                        new Number(1))));

                if( j.isNull_booleanValue() ) {
                    break;
                } else if( j.eq(standard.ascii(new Varchar2(" "))).booleanValue() ) {
                    j.assign(standard.instr(p_string, dlm, i.add(1))); 
                    break;
                } else if( j.eq(asc_dlm).booleanValue() ) {
                    j.assign(i); 
                    break;
                }
            } else {
                break;
            }
            // Any other next character means a longer name, so the search resumes after this
            // partial match instead of finding it again.
            pos.assign(i);
        }
        
        if( pos.gt(0).booleanValue() ) {
            // i now points at the name's last character, so substr(1, i) keeps everything up to
            // and including the name.
            i.assign(i.subtract(new Number(1)));
            // Something follows the entry, so the new text is spliced between the name and j.
            // Example: "|A 1|B 2|" with name 'B' and value "3": v_property = '|B', pos = 5, i = 7
            // holds a space, j = 9, giving "|A 1|B" + " 3" + "|" = "|A 1|B 3|".
            if( j.gt(0).booleanValue() ) {
                if( put.booleanValue() ) {
                    if( spc.booleanValue() ) {
                        p_string.assign( 
                            standard.substr(p_string, new Number(1), i)
                            .concat(" ")
                            .concat(p_value)
                            .concat(standard.substr(p_string, j))
                        );
                    } else {
                        p_string.assign( 
                            standard.substr(p_string, new Number(1), i)
                            .concat(standard.substr(p_string,j))
                        );
                    }
                } else {
                    // Removal cuts from pos, the entry's leading '|', up to but not including the
                    // '|' at j; removing 'B' from "|A 1|B 2|" gives "|A 1" + "|" = "|A 1|".
                    if( pos.gt(1).booleanValue() ) {
                        p_string.assign(
                        standard.substr(p_string, new Number(1), pos.subtract(new Number(1))).concat(standard.substr(p_string, j))
                        );
                    } else {
                        p_string.assign(standard.substr(p_string, j));
                    }
                }
            } else {
                // Nothing follows the entry: its tail is rewritten and closed with '|'.
                if( put.booleanValue() ) {
                    if( spc.booleanValue() ) {
                        p_string.assign( standard.substr(p_string, new Number(1), i).concat(" ").concat(p_value).concat(dlm) );
                    } else {
                        p_string.assign( standard.substr(p_string, new Number(1), i).concat(dlm) );
                    }
                } else {
                    // Removing the last entry keeps characters through pos, so the entry's leading
                    // '|' stays as the closing delimiter; an entry starting at position 1 empties
                    // the string.
                    if( pos.gt(1).booleanValue() ) {
                        p_string.assign( standard.substr(p_string, new Number(1), pos) );
                    } else {
                        p_string.assign(Null.toVarchar2());
                    }
                }
            }
        } else {
            // Not found: only a set appends, and a removal leaves the string unchanged. A trailing
            // '|' is dropped first because v_property brings its own; "|A 1|" with 'C' and "x"
            // becomes "|A 1" + "|C x|".
            if( put.booleanValue() ) {
                pos.assign(standard.length(p_string));
                if( spc.booleanValue() ) {
                    if( pos.gt(0)
                            .and(standard.substr(p_string, pos, new Number(1))
                            .eq(dlm))
                            .booleanValue() ) {
                        p_string.assign(standard.substr(p_string, new Number(1), pos.subtract(new Number(1))).concat(v_property).concat(" ").concat(p_value).concat(dlm));
                    } else {
                        p_string.assign(p_string.concat(v_property).concat(" ").concat(p_value).concat(dlm));
                    }
                } else {
                    if( pos.gt(0).and(standard.substr(p_string, pos, new Number(1)).eq(dlm)).booleanValue() ) {
                        p_string.assign(standard.substr(p_string, new Number(1), pos.subtract(new Number(1))).concat(v_property).concat(dlm));
                    } else {
                        p_string.assign(p_string.concat(v_property).concat(dlm));
                    }
                }
            }
        }
    }       
    
    /**
     * Defaults are null text types and recompile TRUE; Service2 does the work and its number is
     * returned unchanged.
     */
    public static Number drop_method( Varchar2 p_method_id,
                                  Number p_in_text_type,
                                  Number p_out_text_type,
                                  Boolean p_recompile) {
    	if (p_in_text_type == null){
    		p_in_text_type = Null.toNumber();
    	}    	
        if (p_out_text_type == null){
        	p_out_text_type = Null.toNumber();
        }
        if (p_recompile == null){
        	p_recompile = Boolean.TRUE;
        }
        
        return getService2().drop_method(p_method_id, p_in_text_type, p_out_text_type, p_recompile);

    }

    /**
     * The shorter overloads pass Java null for the trailing arguments, so defaults are set only in
     * the four-argument form.
     */
    public static Number drop_method( Varchar2 p_method_id,
                                  Number p_in_text_type,
                                  Number p_out_text_type) {
        Number result = null;
        result = drop_method(p_method_id,
                             p_in_text_type,
                             p_out_text_type,
                             null);
        return result;
    }
    
    public static Number drop_method( Varchar2 p_method_id,
                                  Number p_in_text_type) {
        Number result = null;
        result = drop_method(p_method_id,
                             p_in_text_type,
                             null, 
                             null);
        return result;
    }
    
    public static Number drop_method( Varchar2 p_method_id) {
        Number result = null;
        result = drop_method(p_method_id, 
                             null, 
                             null, 
                             null);
        return result;
    }


    //
    // Set default target text type
    //
    @Override
    public void set_def_target( Number p_out_text_type) {
        // A negative argument is decoded as -(t+1) only for the check: -1 checks 0 and -3 checks
        // 2. If the checked value is PLSQL_TEXT or JAVA_TEXT, the argument itself, sign included,
        // is stored; any other value becomes PLSQL_TEXT.
        Number v_txt = new Number(); 
        
        // A Java null defaults to PLSQL_TEXT.
        if (p_out_text_type == null) {
            p_out_text_type = new Number(PLSQL_TEXT);
        }
        if (p_out_text_type.lt(0).booleanValue()) {
            v_txt.assign(p_out_text_type.multiply(new Number(-1))
                                        .add(new Number(-1)));
        } else {
            v_txt.assign(p_out_text_type);
        }
        
        if (v_txt.in(new Number[]{PLSQL_TEXT, JAVA_TEXT}).booleanValue()) {
            v_txt.assign(p_out_text_type);
        } else {
            v_txt.assign(PLSQL_TEXT);
        }

        // def_target is static, so the new default applies to every caller; it is also written to
        // the context as METHOD_DEF_TARGET, the attribute name get_def_target reads when the field
        // is null.
        def_target.assign(v_txt);
        
        Context.getPackage(executor.class).set_context(new Varchar2("METHOD_DEF_TARGET"), def_target.toVarchar2());
    }

    //
    // Get default target text type
    //
    public static Number get_def_target(){ 

        // Lazily fills the shared field, first from the METHOD_DEF_TARGET context attribute in the
        // namespace formed by the installation owner plus "_USER", then with PLSQL_TEXT if that is
        // null too; once set, later calls skip the context.
        if( def_target.isNull_booleanValue() ) {
            def_target.assign(
                Context.sys_context(
                    Packages.inst_info().owner().concat("_USER"),
                    new Varchar2("METHOD_DEF_TARGET")
                ));
            
            if( def_target.isNull_booleanValue() )
                def_target.assign(PLSQL_TEXT);
        }
        
        return def_target;
    }   
    
    /**
     * One mutable Number shared by set_def_target, get_def_target and recompile; final fixes only
     * the reference, and assign changes its value.
     */
    private static final Number def_target = new Number();

    public Boolean check_stop_flag( Varchar2 p_pipe) {
        return getService1().check_stop_flag(p_pipe);
    }    
    
    /**
     * Fills defaults for Java nulls (null text types and short name, recompile TRUE, update_src
     * Boolean.NULL) and returns the Service1 result.
     */
    @Override
    public Number generate( Varchar2 p_method_id, 
                            Number p_in_text_type, 
                            Number p_out_text_type, 
                            Boolean p_recompile, 
                            Varchar2 p_short_name, 
                            Boolean p_update_src) {

    	if (p_in_text_type == null){
    		p_in_text_type = Null.toNumber();
    	}
    	if (p_out_text_type == null){
    		p_out_text_type = Null.toNumber();
    	}	
        if (p_recompile == null){
        	p_recompile = Boolean.TRUE;
        }
        if (p_short_name == null){
        	p_short_name = Null.toVarchar2();
        }	
        if (p_update_src == null){
        	p_update_src = Boolean.NULL;
        }
        
        return getService1().generate(p_method_id,
                                      p_in_text_type,
                                      p_out_text_type,
                                      p_recompile,
                                      p_short_name,
                                      p_update_src);    	  
    }
    
    /**
     * Defaults are warn FALSE and title TRUE; the overloads below pass null and so reach these
     * defaults.
     */
    public static Varchar2 meth_errors( Varchar2 p_method_id,
                                    Boolean p_warn,
                                    Boolean p_title)  {

    	if (p_warn == null){
    		p_warn = Boolean.FALSE;
    	}
    	if (p_title == null){
    		p_title = Boolean.TRUE;
    	}
    	
    	return getService1().meth_errors(p_method_id, p_warn, p_title);    	
    }

    public static Varchar2 meth_errors( Varchar2 p_method_id,
            Boolean p_warn) {
        Varchar2 result = null;
        result = meth_errors(p_method_id,
                             p_warn,
                             null);
        return result;
    }
    
    public static Varchar2 meth_errors( Varchar2 p_method_id) {
        Varchar2 result = null;
        result = meth_errors(p_method_id, 
                             null, 
                             null);
        return result;
    }


  
    
    /**
     * Picks the output type: null uses the shared default; an explicit type with recompile TRUE
     * first becomes the new shared default through set_def_target, which normalises it; with
     * recompile FALSE v_txt stays a fresh Number. Generation then runs with PLPLUS_TEXT as input.
     */
    @Override
    public Number recompile( Varchar2 p_method_id,
                             Boolean p_recompile,
                             Number p_out_text_type) {
        
        Number v_txt = new Number(); 
        
        if (p_recompile == null){
        	p_recompile = Boolean.TRUE;
        }	
        if (p_out_text_type == null){
        	p_out_text_type = Null.toNumber();
        }
        
        if (p_out_text_type.isNull_booleanValue()) {
            v_txt.assign(get_def_target());
        } else if (p_recompile.booleanValue()) {
            // This changes def_target for every later caller, not only for this call.
            set_def_target(p_out_text_type);
            v_txt.assign(def_target);
        }
        
        return this.generate(p_method_id,
                             PLPLUS_TEXT,
                             v_txt,
                             p_recompile
        );
    }
    
    /**
     * The shorter forms pass null, which the full form turns into recompile TRUE and the default
     * target.
     */
    @Override
    public Number recompile( Varchar2 p_method_id,
                             Boolean p_recompile) {
        return this.recompile(p_method_id,
                              p_recompile,
                              null);
    }
    
    @Override
    public Number recompile( Varchar2 p_method_id) {
        return this.recompile(p_method_id,
                              null,
                              null);
    }

    
    /**
     * Runs the three-argument recompile with defaults applied, and calls meth_errors for the
     * method when the result is not 0.
     */
    public void recompile( Varchar2 p_method_id,
                        Boolean p_recompile,
                        Boolean p_error,
                        Number p_out_text_type) {

        Number n = new Number();
        
        if (p_recompile == null) {
        	p_recompile = Boolean.TRUE;
        }
        if (p_error == null) {
        	p_error = Boolean.TRUE;
    	}
        if (p_out_text_type == null) {
    		p_out_text_type = Null.toNumber();
    	}	
    	
    	n.assign( recompile( 
                           p_method_id,
                           p_recompile,
                           p_out_text_type));
        
        if (!n.eq(new Number(0)).booleanValue()) {
            meth_errors(p_method_id);
        }       
    }
    
    /**
     * p_id defaults to a null value; the name itself is built by Service1.
     */
    @Override
    public Varchar2 make_pack_name( Varchar2 p_class_id,
                                     Varchar2 p_short_name,
                                     Varchar2 p_id) {
        if (p_id == null){
        	p_id = Null.toVarchar2();                               	
        }
        return getService1().make_pack_name(p_class_id, p_short_name, p_id);
    }

    @Override
    public Varchar2 make_pack_name( Varchar2 p_class_id,
                                     Varchar2 p_short_name) {
        return this.make_pack_name(p_class_id, p_short_name, null);
    }
    
    /**
     * Defaults to a null property and value, writes through Service1, then refreshes the metamodel
     * object whose properties string get_property parses; the refresh must come after the write.
     */
    @Override
    public void set_property( Varchar2 p_method_id,
            Varchar2 p_property,
            Varchar2 p_value) {
        if (p_property == null) {
        	p_property = Null.toVarchar2();	
        }
        if (p_value == null) {
        	p_value = Null.toVarchar2();	
        }
    
        getService1().set_property(p_method_id, p_property, p_value);
   		
		ru.fentetec.platform.core.container.orm.metamodel.MetaMethod method = MetamodelDataAccess.getInstance().getMethodById(p_method_id.getValue());
	   	if (method != null) {
			MetamodelDataAccess.getInstance().refresh(method);
		}
    }
    
    /**
     * Parses the method's properties string with extract_property; an unknown method id yields
     * null. With a null property name the whole trimmed properties string is returned, which is
     * what the one-argument overload gives.
     */
    public Varchar2 get_property( Varchar2 p_method_id,
                                  Varchar2 p_property) {
    	if (p_property == null) {
    		p_property = Null.toVarchar2();
    	}	
    
		ru.fentetec.platform.core.container.orm.metamodel.MetaMethod meth = MetamodelDataAccess.getInstance().getMethodById(p_method_id.getValue());
    	if (meth == null) {
    		return Null.toVarchar2();
    	}    
    	return extract_property(new Varchar2(meth.getPropertiesString()), p_property);
 	}
    
    public Varchar2 get_property(Varchar2 p_method_id) {
    	Varchar2 result = null;
        result = this.get_property(p_method_id, 
                                   null);
        return result;
    }       

    
    /**
     * Defaults: type and new_qual null, compile, error and commit TRUE, update_src Boolean.NULL;
     * p_class_id and p_qual are passed as given. The shorter overloads send Java null for trailing
     * arguments and so get these defaults.
     */
    public static void compile_dependence( Varchar2 p_class_id, 
                                  Varchar2 p_qual, 
                                  Varchar2 p_type, 
                                  Boolean p_compile, 
                                  Boolean p_error, 
                                  Varchar2 p_new_qual, 
                                  Boolean p_update_src, 
                                  Boolean p_commit) {
    
    	if (p_type == null) {
    		p_type = Null.toVarchar2();
    	}
    	if (p_compile == null) {
    		p_compile = Boolean.TRUE;
    	}
    	if (p_error == null) {
    		p_error = Boolean.TRUE;
    	}
    	if (p_new_qual == null) {
    		p_new_qual = Null.toVarchar2();
    	}
        if (p_update_src == null) {
        	p_update_src = Boolean.NULL;
    	}	
    	if (p_commit == null) {
    		p_commit = Boolean.TRUE;
    	}
    	
    	getService1().compile_dependence(p_class_id,
                           p_qual, 
                           p_type, 
                           p_compile, 
                           p_error, 
                           p_new_qual, 
                           p_update_src, 
                           p_commit);    	
    }

    public static void compile_dependence( Varchar2 p_class_id, 
                                  Varchar2 p_qual, 
                                  Varchar2 p_type, 
                                  Boolean p_compile, 
                                  Boolean p_error, 
                                  Varchar2 p_new_qual, 
                                  Boolean p_update_src) {
        compile_dependence(p_class_id,
                           p_qual, 
                           p_type, 
                           p_compile, 
                           p_error, 
                           p_new_qual, 
                           p_update_src, 
                           null);
    }
    
    public static void compile_dependence( Varchar2 p_class_id, 
                                  Varchar2 p_qual, 
                                  Varchar2 p_type, 
                                  Boolean p_compile, 
                                  Boolean p_error, 
                                  Varchar2 p_new_qual) {
        compile_dependence(p_class_id,
                           p_qual, 
                           p_type, 
                           p_compile, 
                           p_error, 
                           p_new_qual, 
                           null, 
                           null);
    }
    
    public static void compile_dependence( Varchar2 p_class_id, 
                                  Varchar2 p_qual, 
                                  Varchar2 p_type, 
                                  Boolean p_compile, 
                                  Boolean p_error) {
        compile_dependence(p_class_id,
                           p_qual, 
                           p_type, 
                           p_compile, 
                           p_error,
                           null, 
                           null, 
                           null);
    }
    
    public static void compile_dependence( Varchar2 p_class_id, 
                                  Varchar2 p_qual, 
                                  Varchar2 p_type, 
                                  Boolean p_compile) {
        compile_dependence(p_class_id,
                           p_qual, 
                           p_type, 
                           p_compile, 
                           null, 
                           null, 
                           null, 
                           null);
    }
    
    public static void compile_dependence( Varchar2 p_class_id, 
                                  Varchar2 p_qual, 
                                  Varchar2 p_type) {
        compile_dependence(p_class_id,
                           p_qual, 
                           p_type, 
                           null, 
                           null, 
                           null, 
                           null, 
                           null);
    }
    
    public static void compile_dependence( Varchar2 p_class_id, 
                                  Varchar2 p_qual) {
        compile_dependence(p_class_id,
                           p_qual, 
                           null, 
                           null, 
                           null, 
                           null, 
                           null, 
                           null);
    }
    
    /**
     * Defaults: pipe null, compile FALSE, sort TRUE, mode FALSE; the cursor is handed to Service1
     * as given.
     */
    public static void compile_methods(RefCursor p_cursor,
            Varchar2 p_pipe,
            Boolean p_compile,
            Boolean p_sort,
            Boolean p_mode) {

		if (p_pipe == null) {
			p_pipe = Null.toVarchar2();
		}
		if (p_compile == null) {
			p_compile = Boolean.FALSE;
		}
		if (p_sort == null) {
			p_sort = Boolean.TRUE;
		}
		if (p_mode == null) {
			p_mode = Boolean.FALSE;
		}
		
		getService1().compile_methods(p_cursor, p_pipe, p_compile, p_sort, p_mode);
     }
    
    public static void compile_methods(RefCursor p_cursor,
            Varchar2 p_pipe,
            Boolean p_compile,
            Boolean p_sort) {
        compile_methods(p_cursor,
                  p_pipe, 
                  p_compile, 
                  p_sort, 
                  null);
    }
    
    public static void compile_methods(RefCursor p_cursor,
            Varchar2 p_pipe,
            Boolean p_compile) {
        compile_methods(p_cursor,
                  p_pipe, 
                  p_compile, 
                  null, 
                  null);
    }

    public static void compile_methods(RefCursor p_cursor,
            Varchar2 p_pipe) {
        compile_methods(p_cursor,
                  p_pipe, 
                  null, 
                  null, 
                  null);
    }
    
    public static void compile_methods(RefCursor p_cursor) {
        compile_methods(p_cursor,
                  null, 
                  null, 
                  null, 
                  null);
    }
    
    /**
     * Plain delegations to the services, with no defaults applied.
     */
    public static Varchar2 get_sql_text(Number p_sid) {        
    	return getService1().get_sql_text(p_sid);
    }
 
    public static void kill_session(Varchar2 p_session){
        getService2().kill_session(p_session);    
    }

    /**
     * Компилировать зависимые методы.
     *
     *
     * p_method_id: Уникальный идентификатор метода
     *
     * p_in_text_type:
     *              PLSQL_TEXT
     *              JAVA_TEXT
     *              PLPLUS_TEXT
     *
     * p_out_text_type:
     *              PLSQL_TEXT
     *              JAVA_TEXT
     *              PLPLUS_TEXT
     *
     * p_self: Признак обработки константы, ссылающейся
     *         на идентифицируемый метод
     *              TRUE (обрабатывать всегда,по умолчанию)
     *              FALSE (обрабатывать только если
     *                     зависимый класс не является
     *                     исходным классом метода и
     *                     не является архитектурным)
     *
     * p_compile: Признак непосредственной компиляции
     *            скомпилировать все методы (TRUE, по
     *            умолчанию) или сгенерировать
     *
     * p_old_sname: Предыдущее значение краткого имени
     *              для dependent в исходном виде
     *
     * p_new_sname: Новое значение предыдущего краткого
     *              имени для dependent
     *              в исходном или конечном виде
     *
     * p_update_src: Признак обновления исходных текстов
     *              методов - оригинальных журналов
     *              изменений (TRUE) или нет
     *
     * p_commit: Признак фиксации транзакции при успешном
     *           завершении - TRUE (по умолчанию),FALSE
     */
	public static void compile_referencing(
              Varchar2 p_method_id,
              Number p_in_text_type,
              Number p_out_text_type,
              Boolean p_self,
              Boolean p_compile,
              Varchar2 p_old_sname,
              Varchar2 p_new_sname,
              Boolean p_update_src,
              Boolean p_commit){
    	
        // No Java null is replaced in this form; the shorter overloads below pass explicit
        // defaults instead: null text types and short names, self, compile and commit TRUE, and a
        // null update_src.
        getService1().compile_referencing(
            p_method_id,
            p_in_text_type,
            p_out_text_type,
            p_self,
            p_compile,
            p_old_sname,
            p_new_sname,
            p_update_src,
            p_commit);
    }
    
    public static void compile_referencing(
            Varchar2 p_method_id){
        compile_referencing(p_method_id, 
                            Null.toNumber(), 
                            Null.toNumber(), 
                            Boolean.TRUE, 
                            Boolean.TRUE, 
                            Null.toVarchar2(), 
                            Null.toVarchar2(), 
                            Null.toBoolean(), 
                            Boolean.TRUE);
    }
    
    
    public static void compile_referencing(
            Varchar2 p_method_id,
            Number p_in_text_type){
        compile_referencing(p_method_id,
                            p_in_text_type, 
                            Null.toNumber(), 
                            Boolean.TRUE, 
                            Boolean.TRUE, 
                            Null.toVarchar2(), 
                            Null.toVarchar2(), 
                            Null.toBoolean(), 
                            Boolean.TRUE);
    }
    
    
    public static void compile_referencing(
            Varchar2 p_method_id,
            Number p_in_text_type,
            Number p_out_text_type){
        compile_referencing(p_method_id,
                            p_in_text_type, 
                            p_out_text_type, 
                            Boolean.TRUE, 
                            Boolean.TRUE, 
                            Null.toVarchar2(), 
                            Null.toVarchar2(), 
                            Null.toBoolean(), 
                            Boolean.TRUE);
    }
    
    
    public static void compile_referencing(
            Varchar2 p_method_id,
            Number p_in_text_type,
            Number p_out_text_type,
            Boolean p_self){
        compile_referencing(p_method_id,
                            p_in_text_type, 
                            p_out_text_type, 
                            p_self, 
                            Boolean.TRUE, 
                            Null.toVarchar2(), 
                            Null.toVarchar2(), 
                            Null.toBoolean(), 
                            Boolean.TRUE);
    }
    
    
    public static void compile_referencing(
            Varchar2 p_method_id,
            Number p_in_text_type,
            Number p_out_text_type,
            Boolean p_self,
            Boolean p_compile){
        compile_referencing(p_method_id,
                            p_in_text_type, 
                            p_out_text_type, 
                            p_self, 
                            p_compile, 
                            Null.toVarchar2(), 
                            Null.toVarchar2(), 
                            Null.toBoolean(), 
                            Boolean.TRUE);
    }
    
    
    public static void compile_referencing(
            Varchar2 p_method_id,
            Number p_in_text_type,
            Number p_out_text_type,
            Boolean p_self,
            Boolean p_compile,
            Varchar2 p_old_sname){
        compile_referencing(p_method_id,
                            p_in_text_type, 
                            p_out_text_type, 
                            p_self, 
                            p_compile, 
                            p_old_sname, 
                            Null.toVarchar2(), 
                            Null.toBoolean(), 
                            Boolean.TRUE);
    }
    
    
    public static void compile_referencing(
            Varchar2 p_method_id,
            Number p_in_text_type,
            Number p_out_text_type,
            Boolean p_self,
            Boolean p_compile,
            Varchar2 p_old_sname,
            Varchar2 p_new_sname){
        compile_referencing(p_method_id,
                            p_in_text_type, 
                            p_out_text_type, 
                            p_self, 
                            p_compile, 
                            p_old_sname, 
                            p_new_sname, 
                            Null.toBoolean(), 
                            Boolean.TRUE);
    }
    
    
    public static void compile_referencing(
            Varchar2 p_method_id,
            Number p_in_text_type,
            Number p_out_text_type,
            Boolean p_self,
            Boolean p_compile,
            Varchar2 p_old_sname,
            Varchar2 p_new_sname,
            Boolean p_update_src){
        compile_referencing(p_method_id,
                            p_in_text_type, 
                            p_out_text_type, 
                            p_self, 
                            p_compile, 
                            p_old_sname, 
                            p_new_sname, 
                            p_update_src, 
                            Boolean.TRUE);
    }
	
    /**
     * Вернуть сигнатуру метода по его идентификатору
     *
     * p_method_id: Идентификатор метода
     * p_parname:   Признак вывода параметров и результата в
     *              виде имя--тип(TRUE) или тип--имя(FALSE)
     */			
	@Override
	public Varchar2 method_signature(Varchar2 p_method_id,
    		                         Varchar2 p_flags,
    		                         Varchar2 p_result,
    		                         Boolean p_parname,
    		                         Boolean p_upclass) {
    	
    	// Every argument, Java nulls included, is passed through unchanged.
    	return getService1().method_signature(p_method_id, p_flags, p_result, p_parname, p_upclass);
	}
	
    /**
     * Изменить краткое имя метода.
     *
     * p_method_id: Уникальный идентификатор метода
     *
     * p_short_name: Новое значение краткого
     *               имени для метода
     *
     * p_compile: Признак непосредственной компиляции
     *            скомпилировать все методы (TRUE, по
     *            умолчанию) или сгенерировать
     *
     * p_error: Признак извещения об ошибках
     *          присвоения краткого имени -
     *          TRUE, FALSE (по умолчанию)
     *
     * p_update_src: Признак обновления исходных текстов
     *              методов - оригинальных журналов
     *              изменений (TRUE) или нет
     */
    @Override
    public Number change_short_name(
            Varchar2 p_method_id,
            Varchar2 p_short_name,
            Boolean _p_compile,
            Boolean _p_error,
            Boolean _p_update_src) {
        // Defaults: compile TRUE, error FALSE, update_src null.
        Boolean p_compile = _p_compile != null ? _p_compile : new Boolean(true);
        Boolean p_error = _p_error != null ? _p_error : new Boolean(false);
        Boolean p_update_src = _p_update_src != null ? _p_update_src : new Boolean(Null.toBoolean());

        Number n = new Number();

        // Renaming is done by regenerating from PLPLUS_TEXT source with a null output type and the
        // new short name; a non-zero result calls meth_errors only when p_error is TRUE, and n is
        // returned either way.
        n.assign(generate(p_method_id,
                      PLPLUS_TEXT,
                      Null.toNumber(),
                      p_compile,
                      p_short_name,
                      p_update_src));

        if( n.ne(0).booleanValue() && p_error.booleanValue() ) {
            meth_errors(p_method_id);
        }
        return n;
    }	
	
}
