/*
 * Compares two host names ignoring case; either one null gives false.
 */
package shared.common.util.net;

public class UrlHelper {

	public static boolean isSameDomain(String host1, String host2) {
		return host1 != null && host2 != null && host1.equalsIgnoreCase(host2);
	}
}
