/*
 * Contract for sending an ESB message through three entry points, each allowed to throw any
 * exception.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;

public interface EsbJmsTemplateService {
    void send(final EsbMessage esbMessage) throws Exception;

    void sendMessage(final EsbMessage esbMessage) throws Exception;

    void sendInternal(final EsbMessage esbMessage) throws Exception;
}
