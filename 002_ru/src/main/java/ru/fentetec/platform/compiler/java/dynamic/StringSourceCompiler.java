/*
 * Compiles one in-memory source, taken in through addSource, by passing its text to the compile
 * method of CharSequenceCompiler. createInstance builds on compileClass, so addSource must be
 * called before either of them.
 */
package ru.fentetec.platform.compiler.java.dynamic;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

public class StringSourceCompiler extends CharSequenceCompiler {

	private StringSource source = null;

	public StringSourceCompiler() {
		super(null, null);
	}

	public StringSourceCompiler(ClassLoader classLoader) {
		super(classLoader, null);
	}

	public StringSourceCompiler(ClassLoader classLoader,
			CompilerOptions options) {
		super(classLoader, options);
	}

	@Override
	public boolean addSource(Source source) {
		// Only a StringSource is accepted, and a later one replaces the earlier one; any other
		// Source returns false and leaves the held source unchanged.
		if (source instanceof StringSource) {
			this.source = (StringSource) source;
			return true;
		} else
			return false;
	}

	@Override
	public <T> T createInstance(String className, Class<T> interfaceClass)
			throws CompilerException, InstantiationException,
			IllegalAccessException {
		Class<?> compiledClass = compileClass(className);
		// newInstance needs an accessible no-argument constructor, and the unchecked cast means a
		// type mismatch shows up only at the caller.
		return (T) compiledClass.newInstance();
	}

	@Override
	public Class<?> compileClass(String className) throws CompilerException {
		// The collector is local to this call and dropped, so its diagnostics do not reach the
		// caller.
		DiagnosticCollector<JavaFileObject> errs = new DiagnosticCollector<JavaFileObject>();
		return compile(className, source.getSource(), errs, Object.class);
	}

}
