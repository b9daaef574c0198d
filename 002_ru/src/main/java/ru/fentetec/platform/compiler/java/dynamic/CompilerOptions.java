package ru.fentetec.platform.compiler.java.dynamic;

import java.util.ArrayList;
import java.util.List;

/**
 * Options handed to javac. Without a class path javac uses the class path of the running JVM.
 */
public class CompilerOptions {

	private String classpath;
	private final List<String> extraArgs = new ArrayList<String>();

	public CompilerOptions() {
	}

	public String getClasspath() {
		return classpath;
	}

	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}

	/**
	 * Adds a javac option (e.g. "-g") given after the class path.
	 */
	public void addArg(String arg) {
		extraArgs.add(arg);
	}

	public List<String> getJavacArgs() {
		// Builds a new list on every call, e.g. class path "lib/a.jar" plus "-g" gives
		// [-classpath, lib/a.jar, -g].
		List<String> args = new ArrayList<String>();
		// An empty class path counts as none, so "-classpath" is never passed with an empty
		// argument.
		if (classpath != null && !classpath.isEmpty()) {
			args.add("-classpath");
			args.add(classpath);
		}
		args.addAll(extraArgs);
		return args;
	}
}
