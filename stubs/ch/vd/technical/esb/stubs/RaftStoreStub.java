package ch.vd.technical.esb.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Raft store, the HTTP content store that RaftEsbStore talks to; it keeps the
 * contents in memory. POST BASE/domain/context/application stores the body and answers 201 with
 * its URL in Location; GET and DELETE of that URL read and remove it (404 when unknown); any
 * other request answers 404.
 */
public class RaftStoreStub {

	public static final String BASE = "/raft";

	private final HttpServer server;
	private final Map<String, byte[]> contents = new ConcurrentHashMap<String, byte[]>();

	private RaftStoreStub(HttpServer server) {
		this.server = server;
	}

	/**
	 * Starts on the loopback port given, 0 for a free one.
	 */
	public static RaftStoreStub start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		RaftStoreStub stub = new RaftStoreStub(server);
		server.createContext(BASE + "/", stub::handle);
		server.start();
		return stub;
	}

	/**
	 * The endpoint that RaftEsbStore posts to.
	 */
	public String getEndpoint() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + BASE;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(BASE.length() + 1).split("/");
		String method = exchange.getRequestMethod();
		if ("POST".equals(method) && path.length == 3) {
			String id = UUID.randomUUID().toString();
			contents.put(id, exchange.getRequestBody().readAllBytes());
			exchange.getResponseHeaders().add("Location", getEndpoint() + "/" + id);
			exchange.sendResponseHeaders(201, -1);
		}
		else if ("GET".equals(method) && path.length == 1 && contents.containsKey(path[0])) {
			byte[] content = contents.get(path[0]);
			exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content);
			}
		}
		else if ("DELETE".equals(method) && path.length == 1 && contents.remove(path[0]) != null) {
			exchange.sendResponseHeaders(200, -1);
		}
		else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}

}
