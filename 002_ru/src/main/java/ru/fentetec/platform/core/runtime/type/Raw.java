package ru.fentetec.platform.core.runtime.type;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.util.Hex;

/**
 * Класс, имитирующий поведение типа Oracle {@code raw}.
 * Значение нулевой длины
 * равно null.
 *
 */
public class Raw implements Comparable<Raw>, Serializable, Clonable<Raw>, Nullable {

    private static final long serialVersionUID = 1L;
    
    /** Значение поля. */
    private byte[] value;

    /**
     * Создание объекта с неопределенным значением.
     */
    public Raw() {
        super();
    }

    /**
     * Создание объекта с неинициализированным значением.
     * Соответствует описанию raw(size).
     * @param size размер
     */
    public Raw(int size) {
        throw new NotImplemented("ru.fentetec.platform.core.runtime.type.Raw.Raw(int size)");
    }
    /**
     * Создание объекта с заданным значением.
     * @param value значение
     */
    public Raw(byte[] value) {
        this();
        assign(value);
    }

    /**
     * Создание объекта по указанному другому raw.
     * Если объект {@code other} равен null,
     * значение поля будет равно null.
     * @param other объект с устанавливаемым значением
     */
    public Raw(Raw other) {
        this();
        assign(other);
    }

    /**
     * Создание объекта с заданным значением.
     * @param value значение
     */
    public Raw(String value) {
        this();
        assign(value);
    }

    /**
     * Создание объекта с заданным значением.
     * @param other значение
     */
    public Raw(Varchar2 other) {
        this();
        assign(other);
    }

    /**
     * Получение значения поля.
     * @return значение поля
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * Проверяет, определено ли значение поля.
     * @return true, если поле неопределено, иначе false
     */
    @Override
    public Boolean isNull() {
        return Boolean.valueOf(isNull_booleanValue());
    }

    @Override
    public boolean isNull_booleanValue() {
        return value == null;
    }

    /**
     * Установка значения поля.
     * @param other другое значение
     */
    public void assign(byte[] other) {
        // Stores the caller's array itself, not a copy, and keeps a zero-length array as it is;
        // only the Raw, String and Varchar2 overloads turn empty input into null.
        value = other;
    }

    /**
     * Установка значения поля.
     * @param other другое значение
     */
    public void assign(Raw other) {
        // An empty source becomes null here, so a Raw built from another Raw never holds a
        // zero-length array.
        if(other == null || other.value == null || other.value.length == 0) {
            value = null;
        }
        else {
            // Takes a private copy so that later changes to either object do not show through in
            // the other.
            value = Arrays.copyOf(other.value, other.value.length);
        }
    }

    /**
     * Установка значения поля.
     * @param other другое значение
     */
    public void assign(String other) {
        if(other == null || other.isEmpty()) {
            value = null;
        }
        else {
            // An odd number of hex digits is padded on the left, so "ABC" is read as "0ABC" and
            // gives two bytes, 0x0A and 0xBC.
            if ((other.length() & 1) != 0) {
                other = "0" + other;         // если строка содержит нечетное количество символов, спереди добавляем 0.
            }
            value = decodeHexStringToByte(other);
        }
    }

    /**
     * Установка значения поля.
     * @param other другое значение
     */
    public void assign(Varchar2 other) {
        if(other == null || other.isNull_booleanValue()) {
            value = null;
        }
        else {
            // The text of the Varchar2 is read as hex digits, the same way as in assign(String).
            assign(other.getValue());
        }
    }

    /**
     * Сравнение значения поля с другим значением.
     * @param other другое значение
     */
    public Boolean eq(byte[] other) {
        // Follows three-valued logic: a null on either side gives Boolean.NULL instead of false.
        if(value == null || other == null) {
            return Boolean.NULL;
        }
        else {
            return Boolean.valueOf(Arrays.equals(value, other));
        }
    }

