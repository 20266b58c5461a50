/*
 * Exercises CoreEsbHttpTemplate against an EsbGatewayStub and a RaftStoreStub, both started once
 * on free ports for the whole class. Each test gets a fresh template built with the right
 * password, and that template is closed after the test. The tests cover several cases: a
 * synchronous send whose attachment comes back as a URL handler into the Raft store, a security
 * failure from a wrong password, an asynchronous send and receive by uid, invoke, the answers
 * HttpMarshaler.httpRequest gives for each HTTP status, and a closed template.
 */
package ch.vd.technical.esb.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.vd.technical.esb.ErrorType;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.EsbMessageTest;
import ch.vd.technical.esb.marshaler.HttpMarshaler;
import ch.vd.technical.esb.store.raft.RaftEsbStore;
import ch.vd.technical.esb.stubs.EsbGatewayStub;
import ch.vd.technical.esb.stubs.RaftStoreStub;
import ch.vd.technical.esb.util.handler.EsbDataHandler;
import ch.vd.technical.esb.util.handler.EsbUrlDataHandler;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CoreEsbHttpTemplateTest {

	private static final byte[] CONTENT = "attached content".getBytes(StandardCharsets.UTF_8);

	private static EsbGatewayStub gateway;
	private static RaftStoreStub raft;
	private CoreEsbHttpTemplate template;

	@BeforeAll
	static void startHosts() throws Exception {
		// Port 0 lets each host take a free port, and getPort and getEndpoint report the port
		// chosen.
		gateway = EsbGatewayStub.start(0, "esbUser", "secret");
		raft = RaftStoreStub.start(0);
	}

	@AfterAll
	static void stopHosts() {
		gateway.stop();
		raft.stop();
	}

	@BeforeEach
	void startTemplate() throws Exception {
		template = template("secret");
	}

	@AfterEach
	void closeTemplate() throws Exception {
		template.close();
	}

	/**
	 * Builds a new template on each call, so a test can also make one with a wrong password. Each
	 * template is started before use and must be closed by its owner.
	 */
	private static CoreEsbHttpTemplate template(String password) throws Exception {
		RaftEsbStore store = new RaftEsbStore();
		store.setEndpoint(raft.getEndpoint());
		CoreEsbHttpTemplate template = new CoreEsbHttpTemplate();
		template.setHost("localhost");
		template.setPort(gateway.getPort());
		template.setUsername("esbUser");
		template.setPassword(password);
		template.setEsbStore(store);
		template.setTimeout(2000);
		template.start();
		return template;
	}

	private static EsbMessageImpl message(String businessId) {
		return EsbMessageTest.message("echo", businessId);
	}

	@Test
	void sendSyncReturnsTheReplyWithItsAttachment() throws Exception {
		EsbMessageImpl m = message("H1");
		m.addAttachment("doc", new EsbDataHandler(CONTENT));

		EsbMessageImpl reply = (EsbMessageImpl) template.sendSync(m);
		assertEquals("<order/>", reply.getBodyAsString());
		assertEquals("H1", reply.getBusinessId());
		assertEquals("orders", reply.getContext());
		// The byte attachment is expected to be moved into the Raft store and handed back as a
		// handler that reads from its URL, so the bytes read back must equal CONTENT.
		assertTrue(reply.getAttachment("doc") instanceof EsbUrlDataHandler);
		assertTrue(reply.getAttachment("doc").getRef().startsWith(raft.getEndpoint()));
		assertArrayEquals(CONTENT, reply.getAttachmentAsStream("doc").readAllBytes());

		// closeTemplate only closes the shared template, so this second one is closed in its own
		// finally block.
		CoreEsbHttpTemplate wrongPassword = template("wrong");
		try {
			EsbMessageException e = assertThrows(EsbMessageException.class, () -> wrongPassword.sendSync(message("H2")));
			assertEquals(ErrorType.SECURITY, e.getErrorType());
			// The failed login gives a 401, and both the type and the code are expected to come
			// from that reply.
			assertEquals("401", e.getErrorCode());
		}
		finally {
			wrongPassword.close();
		}
	}

	@Test
	void sendAsyncThenReceiveAsync() throws Exception {
		EsbMessageImpl m = message("H3");
		// sendAsync returns the uid and also writes it into the message's uid header.
		String uid = template.sendAsync(m);
		assertEquals(uid, m.getHeader("uid"));
		assertEquals("<order/>", template.receiveAsync(uid).getBodyAsString());
		// A second receive for the same uid must find nothing, so each reply can be fetched only
		// once.
		assertNull(template.receiveAsync(uid));
	}

	@Test
	void invokeReturnsTheReply() throws Exception {
		EsbMessage reply = template.invoke(message("H4"));
		assertEquals("H4", ((EsbMessageImpl) reply).getBusinessId());
		assertEquals("<order/>", reply.getBodyAsString());
	}

	@Test
	void httpRequestAnswersByStatus() throws Exception {
		// A JDK HttpServer on a free loopback port answers 500 on /fail and 200 on every other
		// path, with no body (length -1).
		HttpServer ok = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		ok.createContext("/", exchange -> {
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, -1);
			exchange.close();
		});
		ok.start();
		try {
			EsbMessage m = message("H5");
			// On a 200 reply, httpRequest returns the very message object it was given.
			assertSame(m, HttpMarshaler.httpRequest(m, "http://localhost:" + ok.getAddress().getPort() + "/", null, null, null));
			String gatewayUrl = "http://localhost:" + gateway.getPort();
			// An unknown gateway path is expected to give null rather than an exception.
			assertNull(HttpMarshaler.httpRequest(m, gatewayUrl + "/nowhere", null, null, null));
			// When the last three arguments are null, the gateway's sync path refuses the call
			// with type SECURITY and code 401.
			EsbMessageException e = assertThrows(EsbMessageException.class, () -> HttpMarshaler.httpRequest(m, gatewayUrl + "/esb/sync/", null, null, null));
			assertEquals(ErrorType.SECURITY, e.getErrorType());
			assertEquals("401", e.getErrorCode());
			// An error without the ESB's error headers still gives an EsbMessageException.
			e = assertThrows(EsbMessageException.class, () -> HttpMarshaler.httpRequest(m, "http://localhost:" + ok.getAddress().getPort() + "/fail", null, null, null));
			assertEquals("500", e.getErrorCode());
		}
		finally {
			ok.stop(0);
		}
	}

	@Test
	void closedTemplateSendsNoMore() throws Exception {
		// The template is closed before the send, and closeTemplate closes it again afterwards, so
		// a second close must not fail.
		template.close();
		EsbMessageException e = assertThrows(EsbMessageException.class, () -> template.sendSync(message("H6")));
		// A closed template reports UNKNOWN, not SECURITY.
		assertEquals(ErrorType.UNKNOWN, e.getErrorType());
	}

}
