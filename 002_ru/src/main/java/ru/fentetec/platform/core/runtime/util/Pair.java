package ru.fentetec.platform.core.runtime.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Пара значений; используется как составной ключ (например, шаблон и escape-символ LIKE), поэтому
 * equals и hashCode учитывают оба элемента, null included.
 */
public class Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// instanceof lets a subclass of Pair equal a Pair with the same elements.
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null elements and agrees with equals, so pairs holding null work as
		// map keys.
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
