package ch.vd.technical.esb.core;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.jms.EsbJmsTemplateService;
import ch.vd.technical.esb.marshaler.JmsMarshaler;
import ch.vd.technical.esb.springUtil.Assert;
import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.EsbMessageHelper;
import ch.vd.technical.esb.util.TechnicalConstants;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the JMS templates. Each send or receive opens its own connection and session and closes
 * them before returning, so nothing stays open between calls.
 */
public abstract class AbstractCoreEsbJmsTemplate implements EsbJmsTemplateService {

	private static final Logger log = LoggerFactory.getLogger(AbstractCoreEsbJmsTemplate.class);
	
	protected ConnectionFactory connectionFactory;
	protected EsbStore esbStore;

	/** Estampillage source pour identifier les messages sauvegardé par l'esb*/
	protected String application;

	/** Estampillage métier, pour faciliter l'analyse des messages traités par l'esb */
	protected String domain;

	///la durée de réception.	
	protected long  receiveTimeout = TechnicalConstants.RECEIVE_TIMEOUT_INDEFINITE_WAIT;

    /**
	 * Envoie le message
	 * @param esbMessage le message à envoyé
	 * @throws Exception si erreur d'envoie.
	 */
	@Override
	public void sendMessage(final EsbMessage esbMessage) throws Exception {

		// Checked before any connection is opened, so a template without both stamps fails without
		// touching the broker.
		Assert.isTrue((application != null && domain != null), "application and domain attributs must be set");
		EsbMessageHelper.prepareMessageBeforeSend(esbMessage, application, domain);

		Connection connection = null;
		Session session = null;
		MessageProducer messageProducer = null;
		try
		{
			ActiveMQQueue queue = new ActiveMQQueue(EsbMessageHelper.getDestinationName(esbMessage));

			connection = connectionFactory.createConnection();

			// Non-transacted session: send itself hands the message to the broker, and no commit
			// is needed.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			messageProducer = session.createProducer(queue);

			Message jmsMessage = EsbMessageHelper.createMessage(esbMessage, esbStore, session);
			messageProducer.send(jmsMessage);
		}
		finally
		{
			// Closed in reverse order of creation. Each close is skipped when creation failed
			// before reaching that object.
			if(messageProducer != null) messageProducer.close();
			if(session != null) session.close();
			if(connection != null) connection.close();
		}
	
	}	

	/**
	 * Receive message in immediate mode or wait receiveTimeout
	 * @param destinationName nom de lka destination
	 * @param messageSelector le message selector
	 * @param isError en erreur
	 * @param isInternal interne
	 * @return l'esb message reçu
	 * @throws Exception si erreur d'envoie.
	 */
	protected EsbMessage receiveMessage(String destinationName, String messageSelector, boolean isError, boolean isInternal ) throws Exception
	{
		// The name is computed first, so the null check below applies to the computed name and not
		// to the argument.
		destinationName  = EsbMessageHelper.computeServiceDestination(destinationName, isInternal);

		EsbMessageImpl receivedMessage = null;

		String origineDestinationName = null;
		boolean timeout = false;	
		// Loops again only when a non-text message was taken. That message is consumed and
		// skipped, and another receive follows. A null receive ends the loop and returns null.
		do{
			Connection connection = null;
			Session session = null;
			MessageConsumer messageConsumer = null;
			MessageProducer messageProducer = null;
			try
			{
				if(destinationName == null) throw new Exception("Please set destinationName");

				connection = connectionFactory.createConnection();

				ActiveMQQueue queue = new ActiveMQQueue(destinationName);
				// Transacted session: the receive and the audit send below take effect only at the
				// commit that ends this block. The acknowledge mode is ignored for transacted sessions.
				session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);

				messageConsumer = (StringUtils.isNotBlank(messageSelector)) ? session.createConsumer(queue,messageSelector) : session.createConsumer(queue) ;

				connection.start();
				// receiveTimeout is in ms. With 0, the default, this blocks until a message
				// arrives.
				Message message = messageConsumer.receive(receiveTimeout);

				timeout = message == null;
				if (message != null) 
				{
					if (message instanceof TextMessage) 
					{
						TextMessage tm = (TextMessage) message;
						// The queue name as received, kept before resolveServiceDestination
						// rewrites serviceDestination further down.
						origineDestinationName = ((Queue)tm.getJMSDestination()).getQueueName();
						EsbMessageImpl m = (EsbMessageImpl) JmsMarshaler.fromJms(tm,esbStore);
						m.setServiceDestination(origineDestinationName);
						m.addHeaderInternal("receiveDate", EsbMessageHelper.getCurrentDateAsString());
						receivedMessage = m;		
					}
					else
					{
						//ce cas est anormal
						log.warn("Thrown non text message with messageId = " + message.getJMSMessageID());
					}
				}


				// maintain a message history (except for internal and audit queue)	
				if (receivedMessage != null && !receivedMessage.isInternal() && !"audit".equals(destinationName)) {

					 // The ack is sent through the same session, so it is committed together with
					 // the receive of the original message.
					 EsbMessage esbMessage = EsbMessageHelper.prepareAckMessage(receivedMessage, origineDestinationName, application, domain);

					// No ack for a test or ack message: prepareAckMessage returns null.
					if (esbMessage != null) {
						ActiveMQQueue auditQueue = new ActiveMQQueue(EsbMessageHelper.getDestinationName(esbMessage));
						messageProducer = session.createProducer(auditQueue);
						Message jmsMessage = EsbMessageHelper.createMessage(esbMessage, esbStore, session);
						messageProducer.send(jmsMessage);	
					}

				}

				// Applied only after the ack is built, so the ack is prepared from the unresolved
				// queue name.
				if (receivedMessage != null) receivedMessage.setServiceDestination(EsbMessageHelper.resolveServiceDestination(receivedMessage.getServiceDestination()));

				session.commit();
			}
			finally
			{
				// Closing a transacted session rolls back what is not committed, so after a failure
				// the message stays on its queue.
				if(session != null) session.close();
				if(messageConsumer != null) messageConsumer.close();
				if(connection != null) connection.close();
			}
		}while (receivedMessage == null && !timeout);



		return receivedMessage;

	}
	
	
	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}
	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
	public EsbStore getEsbStore() {
		return esbStore;
	}
	public void setEsbStore(EsbStore esbStore) {
		this.esbStore = esbStore;
	}

	public String getApplication() {
		return application;
	}
	public void setApplication(String application) {
		this.application = application;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}

	public long getReceiveTimeout() {
		return receiveTimeout;
	}
	public void setReceiveTimeout(long receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}


}
