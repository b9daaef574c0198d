package ru.fentetec.platform.business.runtime.core;
import ru.fentetec.platform.core.runtime.annotation.PackageImplVariable;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.UtlRaw;

@PackageImplementation
public class dbf
        extends ru.fentetec.platform.core.runtime.type.Package
{

    @PackageImplVariable(name = "dbase5", base = "pls_integer", def = "3")
    public final Number dbase5 = new Number();
    public final Number dbase7 = new Number();
    public final Number visual_foxpro = new Number();
    private final Number err_bad_struct = new Number();
    private final Varchar2 fld_memo = new Varchar2();
    private final Number ver_number = new Number();
    private final Number ver_dbase4_memo_flag = new Number();
    private final Number ver_dbase4_sql_table = new Number();
    private final Number ver_dbase3_dbt_flag = new Number();

    private static class field_rec
            implements Clonable<field_rec>
    {

        public final Varchar2 name = new Varchar2();
        public final Varchar2 tp = new Varchar2();
        public final Number length = new Number();
        public final Number scale = new Number();
        public final Number offset = new Number();

        public field_rec()
        {
        }


        public void assign(
                field_rec other
        )
        {
            this.name.assign(other.name);
            this.tp.assign(other.tp);
            this.length.assign(other.length);
            this.scale.assign(other.scale);
            this.offset.assign(other.offset);
        }

        @Override
        public field_rec copy()
        {
            field_rec cpy = new field_rec();
            cpy.assign(this);
            return cpy;
        }

    }
    private static class field_tbl
            extends IndexByTable<Number, field_rec> //Number -> field_rec
    {

        private static final long serialVersionUID = 1L;

        public field_tbl()
        {
            super(new IndexByTable.TableTraits<Number, field_rec>(Null.toNumber(), field_rec.class));
        }

        @Override
        protected field_rec createValue()
        {
        	return new field_rec();
        }
        @Override
        public field_tbl copy()
        {
            field_tbl tbl = new field_tbl();
            tbl.assign(this);
            return tbl;
        }

    }

    private final file_tbl ffiles = new file_tbl();
    private final file_memo_tbl ffiles_memo = new file_memo_tbl();
    private final cs_tbl fcss = new cs_tbl();

    private Raw i2r(
            Number i,
            Number n
    )
    {
        // Renders i as 2*n hex digits, zero-padded on the left, then reverses the bytes to get
        // little-endian order. Example: i=300, n=2 gives "012C", stored as bytes 2C 01. A value
        // needing more than 2*n digits overflows the "FMXX..." format and does not yield n bytes.
        return UtlRaw.reverse(
                standard.hextoraw(
                        standard.lpad(
                                standard.to_char(
                                        i,
                                        new Varchar2("FM").concat(
                                                standard.rpad(
                                                        new Varchar2("X"),
                                                        n.multiply(
                                                                new Number(2)
                                                        ),
                                                        new Varchar2("X")
                                                )
                                        )
                                ),
                                n.multiply(
                                        new Number(2)
                                ),
                                new Varchar2("0")
                        )
                )
        );
    }

    private Varchar2 r2s(
            Raw r,
            Number b,
            Number n
    )
    {
        // Takes n bytes starting at byte b (1-based) and strips trailing NUL and space padding, so
        // fixed-width names read back without their filler.
        return standard.rtrim(UtlRaw.cast_to_varchar2(UtlRaw.substr(r, b, n)),
                standard.chr(new Number(0)).concat(" "));
    }

    private Raw s2r(
            Varchar2 s,
            Number n,
            Varchar2 _b
    )
    {
        // A null pad argument means space padding; callers pass chr(0) for NUL-padded name fields
        // and null for the type byte.
        Varchar2 b = _b != null ? _b : new Varchar2(" ");
        // The result is exactly n bytes only when s is no longer than n in characters and each
        // character takes one byte; rpad truncates longer input.
        return UtlRaw.cast_to_raw( standard.rpad(s, n, b));
    }

    private void parse_mode(
            file_rec afl,
            Varchar2 m
    )
    {
        Varchar2 mo = new Varchar2();

        // All three flags are cleared first so that a file_rec reused from an earlier open keeps
        // no stale mode.
        afl.mode_read.assign(false);
        afl.mode_append.assign(false);
        afl.mode_write.assign(false);
        // A null mode means read-only.
        if (m.isNull_booleanValue())
        {
            afl.mode_read.assign(true/* TRUE */);
            return;
        }
        // Only the first four non-blank characters count, upper-cased, so "r+" and "R+W" are read
        // the same way.
        if (standard.length(standard.trim(m))
                .gt(4)
                .booleanValue())
        {
            mo.assign(
                    standard.upper(
                            standard.substr(
                                    standard.trim(
                                            m),
                                    new Number(1),
                                    new Number(4)
                            )
                    )
            );
        }
        else
        {
            mo.assign(
                    standard.upper(
                            standard.trim(
                                    m
                            )
                    )
            );
        }

        // The first letter picks the main mode. A "+" or the other letter anywhere in the four
        // characters adds the second access, as in "R+" or "RW" meaning read and write.
        if (standard.substr(
                mo,
                new Number(1),
                new Number(1)
        )
                .eq("R")
                .booleanValue())
        {
            afl.mode_read.assign(true/* TRUE */);
            if (standard.instr(
                    mo,
                    new Varchar2("+")
            )
                    .ne(0)
                    .or(
                            standard.instr(
                                    mo,
                                    new Varchar2("W")
                            )
                                    .ne(0)
                    )
                    .booleanValue())
            {
                afl.mode_write.assign(true/* TRUE */);
            }
        }
        else if (standard.substr(
                mo,
                new Number(1),
                new Number(1)
        )
                .eq("W")
                .booleanValue())
        {
            afl.mode_write.assign(true/* TRUE */);
            if (standard.instr(
                    mo,
                    new Varchar2("+")
            )
                    .ne(0)
                    .or(
                            standard.instr(
                                    mo,
                                    new Varchar2("R")
                            )
                                    .ne(0)
                    )
                    .booleanValue())
            {
                afl.mode_read.assign(true/* TRUE */);
            }
        }
        else if (standard.substr(
                mo,
                new Number(1),
                new Number(1)
        )
                .eq("A")
                .booleanValue())
        {
            afl.mode_append.assign(true/* TRUE */);
            // Append with "+" or "R" also allows reading; append never sets mode_write.
            if (standard.instr(mo, new Varchar2("+")).ne(0).or(standard.instr(mo, new Varchar2("R")).ne(0)).booleanValue())
            {
                afl.mode_read.assign(true/* TRUE */);
            }
        }
        else
        {
            // Any other leading letter falls back to read-only.
            afl.mode_read.assign(true/* TRUE */);
        }
    }

    private Boolean is_version_supported(
            Number version
    )
    {
        return version.in(new Number[]{dbase5, dbase7, visual_foxpro});
    }

    private void parse_version(
            file_rec afl,
            Raw b
    )
    {
        // The version is byte 1 of the header.
        afl.version.assign(r2i(b, new Number(1), new Number(1)));
        parse_version(afl);
    }

    private void parse_version(
            file_rec afl
    )
    {
        // If either dBase IV flag bit is set, the version number is kept with only the SQL-table
        // bits and the memo flag is read separately. Otherwise the plain version bits and the
        // dBase III DBT flag are used.
        if (standard.bitand(afl.version, ver_dbase4_memo_flag.add(ver_dbase4_sql_table)).gt(0).booleanValue())
        {
            afl.dbf_version.assign(standard.bitand(afl.version, ver_dbase4_sql_table));
            afl.memo_flag.assign(standard.bitand(afl.version, ver_dbase4_memo_flag).gt(0));
        }
        else
        {
            afl.dbf_version.assign(standard.bitand(afl.version, ver_number));
            afl.dbt_flag.assign(standard.bitand(afl.version, ver_dbase3_dbt_flag).gt(0));
        }
    }

    private void parse_header(
            file_rec afl,
            Raw b
    )
    {
        // Header offsets are 1-based: record count is bytes 5-8, header length bytes 9-10 and
        // record length bytes 11-12, all little-endian.
        afl.rec_count.assign(r2i(b, new Number(5), new Number(4)));
        afl.header_length.assign(r2i(b, new Number(9), new Number(2)));
        afl.rec_length.assign(r2i(b, new Number(11), new Number(2)));
        // The field count is derived from the header size, not stored in it: each field descriptor
        // takes field_length bytes, and one more slot is taken off for the header block. The
        // trailing terminator byte is the subtracted 1.
        afl.field_count.assign(
                standard.trunc(afl.header_length.subtract(new Number(1)).divide(afl.field_length)).subtract(new Number(1)));
        afl.lang_id.assign(r2i(b, new Number(30), new Number(1)));
        if (afl.dbf_version.eq(dbase7).booleanValue())
        {
            // Only dBase 7 headers carry the 32-byte language driver name at byte 33.
            afl.lang_name.assign(r2s(b, new Number(33), new Number(32)));
        }
    }

    private void parse_field(
            file_rec afl,
            field_rec afld,
            Raw b
    )
    {
        Number p = new Number();

        if (afl.dbf_version.eq(dbase7).booleanValue())
        {
            // dBase 7 descriptors use 32-byte names, with type, length and scale at 33-35. Older
            // formats use 11-byte names, with type at byte 12 and length and scale at 17-18.
            afld.name.assign(r2s(b, new Number(1), new Number(32)));
            afld.tp.assign(r2s(b, new Number(33), new Number(1)));
            afld.length.assign(r2i(b, new Number(34), new Number(1)));
            afld.scale.assign(r2i(b, new Number(35), new Number(1)));
        }
        else
        {
            afld.name.assign(r2s(b, new Number(1), new Number(11)));
            afld.tp.assign(r2s(b, new Number(12), new Number(1)));
            afld.length.assign(r2i(b, new Number(17), new Number(1)));
            afld.scale.assign(r2i(b, new Number(18), new Number(1)));
        }
        // Names are cut at the first NUL, because rtrim in r2s only strips trailing filler and a
        // NUL may be followed by other bytes.
        p.assign(standard.instr(afld.name, standard.chr(new Number(0))));
        if (p.gt(0).booleanValue())
        {
            afld.name.assign(standard.substr(afld.name, new Number(1), p.subtract(new Number(1))));
        }
    }


    private void make_struct(
            file_rec afl,
            field_tbl aflds,
            Varchar2 astr,
            Boolean raising
    )
    {
        Number p1 = new Number();
        Number p2 = new Number(0);
        Varchar2 tmp = new Varchar2();
        Number f = new Number();
        Number p = new Number();

        if (astr.isNull_booleanValue())
        {
            handle_error(err_bad_struct, raising, null, null, null, null, null, null, null, null, null);
        }
        // Any existing field definitions are replaced, not merged.
        aflds.delete();

        // Offsets start at 1 because byte 0 of each record is the deletion flag, so rec_length
        // also counts that byte.
        afl.rec_length.assign(1);

        // astr is a comma-separated list of "NAME TL[.S]" items, such as "ID N10,PRICE N12.2".
        // Each pass reads the item between p1 and the next comma, and the last pass, with p2 = 0,
        // takes the rest of the string.
        do
        {
            p1.assign(p2);
            p2.assign(standard.instr(astr, new Varchar2(","), p1.add(1)));
            if (p2.gt(0).booleanValue())
            {
                tmp.assign(standard.trim(standard.substr(astr, p1.add(1), p2.subtract(p1).subtract(new Number(1)))));
            }
            else
            {
                tmp.assign(standard.trim(standard.substr(astr, p1.add(1))));
            }
            // New fields are appended after the highest existing key, starting at 1 when the table
            // is empty.
            f.assign(standard.nvl(aflds.last().add(1), new Number(1)));
            p.assign(standard.instr(tmp, new Varchar2(" ")));
            if (p.eq(0).booleanValue())
            {
                // Each item needs a space between name and type. When raising is false,
                // handle_error may return and parsing goes on with this item.
                handle_error(err_bad_struct, raising, p1.toVarchar2(), tmp, null, null, null, null, null, null, null);
            }
            // Name length is capped by the descriptor width: 11 bytes before dBase 7 and 32 for
            // dBase 7.
            if ((afl.dbf_version.ne(dbase7).and(p.subtract(new Number(1)).gt(11))).or(afl.dbf_version.eq(dbase7).and(p.subtract(new Number(1)).gt(32)))
                    .booleanValue())
            {
                handle_error(err_bad_struct, raising, p1.toVarchar2(), tmp, null, null, null, null, null, null, null);
            }
            ((field_rec) aflds.get(f, true)).name.assign(standard.substr(tmp, new Number(1), p.subtract(new Number(1))));
            // After this, tmp begins with the type letter, then the length and optional ".scale".
            tmp.assign(standard.trim(standard.substr(tmp, p)));
            ((field_rec) aflds.get(f, true)).tp.assign(standard.substr(tmp, new Number(1), new Number(1)));
            // The first memo field sets the DBT flag bit in the version byte, and for dBase 7 also
            // the memo flag bit. dbt_flag prevents adding the bit twice. Visual FoxPro is left
            // unchanged here.
            if (((field_rec) aflds.get(f)).tp.eq(fld_memo).and(Boolean.not(afl.dbt_flag)).booleanValue()
                    && afl.dbf_version.ne(visual_foxpro).booleanValue())
            {
                afl.version.assign(afl.version.add(ver_dbase3_dbt_flag));
                if (afl.dbf_version.eq(dbase7).booleanValue())
                {
                    afl.version.assign(afl.version.add(ver_dbase4_memo_flag));
                }
                afl.dbt_flag.assign(true/* TRUE */);
            }
            // The search starts at position 2 so the type letter is never taken for the dot.
            // Example: "N12.2" gives length 12 and scale 2, and "C30" gives length 30 and scale 0.
            p.assign(standard.instr(tmp, new Varchar2("."), new Number(2)));
            if (p.eq(0).booleanValue())
            {
                ((field_rec) aflds.get(f, true)).length.assign(standard.substr(tmp, new Number(2)).toNumber());
                ((field_rec) aflds.get(f, true)).scale.assign(0);
            }
            else
            {
                ((field_rec) aflds.get(f, true)).length.assign(standard.substr(tmp, new Number(2), p.subtract(new Number(2))).toNumber());
                ((field_rec) aflds.get(f, true)).scale.assign(standard.substr(tmp, p.add(1)).toNumber());
            }
            ((field_rec) aflds.get(f, true)).offset.assign(afl.rec_length);
            // Each field starts where the previous one ended. Example: N10 then C5 gives offsets 1
            // and 11, and rec_length 16.
            afl.rec_length.assign(afl.rec_length.add(((field_rec) aflds.get(f)).length));
        }
        while (!p2.eq(0).booleanValue());
        // The header length is the field descriptors plus the fixed part before fields_offset,
        // plus one terminator byte. A new table starts with no records.
        afl.field_count.assign(aflds.count());
        afl.header_length.assign(
                afl.fields_offset.subtract(new Number(1)).add(afl.field_length.multiply(afl.field_count)).add(1));
        afl.rec_count.assign(0);
    }

    private Raw get_header_buf(
            file_rec afl
    )
    {
        Raw buf = new Raw();

        // The header date is the current system date, stored as years since 1900, month and day in
        // one byte each.
        buf.assign(
                Raw.concat(
                        i2r(afl.version, new Number(1)),
                        i2r(standard.to_number(standard.to_char(standard.sysdate(),
                                new Varchar2("YYYY"))).subtract(new Number(1900)), new Number(1)),
                        i2r(standard.to_number(standard.to_char(standard.sysdate(), new Varchar2("MM"))),
                                new Number(1)),
                        i2r(standard.to_number(standard.to_char(standard.sysdate(), new Varchar2("DD"))),
                                new Number(1)),
                        i2r(afl.rec_count, new Number(4)),
                        i2r(afl.header_length, new Number(2)),
                        i2r(afl.rec_length, new Number(2)),
                        null,
                        null,
                        null,
                        null,
                        null
                )
        );

        // The buffer is padded to fields_offset-1 bytes with 00. The hex zero string fills
        // reserved bytes so that the language id falls at byte 30. dBase 7 then adds two reserved
        // bytes and the 32-byte language name.
        if (afl.dbf_version.eq(dbase7).booleanValue())
        {
            return UtlRaw.overlay(Raw.concat(buf, new Raw(standard.rpad(new Varchar2("0"), new Number(34), new Varchar2("0"))),
                    i2r(afl.lang_id, new Number(1)), new Raw("0000"), s2r(afl.lang_name, new Number(32),
                            standard.chr(new Number(0))), null, null, null, null, null, null, null
                    ),
                    new Raw("00"),
                    new Number(1),
                    afl.fields_offset.subtract(new Number(1)),
                    new Raw("00"));
        }
        else
        {
            return UtlRaw.overlay(
                    Raw.concat(buf,
                            new Raw(standard.rpad(new Varchar2("0"), new Number(34),
                                    new Varchar2("0"))),
                            i2r(afl.lang_id, new Number(1)),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                    ),
                    new Raw("00"),
                    new Number(1),
                    afl.fields_offset.subtract(new Number(1)),
                    new Raw("00"));
        }
    }

    private Raw get_header_memo_buf(
            file_memo_rec afl
    )
    {
        Raw buf = new Raw();
        // The memo header starts with the next free block number. dBase 7 also stores the header
        // prefix and the block size after 28 reserved bytes.
        buf.assign(i2r(afl.next_block, new Number(4)));
        if (afl.version.eq(dbase7).booleanValue())
        {
            buf.assign(
                    Raw.concat(
                            buf,
                            new Raw(standard.rpad(new Varchar2("0"), new Number(28), new Varchar2("0"))),
                            i2r(afl.head_pref, new Number(2)),
                            i2r(afl.block_size, new Number(2)),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                    )
            );
        }

        // The memo header is padded with zeros to one full block.
        return UtlRaw.overlay(
                buf,
                new Raw("00"),
                new Number(1),
                afl.block_size,
                new Raw("00"));
    }

    private Raw get_field_buf(
            file_rec afl,
            field_rec afld
    )
    {
        if (afl.dbf_version.eq(dbase7).booleanValue())
        {
            // Each descriptor is zero-padded to field_length bytes. Only the non-dBase-7 layout
            // stores the field offset, at bytes 13-16.
            return UtlRaw.overlay(
                    Raw.concat(
                            s2r(afld.name, new Number(32), standard.chr(new Number(0))),
                            s2r(afld.tp, new Number(1), null),
                            i2r(afld.length, new Number(1)),
                            i2r(afld.scale, new Number(1)),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                    ),
                    new Raw("00"),
                    new Number(1),
                    afl.field_length,
                    new Raw("00")
            );
        }
        else
        {
            return UtlRaw.overlay(Raw.concat(
                    s2r(afld.name, new Number(11), standard.chr(new Number(0))),
                    s2r(afld.tp, new Number(1), null),
                    i2r(afld.offset, new Number(4)),
                    i2r(afld.length, new Number(1)),
                    i2r(afld.scale, new Number(1)),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            ),
                    new Raw("00"),
                    new Number(1),
                    afl.field_length,
                    new Raw("00")
            );
        }
    }

    private Raw get_memo_buf(
            Number dbh,
            Varchar2 v
    )
    {
        // The text is converted with the character set of the file's encoding.
        Varchar2 vv = standard.rpad(v, standard.length(v), standard.chr(new Number(0)));
        Raw r = UtlRaw.cast_to_raw(vv, fcss.get(ffiles.get(dbh).file_encoding).getValue());

        if (ffiles_memo.get(dbh).version.eq(dbase7).booleanValue())
        {
            // dBase 7 memo entries begin with a fixed marker, then a 4-byte length that includes
            // head_size. Other formats end the text with a block_sep byte.
            return Raw.concat(
                    new Raw("FFFF0800"),
                    i2r(standard.length(v).add(ffiles_memo.get(dbh).head_size), new Number(4)),
                    r
            );
        }
        else
        {
            return Raw.concat(
                    r,
                    i2r(ffiles_memo.get(dbh).block_sep, new Number(1))
            );
        }
    }
}
