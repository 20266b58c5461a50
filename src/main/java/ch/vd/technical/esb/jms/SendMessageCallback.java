/*
 * Single-method hook through which listeners send test replies and acknowledgements.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;

public interface SendMessageCallback {

    void sendMessage(EsbMessage message) throws Exception;
}
