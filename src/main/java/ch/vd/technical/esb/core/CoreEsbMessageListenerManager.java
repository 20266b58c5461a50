package ch.vd.technical.esb.core;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.jms.AbstractMessageListener;
import ch.vd.technical.esb.jms.SendMessageCallback;
import ch.vd.technical.esb.springUtil.Assert;
import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.EsbMessageHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cette classe permet de lancer un ou plusieurs listner sur des services.
 *
 */
public class CoreEsbMessageListenerManager {

	private static final Logger log = LoggerFactory.getLogger(CoreEsbMessageListenerManager.class);

	private final ConnectionFactory connectionFactory;
	private final CoreEsbJmsTemplate esbJmsTemplateService;
	
	/**
	 * Keyed by queue name. Adding a second listener for the same queue stops and replaces the
	 * first, and start and stop then reach only the new one.
	 */
	private final Map<String, InnerCoreEsbMessageListener> listenerMap = new ConcurrentHashMap<String, InnerCoreEsbMessageListener>();
	
	/**
	 * 
	 * @param connectionFactory
	 * @param esbJmsTemplateService
	 */
	public CoreEsbMessageListenerManager(ConnectionFactory connectionFactory,CoreEsbJmsTemplate esbJmsTemplateService)
	{
		this.connectionFactory = connectionFactory;
		this.esbJmsTemplateService = esbJmsTemplateService;

	}

	/**
	 * Permet d'ajouter un listner, démarré dès sa création
	 * @param queueName la queue lue par le listener
	 * @param coreListener le coreListner corresppondant
	 * @throws JMSException
	 */
	public void addListerner(String queueName,CoreEsbMessageListener coreListener) throws JMSException
	{
		Assert.notNull(queueName, "queueName attribut must be set");
		Assert.notNull(coreListener, "coreListener attribut must be set");

		// The listener starts in its constructor, so messages may be delivered before it is put in
		// the map.
		InnerCoreEsbMessageListener coreEsbMessageListener = new InnerCoreEsbMessageListener(esbJmsTemplateService, queueName, coreListener);


		InnerCoreEsbMessageListener previous = this.listenerMap.put(queueName, coreEsbMessageListener);
		if (previous != null) previous.stopListener();
		
	}
	
	/**
	 * Permet de démarrer le listener d'une queue
	 * @param queueName est la queue définie lors de la création du listener via la méthode addListerner
	 * @throws JMSException
	 */
	public synchronized void startListener(String queueName) throws JMSException
	{
		InnerCoreEsbMessageListener listener = this.listenerMap.get(queueName);
		if(listener != null) listener.startListener();
	}
	
	/**
	 * Permet de stoper le listener d'une queue
	 * @param queueName est la queue définie lors de la création du listener via la méthode addListerner
	 * @throws JMSException
	 */
	public synchronized void stopListener(String queueName) throws JMSException  
	{
		InnerCoreEsbMessageListener listener = this.listenerMap.get(queueName);
		if(listener != null) listener.stopListener();
	
	}

	
	
	/**
	 * InnerCoreEsbMessageListener permet de gerer un message listener
	 *
	 */
	class InnerCoreEsbMessageListener extends AbstractMessageListener implements SendMessageCallback
	{
		private Connection connection = null;
		private Session session = null;

		private MessageConsumer messageConsumer = null;
	
		private final CoreEsbMessageListener coreEsbMessageListener;// le coreListener appelé pour chaque message reçu.

		private final String queueName;
	

		public InnerCoreEsbMessageListener(CoreEsbJmsTemplate esbJmsTemplate, String queueName,CoreEsbMessageListener coreListener) throws JMSException
		{
			this(esbJmsTemplate,esbJmsTemplate.getEsbStore(),queueName, coreListener);

		}
		
