package ch.vd.technical.esb.springUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Empty items are kept, so "a,,b" gives three items.
 */
public abstract class StringUtils {

	public static String[] commaDelimitedListToStringArray(String str) {
		return str.split(",", -1);
	}

	/**
	 * Same items without repeats, in their first order.
	 */
	public static Set<String> commaDelimitedListToSet(String str) {
		return new LinkedHashSet<String>(Arrays.asList(commaDelimitedListToStringArray(str)));
	}

}
