package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.UtlRaw;

/**
 * DBF-файлы, запись и чтение полей
 */
@PackageImplementation()
public class dbf extends ru.fentetec.platform.core.runtime.type.Package {

	private final Number err_invalid_operation = new Number();

	private final Number err_bad_field_value = new Number();

	private final Varchar2 fld_char = new Varchar2();

	private final Varchar2 fld_numeric = new Varchar2();

	private final Varchar2 fld_date = new Varchar2();

	private final Varchar2 fld_double = new Varchar2();

	/**
	 * Описание одного поля записи
	 */
	private static class field_rec implements Clonable<field_rec> {
		public final Varchar2 name = new Varchar2();

		public final Varchar2 tp = new Varchar2();

		public final Number length = new Number();

		public final Number scale = new Number();

		public final Number offset = new Number();

		public field_rec() {
		}

		public void assign(field_rec value) {
			name.assign(value.name);
			tp.assign(value.tp);
			length.assign(value.length);
			scale.assign(value.scale);
			offset.assign(value.offset);
		}

		@Override
		public field_rec copy() {
			field_rec cpy = new field_rec();
			cpy.assign(this);
			return cpy;
		}
	}

	private final file_tbl ffiles = new file_tbl();

	private final field_tbl ffields = new field_tbl();


	/**
	 * Разбирает 8-байтовое значение IEEE 754 double в строковое представление числа
	 */
	private Varchar2 from_double(Raw d, Boolean bbde, Boolean _raising) {


		final Boolean raising = _raising != null ? _raising : new Boolean(true);
		Number s = new Number(), e = new Number(), f = new Number(), n = new Number();
		Raw dd = new Raw();


		class get_sign_class {
			public Number get_sign(Raw d) {
				// Bit 7 of the first byte is the IEEE sign bit: clear gives +1, set gives -1.
				// Masking with 0x80 and dividing by 128 leaves 0 or 1.
				if (standard.to_number(UtlRaw.bit_and(UtlRaw.substr(d, 1, 1), new Raw("80")), new Varchar2("FM0X")).divide(128).eq(0).booleanValue()) {
					return new Number(1);
				}
				return Number.minus(1);
			}
		}

		get_sign_class get_sign = new get_sign_class();

		class get_exp_class {
			public Number get_exp(Raw d) {
				// The 11 exponent bits span the first two bytes under mask 0x7FF0. Dividing by 16
				// drops the low nibble, which belongs to the fraction, so the result is the biased
				// exponent 0..2047.
				return standard.to_number(UtlRaw.bit_and(UtlRaw.substr(d, 1, 2), new Raw("7FF0")), new Varchar2("FM000X")).divide(16);
			}
		}

		get_exp_class get_exp = new get_exp_class();

		class get_fraction_class {
			public Number get_fraction(Raw d) {
				return standard.to_number(UtlRaw.bit_and(d, new Raw("000FFFFFFFFFFFFF")), new Varchar2("FM000000000000000X"));
			}
		}

		get_fraction_class get_fraction = new get_fraction_class();

		class get_fraction2_class {
			public Number get_fraction2(Raw d) {
				// OR-ing in 0x0010000000000000 restores the implicit leading 1 of a normalized
				// number, giving a 53-bit integer significand.
				return standard.to_number(UtlRaw.bit_or(UtlRaw.bit_and(d, new Raw("000FFFFFFFFFFFFF")), new Raw("0010000000000000")), new Varchar2("FM000000000000000X"));
			}
		}

		get_fraction2_class get_fraction2 = new get_fraction2_class();

		try {
			if (d.isNull_booleanValue()) {
				return Null.toVarchar2();
			}
			s.assign(get_sign.get_sign(d));
			// With bbde set, stored values use a sortable encoding: positives have the sign bit
			// set, and negatives are fully bit-complemented. A clear sign bit therefore means a
			// negative value whose bits are inverted back here before decoding.
			if (bbde.booleanValue()) {
				if (s.lt(0).booleanValue()) {
					s.assign(1);
					dd.assign(d);
				} else {
					s.assign(Number.minus(1));
					dd.assign(UtlRaw.bit_complement(d));
				}
			}
			else {
				dd.assign(d);
			}
			e.assign(get_exp.get_exp(dd));
			// A biased exponent of 0 is a zero or a subnormal value, with no implicit 1 bit. Its
			// value is f * 2^(-1022-52).
			if (e.eq(0).booleanValue()) {
				f.assign(get_fraction.get_fraction(dd));
				if (f.eq(0).booleanValue()) {
					n.assign(0);
				}
				else {
					n.assign(standard.power(new Number(2), Number.minus(1022).subtract(new Number(52))).multiply(f));
				}
			}
			else if (e.between(1L, 2046L).booleanValue()) {
				f.assign(get_fraction2.get_fraction2(dd));
				// Normalized: value = f * 2^(e-1023+1-53) = f * 2^(e-1075), since f holds 53 bits.
				// For example, 1.0 has e=1023 and f=2^52, giving 2^52 * 2^-52 = 1.
				n.assign(standard.power(new Number(2), e.subtract(new Number(1023)).add(1).subtract(new Number(53))).multiply(f));
			}
			else if (f.eq(0).booleanValue()) {
				n.assign(Null.toNumber());
			}
			else {
				n.assign(Null.toNumber());
			}
			// Zero and NULL are returned early because log10 below is undefined for them.
			if (n.isNull_booleanValue() || n.eq(0).booleanValue()) {
				return n.toVarchar2();
			}
			Number l = new Number(), c = new Number();
			l.assign(standard.log(new Number(10), n));
			c.assign(standard.ceil(l));
			// When n is an exact power of ten, ceil(l) equals l. c is bumped so that n*10^-c stays
			// below 1. Rounding that mantissa to 15 digits hides binary noise. For example, n=0.1
			// gives an exact 0.1 rather than 0.1000000000000000055.
			if (c.eq(l).booleanValue()) {
				c.assign(c.add(1));
			}
			return s.multiply(standard.round(n.multiply(standard.power(new Number(10), Number.minus(c))), new Number(15))).multiply(standard.power(new Number(10), c)).toVarchar2();
		}
		catch (CoreRuntimeException _e) {
			Context.pushException(_e);
			try {
				// -6502 is the numeric or value error raised by the conversions. It is reported as
				// a bad field value, and handle_error decides from raising whether to raise.
				if (_e.equalsTo(-6502)) {
					handle_error(err_bad_field_value, raising, null, null, null, null, null, null, null, null, null);
				}
				else {
					throw _e;
				}
			}
			finally {
				Context.popException(_e);
			}
			return null;
		}
	}

