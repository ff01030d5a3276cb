// Stand-in for the Gnutella core: a shared file, with its index in the shared list and its SHA-1.
package com.limegroup.gnutella;

import java.io.File;

public class FileDesc {
	final int index;
	final File file;
	final String sha1;

	FileDesc(int index, File file, String sha1) {
		this.index = index;
		this.file = file;
		this.sha1 = sha1;
	}

	public String getPath() {
		return file.getAbsolutePath();
	}
}
