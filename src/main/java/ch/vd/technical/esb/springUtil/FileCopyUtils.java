package ch.vd.technical.esb.springUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileCopyUtils {

	/**
	 * Copies everything, then closes both streams, so a wrapping stream such as a ZipOutputStream
	 * is finished when this returns.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream input = in; OutputStream output = out) {
			input.transferTo(output);
		}
	}

}
