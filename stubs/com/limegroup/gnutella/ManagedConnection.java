// Stand-in for the Gnutella core: a connection; after the handshake, one tab-separated message a
// line, QUERY (GUID, text) or REPLY (see QueryReply), one hop.
package com.limegroup.gnutella;

import com.limegroup.gnutella.messages.QueryReply;
import com.limegroup.gnutella.settings.UltrapeerSettings;
import com.limegroup.gnutella.util.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;

public class ManagedConnection extends Connection implements Runnable {
	private BufferedReader in;
	private String handshake;
	private int origPort, numFiles, numHosts;
	private String userAgent;
	private boolean initialized, ultrapeer, farUltrapeer;

	/** A connection that this node dialled. */
	ManagedConnection(Socket socket, int port) {
		super(socket);
		origPort = port;
	}

	/** A connection that the far end dialled, with the handshake line it sent. */
	ManagedConnection(Socket socket, BufferedReader in, String handshake) {
		super(socket);
		this.in = in;
		this.handshake = handshake;
	}

	/** Handshakes (listening port, ultrapeer, shared files, connections, user agent), then reads messages. */
	public void run() {
		ActivityCallback callback = RouterService.getCallback();
		callback.connectionInitializing(this);
		try {
			ultrapeer = UltrapeerSettings.FORCE_ULTRAPEER_MODE.getValue()
				|| (UltrapeerSettings.EVER_ULTRAPEER_CAPABLE.getValue() && !UltrapeerSettings.DISABLE_ULTRAPEER_MODE.getValue());
			String mine = SettingsManager.instance().getPort() + " " + ultrapeer + " " + RouterService.fileManager.getNumFiles()
				+ " " + RouterService.getConnectionManager().getNumConnections() + " " + CommonUtils.getVendor();
			boolean accepted = in != null;
			// The Gnutella 0.6 protocol uses a multi-line "GNUTELLA CONNECT/0.6" handshake with
			// headers and then binary messages with 23-byte headers. This stub instead sends its
			// fields on one line and then reads text lines.
			if (accepted) {
				send("GNUTELLA OK " + mine);
			} else {
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				send("GNUTELLA CONNECT " + mine);
				handshake = in.readLine();
			}
			String[] f = handshake.split(" ", 7);
			origPort = Integer.parseInt(f[2]);
			farUltrapeer = Boolean.valueOf(f[3]).booleanValue();
			numFiles = Integer.parseInt(f[4]);
			numHosts = Integer.parseInt(f[5]);
			userAgent = f[6];
			initialized = true;
			if (accepted) {
				RouterService.acceptedIncoming = true;
				Endpoint e = new Endpoint(getOrigHost(), origPort);
				RouterService.getHostCatcher().add(e);
				callback.knownHost(e);
			}
			callback.connectionInitialized(this);
			for (String line; (line = in.readLine()) != null; ) {
				handle(line.split("\t"));
			}
		} catch (Exception e) { }
		close();
	}

	private void handle(String[] f) throws IOException {
		if (f[0].equals("QUERY")) {
			RouterService.getCallback().handleQueryString(f[2]);
			List matches = RouterService.fileManager.query(f[2]);
			if (matches.isEmpty()) {
				return;
			}
			SettingsManager s = SettingsManager.instance();
			StringBuffer reply = new StringBuffer("REPLY\t" + f[1] + "\t" + s.getAddress(socket.getLocalAddress().getHostAddress())
				+ "\t" + s.getPort() + "\t" + s.getConnectionSpeed() + "\t" + RouterService.getUploadManager().isBusy()
				+ "\t" + !RouterService.acceptedIncoming + "\t" + CommonUtils.getVendor());
			Iterator iter = matches.iterator();
			while (iter.hasNext()) {
				FileDesc fd = (FileDesc) iter.next();
				reply.append("\t" + fd.index + "\t" + fd.file.length() + "\t" + fd.sha1 + "\t" + fd.file.getName());
			}
			send(reply.toString());
		} else if (f[0].equals("REPLY")) {
			RouterService.getCallback().handleQueryReply(new QueryReply(f));
		}
	}

	synchronized void send(String line) throws IOException {
		socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
	}

	boolean isInitialized() {
		return initialized;
	}

	public int getOrigPort() {
		return origPort;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public int getNumHosts() {
		return numHosts;
	}

	public int getNumFiles() {
		return numFiles;
	}

	public boolean isTempConnection() {
		return false;
	}

	public boolean isSupernodeConnection() {
		return farUltrapeer && ultrapeer;
	}

	public boolean isClientSupernodeConnection() {
		return farUltrapeer && !ultrapeer;
	}

	public boolean isSupernodeClientConnection() {
		return ultrapeer && !farUltrapeer;
	}
}