    /**
     * Сравнение значения поля с другим raw.
     * @param other другое значение.
     */
    public Boolean eq(Raw other) {
        return other == null ? Boolean.NULL : eq(other.value);
    }

    /**
     * Сравнение значения поля с другим строкой.
     * @param other другое значение.
     */
    public Boolean eq(String other) {
        // An empty string counts as null. An odd-length string is decoded as it stands, without
        // the zero padding that assign(String) adds.
        if(value == null || other == null || other.isEmpty()) return Boolean.NULL;
        return eq(decodeHexStringToByte(other));
    }

    /**
     * Сравнение значения поля с другим строкой.
     * @param other другое значение.
     */
    public Boolean eq(Varchar2 other) {
        return other == null ? Boolean.NULL : eq(other.getValue());
    }

    /**
     * Проверка на неравенство.
     * @param other другое значение
     * @return true, если не равно, иначе false
     */
    public Boolean ne(byte[] other) {
        return Boolean.not(eq(other));
    }

    /**
     * Проверка на неравенство.
     * @param other другое значение
     * @return true, если не равно, иначе false
     */
    public Boolean ne(Raw other) {
        return Boolean.not(eq(other));
    }

    /**
     * Проверка на неравенство.
     * @param other другое значение
     * @return true, если не равно, иначе false
     */
    public Boolean ne(String other) {
        return Boolean.not(eq(other));
    }

    /**
     * Проверка на неравенство.
     * @param other другое значение
     * @return true, если не равно, иначе false
     */
    public Boolean ne(Varchar2 other) {
        return Boolean.not(eq(other));
    }

    /**
     * Проверка принадлежности значения набору.
     * @param list набор raw
     * @return true, если принадлежит, иначе false
     */
    public Boolean in(Raw[] list) {
        if(isNull_booleanValue() || list == null || list.length == 0) {
            return Boolean.NULL;
        }
        else {
            // Remembers that a null member was seen, so that a failed search gives NULL instead of
            // FALSE, as with SQL IN.
            boolean indikator = false;  // набор содержит значение null
            for(Raw other : list) {
                if(other == null || other.isNull_booleanValue()) {
                    indikator = true;
                }
                else if(eq(other).booleanValue()) {
                    return Boolean.TRUE;
                }
            }
            if(indikator) return Boolean.NULL;
            return Boolean.FALSE;
        }
    }
    /**
     * Взятие подстроки.
     * @param position начальная позиция
     * @param length длина подстроки
     */
    public Raw substr(Number position, Number length) {
        int pos, len;
        if(value == null) return Null.toRaw();
        // A position of 0 is taken as 1, so substr(0, n) starts at the first byte, while the int
        // overload rejects 0.
        if(position == null || position.isNull_booleanValue() || position.eq(0).booleanValue()) {
            pos = 1;
        }
        else {
            pos = position.getIntValue();
        }
        if(length == null || length.isNull_booleanValue()) {
            if(pos > 0) {
                // With no length given, the rest of the value is taken; for 4 bytes and pos 2 the
                // length is 3.
                len = value.length - pos + 1;
            }
            else {
                // For a negative position with no length, the length is -pos, so pos -2 takes the
                // last two bytes.
                len = -pos;
            }
        }
        else {
            len = length.getIntValue();
        }
        return substr(pos, len);
    }

    /**
     * Взятие подстроки.
     * @param position начальная позиция
     * @param length длина подстроки
     */
    public Raw substr(int position, int length) {
        if(value == null) return Null.toRaw();
        if(position == 0) {
            throw new ValueErrorException();
        }
        if(position < 0) {
            // A negative position counts from the end: for 5 bytes, -2 becomes 4.
            position = value.length + position + 1;
        }
        // The requested range must lie inside the value; a zero or overlong length raises
        // ValueErrorException instead of being cut short.
        if(length > 0 && position + length - 1 <= value.length) {
            byte[] subarr = Arrays.copyOfRange(value, position - 1, position + length - 1);
            return new Raw(subarr);
        }
        else {
            throw new ValueErrorException();
        }
    }
    
