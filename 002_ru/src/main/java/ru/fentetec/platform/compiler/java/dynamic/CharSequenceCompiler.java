package ru.fentetec.platform.compiler.java.dynamic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;

/**
 * Compiles Java source held in a CharSequence and loads the resulting class through the
 * in-memory class loader of CompilerImpl.
 */
public abstract class CharSequenceCompiler extends CompilerImpl {

	public CharSequenceCompiler(ClassLoader loader, CompilerOptions options) {
		super(loader, options);
	}

	/**
	 * Compiles one class and checks that it is assignable to every one of types.
	 *
	 * @throws CompilerException when javac reports errors (the diagnostics are in the exception)
	 * @throws ClassCastException when the class does not implement one of types
	 */
	protected Class<?> compile(String qualifiedClassName, CharSequence javaSource,
			DiagnosticCollector<JavaFileObject> diagnosticsList, Class<?>... types) throws CompilerException {
		// A null source is rejected before javac runs. The class name and the collector go into
		// the exception.
		if (javaSource == null) {
			throw new CompilerException("No source to compile for " + qualifiedClassName,
					Collections.singleton(qualifiedClassName), diagnosticsList);
		}
		// The file manager is created on the first compile and then reused, so sources and classes
		// from earlier calls stay visible to later ones. Its diagnostic listener stays bound to
		// the first call's collector.
		if (javaFileManager == null) {
			javaFileManager = new FileManagerImpl(
					compiler.getStandardFileManager(diagnosticsList, null, null), classLoader);
		}
		JavaFileObject source = javaFileManager.addSource(qualifiedClassName, javaSource);
		List<JavaFileObject> sources = new ArrayList<JavaFileObject>();
		sources.add(source);
		JavaCompiler.CompilationTask task = compiler.getTask(null, javaFileManager, diagnosticsList,
				options.getJavacArgs(), null, sources);
		// A null result from call() counts as failure, the same as false.
		Boolean result = task.call();
		if (result == null || !result.booleanValue()) {
			throw new CompilerException("Compilation failed.", new HashSet<String>(Collections.singleton(qualifiedClassName)),
					diagnosticsList);
		}
		try {
			// The class is loaded only after a successful compile, because findClass needs the
			// bytes the compiler wrote.
			Class<?> newClass = loadClass(qualifiedClassName);
			// The class must be assignable to every given type. An empty types array accepts any
			// class.
			for (Class<?> type : types) {
				if (!type.isAssignableFrom(newClass)) {
					throw new ClassCastException(newClass.getName() + " is not a " + type.getName());
				}
			}
			return newClass;
		} catch (ClassNotFoundException e) {
			throw new CompilerException(Collections.singleton(qualifiedClassName), e, diagnosticsList);
		}
	}

	@Override
	public Class<?> loadClass(String qualifiedClassName) throws ClassNotFoundException {
		return classLoader.loadClass(qualifiedClassName);
	}
}