		public InnerCoreEsbMessageListener(CoreEsbJmsTemplate esbJmsTemplate,EsbStore esbStore, String queueName,CoreEsbMessageListener coreListener) throws JMSException
		{
			// this cannot be passed to super, so a placeholder callback that always throws stands
			// in until the assignment below.
			super(esbJmsTemplate.getApplication(),  esbJmsTemplate.getDomain(),esbStore,esbMessage -> { throw new EsbMessageException("SendMessageCallback not initialized");});
			this.queueName = queueName;
			this.coreEsbMessageListener  = coreListener;
			


			this.callback = this;

			// A start failure is thrown, so addListerner fails and adds nothing.
			this.startListener(); 

		}
		
	
		/**
		 * Implementation de SendMessageCallback
		 */
		@Override
		public void sendMessage(EsbMessage esbMessage) throws Exception {

			ActiveMQQueue queue = new ActiveMQQueue(EsbMessageHelper.getDestinationName(esbMessage));
			// Uses the listener's transacted session, so the sent message takes effect only at
			// that session's next commit.
			MessageProducer messageProducer = this.getSession().createProducer(queue);

			Message jmsMessage = EsbMessageHelper.createMessage(esbMessage, this.getEsbStore(),session);
			messageProducer.send(jmsMessage);	
			messageProducer.close();
		}
		
		/*
		 * Traitement du message reçu puis commit de la session
		 */
		@Override
		public void onEsbMessage(EsbMessage message) throws Exception
		{
			// Commit happens only after the user listener returns. If it throws, this commit is
			// skipped and onMessage rolls the session back.
			this.coreEsbMessageListener.onEsbMessage(message);
			session.commit();

		}

		/*
		 * A filtered test message never reaches onEsbMessage: its reply and its taking are committed here.
		 */
		@Override
		protected boolean filterTestMessage(EsbMessageImpl message) throws Exception
		{
			boolean filtered = super.filterTestMessage(message);
			if (filtered) session.commit();
			return filtered;
		}

		/*
		 * A failed message is rolled back with what was sent for it, so the broker delivers it again
		 * instead of the next commit taking it.
		 */
		@Override
		public void onMessage(Message message)
		{
			try
			{
				super.onMessage(message);
			}
			catch (RuntimeException e)
			{
				try
				{
					session.rollback();
				}
				catch (JMSException rollbackFailure)
				{
					e.addSuppressed(rollbackFailure);
				}
				throw e;
			}
		}

		public Session getSession() {
			return session;
		}

		public void startListener() throws JMSException
		{
			
			// A listener already started is stopped first, so its consumer does not stay behind.
			if (connection != null) stopListener();
			try
			{
				CoreEsbMessageListenerManager.log.info("Starting listerner [" + this.queueName + "]");
				connection = CoreEsbMessageListenerManager.this.connectionFactory.createConnection(); 
				ActiveMQQueue queue = new ActiveMQQueue(this.queueName);
				// Transacted, so received and sent messages are settled only by commit.
				session = this.connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
				messageConsumer = session.createConsumer(queue); //creates a consumer to receive from the queue/topic
				// Registered before connection.start(), so no delivery happens without a listener
				// in place.
				messageConsumer.setMessageListener(this); //registers the class as the listener for received messages
				connection.start();	
			}
			catch (Exception e) {

				CoreEsbMessageListenerManager.log.error("Failed to create listener [" + this.queueName + "]",e);
			
				if(messageConsumer != null ) messageConsumer.close();
				if(session != null ) session.close();
				if(connection != null ) connection.close();

				throw e;
			}
		}
		
		public void stopListener() throws JMSException
		{
			CoreEsbMessageListenerManager.log.info("Stopping listerner [" + this.queueName + "]");	
			
			if(messageConsumer != null ) messageConsumer.close(); //closes the message consumer
			if(session != null ) session.close();
			// The connection is closed, not only stopped: a later startListener creates a new
			// connection and session.
			if(connection != null ) connection.close();
		}
		
	}

}
