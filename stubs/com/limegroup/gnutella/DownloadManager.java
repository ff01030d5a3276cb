// Stand-in for the Gnutella core: runs the downloads, at most MAX_SIM_DOWNLOAD at a time; queued
// downloads and those that gave up wait.
package com.limegroup.gnutella;

import com.limegroup.gnutella.downloader.ManagedDownloader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DownloadManager {
	private final Vector active = new Vector();
	private final Vector waiting = new Vector();

	public List getActiveDownloads() {
		return new Vector(active);
	}

	public List getWaitingDownloads() {
		return new Vector(waiting);
	}

	void download(RemoteFileDesc[] rfds) {
		ManagedDownloader d = new ManagedDownloader(rfds);
		waiting.add(d);
		RouterService.getCallback().addDownload(d);
		schedule();
	}

	/** Starts queued downloads while fewer than MAX_SIM_DOWNLOAD run. */
	public synchronized void schedule() {
		Iterator iter = getWaitingDownloads().iterator();
		while (iter.hasNext() && active.size() < SettingsManager.instance().getMaxSimDownload()) {
			ManagedDownloader d = (ManagedDownloader) iter.next();
			if (d.getState() == Downloader.QUEUED) {
				waiting.remove(d);
				active.add(d);
				new Thread(d).start();
			}
		}
	}

	public synchronized void gaveUp(ManagedDownloader d) {
		if (active.remove(d)) {
			waiting.add(d);
		}
		schedule();
	}

	/** Drops a complete, aborted or corrupt download, and reports it once. */
	public void remove(ManagedDownloader d) {
		boolean removed;
		synchronized (this) {
			removed = active.remove(d) | waiting.remove(d);
		}
		if (removed) {
			RouterService.getCallback().removeDownload(d);
		}
		schedule();
	}

	public void writeSnapshot() {
		try {
			File f = new File(SettingsManager.instance().getIncompleteDirectory(), "downloads.dat");
			PrintWriter out = new PrintWriter(new FileWriter(f));
			List all = getActiveDownloads();
			all.addAll(getWaitingDownloads());
			Iterator iter = all.iterator();
			while (iter.hasNext()) {
				out.println(iter.next());
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
