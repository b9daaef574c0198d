/*
 * The same contract as ConverterRef, but for RefWithStringId elements: indexed access by Number, a
 * count, and conversion to number or string tables.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.core.runtime.type.Number;

public interface ConverterRefWithStringId {
	public RefWithStringId get(Number i);
	
	public RefWithStringId get(Number i, boolean readForModify);
	
	public Number count();
	
	public constant.NumberTable toNumberTable();
	
	public constant.StringTable toStringTable();
}
