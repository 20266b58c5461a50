/*
 * Holds a message as an insertion-ordered header map, an attachment map and a body string. Every
 * named property is read and written through the header map under a fixed key: destination,
 * business id and user, domain, context, application and message id. The internal, test and ack
 * flags are headers holding "true". Once set, a flag is never cleared. It is read with
 * Boolean.parseBoolean, so an absent header or any other text reads as false. validate() checks
 * that the routing and tracing headers and the body are present.
 */
package ch.vd.technical.esb;

import ch.vd.technical.esb.springUtil.Assert;
import ch.vd.technical.esb.util.handler.EsbDataHandler;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Everything but the body and the attachments is a header, so the identity, the message id and
 * the internal, test and ack marks travel with the headers.
 */
public class EsbMessageImpl implements EsbMessage {

	/**
	 * Re-adding a name replaces its value in place. A name put with a null value still shows in
	 * getHeadersNames, but it reads as null, and validate treats it as missing.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Map<String, EsbDataHandler> attachments = new LinkedHashMap<String, EsbDataHandler>();
	private String body;

	@Override
	public String getServiceDestination() {
		return getHeader("serviceDestination");
	}

	@Override
	public void setServiceDestination(String serviceDestination) {
		addHeaderInternal("serviceDestination", serviceDestination);
	}

	@Override
	public Set<String> getHeadersNames() {
		return headers.keySet();
	}

	@Override
	public String getHeader(String name) {
		return headers.get(name);
	}

	@Override
	public void addHeader(String name, String value) {
		addHeaderInternal(name, value);
	}

	/**
	 * This method is public but not part of the interface. addHeader and every setter go through
	 * it, so it is the only path that writes headers.
	 */
	public void addHeaderInternal(String name, String value) {
		headers.put(name, value);
	}

	@Override
	public Set<String> getAttachmentsNames() {
		return attachments.keySet();
	}

	@Override
	public EsbDataHandler getAttachment(String name) {
		return attachments.get(name);
	}

	@Override
	public InputStream getAttachmentAsStream(String name) throws Exception {
		// Throws NullPointerException when no attachment has this name, because getAttachment then
		// returns null.
		return getAttachment(name).getInputStream();
	}

	public void addAttachment(String name, EsbDataHandler dataHandler) {
		attachments.put(name, dataHandler);
	}

	public String getMessageId() {
		return getHeader("messageId");
	}

	public String getBusinessId() {
		return getHeader("businessId");
	}

	public void setBusinessId(String businessId) {
		addHeaderInternal("businessId", businessId);
	}

	public String getBusinessUser() {
		return getHeader("businessUser");
	}

	public void setBusinessUser(String businessUser) {
		addHeaderInternal("businessUser", businessUser);
	}

	@Override
	public String getDomain() {
		return getHeader("domain");
	}

	public void setDomain(String domain) {
		addHeaderInternal("domain", domain);
	}

	@Override
	public String getContext() {
		return getHeader("context");
	}

	public void setContext(String context) {
		addHeaderInternal("context", context);
	}

	@Override
	public String getApplication() {
		return getHeader("application");
	}

	public void setApplication(String application) {
		addHeaderInternal("application", application);
	}

	/**
	 * For example, a header of "TRUE" reads as true, while "yes" or an absent header reads as
	 * false.
	 */
	public boolean isInternal() {
		return Boolean.parseBoolean(getHeader("internal"));
	}

	public void setInternal() {
		addHeaderInternal("internal", "true");
	}

	public boolean isTest() {
		return Boolean.parseBoolean(getHeader("test"));
	}

	public void setTest() {
		addHeaderInternal("test", "true");
	}

	public boolean isAck() {
		return Boolean.parseBoolean(getHeader("ack"));
	}

	public void setAck() {
		addHeaderInternal("ack", "true");
	}

	@Override
	public String getBodyAsString() {
		return body;
	}

	@Override
	public byte[] getBodyAsByteArray(String charset) throws UnsupportedEncodingException {
		// Throws NullPointerException while no body is set.
		return body.getBytes(charset);
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Refuses a message that could not be routed or traced by the ESB.
	 */
	public void validate() {
		// Each check throws IllegalArgumentException with its own message. The order of the checks
		// decides which field is reported when several are missing.
		Assert.notNull(getServiceDestination(), "serviceDestination must be set");
		Assert.notNull(getBusinessUser(), "businessUser must be set");
		Assert.notNull(getBusinessId(), "businessId must be set");
		Assert.notNull(getContext(), "context must be set");
		Assert.notNull(getDomain(), "domain must be set");
		Assert.notNull(getApplication(), "application must be set");
		Assert.notNull(body, "body must be set");
	}

}
