package ch.vd.technical.esb.util.handler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An attachment's content. Made from bytes, it has no ref until the marshalers store it; the
 * subclasses read content already stored under a ref.
 */
public class EsbDataHandler {

	private final byte[] content;
	private final String ref;

	public EsbDataHandler(byte[] content) {
		this.content = content;
		this.ref = null;
	}

	protected EsbDataHandler(String ref) {
		this.content = null;
		this.ref = ref;
	}

	public String getRef() {
		return ref;
	}

	public InputStream getInputStream() throws Exception {
		return new ByteArrayInputStream(content);
	}

}
