/*
 * Declares constants for pipe-based text I/O and an Interface of pipe, buffer and setting
 * operations, which CorePackage.stdio() obtains through the provider. The shorter overloads are
 * default methods that fill the missing trailing arguments and delegate to the full-arity abstract
 * method. An implementation therefore needs only the abstract methods, but it must cope with
 * whatever placeholders the defaults pass.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.annotation.PackageImplType;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class stdio extends CorePackage {

    private static final long serialVersionUID = 7794287154940074942L;

    /**
     * The annotation records the declared form: a varchar2 of size 6 with default stdio$. The Java
     * value equals def, and the literal is exactly 6 characters long.
     */
    @PackageImplType(name = "STDIOPIPENAME", selfcase = "var", base = "varchar2", size = "6", def = "stdio$")
    public static final Varchar2 STDIOPIPENAME = new Varchar2("stdio$");

    /**
     * def keeps the source expression 1024*32, while the field holds its evaluated result, 32768.
     */
    @PackageImplType(name = "STDIOPIPESIZE", selfcase = "var", base = "pls_integer", def = "1024*32")
    public static final Number STDIOPIPESIZE = new Number(32768);

    @PackageImplType(name = "STDIOTIMEOUT", selfcase = "var", base = "pls_integer", def = "0")
    public static final Number STDIOTIMEOUT = new Number(0);

    public static final Number STDIOLINESIZE = new Number(32768);

    public static final Number STDIOBUFFERSIZE = new Number(300000);

    public stdio(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    public interface Interface {

        Varchar2 setting(Varchar2 p_name);

        Number num_set(Varchar2 p_name);

        void get_pipe_info(Varchar2 p_pipe, Varchar2 p_name, Number p_time, Number p_size);

        void put_line_pipe(Varchar2 p_text, Varchar2 p_pipe, Number p_time, Number p_size, Boolean p_flag);

        default void put_line_pipe(Varchar2 p_text, Varchar2 p_pipe, Number p_time, Number p_size) {
            put_line_pipe(p_text, p_pipe, p_time, p_size, Boolean.TRUE);
        }

        default void put_line_pipe(Varchar2 p_text, Varchar2 p_pipe, Number p_time) {
            // With only a time given, size falls back to a typed null Number and the flag to TRUE.
            put_line_pipe(p_text, p_pipe, p_time, Null.toNumber(), Boolean.TRUE);
        }

        default void put_line_pipe(Varchar2 p_text, Varchar2 p_pipe) {
            put_line_pipe(p_text, p_pipe, Null.toNumber(), Null.toNumber(), Boolean.TRUE);
        }

        default void put_line_pipe(Varchar2 p_text) {
            // A missing pipe, time and size each become a typed null, so the five-argument method
            // receives nulls in every optional slot.
            put_line_pipe(p_text, Null.toVarchar2(), Null.toNumber(), Null.toNumber(), Boolean.TRUE);
        }

        Varchar2 get_setting(Varchar2 p_name);

        default void setup_pipes(Varchar2 p_read, Varchar2 p_write, Number p_time) {
            // Unlike put_line_pipe, the setup_pipes defaults pass plain Java null rather than
            // Null.toVarchar2() or Null.toNumber(). An implementation of the four-argument form
            // may therefore see either kind of absence, depending on whether the caller went
            // through a default.
            setup_pipes(p_read, p_write, p_time, null);
        }

        default void setup_pipes(Varchar2 p_read, Varchar2 p_write) {
            setup_pipes(p_read, p_write, null, null);
        }

        default void setup_pipes(Varchar2 p_read) {
            setup_pipes(p_read, null, null, null);
        }

        default void setup_pipes() {
            setup_pipes(null, null, null, null);
        }

        void setup_pipes(Varchar2 p_read, Varchar2 p_write, Number p_time, Number p_size);

        Number get_line_pipe(Varchar2 p_text, Varchar2 p_pipe, Number p_time);

        default Number get_line_pipe(Varchar2 p_text, Varchar2 p_pipe) {
            // The omitted timeout is a typed null Number, not STDIOTIMEOUT.
            return get_line_pipe(p_text, p_pipe, Null.toNumber());
        }

        default Number get_line_pipe(Varchar2 p_text) {
            return get_line_pipe(p_text, Null.toVarchar2(), Null.toNumber());
        }

        void put_line_buf(Varchar2 p_text, Boolean p_flag);

        default void put_line_buf(Varchar2 p_text) {
            // The flag is passed as plain Java null, not Boolean.TRUE as in the put_line_pipe
            // defaults.
            put_line_buf(p_text, null);
        }
    }

}
