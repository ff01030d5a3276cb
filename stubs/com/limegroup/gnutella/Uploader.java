// Stand-in for the Gnutella core: one upload request from another node, with its states.
package com.limegroup.gnutella;

import java.io.IOException;
import java.net.Socket;

/**
 * Uploader is a concrete class in this stub, whereas the Gnutella core declares it as an interface
 * with its own implementations.
 */
public class Uploader {
	public static final int LIMIT_REACHED = 2;
	public static final int UPLOADING = 3;
	public static final int COMPLETE = 4;
	public static final int INTERRUPTED = 5;
	public static final int FILE_NOT_FOUND = 7;

	private final Socket socket;
	private final int index;
	private final String fileName, userAgent;
	private final FileDesc fd;
	int state;
	long requested, uploaded, start, markTime, markUploaded;
	float measured;

	Uploader(Socket socket, int index, String fileName, String userAgent, FileDesc fd) {
		this.socket = socket;
		this.index = index;
		this.fileName = fileName;
		this.userAgent = userAgent;
		this.fd = fd;
		start = markTime = System.currentTimeMillis();
	}

	public String getHost() {
		return socket.getInetAddress().getHostAddress();
	}

	public int getIndex() {
		return index;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public int getState() {
		return state;
	}

	public long getAmountRequested() {
		return requested;
	}

	public long amountUploaded() {
		return uploaded;
	}

	public float getMeasuredBandwidth() {
		return measured;
	}

	public float getAverageBandwidth() {
		return uploaded / 1.024f / Math.max(1, System.currentTimeMillis() - start);
	}

	public FileDesc getFileDesc() {
		return fd;
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) { }
	}
}
