/*
 * The external half of a matched id pair: the recursive generics tie E to its internal type I, so
 * toIntId here and IIntId.toExtId convert within one pair. It also exposes its fields as a map and
 * converts to and from Varchar2.
 */
package ru.fentetec.platform.business.runtime.type;

import java.io.Serializable;
import java.util.Map;

import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Element;
import ru.fentetec.platform.core.runtime.type.Nullable;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public interface IExtId<E extends IExtId<E,I>, I extends IIntId<E,I>> 
	extends Comparable<E>, Element<E>, Clonable<E>, Nullable, Serializable {

	Map<String, Object> getFields();

	I toIntId();

	Varchar2 toVarchar2();

	void assign(Varchar2 val);

}
