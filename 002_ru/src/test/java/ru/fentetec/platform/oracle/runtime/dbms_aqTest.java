/*
 * Checks that dbms_aq record types keep their own field values: each test changes one instance,
 * then reads a new one for its defaults. The expected defaults are DELAY 0, DEQUEUE_MODE REMOVE,
 * WAIT -1, DELIVERYMODE PERSISTENT and VISIBILITY ON_COMMIT.
 */
package ru.fentetec.platform.oracle.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import oracle.jdbc.aq.AQDequeueOptions;

import ru.fentetec.platform.core.runtime.type.Number;

class dbms_aqTest {

	@Test
	void delayOfOneMessageLeavesNewPropertiesUndelayed() {
		dbms_aq.MESSAGE_PROPERTIES_T delayed = new dbms_aq.MESSAGE_PROPERTIES_T();
		delayed.DELAY.assign(new Number(30));
		assertEquals(0, new dbms_aq.MESSAGE_PROPERTIES_T().DELAY.getIntValue());
	}

	@Test
	void browseModeOfOneDequeueOptionsLeavesNewOptionsRemoving() {
		dbms_aq.DEQUEUE_OPTIONS_T browsing = new dbms_aq.DEQUEUE_OPTIONS_T();
		browsing.DEQUEUE_MODE.assign(dbms_aq.browse);
		// assign copies browsing into a throwaway instance; a new instance must still hold REMOVE,
		// and the constant dbms_aq.remove must be unchanged too.
		new dbms_aq.DEQUEUE_OPTIONS_T().assign(browsing);
		assertEquals(AQDequeueOptions.DequeueMode.REMOVE, new dbms_aq.DEQUEUE_OPTIONS_T().DEQUEUE_MODE.getValue());
		assertEquals(AQDequeueOptions.DequeueMode.REMOVE, dbms_aq.remove.getValue());
	}

	@Test
	void waitOfOneDequeueOptionsLeavesNewOptionsWaitingForever() {
		new dbms_aq.DEQUEUE_OPTIONS_T().WAIT.assign(new Number(30));
		// A new instance's WAIT must still equal dbms_aq.forever, which itself must still hold -1
		// after the assignment above.
		assertEquals(-1, new dbms_aq.DEQUEUE_OPTIONS_T().WAIT.getValue());
		assertEquals(-1, dbms_aq.forever.getValue());
	}

	@Test
	void bufferedImmediateEnqueueOptionsLeaveNewOptionsPersistentOnCommit() {
		dbms_aq.ENQUEUE_OPTIONS_T buffered = new dbms_aq.ENQUEUE_OPTIONS_T();
		buffered.VISIBILITY.assign(dbms_aq.immediate);
		buffered.DELIVERYMODE.assign(dbms_aq.buffered);
		dbms_aq.ENQUEUE_OPTIONS_T fresh = new dbms_aq.ENQUEUE_OPTIONS_T();
		// DELIVERYMODE holds a wrapper whose own getValue gives the string, while VISIBILITY's
		// getValue gives the string directly.
		assertEquals("BUFFERED", buffered.DELIVERYMODE.getValue().getValue());
		assertEquals("PERSISTENT", fresh.DELIVERYMODE.getValue().getValue());
		assertEquals("ON_COMMIT", fresh.VISIBILITY.getValue());
	}
}
