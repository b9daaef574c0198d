package ru.fentetec.platform.compiler.orm.util;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * In-memory Java source unit named after the given file (class) name.
 */
public class JavaSourceFromString extends SimpleJavaFileObject {
    private final String code;

    /**
     * name may be a class name ("a.b.C") or a file name ("a/b/C.java").
     */
    public JavaSourceFromString(String name, String code) {
        super(URI.create("string:///" + toPath(name) + Kind.SOURCE.extension), Kind.SOURCE);
        this.code = code;
    }

    private static String toPath(String name) {
        String n = name.replace('\\', '/');
        if (n.endsWith(Kind.SOURCE.extension)) {
            // File-name form: only the trailing ".java" is cut, and other dots are kept.
            return n.substring(0, n.length() - Kind.SOURCE.extension.length());
        }
        return n.replace('.', '/');
    }

    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return code;
    }
}