    /**
     * Конкатенация.
     * @param other второй аргумент
     */
    @Deprecated
    public Raw concat(byte[] other) {
        return null;
    }

    /**
     * Конкатенация.
     * @param other второй аргумент
     */
    @Deprecated
    public Raw concat(Raw other) {
        return null;
    }

    /**
     * Конкатенация.
     * @param other второй аргумент
     */
    @Deprecated
    public Raw concat(String other) {
        return null;
    }

    /**
     * Конкатенация.
     * @param other второй аргумент
     */
    @Deprecated
    public Raw concat(Varchar2 other) {
        return null;
    }

    /**
     * Конкатенация.
     * @param raws аргументы
     */
    public static Raw concat(Raw ... raws) {
      // Null and empty arguments are skipped; if every argument is skipped, the result is null.
      List<byte[]> list = new ArrayList<byte[]>();
      int size = 0;
      for (int i = 0; i < raws.length; ++i) {
        Raw r = raws[i];
        if (r != null && r.value != null) {
          size += r.value.length;
          list.add(r.value);
        }
      }
      if (size == 0) return Null.toRaw();
      byte[] buf = new byte[size];
      int pos = 0;
      for (byte[] b : list) {
          System.arraycopy(b, 0, buf, pos, b.length);
          pos += b.length;
      }
      return new Raw(buf);
    }
    
    /**
     * Копирует исходное значение заданное число раз.
     * @param n число повторений
     * @return исходное значение, повторенное {@code n} раз
     */
    public Raw copies(int n) {
        if(value == null || value.length == 0 || n < 1) {
            throw new ValueErrorException();
        }
        
        // The product is int arithmetic, so a very large n times the length can overflow before
        // the array is allocated.
        byte[] buf = new byte[n * value.length];
        int pos = 0;
        for(int i = 0; i < n; i++) {
            System.arraycopy(value, 0, buf, pos, value.length);
            pos += value.length;
        }
        return new Raw(buf);
    }
    
    /**
     * Копирует исходное значение заданное число раз.
     * @param n число повторений
     * @return исходное значение, повторенное {@code n} раз
     */
    public Raw copies(Number n) {
        if(n == null || n.isNull_booleanValue()) {
            throw new ValueErrorException();
        }
        return copies(n.getIntValue());
    }
    
    /**
     * Замена указанной части исходного значения переданным значением.
     * @param other меняемое значение
     * @param position позиция
     * @param length длина
     * @return измененное исходное значение
     */
    public Raw overlay(Raw other, int position, Integer length, Raw pad) {
        // Both the source and the replacement must be non-empty; the result is built in a new
        // array and this value is not changed.
        if(value == null || value.length == 0 ||
           other == null || other.value == null || other.value.length == 0) {
            throw new ValueErrorException();
        }
        
        if(position < 1) {
            throw new ValueErrorException();
        }
        
        // Without a length, the whole replacement is written; for example, a 3-byte replacement at
        // position 2 covers bytes 2 to 4.
        if(length == null) {
            length = other.value.length;
        }
        else {
            if(length < 0) {
                throw new ValueErrorException();
            }
        }

        boolean padding = pad != null && pad.value != null && pad.value.length > 0;
        
        int partLength = position - 1;
        // The result grows when the overlay runs past the end: 4 bytes, position 4 and length 3
        // give 6 bytes.
        byte[] buf = new byte[Math.max(value.length, partLength + length)];
        
        if(partLength > 0) {
            if(value.length < partLength) {
                System.arraycopy(value, 0, buf, 0, value.length);
                if(padding) {
                    // Only the first byte of pad is used to fill the gap between the old end and
                    // the overlay position. Without pad the gap stays zero bytes.
                    Arrays.fill(buf, value.length, partLength, pad.value[0]);
                }
            }
            else {
                System.arraycopy(value, 0, buf, 0, partLength);
            }
        }
        
        // A replacement shorter than the length is filled out with the pad byte when there is one,
        // and with zero bytes otherwise.
        if(other.value.length < length) {
            System.arraycopy(other.value, 0, buf, partLength, other.value.length);
            if(padding) {
                int beginIndex = partLength + other.value.length;
                int endIndex = partLength + length;
                Arrays.fill(buf, beginIndex, endIndex, pad.value[0]);
            }
        }
        else {
            System.arraycopy(other.value, 0, buf, partLength, length);
        }
        
        partLength += length;
        
        // Copies the bytes of the original that come after the overlaid range.
        if(value.length > partLength) {
            System.arraycopy(value, partLength, buf, partLength, value.length - partLength);
        }
        
        return new Raw(buf);
    }

