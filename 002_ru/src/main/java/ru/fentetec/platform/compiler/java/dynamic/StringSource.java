/*
 * Mutable holder of Java source text; setSource replaces the text it holds.
 */
package ru.fentetec.platform.compiler.java.dynamic;

/**
 * Source held as text in memory.
 */
public class StringSource implements Source {
	private String source;

	public StringSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
