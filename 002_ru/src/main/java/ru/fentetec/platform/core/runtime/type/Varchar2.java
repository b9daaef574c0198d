/*
 * Holds a nullable text value with an optional maximum length and gives it null-aware string
 * operations (substring, trim, pad, search, translate, case changes) and three-valued comparisons.
 * Every constructor sets the size first and then goes through an assign overload, so the length
 * check and the empty-string-to-null rule apply in one place. Operations never change the
 * receiver; they return new instances, or Null.toVarchar2(), Null.toNumber() or Boolean.NULL when
 * an operand is null. Pattern matching turns the pattern into a regular expression and keeps
 * compiled patterns in one static cache shared by all instances. The nested Constant subclass gets
 * its value at construction and rejects every later assign.
 */
package ru.fentetec.platform.core.runtime.type;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;

import ru.fentetec.platform.core.runtime.exception.ForbiddenAssignException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.util.Pair;
import ru.fentetec.platform.core.runtime.util.SoftLimitMRUCache;
import ru.fentetec.platform.core.runtime.util.StringLibrary;

/**
 * A null value field is the null state; a size of 0 means no length limit. equals, hashCode and
 * compareTo use only the value, so size and the empty-string flag never affect identity.
 */
public class Varchar2 implements Comparable<Varchar2>, Element<Varchar2>, Serializable, Clonable<Varchar2>, Nullable, TableKey<Varchar2> {
    private static final long serialVersionUID = 1L;
    private static final int DEFAULT_CACHE_SIZE = 256;
    /**
     * Read-only variant. Every public assign overload is overridden to throw
     * ForbiddenAssignException, so the value can only be set by the constructor.
     */
    public static class Constant extends Varchar2 implements IConstant {
        private static final long serialVersionUID = 5684390413007459085L;

        public Constant() {
            super();
        }

        public Constant(String value) {
            // super.assign is needed here because this.assign(String) is overridden below to
            // throw, and virtual dispatch would reach that override.
            super.assign(value);
        }
        
        @Override
        public void assign(Clob other) {throw new ForbiddenAssignException();}
        @Override
        public void assign(Object other) {throw new ForbiddenAssignException();}
        @Override
        public void assign(Raw other) {throw new ForbiddenAssignException();}
        @Override
        public void assign(String other) {throw new ForbiddenAssignException();}
        @Override
        public void assign(Varchar2 other) {throw new ForbiddenAssignException();}
    }
    /**
     * Never holds an empty string: assign(String) stores null for "", so null and "" look the same
     * through getValue().
     */
    private String value;
    /**
     * Set to true only by assign(String) when given "". The null branches of assign(Object) and
     * assign(Clob) leave it as it was.
     */
    private boolean isEmptyString;

    public String getValue() {
        return value;
    }

    public int getSize() {
        return size;
    }

    /**
     * 0 means unbounded. Only the int-taking constructors change it; no assign or operation
     * resizes it.
     */
    private int size = 0;

    public Varchar2() {}
    /**
     * A negative size is ignored, so the instance stays unbounded instead of rejecting every
     * assignment.
     */
    public Varchar2(int size) {
        this();
        if (size >= 0)
            this.size = size;
    }
    /**
     * Copies only the value; the new instance keeps size 0 whatever the source's limit was.
     */
    public Varchar2(Varchar2 other) {
        this();
        if (other != null)
            this.assign(other);
    }
    public Varchar2(int size, Varchar2 other) {
        this(size);
        if (other != null)
            this.assign(other);
    }
    public Varchar2(BigDecimal other) {
        this();
        if (other != null)
            this.assign(other.toString());
    }
    public Varchar2(int size, BigDecimal other) {
        this(size);
        if (other != null)
            this.assign(other.toString());
    }
    /**
     * Overload resolution picks this constructor only when no more specific one fits, so the value
     * comes from the argument's toString.
     */
    public Varchar2(Object other) {
        this();
        if (other != null)
            this.assign(other.toString());
    }
    public Varchar2(Dsinterval other) {
        this();
        if (other != null)
            this.assign(other.toString());
    }
    public Varchar2(Yminterval other) {
        this();
        if (other != null)
            this.assign(other.toString());
    }
    public Varchar2(int size, Object other) {
        this(size);
        if (other != null)
            this.assign(other.toString());
    }
    /**
     * Raw input becomes text through Raw.toVarchar2 and then goes through assign(Varchar2).
     */
    public Varchar2(Raw other) {
        this();
        if (other != null)
            this.assign(other.toVarchar2());
    }
    public Varchar2(int size, Raw other) {
        this(size);
        if (other != null)
            this.assign(other.toVarchar2());
    }
    public Varchar2(Clob other) {
        this();
        if (other != null)
            this.assign(other);
    }
    public Varchar2(int size, Clob other) {
        this(size);
        if (other != null)
            this.assign(other);
    }
    public Varchar2(String other) {
        this();
        this.assign(other);
    }
    public Varchar2(int size, String other) {
        this(size);
        this.assign(other);
    }
    /**
     * The char is boxed and routed through assign(Object), so it becomes a one-character string
     * that always fits the size of 1 set here.
     */
    public Varchar2(char other) {
        this(1);
        this.assign(other);
    }
    /**
     * The size is the length of the decimal text, sign included, so the value always fits: -42
     * gives size 3 and value "-42".
     */
    public Varchar2(long other) {
        this(String.valueOf(other).length());
        this.assign(other);
    }


