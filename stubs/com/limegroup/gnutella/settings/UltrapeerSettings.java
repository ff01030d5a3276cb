// Stand-in for the Gnutella core: ultrapeer settings. A node is an ultrapeer when forced, or when
// ever capable and not disabled.
package com.limegroup.gnutella.settings;

public class UltrapeerSettings {
	public static final BooleanSetting DISABLE_ULTRAPEER_MODE = new BooleanSetting("DISABLE_ULTRAPEER_MODE");
	public static final BooleanSetting FORCE_ULTRAPEER_MODE = new BooleanSetting("FORCE_ULTRAPEER_MODE");
	public static final BooleanSetting EVER_ULTRAPEER_CAPABLE = new BooleanSetting("EVER_ULTRAPEER_CAPABLE");
}
