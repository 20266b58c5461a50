/*
 * Stores payloads in an HTTP service. store POSTs the stream to
 * endpoint/domain/context/application and returns the Location header of a 201 response as the
 * reference. get and delete take such a reference URL back, either opening it as a stream or
 * sending DELETE and returning the status. Configuration comes through setters, and setEndpoint
 * must be called before store.
 */
package ch.vd.technical.esb.store.raft;

import ch.vd.technical.esb.springUtil.FileCopyUtils;
import ch.vd.technical.esb.store.EsbStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaftEsbStore implements EsbStore {

	private static final Logger log = LoggerFactory.getLogger(RaftEsbStore.class);

	/**
	 * A chunk size of 64 KiB is used when chunked streaming is on.
	 */
	public static final int CHUNKLEN_DEFAULT = 64 * 1024;

	private String endpoint;
	/**
	 * Read timeout in milliseconds. Only the connection opened by store sets it; get and delete
	 * use the connection defaults.
	 */
	private int timeOut = 30 * 1000;
	private boolean chunkMode = true;
	private int chunkLength = CHUNKLEN_DEFAULT;

	@Override
	public InputStream get(String reference) throws Exception {
		// The caller owns the returned stream and must close it.
		return toReferenceUrl(reference).openStream();
	}

	@Override
	public int delete(String reference) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) toReferenceUrl(reference).openConnection();
		connection.setRequestMethod("DELETE");

		// Reading the response code sends the request. The status is returned as is, so a 404
		// comes back as 404 and is not thrown.
		int status = connection.getResponseCode();
		connection.disconnect();
		return status;
	}

	private static URL toReferenceUrl(String reference) throws Exception {
		URL url = new URL(reference);
		String protocol = url.getProtocol();
		// Only http and https are accepted, so a file: or ftp: reference throws before any
		// connection is opened.
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new Exception("Unsupported Raft reference protocol : " + protocol);
		}
		return url;
	}

	@Override
	public String store(String domain, String context, String application, InputStream in) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Raft store client. Endpoint = " + endpoint);
			log.debug("Store message for domain = " + domain + " context = " + context + " application = " + application);
		}

		if (!endpoint.endsWith("/")) {
			endpoint += "/";
		}

		// Create connection
		URL url = new URL(endpoint + domain + '/' + context + '/' + application);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();

		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setReadTimeout(timeOut);

		if (chunkMode) {
			// Chunked streaming sends the body in pieces without buffering it all to compute a
			// Content-Length.
			c.setChunkedStreamingMode(chunkLength);
		}

		// OutputStream
		OutputStream out = c.getOutputStream();
		FileCopyUtils.copy(in, out);

		// Only 201 counts as success; any other status, including 200, goes to the error branch.
		if (c.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
			String location = c.getHeaderField("Location");
			if (log.isDebugEnabled()) log.debug("Message store ok, retrieve url is " + location);
			c.disconnect();
			return location;
		}
		else {
			log.error("Raft service return an error code : " + c.getResponseCode() + " message : " + c.getResponseMessage());
			// The code and message stay readable after disconnect.
			c.disconnect();
			throw new Exception("RaftService error code : " + c.getResponseCode() + " message : " + c.getResponseMessage());
		}
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}
	
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setChunkMode(boolean chunkMode) {
		this.chunkMode = chunkMode;
	}

	public int getChunkLength() {
		return chunkLength;
	}

	public void setChunkLength(int chunkLength) {
		this.chunkLength = chunkLength;
	}

}
