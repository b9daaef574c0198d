/*
 * Gives indexed access to Ref elements by Number position, plus a count and conversion to number
 * or string tables.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.core.runtime.type.Number;

public interface ConverterRef {
	public Ref get(Number i);
	
	/**
	 * Takes the extra read-for-modify flag.
	 */
	public Ref get(Number i, boolean readForModify);
	
	public Number count();
	
	public constant.NumberTable toNumberTable();
	
	public constant.StringTable toStringTable();
}
