/*
 * Holds a nullable byte array with SQL-style LOB operations: a null array means NULL, while an
 * empty array is a distinct non-NULL value. Constructors and copy route through the assign
 * overloads, which take an amount and an offset, fall back to the whole source and offset 0 when
 * those are null, and store a new array. Read, write, erase and compare take an amount followed by
 * zero-based offsets; read and erase clip the amount at the end of the value, while write grows
 * it. eq follows three-valued logic, while equals, hashCode and compareTo treat two NULLs as
 * equal.
 */
package ru.fentetec.platform.core.runtime.type;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

import ru.fentetec.platform.core.runtime.exception.InvalidArgvalException;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.exception.OperationExceedsMaximumLobSizeException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.util.Hex;

public class Binary implements Comparable<Binary>, Serializable, Clonable<Binary>, Nullable {

    private static final long serialVersionUID = 1L;

    /**
     * trim, write, read and erase throw ValueErrorException on NULL, while init, free and the
     * assign overloads replace the value.
     */
    private byte[] value;

    public Binary() {
    }

    public Binary(Binary other) {
        if (other != null) {
            // When the Null.toNumber() amount reports null, assign copies the whole source from
            // its first byte.
            this.assign(other, Null.toNumber(), new Number(0));
        }
    }

    public Binary(byte[] value) {
        if (value != null) {
            this.assign(value, null, null);
        }
    }

    public Binary(java.sql.Blob value) {
        if (value != null) {
            long length;
            try {
                length = value.length();
            } catch (SQLFeatureNotSupportedException ex) {
                throw new NotImplemented("Binary(java.sql.Blob value)");
            } catch (SQLException ex) {
                // Any other SQLException yields length 0, so assign stores an empty array without
                // reading the stream.
                length = 0;
            }
            this.assign(value, new Number(length), new Number(0));
        }
    }

    @Override
    public boolean isNull_booleanValue() {
        return value == null;
    }

    @Override
    public Boolean isNull() {
        return Boolean.valueOf(isNull_booleanValue());
    }

    /**
     * Returns a fresh copy, so callers cannot alter the stored bytes; NULL throws
     * InvalidArgvalException.
     */
    public byte[] getBuffer() {
        if (value == null) {
            throw new InvalidArgvalException();
        }
        int length = value.length;
        byte[] result = new byte[length];
        if (length == 0) {
            return result;
        }
        System.arraycopy(this.value, 0, result, 0, length);
        return result;
    }

    /**
     * Discards earlier content and leaves a zero-filled array; a negative length throws
     * NegativeArraySizeException.
     */
    public void init(int length) {
        value = new byte[length];
    }

    public void free() {
        value = null;
    }

    /**
     * Compares up to v bytes of this value from offset n1 with the other from offset n2, returning
     * -1, 0 or 1; bytes compare as signed Java bytes, so 0x80 (-128) ranks below 0x01.
     */
    public int compare(Binary other, int v, int n1, int n2) {
        if (value == null || other.value == null) {
            throw new InvalidArgvalException();
        }
        if (n1 < 0 || n2 < 0 || v < 0) {
            throw new InvalidArgvalException();
        }
        // An offset at or past the end counts as an empty tail: two empty tails are equal,
        // otherwise the empty one ranks lower.
        if (n1 >= value.length) {
            if (n2 >= other.value.length) {
                return 0;
            } else {
                return -1;
            }
        } else if (n2 >= other.value.length) {
            return 1;
        }
        int len1 = value.length - n1;
        int len2 = other.value.length - n2;

        int len = Math.min(len1, len2);

        // Calculate Common amount of bytes from parts 1 and 2

        int common_len = Math.min(v, len);

        // Maximum LOB size
        long restriction = 34926674042940L;
        if (n1 + common_len - 1 > restriction) {
            throw new OperationExceedsMaximumLobSizeException();
        }

        if (n2 + common_len - 1 > restriction) {
            throw new OperationExceedsMaximumLobSizeException();
        }

        for (int i = 0; i < common_len; i++) {
            if (value[n1 + i] > other.value[n2 + i]) {
                return 1;
            }
            if (value[n1 + i] < other.value[n2 + i]) {
                return -1;
            }
        }
        // If both tails hold at least v bytes the requested span matched; otherwise the longer
        // tail wins, e.g. {1,2,3} against {1,2} with v=5 and offsets 0 matches 2 bytes, then len1
        // 3 > len2 2 gives 1.
        if (v <= len) {
            return 0;
        }
        if (len1 == len2) {
            return 0;
        }
        if (len1 > len2) {
            return 1;
        }
        return -1;
    }

