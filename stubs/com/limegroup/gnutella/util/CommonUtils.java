// Stand-in for the Gnutella core: its name and version.
package com.limegroup.gnutella.util;

public class CommonUtils {
	/** The stand-in's name and version, also its user agent. */
	public static String getVendor() {
		return "CoreStandIn 0.1";
	}
}
