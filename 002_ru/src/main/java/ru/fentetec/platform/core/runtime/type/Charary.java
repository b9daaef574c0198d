package ru.fentetec.platform.core.runtime.type;

import java.io.Reader;
import java.io.Serializable;
import java.nio.CharBuffer;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import org.apache.commons.io.IOUtils;

import ru.fentetec.platform.core.runtime.exception.InvalidLOBLocatorSpecifiedException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.exception.OperationExceedsMaximumLobSizeException;
import ru.fentetec.platform.core.runtime.exception.SpecifiedTrimLengthIsGreaterThanCurrentLOBlength;
import ru.fentetec.platform.core.runtime.util.StringLibrary;

/**
 * Тип данных для хранения последовательности элементов типа char.
 */
public class Charary implements Comparable<Charary>, Serializable, Clonable<Charary>, Nullable {
    private static final long serialVersionUID = 1L;
    /**
     * The logical length is the buffer position, not its limit: characters 0..position-1 are the
     * content, and a null buffer means the value is NULL.
     */
    private CharBuffer value;

    /**
     * Конструктор значения <code>null</code> (без параметра).
     */
    public Charary() {
    }

    /**
     * Конструктор копирования.
     *
     * @param other
     *            Объект, который копируется.
     */
    public Charary(Charary other) {
        if (other != null && !other.isNull_booleanValue()) {
            // Copies the whole of the other value from offset 0 into a fresh array, so the copy
            // never shares a buffer with the source.
            assign(other, new Number(other.length()), new Number(0));
        }
    }

    /**
     * Конструктор приведения String.
     *
     * @param string
     *            Строка, которую необходимо преобразовать в Charary.
     */
    public Charary(String string) {
        if (string != null) {
            assign(string, null, null);
        }
    }

    /**
     * Конструктор приведения Clob.
     *
     * @param clob
     *            CLOB, который необходимо преобразовать в Charary.
     */
    public Charary(java.sql.Clob clob) {
        if (clob != null) {
            long k;
            try {
                // A driver that cannot report the length is turned into NotImplemented, while any
                // other SQL error falls back to a length of 0, which gives an empty, non-null
                // value.
                k = clob.length();
            } catch (SQLFeatureNotSupportedException e1) {
                throw new NotImplemented("Charary(java.sql.Clob value)");
            } catch (SQLException e2) {
                k = 0;
            }
            assign(clob, new Number(k), new Number(0));
        }
    }

    /**
     * Выделение памяти под массив элементов типа <code>char</code>. После инициализации происходит переадресация
     * внутреннего буфера на новую область памяти.
     *
     * @param length
     *            Количество выделяемых под массив ячеек.
     */
    public void init(int length) {
        value = CharBuffer.allocate(length);
    }

    /**
     * Удаление внутреннего буфера. После вызова этого метода Charary становится "нулевым".
     */
    public void free() {
        value = null;
    }

    @Override
    public Boolean isNull() {
        return Boolean.valueOf(value == null);
    }

    @Override
    public boolean isNull_booleanValue() {
        return value == null;
    }

    /**
     * This value is compared from index 0 up to its logical length, the other buffer from index 0
     * up to its limit, and their positions are restored afterwards. A null argument or a NULL this
     * value throws NullPointerException.
     */
    public synchronized int compareTo(CharBuffer other) {
        int pos1 = value.position();
        int lim1 = value.limit();
        int pos2 = other.position();
        value.limit(pos1);
        value.position(0);
        other.position(0);
        int res = value.compareTo(other);
        value.limit(lim1);
        value.position(pos1);
        other.position(pos2);
        return res;
    }

    public int compareTo(Charary other) {
        // A null argument sorts below any value, but a non-null Charary holding NULL still reaches
        // the buffer comparison.
        if (other == null)
            return 1;
        else
            return compareTo(other.value == null ? null : CharBuffer.wrap(other.getBuffer()));
    }