    /**
     * Orders NULL first, then compares bytes in order; a shorter value that is a prefix of a longer
     * one ranks lower.
     */
    public int compareTo(Binary value) {
        // A null reference ranks below this, even when this holds NULL.
        if (value == null) {
            return 1;
        }
        if (this.value == null || value.value == null) {
            return this.value == null ? (value.value == null ? 0 : -1) : 1;
        }
        int len = Math.min(this.value.length, value.value.length);
        for (int i = 0; i < len; i++) {
            if (this.value[i] != value.value[i]) {
                return this.value[i] < value.value[i] ? -1 : 1;
            }
        }
        return Integer.compare(this.value.length, value.value.length);
    }

    /**
     * Keeps the first n bytes: {1,2,3} with n=2 becomes {1,2}; n=0 leaves an empty non-NULL value,
     * and n past the length throws InvalidArgvalException.
     */
    public void trim(int n) {
        if (value == null) {
            throw new ValueErrorException();
        }
        if (n < 0 || value.length < n) {
            throw new InvalidArgvalException();
        }
        if (value.length == n) {
            return;
        }
        byte[] b = new byte[n];
        if (n != 0) {
            try {
                System.arraycopy(this.value, 0, b, 0, n);
            } catch (ArrayIndexOutOfBoundsException ex) {
                throw new InvalidArgvalException();
            }
        }
        value = b;
    }

    /**
     * Copies n1 bytes of v from its offset n2 into this value at offset n3; n1 must lie between 1
     * and the length of v.
     */
    public void write(Binary v, int n1, int n2, int n3) {
        if (value == null) {
            throw new ValueErrorException();
        }
        if (n1 < 1 || n2 < 0 || n3 < 0 || n1 > v.value.length) {
            throw new InvalidArgvalException();
        }
        if (v.value.length == 0) {
            return;
        }
        long test = n3 + n1;
        if (test > Integer.MAX_VALUE) {
            throw new NotImplemented("Binary.write: restriction");
        }
        int new_len = (int) test;
        byte[] src = v.value;
        // The span fits, so bytes are overwritten in place and the length is unchanged.
        if (new_len <= value.length) {
            try {
                System.arraycopy(src, n2, value, n3, n1);
            } catch (ArrayIndexOutOfBoundsException ex) {
                throw new InvalidArgvalException();
            }
        } else {
            // Grows to n3+n1 bytes, keeping old bytes before the span; any gap stays zero, so
            // {1,2} with 3 bytes written at n3=4 becomes {1,2,0,0,s,s,s}.
            byte[] b = new byte[new_len];
            if (n3 + 1 > value.length) {
                System.arraycopy(value, 0, b, 0, value.length);
            } else {
                System.arraycopy(value, 0, b, 0, n3 + 1);
            }
            try {
                System.arraycopy(src, n2, b, n3, n1);
            } catch (ArrayIndexOutOfBoundsException ex) {
                throw new InvalidArgvalException();
            }
            value = b;
        }
    }

    /**
     * Returns up to n1 bytes from offset n2, clipped at the end: with 5 bytes, read(10, 3) returns
     * bytes 3 and 4. An empty value or an offset at or past the end throws NoDataFoundException.
     */
    public byte[] read(int n1, int n2) {
        if (value == null) {
            throw new ValueErrorException();
        }
        if (n1 < 1 || n2 < 0) {
            throw new InvalidArgvalException();
        }
        if (value.length == 0 || value.length < n2 + 1) {
            throw new NoDataFoundException();
        }
        if (n2 + n1 > value.length) {
            n1 = value.length - n2;
        }
        byte[] result = new byte[n1];
        System.arraycopy(this.value, n2, result, 0, n1);
        return result;
    }

    /**
     * Zero-fills up to n1 bytes from offset n2 and returns how many were cleared, never changing
     * the length: with 4 bytes, erase(10, 1) clears bytes 1 to 3 and returns 3, and an offset past
     * the end returns 0.
     */
    public int erase(int n1, int n2) {
        if (value == null) {
            throw new ValueErrorException();
        }
        if (n1 < 1 || n2 < 0) {
            throw new InvalidArgvalException();
        }
        if (value.length == 0) {
            throw new ValueErrorException();
        }
        int len = value.length;
        if (n2 + 1 > len) {
            return 0;
        }
        if (n1 + n2 > len) {
            n1 = len - n2;
        }
        int last = n1 + n2 - 1;
        for (int i = n2; i <= last; i++) {
            value[i] = 0;
        }
        return n1;
    }

