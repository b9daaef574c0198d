package com.valtano.util;

/**
 * Facts about the running Java and operating system.
 */
public class SystemUtils
{
    /**
     * Read once when the class loads. A missing os.name gives "" and so false.
     */
    public static final boolean IS_OS_WINDOWS = System.getProperty("os.name", "").startsWith(
                                                  "Windows");

    /**
     * @param version a version in the old form 1.x (1.5 for Java 5) or the new one (11, 17)
     * @return true if the running Java is at least that version
     */
    public static boolean isJavaVersionAtLeast(float version)
    {
        return getJavaVersion() >= normalize(version);
    }

    static float getJavaVersion()
    {
        String spec = System.getProperty("java.specification.version", "1.0");
        try {
            return normalize(Float.parseFloat(spec));
        } catch (NumberFormatException e) {
            // An unparsable version counts as 0, so isJavaVersionAtLeast is false for any positive
            // version.
            return 0;
        }
    }

    // 1.5 -> 5, 1.8 -> 8, 17 -> 17
    private static float normalize(float version)
    {
        if (version < 2) {
            // Rounded rather than cast: 1.8f - 1 is a little under 0.8, so ten times it would
            // truncate to 7, but it rounds to 8.
            return Math.round((version - 1) * 10);
        }
        return version;
    }
}
