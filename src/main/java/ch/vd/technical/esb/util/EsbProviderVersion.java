/*
 * Reads ActiveMQ's PROVIDER_VERSION by reflection once, when the class loads, so ActiveMQ is not a
 * compile-time dependency. Any failure yields "unavailable".
 */
package ch.vd.technical.esb.util;

public class EsbProviderVersion {

	public static String version;

	static {
		try {
			Class<?> activeMQConnectionMetaData = EsbProviderVersion.class.getClassLoader().loadClass("org.apache.activemq.ActiveMQConnectionMetaData");
			version = (String) activeMQConnectionMetaData.getDeclaredField("PROVIDER_VERSION").get(null);
		} catch (Exception e) {
			version = "unavailable";
		}
	}

	public static String getVersion() {
		return version;
	}

}
