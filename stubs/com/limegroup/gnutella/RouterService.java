// Stand-in for the Gnutella core: starts the node and holds its managers. One listener on the port
// setting takes both connections (GNUTELLA CONNECT) and transfers (GET).
package com.limegroup.gnutella;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public class RouterService {
	private static ActivityCallback callback;
	private static final ConnectionManager connectionManager = new ConnectionManager();
	private static final DownloadManager downloadManager = new DownloadManager();
	private static final UploadManager uploadManager = new UploadManager();
	private static final HostCatcher hostCatcher = new HostCatcher();
	static final FileManager fileManager = new FileManager();
	private static ServerSocket server;
	static boolean acceptedIncoming;

	public RouterService(ActivityCallback callback) {
		RouterService.callback = callback;
	}

	public void start() {
		Statistics.instance();
		listen();
		hostCatcher.read(SettingsManager.instance().getHostList());
		fileManager.share(SettingsManager.instance().getDirectories());
		connectionManager.keepAlive(SettingsManager.instance().getKeepAlive());
	}

	/** Listens on the port setting in place of the port before; a bind failure goes to error. */
	static synchronized void listen() {
		try {
			if (server != null) {
				server.close();
			}
			server = new ServerSocket(SettingsManager.instance().getPort());
		} catch (IOException e) {
			callback.error(e);
			return;
		}
		final ServerSocket s = server;
		new Thread() {
			public void run() {
				try {
					while (true) {
						handle(s.accept());
					}
				} catch (IOException e) { }
			}
		}.start();
	}

	private static void handle(final Socket socket) {
		new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					String line = in.readLine();
					// Only a GNUTELLA CONNECT or GET first line is served here, and any other
					// first line just closes the socket, unlike the core's acceptor, which also
					// takes pushed GIV transfers.
					if (line.startsWith("GNUTELLA CONNECT ")) {
						new ManagedConnection(socket, in, line).run();
					} else if (line.startsWith("GET ")) {
						uploadManager.upload(socket, in, line);
					}
				} catch (Exception e) { }
				try {
					socket.close();
				} catch (IOException e) { }
			}
		}.start();
	}

	public static ActivityCallback getCallback() {
		return callback;
	}

	public static byte[] queryWithString2(String query) {
		byte[] guid = new byte[16];
		new Random().nextBytes(guid);
		connectionManager.send("QUERY\t" + new GUID(guid) + "\t" + query);
		return guid;
	}

	/**
	 * The overwrite flag is ignored in this stub, unlike the core, where false refuses to replace
	 * a file of that name already in the save folder.
	 */
	public static void download(RemoteFileDesc[] rfds, boolean overwrite) {
		downloadManager.download(rfds);
	}

	public static void forceKeepAlive(int n) {
		SettingsManager.instance().setKeepAlive(n);
		connectionManager.keepAlive(n);
	}

	/** False (firewalled) until a connection has come in. */
	public static boolean acceptedIncomingConnection() {
		return acceptedIncoming;
	}

	public static ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public static DownloadManager getDownloadManager() {
		return downloadManager;
	}

	public static UploadManager getUploadManager() {
		return uploadManager;
	}

	public static HostCatcher getHostCatcher() {
		return hostCatcher;
	}
}
