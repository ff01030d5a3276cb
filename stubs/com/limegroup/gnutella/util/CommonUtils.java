// Stand-in for the Gnutella core: its name and version, also its user agent.
package com.limegroup.gnutella.util;

public class CommonUtils {
	public static String getVendor() {
		return "CoreStandIn 0.1";
	}
}
