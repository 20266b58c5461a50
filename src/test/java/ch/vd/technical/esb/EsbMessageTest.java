/*
 * Checks the message model in three ways. validate() must refuse each missing routing field and a
 * missing body. Headers, flags, an attachment ref and the body must come back unchanged after a
 * round trip through JmsMarshaler on an in-memory ActiveMQ broker. EsbMessageHelper must refuse a
 * destination list that repeats a name. message() is also the fixture that the other test classes
 * build on.
 */
package ch.vd.technical.esb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.vd.technical.esb.marshaler.JmsMarshaler;
import ch.vd.technical.esb.util.EsbMessageHelper;
import ch.vd.technical.esb.util.handler.EsbStoreDataHandler;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

public class EsbMessageTest {

	/** A message that validate() accepts. */
	public static EsbMessageImpl message(String serviceDestination, String businessId) {
		EsbMessageImpl m = (EsbMessageImpl) EsbMessageFactory.createMessage();
		m.setServiceDestination(serviceDestination);
		m.setBusinessId(businessId);
		m.setBusinessUser("user");
		m.setContext("orders");
		m.setDomain("sales");
		m.setApplication("shop");
		m.setBody("<order/>");
		return m;
	}

	@Test
	void validateRefusesEachMissingField() {
		// The complete message must pass first, so each later failure comes only from the one
		// field cleared in the loop.
		message("q", "B1").validate();
		for (String field : new String[] { "serviceDestination", "businessUser", "businessId", "context", "domain", "application" }) {
			EsbMessageImpl m = message("q", "B1");
			// A null value makes getHeader return null, which is exactly what validate checks.
			m.addHeaderInternal(field, null);
			assertThrows(IllegalArgumentException.class, m::validate, field);
		}
		EsbMessageImpl noBody = message("q", "B1");
		noBody.setBody(null);
		assertThrows(IllegalArgumentException.class, noBody::validate);
	}

	@Test
	void headersMarksAttachmentRefAndBodySurviveJms() throws Exception {
		EsbMessageImpl m = message("q", "B1");
		m.setInternal();
		m.setTest();
		m.addHeader("custom", "value");
		// The handler has a ref but a null store. Only its ref is compared, so its content is
		// never read.
		m.addAttachment("doc", new EsbStoreDataHandler("http://localhost/raft/1", null));

		// The vm transport, with persistence and JMX off, starts an in-memory broker inside the
		// JVM for this connection.
		Connection connection = new ActiveMQConnectionFactory("vm://marshal?broker.persistent=false&broker.useJmx=false").createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TextMessage tm = JmsMarshaler.toJms(m, session, null);
			EsbMessageImpl back = (EsbMessageImpl) JmsMarshaler.fromJms(tm, null);

			assertEquals(m.getMessageId(), back.getMessageId());
			assertEquals("B1", back.getBusinessId());
			assertEquals("user", back.getBusinessUser());
			assertEquals("sales", back.getDomain());
			assertEquals("value", back.getHeader("custom"));
			assertTrue(back.isInternal());
			assertTrue(back.isTest());
			// ack was never set, so it must still read false after the trip.
			assertFalse(back.isAck());
			assertEquals("http://localhost/raft/1", back.getAttachment("doc").getRef());
			assertEquals("<order/>", back.getBodyAsString());
		}
		finally {
			connection.close();
		}
	}

	@Test
	void prepareMessageBeforeSendRefusesDuplicateDestination() {
		// The destination names the same queue twice.
		assertThrows(IllegalArgumentException.class,
				() -> EsbMessageHelper.prepareMessageBeforeSend(message("a,a", "B1"), "shop", "sales"));
	}

}
