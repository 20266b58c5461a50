/*
 * Lazily loads the "version" property from the classpath resource esb-client.version and caches it
 * in a static field for later calls.
 */
package ch.vd.technical.esb.util;

import java.io.InputStream;
import java.util.Properties;

public class EsbClientVersion {

	private static String version = null;

	public static String getVersion() throws Exception {
		if (version == null) {
			Properties p = new Properties();
			try (InputStream in = EsbClientVersion.class.getClassLoader().getResourceAsStream("esb-client.version")) {
				p.load(in);
			}
			// If the property is absent, version stays null and the next call reads the resource
			// again.
			version = p.getProperty("version");
		} 
		return version;
	}

}
