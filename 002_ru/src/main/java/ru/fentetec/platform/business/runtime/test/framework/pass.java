/*
 * Assertion helpers that check values of the runtime types and report failures through JUnit's
 * Assert. The annotated overloads are exposed under the names given in @PackageImplFunction and
 * take the caller's message. The unannotated two-argument forms build their own message from both
 * values through the private toString helpers. Equality goes through each type's eq and null
 * checks through isNull, so the runtime types decide what counts as equal or null. A Java null
 * argument is not handled and raises NullPointerException.
 */
package ru.fentetec.platform.business.runtime.test.framework;

import junit.framework.Assert;

import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Nullable;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Assertion procedures for tests, exposed as a package implementation.
 */
@PackageImplementation
public class pass {

	@PackageImplFunction(name="is_true")
	public static void is_true(
		@PackageImplFunctionParam(name="condition", dir="in", base="boolean", def="null") Boolean condition,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		// A null condition fails the null check first, with the same message, so booleanValue is
		// only reached for a non-null value.
		is_not_null(condition, message);
		Assert.assertTrue(message.getValue(), condition.booleanValue());
	}

	/**
	 * Same checks without a message, so JUnit uses its own default failure text.
	 */
	public static void is_true(Boolean condition) {
		is_not_null(condition);
		Assert.assertTrue(condition.booleanValue());
	}
	
	@PackageImplFunction(name="is_false")
	public static void is_false(
		@PackageImplFunctionParam(name="condition", dir="in", base="boolean", def="null") Boolean condition,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		// A null condition does not count as false: it fails the null check instead of passing.
		is_not_null(condition, message);
		Assert.assertFalse(message.getValue(), condition.booleanValue());
	}
		
	/**
	 * Message-less variant; as with is_true, null fails before the truth test.
	 */
	public static void is_false(Boolean condition) {
		is_not_null(condition);
		Assert.assertFalse(condition.booleanValue());
	}

	/**
	 * Fails every time; unlike the other annotated messages, this parameter declares no default.
	 */
	@PackageImplFunction(name="fail")
	public static void fail(
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2") Varchar2 message) {
		Assert.fail(message.getValue());
	}

	@PackageImplFunction(name="is_equal")
	public static void is_equal(
		@PackageImplFunctionParam(name="actual", dir="in", base="boolean") Boolean actual,
		@PackageImplFunctionParam(name="expected", dir="in", base="boolean") Boolean expected,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		// There is no null check here, so whether two null values count as equal depends only on
		// how Boolean.eq treats them.
		if (!actual.eq(expected).booleanValue()) {
			Assert.fail(message.getValue());
		}
	}
	
	/**
	 * For example, unequal values produce the message "is_equal: actual=[a] expected=[e]", where a
	 * and e come from the toString helper for that type.
	 */
	public static void is_equal(Boolean actual, Boolean expected) {
		if (!actual.eq(expected).booleanValue()) {
			Assert.fail("is_equal: actual=[" + toString(actual) + "] expected=[" + toString(expected) + "]");
		}
	}
	
	@PackageImplFunction(name="is_equal")
	public static void is_equal(
		@PackageImplFunctionParam(name="actual", dir="in", base="date") Date actual,
		@PackageImplFunctionParam(name="expected", dir="in", base="date") Date expected,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		// Date equality is decided by Date.eq, with the same null handling as eq itself.
		if (!actual.eq(expected).booleanValue()) {
			Assert.fail(message.getValue());
		}
	}
	
	public static void is_equal(Date actual, Date expected) {
		if (!actual.eq(expected).booleanValue()) {
			Assert.fail("is_equal: actual=[" + toString(actual) + "] expected=[" + toString(expected) + "]");
		}
	}
	
	/**
	 * Number overload; as with the others, eq decides the result and the caller's message is
	 * passed to JUnit as is.
	 */
	@PackageImplFunction(name="is_equal")
	public static void is_equal(
		@PackageImplFunctionParam(name="actual", dir="in", base="number") Number actual,
		@PackageImplFunctionParam(name="expected", dir="in", base="number") Number expected,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		if (!actual.eq(expected).booleanValue()) {
			Assert.fail(message.getValue());
		}
	}
	
	public static void is_equal(Number actual, Number expected) {
		if (!actual.eq(expected).booleanValue()) {
			Assert.fail("is_equal: actual=[" + toString(actual) + "] expected=[" + toString(expected) + "]");
		}
	}

	public static void is_equal(Ref actual, Ref expected, Varchar2 message) {
		if (!actual.eq(expected).booleanValue()) {
			Assert.fail(message.getValue());
		}
	}
	
