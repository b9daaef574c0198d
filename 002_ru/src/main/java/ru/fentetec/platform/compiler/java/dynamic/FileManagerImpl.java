/*
 * Routes javac's file traffic to memory. Sources given to addSource are kept in a map and listed
 * for SOURCE_PATH. Each class output becomes a MemoryFileObject registered in the ClassLoaderImpl,
 * and CLASS_PATH listings include those compiled classes so that later compilations can resolve
 * them. Every other request is forwarded to the wrapped standard file manager.
 */
package ru.fentetec.platform.compiler.java.dynamic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.StandardLocation;

/**
 * File manager that keeps the compiled classes in memory in a ClassLoaderImpl and serves the
 * in-memory sources added through addSource.
 */
public class FileManagerImpl extends ForwardingJavaFileManager<JavaFileManager> {

	private final ClassLoaderImpl classLoader;
	private final Map<String, JavaFileObject> sources = new HashMap<String, JavaFileObject>();

	public FileManagerImpl(JavaFileManager fileManager, ClassLoaderImpl classLoader) {
		super(fileManager);
		this.classLoader = classLoader;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * Registers an in-memory source so that other sources of the same compilation can find it.
	 */
	public JavaFileObject addSource(String qualifiedClassName, CharSequence source) {
		JavaFileObject file = new ClassLoaderImpl.MemoryFileObject(qualifiedClassName, source);
		sources.put(qualifiedClassName, file);
		return file;
	}

	@Override
	public ClassLoader getClassLoader(JavaFileManager.Location location) {
		// Whatever the location, the in-memory loader is returned, so classes loaded through it
		// see earlier output and, through its parent, the application.
		return classLoader;
	}

	@Override
	public JavaFileObject getJavaFileForOutput(Location location, String qualifiedName, Kind kind,
			FileObject outputFile) throws IOException {
		JavaFileObject file = new ClassLoaderImpl.MemoryFileObject(qualifiedName, kind);
		// The file is registered before javac writes to it, so for a while the loader holds it
		// with empty bytes.
		classLoader.add(qualifiedName, file);
		return file;
	}

	@Override
	public String inferBinaryName(Location loc, JavaFileObject file) {
		if (file instanceof ClassLoaderImpl.MemoryFileObject) {
			String path = file.toUri().getPath();
			path = path.startsWith("/") ? path.substring(1) : path;
			int dot = path.lastIndexOf('.');
			return (dot > 0 ? path.substring(0, dot) : path).replace('/', '.');
		}
		return super.inferBinaryName(loc, file);
	}

	@Override
	public Iterable<JavaFileObject> list(Location location, String packageName, Set<Kind> kinds, boolean recurse)
			throws IOException {
		Iterable<JavaFileObject> result = super.list(location, packageName, kinds, recurse);
		List<JavaFileObject> files = new ArrayList<JavaFileObject>();
		if (location == StandardLocation.CLASS_PATH && kinds.contains(Kind.CLASS)) {
			for (JavaFileObject file : classLoader.files()) {
				String name = inferBinaryName(location, file);
				// Package "a.b" matches "a.b.C"; without recurse, "a.b.c.D" is left out because
				// another dot follows the prefix.
				if (file.getKind() == Kind.CLASS && name.startsWith(packageName + ".")
						&& (recurse || name.indexOf('.', packageName.length() + 1) < 0)) {
					files.add(file);
				}
			}
		} else if (location == StandardLocation.SOURCE_PATH && kinds.contains(Kind.SOURCE)) {
			for (Map.Entry<String, JavaFileObject> e : sources.entrySet()) {
				// Source keys are matched by prefix only, so sources of subpackages are listed
				// whatever recurse is.
				if (e.getKey().startsWith(packageName + ".")) {
					files.add(e.getValue());
				}
			}
		}
		// In-memory files come before those of the wrapped manager in the returned list.
		for (JavaFileObject file : result) {
			files.add(file);
		}
		return files;
	}
}
