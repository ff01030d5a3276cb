// Stand-in for the Gnutella core: a reply to a query, read from a REPLY line.
package com.limegroup.gnutella.messages;

import com.limegroup.gnutella.RemoteFileDesc;

import java.util.List;
import java.util.Vector;

public class QueryReply {
	private final byte[] guid = new byte[16];
	private final String ip, vendor;
	private final int port, speed;
	private final boolean busy, firewalled;
	private final Vector results = new Vector();

	/**
	 * The fields of a REPLY line: REPLY, GUID, address, port, speed, busy, firewalled, vendor, then
	 * index, size, SHA-1 and name of each result.
	 */
	public QueryReply(String[] f) {
		for (int i = 0; i < guid.length; i++) {
			guid[i] = (byte) Integer.parseInt(f[1].substring(2 * i, 2 * i + 2), 16);
		}
		ip = f[2];
		port = Integer.parseInt(f[3]);
		speed = Integer.parseInt(f[4]);
		busy = Boolean.valueOf(f[5]).booleanValue();
		firewalled = Boolean.valueOf(f[6]).booleanValue();
		vendor = f[7];
		for (int i = 8; i + 3 < f.length; i += 4) {
			results.add(new RemoteFileDesc(ip, port, Integer.parseInt(f[i]), Long.parseLong(f[i + 1]), f[i + 2], f[i + 3]));
		}
	}

	public byte[] getGUID() {
		return guid;
	}

	public String getIP() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public int getSpeed() {
		return speed;
	}

	public String getVendor() throws BadPacketException {
		return vendor;
	}

	/** -1 when both ends are firewalled, 2 when the responder had no free upload slot, else 3. */
	public int calculateQualityOfService(boolean iFirewalled) {
		if (iFirewalled && firewalled) {
			return -1;
		}
		return busy ? 2 : 3;
	}

	public List getResultsAsList() {
		return results;
	}

	public List getDescriptorsAsList() {
		return results;
	}
}
