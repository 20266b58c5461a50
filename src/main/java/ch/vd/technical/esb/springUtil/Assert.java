package ch.vd.technical.esb.springUtil;

/**
 * Argument checks: each failure throws IllegalArgumentException with the given message.
 */
public abstract class Assert {

	public static void isTrue(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void notNull(Object object, String message) {
		isTrue(object != null, message);
	}

}
