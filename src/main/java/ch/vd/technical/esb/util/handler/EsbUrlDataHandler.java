package ch.vd.technical.esb.util.handler;

import java.io.InputStream;
import java.net.URL;

/**
 * Content read from its ref, a URL.
 */
public class EsbUrlDataHandler extends EsbDataHandler {

	public EsbUrlDataHandler(String ref) {
		super(ref);
	}

	@Override
	public InputStream getInputStream() throws Exception {
		return new URL(getRef()).openStream();
	}

}
