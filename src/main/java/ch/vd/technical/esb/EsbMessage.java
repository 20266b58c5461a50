/*
 * Defines the message that the templates and marshalers pass around: a service destination, string
 * headers, named attachments read through EsbDataHandler, and a body read as text or as bytes in a
 * given charset. Domain, context and application can only be read here.
 */
package ch.vd.technical.esb;

import ch.vd.technical.esb.util.handler.EsbDataHandler;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Set;

/**
 * A message: string headers, named attachments and a text body.
 */
public interface EsbMessage {

	String getServiceDestination();

	void setServiceDestination(String serviceDestination);

	Set<String> getHeadersNames();

	String getHeader(String name);

	void addHeader(String name, String value);

	Set<String> getAttachmentsNames();

	EsbDataHandler getAttachment(String name);

	InputStream getAttachmentAsStream(String name) throws Exception;

	String getDomain();

	String getContext();

	String getApplication();

	String getBodyAsString();

	byte[] getBodyAsByteArray(String charset) throws UnsupportedEncodingException;

}
