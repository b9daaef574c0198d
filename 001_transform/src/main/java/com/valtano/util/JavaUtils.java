package com.valtano.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns arbitrary names into valid Java identifiers for generated code.
 */
public class JavaUtils
{
    /**
     * Also holds the literals true, false and null and the single underscore, since none of them
     * is a valid identifier either.
     */
    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("abstract",
        "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
        "continue", "default", "do", "double", "else", "enum", "extends", "false", "final",
        "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
        "interface", "long", "native", "new", "null", "package", "private", "protected",
        "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized",
        "this", "throw", "throws", "transient", "true", "try", "void", "volatile", "while",
        "_"));

    /**
     * @return the name made a valid class name: first letter in upper case, invalid characters
     *         replaced by '_'
     */
    public static String fixJavaClassName(String name)
    {
        // fixJavaIdentifier never returns an empty string, so charAt(0) is safe; a leading '_'
        // stays as it is.
        String fixed = fixJavaIdentifier(name);
        return Character.toUpperCase(fixed.charAt(0)) + fixed.substring(1);
    }

    /**
     * @return the name made a valid field name: invalid characters replaced by '_', a leading
     *         '_' added before a digit or a Java keyword
     */
    public static String fixJavaFieldName(String name)
    {
        return fixJavaIdentifier(name);
    }

    private static String fixJavaIdentifier(String name)
    {
        // A null or empty name becomes "_" instead of failing.
        if (name == null || name.length() == 0) {
            return "_";
        }
        StringBuilder sb = new StringBuilder(name.length() + 1);
        // The prefix keeps the original first character as well: "1abc" gives "_1abc", "-x" gives
        // "__x".
        if (!Character.isJavaIdentifierStart(name.charAt(0))) {
            sb.append('_');
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Identifier-ignorable characters such as NUL pass isJavaIdentifierPart but are
            // replaced too.
            sb.append(Character.isJavaIdentifierPart(c) && !Character.isIdentifierIgnorable(c) ? c
                : '_');
        }
        String fixed = sb.toString();
        // A keyword, or a bare "_", gets a leading '_': "class" gives "_class", "_" gives "__".
        if (KEYWORDS.contains(fixed)) {
            fixed = "_" + fixed;
        }
        return fixed;
    }
}
