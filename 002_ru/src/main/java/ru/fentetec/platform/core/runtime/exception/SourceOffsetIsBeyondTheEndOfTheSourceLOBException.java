/*
 * Fixed-code LOB offset error; standardMessage(-22994) gives the same text prefixed with
 * ORA-22994, and equalsTo(-22994) holds.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -22994 (ORA-22994).
 */
public class SourceOffsetIsBeyondTheEndOfTheSourceLOBException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public SourceOffsetIsBeyondTheEndOfTheSourceLOBException() {
		super("source_offset_is_beyond_the_end_of_the_source_lob", -22994, "исходное смещение за концом исходного LOB");
	}

}
