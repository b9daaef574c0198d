package com.valtano.base.filesystem;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers for reading the entries of a zip archive from a stream, where entries can only be
 * read in order and their sizes may not be known in advance.
 */
public class ZipFromInputStreamHandler
{
    /** The number of bytes of a buffer that hold data. */
    public static class OffsetHolder
    {
        public int _offset;
    }

    private ZipFromInputStreamHandler()
    {
    }

    /** The entry's name with '/' as separator, as zip archives made on any system name it. */
    public static String getZipEntryName(ZipEntry entry)
    {
        return entry.getName().replace('\\', '/');
    }

    public static boolean isZipEntryDir(String name)
    {
        // Directory entries are named with a trailing '/'.
        return name.endsWith("/");
    }

    /**
     * Reads the rest of the current entry. The data is in the first holder._offset bytes of the
     * buffer returned, which may be longer.
     */
    public static byte[] getZipEntryBytes(ZipInputStream zis, ZipEntry entry, OffsetHolder holder)
        throws IOException
    {
        long size = entry.getSize();
        // The size is not known for every entry. An unknown, zero or too large size starts the
        // buffer at 8192 bytes.
        byte[] buffer = new byte[size > 0 && size < Integer.MAX_VALUE ? (int)size : 8192];
        int offset = 0;
        while (true)
        {
            // The buffer grows before the read, so a buffer that was filled exactly is doubled
            // once more to find the end. A 100-byte entry gives a 200-byte buffer with _offset
            // 100.
            if (offset == buffer.length)
            {
                byte[] bigger = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, bigger, 0, offset);
                buffer = bigger;
            }
            int n = zis.read(buffer, offset, buffer.length - offset);
            if (n < 0)
            {
                break;
            }
            offset += n;
        }
        holder._offset = offset;
        return buffer;
    }
}
