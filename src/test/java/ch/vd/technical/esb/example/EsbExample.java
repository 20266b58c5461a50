/*
 * Runs an end-to-end demo. It starts an ActiveMQ broker on a free TCP port, a RaftStoreStub and an
 * EsbGatewayStub. It then sends an order with an attachment over JMS to a listener on the queue
 * orders, and sends a second order over HTTP to the gateway's echo destination, printing both
 * results. Both templates share one store, so attachments from either path land in the same Raft
 * store. The hosts are stopped in finally, in the reverse order of their start, and main exits
 * with status 1 when anything throws.
 */
package ch.vd.technical.esb.example;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.core.CoreEsbHttpTemplate;
import ch.vd.technical.esb.core.CoreEsbJmsTemplate;
import ch.vd.technical.esb.core.CoreEsbMessageListener;
import ch.vd.technical.esb.core.CoreEsbMessageListenerManager;
import ch.vd.technical.esb.store.raft.RaftEsbStore;
import ch.vd.technical.esb.store.raft.ZipRaftEsbStore;
import ch.vd.technical.esb.stubs.EsbGatewayStub;
import ch.vd.technical.esb.stubs.RaftStoreStub;
import ch.vd.technical.esb.util.handler.EsbDataHandler;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;

/**
 * Starts the hosts (an ActiveMQ broker, the Raft store and ESB gateway stand-ins), then sends an
 * order over JMS to a listener and over HTTP to the gateway's echo service.
 */
public class EsbExample {

	public static void main(String[] args) {
		int status = 0;
		try {
			run();
		}
		catch (Exception e) {
			e.printStackTrace();
			status = 1;
		}
		// stopListener stops the listener's connection without closing it, and its executor thread
		// would keep the JVM alive.
		System.exit(status);
	}

	private static void run() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the broker pick a free port, and after start getConnectUri gives the real
		// address that the factory uses.
		TransportConnector connector = broker.addConnector("tcp://localhost:0");
		broker.start();
		RaftStoreStub raft = RaftStoreStub.start(0);
		EsbGatewayStub gateway = EsbGatewayStub.start(0, "esbUser", "secret");
		try {
			RaftEsbStore raftStore = new RaftEsbStore();
			raftStore.setEndpoint(raft.getEndpoint());
			ZipRaftEsbStore store = new ZipRaftEsbStore();
			store.setStore(raftStore);
			store.setInMemory(true);

			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(connector.getConnectUri());
			CoreEsbJmsTemplate jmsTemplate = new CoreEsbJmsTemplate("shop", "sales", factory, store);
			// The listener thread counts this down, which lets the main thread wait for delivery.
			CountDownLatch received = new CountDownLatch(1);
			CoreEsbMessageListenerManager manager = new CoreEsbMessageListenerManager(factory, jmsTemplate);
			manager.addListerner("orders", new CoreEsbMessageListener() {
				@Override
				public void onEsbMessage(EsbMessage message) throws Exception {
					System.out.println("JMS listener: businessId=" + ((EsbMessageImpl) message).getBusinessId()
							+ " body=" + message.getBodyAsString()
							+ " attachment=" + new String(message.getAttachmentAsStream("invoice").readAllBytes(), StandardCharsets.UTF_8));
					received.countDown();
				}
			});

			// order() leaves application and domain unset, and the templates are expected to fill
			// them with shop and sales.
			EsbMessageImpl order = order("orders", "ORDER-1");
			order.addAttachment("invoice", new EsbDataHandler("invoice #1: 3 books".getBytes(StandardCharsets.UTF_8)));
			jmsTemplate.send(order);
			// Fails the run when the listener has not handled the order within 10 seconds.
			if (!received.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("no message received");
			manager.stopListener("orders");

			CoreEsbHttpTemplate httpTemplate = new CoreEsbHttpTemplate("localhost", gateway.getPort(), "esbUser", "secret", 10000, 10000, store);
			// The HTTP template gets its application and domain from setters, because this
			// constructor does not take them.
			httpTemplate.setApplication("shop");
			httpTemplate.setDomain("sales");
			httpTemplate.start();
			try {
				System.out.println("HTTP sendSync reply: " + httpTemplate.sendSync(order("echo", "ORDER-2")).getBodyAsString());
			}
			finally {
				// The HTTP template is closed before the outer finally stops the hosts it talks
				// to.
				httpTemplate.close();
			}
		}
		finally {
			gateway.stop();
			raft.stop();
			broker.stop();
		}
	}

	private static EsbMessageImpl order(String serviceDestination, String businessId) {
		EsbMessageImpl m = (EsbMessageImpl) EsbMessageFactory.createMessage();
		m.setServiceDestination(serviceDestination);
		m.setBusinessId(businessId);
		m.setBusinessUser("clerk");
		m.setContext("orders");
		// The business id is put into the body, so each printed reply shows which order it
		// answers.
		m.setBody("<order id='" + businessId + "'/>");
		return m;
	}

}
