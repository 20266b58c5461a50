/*
 * Static helpers that prepare EsbMessages for JMS sending. prepareMessageBeforeSend stamps
 * application, domain and versions, prefixes internal destinations, checks for duplicates,
 * validates the message and records the send time. prepareAckMessage builds an acknowledgement
 * routed to the audit queue. Other helpers marshal to JMS and compute or strip destination
 * prefixes. Every method that takes an EsbMessage casts it to EsbMessageImpl.
 */
package ch.vd.technical.esb.util;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.marshaler.JmsMarshaler;
import ch.vd.technical.esb.springUtil.Assert;
import ch.vd.technical.esb.springUtil.StringUtils;
import ch.vd.technical.esb.store.EsbStore;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsbMessageHelper {

	private static final Logger log = LoggerFactory.getLogger(EsbMessageHelper.class);
	
	public static EsbMessage prepareAckMessage(EsbMessage messageToAck, String originalDestination, String application, String domain) throws Exception {
		EsbMessageImpl m = (EsbMessageImpl) messageToAck;

		// No ack is built for acks, tests, internal messages or messages already addressed to the
		// audit queue, so an ack never triggers another ack.
		if (m.isAck() || m.isTest() || m.getServiceDestination().equals(TechnicalConstants.AUDIT_QUEUE_NAME) || m.isInternal()) {
			return null;
		}
		else {
			EsbMessageImpl ackMessage = (EsbMessageImpl) EsbMessageFactory.createMessage(m);

			ackMessage.setAck();
			ackMessage.addHeaderInternal("businessUser", "esbClientUser");
			ackMessage.addHeaderInternal("businessId", m.getBusinessId());

			// These headers carry the original message's identity and destination so the ack can
			// be matched to it.
			ackMessage.addHeaderInternal("ackMessageId", m.getMessageId());
			ackMessage.addHeaderInternal("origDomain", m.getDomain());
			ackMessage.addHeaderInternal("origContext", m.getContext());
			ackMessage.addHeaderInternal("origApplication", m.getApplication());
			ackMessage.addHeaderInternal("ackDestination", originalDestination);

			// set domain, context and application to the service domain & application
			ackMessage.addHeaderInternal("domain", domain);
			ackMessage.addHeaderInternal("context", "ack");
			ackMessage.addHeaderInternal("application", application);

			// Both the header and the field are set to the audit queue.
			ackMessage.addHeaderInternal("serviceDestination", TechnicalConstants.AUDIT_QUEUE_NAME);
			ackMessage.setServiceDestination(TechnicalConstants.AUDIT_QUEUE_NAME);

			return ackMessage;
		}
	}

	public static void prepareMessageBeforeSend(EsbMessage esbMessage, String application, String domain) throws Exception {
		// add domain and application to a new esbMessage
		final EsbMessageImpl esbMessageImpl = (EsbMessageImpl) esbMessage;
		esbMessageImpl.setApplication(application);
		esbMessageImpl.setDomain(domain);
		esbMessageImpl.addHeaderInternal("esbClientVersion", EsbClientVersion.getVersion());
		esbMessageImpl.addHeaderInternal("esbProviderVersion", EsbProviderVersion.getVersion());

		// if internal put in in internal queue
		String destinationName = esbMessage.getServiceDestination();
		// For an internal message, "a,b" becomes "INTERNAL.a,INTERNAL.b".
		destinationName = computeServiceDestination(destinationName, esbMessageImpl.isInternal());

		// add the audit queue for regular messages
		esbMessage.setServiceDestination(destinationName);
		if (!esbMessageImpl.isInternal() && !esbMessageImpl.isTest() && !esbMessageImpl.isAck()) {
			destinationName = destinationName + "," + TechnicalConstants.AUDIT_QUEUE_NAME;
		}

		// check nothing duplicated
		Assert.isTrue(
				StringUtils.commaDelimitedListToSet(destinationName).size() == StringUtils.commaDelimitedListToStringArray(destinationName).length,
				"serviceDestination must not contains duplicate : " + destinationName);
		// call validate before sending the message
		esbMessageImpl.validate();

		// register sendDate
		esbMessageImpl.addHeaderInternal("sendDate",getCurrentDateAsString());
	}
	
	public static String getCurrentDateAsString(){
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
		// result is in local time with no zone, for example 2024-01-31T14:05:09.123.
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		return simpleDateFormat.format(new Date());
	}

	/**
	 * Permet de récuperer le nom de la destination suivant les options du message
	 */
	public static String getDestinationName(EsbMessage esbMessage) {
		String destinationName = esbMessage.getServiceDestination();
		EsbMessageImpl esbMessageImpl = (EsbMessageImpl) esbMessage;

		// Ajout de la queue d'audit pour les messages ordinaires
		if (!esbMessageImpl.isInternal() && !esbMessageImpl.isTest() && !esbMessageImpl.isAck()) {
			destinationName = destinationName + "," + TechnicalConstants.AUDIT_QUEUE_NAME;
		}
		return destinationName;
	}

	public static Message createMessage(EsbMessage esbMessage, EsbStore esbStore, Session session) throws JMSException {
		try {
			return JmsMarshaler.toJms(esbMessage, session, esbStore);
		} catch (Exception e) {
			log.error("Error marshaling message", e);
			// Any marshaling failure becomes a JMSException. The cause's message is passed as the
			// JMS error code, and the cause itself is not attached.
			throw new JMSException("Exception sending attachment to RaftService", e.getMessage());
		}
	}

	public static String resolveServiceDestination(String serviceDestination){
		// Removes only the first "INTERNAL." found anywhere in the string. For example,
		// "INTERNAL.a,INTERNAL.b" becomes "a,INTERNAL.b".
		int internalPrefixIndex = serviceDestination.indexOf(TechnicalConstants.INTERNAL_QUEUE_PREFIX);
		String resolvedServiceDestination = serviceDestination;
		if (internalPrefixIndex > -1) {
			resolvedServiceDestination = serviceDestination.substring(0, internalPrefixIndex)
					+ serviceDestination.substring(internalPrefixIndex + TechnicalConstants.INTERNAL_QUEUE_PREFIX.length());
		}
		return resolvedServiceDestination;
	}

	public static String computeServiceDestination(String serviceDestination,boolean isInternal) { 
		if (isInternal) {
			serviceDestination = computeServiceDestinationByPrefix(serviceDestination,TechnicalConstants.INTERNAL_QUEUE_PREFIX);
		}
		return serviceDestination;
	}

	private static String computeServiceDestinationByPrefix(String serviceDestination, String prefix){
		// An empty destination splits into one empty element, so it becomes "INTERNAL.".
		String[] destinations = serviceDestination.split(",");
		serviceDestination = "";
		for (String destination : destinations) {
			// A comma is added only between items, never before the first one.
			if (serviceDestination.length() > 0) {
				serviceDestination = serviceDestination + ",";
			}
			serviceDestination = serviceDestination + prefix + destination;
		}
		return serviceDestination;
	}
}
