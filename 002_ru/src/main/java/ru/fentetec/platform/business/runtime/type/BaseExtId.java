/*
 * Base for composite external ids whose text form is the object itself, Java-serialized and
 * Base64-encoded. toString produces that text and toVarchar2 wraps it. assign(String) decodes and
 * deserializes the text and hands the result to the subclass's assign(E), so a round trip copies
 * one id's state into another. Equality, ordering, membership and null checks are not supported
 * and throw CoreRuntimeException.
 */
package ru.fentetec.platform.business.runtime.type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public abstract class BaseExtId<E extends IExtId<E, I>, I extends IIntId<E, I>> implements IExtId<E, I> {

	private static final long serialVersionUID = 1L;

	@Override
	public Boolean isNull() {
		throw new CoreRuntimeException("CompositeId. Not implemented");
	}

	@Override
	public Boolean in(E[] list) {
		throw new CoreRuntimeException("CompositeId. Not implemented");
	}

	@Override
	public Boolean eq(E other) {
		throw new CoreRuntimeException("CompositeId. Not implemented");
	}

	@Override
	public Boolean ne(E other) {
		throw new CoreRuntimeException("CompositeId. Not implemented");
	}

	@Override
	public int compareTo(E o) {
		throw new CoreRuntimeException("CompositeId. Not implemented");
	}

	@Override
	public String toString() {
		// Both streams are closed by try-with-resources; flush is needed so that buffered object
		// data reaches the byte array before it is read. Any failure becomes CoreRuntimeException.
		try (ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(arrayOutputStream)) {
			objectOutputStream.writeObject(this);
			objectOutputStream.flush();
			return new String(Base64.getEncoder().encode(arrayOutputStream.toByteArray()));
		} catch (Exception e) {
			throw new CoreRuntimeException("Serialize for composite id error");
		}
	}

	protected abstract void assign(E e);

	@Override
	public Varchar2 toVarchar2() {
		return new Varchar2(toString());
	}

	@SuppressWarnings("unchecked")
	protected void assign(String objectString) {
		try (ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(
				Base64.getDecoder().decode(objectString));
				ObjectInputStream objectInputStream = new ObjectInputStream(arrayInputStream)) {
			assign((E) objectInputStream.readObject());
		} catch (IOException | ClassNotFoundException e) {
			throw new CoreRuntimeException("Deserialize for composite id error");
		}
	}
}
