/*
 * Exposes byte-array operations as a registered package whose functions are described by
 * annotations carrying each function's name, parameter names, base types and text defaults. Every
 * method hands its work straight to UtlRaw, or to Raw.concat for concatenation, and adds no logic
 * of its own. The unannotated overloads are Java-side conveniences: they fill the trailing
 * arguments with null, or with fixed int or String values, and call the annotated form or the
 * matching UtlRaw method. The three endianness constants are copied from UtlRaw when the class
 * loads, and initialize has nothing to prepare.
 */
package ru.fentetec.platform.business.runtime.oracle;

import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplVariable;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.UtlRaw;

@PackageImplementation
public class utl_raw extends ru.fentetec.platform.core.runtime.type.Package {

    private static final long serialVersionUID = 1L;

    /**
     * The field's value is read from UtlRaw.big_endian, while def holds a separate text default of
     * 1; nothing here ties the two together, so changing one leaves the other as it is.
     */
    @PackageImplVariable(name = "big_endian", base = "integer", def = "1")
    public static final Number big_endian = UtlRaw.big_endian;

    @PackageImplVariable(name = "little_endian", base = "integer", def = "2")
    public static final Number little_endian = UtlRaw.little_endian;

    @PackageImplVariable(name = "machine_endian", base = "integer", def = "3")
    public static final Number machine_endian = UtlRaw.machine_endian;

    @PackageImplFunction(name = "bit_and", resbase = "raw")
    public static Raw bit_and(@PackageImplFunctionParam(name = "r1", base = "raw") Raw r1,
                              @PackageImplFunctionParam(name = "r2", base = "raw") Raw r2) {
        // The result bytes, including how operands of unequal length or null are handled, come
        // entirely from UtlRaw.bit_and; bit_or, bit_xor and bit_complement below delegate the same
        // way.
        return UtlRaw.bit_and(r1, r2);
    }

    @PackageImplFunction(name = "bit_or", resbase = "raw")
    public static Raw bit_or(@PackageImplFunctionParam(name = "r1", base = "raw") Raw r1,
                             @PackageImplFunctionParam(name = "r2", base = "raw") Raw r2) {
        return UtlRaw.bit_or(r1, r2);
    }

    @PackageImplFunction(name = "bit_xor", resbase = "raw")
    public static Raw bit_xor(@PackageImplFunctionParam(name = "r1", base = "raw") Raw r1,
                              @PackageImplFunctionParam(name = "r2", base = "raw") Raw r2) {
        return UtlRaw.bit_xor(r1, r2);
    }

    @PackageImplFunction(name = "bit_complement", resbase = "raw")
    public static Raw bit_complement(@PackageImplFunctionParam(name = "r", base = "raw") Raw r) {
        return UtlRaw.bit_complement(r);
    }

    @PackageImplFunction(name = "concat", resbase = "raw")
    public static Raw concat(@PackageImplFunctionParam(name = "r1", base = "raw", def = "null") Raw r1,
                             @PackageImplFunctionParam(name = "r2", base = "raw", def = "null") Raw r2,
                             @PackageImplFunctionParam(name = "r3", base = "raw", def = "null") Raw r3,
                             @PackageImplFunctionParam(name = "r4", base = "raw", def = "null") Raw r4,
                             @PackageImplFunctionParam(name = "r5", base = "raw", def = "null") Raw r5,
                             @PackageImplFunctionParam(name = "r6", base = "raw", def = "null") Raw r6,
                             @PackageImplFunctionParam(name = "r7", base = "raw", def = "null") Raw r7,
                             @PackageImplFunctionParam(name = "r8", base = "raw", def = "null") Raw r8,
                             @PackageImplFunctionParam(name = "r9", base = "raw", def = "null") Raw r9,
                             @PackageImplFunctionParam(name = "r10", base = "raw", def = "null") Raw r10,
                             @PackageImplFunctionParam(name = "r11", base = "raw", def = "null") Raw r11,
                             @PackageImplFunctionParam(name = "r12", base = "raw", def = "null") Raw r12) {
        // All twelve slots are passed on every time, with unused ones null, so Raw.concat alone
        // decides how null pieces are skipped or treated.
        return Raw.concat(r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11, r12);
    }

    public static Raw concat(Raw r1, Raw r2, Raw r3, Raw r4, Raw r5, Raw r6, Raw r7, Raw r8, Raw r9, Raw r10, Raw r11) {
        // Each shorter overload pads the argument list to twelve with trailing nulls and calls the
        // annotated form, so concatenation logic lives in one place.
        return concat(r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11, null);
    }

