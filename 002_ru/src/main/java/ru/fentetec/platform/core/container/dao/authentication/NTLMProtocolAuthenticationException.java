/*
 * Thrown after the first NTLM round. It carries the type 2 challenge to send to the client and the
 * context to resume with. The array is stored by reference.
 */
package ru.fentetec.platform.core.container.dao.authentication;

public class NTLMProtocolAuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final NTLMProtocolAuthenticationContext context;
    private final byte[] type2Message;

    public NTLMProtocolAuthenticationException(NTLMProtocolAuthenticationContext context, byte[] type2Message) {
        this.context = context;
        this.type2Message = type2Message;
    }

    public NTLMProtocolAuthenticationContext getContext() {
        return context;
    }

    public byte[] getType2Message() {
        return type2Message;
    }
}
