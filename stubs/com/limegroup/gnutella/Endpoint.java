// Stand-in for the Gnutella core: a host and port.
package com.limegroup.gnutella;

public class Endpoint {
	private final String host;
	private final int port;

	public Endpoint(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHostname() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String toString() {
		return host + ":" + port;
	}

	public boolean equals(Object o) {
		return o instanceof Endpoint && o.toString().equals(toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}
}