	public Varchar2 fgp(Number dbh, Number i, Boolean _raising) {

		final Boolean raising = _raising != null ? _raising : new Boolean(true);
		Raw tmpr = new Raw();
		Varchar2 tmps = new Varchar2();
		field_rec fld = new field_rec();
		check_handle(dbh, raising);
		if (Boolean.not(ffiles.get(dbh).mode_read).booleanValue()) {
			handle_error(err_invalid_operation, raising, null, null, null, null, null, null, null, null, null);
		}
		// The buffer is reloaded only when no appended or dirty-append record is pending, so an
		// unsaved new record is read as it stands.
		if (Boolean.not(ffiles.get(dbh).rec_appended).and(Boolean.not(ffiles.get(dbh).rec_dirty_append)).booleanValue()) {
			load_buffer(ffiles.get(dbh), raising);
		}
		// Fields of all files share one table. field_sind is this file's first slot, and i is
		// 1-based.
		fld.assign(ffields.get(ffiles.get(dbh).field_sind.add(i).subtract(new Number(1))));
		tmpr.assign(UtlRaw.substr(ffiles.get(dbh).rec, new Number(1).add(fld.offset), fld.length));
		if (fld.tp.eq(fld_char).booleanValue()) {
			// Character fields are padded with spaces or NUL bytes, and both are stripped on the
			// right.
			return standard.rtrim(UtlRaw.cast_to_varchar2(tmpr), standard.chr(new Number(0)).concat(" "));
		}
		else if (fld.tp.eq(fld_numeric).booleanValue()) {
			return standard.trim(UtlRaw.cast_to_varchar2(tmpr));
		}
		else if (fld.tp.eq(fld_date).booleanValue()) {
			tmps.assign(UtlRaw.cast_to_varchar2(tmpr));
			// A date field made only of '0', '#' and spaces translates to an empty string, which
			// is NULL, and is read as no date. Otherwise it must be YYYYMMDD.
			if (standard.translate(tmps, new Varchar2("#0 "), new Varchar2("#")).isNull_booleanValue()) {
				return Null.toVarchar2();
			}
			return standard.to_char(standard.to_date(standard.trim(tmps), new Varchar2("YYYYMMDD")), new Varchar2("DD/MM/YYYY"));
		}
		else if (fld.tp.eq(fld_double).booleanValue()) {
			return from_double(tmpr, Boolean.TRUE, raising);
		}
		else {
			return UtlRaw.cast_to_varchar2(tmpr);
		}
	}

	public Varchar2 fgp(Number dbh, Number i) {
		return fgp(dbh, i, null);
	}

