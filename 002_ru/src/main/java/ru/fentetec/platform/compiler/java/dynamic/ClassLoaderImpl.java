/*
 * Keeps javac output in memory, keyed by qualified class name, and defines classes from those
 * bytes on demand. FileManagerImpl registers each output file through add, javac writes the bytes
 * through openOutputStream, and findClass and getResourceAsStream read them back. Anything not
 * held here falls back to the standard ClassLoader behaviour. The map is shared between threads
 * and guarded by synchronizing on it.
 */
package ru.fentetec.platform.compiler.java.dynamic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

/**
 * Loads the classes that the compiler wrote into memory (through FileManagerImpl). A null parent
 * means the thread context class loader, so the compiled code sees the application classes.
 */
public class ClassLoaderImpl extends ClassLoader {

	private final Map<String, JavaFileObject> classes = new HashMap<String, JavaFileObject>();

	public ClassLoaderImpl(ClassLoader parent) {
		super(parent != null ? parent : Thread.currentThread().getContextClassLoader());
	}

	/**
	 * In-memory file object holding either a source text or compiled bytes.
	 */
	static class MemoryFileObject extends SimpleJavaFileObject {
		private ByteArrayOutputStream bytes;
		private final CharSequence source;

		MemoryFileObject(String baseName, Kind kind) {
			super(URI.create("mem:///" + baseName.replace('.', '/') + kind.extension), kind);
			this.source = null;
		}

		MemoryFileObject(String baseName, CharSequence source) {
			super(URI.create("mem:///" + baseName.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
			this.source = source;
		}

		@Override
		public CharSequence getCharContent(boolean ignoreEncodingErrors) {
			if (source == null) {
				throw new UnsupportedOperationException("no source for " + toUri());
			}
			return source;
		}

		@Override
		public InputStream openInputStream() {
			return new ByteArrayInputStream(getByteCode());
		}

		@Override
		public OutputStream openOutputStream() {
			// Each call replaces the buffer, so a second write to the same file discards the
			// earlier bytes.
			bytes = new ByteArrayOutputStream();
			return bytes;
		}

		byte[] getByteCode() {
			// Before anything is written this gives an empty array, which findClass treats as not
			// yet compiled.
			return bytes == null ? new byte[0] : bytes.toByteArray();
		}
	}

	void add(String qualifiedClassName, JavaFileObject javaFile) {
		synchronized (classes) {
			classes.put(qualifiedClassName, javaFile);
		}
	}

	Collection<JavaFileObject> files() {
		synchronized (classes) {
			// The values are copied under the lock so callers iterate a snapshot without holding
			// it.
			return Collections.unmodifiableCollection(new java.util.ArrayList<JavaFileObject>(classes.values()));
		}
	}

	@Override
	protected Class<?> findClass(String qualifiedClassName) throws ClassNotFoundException {
		JavaFileObject file;
		synchronized (classes) {
			file = classes.get(qualifiedClassName);
		}
		if (file instanceof MemoryFileObject) {
			byte[] bytes = ((MemoryFileObject) file).getByteCode();
			// A file that is registered but not yet written has no bytes and falls through to
			// super.findClass, which throws ClassNotFoundException.
			if (bytes.length > 0) {
				return defineClass(qualifiedClassName, bytes, 0, bytes.length);
			}
		}
		return super.findClass(qualifiedClassName);
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		if (name.endsWith(".class")) {
			// A resource name such as "a/b/C.class" becomes the key "a.b.C".
			String qualifiedClassName = name.substring(0, name.length() - ".class".length()).replace('/', '.');
			JavaFileObject file;
			synchronized (classes) {
				file = classes.get(qualifiedClassName);
			}
			if (file instanceof MemoryFileObject) {
				return new ByteArrayInputStream(((MemoryFileObject) file).getByteCode());
			}
		}
		return super.getResourceAsStream(name);
	}
}
