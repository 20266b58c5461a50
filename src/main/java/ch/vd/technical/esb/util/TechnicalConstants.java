package ch.vd.technical.esb.util;

import java.util.Arrays;
import java.util.List;

/**
 * Fields are implicitly public static final. WARN_LIMIT_SIZE is 307200 bytes and MAX_LIMIT_SIZE is
 * 20971520 bytes. blackListProperties is fixed-size, so add or remove throws.
 */
public interface TechnicalConstants {
	/**
	 * Temps de réception (en milliseconde) signifiant une attente infinie
	 */
	public long RECEIVE_TIMEOUT_INDEFINITE_WAIT = 0;

	/**
	 * préfixe pour les destinations internes
	 */
	public String INTERNAL_QUEUE_PREFIX = "INTERNAL.";

	// queues de la plateforme esb
	public String AUDIT_QUEUE_NAME = "audit";
	public String BAM_QUEUE_NAME = "bam";

	/**
	 * Endpoint de la queue d'audit
	 */
	public String AUDIT_ENPOINT = "activemq:" + AUDIT_QUEUE_NAME;

	/**
	 * Seuil de warn sur la taille des messages JMS (300Ko)
	 */
	public long WARN_LIMIT_SIZE = 300 * 1024;

	/**
	 * Taille max de la charge utile d'une JMS message en en octets
	 */
	public long MAX_LIMIT_SIZE = 20 * 1024 * 1024;

	/**
	 * Nom de la propriété contenant la taille du corps du message
	 */
	public String BODY_SIZE_PROPERTY = "bodySize";

	/**
	 * Liste des propriétés JMS qui sont ignorées lors de la recopie des headers JMS et/ou custom properties dans les headers du ESBMessage
	 */
	public List<String> blackListProperties = Arrays.asList(
			"JMSCorrelationID",
			"JMSDeliveryMode",
			"JMSExpires",
			"JMSMessageID",
			"JMSPriority",
			"JMSTimestamp",
			"JMSType",
			"JMSReplyTo",
			"JMSDestination",
			"JMSExpiration",
			"JMSXGroupID",
			"JMSRedelivered");
}
