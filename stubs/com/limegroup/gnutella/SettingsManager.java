// Stand-in for the Gnutella core: every setting, kept in .limewire/limewire.props under user.home.
package com.limegroup.gnutella;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SettingsManager {
	private static final SettingsManager instance = new SettingsManager();
	private final File dir = new File(System.getProperty("user.home"), ".limewire");
	private final Properties props = new Properties();

	private SettingsManager() {
		dir.mkdirs();
		load(props, new File(dir, "limewire.props"));
	}

	public static SettingsManager instance() {
		return instance;
	}

	public String getProperty(String key, Object defaultValue) {
		return props.getProperty(key, String.valueOf(defaultValue));
	}

	public void setProperty(String key, Object value) {
		props.setProperty(key, String.valueOf(value));
	}

	private int getInt(String key, int defaultValue) {
		return Integer.parseInt(getProperty(key, defaultValue));
	}

	public void setMaxSimDownload(int n) {
		setProperty("MAX_SIM_DOWNLOAD", n);
	}

	/**
	 * No range check is made in this stub, unlike the core's setters, which refuse values out of
	 * range with IllegalArgumentException.
	 */
	public void setUploadSpeed(int percent) {
		setProperty("UPLOAD_SPEED", percent);
	}

	public void setConnectionSpeed(int speed) {
		setProperty("CONNECTION_SPEED", speed);
	}

	public void setPort(int port) {
		setProperty("PORT", port);
		RouterService.listen();
	}

	public void setMaxUploads(int n) {
		setProperty("MAX_UPLOADS", n);
	}

	public void setUploadsPerPerson(int n) {
		setProperty("UPLOADS_PER_PERSON", n);
	}

	public void setForceIPAddress(boolean force) {
		setProperty("FORCE_IP_ADDRESS", force);
	}

	public void setForcedIPAddressString(String address) {
		setProperty("FORCED_IP_ADDRESS_STRING", address);
	}

	/** Saves "dir1;dir2" and shares those folders in place of the ones shared before. */
	public void setDirectoriesWithString(String dirs) {
		setProperty("DIRECTORIES_TO_SHARE", dirs);
		RouterService.fileManager.share(dirs);
	}

	public void setSaveDirectory(File dir) {
		setProperty("SAVE_DIRECTORY", dir.getAbsolutePath());
	}

	public void setIncompleteDirectory(File dir) {
		setProperty("INCOMPLETE_DIRECTORY", dir.getAbsolutePath());
	}

	void setKeepAlive(int n) {
		setProperty("KEEP_ALIVE", n);
	}

	int getMaxSimDownload() {
		return getInt("MAX_SIM_DOWNLOAD", 4);
	}

	int getUploadSpeed() {
		return getInt("UPLOAD_SPEED", 100);
	}

	int getConnectionSpeed() {
		return getInt("CONNECTION_SPEED", 56);
	}

	int getPort() {
		return getInt("PORT", 6346);
	}

	int getMaxUploads() {
		return getInt("MAX_UPLOADS", 4);
	}

	int getUploadsPerPerson() {
		return getInt("UPLOADS_PER_PERSON", 2);
	}

	int getKeepAlive() {
		return getInt("KEEP_ALIVE", 4);
	}

	String getAddress(String local) {
		return Boolean.valueOf(getProperty("FORCE_IP_ADDRESS", false)).booleanValue()
			? getProperty("FORCED_IP_ADDRESS_STRING", "") : local;
	}

	String getDirectories() {
		return getProperty("DIRECTORIES_TO_SHARE", "");
	}

	File getSettingsDirectory() {
		return dir;
	}

	public File getHostList() {
		return new File(dir, "gnutella.net");
	}

	public File getSaveDirectory() throws FileNotFoundException {
		return getDirectory("SAVE_DIRECTORY", "Saved");
	}

	public File getIncompleteDirectory() throws FileNotFoundException {
		return getDirectory("INCOMPLETE_DIRECTORY", "Incomplete");
	}

	/** Made when missing. */
	private File getDirectory(String key, String name) throws FileNotFoundException {
		File f = new File(getProperty(key, new File(dir, name)));
		f.mkdirs();
		if (!f.isDirectory()) {
			throw new FileNotFoundException(f.getPath());
		}
		return f;
	}

	public void writeProperties() {
		store(props, new File(dir, "limewire.props"));
	}

	static void load(Properties p, File f) {
		try {
			InputStream in = new FileInputStream(f);
			p.load(in);
			in.close();
		} catch (IOException e) { }
	}

	static void store(Properties p, File f) {
		try {
			OutputStream out = new FileOutputStream(f);
			p.store(out, null);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
