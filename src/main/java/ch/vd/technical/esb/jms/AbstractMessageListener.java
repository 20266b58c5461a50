/*
 * Adapts JMS delivery to ESB messages for subclasses. onMessage needs a TextMessage read from a
 * Queue. It unmarshals it through JmsMarshaler with the store and sets the queue name as service
 * destination. It then either answers a test message itself, or resolves the destination, stamps
 * receiveDate, sends any acknowledgement and calls onEsbMessage. The callback carries both test
 * replies and acknowledgements.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.marshaler.JmsMarshaler;
import ch.vd.technical.esb.springUtil.Assert;
import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.EsbMessageHelper;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.TextMessage;

public abstract class AbstractMessageListener implements MessageListener {

    private static final String MESSAGE_TEST_REPLY_QUEUE_PREFIX = "TEST.";
    private final String application;
    private final String domain;
    protected SendMessageCallback callback;

    private final EsbStore esbStore;
    /**
     * False by default, so test messages are answered here and never reach onEsbMessage unless
     * this is switched on.
     */
    private boolean deliverTestMessages = false;

    public AbstractMessageListener(String application, String domain, EsbStore esbStore, SendMessageCallback callback) {
        this.application = application;
        this.domain = domain;
        this.callback = callback;
        this.esbStore = esbStore;
    }

    public abstract void onEsbMessage(EsbMessage message) throws Exception;

    public void setDeliverTestMessages(boolean deliverTestMessages) {
        this.deliverTestMessages = deliverTestMessages;
    }

    /**
     * Listeners run on several threads, so no formatter is shared between them.
     */
    protected String getCurrentDateAsString() {
        return EsbMessageHelper.getCurrentDateAsString();
    }

    /**
     * Returns true only when a test message was consumed by sending a reply; with
     * deliverTestMessages set it returns false for every message.
     */
    protected boolean filterTestMessage(EsbMessageImpl message) throws Exception {
        boolean result = false;
        if (!deliverTestMessages) {
            if (message.isTest()) {
                EsbMessageImpl replyTestMessage = (EsbMessageImpl) EsbMessageFactory.createMessage(message);
                replyTestMessage.setBusinessId(message.getBusinessId());
                // The destination here is still the raw queue name, so a test message read from
                // INTERNAL.X is answered on TEST.INTERNAL.X.
                replyTestMessage.setServiceDestination(MESSAGE_TEST_REPLY_QUEUE_PREFIX + message.getServiceDestination());
                replyTestMessage.setBusinessUser(message.getBusinessUser());
                // The reply carries this listener's domain and application, not the sender's.
                replyTestMessage.setDomain(domain);
                replyTestMessage.setContext(message.getContext());
                replyTestMessage.setApplication(application);
                replyTestMessage.setTest();
                callback.sendMessage(replyTestMessage);
                result = true;
            }
        }
        return result;
    }

    protected SendMessageCallback getCallback() {
        return callback;
    }

    protected EsbStore getEsbStore() {
        return esbStore;
    }

    public String getApplication() {
        return application;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public void onMessage(Message message) {
        // These checks sit outside the try, so whatever they throw is not wrapped in the
        // RuntimeException below.
        Assert.notNull(application, "application must be set");
        Assert.notNull(domain, "domain must be set");
        Assert.notNull(esbStore, "esbStore must be set");
        try {
            if (!(message instanceof TextMessage)) {
                throw new Exception("JMS Message must be a TextMessage");
            }
            final TextMessage tm = (TextMessage) message;
            // A destination that is not a Queue fails this cast and ends up wrapped like any other
            // exception.
            String origineDestinationName = ((Queue) tm.getJMSDestination()).getQueueName();
            final EsbMessageImpl m = (EsbMessageImpl) JmsMarshaler.fromJms(tm, esbStore);
            m.setServiceDestination(origineDestinationName);
            if (!filterTestMessage(m)) {
                // Resolution happens only after filtering, so the handler sees the name with its
                // first INTERNAL. marker removed.
                m.setServiceDestination(ServiceDestinationHelper.resolveServiceDestination(m.getServiceDestination()));
                m.addHeaderInternal("receiveDate", getCurrentDateAsString());
                // The acknowledgement uses the original queue name and is sent before
                // onEsbMessage, so it goes out even if the handler then fails. A null result means
                // no acknowledgement is sent.
                final EsbMessage ackMessage = EsbMessageHelper.prepareAckMessage(m, origineDestinationName, application, domain);
                if (ackMessage != null) {
                    callback.sendMessage(ackMessage);
                }
                onEsbMessage(m);
            }
        } catch (Exception e) {
            // onMessage cannot throw checked exceptions, so every failure is rethrown unchecked to
            // whatever invoked the listener.
            throw new RuntimeException(e);
        }
    }
}
