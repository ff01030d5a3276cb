// Stand-in for the Gnutella core: the connections, from the dial or the accept until they close.
// "Client" connections are those to leaves while this node is an ultrapeer.
package com.limegroup.gnutella;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ConnectionManager {
	private final Vector connections = new Vector();

	public List getConnections() {
		return new Vector(connections);
	}

	public List getInitializedConnections() {
		return getInitialized(false);
	}

	public List getInitializedClientConnections() {
		return getInitialized(true);
	}

	public int getNumConnections() {
		return connections.size();
	}

	public int getNumInitializedConnections() {
		return getInitialized(false).size();
	}

	public int getNumInitializedClientConnections() {
		return getInitialized(true).size();
	}

	private List getInitialized(boolean clients) {
		Vector v = new Vector();
		Iterator iter = getConnections().iterator();
		while (iter.hasNext()) {
			ManagedConnection c = (ManagedConnection) iter.next();
			if (c.isInitialized() && c.isSupernodeClientConnection() == clients) {
				v.add(c);
			}
		}
		return v;
	}

	void add(Connection c) {
		connections.add(c);
	}

	/** Drops the connection, and reports it closed when it was still here. */
	void remove(Connection c) {
		if (connections.remove(c)) {
			RouterService.getCallback().connectionClosed(c);
		}
	}

	void send(String line) {
		Iterator iter = getConnections().iterator();
		while (iter.hasNext()) {
			ManagedConnection c = (ManagedConnection) iter.next();
			try {
				if (c.isInitialized()) {
					c.send(line);
				}
			} catch (IOException e) {
				c.close();
			}
		}
	}

	/** Keeps n connections: closes the newest beyond n, or dials known hosts not yet connected. */
	void keepAlive(int n) {
		while (connections.size() > n) {
			((Connection) connections.lastElement()).close();
		}
		Iterator iter = RouterService.getHostCatcher().getHosts().iterator();
		while (connections.size() < n && iter.hasNext()) {
			Endpoint e = (Endpoint) iter.next();
			if (!isConnected(e)) {
				try {
					Socket s = new Socket();
					s.connect(new InetSocketAddress(e.getHostname(), e.getPort()), 5000);
					new Thread(new ManagedConnection(s, e.getPort())).start();
				} catch (IOException ex) { }
			}
		}
	}

	private boolean isConnected(Endpoint e) {
		Iterator iter = getConnections().iterator();
		while (iter.hasNext()) {
			ManagedConnection c = (ManagedConnection) iter.next();
			if (e.equals(new Endpoint(c.getOrigHost(), c.getOrigPort()))) {
				return true;
			}
		}
		return false;
	}
}
