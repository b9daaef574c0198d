package ru.fentetec.platform.business.runtime.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.exception.AccessDeniedException;
import ru.fentetec.platform.business.runtime.fio.FileManager;
import ru.fentetec.platform.business.runtime.fio.FileNotFoundException;
import ru.fentetec.platform.business.runtime.fio.IOException;
import ru.fentetec.platform.business.runtime.fio.InvalidOperationException;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Package implementation whose file operations return numeric status codes instead of throwing: 0
 * or a count on success, negatives on failure (-2 not found, -6512 access denied,
 * -1009/-1007/-1006 I/O failures per operation). Every public entry point initialises lazily
 * through fio_init on first use.
 */
@PackageImplementation
public final class stdio extends ru.fentetec.platform.core.packages.stdio {
	
	ServiceHolder serviceHolder = new ServiceHolder();
	private FileManager fio;
	private Map<String, String> fio_env = new HashMap<>();
	private Integer fio_pid = 0;
	private java.lang.Boolean fio_mkdir;
	private static final String LF = String.valueOf('\n');
	private int def_text;
	
	// ======= PUBLIC ACTIVE FUNCTIONS AND PROCEDURES =======
	
	//1
	@PackageImplFunction(
			name = "fdelete",
			resbase = "number"
	)
	public Number fdelete(@PackageImplFunctionParam(name = "filename_i", dir = "in", base = "varchar2") Varchar2 filename_i,@PackageImplFunctionParam(name = "p_chk", dir = "def", base = "boolean") Boolean p_chk,@PackageImplFunctionParam(name = "name_text", dir = "def", base = "number") Number name_text) {
		
		Integer i;
		String n;
		
		if (p_chk == null) {
			p_chk = Boolean.TRUE;
		}
		
		if (name_text == null) {
			name_text = Null.toNumber();
		}
		
		// fio_pid starts at 0, meaning not yet initialised; after fio_init a positive value allows
		// the operation and anything else is reported as an internal error.
		if (fio_pid.equals(0)) {
			fio_init();
		}
		if (fio_pid.intValue() > 0) {
			if ((n = filename_i.getValue()) == null) {
				return Null.toNumber();
			}
			// When fio_mkdir is set the file manager removes the path directly; otherwise the path
			// is first checked with f_info so that directories are refused.
			if (fio_mkdir) {
				try {
					i = fio.remove(correct_path(n), p_chk.booleanValue()) ? 0 : -1009;
				} catch (AccessDeniedException e) {
					i = -6512;
				} catch (IOException e) {
					i = -1009;
				} catch (FileNotFoundException e) {
					i = -2;
				} catch (InvalidOperationException e) {
					i = -39;
				}
			} else {
				Varchar2 attrs, uowner, gowner, mdate, fsize;
				Number inf;
				attrs = Null.toVarchar2();
				uowner = Null.toVarchar2();
				gowner = Null.toVarchar2();
				mdate = Null.toVarchar2();
				fsize = Null.toVarchar2();
				inf = f_info(new Varchar2(n), attrs, uowner, gowner, mdate, fsize, p_chk, new Number(def_text));
				// A null status from f_info stays null, is skipped by the next check, and then
				// fails on intValue when returned.
				i = inf.isNull_booleanValue() ? null : inf.getIntValue();
				if (i != null && i.equals(0)) {
					// directories are not removed here
					if ((attrs.substr(1, 1).eq("d")).booleanValue()) {
						i = -6512;
					} else {
						try {
							i = fio.remove(correct_path(n), p_chk.booleanValue()) ? 0 : -1009;
						} catch (AccessDeniedException e) {
							i = -6512;
						} catch (IOException e) {
							i = -1009;
						} catch (FileNotFoundException e) {
							i = -2;
						} catch (InvalidOperationException e) {
							i = -39;
						}
					}
				}
			}
			// Only reached with a non-null i, since every branch and catch above assigns it except
			// a null f_info status.
			return new Number(i.intValue());
		} else {
			Packages.message().error("EXEC", "INTERNAL_ERROR", "FDELETE", fio_pid.toString());
			return Null.toNumber();
		}
		
	}
	
	public Number fdelete(Varchar2 filename_i, Boolean p_chk){
		return fdelete(filename_i, p_chk, Null.toNumber());
	}
	