    /**
     * Уменьшение текущей длины Charary.
     *
     * @param newlen
     *            Новая длина.
     * @throws SpecifiedTrimLengthIsGreaterThanCurrentLOBlength
     *             если указанная длина превышает текущую длину Charary.
     */
    public synchronized void trim(int newlen) {
        // Both position and limit are set to newlen, so the characters past it are dropped from
        // the length and from getBuffer. Trimming to the current length changes nothing.
        if (length() < newlen) {
            throw new SpecifiedTrimLengthIsGreaterThanCurrentLOBlength(" " + newlen + " " + value.length());
        }
        value.position(newlen);
        value.limit(newlen);
    }

    /**
     * Copies amount characters from src starting at offset into this value at index position,
     * growing the buffer if needed. The source positions are restored, and the length only ever
     * grows.
     */
    public synchronized void write(Charary value, int amount, int offset, int position) {
        if (this.value == null)
            throw new InvalidLOBLocatorSpecifiedException();
        CharBuffer src = value.value;
        CharBuffer dst = this.value;
        int src_pos = src.position(); // запоминает текущую позицию куфера-источника
        int dst_pos = dst.position(); // запоминает текущую позицию куфера-приёмника
        try {
            dst.position(position);// позиционирование куфера-приёмника на position
            src.position(0);// позиционирование куфера-источника на начало
            // Example: with position 10 and amount 5, k is 15, so the limit must be at least 15.
            int k = dst.position() + amount; // расчёт требуемой ёмкости
            if (dst.limit() < k) {// если требуется расширить текущую ёмкость (limit) куфера-приёмника
                if (k > dst.capacity()) { // если требуется расширить размер куфера-приёмника
                    CharBuffer new_dst;
                    // приведение требуемой длины к кратному значению размера буфера для переформатирования
                    if (k <= 32767) {
                        new_dst = CharBuffer.allocate(k);
                    } else {
                        // Beyond 32767 the capacity is rounded up to the next multiple of 32767.
                        // For example, k = 40000 gives m = 1 and a capacity of 65534, which leaves
                        // room for later writes without reallocating.
                        int m = k / 32767;
                        new_dst = CharBuffer.allocate(32767 * (m + 1));
                    }
                    if (this.value.hasArray()) {
                        System.arraycopy(this.value.array(), 0, new_dst.array(), 0, this.value.array().length);
                    } else {
                        CharBuffer ishod = CharBuffer.allocate(dst.capacity());
                        dst.position(0);
                        dst.limit(dst.capacity());
                        dst.get(ishod.array());
                        System.arraycopy(ishod.array(), 0, new_dst.array(), 0, dst.capacity());
                        dst.position(position);
                    }
                    dst = new_dst;
                    this.value = new_dst;
                    dst.position(position);
                }
                dst.limit(k);
            }
            dst.append(src, offset, offset + amount);// добавление данных в куфер-приёмник
        } finally {
            // The length becomes the end of the written span only when that is past the old
            // length. A write inside the existing content keeps the old position.
            if (dst_pos > dst.position())
                dst.position(dst_pos);
            src.position(src_pos);
        }
    }

    /**
     * Чтение части значения в массив.
     *
     * @param amount
     *            Количество символов для чтения.
     * @param offset
     *            Смещение от начала Charary.
     * @return Массив прочитанных символов.
     */
    public synchronized char[] read(int amount, int offset) {
        int len = length();
        // Reads past the end are clipped. An offset greater than the length makes amount negative
        // and the array allocation throws.
        if (offset + amount > len)
            amount = len - offset;
        char[] c = new char[amount];
        int sohr = value.position();
        value.position(offset);
        value.get(c, 0, amount);
        value.position(sohr);
        return c;
    }

    public synchronized void erase(Number amount, Number offset) {
        if (value == null)
            return;
        if (amount == null || offset == null)
            return;
        // если требуется уменьшить длину на 0 символов, или исходное lob-поле имеет ёмкость 0,
        // тогда изменения не происходят
        if (amount.eq(0).booleanValue() || value.capacity() == 0)
            return;
        int off_, dlina, intAmount; // off_-переменная для хранения начальной позиции, новая длина откуда надо удалять
        // Offsets past the current length, or a zero amount, erase nothing and report 0 back
        // through amount.
        if ((off_ = offset.getIntValue()) > (dlina = value.position())
                || (intAmount = amount.getIntValue()) == 0) {
            amount.assign(0);
            return;
        }
        int rab;
        if ((rab = intAmount + off_) > dlina) {
            // Clips the span so it ends at the current length. For example, with length 10, offset
            // 8 and amount 5, rab is 13 and amount becomes 3.
            intAmount -= (rab - dlina - 1);
        }
        // The offset is 1-based; 0 and 1 both start at index 0.
        if (off_ > 0)
            off_--;
        Charary arr = new Charary();
        // The erased range is overwritten with spaces rather than removed, so the length stays the
        // same. The duplicate shares content with the old buffer.
        arr.value = value.duplicate();
        int sohr = arr.value.position();
        arr.value.position(off_);
        // The count of characters actually blanked is written back into amount, since callers read
        // it as an out parameter.
        arr.value.put(StringLibrary.getString(" ", intAmount), 0, intAmount);
        arr.value.position(sohr);
        value = arr.value;
        amount.assign(intAmount);
    }

