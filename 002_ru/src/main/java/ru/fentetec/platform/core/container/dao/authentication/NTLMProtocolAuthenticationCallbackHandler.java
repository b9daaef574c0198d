/*
 * Callback handler for the NTLM exchange that answers BytesMessageCallback with the stored message
 * bytes and declines every other callback.
 */
package ru.fentetec.platform.core.container.dao.authentication;

import javax.security.auth.callback.Callback;

import ru.fentetec.platform.jaas.BytesMessageCallback;

public class NTLMProtocolAuthenticationCallbackHandler extends BaseAuthenticationCallbackHandler {
    private byte[] type1Or3Message;

    public NTLMProtocolAuthenticationCallbackHandler(byte[] type1Message){
        this.type1Or3Message=type1Message;
    }

    @Override
    protected boolean handle(Callback callback) {
        if (callback instanceof BytesMessageCallback) {
            ((BytesMessageCallback)callback).setType1Or3Message(type1Or3Message);
            return true;
        }
        return false;
    }

    /**
     * Replaces the type 1 bytes with the client's type 3 bytes on the same handler, so the second
     * login round on the kept LoginContext receives the new message.
     */
    public void setType3Message(byte[] type3Message) {
        this.type1Or3Message=type3Message;
    }

}