	public Number fdelete(Varchar2 filename_i){
		return fdelete(filename_i, Boolean.TRUE, Null.toNumber());
	}
	
	//2
	@PackageImplFunction(
			name = "mkdir",
			resbase = "pls_integer"
	)
	public Number mkdir(@PackageImplFunctionParam(name = "name_i", dir = "in", base = "varchar2") Varchar2 name_i,@PackageImplFunctionParam(name = "mode_i", dir = "in", base = "pls_integer") Number mode_i,@PackageImplFunctionParam(name = "p_chk", dir = "in", base = "boolean", def = "true") Boolean p_chk,@PackageImplFunctionParam(name = "name_text", dir = "in", base = "pls_integer", def = "null") Number name_text) {
		
		Integer i;
		String n;
		
		if (p_chk == null) {
			p_chk = Boolean.TRUE;
		}
		
		if (name_text == null) {
			name_text = Null.toNumber();
		}
		
		if (fio_pid.equals(0)) {
			fio_init();
		}
		if (fio_pid.intValue() > 0) {
			n = name_i.getValue();
			if (fio_mkdir) {
				try {
					i = fio.makeDirectory(correct_path(n), p_chk.booleanValue()) ? 0 : -1007;
				} catch (AccessDeniedException e) {
					i = -6512;
				} catch (IOException e) {
					i = -1007;
				}
			} else {
				// Without fio_mkdir directories can never be created, and the caller sees the
				// access-denied code -6512.
				i = -6512;
			}
			return new Number(i.intValue());
		} else {
			Packages.message().error("EXEC", "INTERNAL_ERROR", "MKDIR", fio_pid.toString());
			return Null.toNumber();
		}
		
	}
	
	public Number mkdir(Varchar2 name_i, Number mode_i, Boolean p_chk){
		return mkdir(name_i, mode_i, p_chk, Null.toNumber());
	}
	
	public Number mkdir(Varchar2 name_i, Number mode_i){
		return mkdir(name_i, mode_i, Boolean.TRUE, Null.toNumber());
	}
	
	//3
	
	public Varchar2 flist(Varchar2 dirname_i, Number dirflag_i, Boolean p_sort, Number name_text) {
		// Passes Boolean.TRUE in the p_chk position of file_list.
		return file_list(dirname_i, dirflag_i, p_sort, Boolean.TRUE, name_text);
	}
	public Varchar2 flist(Varchar2 dirname_i, Number dirflag_i, Boolean p_sort) {
		return flist (dirname_i, dirflag_i, p_sort, Null.toNumber());
	}
	public Varchar2 flist(Varchar2 dirname_i, Number dirflag_i) {
		return flist (dirname_i, dirflag_i, Boolean.NULL, Null.toNumber());
	}
	
	public Number flist(Varchar2 dirname_i, Number dirflag_i, Varchar2 filelist_o, Boolean p_sort, Boolean p_chk, Number name_text) {
		
		String n;
		Integer flag;
		
		if (p_sort == null) {
			p_sort = Boolean.NULL;
		}
		
		if (p_chk == null) {
			p_chk = Boolean.TRUE;
		}
		
		if (name_text == null) {
			name_text = Null.toNumber();
		}
		
		if (fio_pid.equals(0)) {
			fio_init();
		}
		if (fio_pid.intValue() > 0) {
			n = dirname_i.getValue();
			// A null dirflag_i is sent to listFiles as flag 0.
			flag = dirflag_i.isNull_booleanValue() ? 0 : dirflag_i.getIntValue();
			try {
				List<String> l = fio.listFiles(correct_path(n),
						p_chk.booleanValue(),
						flag
				);
				if (l.size() > 0) {
					// Every entry, including the last, ends with a newline, so three names become
					// "a\nb\nc\n"; qsort keeps that trailing separator outside the sort.
					filelist_o.assign(StringUtils.join(l.toArray(), LF) + LF);
					if (l.size() > 1) {
						// A null p_sort leaves the order from listFiles; TRUE sorts ascending and
						// FALSE descending. Single-entry lists are never sorted.
						if (!p_sort.isNull_booleanValue()) {
							stdio.qsort(filelist_o, null, p_sort);
						}
					}
					return new Number(l.size());
				} else {
					// An empty directory yields an empty string and 0, not a null result.
					filelist_o.assign("");
					return new Number(0);
				}
			} catch (AccessDeniedException e) {
				return new Number(-6512);
			} catch (IOException e) {
				return new Number(-1006);
			} catch (FileNotFoundException e) {
				return new Number(-2);
			} catch (InvalidOperationException e) {
				// For flist an invalid operation maps to -20, unlike -39 in fdelete.
				return new Number(-20);
			}
			
		} else {
			Packages.message().error("EXEC", "INTERNAL_ERROR", "FLIST", fio_pid.toString());
			return Null.toNumber();
		}
	}
	
