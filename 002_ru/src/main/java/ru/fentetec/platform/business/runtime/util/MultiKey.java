package ru.fentetec.platform.business.runtime.util;

import java.io.Serializable;

/**
 * Составной ключ из двух целых (курсор, позиция переменной) для карт dbms_sql.
 */
public class MultiKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int first;
	private final int second;

	public MultiKey(int first, int second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof MultiKey))
			return false;
		MultiKey other = (MultiKey) o;
		return first == other.first && second == other.second;
	}

	@Override
	public int hashCode() {
		return 31 * first + second;
	}

	@Override
	public String toString() {
		return "[" + first + ", " + second + "]";
	}
}