	public static void is_equal(Ref actual, Ref expected) {
		if (!actual.eq(expected).booleanValue()) {
			// Refs are reported by their id, through the Ref toString helper.
			Assert.fail("is_equal: actual=[" + toString(actual) + "] expected=[" + toString(expected) + "]");
		}
	}
	
	@PackageImplFunction(name="is_equal")
	public static void is_equal(
		@PackageImplFunctionParam(name="actual", dir="in", base="varchar2") Varchar2 actual,
		@PackageImplFunctionParam(name="expected", dir="in", base="varchar2") Varchar2 expected,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		// Varchar2 equality follows Varchar2.eq, including its treatment of null values.
		if (!actual.eq(expected).booleanValue()) {
			Assert.fail(message.getValue());
		}
	}
	
	public static void is_equal(Varchar2 actual, Varchar2 expected) {
		if (!actual.eq(expected).booleanValue()) {
			Assert.fail("is_equal: actual=[" + toString(actual) + "] expected=[" + toString(expected) + "]");
		}
	}

	@PackageImplFunction(name="is_equal")
	public static void is_equal(
		@PackageImplFunctionParam(name="actual", dir="in", base="clob") Clob actual,
		@PackageImplFunctionParam(name="expected", dir="in", base="clob") Clob expected,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		// Clob against Clob is compared through Clob.eq.
		if (!actual.eq(expected).booleanValue()) {
			Assert.fail(message.getValue());
		}
	}
	
	public static void is_equal(Clob actual, Clob expected) {
		if (!actual.eq(expected).booleanValue()) {
			Assert.fail("is_equal: actual=[" + toString(actual) + "] expected=[" + toString(expected) + "]");
		}
	}
	
	@PackageImplFunction(name="is_equal")
	public static void is_equal(
		@PackageImplFunctionParam(name="actual", dir="in", base="clob") Clob actual,
		@PackageImplFunctionParam(name="expected", dir="in", base="varchar2") Varchar2 expected,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		// The varchar2 expected value is wrapped in a new Clob, so Clob.eq compares two values of
		// the same type.
		if (!actual.eq(new Clob(expected)).booleanValue()) {
			Assert.fail(message.getValue());
		}
	}
	
	public static void is_equal(Clob actual, Varchar2 expected) {
		// The message shows expected as the Varchar2 text, not as the wrapped Clob.
		if (!actual.eq(new Clob(expected)).booleanValue()) {
			Assert.fail("is_equal: actual=[" + toString(actual) + "] expected=[" + toString(expected) + "]");
		}
	}
	
	/**
	 * Fallback for other types that uses Java equals, so a null actual throws NullPointerException
	 * instead of failing the assertion.
	 */
	public static void is_equal(Object actual, Object expected, Varchar2 message) {
		if (!actual.equals(expected)) {
			Assert.fail(message.getValue());
		}
	}
	
	public static void is_equal(Object actual, Object expected) {
		if (!actual.equals(expected)) {
			// Uses the values' own toString, not the typed helpers below.
			Assert.fail("is_equal: actual=[" + actual.toString() + "] expected=[" + expected.toString() + "]");
		}
	}
	
	/**
	 * Message-less null checks for Java callers; these fail when isNull reports true.
	 */
	public static void is_not_null(Boolean value) {
		Assert.assertFalse(value.isNull().booleanValue());
	}
	
	@PackageImplFunction(name="is_not_null")
	public static void is_not_null(
		@PackageImplFunctionParam(name="value", dir="in", base="boolean") Boolean value,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		// With a message, the check is the same and the message is passed to JUnit on failure.
		Assert.assertFalse(message.getValue(), value.isNull().booleanValue());
	}

	public static void is_not_null(Date value) {
		Assert.assertFalse(value.isNull().booleanValue());
	}
	
	@PackageImplFunction(name="is_not_null")
	public static void is_not_null(
		@PackageImplFunctionParam(name="value", dir="in", base="date") Date value,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		Assert.assertFalse(message.getValue(), value.isNull().booleanValue());
	}
	
	public static void is_not_null(Number value) {
		Assert.assertFalse(value.isNull().booleanValue());
	}
	
	@PackageImplFunction(name="is_not_null")
	public static void is_not_null(
		@PackageImplFunctionParam(name="value", dir="in", base="number") Number value,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		Assert.assertFalse(message.getValue(), value.isNull().booleanValue());
	}

	public static void is_not_null(Ref value) {
		Assert.assertFalse(value.isNull().booleanValue());
	}
	
