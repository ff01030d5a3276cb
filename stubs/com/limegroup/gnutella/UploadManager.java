// Stand-in for the Gnutella core: serves GET /get/<index>/<name> within MAX_UPLOADS and
// UPLOADS_PER_PERSON, paced at UPLOAD_SPEED percent of CONNECTION_SPEED kbit/s.
package com.limegroup.gnutella;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class UploadManager {
	private final Vector uploads = new Vector();

	public List getUploads() {
		return new Vector(uploads);
	}

	boolean isBusy() {
		return count(null) >= SettingsManager.instance().getMaxUploads();
	}

	/** The uploads running, to one host or (null) to all. */
	private int count(String host) {
		int n = 0;
		Iterator iter = getUploads().iterator();
		while (iter.hasNext()) {
			Uploader u = (Uploader) iter.next();
			if (u.getState() == Uploader.UPLOADING && (host == null || host.equals(u.getHost()))) {
				n++;
			}
		}
		return n;
	}

	/** Answers a request: 404 when no shared file matches, 503 when busy, else 200 and the bytes. */
	void upload(Socket socket, BufferedReader in, String request) throws Exception {
		String agent = null;
		// Only the User-Agent header is read, so a request with a Range header still gets the
		// whole file with 200 in this stub, whereas the Gnutella core answers byte ranges.
		for (String header; (header = in.readLine()) != null && header.length() > 0; ) {
			if (header.toLowerCase().startsWith("user-agent:")) {
				agent = header.substring(11).trim();
			}
		}
		String path = request.substring(9, request.lastIndexOf(' '));
		int slash = path.indexOf('/');
		int index = Integer.parseInt(path.substring(0, slash));
		String name = URLDecoder.decode(path.substring(slash + 1), "UTF-8");
		FileDesc fd = RouterService.fileManager.get(index, name);
		Uploader u = new Uploader(socket, index, name, agent, fd);
		synchronized (this) {
			if (fd == null) {
				u.state = Uploader.FILE_NOT_FOUND;
			} else if (isBusy() || count(u.getHost()) >= SettingsManager.instance().getUploadsPerPerson()) {
				u.state = Uploader.LIMIT_REACHED;
			} else {
				u.state = Uploader.UPLOADING;
				u.requested = fd.file.length();
			}
			uploads.add(u);
		}
		ActivityCallback callback = RouterService.getCallback();
		callback.addUpload(u);
		OutputStream out = socket.getOutputStream();
		if (u.state == Uploader.FILE_NOT_FOUND) {
			out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
		} else if (u.state == Uploader.LIMIT_REACHED) {
			out.write("HTTP/1.0 503 Busy\r\n\r\n".getBytes());
		} else {
			callback.uploaderStateChanged(u);
			try {
				send(u, out);
				u.state = Uploader.COMPLETE;
			} catch (Exception e) {
				u.state = Uploader.INTERRUPTED;
			}
			callback.uploaderStateChanged(u);
		}
		uploads.remove(u);
		callback.removeUpload(u);
	}

	private void send(Uploader u, OutputStream out) throws Exception {
		out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + u.requested + "\r\n\r\n").getBytes());
		InputStream in = new FileInputStream(u.getFileDesc().file);
		try {
			byte[] buf = new byte[1024];
			for (int n; u.uploaded < u.requested && (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
				u.uploaded += n;
				long now = System.currentTimeMillis();
				if (now - u.markTime >= 1000) {
					u.measured = (u.uploaded - u.markUploaded) / 1.024f / (now - u.markTime);
					u.markTime = now;
					u.markUploaded = u.uploaded;
				}
				SettingsManager s = SettingsManager.instance();
				long rate = Math.max(1, s.getUploadSpeed() * s.getConnectionSpeed() * 10 / 8);
				long wait = u.start + u.uploaded * 1000 / rate - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
		} finally {
			in.close();
		}
	}
}
