package com.valtano.transform;

public class ConstantsTransform {
    // Abbreviation for transform, lowercase, usually folder and file names
    public static final String TRANSFORM_ABBR = "osdt";

    public static final String PROP_PREFIX = "com.valtano.transform";

    /*
     * The "infrequent" log is for output that occurs once per map per session, so that the areas in use can be
     * seen quickly from the log. It should not be written in a loop where it could occur a lot.
     */
    public static final String LOG_PROP_PREFIX = PROP_PREFIX;
    /**
     * This name is built without a "." separator, unlike the other log names that follow.
     */
    public static final String PROJECT_MISS_LOG = LOG_PROP_PREFIX + "projectMiss";
    public static final String INFREQUENT_LOG = PROP_PREFIX + ".infrequent";
    // Output that will be printed once per each execution or preparation
    // of a map.
    public static final String FREQUENT_LOG = PROP_PREFIX + ".frequent";

    public static final String CODEGEN_PROP = PROP_PREFIX + ".codegen";

    /**
     * Prefix used on attribute names, based on the "osdt" abbreviation.
     */
    public static final String ATTR_PREFIX = "__osdt__";
}
