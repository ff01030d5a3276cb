// Stand-in for the Gnutella core: a connection to another node, in the manager's list from the
// start until it closes.
package com.limegroup.gnutella;

import java.io.IOException;
import java.net.Socket;

public class Connection {
	protected final Socket socket;

	Connection(Socket socket) {
		this.socket = socket;
		RouterService.getConnectionManager().add(this);
	}

	public String getOrigHost() {
		return socket.getInetAddress().getHostAddress();
	}

	/** Closes the socket; the manager drops the connection and reports it closed once. */
	public void close() {
		try {
			socket.close();
		} catch (IOException e) { }
		RouterService.getConnectionManager().remove(this);
	}
}
