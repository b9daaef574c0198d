package ru.fentetec.platform.oracle.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.type.Number;

class dbms_aqTest {

	@Test
	void delayOfOneMessageLeavesNewPropertiesUndelayed() {
		dbms_aq.MESSAGE_PROPERTIES_T delayed = new dbms_aq.MESSAGE_PROPERTIES_T();
		// DELAY set on one instance must not show in a new one, so defaults are per instance.
		delayed.DELAY.assign(new Number(30));
		assertEquals(0, new dbms_aq.MESSAGE_PROPERTIES_T().DELAY.getIntValue());
	}
}