    /**
     * Замена указанной части исходного значения переданным значением.
     * @param other меняемое значение
     * @param position позиция
     * @param length длина
     * @return измененное исходное значение
     */
    public Raw overlay(Raw other, Number position, Number length, Raw pad) {
        int pos = position == null || position.isNull_booleanValue() ? 1 : position.getIntValue();
        Integer len = length == null || length.isNull_booleanValue() ? null : length.getIntValue();
        return overlay(other, pos, len, pad);
    }
    
    /**
     * Определение длины значения.
     * @return длина значения
     */
    public Number length() {
        if(value == null) {
            return Null.toNumber();
        }
        return new Number(value.length);
    }

    @Override
    public String toString() {
        // Gives upper-case hex, two characters per byte, and an empty string for null.
        return value == null ? "" : Hex.encodeHexString(value).toUpperCase();
    }

    /**
     * Преобразует raw в строку.
     * @return значение, преобразованное в строку
     */
    public Varchar2 toVarchar2() {
        return new Varchar2(toString());
    }

    /**
     * Преобразует raw в строку.
     * @return значение, преобразованное в строку
     */
    public NVarchar2 toNVarchar2() {
        return new NVarchar2(toString());
    }

    public Raw reverse() {
        if (value == null || value.length == 0) throw new ValueErrorException();
        byte[] r = new byte[value.length];
        System.arraycopy(value, 0, r, 0, value.length);
        ArrayUtils.reverse(r);
        return new Raw(r);
    }

    public Raw bit_and(Raw r) {
        // The bitwise operations return null when either side is null or empty.
        if (value == null || value.length == 0) return new Raw();
        if (r == null || r.value == null || r.value.length == 0) return new Raw();
        int leftLen = value.length;
        int rightLen = r.value.length;
        int resLen = Math.max(leftLen, rightLen);
        int common = Math.min(leftLen, rightLen);
        // The common part is processed eight bytes at a time with getLong, and the leftover bytes
        // one at a time; for 11 common bytes that is 1 long and 3 bytes.
        int ind = common / 8;
        ByteBuffer left = ByteBuffer.wrap(value); 
        ByteBuffer right = ByteBuffer.wrap(r.value);
        ByteBuffer res = ByteBuffer.allocate(resLen);
        if (ind > 0) {
            for (int k = 1; k <= ind; ++k) {
                Long a = left.getLong();
                Long b = right.getLong();
                res.putLong(a & b);
            }
        }
        int ostatok;
        if ((ostatok = common - ind * 8) > 0) {
            for (int h = 1; h <= ostatok; ++h) {
                byte x1 = left.get();
                byte x2 = right.get();
                res.put((byte) (x1 & x2));
            }
        }
        // The tail of the longer value is copied unchanged. Both buffers are already positioned at
        // common, so the bulk get reads that tail.
        if (leftLen != rightLen) {
            if (leftLen > common) {
                int p = leftLen - common;
                left.get(res.array(), common, p);
            } 
            else {
                int q = rightLen - common;
                right.get(res.array(), common, q);
            }
        }
        return new Raw(res.array());
    }
    