    /**
     * Получение текущей длины Charary.
     *
     * @return Текущая длина Charary.
     */
    public int length() {
        if (value != null)
            return value.position();
        // Asking for the length of a NULL value is an error rather than 0.
        throw new InvalidLOBLocatorSpecifiedException();
    }

    /**
     * Присвоение текущему Charary значения, указанного в Clob. Содержимое текущего Charary при этом стирается.
     *
     * @param value
     *            Clob, значение которого фиксируется в Charary
     * @param amount
     *            Количество элементов для записи.
     * @param offset
     *            Смещение от начала.
     */
    public synchronized void assign(java.sql.Clob value, Number amount, Number offset) {
        if (value == null)
            return;
        try {
            int offset_;
            if (offset == null || offset.isNull_booleanValue())
                offset_ = 0;
            else
                offset_ = offset.getIntValue();
            Long length;
            if (amount == null || amount.isNull_booleanValue())
                length = value.length();
            else
                length = amount.getLongValue();
            if (length == 0) {
                this.value = CharBuffer.allocate(0);
            } else {
                Reader reader = value.getCharacterStream();
                char[] arr = new char[length.intValue()];
                // The offset is the number of stream characters skipped before reading, and the
                // length is the count of characters actually read.
                IOUtils.skip(reader, offset_);
                int total = IOUtils.read(reader, arr);
                this.value = CharBuffer.wrap(arr);
                this.value.position(total);
            }
        } catch (Exception e) {
            throw new NotImplemented("Charary.assign(java.sql.Clob) " + e.getMessage());
        }
    }

    /**
     * Присвоение текущему Charary значения, указанного в другом Charary. Содержимое текущего Charary при этом стирается.
     *
     * @param value
     *            Charary, значение которого фиксируется в текущем Charary.
     * @param amount
     *            Количество элементов для записи.
     * @param offset
     *            Смещение от начала.
     */
    public synchronized void assign(Charary value, Number amount, Number offset) {
        if (value == null)
            return;
        // offset is dereferenced here before the null check below, so a null offset throws
        // NullPointerException. An offset past the end gives an empty, non-null value.
        if (value.isNull_booleanValue() || offset.gt(value.length()).booleanValue()) {
            init(0);
            return;
        }
        try {
            int offset_;
            if (offset == null || offset.isNull_booleanValue())
                offset_ = 0;
            else
                offset_ = offset.getIntValue();
            // Example: source length 10 and offset 3 give am_ 7, so an amount of 20 is clipped to
            // 7.
            int am_ = value.length() - offset.getIntValue();
            int length;
            if (amount == null || amount.isNull_booleanValue())
                length = am_;
            else
                length = Math.min(amount.getIntValue(), am_);
            long storageLimit = 34926674042940L;
            if (offset_ + length - 1 > storageLimit)
                throw new OperationExceedsMaximumLobSizeException();
            char[] arr = new char[length];
            int sohr = value.value.position();
            value.value.position(offset_);
            value.value.get(arr, 0, length);
            this.value = CharBuffer.wrap(arr);
            this.value.position(length);
            value.value.position(sohr);
        } catch (Exception e) {
            throw new NotImplemented("Charary.assign(Charary) " + e.getMessage());
        }
    }

