// Stand-in for the Gnutella core: the known hosts, read from the host list at start and written
// back at shutdown, one host:port a line.
package com.limegroup.gnutella;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class HostCatcher {
	private final Vector hosts = new Vector();

	void read(File f) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(f));
			for (String line; (line = in.readLine()) != null; ) {
				int i = line.lastIndexOf(':');
				if (i > 0) {
					add(new Endpoint(line.substring(0, i), Integer.parseInt(line.substring(i + 1).trim())));
				}
			}
			in.close();
		} catch (Exception e) { }
	}

	void add(Endpoint e) {
		if (!hosts.contains(e)) {
			hosts.add(e);
		}
	}

	List getHosts() {
		return new Vector(hosts);
	}

	public void write(File f) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(f));
		Iterator iter = getHosts().iterator();
		while (iter.hasNext()) {
			out.println(iter.next());
		}
		out.close();
	}
}