    public static Raw concat(Raw r1, Raw r2, Raw r3, Raw r4, Raw r5, Raw r6, Raw r7, Raw r8, Raw r9, Raw r10) {
        return concat(r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, null, null);
    }

    public static Raw concat(Raw r1, Raw r2, Raw r3, Raw r4, Raw r5, Raw r6, Raw r7, Raw r8, Raw r9) {
        return concat(r1, r2, r3, r4, r5, r6, r7, r8, r9, null, null, null);
    }

    public static Raw concat(Raw r1, Raw r2, Raw r3, Raw r4, Raw r5, Raw r6, Raw r7, Raw r8) {
        return concat(r1, r2, r3, r4, r5, r6, r7, r8, null, null, null, null);
    }

    public static Raw concat(Raw r1, Raw r2, Raw r3, Raw r4, Raw r5, Raw r6, Raw r7) {
        return concat(r1, r2, r3, r4, r5, r6, r7, null, null, null, null, null);
    }

    public static Raw concat(Raw r1, Raw r2, Raw r3, Raw r4, Raw r5) {
        return concat(r1, r2, r3, r4, r5, null, null, null, null, null, null, null);
    }

    public static Raw concat(Raw r1, Raw r2, Raw r3, Raw r4) {
        return concat(r1, r2, r3, r4, null, null, null, null, null, null, null, null);
    }

    public static Raw concat(Raw r1, Raw r2, Raw r3) {
        return concat(r1, r2, r3, null, null, null, null, null, null, null, null, null);
    }

    /**
     * For example concat(a, b) becomes concat(a, b, null, null, null, null, null, null, null,
     * null, null, null).
     */
    public static Raw concat(Raw r1, Raw r2) {
        return concat(r1, r2, null, null, null, null, null, null, null, null, null, null);
    }

    public static Raw concat(Raw r1) {
        return concat(r1, null, null, null, null, null, null, null, null, null, null, null);
    }

    public static Raw concat() {
        // With no arguments all twelve slots are null, and the result is whatever Raw.concat
        // returns for that case.
        return concat(null, null, null, null, null, null, null, null, null, null, null, null);
    }

    @PackageImplFunction(name = "convert", resbase = "raw")
    public static Raw convert(@PackageImplFunctionParam(name = "r", base = "raw") Raw r,
                              @PackageImplFunctionParam(name = "to_charset", base = "string") Varchar2 dst_charset,
                              @PackageImplFunctionParam(name = "from_charset", base = "string") Varchar2 src_charset) {
        // The Java parameter dst_charset is bound to to_charset and src_charset to from_charset,
        // so the second argument is the target charset and the third the source; swapping them
        // reverses the conversion.
        return UtlRaw.convert(r, dst_charset, src_charset);
    }

    public static Raw convert(Raw r, String dst_charset, String src_charset) {
        // String form for Java callers, keeping the same target-then-source argument order.
        return UtlRaw.convert(r, dst_charset, src_charset);
    }

    @PackageImplFunction(name = "reverse", resbase = "raw")
    public static Raw reverse(@PackageImplFunctionParam(name = "r", base = "raw") Raw r) {
        return UtlRaw.reverse(r);
    }

    /**
     * Unlike the one-argument form below, this overload carries no PackageImplFunction annotation
     * and lets the caller pick the decoding charset.
     */
    public static Varchar2 cast_to_varchar2(Raw r, String decodeCharset) {
        return UtlRaw.cast_to_varchar2(r, decodeCharset);
    }

    @PackageImplFunction(name = "cast_to_varchar2", resbase = "string")
    public static Varchar2 cast_to_varchar2(@PackageImplFunctionParam(name = "r", base = "raw") Raw r) {
        return UtlRaw.cast_to_varchar2(r);
    }

    /**
     * Unannotated counterpart of the annotated cast_to_raw, taking an explicit encoding charset.
     */
    public static Raw cast_to_raw(Varchar2 c, String encodeCharset) {
        return UtlRaw.cast_to_raw(c, encodeCharset);
    }

    /**
     * The resbase is declared as raw, matching the Raw the method returns; any change here alters
     * the registered result type.
     */
    @PackageImplFunction(name = "cast_to_raw", resbase = "raw")
    public static Raw cast_to_raw(@PackageImplFunctionParam(name = "c", base = "string") Varchar2 c) {
        return UtlRaw.cast_to_raw(c);
    }

