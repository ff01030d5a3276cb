// Stand-in for the Gnutella core: one file from its sources in turn, over HTTP/1.0, into a fragment
// in the incomplete folder; checked against the source's SHA-1, then moved to the save folder.
package com.limegroup.gnutella.downloader;

import com.limegroup.gnutella.Downloader;
import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.SettingsManager;
import com.limegroup.gnutella.UrnCache;
import com.limegroup.gnutella.util.CommonUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ManagedDownloader implements Downloader, Runnable {
	private final RemoteFileDesc[] rfds;
	private volatile int state = QUEUED;
	private volatile boolean stopped;
	private Socket socket;
	private File fragment;
	/** Sources tried, sources that answered busy, sources being read now. */
	private int tried, busy, reading;
	private long length, read, start, markTime, markRead;
	private float measured;

	public ManagedDownloader(RemoteFileDesc[] rfds) {
		this.rfds = rfds;
		length = rfds[0].getSize();
	}

	public void run() {
		state = CONNECTING;
		tried = busy = 0;
		while (tried < rfds.length && !stopped) {
			RemoteFileDesc rfd = rfds[tried++];
			try {
				if (get(rfd)) {
					if (!rfd.getSha1().equals(UrnCache.hash(fragment))) {
						RouterService.getCallback().promptAboutCorruptDownload(this);
					}
					if (state != CORRUPT_FILE) {
						File saved = new File(SettingsManager.instance().getSaveDirectory(), fragment.getName());
						Files.move(fragment.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
						state = COMPLETE;
					}
					RouterService.getDownloadManager().remove(this);
					return;
				}
			} catch (IOException e) { }
		}
		if (stopped) {
			state = ABORTED;
			RouterService.getDownloadManager().remove(this);
		} else {
			state = GAVE_UP;
			RouterService.getDownloadManager().gaveUp(this);
		}
	}

	/** Reads the whole file from one source into the fragment; false when it is busy or lacks the file. */
	private boolean get(RemoteFileDesc rfd) throws IOException {
		OutputStream file = null;
		socket = new Socket(rfd.getHost(), rfd.getPort());
		try {
			if (stopped) {
				return false;
			}
			socket.getOutputStream().write(("GET /get/" + rfd.getIndex() + "/" + URLEncoder.encode(rfd.getName(), "UTF-8")
				+ " HTTP/1.0\r\nUser-Agent: " + CommonUtils.getVendor() + "\r\n\r\n").getBytes("UTF-8"));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			String line = in.readLine();
			if (line.indexOf(" 503") > 0) {
				busy++;
			}
			if (line.indexOf(" 200") < 0) {
				return false;
			}
			while ((line = in.readLine()).length() > 0) {
				if (line.toLowerCase().startsWith("content-length:")) {
					length = Long.parseLong(line.substring(15).trim());
				}
			}
			state = DOWNLOADING;
			// At most one source is read at a time, so numberOfDownloaders and numberOfThreads
			// only report 0 or 1 here, whereas the Gnutella core swarms one file from several
			// sources at once.
			reading = 1;
			fragment = new File(SettingsManager.instance().getIncompleteDirectory(), rfd.getName());
			// The fragment is opened without append, so every source rewrites it from its first
			// byte. The Gnutella core instead resumes an incomplete file and requests the missing
			// bytes by range.
			file = new FileOutputStream(fragment);
			read = markRead = 0;
			start = markTime = System.currentTimeMillis();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				file.write(buf, 0, n);
				read += n;
				long now = System.currentTimeMillis();
				if (now - markTime >= 1000) {
					measured = (read - markRead) / 1.024f / (now - markTime);
					markTime = now;
					markRead = read;
				}
			}
			return read == length;
		} finally {
			reading = 0;
			measured = 0;
			socket.close();
			if (file != null) {
				file.close();
			}
		}
	}

	public void resume() {
		if (state == GAVE_UP) {
			state = QUEUED;
			RouterService.getDownloadManager().schedule();
		}
	}

	/** Aborts the download; its fragment stays. */
	public void stop() {
		stopped = true;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) { }
		if (state == QUEUED || state == GAVE_UP) {
			state = ABORTED;
			RouterService.getDownloadManager().remove(this);
		}
	}

	/** With true, deletes the fragment and ends the download as corrupt. */
	public void discardCorruptDownload(boolean delete) {
		if (delete) {
			fragment.delete();
			state = CORRUPT_FILE;
		}
	}

	public String getFileName() {
		return rfds[0].getName();
	}

	public int getState() {
		return state;
	}

	public long getContentLength() {
		return length;
	}

	public long getAmountRead() {
		return read;
	}

	public File getDownloadFragment() {
		return fragment != null && fragment.exists() ? fragment : null;
	}

	/** KB/s over the last second. */
	public float getMeasuredBandwidth() {
		return measured;
	}

	/** KB/s since the start. */
	public float getAverageBandwidth() {
		return read / 1.024f / Math.max(1, System.currentTimeMillis() - start);
	}

	public int numberOfDownloaders() {
		return reading;
	}

	public int numberOfThreads() {
		return reading;
	}

	public int numberOfBusy() {
		return busy;
	}

	public int numberOfFiles() {
		return rfds.length;
	}

	public int numberOfQueued() {
		return rfds.length - tried;
	}

	/** The snapshot line: name, size, SHA-1 and each source as host:port/index. */
	public String toString() {
		String s = getFileName() + "\t" + length + "\t" + rfds[0].getSha1();
		for (int i = 0; i < rfds.length; i++) {
			s += "\t" + rfds[i].getHost() + ":" + rfds[i].getPort() + "/" + rfds[i].getIndex();
		}
		return s;
	}
}