    @Override
    public Boolean isNull() {
        return Boolean.valueOf(isNull_booleanValue());
    }

    @Override
    public boolean isNull_booleanValue() {
        return this.value == null;
    }
    /**
     * A Varchar2 passed as Object also lands here; its toString turns a null value into "", so the
     * target ends up null with isEmptyString set to true.
     */
    public void assign(Object other) {
        if (other == null)
            this.value = null;
        else
            this.assign(other.toString());
    }
    /**
     * Three cases: null clears the value and the flag, "" stores null with the flag set, and any
     * other string is length-checked against size.
     */
    public void assign(String other) {
        if (other == null) {
            this.setIsEmptyString(false);
            this.value = null;
        } else if (other.length()==0){
            this.setIsEmptyString(true);
            this.value = null;
        } else {
            // With size 3, "abc" is stored and "abcd" throws ValueErrorException; the previous
            // value and flag stay unchanged because the throw comes before any write.
            if(this.size > 0) {
                if (other.length() <= this.size)
                    this.value = other;
                else
                    throw new ValueErrorException("буфер символьных строк слишком маленький");
            } else
                this.value = other;
            // Runs only after a successful store, so a rejected assignment does not clear the
            // flag.
            setIsEmptyString(false);
        }
    }
    
	public void assign(Raw other) {
        if (other == null) {
		    this.setIsEmptyString(false);
            this.value = null;
        } else
            this.assign(other.toVarchar2());
    }
    /**
     * Copies only the value. An empty source holds null, so the target gets isEmptyString false
     * and does not inherit the source's flag.
     */
    public void assign(Varchar2 other) {
        if (other != null)
            this.assign(other.getValue());
        else {
            this.setIsEmptyString(false);
            this.value = null;
        }
    }
    /**
     * A Clob whose value is null clears the value without touching the flag; any other Clob is
     * converted through toVarchar2 and length-checked as usual.
     */
    public void assign(Clob other) {
        if (other == null || other.isNull_booleanValue())
            this.value = null;
        else
            this.assign(other.toVarchar2());
    }

    /**
     * All concat overloads end in concat(String), so a null operand acts as an empty string. The
     * result is a new, unbounded instance, not this object.
     */
    public Varchar2 concat(Varchar2 augend) {
        if (augend == null)
            return new Varchar2(this.getValue());
        else
            return this.concat(augend.getValue());
    }
    public Varchar2 concat(Raw augend) {
        if (augend == null)
            return new Varchar2(this.getValue());
        else
            return this.concat(augend.toVarchar2());
    }
    public Varchar2 concat(Clob augend) {
        if (augend == null)
            return new Varchar2(this.getValue());
        else
            return this.concat(augend.toVarchar2());
    }
    public Varchar2 concat(Number augend) {
        if (augend == null)
            return new Varchar2(this.getValue());
        else
            return this.concat(augend.toVarchar2());
    }
    /**
     * The result is null only when both sides are null: null concat "ab" gives "ab", and "ab"
     * concat null gives "ab".
     */
    public Varchar2 concat(String augend) {
        if (this.getValue() == null  &&  augend == null)
            return Null.toVarchar2();
        else if (this.getValue() == null)
            return new Varchar2(augend);
        else if (augend == null)
            return new Varchar2(this.getValue());
        else
            return new Varchar2(this.getValue().concat(augend));
    }

    /**
     * A Number holding null yields a null result before any int conversion happens.
     */
    public Varchar2 substr(Number position, Number length) {
        return position.isNull_booleanValue() || length.isNull_booleanValue() ? Null.toVarchar2() : this.substr(position.getIntValue(), length.getIntValue());
    }

    public Varchar2 substr(Number position) {
        return position.isNull_booleanValue() ? Null.toVarchar2() : this.substr(position.getIntValue());
    }

    /**
     * Positions are 1-based, 0 acts like 1, and a negative position counts back from the end. For
     * "abcdef", substr(2,3) starts at index 1 and ends at 4, giving "bcd". substr(-2,5) starts at
     * 6-2=4; the end 9 is past the length, so the rest, "ef", is returned. A start outside the
     * string or a length of 0 or less gives null.
     */
    public Varchar2 substr(int position, int length) {
        if (this.getValue() == null || length<=0)
            return Null.toVarchar2();
        else {
            int beginIndex = 0;
            if (position < 0)
                beginIndex = this.getValue().length() + position;
            else if(position > 0)
                beginIndex = position - 1;

            if(beginIndex<0 || beginIndex>=this.getValue().length())
                return Null.toVarchar2();

            int endIndex = beginIndex + length;
            return new Varchar2(endIndex > getValue().length() ? this.getValue().substring(beginIndex) : this.getValue().substring(beginIndex, endIndex));
        }
    }

