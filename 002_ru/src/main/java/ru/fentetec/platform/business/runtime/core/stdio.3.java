package ru.fentetec.platform.business.runtime.core;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.OutputPackage;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.exception.AccessDeniedException;
import ru.fentetec.platform.business.runtime.exception.BufferOverflowException;
import ru.fentetec.platform.business.runtime.fio.FileManager;
import ru.fentetec.platform.business.runtime.fio.FileNotFoundException;
import ru.fentetec.platform.business.runtime.fio.IOException;
import ru.fentetec.platform.business.runtime.fio.InvalidOperationException;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

@PackageImplementation
public final class stdio extends ru.fentetec.platform.core.packages.stdio{

    public static final class invalid_filehandle extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public invalid_filehandle() {
            super("runtime.STDIO.invalid_filehandle");
        }
    }
    
    public static final class invalid_operation extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public invalid_operation() {
            super("runtime.STDIO.invalid_operation");
        }
    }
    
    public static final class invalid_linesize extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public invalid_linesize() {
            super("runtime.STDIO.invalid_linesize");
        }
    }
    
    public static final class read_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public read_error() {
            super("runtime.STDIO.read_error");
        }
    }

    private Boolean buf_enable = true;
    private Boolean init_sizes = true;
    private FileManager fio;

    private Map<Integer, FileInfoT> ffio = new HashMap<>();
    private Map<Integer, FileInfoT> fdir = new HashMap<>();

    private Integer fio_pid = 0;

    private static final Integer EIO = -5;
    private static final Integer EINVAL = -22;
    private static final Integer EPIPE = -32;

    private final static String LF = String.valueOf((char) 10);
    private final static String LSEP = String.valueOf((char) 127) + String.valueOf((char) 127);

    private long stdio_buf_size;
    private long last_buf_size;
    private long max_buf_size;
    private ru.fentetec.platform.core.runtime.type.Number buf_written = Null.toNumber();
    private boolean buf_err = false;
    private Varchar2 buf_text = Null.toVarchar2();

    @PackageImplFunction(name = "get_line")
    public void get_line$procedure(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") ru.fentetec.platform.core.runtime.type.Number file, @PackageImplFunctionParam(name = "buffer", dir = "out", base = "varchar2") Varchar2 buffer, @PackageImplFunctionParam(name = "raising", dir = "in", base = "boolean", def = "false") ru.fentetec.platform.core.runtime.type.Boolean raising, @PackageImplFunctionParam(name = "in_text", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number in_text, @PackageImplFunctionParam(name = "out_text", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number out_text, @PackageImplFunctionParam(name = "l_size", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number l_size) {
        // The procedure form raises no_data_found when the function form does not return TRUE.
        if (ru.fentetec.platform.core.runtime.type.Boolean.not(get_line(file, buffer, raising, in_text, out_text, l_size)).booleanValue()) {
            throw new ru.fentetec.platform.core.packages.rtl.no_data_found();
        }
    }

    public void get_line$procedure(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text) {
        get_line$procedure(file, buffer, raising, in_text, out_text, Null.toNumber());
    }

    public void get_line$procedure(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text) {
        get_line$procedure(file, buffer, raising, in_text, Null.toNumber(), Null.toNumber());
    }

    public void get_line$procedure(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising) {
        get_line$procedure(file, buffer, raising, Null.toNumber(), Null.toNumber(), Null.toNumber());
    }

    public void get_line$procedure(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer) {
        get_line$procedure(file, buffer, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber(), Null.toNumber(), Null.toNumber());
    }


    @PackageImplFunction(name = "get_line", resbase = "boolean")
    public ru.fentetec.platform.core.runtime.type.Boolean get_line(@PackageImplFunctionParam(name = "file", dir = "in", base = "pls_integer") ru.fentetec.platform.core.runtime.type.Number file, @PackageImplFunctionParam(name = "buffer", dir = "out", base = "varchar2") Varchar2 buffer, @PackageImplFunctionParam(name = "raising", dir = "in", base = "boolean", def = "false") ru.fentetec.platform.core.runtime.type.Boolean raising, @PackageImplFunctionParam(name = "in_text", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number in_text, @PackageImplFunctionParam(name = "out_text", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number out_text, @PackageImplFunctionParam(name = "l_size", dir = "in", base = "pls_integer", def = "null") ru.fentetec.platform.core.runtime.type.Number l_size) {
        final Varchar2 buf = Null.toVarchar2();
        ru.fentetec.platform.core.runtime.type.Number idx = new ru.fentetec.platform.core.runtime.type.Number();

        idx.assign(read_str(file, buf, in_text, out_text));
        if (raising == null) {
            raising = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
        }
        // read_str returns 0 when no data remains; buffer is then set to null and the result is
        // FALSE. A positive value means a line was read into buf. A negative value is an error
        // code.
        if (idx.eq(0).booleanValue()) {
            buffer.assign(Null.toVarchar2());
            return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
        } else if (idx.ge(0).booleanValue()) {
            // The length limit is l_size when given, else the lsize stored for this handle in
            // ffio.
            ru.fentetec.platform.core.runtime.type.Number l = l_size != null && !l_size.isNull_booleanValue() ? l_size : new ru.fentetec.platform.core.runtime.type.Number(ffio.get(file.getIntValue()).lsize);

            // A line longer than the limit raises invalid_linesize when raising is true. Otherwise
            // the error is reported through message, and the line is still returned whole if
            // execution continues.
            if (buf.length().gt(l).booleanValue()) {
                if (raising.booleanValue()) {
                    throw new invalid_linesize();
                } else {
                    Packages.message().error("EXEC", "LINESIZE", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue(), l.toString());
                }
            }
            buffer.assign(buf);
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        } else {
            // Errors are matched as follows: EINVAL to a bad handle, EIO and EPIPE to a read
            // failure, any other negative code to an invalid operation. Each raises when raising
            // is true and is reported through message otherwise.
            if(idx.eq(EINVAL.intValue()).booleanValue()){
                if (raising.booleanValue()) {
                    throw new invalid_filehandle();
                } else {
                    Packages.message().error("EXEC", "FILEHANDLE", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
                }
            }
            else if (idx.eq(EIO.intValue()).booleanValue() || idx.eq(EPIPE.intValue()).booleanValue()) {
                if (raising.booleanValue()) {
                    throw new read_error();
                } else {
                    Packages.message().error("EXEC", "FILEREAD", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
                }
            } else {
                if (raising.booleanValue()) {
                    throw new invalid_operation();
                } else {
                    Packages.message().error("EXEC", "FILEOPERATION", get_file_name(file, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue());
                }
            }
        }
        // Reached only after a non-raising error report returns, so the result is NULL rather than
        // TRUE or FALSE.
        return ru.fentetec.platform.core.runtime.type.Boolean.NULL;
    }

    public ru.fentetec.platform.core.runtime.type.Boolean get_line(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text, ru.fentetec.platform.core.runtime.type.Number out_text) {
        return get_line(file, buffer, raising, in_text, out_text, Null.toNumber());
    }

    public ru.fentetec.platform.core.runtime.type.Boolean get_line(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising, ru.fentetec.platform.core.runtime.type.Number in_text) {
        return get_line(file, buffer, raising, in_text, Null.toNumber(), Null.toNumber());
    }

    public ru.fentetec.platform.core.runtime.type.Boolean get_line(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer, ru.fentetec.platform.core.runtime.type.Boolean raising) {
        return get_line(file, buffer, raising, Null.toNumber(), Null.toNumber(), Null.toNumber());
    }

    public ru.fentetec.platform.core.runtime.type.Boolean get_line(ru.fentetec.platform.core.runtime.type.Number file, Varchar2 buffer) {
        return get_line(file, buffer, ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber(), Null.toNumber(), Null.toNumber());
    }

    /**
     * Returns how many characters of p_text reached the output. A null p_text counts as 0, p_nl
     * defaults to true and p_expand to false.
     */
    public ru.fentetec.platform.core.runtime.type.Number put_buf(Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Boolean p_nl, ru.fentetec.platform.core.runtime.type.Boolean p_expand) {

        int len = (p_text != null && !p_text.isNull_booleanValue() ? p_text.getValue().length() : 0);
        if (p_nl == null) {
            p_nl = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        if (p_expand == null) {
            p_expand = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
        }
        try {
            write_buf(p_text, p_nl);
        } catch (BufferOverflowException e) {
            // On overflow, only the part up to buf_written is counted. If p_expand is set and the
            // buffer is still under 1000000, the buffer is grown and the remainder is written
            // recursively, so the total is the sum of both parts.
            if (buf_written.lt(len).booleanValue()) {
                len = buf_written.getIntValue();
                if (p_expand.booleanValue() && last_buf_size < 1000000) {
                    // grow the buffer by at most 32768 and write the rest of the text
                    long i = 1000000 - last_buf_size;
                    i = (i > 0 && i < 32768) ? i : 32768;
                    enable_buf(new ru.fentetec.platform.core.runtime.type.Number(last_buf_size + i), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
                    len += put_buf(p_text.substr(new ru.fentetec.platform.core.runtime.type.Number(len + 1)), p_nl, ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getIntValue();
                }
            }
            // Reset after an overflow so the next write starts counting from zero.
            buf_written.assign(0);
        }
        return new ru.fentetec.platform.core.runtime.type.Number(len);
    }

    public ru.fentetec.platform.core.runtime.type.Number put_buf(Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Boolean p_nl) {
        return put_buf(p_text, p_nl, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    public ru.fentetec.platform.core.runtime.type.Number put_buf(Varchar2 p_text) {
        return put_buf(p_text, ru.fentetec.platform.core.runtime.type.Boolean.TRUE, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    public void write_buf(Varchar2 p_text, ru.fentetec.platform.core.runtime.type.Boolean p_nl) {
        int len = (p_text != null && !p_text.isNull_booleanValue() ? p_text.getValue().length() : 0);
        if (p_nl == null) {
            p_nl = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        buf_written.assign(0);
        if (buf_enable) {
            enable_buf();
        }
        // Texts of up to 4000 characters go out as one call. put_line is used when a newline is
        // wanted, new_line when a newline is wanted but the text is empty, and put when no newline
        // is wanted. Nothing is written when no newline is wanted and the text is empty.
        if (len <= 4000) {
            if (p_nl.booleanValue()) {
                if (len > 0) {
                    Context.getPackage(OutputPackage.class).put_line(p_text);
                } else {
                    Context.getPackage(OutputPackage.class).new_line();
                }
            } else if (len > 0) {
                Context.getPackage(OutputPackage.class).put(p_text);
            }
        } else {
            // long text is written in lines of at most 4000 characters; a split line ends with LSEP
            ru.fentetec.platform.core.runtime.type.Number len1 = Null.toNumber();
            ru.fentetec.platform.core.runtime.type.Number pos0 = new ru.fentetec.platform.core.runtime.type.Number(1);
            ru.fentetec.platform.core.runtime.type.Number pos1 = Null.toNumber();

            do {
                boolean b_add_sep = false;
                // pos1 is the 1-based position of the next LF at or after pos0, or 0 when none
                // remains; instr is used the same 1-based way as substr.
                pos1.assign(p_text.instr(LF, pos0.getIntValue()));
                // When the only LF left is the last character of the text, the end is moved one
                // past it. The final line then keeps that LF, and pos0 passes len so the loop
                // stops.
                if (pos1.eq(len).booleanValue()) {
                    pos1.inc();
                }
                // Take a fixed 4000-character chunk when no LF remains, or when the next LF is
                // more than 4000 characters ahead. Otherwise the line runs up to the LF, without
                // it.
                if (pos1.eq(0).or(pos1.gt(pos0.add(4000))).booleanValue()) {
                    len1.assign(4000);
                    pos1.assign(pos0.add(4000).subtract(1));
                    // A separator is needed only if text remains after this chunk. A chunk that
                    // reaches the end of the text is written as a plain line.
                    b_add_sep = pos1.lt(len).booleanValue();
                } else {
                    len1.assign(pos1.subtract(pos0));
                }
                if (!b_add_sep) {
                    Context.getPackage(OutputPackage.class).put_line(new Varchar2(p_text.substr(pos0, len1)));
                } else {
                    // The last LSEP.length() characters of the chunk give way to LSEP, so the line
                    // stays exactly 4000 characters long. pos1 moves back by the same amount, so
                    // those characters start the next line. For a 9000-character text with no LF,
                    // the first line is characters 1..3998 plus LSEP, and the next chunk starts at
                    // 3999.
                    len1.assign(len1.subtract(LSEP.length()));
                    pos1.assign(pos1.subtract(LSEP.length()));
                    Context.getPackage(OutputPackage.class).put_line(new Varchar2(p_text.substr(pos0, len1) + LSEP));
                }
                // buf_written holds the last text position already sent to the output. If a later
                // put_line overflows the buffer, put_buf reads from it how much of the text got
                // through.
                buf_written.assign(pos1);
                // Skips the LF itself in the plain-line case, since pos1 pointed at it.
                pos0.assign(pos1.add(1));
            } while (pos0.le(len).booleanValue());
        }
    }

    public void write_buf(Varchar2 p_text) {
        write_buf(p_text, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }

    @PackageImplFunction(name = "put_line_buf")
    public void put_line_buf(@PackageImplFunctionParam(name = "p_text", dir = "in", base = "string") Varchar2 p_text, @PackageImplFunctionParam(name = "p_nl", dir = "in", base = "boolean", def = "true") ru.fentetec.platform.core.runtime.type.Boolean p_nl) {
        if (p_nl == null) {
            p_nl = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        // Overflow is dropped silently here. Lines written before it stay in the output, and only
        // the buf_written counter is reset.
        try {
            write_buf(p_text, p_nl);
        } catch (BufferOverflowException e) {
            buf_written.assign(0);
        }
    }

    public void put_line_buf(Varchar2 p_text) {
        put_line_buf(p_text, null);
    }

    public static ru.fentetec.platform.core.runtime.type.Number get_buf(Varchar2 p_text) {
        ru.fentetec.platform.core.runtime.type.Number v_status = Null.toNumber();
        Context.getPackage(OutputPackage.class).get_line(p_text, v_status);
        return v_status;
    }

    /**
     * Unlike get_buf, exceptions from get_line become status 1, so callers looping until a
     * non-zero status stop instead of failing.
     */
    public static ru.fentetec.platform.core.runtime.type.Number get_line_buf(Varchar2 p_text) {
        ru.fentetec.platform.core.runtime.type.Number v_status = Null.toNumber();
        try {
            Context.getPackage(OutputPackage.class).get_line(p_text, v_status);
            return v_status;
        } catch (CoreRuntimeException e) {
            return new ru.fentetec.platform.core.runtime.type.Number(1);
        }
    }

    public Varchar2 get_buf_text() {
        Varchar2 v_add_text = Null.toVarchar2();
        Varchar2 v_res_text = Null.toVarchar2();
        final int TEXT_LENGTH = 32000;

        if (buf_enable) {
            enable_buf(Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
        }
        // buf_err means the previous call stopped because adding the line held in buf_text would
        // have passed TEXT_LENGTH. That line was already read from the output buffer, so it starts
        // this result.
        if (buf_err) {
            // A 4000-character line ending in LSEP is a piece of a split long line. The separator
            // is removed and the next line is joined on without an LF, which rebuilds the text
            // written by write_buf. rtrim strips every trailing char 127, not just one LSEP.
            if (buf_text.length().eq(4000).booleanValue() &&
                    buf_text.substr(-LSEP.length()).eq(LSEP).booleanValue()) {
                v_res_text = buf_text.rtrim(new Varchar2(LSEP));
            } else {
                v_res_text = buf_text.concat(LF);
            }
        }
        buf_err = false;
        // get_line_buf returns 0 while lines remain. It returns non-zero at the end or when
        // get_line raises, which ends the loop.
        while (get_line_buf(buf_text).eq(0).booleanValue()) {
            if (buf_text.length().eq(4000).booleanValue() &&
                    buf_text.substr(-LSEP.length()).eq(LSEP).booleanValue()) {
                v_add_text = buf_text.rtrim(LSEP);
            } else {
                v_add_text = buf_text.concat(LF);
            }
            // The result never exceeds 32000 characters. The line that would overflow it stays in
            // buf_text for the next call, and buf_err is set.
            if (v_res_text.length().add(v_add_text.length()).gt(TEXT_LENGTH).booleanValue()) {
                buf_err = true;
                break;
            }
            v_res_text = v_res_text.concat(v_add_text);
        }
        return v_res_text;
    }

    public void enable_buf(ru.fentetec.platform.core.runtime.type.Number p_size, ru.fentetec.platform.core.runtime.type.Boolean p_clear) {

        // A null p_size becomes 0, which selects the default size. A null p_clear means clear.
        long v_size = (p_size != null && !p_size.isNull_booleanValue() ? p_size.getLongValue() : 0);

        if (p_clear == null) p_clear = ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        enable_buf(v_size, p_clear.booleanValue());
    }

    public void enable_buf(ru.fentetec.platform.core.runtime.type.Number p_size) {
        enable_buf(p_size, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }


    public void enable_buf() {
        enable_buf(Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }

    /**
     * p_size of 0 or less falls back to stdio_buf_size, which set_sizes fills on first use. A size
     * above 1000000 enables the output with a null size. last_buf_size records the size asked for,
     * and max_buf_size the largest since the last clearing enable.
     */
    public void enable_buf(final long p_size, final boolean p_clear) {
        long v_size = p_size;
        // Clearing disables the output first and restarts max_buf_size from this call's size.
        if (p_clear) {
            Context.getPackage(OutputPackage.class).disable();
            max_buf_size = 0;
        }
        if (init_sizes) {
            set_sizes();
        }
        if (v_size <= 0) {
            v_size = stdio_buf_size;
        }
        if (v_size > 1000000) {
            Context.getPackage(OutputPackage.class).enable(Null.toNumber());
        } else {
            v_size = 1000000 < v_size ? 1000000 : v_size;
            Context.getPackage(OutputPackage.class).enable(new ru.fentetec.platform.core.runtime.type.Number(v_size));
        }
        last_buf_size = v_size;
        max_buf_size = max_buf_size > v_size ? max_buf_size : v_size;
        // After the first enable, write_buf and get_buf_text no longer enable the buffer
        // themselves. Only explicit enable_buf calls change it from then on.
        buf_enable = false;
    }

    public static void disable_buf() {
        Context.getPackage(OutputPackage.class).disable();
    }


    public void formon_open() {
        fio_open();
    }

    public void formon_close() {
        fio_close();
    }

    public void fio_open() {
        if (fio_pid <= 0) {
            fio_init();
        }
    }

    public void fio_close() {
        if (fio_pid > 0) {
            // Failures while closing files one by one are ignored, so the manager-wide close,
            // clearing both maps and resetting fio_pid still happen.
            try {
                f_closeall();
            } catch (Exception e) {
            }
            fio.closeAllFiles();
            ffio.clear();
            fdir.clear();
        }
        fio_pid = 0;
    }

    public ru.fentetec.platform.core.runtime.type.Number get_fio_pid() {
        // Null means file I/O is not open; only positive pids are returned.
        return new ru.fentetec.platform.core.runtime.type.Number(fio_pid > 0 ? Long.valueOf(fio_pid.longValue()) : null);
    }

    @PackageImplFunction(name = "file_list", resbase = "varchar2")
    public Varchar2 file_list(@PackageImplFunctionParam(name = "location", dir = "in", base = "varchar2") Varchar2 location, @PackageImplFunctionParam(name = "dir_flag", dir = "def", base = "number") ru.fentetec.platform.core.runtime.type.Number dir_flag, @PackageImplFunctionParam(name = "p_sort", dir = "def", base = "boolean") ru.fentetec.platform.core.runtime.type.Boolean p_sort, @PackageImplFunctionParam(name = "p_chk", dir = "def", base = "boolean") ru.fentetec.platform.core.runtime.type.Boolean p_chk, @PackageImplFunctionParam(name = "name_text", dir = "def", base = "number") ru.fentetec.platform.core.runtime.type.Number name_text) {
        // Initialisation runs only when fio_pid is exactly 0. If it is still not positive
        // afterwards, the else branch reports an internal error with that pid.
        if (fio_pid.equals(0)) {
            fio_init();
        }
        if (p_chk == null) {
            p_chk = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
        }

        if(name_text==null){
            name_text = Null.toNumber();
        }

        if (fio_pid > 0) {
            Varchar2 res = Null.toVarchar2();
            String s = null;
            if (location != null) {
                s = location.getValue();
            }
            // A null dir_flag is passed as 0, and a null location as a null path.
            int flag = (dir_flag != null && !dir_flag.isNull_booleanValue() ? dir_flag.getIntValue() : 0);

            try {
                List<String> l = fio.listFiles(correct_path(s), p_chk.booleanValue(), flag);
                if (l.size() > 0) {
                    // Names are joined with LF and a trailing LF is added, so every entry,
                    // including the last, ends with LF. An empty listing leaves the result null.
                    res.assign(StringUtils.join(l.toArray(), LF) + LF);
                    // Sorting runs only for more than one entry and a non-null p_sort. A null
                    // p_sort keeps the order returned by listFiles.
                    if (l.size() > 1 && p_sort != null && !p_sort.isNull_booleanValue()) {
                        qsort(res, constant.lf, p_sort);
                    }
                }
            } catch (AccessDeniedException e) {
                // Listing failures are reported through message, and the result built so far is
                // returned.
                Packages.message().error("EXEC", "EXTERNAL_ERROR", "FILE_LIST", e.getMessage());
            } catch (IOException e) {
                Packages.message().error("EXEC", "EXTERNAL_ERROR", "FILE_LIST", e.getMessage());
            } catch (FileNotFoundException e) {
                Packages.message().error("EXEC", "EXTERNAL_ERROR", "FILE_LIST", e.getMessage());
            } catch (InvalidOperationException e) {
                Packages.message().error("EXEC", "EXTERNAL_ERROR", "FILE_LIST", e.getMessage());
            }

            return res;
        } else {
            Packages.message().error("EXEC", "INTERNAL_ERROR", "FILE_LIST", fio_pid.toString());
            return Null.toVarchar2();
        }
    }

}