    public Raw bit_or(Raw r) {
        if (value == null || value.length == 0) return new Raw();
        if (r == null || r.value == null || r.value.length == 0) return new Raw();
        int leftLen = value.length;
        int rightLen = r.value.length;
        int resLen = Math.max(leftLen, rightLen);
        int common = Math.min(leftLen, rightLen);
        // Works the same way as bit_and, with OR in place of AND.
        int ind = common / 8;
        ByteBuffer left = ByteBuffer.wrap(value); 
        ByteBuffer right = ByteBuffer.wrap(r.value);
        ByteBuffer res = ByteBuffer.allocate(resLen);
        if (ind > 0) {
            for (int k = 1; k <= ind; ++k) {
                Long a = left.getLong();
                Long b = right.getLong();
                res.putLong(a | b);
            }
        }
        int ostatok;
        if ((ostatok = common - ind * 8) > 0) {
            for (int h = 1; h <= ostatok; ++h) {
                byte x1 = left.get();
                byte x2 = right.get();
                res.put((byte) (x1 | x2));
            }
        }
        if (leftLen != rightLen) {
            if (leftLen > common) {
                int p = leftLen - common;
                left.get(res.array(), common, p);
            } 
            else {
                int q = rightLen - common;
                right.get(res.array(), common, q);
            }
        }
        return new Raw(res.array());
    }

    public Raw bit_xor(Raw r) {
        if (value == null || value.length == 0) return new Raw();
        if (r == null || r.value == null || r.value.length == 0) return new Raw();
        int leftLen = value.length;
        int rightLen = r.value.length;
        int resLen = Math.max(leftLen, rightLen);
        int common = Math.min(leftLen, rightLen);
        // Works the same way as bit_and, with XOR in place of AND.
        int ind = common / 8;
        ByteBuffer left = ByteBuffer.wrap(value); 
        ByteBuffer right = ByteBuffer.wrap(r.value);
        ByteBuffer res = ByteBuffer.allocate(resLen);
        if (ind > 0) {
            for (int k = 1; k <= ind; ++k) {
                Long a = left.getLong();
                Long b = right.getLong();
                res.putLong(a ^ b);
            }
        }
        int ostatok;
        if ((ostatok = common - ind * 8) > 0) {
            for (int h = 1; h <= ostatok; ++h) {
                byte x1 = left.get();
                byte x2 = right.get();
                res.put((byte) (x1 ^ x2));
            }
        }
        if (leftLen != rightLen) {
            if (leftLen > common) {
                int p = leftLen - common;
                left.get(res.array(), common, p);
            } 
            else {
                int q = rightLen - common;
                right.get(res.array(), common, q);
            }
        }
        return new Raw(res.array());
    }

    public Raw bit_complement() {
        if (value == null || value.length == 0) return Null.toRaw();
        byte[] buf = new byte[value.length];
        for (int i = 0 ; i < value.length; ++i) {
            buf[i] = (byte)~value[i];
        }
        return new Raw(buf);
    }
    
    @Override
    public Raw copy() {
        return new Raw(this);
    }
    
    
    @Override
    public int compareTo(Raw other) {
        // Gives only 0 for equal contents and 1 otherwise; it sets no ordering, so it must not be
        // used for sorting.
        if(other == null) {
            return 1;
        }
        else {
            if(Arrays.equals(value, other.value)) {
                return 0;
            }
            return 1;
        }
    }
    
    private static byte[] decodeHexStringToByte(String hexText) {
        try {
            return Hex.decodeHexStringToByte(hexText);
        } 
        catch (NumberFormatException e) {
            // Malformed hex is reported as the Oracle-style value error instead of
            // NumberFormatException.
            throw new ValueErrorException();
        }
    }

    
}
