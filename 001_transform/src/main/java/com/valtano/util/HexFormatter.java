package com.valtano.util;

import java.io.UnsupportedEncodingException;

/**
 * Hex dumps of binary data.
 */
public class HexFormatter
{
    private static final int BYTES_PER_LINE = 16;

    /**
     * Formats the bytes 16 to a line: the offset (hex), the bytes in hex and, when showText is
     * set, each byte as a character of the given encoding ('.' for one that cannot be shown).
     */
    public static String dump(byte[] data, boolean showText, String encoding)
    {
        StringBuilder sb = new StringBuilder();
        // Empty data gives an empty string. 20 bytes give two lines, at offsets 00000000 and
        // 00000010, the second holding 4 bytes.
        for (int line = 0; line < data.length; line += BYTES_PER_LINE) {
            int end = Math.min(line + BYTES_PER_LINE, data.length);
            sb.append(String.format("%08x ", line));
            // Each missing byte of the last line is padded with three spaces, so its text column
            // lines up with full lines.
            for (int i = line; i < line + BYTES_PER_LINE; i++) {
                if (i < end) {
                    sb.append(String.format(" %02x", data[i] & 0xff));
                } else {
                    sb.append("   ");
                }
            }
            if (showText) {
                sb.append("  |");
                for (int i = line; i < end; i++) {
                    sb.append(toPrintable(data[i], encoding));
                }
                sb.append('|');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static char toPrintable(byte b, String encoding)
    {
        String s;
        try {
            // Each byte is decoded alone, so a byte that is part of a multi-byte character shows
            // as '.'.
            s = new String(new byte[] { b }, Util.getEncodingOrDefault(encoding));
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding falls back to ISO-8859-1, which maps every byte to exactly one
            // character.
            s = new String(new byte[] { b }, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        if (s.length() != 1) {
            return '.';
        }
        char c = s.charAt(0);
        // Control, replacement and undefined characters show as '.' so that each byte stays one
        // visible column.
        if (Character.isISOControl(c) || c == '\uFFFD' || !Character.isDefined(c)) {
            return '.';
        }
        return c;
    }
}
