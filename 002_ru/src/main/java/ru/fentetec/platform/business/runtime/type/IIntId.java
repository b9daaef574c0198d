/*
 * The internal half of the id pair; it converts back to its matching E and reports null.
 */
package ru.fentetec.platform.business.runtime.type;

import java.io.Serializable;

public interface IIntId<E extends IExtId<E,I>, I extends IIntId<E,I>> extends Serializable {

	boolean isNull_booleanValue();

	E toExtId();

}
