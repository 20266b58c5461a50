/*
 * Runs CoreEsbJmsTemplate and CoreEsbMessageListenerManager against an embedded, non-persistent
 * ActiveMQ broker and a RaftStoreStub, with attachments stored through a ZipRaftEsbStore. A single
 * template, stamped as application billing in domain finance, is shared by every test. For that
 * reason each test uses its own queue names and business ids, so messages don't leak from one test
 * into another. The tests check what send stamps and copies to the audit queue, what receive hands
 * back and acknowledges, the internal variants, selectors, ack creation, and listeners that
 * commit, roll back, stop, restart and answer test messages.
 */
package ch.vd.technical.esb.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.EsbMessageTest;
import ch.vd.technical.esb.store.raft.RaftEsbStore;
import ch.vd.technical.esb.store.raft.ZipRaftEsbStore;
import ch.vd.technical.esb.stubs.RaftStoreStub;
import ch.vd.technical.esb.util.EsbClientVersion;
import ch.vd.technical.esb.util.EsbProviderVersion;
import ch.vd.technical.esb.util.handler.EsbDataHandler;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoreEsbJmsTemplateTest {

	private static final byte[] CONTENT = "attached content".getBytes(StandardCharsets.UTF_8);

	private static BrokerService broker;
	private static RaftStoreStub raft;
	private static ActiveMQConnectionFactory factory;
	private static CoreEsbJmsTemplate template;

	@BeforeAll
	static void startHosts() throws Exception {
		// The broker is named jms-test so the vm URL below reaches it. create=false makes the
		// factory connect to this broker instead of starting its own.
		broker = new BrokerService();
		broker.setBrokerName("jms-test");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		raft = RaftStoreStub.start(0);

		RaftEsbStore raftStore = new RaftEsbStore();
		raftStore.setEndpoint(raft.getEndpoint());
		ZipRaftEsbStore store = new ZipRaftEsbStore();
		store.setStore(raftStore);
		store.setInMemory(true);
		factory = new ActiveMQConnectionFactory("vm://jms-test?create=false");
		// billing and finance are stamped on every message this template sends. They replace the
		// shop and sales values set by EsbMessageTest.message, which createAckStampsTheTemplate
		// still finds as origApplication.
		template = new CoreEsbJmsTemplate("billing", "finance", factory, store);
		// Bounds each receive. receiveGivesMessageBackAndAcks relies on this bound when it times
		// an empty receive.
		template.setReceiveTimeout(2000);
	}

	@AfterAll
	static void stopHosts() throws Exception {
		raft.stop();
		broker.stop();
	}

	/** A complete message from another application, which the template stamps with its own. */
	private static EsbMessageImpl message(String serviceDestination, String businessId) {
		EsbMessageImpl m = EsbMessageTest.message(serviceDestination, businessId);
		m.addAttachment("doc", new EsbDataHandler(CONTENT));
		return m;
	}

	/**
	 * Reading from the audit queue consumes the copy, so each test selects on its own businessId
	 * or ackMessageId.
	 */
	private static EsbMessage fromAudit(String selector) throws Exception {
		return template.receiveSelected("audit", selector);
	}

	/** An empty body can't be acknowledged: the ack copies the body, and a null body fails to marshal. */
	private static void sendUnacknowledgeable(String serviceDestination, String businessId) throws Exception {
		EsbMessageImpl m = message(serviceDestination, businessId);
		m.setBody("");
		// Tests use this to make a receive or a listener fail after the message has been taken.
		template.send(m);
	}

	/** Takes a message straight from the queue, outside the templates. */
	private static TextMessage take(String queueName, String selector) throws Exception {
		// Uses a raw connection. It is started so the consumer can receive, and closing it in
		// finally also releases the consumer.
		Connection connection = factory.createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Returns null when no message matches within 2000 ms.
			return (TextMessage) session.createConsumer(new ActiveMQQueue(queueName), selector).receive(2000);
		}
		finally {
			connection.close();
		}
	}

	@Test
	void sendStampsAndLandsOnDestinationAndAudit() throws Exception {
		template.send(message("send.q", "S1"));

		// Reads the raw JMS message so the properties set by the template can be checked directly.
		TextMessage tm = take("send.q", null);
		assertEquals("S1", tm.getStringProperty("businessId"));
		assertEquals("billing", tm.getStringProperty("application"));
		assertEquals("finance", tm.getStringProperty("domain"));
		assertEquals(EsbClientVersion.getVersion(), tm.getStringProperty("esbClientVersion"));
		assertEquals(EsbProviderVersion.getVersion(), tm.getStringProperty("esbProviderVersion"));
		assertNotNull(tm.getStringProperty("sendDate"));
		// The attachment travels as a property named attachment_ plus its name, holding the store
		// URL instead of the content.
		assertTrue(tm.getStringProperty("attachment_doc").startsWith(raft.getEndpoint()));
		assertEquals("<order/>", tm.getText());
		// send also puts a copy of the message on the audit queue.
		assertEquals("<order/>", fromAudit("businessId = 'S1'").getBodyAsString());
	}

	@Test
	void sendRefusesTemplateWithoutStampsAndBadMessages() {
		CoreEsbJmsTemplate unstamped = new CoreEsbJmsTemplate(null, "finance");
		// This template has no application, so send must refuse the message.
		assertThrows(IllegalArgumentException.class, () -> unstamped.send(message("refused.q", "R1")));
		// Naming the same destination twice is refused, as in EsbMessageTest.
		assertThrows(IllegalArgumentException.class, () -> template.send(message("refused.q,refused.q", "R2")));
		EsbMessageImpl noBusinessId = message("refused.q", null);
		assertThrows(IllegalArgumentException.class, () -> template.send(noBusinessId));
	}

	@Test
	void sendCollectionSendsEach() throws Exception {
		// The queue keeps order, so C1, sent first, is received first.
		template.send(Arrays.<EsbMessage>asList(message("collection.q", "C1"), message("collection.q", "C2")));
		assertEquals("C1", ((EsbMessageImpl) template.receive("collection.q")).getBusinessId());
		assertEquals("C2", ((EsbMessageImpl) template.receive("collection.q")).getBusinessId());
	}

	@Test
	void receiveGivesMessageBackAndAcks() throws Exception {
		EsbMessageImpl sent = message("receive.q", "A1");
		template.send(sent);

		EsbMessageImpl received = (EsbMessageImpl) template.receive("receive.q");
		assertEquals("A1", received.getBusinessId());
		assertEquals("billing", received.getApplication());
		assertEquals("<order/>", received.getBodyAsString());
		assertArrayEquals(CONTENT, received.getAttachmentAsStream("doc").readAllBytes());
		assertNotNull(received.getHeader("receiveDate"));
		assertEquals("receive.q", received.getServiceDestination());

		// The ack copies the original's domain, context and application under orig* names and
		// records the queue it was received from. Its own context is ack.
		EsbMessageImpl ack = (EsbMessageImpl) fromAudit("ackMessageId = '" + sent.getMessageId() + "'");
		assertEquals("finance", ack.getHeader("origDomain"));
		assertEquals("orders", ack.getHeader("origContext"));
		assertEquals("billing", ack.getHeader("origApplication"));
		assertEquals("receive.q", ack.getHeader("ackDestination"));
		assertEquals("ack", ack.getContext());

		// With the queue empty, receive waits the full 2000 ms receive timeout before returning
		// null. The 1900 ms bound leaves room for clock granularity.
		long start = System.currentTimeMillis();
		assertNull(template.receive("receive.q"));
		assertTrue(System.currentTimeMillis() - start >= 1900);

		// A receive that fails leaves the message on its queue.
		sendUnacknowledgeable("receive.q", "A2");
		// Building the ack fails, and because the receive threw, the message is expected to remain
		// on its queue.
		assertThrows(JMSException.class, () -> template.receive("receive.q"));
		assertEquals("A2", take("receive.q", null).getStringProperty("businessId"));
	}

	@Test
	void internalMessagesTakeTheInternalQueueWithoutAuditOrAck() throws Exception {
		EsbMessageImpl sent = message("internal.q", "I1");
		template.sendInternal(sent);
		// A plain receive cannot reach an internally sent message, so it times out and returns
		// null.
		assertNull(template.receive("internal.q"));

		EsbMessage received = template.receiveInternal("internal.q");
		assertEquals("internal.q", received.getServiceDestination());
		// An internal message gets neither an audit copy nor an ack.
		assertNull(fromAudit("businessId = 'I1'"));
		assertNull(fromAudit("ackMessageId = '" + sent.getMessageId() + "'"));
	}

	@Test
	void receiveSelectedTakesOnlyMatchingMessages() throws Exception {
		template.send(message("selected.q", "B1"));
		template.send(message("selected.q", "B2"));
		// The selector skips B1 even though B1 is first on the queue, so B1 remains there for the
		// plain receive.
		assertEquals("B2", ((EsbMessageImpl) template.receiveSelected("selected.q", "businessId = 'B2'")).getBusinessId());
		assertEquals("B1", ((EsbMessageImpl) template.receive("selected.q")).getBusinessId());

		template.sendInternal(message("selected.q", "B3"));
		template.sendInternal(message("selected.q", "B4"));
		assertEquals("B4", ((EsbMessageImpl) template.receiveSelectedInternal("selected.q", "businessId = 'B4'")).getBusinessId());
		assertEquals("B3", ((EsbMessageImpl) template.receiveInternal("selected.q")).getBusinessId());
	}

	@Test
	void createAckStampsTheTemplate() throws Exception {
		EsbMessageImpl original = message("ack.q", "K1");
		// The ack is built without being sent. It is marked as an ack, points back at the
		// original's message id, keeps the original's application as origApplication, and is
		// addressed to audit with the template's own stamps.
		EsbMessageImpl ack = (EsbMessageImpl) template.createAck(original, "ack.q");
		assertTrue(ack.isAck());
		assertEquals(original.getMessageId(), ack.getHeader("ackMessageId"));
		assertEquals("shop", ack.getHeader("origApplication"));
		assertEquals("billing", ack.getApplication());
		assertEquals("finance", ack.getDomain());
		assertEquals("audit", ack.getServiceDestination());
	}

	/** Listens to the queue; what the listener is handed is put in the returned queue. */
	private static BlockingQueue<EsbMessage> listen(CoreEsbMessageListenerManager manager, String queueName) throws Exception {
		// addListerner is expected to begin delivering at once, and every listener test relies on
		// that.
		BlockingQueue<EsbMessage> delivered = new LinkedBlockingQueue<EsbMessage>();
		manager.addListerner(queueName, new CoreEsbMessageListener() {
			@Override
			public void onEsbMessage(EsbMessage message) {
				delivered.add(message);
			}
		});
		return delivered;
	}

	@Test
	void listenerReceivesCommitsAndCanBeStopped() throws Exception {
		CoreEsbMessageListenerManager manager = new CoreEsbMessageListenerManager(factory, template);
		BlockingQueue<EsbMessage> delivered = listen(manager, "listened.q");
		// Starting the listener that addListerner already started must leave a single consumer.
		manager.startListener("listened.q");
		try {
			EsbMessageImpl sent = message("listened.q", "L1");
			template.send(sent);
			EsbMessageImpl received = (EsbMessageImpl) delivered.poll(5, TimeUnit.SECONDS);
			assertEquals("L1", received.getBusinessId());
			assertEquals("<order/>", received.getBodyAsString());
			assertArrayEquals(CONTENT, received.getAttachmentAsStream("doc").readAllBytes());
			// Delivery to a listener also sends an ack to the audit queue.
			assertNotNull(fromAudit("ackMessageId = '" + sent.getMessageId() + "'"));
			// The producer that sent the ack is closed.
			assertEquals(0, broker.getDestination(new ActiveMQQueue("audit")).getDestinationStatistics().getProducers().getCount());

			// Once stopped, the listener no longer consumes. L2 stays on the queue until the
			// restart delivers it.
			manager.stopListener("listened.q");
			assertNull(template.receive("listened.q"));
			template.send(message("listened.q", "L2"));
			assertNull(delivered.poll(1, TimeUnit.SECONDS));
			manager.startListener("listened.q");
			assertEquals("L2", ((EsbMessageImpl) delivered.poll(5, TimeUnit.SECONDS)).getBusinessId());
		}
		finally {
			manager.stopListener("listened.q");
		}
	}

	@Test
	void listenerRollsBackAFailedMessage() throws Exception {
		// This separate factory allows zero redeliveries, so a rolled-back message goes straight
		// to ActiveMQ's dead letter queue instead of coming back.
		ActiveMQConnectionFactory noRedelivery = new ActiveMQConnectionFactory("vm://jms-test?create=false");
		noRedelivery.getRedeliveryPolicy().setMaximumRedeliveries(0);
		CoreEsbMessageListenerManager manager = new CoreEsbMessageListenerManager(noRedelivery, template);
		BlockingQueue<EsbMessage> delivered = listen(manager, "failing.q");
		try {
			// F1 fails in the listener when its ack is built, and F2 queued behind it must still
			// arrive.
			sendUnacknowledgeable("failing.q", "F1");
			template.send(message("failing.q", "F2"));
			assertEquals("F2", ((EsbMessageImpl) delivered.poll(5, TimeUnit.SECONDS)).getBusinessId());
			// F2's commit did not take F1 with it: F1 went to the dead letter queue.
			assertNotNull(take("ActiveMQ.DLQ", "businessId = 'F1'"));
		}
		finally {
			manager.stopListener("failing.q");
		}
	}

	@Test
	void testMessageIsAnsweredOnTestQueueAndNotDelivered() throws Exception {
		CoreEsbMessageListenerManager manager = new CoreEsbMessageListenerManager(factory, template);
		BlockingQueue<EsbMessage> delivered = listen(manager, "tested.q");
		try {
			EsbMessageImpl probe = message("tested.q", "T1");
			// A test message is expected to be answered by the listener manager without the
			// listener being called.
			probe.setTest();
			template.send(probe);

			// The reply goes to a queue named TEST. followed by the original queue name.
			EsbMessageImpl reply = (EsbMessageImpl) template.receive("TEST.tested.q");
			assertEquals("T1", reply.getBusinessId());
			assertTrue(reply.isTest());
			assertTrue(delivered.isEmpty());
		}
		finally {
			manager.stopListener("tested.q");
		}
	}

}