	@PackageImplFunction(name = "fg", resbase = "varchar2")
	public Varchar2 fg(@PackageImplFunctionParam(base = "number", dir = "in", name = "dbh") Number dbh, @PackageImplFunctionParam(base = "varchar2", dir = "in", name = "s") Varchar2 s, @PackageImplFunctionParam(base = "boolean", dir = "def", name = "rising") Boolean _raising) {
		final Boolean raising = _raising != null ? _raising : new Boolean(true);
		return fgp(dbh, fieldpos(dbh, s, raising), raising);
	}

	public Varchar2 fg(Number dbh, Varchar2 s) {
		return fg(dbh, s, null);
	}

	/**
	 * Кодирует число в 8-байтовое значение IEEE 754 double
	 */
	private Raw to_double(Number n, Boolean bbde) {
		Number s = new Number(), e = new Number(), ee = new Number();
		Varchar2 bf = new Varchar2(), be = new Varchar2(), bn = new Varchar2(), xn = new Varchar2();


		class round__class {
			/**
			 * This rounds a mantissa bit string to 53 bits, half up on bit 54. The carry finds the
			 * last 0, sets it to 1 and zeroes the bits after it. An all-ones mantissa overflows to
			 * 1 followed by 52 zeros, and the exponent grows by one.
			 */
			public void round_(Varchar2 r_bin, Number r_exp) {
				Varchar2 bin = new Varchar2(r_bin);
				Number pos = new Number();
				r_bin.assign(standard.substr(bin, new Number(1), new Number(53)));
				if (standard.substr(bin, new Number(54), new Number(1)).eq("1").booleanValue()) {
					pos.assign(standard.instr(r_bin, new Varchar2("0"), Number.minus(1)));
					if (pos.ge(1).booleanValue()) {
						r_bin.assign(standard.substr(r_bin, new Number(1), pos.subtract(new Number(1))).concat("1").concat(standard.rpad(new Varchar2("0"), new Number(53).subtract(pos), new Varchar2("0"))));
					}
					else {
						r_bin.assign(new Varchar2("1").concat(standard.rpad(new Varchar2("0"), new Number(52), new Varchar2("0"))));
						r_exp.assign(r_exp.add(1));
					}
				}
			}
		}

		round__class round_ = new round__class();

		class to_bin_class {
			/**
			 * This converts n to a binary mantissa string and its exponent. Integer bits come
			 * first. When there are more than 52, only 54 are kept for rounding. Otherwise
			 * fraction bits are appended until 54 significant bits exist. Leading zero fraction
			 * bits are not stored but lower exp instead. For example, 0.25 gives bin '1...' and
			 * exp -1.
			 */
			public void to_bin(Number n, Varchar2 bin, Number exp) {

				Varchar2 bin2 = new Varchar2();
				Number n1 = new Number(standard.trunc(n));
				Number n2 = new Number(n.subtract(n1));
				Number tmp = new Number(), cnt = new Number();
				Boolean was_one = new Boolean();
				exp.assign(0);
				while (n1.gt(0).booleanValue()) {
					tmp.assign(n1.divide(2));
					n1.assign(standard.trunc(tmp));
					if (tmp.ne(n1).booleanValue()) {
						bin2.assign(new Varchar2("1").concat(bin2));
					}
					else {
						bin2.assign(new Varchar2("0").concat(bin2));
					}
					exp.assign(exp.add(1));
				}
				if (exp.gt(52).booleanValue()) {
					bin2.assign(standard.substr(bin2, new Number(1), new Number(54)));
					round_.round_(bin2, exp);
					bin.assign(bin2);
					return;
				}
				cnt.assign(exp);
				if (exp.gt(0).booleanValue()) {
					was_one.assign(true);
				}
				else {
					was_one.assign(false);
				}
				while (cnt.le(53).booleanValue()) {
					n2.assign(n2.multiply(2));
					if (n2.lt(1).booleanValue()) {
						if (was_one.booleanValue()) {
							bin2.assign(bin2.concat("0"));
						}
					}
					else {
						bin2.assign(bin2.concat("1"));
						n2.assign(n2.subtract(new Number(1)));
						was_one.assign(true);
					}
					if (was_one.booleanValue()) {
						cnt.assign(cnt.add(1));
					}
					else {
						exp.assign(exp.subtract(new Number(1)));
					}
				}
				round_.round_(bin2, exp);
				bin.assign(bin2);

			}
		}

		to_bin_class to_bin = new to_bin_class();

		class to_hex_class {
			public void to_hex(Varchar2 bin, Varchar2 hex) {

				Number bin_len = new Number(standard.length(bin)), hex_len = new Number(bin_len.divide(4));
				Varchar2 digit = new Varchar2();
				if (hex_len.multiply(4).ne(bin_len).booleanValue()) {
					hex_len.assign(hex_len.add(1));
					bin.assign(standard.lpad(new Varchar2("0"), hex_len.multiply(4), new Varchar2("0")));
				}
				Number i = new Number(1);
				while (i.le(hex_len).booleanValue()) {
					digit.assign(standard.substr(bin, i.subtract(new Number(1)).multiply(4).add(1), new Number(4)));
					if (digit.eq("0000").booleanValue()) {
						hex.assign(hex.concat("0"));
					}
					else if(digit.eq("0001").booleanValue()) {
						hex.assign(hex.concat("1"));
					}
					else if(digit.eq("0010").booleanValue()) {
						hex.assign(hex.concat("2"));
					}
					else if(digit.eq("0011").booleanValue()) {
						hex.assign(hex.concat("3"));
					}
					else if(digit.eq("0100").booleanValue()) {
						hex.assign(hex.concat("4"));
					}
					else if(digit.eq("0101").booleanValue()) {
						hex.assign(hex.concat("5"));
					}
					else if(digit.eq("0110").booleanValue()) {
						hex.assign(hex.concat("6"));
					}
					else if(digit.eq("0111").booleanValue()) {
						hex.assign(hex.concat("7"));
					}
					else if(digit.eq("1000").booleanValue()) {
						hex.assign(hex.concat("8"));
					}
					else if(digit.eq("1001").booleanValue()) {
						hex.assign(hex.concat("9"));
					}
					else if(digit.eq("1010").booleanValue()) {
						hex.assign(hex.concat("A"));
					}
					else if(digit.eq("1011").booleanValue()) {
						hex.assign(hex.concat("B"));
					}
					else if(digit.eq("1100").booleanValue()) {
						hex.assign(hex.concat("C"));
					}
					else if(digit.eq("1101").booleanValue()) {
						hex.assign(hex.concat("D"));
					}
					else if(digit.eq("1110").booleanValue()) {
						hex.assign(hex.concat("E"));
					}
					else if(digit.eq("1111").booleanValue()) {
						hex.assign(hex.concat("F"));
					}
					i.inc();
				}
			}
		}

		to_hex_class to_hex = new to_hex_class();

		if (n.ge(0).booleanValue()) {
			to_bin.to_bin(n, bf, e);
			s.assign(0);
		}
		else {
			to_bin.to_bin(Number.minus(n), bf, e);
			s.assign(1);
		}
		// A full mantissa includes the implicit leading 1. It is dropped, and e is lowered by one
		// so it becomes the true binary exponent, because to_bin counts the integer bit.
		if (standard.length(bf).gt(52).booleanValue()) {
			bf.assign(standard.substr(bf, new Number(2), new Number(52)));
			e.assign(e.subtract(new Number(1)));
		}
		// In the sortable encoding, positives get the sign bit set. Negatives keep sign 1 here and
		// are complemented afterwards, which clears that bit.
		if (bbde.booleanValue() && n.ge(0).booleanValue()) {
			s.assign(1);
		}
		// Exponents out of range are written as infinity (all-ones exponent, zero fraction) or as
		// zero. Subnormals are never produced.
		if (e.ge(1024).booleanValue()) {
			bn.assign(s.toVarchar2().concat(standard.rpad(new Varchar2("1"), new Number(11), new Varchar2("1"))).concat(standard.rpad(new Varchar2("0"), new Number(52), new Varchar2("0"))));
		}
		else if (e.le(Number.minus(1023)).booleanValue()) {
			bn.assign(s.toVarchar2().concat(standard.rpad(new Varchar2("0"), new Number(11), new Varchar2("0"))).concat(standard.rpad(new Varchar2("0"), new Number(52), new Varchar2("0"))));
		}
		else {
			e.assign(e.add(1023));
			// to_bin is reused to write the biased exponent (1..2046) in binary, and it is
			// left-padded to 11 bits.
			to_bin.to_bin(e, be, ee);
			bn.assign(s.toVarchar2().concat(standard.lpad(standard.substr(be, new Number(1), ee), new Number(11), new Varchar2("0"))).concat(standard.rpad(bf, new Number(52), new Varchar2("0"))));
		}
		if (bbde.booleanValue() && n.lt(0).booleanValue()) {
			// Swapping 1 and 0 is the bitwise complement of the whole 64-bit pattern. This makes
			// negatives sort below positives, and larger magnitudes sort lower.
			bn.assign(standard.translate(bn, new Varchar2("10"), new Varchar2("01")));
			s.assign(1);
		}
		// bn is 64 bits, so it yields 16 hex digits, or 8 bytes.
		to_hex.to_hex(bn, xn);
		return new Raw(xn);
	}
}
