// Stand-in for the Gnutella core: a boolean setting, kept with the others in limewire.props.
package com.limegroup.gnutella.settings;

import com.limegroup.gnutella.SettingsManager;

public class BooleanSetting {
	private final String key;

	BooleanSetting(String key) {
		this.key = key;
	}

	public void setValue(boolean value) {
		SettingsManager.instance().setProperty(key, value);
	}

	public boolean getValue() {
		return Boolean.valueOf(SettingsManager.instance().getProperty(key, false)).booleanValue();
	}
}
