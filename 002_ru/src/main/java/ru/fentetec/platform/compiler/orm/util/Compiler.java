/*
 * Wraps the platform's Java compiler for compiling source files or source text held in memory. The
 * stream overload writes compiler messages straight to an output stream; the other overloads
 * funnel into one private method that sets source and class paths, runs the task and renders every
 * collected diagnostic into diagnosticMsg[0]. Each public path obtains its own file manager
 * because the private method closes the one it is given.
 */
package ru.fentetec.platform.compiler.orm.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

public class Compiler {
    /**
     * Compiles the Java source text read from source; the compiler's messages are written to result
     * and the class files go to the current directory. Returns true only when compilation succeeds.
     */
    public static boolean compile(InputStream source, OutputStream result) {
        Boolean res = false;
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // The compiler reads no source from its standard input, so the text is handed over as an
        // in-memory unit whose name fits the class declared in it.
        JavaFileObject unit;
        try {
            unit = new JavaSourceFromString("Source", new String(source.readAllBytes())) {
                // Accepts any source-kind name except those ending in -info, so a public class of
                // any name may sit in the unit called Source without the compiler rejecting the
                // name mismatch.
                @Override
                public boolean isNameCompatible(String simpleName, Kind kind) {
                    return kind == Kind.SOURCE && !simpleName.endsWith("-info");
                }
            };
        } catch (IOException e) {
            // A read failure returns false before anything is compiled or written to result.
            return false;
        }
        PrintWriter out = new PrintWriter(result);
        // With no diagnostic listener or file manager given, the compiler uses its defaults and
        // reports its messages through out.
        res = compiler.getTask(out, null, null, null, null, Arrays.asList(unit)).call();
        // Pushes buffered messages through to result; the stream itself is left open for the
        // caller.
        out.flush();
        return res;
    }

    /**
     * Compiles source files named by path; the private overload sets the rules for diagnosticMsg,
     * opts and classPaths.
     */
    public static boolean compile(List<String> files, List<String> opts, List<File> classPaths, String[] diagnosticMsg)
            throws IOException {

        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null);
        Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjectsFromStrings(files);
        return compile(compilationUnits, compiler, diagnostics, fileManager, opts, classPaths, diagnosticMsg);
    }


    /**
     * Single-file form of the list overload.
     */
    public static boolean compile(String file, List<String> opts, List<File> classPaths, String[] diagnosticMsg)
            throws IOException {
        List<String> lst = new ArrayList<>();
        lst.add(file);
        return compile(lst, opts, classPaths, diagnosticMsg);
    }


    /**
     * Compiles source text held in memory under fileName, through the public Iterable overload.
     */
    public static boolean compile(String fileName, String source, List<String> opts, List<File> classPaths,
                                  String[] diagnosticMsg) throws IOException {
        JavaFileObject file = new JavaSourceFromString(fileName, source);
        Iterable<? extends JavaFileObject> compilationUnits = Arrays.asList(file);

        return compile(compilationUnits, opts, classPaths, diagnosticMsg);
    }

    private static boolean compile(Iterable<? extends JavaFileObject> compilationUnits, JavaCompiler compiler,
                                   DiagnosticCollector<JavaFileObject> diagnostics, StandardJavaFileManager fileManager, List<String> opts,
                                   List<File> classPaths, String[] diagnosticMsg) throws IOException {

        // diagnosticMsg needs at least one slot; it is cleared first so an exception before the
        // end leaves an empty string, not an earlier result.
        diagnosticMsg[0] = "";
        if (classPaths != null) {
            // The same directories serve as both source path and class path, so referenced types
            // are looked up in them either as sources or as classes.
            fileManager.setLocation(StandardLocation.SOURCE_PATH, classPaths);
            fileManager.setLocation(StandardLocation.CLASS_PATH, classPaths);
        }

        // An empty option list is passed as null, meaning no options.
        if (opts != null && opts.size() == 0)
            opts = null;

        JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnostics, opts, null, compilationUnits);

        Boolean success = task.call();
        StringBuffer sb = new StringBuffer();
        // Every diagnostic, warnings included, is rendered as a labelled block followed by a blank
        // line; getMessage(null) uses the default locale.
        diagnostics.getDiagnostics().forEach(
                diagnostic -> {
                    sb.append(String.format("Code: %s%n" +
                                    "Kind: %s%n" +
                                    "Position: %s%n" +
                                    "Start Position: %s%n" +
                                    "End Position: %s%n" +
                                    "Source: %s%n" +
                                    "Message:  %s%n",
                            diagnostic.getCode(), diagnostic.getKind(),
                            diagnostic.getPosition(), diagnostic.getStartPosition(),
                            diagnostic.getEndPosition(), diagnostic.getSource(),
                            diagnostic.getMessage(null)));
                    sb.append("\n");
                }
        );
        // Closing here is why every caller hands in a newly created file manager.
        fileManager.close();
        diagnosticMsg[0] = sb.toString();
        return success;
    }

    /**
     * Compiles ready-made compilation units with a new compiler task, collector and file manager.
     */
    public static boolean compile(Iterable<? extends JavaFileObject> compilationUnits, List<String> opts,
                                  List<File> classPaths, String[] diagnosticMsg) throws IOException {

        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null);

        return compile(compilationUnits, compiler, diagnostics, fileManager, opts, classPaths, diagnosticMsg);
    }

}
