package ru.fentetec.platform.business.runtime.fio;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Данный класс расширяет класс RandomAccessFile и реализует функционал
 * Buffer.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {

    /**
     * Буфер для промежуточной записи данных в файл.
     */                               
    protected byte []buffer;                                             
    
    /**
     * Количество байт, находящихся в буфере записи.
     */
    protected int count;

    /**
     * Создает объект BufferedRandomAccessFile. Открывает файл с указанным  именем для чтения и записи.
     * 
     * @param file имя файла.
     * @param size  размер буфера.
     * @throws FileNotFoundException если указанный файл не существует, или он
     *          при открытии инициирует исключительную ситуацию RuntimeException (например,
     *          нельзя создать файл или он является каталогом.
     */
    public BufferedRandomAccessFile(File file, int size)
        throws java.io.FileNotFoundException {
        //т.к. Buffered поведение реализуется в данном классе,
        //в качестве access_rule используем "rw"
        super(file, "rw");
        // Reject a non-positive size only after super() has opened the file, so close it first.
        // Otherwise a file descriptor would leak when the constructor throws.
        if (size <= 0) {
            try {
                super.close();
            }
            catch (java.io.IOException ex) {
                //ignored exception
            }
            throw new IllegalArgumentException("Buffer size must be greater than 0");
        }
        // Invariant: 0 <= count <= buffer.length. Bytes in buffer[0..count) belong at the current
        // file pointer and are not yet written.
        this.buffer = new byte[size];
    }

    /**
     * Закрывает файл.
     * 
     * @throws IOException если при работе произошла ошибка ввода-вывода.
     *          Например, когда файл уже закрыт.
     */
    public void close() throws java.io.IOException {
        // Pending bytes must reach the file before the descriptor closes, or they are lost.
        flush();
        super.close();
    }

    /**
     * Возвращает текущую позицию в файле.
     * 
     * @return текущая позиция файла.
     * @throws IOException  если при работе произошла ошибка ввода-вывода.
     *          Например, когда файл уже закрыт.
     */
    public long getFilePointer() throws java.io.IOException {
        // The file pointer only advances when the buffer is flushed. Without this, the reported
        // position would lag by count bytes.
        flush();
        return super.getFilePointer();
    }

    /**
     * Возвращает длину файла
     * 
     * @return длина файла в байтах.
     * @throws IOException  если при работе произошла ошибка ввода-вывода.
     */
    public long length() throws java.io.IOException {
        // Flushing first makes buffered bytes written past the old end count in the length.
        flush();
        return super.length();
    }

    /**
     * Считывает байт данных с текущей позиции файла.
     * 
     * @return считанный байт, или -1 если файл закончился.
     * @throws IOException  если при работе произошла ошибка ввода-вывода.
     */
    public int read() throws java.io.IOException {
        // Every read flushes first, so it sees what was just written and starts after those bytes.
        // Without this it would read stale data from the wrong position.
        flush();
        return super.read();
    }

    /**
     * Читает bytes.length байт в буфер начиная с текущей позиции файла.
     * Если bytes.length байт не доступны, считывает столько сколько есть.
     *
     * @param bytes байтовый массив, в который будут считаны данные.
     *
     * @return               количество прочитанных байт или -1 если файл закончился.
     * @throws IOException  если при работе произошла ошибка ввода-вывода.
     */
    public int read(byte[] bytes)
        throws java.io.IOException {
        flush();
        return super.read(bytes);
    }

    /**
     * Читает size байт в массив начиная с текущей позиции файла.
     * 
     * @param offset смещение в массиве. это тоже самое что начальная позиция.
     * @param bytes байтовый массив, в который будут считаны данные.
     *
     * @return               the number of bytes read, or <code>-1</code>
     *                       если файл дошел до конца.
     * @throws IOException  если при работе произошла ошибка ввода-вывода.
     */
    public int read(byte[] bytes, int offset, int size)
        throws java.io.IOException {
        flush();
        return super.read(bytes, offset, size);
    }

    /**
     * Перемещает текущую позицию файла.
     * 
     * @param position  смещение от начальной позиции файла в байтах.
     * @throws IOException  если при работе произошла ошибка ввода-вывода.
     */
    public void seek(long position) throws java.io.IOException {
        // Flush before moving, so buffered bytes land at the old position and not at the new one.
        flush();
        super.seek(position);
    }

    /**
     * Задает длину файла. Если файл больше чем desiredLength,
     * лишние дынные отбрасываются. В противном случае, файл заполнится нулями.
     * 
     * @param desiredLength требуемая длина файла.
     * @throws IOException  если при работе произошла ошибка ввода-вывода.
     */
    public void setLength(long desiredLength)
        throws java.io.IOException {
        // Flush first, so a truncate is not undone by a later flush that writes bytes beyond the
        // new length.
        flush();
        super.setLength(desiredLength);
    }

    /**
     * Пропускает n байт.
     * 
     * @param n количество байт, которые нужно пропустить.
     * @return количество фактически пропущенных байт.
     * @throws IOException  если при работе произошла ошибка ввода-вывода.
     */
    public int skipBytes(int n)
        throws java.io.IOException {
        flush();
        return super.skipBytes(n);
    }

    /**
     * Записывает массив байт в файл, начиная с текущей позиции.
     * 
     * @param bytes байтовый массив, который будет записан в файл.
     * @throws IOException  если при работе произошла ошибка ввода-вывода.
     */
    public void write(byte[] bytes) throws java.io.IOException {
        write(bytes, 0, bytes.length);
    }

    /**
     * Записывает length байт из массива в файл, начиная с текущей позиции.
     * 
     * @param offset  смещение в массиве. это тоже самое что начальная позиция.
     * @param length количество байт.
     * @param bytes байтовый массив, который будет записан в файл.
     * @throws IOException  если при работе произошла ошибка ввода-вывода.
     */
    public void write(byte[] bytes, int offset, int length)
        throws java.io.IOException {
        // A chunk at least as large as the buffer bypasses it. For example, with size 8 and length
        // 8, it flushes and then writes directly. Order is kept because pending bytes go out
        // first.
        if (length >= this.buffer.length) {
            flush();
            super.write(bytes, offset, length);
            return;
        }
        // Flush if the chunk does not fit in the free space. For example, with size 8, count 5 and
        // length 4, the flush gives count 0 and the chunk is then copied.
        if (length > (this.buffer.length - this.count)) {
            flush();
        }
        System.arraycopy(bytes, offset, this.buffer, this.count, length);
        this.count += length;
    }

    /**
     * Записывает байт в текущую позицию в файле.
     * 
     * @param b байт, который будет записан в файл.
     * @throws IOException  если при работе произошла ошибка ввода-вывода.
     */

    public void write(int b) throws java.io.IOException {
        // Flush before storing when the buffer is full, so count never exceeds buffer.length.
        if (this.count >= this.buffer.length) {
            flush();
        }
        this.buffer[this.count++] = (byte)b;
    }

    /**
     * Записывает в файл из буффера всю информацию, находящуюся в нем.
     * @throws IOException  если при работе произошла ошибка ввода-вывода.
     */
    public void flush() throws java.io.IOException {
        // count is reset only after a successful write. If super.write throws, the bytes stay
        // buffered and count is unchanged.
        if (count > 0) {
            super.write(buffer, 0, count);
            count = 0;
        }
    }
}