    public Number getlength() {
        if (value != null) {
            return new Number(value.length);
        } else {
            return Null.toNumber();
        }
    }

    /**
     * A null reference leaves the value untouched, whereas a Binary holding NULL makes this NULL.
     */
    public void assign(Binary other, Number amount, Number offset) {
        if (other == null) {
            return;
        }
        if (other.isNull_booleanValue()) {
            value = null;
            return;
        }
        assign(other.value, amount, offset);
    }

    /**
     * Arrays.copyOfRange pads past the source end, so {1,2,3} with amount 5 and offset 1 gives
     * {2,3,0,0,0}. A null array is ignored rather than stored as NULL, an empty array yields an
     * empty value whatever the amount, and failures such as a negative amount or an offset beyond
     * the end become InvalidArgvalException.
     */
    public void assign(byte[] value, Number amount, Number offset) {
        if (value == null) {
            return;
        }
        if (value.length == 0) {
            this.value = new byte[0];
            return;
        }
        try {
            int offset_ = 0;
            if (offset != null && !offset.isNull_booleanValue()) {
                offset_ = offset.getIntValue();
            }
            int amount_ = value.length;
            if (amount != null && !amount.isNull_booleanValue()) {
                amount_ = amount.getIntValue();
            }
            init(amount_);
            this.value = Arrays.copyOfRange(value, offset_, offset_ + amount_);
        } catch (Throwable ex) {
            throw new InvalidArgvalException();
        }
    }

    /**
     * A Blob holding NULL makes this NULL; otherwise its getValue() result goes to the matching
     * assign overload.
     */
    public void assign(Blob other, Number amount, Number offset) {
        if (other == null) {
            return;
        }
        if (other.isNull_booleanValue()) {
            value = null;
            return;
        }
        assign(other.getValue(), amount, offset);
    }

    /**
     * The amount defaults to the Blob's length, and an amount of 0 stores an empty array without
     * opening the stream. Bytes past an early stream end stay zero from init, and SQL and I/O
     * failures are rethrown as NotImplemented carrying the cause's message.
     */
    public void assign(java.sql.Blob other, Number amount, Number offset) {
        if (other == null) {
            return;
        }
        try {
            int offset_ = 0;
            if (offset != null && !offset.isNull_booleanValue()) {
                offset_ = offset.getIntValue();
            }
            Long amount_;
            if (amount != null && !amount.isNull_booleanValue()) {
                amount_ = amount.getLongValue();
            } else {
                amount_ = other.length();
            }
            if (amount_ == 0) {
                value = new byte[0];
            } else {
                try {
                    InputStream redr = other.getBinaryStream();
                    this.init(amount_.intValue());
                    // The offset is skipped in the Blob, and reads repeat until the buffer is full
                    // or the stream ends.
                    IOUtils.skip(redr, offset_);
                    IOUtils.read(redr, value);
                } catch (SQLException ex) {
                    throw new NotImplemented("Binary.assign(java.sql.Blob) SQLException " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            throw new NotImplemented("Binary.assign(java.sql.Blob) java.lang.Exception " + ex.getMessage());
        }
    }

    /**
     * NULL on either side gives Boolean.NULL; otherwise the bytes are compared one for one.
     */
    public Boolean eq(Binary other) {
        if (value == null || other.value == null) {
            return Boolean.NULL;
        }
        return Boolean.valueOf(Arrays.equals(value, other.value));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Binary)) {
            return false;
        }

        Binary b = (Binary) o;

        // Unlike eq, two NULL values are equal here, matching hashCode and compareTo.
        return this.value == null
                ? b.value == null
                : Arrays.equals(value, b.value);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode returns 0 for a null array, so all NULL values hash alike.
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // NULL and empty values both print as an empty string.
        return (value == null || value.length == 0)
                ? ""
                : Hex.encodeHexString(value).toUpperCase();
    }

    /**
     * The new instance owns its own array, so changes to either side do not reach the other.
     */
    public Binary copy() {
        return new Binary(this);
    }
}
