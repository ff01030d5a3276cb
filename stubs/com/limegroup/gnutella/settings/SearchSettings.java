// Stand-in for the Gnutella core: search settings.
package com.limegroup.gnutella.settings;

public class SearchSettings {
	public static final BooleanSetting GUESS_ENABLED = new BooleanSetting("GUESS_ENABLED");
}
