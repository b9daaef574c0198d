/*
 * Parses the dotted string once into an int array and compares versions by those numbers, keeping
 * the trimmed text only for display. compareTo, equals and hashCode agree, so "7.1" and "7.1.0"
 * act as the same map key; lt and ge parse their argument again on every call.
 */
package ru.fentetec.platform.core.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Номер версии вида "major.minor.revision.sequence" (например "7.1", "14.0.1.2").
 * Сравнение идёт по числовым частям слева направо, недостающие части считаются нулями,
 * так что "7.1" равна "7.1.0". Нечисловой хвост части ("1b") отбрасывается.
 */
public class Version implements Comparable<Version>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String stringVersion;
    private final int[] parts;

    public Version(String version) {
        if (version == null || version.trim().isEmpty()) {
            throw new IllegalArgumentException("Version string is empty");
        }
        this.stringVersion = version.trim();
        String[] items = stringVersion.split("\\.");
        List<Integer> nums = new ArrayList<Integer>();
        for (String item : items) {
            nums.add(leadingNumber(item));
        }
        parts = new int[nums.size()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = nums.get(i);
        }
    }

    /**
     * Reads the digits at the start of the trimmed part: "1b" gives 1, while "b1" throws
     * IllegalArgumentException. A digit run too large for an int makes parseInt throw
     * NumberFormatException.
     */
    private static int leadingNumber(String s) {
        int i = 0;
        String t = s.trim();
        while (i < t.length() && Character.isDigit(t.charAt(i))) {
            i++;
        }
        if (i == 0) {
            throw new IllegalArgumentException("Bad version part: " + s);
        }
        return Integer.parseInt(t.substring(0, i));
    }

    /**
     * Missing trailing parts read as 0, which is what lets versions of different lengths compare.
     */
    private int part(int i) {
        return i < parts.length ? parts[i] : 0;
    }

    public String getStringVersion() {
        return stringVersion;
    }

    public int getMajor() {
        return part(0);
    }

    public int getMinor() {
        return part(1);
    }

    public String getRevision() {
        return String.valueOf(part(2));
    }

    public String getSequence() {
        return String.valueOf(part(3));
    }

    @Override
    public int compareTo(Version other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int c = Integer.compare(part(i), other.part(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** меньше заданной версии */
    public boolean lt(String other) {
        return compareTo(new Version(other)) < 0;
    }

    /** больше или равна заданной версии */
    public boolean ge(String other) {
        return compareTo(new Version(other)) >= 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        int h = 0;
        int n = parts.length;
        // Trailing zero parts are skipped so that "7.1" and "7.1.0" hash alike, as equals
        // requires.
        while (n > 0 && parts[n - 1] == 0) {
            n--;
        }
        for (int i = 0; i < n; i++) {
            h = h * 31 + parts[i];
        }
        return h;
    }

    @Override
    public String toString() {
        return stringVersion;
    }
}
