/*
 * Exception for a failed dynamic compilation, carrying a read-only copy of the affected class
 * names and the javac diagnostics collector. diagnosticToString renders such a collector as text,
 * one diagnostic per line.
 */
package ru.fentetec.platform.compiler.java.dynamic;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

/**
 * Compilation failure; carries the names of the classes being compiled and the compiler
 * diagnostics (may be null when the failure is not a compile error).
 */
public class CompilerException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Set<String> classNames;
	/**
	 * Transient, so a serialized exception drops the collector and getDiagnostics returns null
	 * after deserialization.
	 */
	private final transient DiagnosticCollector<JavaFileObject> diagnostics;

	public CompilerException(String message, Set<String> qualifiedClassNames, Throwable cause,
			DiagnosticCollector<JavaFileObject> diagnostics) {
		super(message, cause);
		// The set is copied, so later changes to the caller's set do not show here; null becomes
		// an empty set, so getClassNames never returns null.
		this.classNames = qualifiedClassNames == null ? Collections.<String>emptySet()
				: Collections.unmodifiableSet(new HashSet<String>(qualifiedClassNames));
		this.diagnostics = diagnostics;
	}

	public CompilerException(String message, Set<String> qualifiedClassNames,
			DiagnosticCollector<JavaFileObject> diagnostics) {
		this(message, qualifiedClassNames, null, diagnostics);
	}

	public CompilerException(Set<String> qualifiedClassNames, Throwable cause,
			DiagnosticCollector<JavaFileObject> diagnostics) {
		// The message is taken from the cause, so a null cause gives a null message.
		this(cause == null ? null : cause.getMessage(), qualifiedClassNames, cause, diagnostics);
	}

	public Set<String> getClassNames() {
		return classNames;
	}

	public DiagnosticCollector<JavaFileObject> getDiagnostics() {
		return diagnostics;
	}

	/**
	 * One line per diagnostic: "KIND source:line:column message". A null collector gives "".
	 */
	public static String diagnosticToString(DiagnosticCollector<JavaFileObject> diagnostics) {
		StringBuilder sb = new StringBuilder();
		if (diagnostics == null) {
			return "";
		}
		for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
			sb.append(d.getKind()).append(' ');
			// A diagnostic with no source file still gets its colon-separated positions, which are
			// Diagnostic.NOPOS (-1) when unknown.
			if (d.getSource() != null) {
				sb.append(d.getSource().getName());
			}
			sb.append(':').append(d.getLineNumber()).append(':').append(d.getColumnNumber()).append(' ')
					.append(d.getMessage(Locale.getDefault())).append('\n');
		}
		return sb.toString();
	}
}
