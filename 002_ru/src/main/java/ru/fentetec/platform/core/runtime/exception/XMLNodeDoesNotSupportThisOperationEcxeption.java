/*
 * Unchecked error for an XML node that cannot perform the requested operation, always with code
 * -31195.
 */
package ru.fentetec.platform.core.runtime.exception;

public class XMLNodeDoesNotSupportThisOperationEcxeption extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public XMLNodeDoesNotSupportThisOperationEcxeption() {
		super("xml_node_does_not_support_this_operation", -31195, "Узел XML не поддерживает эту операцию");
	}

	/**
	 * The caller's text is placed between the two halves of the Russian sentence, so it reads as
	 * the node's description inside the message.
	 */
	public XMLNodeDoesNotSupportThisOperationEcxeption(String message) {
		super("xml_node_does_not_support_this_operation", -31195, "Узел XML " + message
				+ " не поддерживает эту операцию");

	}

}
