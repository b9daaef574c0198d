/*
 * Contract for in-memory compilation: sources are added, compiled by qualified class name, then
 * loaded or instantiated as an expected interface.
 */
package ru.fentetec.platform.compiler.java.dynamic;

/**
 * In-memory compiler of sources added through addSource.
 */
public interface Compiler {

	boolean addSource(Source source);

	<T> T createInstance(String qualifiedClassName, Class<T> interfaceClass)
			throws CompilerException, InstantiationException, IllegalAccessException;

	Class<?> loadClass(String qualifiedClassName) throws ClassNotFoundException;

	Class<?> compileClass(String qualifiedClassName) throws CompilerException;
}