	public Number flist(Varchar2 dirname_i, Number dirflag_i, Varchar2 filelist_o, Boolean p_sort, Boolean p_chk){
		return flist(dirname_i, dirflag_i, filelist_o, p_sort, p_chk, Null.toNumber());
	}
	
	public Number flist(Varchar2 dirname_i, Number dirflag_i, Varchar2 filelist_o, Boolean p_sort){
		return flist(dirname_i, dirflag_i, filelist_o, p_sort, Boolean.TRUE, Null.toNumber());
	}
	
	public Number flist(Varchar2 dirname_i, Number dirflag_i, Varchar2 filelist_o){
		return flist(dirname_i, dirflag_i, filelist_o, Boolean.NULL, Boolean.TRUE, Null.toNumber());
	}
	
	//4
	static public Number run(Varchar2 ev_i,
	                          Varchar2 a0_i,
	                          Varchar2 a1_i,
	                          Varchar2 a2_i,
	                          Varchar2 a3_i,
	                          Varchar2 a4_i,
	                          Varchar2 a5_i,
	                          Varchar2 a6_i,
	                          Varchar2 a7_i,
	                          Varchar2 a8_i,
	                          Varchar2 a9_i,
	                          Boolean p_env) {
		// Missing arguments become SQL-style null values so the service always receives ten
		// non-null argument objects.
		if (a0_i == null) {
			a0_i = Null.toVarchar2();
		}
		if (a1_i == null) {
			a1_i = Null.toVarchar2();
		}
		if (a2_i == null) {
			a2_i = Null.toVarchar2();
		}
		if (a3_i == null) {
			a3_i = Null.toVarchar2();
		}
		if (a4_i == null) {
			a4_i = Null.toVarchar2();
		}
		if (a5_i == null) {
			a5_i = Null.toVarchar2();
		}
		if (a6_i == null) {
			a6_i = Null.toVarchar2();
		}
		if (a7_i == null) {
			a7_i = Null.toVarchar2();
		}
		if (a8_i == null) {
			a8_i = Null.toVarchar2();
		}
		if (a9_i == null) {
			a9_i = Null.toVarchar2();
		}
		if (p_env == null) {
			p_env = Boolean.TRUE;
		}
		// The static entry point delegates to the package instance held by the context, because
		// serviceHolder is an instance field.
		return ((stdio) Context.getPackage(stdio.class)).run0(ev_i, a0_i, a1_i, a2_i, a3_i, a4_i, a5_i, a6_i, a7_i, a8_i, a9_i, p_env);
	}
	
