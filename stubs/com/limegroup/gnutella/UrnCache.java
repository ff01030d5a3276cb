// Stand-in for the Gnutella core: the SHA-1 of each shared file, kept by path, size and
// modification time in .limewire/urns.props.
package com.limegroup.gnutella;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Properties;

public class UrnCache {
	private static final UrnCache instance = new UrnCache();
	private final File file = new File(SettingsManager.instance().getSettingsDirectory(), "urns.props");
	private final Properties cache = new Properties();

	private UrnCache() {
		SettingsManager.load(cache, file);
	}

	public static UrnCache instance() {
		return instance;
	}

	String getSha1(File f) {
		String key = f.getAbsolutePath() + "|" + f.length() + "|" + f.lastModified();
		String sha1 = cache.getProperty(key);
		if (sha1 == null) {
			sha1 = hash(f);
			cache.setProperty(key, sha1);
		}
		return sha1;
	}

	/** The SHA-1 of the file's bytes in hex, or "" when it cannot be read. */
	public static String hash(File f) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			InputStream in = new FileInputStream(f);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				md.update(buf, 0, n);
			}
			in.close();
			return String.format("%040X", new BigInteger(1, md.digest()));
		} catch (Exception e) {
			return "";
		}
	}

	public void persistCache() {
		SettingsManager.store(cache, file);
	}
}