    @PackageImplFunction(name = "length", resbase = "number")
    public static Number length(@PackageImplFunctionParam(name = "r", base = "raw") Raw r) {
        // Returns a Number, matching resbase number.
        return UtlRaw.length(r);
    }

    @PackageImplFunction(name = "substr", resbase = "raw")
    public static Raw substr(@PackageImplFunctionParam(name = "r", base = "raw") Raw r,
                             @PackageImplFunctionParam(name = "pos", base = "integer") Number pos,
                             @PackageImplFunctionParam(name = "len", base = "integer", def = "null") Number len) {
        // len has the text default null, so a call that leaves it out passes null and
        // UtlRaw.substr decides how far the slice runs.
        return UtlRaw.substr(r, pos, len);
    }

    public static Raw substr(Raw r, int pos, int len) {
        // Plain int overload for Java callers that already hold primitive positions.
        return UtlRaw.substr(r, pos, len);
    }

    public static Raw substr(Raw r, Number pos) {
        // Calls a separate two-argument UtlRaw.substr rather than passing a null len to the
        // three-argument one.
        return UtlRaw.substr(r, pos);
    }

    @PackageImplFunction(name = "copies", resbase = "raw")
    public static Raw copies(@PackageImplFunctionParam(name = "r", base = "raw") Raw r,
                             @PackageImplFunctionParam(name = "n", base = "number") Number n) {
        return UtlRaw.copies(r, n);
    }

    @PackageImplFunction(name = "overlay", resbase = "raw")
    public static Raw overlay(@PackageImplFunctionParam(name = "overlay_str", base = "raw") Raw overlay_str,
                              @PackageImplFunctionParam(name = "target", base = "raw") Raw target,
                              @PackageImplFunctionParam(name = "pos", base = "integer", def = "1") Number pos,
                              @PackageImplFunctionParam(name = "len", base = "integer", def = "null") Number len,
                              @PackageImplFunctionParam(name = "pad", base = "raw", def = "null") Raw pad) {
        // Defaults in the annotation are pos 1, len null and pad null; all five values reach
        // UtlRaw.overlay unchanged.
        return UtlRaw.overlay(overlay_str, target, pos, len, pad);
    }

    public static Raw overlay(Raw overlay_str, Raw target, Number pos, Number len) {
        // Fills only pad with null.
        return overlay(overlay_str, target, pos, len, null);
    }

    public static Raw overlay(Raw overlay_str, Raw target, Number pos) {
        return overlay(overlay_str, target, pos, null, null);
    }

    public static Raw overlay(Raw overlay_str, Raw target) {
        // Passes null for pos rather than the annotation's text default of 1, so UtlRaw.overlay
        // receives null and its own handling applies.
        return overlay(overlay_str, target, null, null, null);
    }

    @PackageImplFunction(name = "cast_to_binary_integer", resbase = "integer")
    public static Number cast_to_binary_integer(@PackageImplFunctionParam(name = "r", base = "raw") Raw r,
                                                @PackageImplFunctionParam(name = "endianess", base = "integer", def = "1") Number endianess) {
        return UtlRaw.cast_to_binary_integer(r, endianess);
    }

    public static Number cast_to_binary_integer(Raw r) {
        // Calls UtlRaw's one-argument method instead of passing big_endian explicitly, so the byte
        // order used is whatever that method chooses.
        return UtlRaw.cast_to_binary_integer(r);
    }

    @PackageImplFunction(name = "cast_from_binary_integer", resbase = "raw")
    public static Raw cast_from_binary_integer(@PackageImplFunctionParam(name = "n", base = "integer") Number n,
                                               @PackageImplFunctionParam(name = "endianess", base = "integer", def = "1") Number endianess) {
        return UtlRaw.cast_from_binary_integer(n, endianess);
    }

    public static Raw cast_from_binary_integer(Number n) {
        // Same pattern as above: the one-argument UtlRaw method decides the byte order.
        return UtlRaw.cast_from_binary_integer(n);
    }

    @PackageImplFunction(name = "translate", resbase = "raw")
    public static Raw translate(@PackageImplFunctionParam(name = "r", base = "raw") Raw r,
                                @PackageImplFunctionParam(name = "from_set", base = "raw") Raw from_set,
                                @PackageImplFunctionParam(name = "to_set", base = "raw") Raw to_set) {
        // from_set and to_set are forwarded in that order; UtlRaw.translate performs the byte
        // mapping.
        return UtlRaw.translate(r, from_set, to_set);
    }

    /**
     * Empty because every field is a static final constant set at class load.
     */
    @Override
    public void initialize() {
    }
}
