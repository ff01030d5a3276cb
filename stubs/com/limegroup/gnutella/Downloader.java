// Stand-in for the Gnutella core: a download, with its states.
package com.limegroup.gnutella;

public interface Downloader {
	public static final int QUEUED = 0;
	public static final int CONNECTING = 1;
	public static final int DOWNLOADING = 2;
	/** Every source failed: it waits for resume(). */
	public static final int GAVE_UP = 3;
	public static final int COMPLETE = 4;
	public static final int ABORTED = 5;
	public static final int CORRUPT_FILE = 6;

	public void resume();
	public void stop();
	public void discardCorruptDownload(boolean delete);
}
