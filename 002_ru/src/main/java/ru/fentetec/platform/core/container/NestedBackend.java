/*
 * Wraps another backend and puts a section prefix in front of every attribute name, so several
 * sections can share one backend. With section "form", attribute "id" is stored as "form-id".
 */
package ru.fentetec.platform.core.container;

public class NestedBackend implements ContextBackend {
	private final ContextBackend backend;
	private final String prefix;
	
	public NestedBackend(String section, ContextBackend backend) {
		this.prefix = section + "-";
		this.backend = backend;
	}

	/**
	 * dispose and reset are forwarded without a prefix, so they act on the whole wrapped backend,
	 * not just this section's keys.
	 */
	@Override
	public void dispose() {
		backend.dispose();
	}
	
	@Override
	public void reset() {
		backend.reset();
	}
	
	@Override
	public Object getAttribute(String attribute) {
		return backend.getAttribute(prefix + attribute);
	}

	@Override
	public boolean hasAttribute(String attribute) {
		return backend.hasAttribute(prefix + attribute);
	}

	@Override
	public void putAttribute(String attribute, Object value) {
		backend.putAttribute(prefix + attribute, value);
	}
}