	/**
	 * The Ref forms are Java-only, like the Ref is_equal overloads.
	 */
	public static void is_not_null(Ref value, Varchar2 message) {
		Assert.assertFalse(message.getValue(), value.isNull().booleanValue());
	}
	
	public static void is_not_null(Varchar2 value) {
		Assert.assertFalse(value.isNull().booleanValue());
	}

	@PackageImplFunction(name="is_not_null")
	public static void is_not_null(
		@PackageImplFunctionParam(name="value", dir="in", base="varchar2") Varchar2 value,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		Assert.assertFalse(message.getValue(), value.isNull().booleanValue());
	}

	public static void is_not_null(Clob value) {
		Assert.assertFalse(value.isNull().booleanValue());
	}
	
	@PackageImplFunction(name="is_not_null")
	public static void is_not_null(
		@PackageImplFunctionParam(name="value", dir="in", base="clob") Clob value,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		Assert.assertFalse(message.getValue(), value.isNull().booleanValue());
	}
	
	/**
	 * Overload resolution picks the most specific parameter type, so these Nullable forms apply
	 * only where no typed overload matches.
	 */
	public static void is_not_null(Nullable value) {
		Assert.assertFalse(value.isNull().booleanValue());
	}
	
	public static void is_not_null(Nullable value, Varchar2 message) {
		Assert.assertFalse(message.getValue(), value.isNull().booleanValue());
	}

	/**
	 * Passes only when isNull is true; a Java null argument throws NullPointerException rather
	 * than passing.
	 */
	public static void is_null(Boolean value) {
		Assert.assertTrue(value.isNull().booleanValue());
	}
	
	@PackageImplFunction(name="is_null")
	public static void is_null(
		@PackageImplFunctionParam(name="value", dir="in", base="boolean") Boolean value,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		// Annotated form; it fails with the caller's message when the value is not null.
		Assert.assertTrue(message.getValue(), value.isNull().booleanValue());
	}

	public static void is_null(Date value) {
		Assert.assertTrue(value.isNull().booleanValue());
	}
	
	@PackageImplFunction(name="is_null")
	public static void is_null(
		@PackageImplFunctionParam(name="value", dir="in", base="date") Date value,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		Assert.assertTrue(message.getValue(), value.isNull().booleanValue());
	}
	
	public static void is_null(Number value) {
		Assert.assertTrue(value.isNull().booleanValue());
	}
	
	@PackageImplFunction(name="is_null")
	public static void is_null(
		@PackageImplFunctionParam(name="value", dir="in", base="number") Number value,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		Assert.assertTrue(message.getValue(), value.isNull().booleanValue());
	}

	public static void is_null(Ref value) {
		Assert.assertTrue(value.isNull().booleanValue());
	}
	
	/**
	 * Java-only Ref variant with a message.
	 */
	public static void is_null(Ref value, Varchar2 message) {
		Assert.assertTrue(message.getValue(), value.isNull().booleanValue());
	}

	public static void is_null(Varchar2 value) {
		Assert.assertTrue(value.isNull().booleanValue());
	}

	@PackageImplFunction(name="is_null")
	public static void is_null(
		@PackageImplFunctionParam(name="value", dir="in", base="varchar2") Varchar2 value,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		Assert.assertTrue(message.getValue(), value.isNull().booleanValue());
	}

	public static void is_null(Clob value) {
		Assert.assertTrue(value.isNull().booleanValue());
	}
	
	@PackageImplFunction(name="is_null")
	public static void is_null(
		@PackageImplFunctionParam(name="value", dir="in", base="clob") Clob value,
		@PackageImplFunctionParam(name="message", dir="in", base="varchar2", def="null") Varchar2 message) {
		Assert.assertTrue(message.getValue(), value.isNull().booleanValue());
	}
	
	/**
	 * Fallback for Nullable values, picked only when no typed overload matches.
	 */
	public static void is_null(Nullable value) {
		Assert.assertTrue(value.isNull().booleanValue());
	}
	
	public static void is_null(Nullable value, Varchar2 message) {
		Assert.assertTrue(message.getValue(), value.isNull().booleanValue());
	}

	/**
	 * The private toString helpers feed only the message-less is_equal overloads.
	 */
	private static String toString(Boolean value) {
		return value.toString();
	}

	private static String toString(Date value) {
		return value.toString();
	}

	private static String toString(Number value) {
		return value.toString();
	}
	
	/**
	 * A Ref is shown by its id rather than by the object as a whole.
	 */
	private static String toString(Ref value) {
		return value.getId().toString();
	}

	private static String toString(Varchar2 value) {
		return value.toString();
	}
	
	private static String toString(Clob value) {
		return value.toString();
	}
	
}