    /**
     * Same start rules as the two-argument form, always taking the rest of the string: for
     * "abcdef", substr(-3) gives "def" and substr(7) gives null.
     */
    public Varchar2 substr(final int position) {
        if (this.getValue() == null)
            return Null.toVarchar2();
        else {
            final int beginIndex;
            if (position < 0)
                beginIndex = this.getValue().length() + position;
            else if(position > 0)
                beginIndex = position - 1;
            else
                beginIndex = 0;

            if(beginIndex<0 || beginIndex>=this.getValue().length())
                return Null.toVarchar2();

            return new Varchar2(this.getValue().substring(beginIndex));
        }
    }

    /**
     * A null oldsub value returns this same instance, not a copy. A null or null-valued
     * replacement deletes each occurrence, so "a-b-c" with "-" and NULL gives "abc".
     */
    public Varchar2 replace(final Varchar2 oldsub, final Varchar2 _newsub) {
    	if(this.getValue() == null)
    		return Null.toVarchar2();
    	else if(oldsub.getValue() == null)
    		return this;
    	else
   			return new Varchar2(this.getValue().replace(oldsub.getValue(), _newsub == null || _newsub.isNull_booleanValue() ? "" : _newsub.getValue()));
    }

    /**
     * Both overloads pass a set of characters to ltrim(String); the no-argument form removes only
     * spaces.
     */
    public Varchar2 ltrim(Varchar2 trim_exp) {
        return (getValue() == null || trim_exp.getValue() == null) ? Null.toVarchar2() : this.ltrim(trim_exp.getValue());
    }

    public Varchar2 ltrim() {
        return getValue() == null ? Null.toVarchar2() : this.ltrim(" ");
    }

    /**
     * trim_exp is a set of characters, not a prefix: each leading char contained in it is removed.
     * "xyxab" with "xy" gives "ab". If every char is removed, the result is null, not an empty
     * value.
     */
    public Varchar2 ltrim(String trim_exp) {
        if (getValue() == null  ||  trim_exp == null)
            return Null.toVarchar2();
        else {
            int i = 0;
            int k = getValue().length();
            while(i<k &&  trim_exp.contains(getValue().subSequence(i, i + 1)))
                i++;
            return (i == k) ? Null.toVarchar2() : new Varchar2(getValue().substring(i));
        }
    }

    public Varchar2 rtrim(Varchar2 trim_exp) {
        return (getValue()==null || trim_exp.getValue()==null) ? Null.toVarchar2() : this.rtrim(trim_exp.getValue());
    }


    public Varchar2 rtrim() {
        return getValue()==null ? Null.toVarchar2() : this.rtrim(" ");
    }

    /**
     * Mirror of ltrim: walks back from the end while the last char is in the set. "abyxy" with
     * "xy" gives "ab", and an all-trimmed value gives null.
     */
    public Varchar2 rtrim(String trim_exp) {
        if (this.getValue()==null  || trim_exp==null)
            return Null.toVarchar2();
        else {
            int i = this.getValue().length();
            while(i>0 && trim_exp.contains(this.getValue().subSequence(i-1, i)))
                i--;
            return i==0 ? Null.toVarchar2() : (new Varchar2(this.getValue().substring(0, i)));
        }
    }

    /**
     * String.trim removes every char at or below U+0020 from both ends, not only spaces. An
     * all-blank value becomes "" and is stored as null with isEmptyString set.
     */
    public Varchar2 trim() {
        return this.getValue()==null ? Null.toVarchar2() : (new Varchar2(this.getValue().trim()));
    }

    /**
     * The length is truncated to int, and a value below 1 gives null. A null pad reference means a
     * space. A pad holding null, including any pad built from "", gives null, so the fill loop
     * never runs with an empty pad.
     */
    public Varchar2 lpad(Number len, Varchar2 _pad) {
        if (getValue() == null || len.isNull_booleanValue())
            return Null.toVarchar2();
        else {
            int _len = len.castToInt();
            if (_len < 1)
                return Null.toVarchar2();

            String pad = " ";

            if (_pad != null)
                if (_pad.getValue() == null) {
                    return Null.toVarchar2();
                } else
                    pad = _pad.getValue();

            // Example: "ab" padded to 5 with "xy" needs 3 chars. The builder grows to "xyxy", is
            // cut to "xyx", and the result is "xyxab". A value at least as long as len is cut from
            // the left instead: "abcdef" to 3 gives "abc".
            if (this.getValue().length() < _len) {
                int _len2 = _len - this.getValue().length();
                StringBuilder b = new StringBuilder();
                while (b.length() < _len2) {
                    b.append(pad);
                }
                return new Varchar2(b.substring(0, _len2) + this.getValue());
            } else {
                return new Varchar2(this.getValue().substring(0, _len));
            }
        }
    }

