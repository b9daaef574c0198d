/*
 * Reference keyed by a number, with Number as the external form and BigDecimal as the internal
 * form. A Long id is widened to BigDecimal, and null stays null. get$Key returns a null Number for
 * every SimpleRef.
 */
package ru.fentetec.platform.business.runtime.type;

import java.math.BigDecimal;

import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;

public abstract class SimpleRef extends BaseRef<Number, BigDecimal> {

	private static final long serialVersionUID = 1L;
	
	protected SimpleRef() {}

	protected SimpleRef(Number id) {
		super(id);
	}

	protected SimpleRef(BigDecimal id) {
        super(id);
    }

	/**
	 * A null Long gives a null id rather than failing in the BigDecimal constructor.
	 */
	protected SimpleRef(Long id) {
        super(id == null ? null : new BigDecimal(id));
    }

	@Override
	protected Number toExtId(BigDecimal id) {
		// A null internal id maps to a null Number.
		return id == null ? Null.toNumber() : new Number(id);
	}

	@Override
	protected BigDecimal toIntId(Number id) {
		return id.getValue();
	}

	@Override
	public Number get$Key() {
		return Null.toNumber();
	}
	
}
