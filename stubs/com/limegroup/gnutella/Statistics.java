// Stand-in for the Gnutella core: the uptime, added up over the runs in the TOTAL_UPTIME setting.
package com.limegroup.gnutella;

public class Statistics {
	private static final Statistics instance = new Statistics();
	private final long start = System.currentTimeMillis();

	public static Statistics instance() {
		return instance;
	}

	public void shutdown() {
		SettingsManager s = SettingsManager.instance();
		long total = Long.parseLong(s.getProperty("TOTAL_UPTIME", 0));
		s.setProperty("TOTAL_UPTIME", total + (System.currentTimeMillis() - start) / 1000);
	}
}
