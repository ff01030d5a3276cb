// Stand-in for the Gnutella core: one result of a query reply.
package com.limegroup.gnutella;

public class Response {
	private final int index;
	private final long size;
	private final String sha1, name;

	public Response(int index, long size, String sha1, String name) {
		this.index = index;
		this.size = size;
		this.sha1 = sha1;
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public long getSize() {
		return size;
	}

	public String getName() {
		return name;
	}

	public String getSha1() {
		return sha1;
	}

	/** 0: the stand-in reads no metadata. */
	public int bitrate() {
		return 0;
	}
}
