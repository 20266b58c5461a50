package ch.vd.technical.esb.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the ESB's HTTP gateway, with an echo service behind it: the reply to a message is
 * the message's own headers and body. /esb/sync/ answers it at once; /esb/async/ keeps it under a
 * new uid, which /esb/async-response/ hands out once. A request without the gateway's Basic
 * credentials answers 401 with the exceptionMessage, errorType and errorCode headers; any other
 * path answers 404.
 */
public class EsbGatewayStub {

	/** HTTP transport headers, not part of a message. */
	private static final List<String> TRANSPORT_HEADERS = Arrays.asList("authorization", "host", "connection",
			"content-length", "content-type", "transfer-encoding", "user-agent", "accept-encoding", "expect");

	private final HttpServer server;
	private final String authorization;
	private final Map<String, Reply> replies = new ConcurrentHashMap<String, Reply>();

	private static class Reply {
		private final Header[] headers;
		private final byte[] body;

		private Reply(Header[] headers, byte[] body) {
			this.headers = headers;
			this.body = body;
		}
	}

	private EsbGatewayStub(int port, String username, String password) throws IOException {
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
		this.server = ServerBootstrap.bootstrap()
				.setLocalAddress(InetAddress.getLoopbackAddress())
				.setListenerPort(port)
				.registerHandler("/esb/sync/", (request, response, context) -> {
					if (authorized(request, response)) send(response, echo(request));
				})
				.registerHandler("/esb/async/", (request, response, context) -> {
					if (authorized(request, response)) {
						String uid = UUID.randomUUID().toString();
						replies.put(uid, echo(request));
						response.addHeader("uid", uid);
					}
				})
				.registerHandler("/esb/async-response/", (request, response, context) -> {
					if (authorized(request, response)) {
						Header uid = request.getFirstHeader("uid");
						Reply reply = uid == null ? null : replies.remove(uid.getValue());
						if (reply == null) response.setStatusCode(404);
						else send(response, reply);
					}
				})
				.registerHandler("*", (request, response, context) -> response.setStatusCode(404))
				.create();
		server.start();
	}

	/**
	 * Starts on the loopback port given, 0 for a free one, accepting these credentials only.
	 */
	public static EsbGatewayStub start(int port, String username, String password) throws IOException {
		return new EsbGatewayStub(port, username, password);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		server.shutdown(0, TimeUnit.SECONDS);
	}

	private boolean authorized(HttpRequest request, HttpResponse response) {
		Header header = request.getFirstHeader("Authorization");
		if (header != null && authorization.equals(header.getValue())) {
			return true;
		}
		response.setStatusCode(401);
		response.addHeader("exceptionMessage", "Authentication failed");
		response.addHeader("errorType", "SECURITY");
		response.addHeader("errorCode", "401");
		return false;
	}

	private static Reply echo(HttpRequest request) throws IOException {
		Header[] headers = Arrays.stream(request.getAllHeaders())
				.filter(header -> !TRANSPORT_HEADERS.contains(header.getName().toLowerCase()))
				.map(header -> new BasicHeader(header.getName(), header.getValue()))
				.toArray(Header[]::new);
		byte[] body = request instanceof HttpEntityEnclosingRequest
				? EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity()) : new byte[0];
		return new Reply(headers, body);
	}

	private static void send(HttpResponse response, Reply reply) {
		for (Header header : reply.headers) {
			response.addHeader(header);
		}
		response.setEntity(new ByteArrayEntity(reply.body));
	}

}