	private Number run0(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i, Varchar2 a5_i, Varchar2 a6_i, Varchar2 a7_i, Varchar2 a8_i, Varchar2 a9_i, Boolean p_env) {
		return serviceHolder.INSTANCE.run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  a5_i,  a6_i,  a7_i,  a8_i,  a9_i,  p_env);
	}
	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i, Varchar2 a5_i, Varchar2 a6_i, Varchar2 a7_i, Varchar2 a8_i, Varchar2 a9_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  a5_i,  a6_i,  a7_i,  a8_i,  a9_i,  Boolean.TRUE);
	}
	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i, Varchar2 a5_i, Varchar2 a6_i, Varchar2 a7_i, Varchar2 a8_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  a5_i,  a6_i,  a7_i,  a8_i,  Null.toVarchar2(),  Boolean.TRUE);
	}
	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i, Varchar2 a5_i, Varchar2 a6_i, Varchar2 a7_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  a5_i,  a6_i,  a7_i,  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}
	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i, Varchar2 a5_i, Varchar2 a6_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  a5_i,  a6_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}
	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i, Varchar2 a5_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  a5_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}
	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i, Varchar2 a4_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  a4_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}
	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i, Varchar2 a3_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  a3_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}
	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i, Varchar2 a2_i) {
		return run( ev_i,  a0_i,  a1_i,  a2_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}
	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i, Varchar2 a1_i) {
		return run( ev_i,  a0_i,  a1_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}
	
	static public Number run(Varchar2 ev_i, Varchar2 a0_i) {
		return run( ev_i,  a0_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}
	
	static public Number run(Varchar2 ev_i) {
		return run( ev_i,  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Null.toVarchar2(),  Boolean.TRUE);
	}
	
	//5
	static public void qsort(Varchar2 buf, Varchar2 p_char, Boolean p_mode) {
		
		String str, asc[], desc[], sep;
		int i, length;
		
		if (p_char == null) {
			p_char = Null.toVarchar2();
		}
		
		if (p_mode == null) {
			p_mode = Boolean.TRUE;
		}
		
		if (!buf.isNull_booleanValue()) {
			str = buf.getValue();
			// The separator is used by String.split as a regular expression, so characters such as
			// "." or "|" do not split literally.
			sep = p_char.isNull_booleanValue() ? LF : p_char.getValue();
			// leading and trailing separators are kept out of the sort
			String prefix = "";
			// An empty separator would loop here forever, because every string starts with "".
			while (str.startsWith(sep)) {
				str = str.substring(sep.length());
				prefix += sep;
			}
			String suffix = "";
			while (str.endsWith(sep)) {
				str = str.substring(0, str.length() - sep.length());
				suffix += sep;
			}
			// Separators repeated inside the text produce empty pieces, which sort before all
			// non-empty ones; for example "b\n\na" becomes "\na\nb".
			asc = str.split(sep);
			// Sort arrays
			Arrays.sort(asc);
			if (!p_mode.booleanValue()) {
				length = asc.length;
				desc = new String[length];
				for (i = 0; i < length; i++) {
					// The ascending array is reversed rather than sorted again, so "a,c,b" with
					// FALSE gives "c,b,a".
					desc[length - i - 1] = asc[i];
				}
				str = StringUtils.join(desc, sep);
			} else {
				str = StringUtils.join(asc, sep);
			}
			// Leading and trailing separators come back unchanged, so "\nb\na\n" becomes
			// "\na\nb\n".
			buf.assign(prefix + str + suffix);
		}
		
	}
	
	static public void qsort(Varchar2 buf, Varchar2 p_char) {
		qsort(buf, p_char, null);
	}
	
	static public void qsort(Varchar2 buf) {
		qsort(buf, null, null);
	}
	
	//8
	@PackageImplFunction(
			name = "get_env",
			resbase = "varchar2"
	)
	public Varchar2 get_env(@PackageImplFunctionParam(name = "name", dir = "in", base = "varchar2") Varchar2 name) {
		
		if (name == null) {
			return Null.toVarchar2();
		}
		
		if (fio_pid.equals(0)) {
			fio_init();
		}
		// Initialisation failure is reported, but the lookup still runs and returns whatever the
		// environment map holds.
		if (fio_pid.intValue() <= 0) {
			Packages.message().error("EXEC", "INTERNAL_ERROR", "GETENV", fio_pid.toString());
		}
		// Names are upper-cased on both put and get, so lookups ignore case; an unknown name gives
		// a null value.
		return new Varchar2(fio_env.get(name.upper().getValue()));
		
	}
	
	public Number put_env(Varchar2 name, Varchar2 value) {
		
		if (name == null || name.isNull_booleanValue()) {
			return Null.toNumber();
		}
		
		if (value == null) {
			// A missing value is stored as an empty Varchar2, clearing the entry's value without
			// removing the key.
			value = new Varchar2();
		}
		
		
		if (fio_pid.equals(0)) {
			fio_init();
		}
		if (fio_pid.intValue() <= 0) {
			Packages.message().error("EXEC", "INTERNAL_ERROR", "PUTENV", fio_pid.toString());
		}
		fio_env.put(name.upper().getValue(), value.getValue());
		// Returns 0 for a null value, otherwise the length of the stored value.
		return value.isNull_booleanValue() ?
				new Number(0) :
				value.length();
		
	}
	
}
