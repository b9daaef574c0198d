/*
 * Holds a single File as a Source; the file can be replaced after construction and is stored as
 * given, null included.
 */
package ru.fentetec.platform.compiler.java.dynamic;

import java.io.File;

public class FileSource implements Source {
	private File source;

	public FileSource(File source) {
		setSource(source);
	}

	public void setSource(File source) {
		this.source = source;
	}

	public File getSource() {
		return source;
	}
}