    /**
     * Присвоение текущему Charary значения, указанного в String. Содержимое текущего Charary при этом стирается.
     *
     * @param value
     *            String, значение которой фиксируется в Charary.
     * @param amount
     *            Количество элементов для записи.
     * @param offset
     *            Смещение от начала.
     */
    public synchronized void assign(String value, Number amount, Number offset) {
        // A null or empty string yields an empty, non-null value, unlike the String constructor,
        // which leaves a null string as NULL.
        if (value == null || value.isEmpty()) {
            init(0);
            return;
        }
        try {
            int offset_;
            if (offset == null || offset.isNull_booleanValue())
                offset_ = 0;
            else
                offset_ = offset.getIntValue();
            int length;
            if (amount == null || amount.isNull_booleanValue())
                length = value.length() - offset_;
            else
                length = amount.getIntValue();
            this.value = CharBuffer.allocate(length);
            this.value.put(value.substring(offset_, offset_ + length));
            this.value.position(length);
        } catch (Exception e) {
            throw new NotImplemented("Charary.assign(String) " + e.getMessage());
        }
    }

    /**
     * Comparison in the three-valued sense: when either side is NULL the result is Boolean.NULL,
     * not false.
     */
    public Boolean eq(Charary other) {
        if (value == null || other.value == null) {
            return Boolean.NULL;
        } else {
            return Boolean.valueOf(getBuffer().equals(other.getBuffer()));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Charary))
            return false;
        Charary c = (Charary) o;
        // Two NULL values are equal here, unlike eq.
        return value == null ? c.value == null : getBuffer().equals(c.getBuffer());
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : getBuffer().hashCode();
    }

    /**
     * Builds the KMP prefix function: p[i] is the length of the longest proper border of s[0..i].
     */
    private int[] PRE_KMP(char[] s) {
        int[] p = new int[s.length];
        int k;
        for (int i = 1; i < s.length; i++) {
            for (k = p[i - 1]; k > 0 && s[k] != s[i]; k = p[k - 1])
                ;
            p[i] = k + ((s[k] == s[i]) ? 1 : 0);
        }
        return p;
    }

    private int KMP(char[] s, char[] pattern, int position, int occurrence) {
        int m = pattern.length;
        if (m == 0)
            return 0;
        int n = s.length;
        int[] p;
        int k = 0, count = 0;
        // A non-negative position searches forward from that index. A negative one searches
        // backward with the reversed pattern, starting n + position characters in, so -1 starts at
        // the last character.
        if (position >= 0) {
            p = PRE_KMP(pattern);
            for (int i = position; i < n; i++) {
                for (; k > 0 && s[i] != pattern[k]; k = p[k - 1])
                    ;
                if (s[i] == pattern[k]) {
                    k++;
                }
                if (k == m) {
                    // k is reset to 0 after each match, so occurrences are counted without
                    // overlap.
                    k = 0;
                    if (++count == occurrence) {
                        return i - m + 1;
                    }
                }
            }
        } else {
            char[] pattern2 = new char[m];
            for (int i = 0; i < m; i++) {
                pattern2[i] = pattern[m - i - 1];
            }
            p = PRE_KMP(pattern2);
            for (int i = n + position; i >= 0; i--) {
                for (; k > 0 && s[i] != pattern2[k]; k = p[k - 1])
                    ;
                if (s[i] == pattern2[k]) {
                    k++;
                }
                if (k == m) {
                    k = 0;
                    if (++count == occurrence) {
                        // On a backward search i is already the start of the match in the original
                        // order, because the pattern is reversed.
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public Number instr(String pattern, int off_, int count) {
        // Converts a 1-based positive start to a 0-based one. Negative starts go through
        // unchanged; the +1 makes the result 1-based, with 0 meaning not found.
        off_ = (off_ > 0) ? off_ - 1 : off_;
        return new Number(KMP(getBuffer().toCharArray(), pattern.toCharArray(), off_, count) + 1);
    }

    @Override
    public String toString() {
        return getBuffer();
    }

    public synchronized String getBuffer() {
        if (value == null)
            return "";
        // Temporarily limits the buffer to the content, so toString returns exactly the logical
        // value. NULL reads as "".
        int limit = value.limit();
        int position = value.position();
        value.limit(position);
        value.position(0);
        String res = value.toString();
        value.position(position);
        value.limit(limit);
        return res;
    }

    @Override
    public Charary copy() {
        return new Charary(this);
    }
}
