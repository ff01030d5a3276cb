// Stand-in for the Gnutella core: what a download needs of one result, the file and its source.
package com.limegroup.gnutella;

public class RemoteFileDesc extends Response {
	private final String host;
	private final int port;

	public RemoteFileDesc(String host, int port, int index, long size, String sha1, String name) {
		super(index, size, sha1, name);
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
