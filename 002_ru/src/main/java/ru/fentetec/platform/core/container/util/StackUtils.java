/*
 * Builds newline-separated text for three things: the current thread's call stack, the operation's
 * stored exception messages, and the current exception's stack trace. Each result is cut to a
 * character limit. A limit of zero or below means no cut, and the no-argument forms use
 * DEFAULT_STACK_SIZE.
 */
package ru.fentetec.platform.core.container.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.EmptyStackException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

public class StackUtils {

	public static final int DEFAULT_STACK_SIZE = 2000;
	public static final String STACK_TRACE_MARKER = "DBMS_UTILITY_STACK_TRACE";

	/**
	 * Each line looks like '42 pkg.Cls.method', with the topmost frame first. The output includes
	 * the frames of getStackTrace and of this method.
	 */
	public static String format_call_stack(int stackSize) {

		String result = "";
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : elements) {
			String className = element.getClassName();
			String methodName = element.getMethodName();
			int lineNumber = element.getLineNumber();
			sb
					.append(lineNumber + " " + className + "." + methodName + "\n");
		}
		result += sb.toString().replace("\r\n", "\n");

		if (stackSize > 0 && result.length() > stackSize) {
			result = result.substring(0, stackSize);
		}

		return result;
	}

	public static String format_call_stack() {
		return format_call_stack(DEFAULT_STACK_SIZE);
	}

	/**
	 * The marker line goes before the second message, so messages m0, m1 and m2 give 'm0', then
	 * the marker line, then 'm1' and 'm2'. An empty stack gives an empty string.
	 */
	public static String format_error_stack(int stackSize) {
		StringBuilder sb = new StringBuilder();
		CoreRuntimeException[] exceptions = OperationContext.get().getExceptionStack();
		for (int i = 0; i < exceptions.length; i++) {
			if (i == 1) {
				sb.append(STACK_TRACE_MARKER + ":\n");
			}
			sb.append(exceptions[i].getMessage() + "\n");
		}
		String result = sb.toString().replace("\r\n", "\n");

		if (stackSize > 0 && result.length() > stackSize) {
			result = result.substring(0, stackSize);
		}

		return result;
	}

	public static String format_error_stack() {
		return format_error_stack(DEFAULT_STACK_SIZE);
	}

	public static String format_error_backtrace(int stackSize) {
		CoreRuntimeException e = null;
		try {
			// An empty exception stack is treated like no exception, and null is returned.
			e = OperationContext.get().getException();
		} catch (EmptyStackException e1) {
		}
		if (e == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));

		// The marker counts toward the length limit.
		String result = STACK_TRACE_MARKER + ":\n" + sw.toString().replace("\r\n", "\n");
		if (stackSize > 0 && result.length() > stackSize) {
			result = result.substring(0, stackSize);
		}

		return result;
	}

	public static String format_error_backtrace() {
		return format_error_backtrace(DEFAULT_STACK_SIZE);
	}
}
