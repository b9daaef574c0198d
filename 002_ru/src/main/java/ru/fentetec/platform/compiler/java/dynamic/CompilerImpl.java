/*
 * Runs the JDK's system Java compiler over a list of in-memory source objects. Compilation goes
 * through a FileManagerImpl that wraps the standard file manager and a ClassLoaderImpl, and the
 * javac arguments come from CompilerOptions. One diagnostics collector is created in the
 * constructor and shared by every file manager and compile task of the instance. The file manager
 * is rebuilt lazily for each compile after the first.
 */
package ru.fentetec.platform.compiler.java.dynamic;

import java.io.IOException;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

public class CompilerImpl implements Compiler {

	String compileClasspath;
	ClassLoader loader;
	final JavaCompiler compiler;
	DiagnosticCollector<JavaFileObject> diagnostics = null;	

	final static String JAVA_EXTENSION = ".java";
	final ClassLoaderImpl classLoader;
	final CompilerOptions options;
	FileManagerImpl javaFileManager;
	
	public CompilerImpl() {
		this(null, null);
	}

	public CompilerImpl(ClassLoader loader) {
		this(loader, null);
	}

	/**
	 * A null loader falls back to the current thread's context class loader for the loader field,
	 * and null options fall back to a default CompilerOptions.
	 */
	public CompilerImpl(ClassLoader loader, CompilerOptions options) {
		if (loader == null)
			this.loader = Thread.currentThread().getContextClassLoader();
		else
			this.loader = loader;
		// getSystemJavaCompiler returns null on a runtime that ships no compiler, so construction
		// fails fast with IllegalStateException instead of failing later inside compile.
		compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) {
			throw new IllegalStateException(
					"Cannot find the system Java compiler. "
							+ "Check that your class path includes tools.jar");
		}
		// The collector is never reset, so diagnostics from successive compile calls accumulate in
		// it.
		diagnostics = new DiagnosticCollector<JavaFileObject>();
		JavaFileManager fileManager = compiler.getStandardFileManager(
				diagnostics, null, null);
		classLoader = new ClassLoaderImpl(loader);
		javaFileManager = new FileManagerImpl(fileManager,
				classLoader);

		if (options == null)
			this.options = new CompilerOptions();
		else
			this.options = options;
	}

	public void setCompileClasspath(String compileClasspath) {
		this.compileClasspath = compileClasspath;
	}

	public String getCompileClasspath() {
		return compileClasspath;
	}

	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}

	public ClassLoader getLoader() {
		return loader;
	}

	/**
	 * The file manager is closed and dropped after the call; a later compile on the same
	 * instance makes a fresh one.
	 */
	public Boolean compile(List<JavaFileObject> sources) {
		try {
			// The first compile uses the file manager built in the constructor; later calls build
			// a new one around the same classLoader instance.
			if (javaFileManager == null)
				javaFileManager = new FileManagerImpl(compiler.getStandardFileManager(
						diagnostics, null, null), classLoader);
			// A null Writer sends compiler output that is not a diagnostic to System.err, and the
			// null class-name list requests no annotation-processing classes; call() yields true
			// only when every source compiles without errors.
			JavaCompiler.CompilationTask task = compiler.getTask(null,
					javaFileManager, diagnostics, options.getJavacArgs(), null,
					sources);
			return task.call();
		} finally {
			// Closing in finally releases the file manager even when the task throws, and an
			// IOException from close is only printed, so it never replaces the task's result or
			// exception.
			try {
				javaFileManager.close();
				javaFileManager = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean addSource(Source source) {
		return false;
	}

	@Override
	public <T> T createInstance(String qualifiedClassName, Class<T> interfaceClass)
			throws CompilerException, InstantiationException,
			IllegalAccessException {
		return null;
	}

	@Override
	public Class<?> loadClass(String qualifiedClassName)
			throws ClassNotFoundException {
		return null;
	}

	@Override
	public Class<?> compileClass(String qualifiedClassName)
			throws CompilerException {
		return null;
	}

}
