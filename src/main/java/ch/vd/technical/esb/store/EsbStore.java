/*
 * Contract for storing a payload stream under a domain, context and application, which returns a
 * string reference that get and delete accept.
 */
package ch.vd.technical.esb.store;

import java.io.InputStream;

public interface EsbStore {

	InputStream get(String reference) throws Exception;

	int delete(String reference) throws Exception;

	String store(String domain, String context, String application, InputStream inputStream) throws Exception;

}