    /**
     * A null pad reference becomes a space. A pad holding null passes a null String, which
     * rpad(int, String) turns into a null result.
     */
    public Varchar2 rpad(Number len, Varchar2 pad) {
        if (len == null || len.isNull_booleanValue())
            return Null.toVarchar2();
        else
            return this.rpad(len.getIntValue(), pad==null  ?  " "  :  pad.getValue());
    }

    public Varchar2 rpad(int len, String pad) {
        // The empty-pad check keeps the fill loop from spinning forever, since appending "" never
        // grows the builder.
        if (getValue() == null || pad == null || pad.isEmpty() || len < 1)
            return Null.toVarchar2();
        else {
            // Example: "ab" padded to 5 with "xy" grows to "abxyxy" and is cut to "abxyx". A value
            // longer than len is truncated to its first len chars.
            if (getValue().length() < len) {
                StringBuilder b = new StringBuilder(getValue());
                while (b.length() < len) {
                    b.append(pad);
                }
                return new Varchar2(b.substring(0, len));
            } else {
                return new Varchar2(getValue().substring(0, len));
            }
        }
    }

    /**
     * Uses the JVM default locale, so results for some letters depend on where the code runs.
     */
    public Varchar2 upper() {
        return this.getValue() == null ? Null.toVarchar2() : new Varchar2(this.getValue().toUpperCase());
    }

    public Varchar2 lower() {
        return this.getValue() == null ? Null.toVarchar2() : new Varchar2(this.getValue().toLowerCase());
    }

    /**
     * Counts UTF-16 code units, so a character outside the Basic Multilingual Plane counts as 2.
     */
    public Number length() {
        return this.getValue() == null ? Null.toNumber() : new Number(this.getValue().length());
    }

