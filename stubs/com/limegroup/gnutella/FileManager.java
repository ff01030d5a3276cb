// Stand-in for the Gnutella core: the shared files, each indexed by its place in the list.
package com.limegroup.gnutella;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

class FileManager {
	private final Vector files = new Vector();

	/** Shares the folders of "dir1;dir2", recursively, in place of the files shared before. */
	void share(String dirs) {
		files.clear();
		RouterService.getCallback().clearSharedFiles();
		StringTokenizer st = new StringTokenizer(dirs, ";");
		while (st.hasMoreTokens()) {
			addDirectory(new File(st.nextToken()), null);
		}
	}

	private void addDirectory(File dir, File parent) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		RouterService.getCallback().addSharedDirectory(dir, parent);
		Arrays.sort(list);
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				addDirectory(list[i], dir);
			} else {
				FileDesc fd = new FileDesc(files.size(), list[i], UrnCache.instance().getSha1(list[i]));
				files.add(fd);
				RouterService.getCallback().addSharedFile(fd, dir);
			}
		}
	}

	int getNumFiles() {
		return files.size();
	}

	FileDesc get(int index, String name) {
		if (index >= 0 && index < files.size()) {
			FileDesc fd = (FileDesc) files.get(index);
			if (fd.file.getName().equals(name)) {
				return fd;
			}
		}
		return null;
	}

	/** The shared files whose names hold every word of the text, case ignored. */
	List query(String text) {
		Vector matches = new Vector();
		Iterator iter = new Vector(files).iterator();
		while (iter.hasNext()) {
			FileDesc fd = (FileDesc) iter.next();
			boolean all = true;
			StringTokenizer words = new StringTokenizer(text.toLowerCase());
			while (all && words.hasMoreTokens()) {
				all = fd.file.getName().toLowerCase().indexOf(words.nextToken()) > -1;
			}
			if (all) {
				matches.add(fd);
			}
		}
		return matches;
	}
}
