package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -1867 (ORA-01867): the text is not a valid interval.
 */
public class IntervalNotRecognizedException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public IntervalNotRecognizedException() {
		// standardMessage(-1867) has no text for this code, so the message exists only here.
		super("interval_not_recognized", -1867, "интервал неверен");
	}

}