    /**
     * Only the exact text "0" is false. Any other non-null text, including "false" or "00", is
     * true.
     */
    public Boolean toBoolean() {
        if (this.getValue() == null)
            return Boolean.NULL;
        else
            return eq("0").booleanValue() ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * Null-valued arguments give a null result before anything is converted to int.
     */
    public Number instr(Varchar2 substring, Number position, Number occurrence) {
        return substring.getValue() == null  ||  position.isNull_booleanValue()  ||  occurrence.isNull_booleanValue() ? Null.toNumber() : this.instr(substring.getValue(), position.getIntValue(), occurrence.getIntValue());
    }

    public Number instr(Varchar2 substring, Number position) {
        return substring.getValue() == null  ||  position.isNull_booleanValue() ? Null.toNumber() : this.instr(substring.getValue(), position.getIntValue());
    }

    public Number instr(Varchar2 substring) {
        return substring.getValue() == null ? Null.toNumber() : this.instr(substring.getValue());
    }

    /**
     * position is 1-based. 0 gives 0, and an occurrence of 0 or less throws. A negative position
     * searches backwards starting at that position from the end. The result is the 1-based start
     * of the match, or 0 when there are not enough matches.
     */
    public Number instr(String substring, int position, int occurrence) {
        if (this.getValue() == null)
            return Null.toNumber();
        else if (position == 0)
            return new Number(0);
        else if (occurrence <= 0)
            throw new ValueErrorException();
        else {
            int occur = occurrence;
            int index;
            if (position > 0) {
                // Starting at position-2 makes the first indexOf search from position-1. For
                // "abcabc", "bc" from 1, occurrence 2: the search from 0 finds 1, the search from
                // 2 finds 4, and the method returns 5.
                index = position-2;
                while (occur > 0) {
                    index = getValue().indexOf(substring, index + 1);
                    if (index == -1)
                        return new Number(0);
                    occur--;
                }
            } else {
                // For "abcabc" with position -1: index is 6, so lastIndexOf searches from 5 and
                // finds 4, giving 5. A second occurrence searches from 3 and finds 1, giving 2.
                index = getValue().length() + position + 1;
                while(occur>0) {
                    index = getValue().lastIndexOf(substring, index-1);
                    if (index == -1)
                        return new Number(0);
                    occur--;
                }
            }
            return new Number(index+1);
        }
    }

    public Number instr(String substring, int position) {
        return this.instr(substring, position, 1);
    }

    public Number instr(String substring) {
        return this.instr(substring, 1, 1);
    }

    /**
     * Interval comparisons compare text, matching the value against the interval's toString output
     * rather than parsing the value.
     */
    public Boolean eq(Dsinterval other) {
        return this.getValue() == null  ||  other.isNull_booleanValue() ? Boolean.NULL : Boolean.valueOf(this.getValue().equals(other.toString()));
    }

    public Boolean eq(Yminterval other) {
        return this.getValue() == null  ||  other.isNull_booleanValue() ? Boolean.NULL : Boolean.valueOf(this.getValue().equals(other.toString()));
    }

    /**
     * Three-valued: either side null gives Boolean.NULL, not FALSE, and NULL also covers a value
     * that was assigned "".
     */
    public Boolean eq(Varchar2 other) {
        return this.getValue() == null || other.getValue() == null ? Boolean.NULL : Boolean.valueOf(this.getValue().equals(other.getValue()));
    }

    /**
     * A null Raw reference gives Boolean.NULL; otherwise the Raw is compared through its text form
     * from toVarchar2.
     */
    public Boolean eq(Raw other) {
        return other == null ? Boolean.NULL : this.eq(other.toVarchar2());
    }


    /**
     * Compares with the decimal text, so "007" is not equal to 7.
     */
    public Boolean eq(long other) {
        return this.getValue() == null ? Boolean.NULL : Boolean.valueOf(this.getValue().equals(Long.toString(other)));
    }

    /**
     * An empty String argument counts as null and gives Boolean.NULL, matching how assign treats
     * "".
     */
    public Boolean eq(String other) {
        return this.getValue() == null || other == null || other.length() == 0 ? Boolean.NULL : Boolean.valueOf(this.getValue().equals(other));
    }

    public Boolean eq(Clob other) {
        return this.getValue() == null  ||  other == null  ||  other.isNull_booleanValue() ? Boolean.NULL : Boolean.valueOf(this.getValue().equals(other.toString()));
    }

    public Boolean ne(Dsinterval other) {
        return Boolean.not(this.eq(other));
    }
    public Boolean ne(Yminterval other) {
        return Boolean.not(this.eq(other));
    }
    public Boolean ne(Varchar2 other) {
        return Boolean.not(this.eq(other));
    }
    public Boolean ne(Raw other) {
        return Boolean.not(this.eq(other));
    }
    /**
     * Unlike eq(long), the text form here comes from Number.toVarchar2 rather than Long.toString.
     */
    public Boolean ne(long other) {
        return this.ne(new Number(other).toVarchar2());
    }
    public Boolean ne(String other) {
        return Boolean.not(this.eq(other));
    }

    public Boolean gt(Dsinterval other) {
        return this.getValue() == null  ||  other.isNull_booleanValue() ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other.toString()) > 0);
    }
    public Boolean gt(Yminterval other) {
        return this.getValue()==null  ||  other.isNull_booleanValue() ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other.toString()) > 0);
    }
    /**
     * Ordering is String.compareTo, by UTF-16 code unit: "10" is less than "9", and uppercase
     * letters sort before lowercase.
     */
    public Boolean gt(Varchar2 other) {
        return this.getValue()==null || other.getValue()==null ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other.getValue())>0);
    }

    public Boolean gt(String other) {
        return this.getValue() == null || other == null || other.length() == 0 ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other) > 0);
    }

    public Boolean lt(Dsinterval other) {
        return this.getValue() == null  ||  other.isNull_booleanValue() ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other.toString()) < 0);
    }

    public Boolean lt(Yminterval other) {
        return this.getValue() == null  ||  other.isNull_booleanValue() ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other.toString()) < 0);
    }

    public Boolean lt(Varchar2 other) {
        return this.getValue()==null || other.getValue()==null ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other.getValue()) < 0);
    }

    public Boolean lt(String other) {
        return this.getValue() == null || other == null || other.length() == 0 ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other) < 0);
    }

    public Boolean ge(Dsinterval other) {
        return this.getValue() == null  ||  other.isNull_booleanValue() ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other.toString()) >= 0);
    }

    public Boolean ge(Yminterval other) {
        return this.getValue() == null  ||  other.isNull_booleanValue() ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other.toString()) >= 0);
    }

    public Boolean ge(Varchar2 other) {
        return this.getValue()==null || other.getValue()==null ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other.getValue()) >= 0);
    }

    public Boolean ge(String other) {
        return this.getValue() == null || other == null || other.length()==0 ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other) >= 0);
    }

    public Boolean le(Dsinterval other) {
        return this.getValue() == null  ||  other.isNull_booleanValue() ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other.toString()) <= 0);
    }

    public Boolean le(Yminterval other) {
        return this.getValue() == null  ||  other.isNull_booleanValue() ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other.toString()) <= 0);
    }

    public Boolean le(Varchar2 other) {
        return this.getValue()==null || other.getValue()==null ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other.getValue()) <= 0);
    }

    public Boolean le(String other) {
        return this.getValue() == null || other == null || other.length()==0 ? Boolean.NULL : Boolean.valueOf(this.getValue().compareTo(other) <= 0);
    }

    /**
     * List membership where nulls count as unknown. A match anywhere gives TRUE; with no match,
     * any null element makes the answer NULL, else FALSE. "a" in ["b", null] is NULL, while "a" in
     * [null, "a"] is TRUE. An empty or null list gives NULL.
     */
    public Boolean in(Varchar2[] list) {
        if (this.getValue() == null  ||  list == null  ||  list.length == 0)
            return Boolean.NULL;
        else {
            boolean indikator = false;
            for (Varchar2 other : list) {
                if (other == null  ||  other.isNull_booleanValue()) {
                    indikator = true;
                    continue;
                }

                // Both sides are non-null at this point, so eq yields TRUE or FALSE here, never
                // NULL.
                if (this.eq(other).booleanValue())
                    return Boolean.TRUE;
            }
            if (indikator)
                return Boolean.NULL;
            else
                return Boolean.FALSE;
        }
    }

    /**
     * Same rules as the Varchar2 list; only null array elements mark the result as possibly NULL.
     */
    public Boolean in(String... list) {
        if (this.getValue() == null  ||  list == null  ||  list.length == 0)
            return Boolean.NULL;
        else {
            boolean indikator = false;
            for (String other : list) {
                if (other == null) {
                    indikator = true;
                    continue;
                }

                if (this.eq(other).booleanValue())
                    return Boolean.TRUE;
            }
            if (indikator)
                return Boolean.NULL;
            else
                return Boolean.FALSE;
        }
    }

    /**
     * Every like overload ends in like(String, String) with the pattern text and an optional
     * escape.
     */
    public Boolean like(Varchar2 other) {
        return like(other == null ? null : other.getValue(), (String)null);
    }

    public Boolean like(String other) {
        return like(other, (String)null);
    }

    public Boolean like(Varchar2 other, Varchar2 escape) {
        return like(other, escape.getValue());
    }

    public Boolean like(Varchar2 other, String escape) {
        return like(other.getValue(), escape);
    }

    public Boolean like(String other, Varchar2 escape) {
        return like(other, escape.getValue());
    }


     /* TRANSFORM CHARS TO TEMPLATE (RETURN TRUE IF ESCAPE IS NOT FOLLOWED BY %, _ OR ESCAPE)
     * %      == .*
     * _      == .
     * ESCAPE == QUOTE(other)
     */

    private final static Map<Character, String> INITIAL_PAIRS = new HashMap<Character, String>();
    /**
     * Characters allowed to follow the escape character; like appends the escape itself when one
     * is given.
     */
    private final static String INITIAL_CONTROL = "%_";

    static {
        // Maps the wildcards to regex: % to any run of characters and _ to one character.
        INITIAL_PAIRS.put('%', ".*");
        INITIAL_PAIRS.put('_', ".");
    }

    /**
     * Walks the pattern once. ppos marks where the pending literal text starts. Literal runs go in
     * through Pattern.quote and wildcards as regex. It returns true when the escape is followed by
     * a char outside control, or ends the pattern unescaped; the caller then answers FALSE.
     */
    private static boolean replaceAndQuote(String other, final Map<Character, String> pairs, String escape, StringBuilder builder, final String control) {
        int ppos = 0;
        char[] charArray = other.toCharArray();
        Character escapeChar = escape != null  &&  escape.length() == 1 ? escape.charAt(0) : null;
        for(int k=0; k<other.length(); k++) {
            char litera = charArray[k];
            String matchedValue = pairs.get(litera);
            // True when this special char comes right after an escape char that is still pending,
            // meaning the special char must be taken literally.
            final boolean matchWithEscape = matchedValue != null  &&  escapeChar != null  &&  k>ppos  &&  charArray[k-1] == escapeChar;
            if (matchedValue != null) {
                // An escape char followed by a control char is skipped without moving ppos. The
                // next char then sees it through matchWithEscape, and the escape is dropped from
                // the quoted text.
                if(escapeChar != null && litera == escapeChar) {
                    if(k == charArray.length-1) {
                        if(!matchWithEscape) {
                            return true;
                        }
                    } else {
                        if (matchWithEscape){

                        } else if(control.indexOf(charArray[k+1]) < 0) {
                            return true;
                        } else {
                            // escape char, handled together with the next char
                            continue;
                        }
                    }
                }
                // With escape "/" and pattern "a/%b": at "%" ppos is 0, so dq = "a" + "%" and "a%"
                // is quoted. With "//" the second "/" yields just "/". The escape char itself is
                // left out in both cases.
                if (matchWithEscape) {
                    boolean dqe = (ppos == 0  &&  k==1)
                               || (ppos != 0  &&  k==ppos+1);
                    String dq;
                    if(dqe) {
                        dq = new String(new char[]{litera});
                    } else {
                        dq  = other.substring(ppos, k-1)+new String(new char[]{litera});
                    }
                    builder.append(Pattern.quote(dq));
                } else {
                    // Flushes the literal run before an unescaped wildcard. "%ool%" gives
                    // (?s).*\Qool\E.*, and nothing is quoted when the wildcard directly follows
                    // the previous one.
                    if ((ppos == 0 && k != 0) || (ppos != 0 && k != ppos)) {
                        builder.append(Pattern.quote(other.substring(ppos, k)));
                    }
                    builder.append(matchedValue);
                }
                ppos=k+1;
            }
        }
        // Quotes any literal text after the last special char, so a pattern with no wildcards
        // needs a full exact match.
        if(ppos < charArray.length) {
            builder.append(Pattern.quote(other.substring(ppos)));
        }
        return false;
    }

    /**
     * A null value or a null or empty pattern gives NULL. An empty escape is treated as none, and
     * an escape longer than one char is ignored for matching.
     */
    public Boolean like(String other, String escape) {
        if (getValue() == null || other == null || other.length() == 0) {
            return Boolean.NULL;
        } else {
            if(escape != null && escape.length()==0) {
                escape = null;
            }
            // The cache key is the pattern text plus the escape, so one pattern with different
            // escapes compiles separately.
            Pair<String, String> p = new Pair<String, String>(other, escape);
            Pattern pattern = (Pattern) PATTERNS_CACHE.get(p);
            if (pattern == null) {

                StringBuilder builder = new StringBuilder();
                // (?s) lets . match line terminators, so % and _ also match across newlines.
                builder.append("(?s)");
                Map<Character, String> pairs=INITIAL_PAIRS;
                String control = INITIAL_CONTROL;

                if(escape != null  &&  escape.length()==1) {
                    pairs = new HashMap<Character, String>(INITIAL_PAIRS);
                    pairs.put(escape.charAt(0), escape); // escape=="escape" not pattern
                    control = control + escape;
                }

                // Patterns rejected for a bad escape are not cached, so they are scanned again on
                // every call.
                if (replaceAndQuote(other, pairs, escape, builder, control)) {
                    return Boolean.FALSE;
                } else {
                    pattern = Pattern.compile(builder.toString());
                    PATTERNS_CACHE.put(p, pattern);
                    return Boolean.valueOf(getValue().matches(builder.toString()));
                }

            } else
                return Boolean.valueOf(pattern.matcher(getValue()).matches());
        }
    }

    /**
     * Parsing is done by the Number constructors; sessionNC is passed on unchanged.
     */
    public Number toNumber() {
        return getValue() == null ? Null.toNumber() : new Number(getValue());
    }

    public Number toNumber(String sessionNC) {
        return getValue() == null ? Null.toNumber() : new Number(getValue(), sessionNC);
    }

    public Number toNumber(Varchar2 format, String sessionNC) {
        return getValue() == null  ||  format.getValue() == null ? Null.toNumber() : new Number(getValue(), format.getValue(), "", sessionNC);
    }

    public Number toNumber(Varchar2 format, Varchar2 nlsparams, String sessionNC) {
        // A null nlsparams reference is passed on as "".
        return getValue() == null  ||  format.getValue() == null ? Null.toNumber() : new Number(getValue(), format.getValue(), nlsparams!=null ? nlsparams.getValue() : "", sessionNC);
    }

    public Date toDate() {
        return this.getValue() == null ? Null.toDate() : new Date(this.getValue());
    }

    public Date toDate(Varchar2 format) {
        return this.getValue() == null  ||  format.getValue() == null ? Null.toDate() : new Date(this.getValue(), format.getValue());
    }

    /**
     * An empty format counts like a null one and gives a null date.
     */
    public Date toDate(String format) {
        return this.getValue() == null  ||  format == null  ||  format.isEmpty()  ?  Null.toDate() : new Date(this.getValue(), format);
    }

    public Date toDate(Varchar2 format, Varchar2 nlsparams) {
        return this.getValue() == null  ||  format == null  ||  format.getValue() == null  ||  format.getValue().isEmpty() ? Null.toDate() : new Date(this.getValue(), format.getValue(), nlsparams!=null ? nlsparams.getValue() : "");
    }

    /**
     * Maps each char of from to the char at the same index in to. From chars with no counterpart
     * in to are deleted. A null from, to or value gives null.
     */
    public Varchar2 translate(Varchar2 _from, Varchar2 _to) {
        if (_from.getValue() == null  ||  _from.isNull_booleanValue()) {
            return Null.toVarchar2();
        }
        if(_to.getValue() == null  ||  _to.isNull_booleanValue()) {
            return Null.toVarchar2();
        }
        if (getValue() == null) {
            return Null.toVarchar2();
        }

        final char REPLACED  = 1;
        final char NOTFOUND  = 2;
        final char CHARS     = 0;
        final char STATE     = 1;
        final char[] tmp = getValue().toCharArray();
        // Row CHARS holds the working text and row STATE holds a marker per char. Only chars still
        // at state 0 are eligible, so a char already replaced is never mapped again. With from
        // "ab" and to "ba", "ab" becomes "ba". For a char listed twice in from, the first mapping
        // wins.
        final char[][] array = new char[][]{tmp, new char[tmp.length]};

        final char[] from = _from.getValue().toCharArray();
        final char[] to   = _to.getValue().toCharArray();

        for (int i = 0; i < from.length; i++) {
            for (int j = 0; j < array[CHARS].length; j++) {
                if (array[CHARS][j] == from[i] && array[STATE][j] <= CHARS) {
                    if (to.length > i) {
                        array[CHARS][j] = to[i];
                        array[STATE][j] = REPLACED;
                    } else if (from.length > to.length) {
                        array[STATE][j] = NOTFOUND;
                    }
                }
            }
        }
        // After a removal j is not advanced, because the next char has shifted into slot j. "abc"
        // translated with from "abc" and to "x" keeps "x" and removes b and c.
        int j = 0;
        while(j < array[CHARS].length){
            if(array[STATE][j] == NOTFOUND) {
                array[CHARS] = ArrayUtils.remove(array[CHARS], j);
                array[STATE] = ArrayUtils.remove(array[STATE], j);
            } else {
                j++;
            }
        }
        // If every char was removed, the "" result is stored as null with isEmptyString set.
        return new Varchar2(new String(array[CHARS]));
    }

    /**
     * Splits the text into alternating runs of letters/digits and other chars. Each letter/digit
     * run gets its first char uppercased and the rest lowercased; other runs are copied. "hELLO
     * wORLD" gives "Hello World".
     */
    public Varchar2 initcap() {
    	if (getValue() == null || getValue().isEmpty())
    		return Null.toVarchar2();
    	
    	String stroka = this.getValue();
    	int q=0;
    	String res = "";

    	while(true) {
    		
    			if(Character.isLetter(stroka.codePointAt(0)) || Character.isDigit(stroka.codePointAt(0))) {
    				res=res.concat(stroka.substring(0,1).toUpperCase());
    				// Moves q to the end of the current run; the empty loop body is intended.
    				while(++q < stroka.length() && (Character.isLetter(stroka.codePointAt(q)) || Character.isDigit(stroka.codePointAt(q))))
    					;
    				if(stroka.length() > 1)
    					res=res.concat(stroka.substring(1,q).toLowerCase());
    				if(q == stroka.length())
    					return new Varchar2(res);
    			}
    			else {
    					res=res.concat(stroka.substring(0, 1));
    					while(++q < stroka.length() && !(Character.isLetter(stroka.codePointAt(q)) || Character.isDigit(stroka.codePointAt(q))))
    						;
    					if(stroka.length() > 1)
    						res=res.concat(stroka.substring(1,q));	
    					if(q == stroka.length())
    						return new Varchar2(res);
    				}

    			
    		// Drops the finished run and restarts the scan at the start of the remaining text.
    		stroka = stroka.substring(q);
    		q=0;
			
    	}
    }


    public Varchar2 proper_case() {
        return getValue() == null ? Null.toVarchar2() : new Varchar2(StringLibrary.properCase(getValue()));
    }

    public Number ascii() {
        return getValue() == null ?  Null.toNumber() : new Number(StringLibrary.ascii(getValue()));
    }


    @Override
    public String toString() {
        // A null value prints as "", so a Varchar2 passed through assign(Object) comes back as an
        // empty-string null.
        return getValue() != null ? getValue() : "";
    }

    /**
     * Null and "" sort equal, and before any non-empty value.
     */
    @Override
    public int compareTo(Varchar2 varchar2) {
        boolean b = (varchar2.getValue() == null  ||  varchar2.getValue().isEmpty());
        boolean a;
        if ((a = (getValue() == null  ||  getValue().isEmpty())) && b)
            return 0;
        // Unlike gt and lt, nulls do not give an unknown result here; a null value sorts first, so
        // sorting never sees NULL.
        return a ? -1 : b ? 1 : getValue().compareTo(varchar2.getValue());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Varchar2))
            return false;

        Varchar2 varchar2 = (Varchar2) o;

        // Unlike eq, two null values are equal here. Constant NULL therefore equals any
        // null-valued instance, and hashCode uses 0 for null to match.
        return getValue() != null ? getValue().equals(varchar2.getValue()) : varchar2.getValue() == null;

    }

    @Override
    public int hashCode() {
        return getValue() != null ? getValue().hashCode() : 0;
    }

    /**
     * Shared null value; being a Constant, it rejects any assign.
     */
    public static final Varchar2 NULL = new Constant();

    /**
     * Static and shared by every instance, holding compiled patterns keyed by pattern/escape pairs
     * from like.
     */
    private static SoftLimitMRUCache PATTERNS_CACHE = new SoftLimitMRUCache(DEFAULT_CACHE_SIZE, DEFAULT_CACHE_SIZE*8);
    @Override
    public Varchar2 copy() {
        // The copy keeps the value only; the size limit and the empty-string flag are not carried
        // over.
        return new Varchar2(this);
    }

    public static void main(String[] args) {
        Varchar2 v = new Varchar2("MyCoolString");
        // Prints TRUE: the pattern becomes (?s).*\Qool\E.*, which matches "MyCoolString".
        System.out.println("Result: "+v.like("%ool%", "/"));
    }

    private void setIsEmptyString(boolean isEmpty) {
        this.isEmptyString = isEmpty;
    }

    /**
     * Shows whether the last assignment that set the flag received "" rather than null; both leave
     * getValue() null.
     */
    public boolean isEmptyString() {
        return isEmptyString;
    }

    @Override
    public Varchar2 getKeyValue() {
        // The instance is its own key, so map lookups use the value-based equals and hashCode
        // above.
        return this;
    }

}
