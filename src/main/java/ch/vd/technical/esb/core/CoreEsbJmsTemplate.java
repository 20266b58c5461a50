package ch.vd.technical.esb.core;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.EsbMessageHelper;

import java.util.Collection;

import javax.jms.ConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe utilitaire implémentant le design pattern TEMPLATE pour Jms
 *
 */
public class CoreEsbJmsTemplate  extends AbstractCoreEsbJmsTemplate {

	private static final Logger log = LoggerFactory.getLogger(CoreEsbJmsTemplate.class);
	
	public static final long RECEIVE_TIMEOUT_NO_WAIT = -1;


	/**
	 * sendMessage requires application and domain to be non-null. A connection factory must also
	 * be set before any send or receive.
	 */
	public CoreEsbJmsTemplate(String application, String domain)
	{
		setApplication(application);
		setDomain(domain);
	}

	public CoreEsbJmsTemplate(String application, String domain, ConnectionFactory connectionFactory) {
		this(application, domain);
		setConnectionFactory(connectionFactory);
	}	
	/**
	 * 
	 * @param application
	 * @param domain
	 * @param connectionFactory
	 * @param esbStore
	 */
	public CoreEsbJmsTemplate(String application, String domain, ConnectionFactory connectionFactory,EsbStore esbStore) {
		this(application,domain,connectionFactory);
		setEsbStore(esbStore);
	}


	/**
	 * Envoie la collection de messages (utilisation de la méthode send sur 
	 * chaque élément de la collection
	 * @param esbMessages la collection de message à envoyé
	 * @throws Exception s'il y a l'envoie d'un des messages à échoué.
	 */
	public void send(Collection<EsbMessage> esbMessages) throws Exception {

		// Each message goes out on its own connection. The first failure stops the loop, and
		// messages already sent stay sent.
		for (EsbMessage currentEsbMessage : esbMessages) {
			this.send(currentEsbMessage);
		}
	}	

	
	
	/**
	 * Envoie le message en l'estampillant en tant que message interne.
	 * Attention 2 infos sont ignorés si messages intenre, le service s'en charge par cofiguration sur l'ESB:
	 * 	- il ne passe pas dans les logs de l'esb
	 *  - le service distant ne reçevra pas un ACK si le service contenant ce service a répondu.  
	 * @param esbMessage le message à envoyé
	 * @throws Exception erreur d'envoie.
	 */
	@Override
	public void sendInternal(EsbMessage esbMessage) throws Exception {

		((EsbMessageImpl) esbMessage).setInternal();

		// The message is flagged before sendMessage, so the internal mark is part of what is sent.
		// Only EsbMessageImpl instances pass the cast.
		this.sendMessage(esbMessage);

	}	


	/**
	 * Envoie le message
	 * @param esbMessage le message à envoyé
	 * @throws Exception erreur d'envoie.
	 */
	@Override
	public void send(EsbMessage esbMessage) throws Exception {

		this.sendMessage(esbMessage);
	}	

	/**
	 * Permet de créer un message ACK à partir d'un messag ereçu.
	 * 
	 * Attention, le destinationName est récupérée automatiquement par receive*, en cas d'utilisation particulière (selecto, full cache etc...), il faudra le récupérer.
	 * @param esbMessage le message
	 * @param origineDestinationName la destination d'ou a été receptionné le message
	 * @return le message ACK
	 * @throws Exception Erreur si pb de rendez-vous
	 */
	public EsbMessage createAck(EsbMessage esbMessage,String origineDestinationName) throws Exception {

		// The ack is stamped with this template's application and domain, not with those of the
		// received message.
		return EsbMessageHelper.prepareAckMessage(esbMessage, origineDestinationName, application, domain);

	}
	
	
	/**
	 * Permet de récupérer un messag reçu et s'il y a besoin il consomme automatiquement un message
	 * pour la gestion du sql selector.
	 * 
	 * @param destinationName la destination d'ou a été reçus le message
	 * @return le message lu ou null s'il n'y a pas de message
	 * @throws Exception Erreur si problème de rendez-vous
	 */
	public EsbMessage receive(String destinationName) throws Exception {

		// Non-internal receive: the destination is computed with isInternal false, and a
		// non-internal message gets an audit ack.
		return receiveMessage(destinationName, null, false, false);

	}

	/**
	 * Permet de récupérer un messag reçu et s'il y a besoin il consomme automatiquement un message
	 * pour la gestion du sql selector.
	 * 
	 * @param destinationName la clé de la destination d'ou a été reçus le message
	 * @return le message lu ou null s'il n'y a pas de message
	 * @throws Exception Erreur si problème de rendez-vous
	 */
	public EsbMessage receiveInternal(String destinationName) throws Exception {

		return receiveMessage(destinationName, null, false, true);

	}


	/**
	 * A blank or null selector behaves like receive. Otherwise the selector is handed to the
	 * broker unchanged.
	 */
	public EsbMessage receiveSelected(String destinationName,String selector) throws Exception {

		return receiveMessage(destinationName, selector, false, false);

	}	
	

	/**
	 * Same as receiveSelected, but the destination is computed as internal.
	 */
	public EsbMessage receiveSelectedInternal(String destinationName,String selector) throws Exception {

		return receiveMessage(destinationName, selector, false, true);
	}	


}
