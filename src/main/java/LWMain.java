/*
 * Program entry point. It starts the core with an LWEventHandler as its callback and applies fixed
 * settings. It then starts three threads: one reads commands from standard input, one polls
 * connections and one polls transfers. A command is a line whose fields are separated by '|'; the
 * first field names the command, and numeric fields index into LWEventHandler's vectors. At stdin
 * EOF the reader silences events, stops the pollers, resets the forced IP address, runs the
 * shutdown routine and exits.
 */
import com.limegroup.gnutella.Connection;
import com.limegroup.gnutella.ConnectionManager;
import com.limegroup.gnutella.Downloader;
import com.limegroup.gnutella.GUID;
import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.SettingsManager;
import com.limegroup.gnutella.Uploader;
import com.limegroup.gnutella.settings.SearchSettings;
import com.limegroup.gnutella.settings.UltrapeerSettings;
import com.limegroup.gnutella.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class LWMain implements Runnable {

	/**
	 * The thread references are static so that run can interrupt them at EOF. The reader thread
	 * starts before they are assigned, hence the null checks there.
	 */
	static Thread cThread;
	static Thread tThread;

	public static void main(String args[]) {
		System.err.println(CommonUtils.getVendor());
		Properties properties = System.getProperties();
		System.err.println("Java/" + properties.getProperty("java.version"));                               
		System.err.println("LWMain A");
        
		// The core is started before the settings below are changed and before any thread reads
		// from it.
		new RouterService(new LWEventHandler()).start();
		SettingsManager.instance().setMaxSimDownload(100);
		SettingsManager.instance().setUploadSpeed(80);
        SearchSettings.GUESS_ENABLED.setValue(true);

		new Thread(new LWMain()).start();

		cThread = new Thread(new ConnectionUpdate());
		cThread.start();

		tThread = new Thread(new TransferUpdate());
		tThread.start();

		System.err.println("LWMain B");
	}
    
	public LWMain() {
	}
    
	public void run() {
		try {
			Vector v = new Vector();
			StringBuffer s = new StringBuffer();
			int c = 0;
            
			// Input is read one byte at a time and each byte is cast to a char. For example,
			// "query|foo bar\n" yields the fields ["query", "foo bar"]. A field can hold no '|',
			// and a '\r' before the newline stays in the last field.
			while ((c = System.in.read()) > -1) {
				// command separator.
				if (c == '|' || c == '\n') {
					v.add(s.toString());
					s = new StringBuffer();
					if (c == '\n') {
						try {
							// A failing command is printed and the loop goes on to the next line.
							dispatchCommand(v);
						} catch (Exception e) {
							e.printStackTrace();
						}
						v = new Vector();
					}
				} else {
					s.append((char)c);
				}
			}
			System.err.println("LWMain: System.in EOF");
			// Events are silenced before the pollers are interrupted, so nothing more reaches
			// standard output during shutdown.
			LWEventHandler.shouldSignalEvents = false;
			if (cThread != null) {
				cThread.interrupt();
			}
			if (tThread != null) {
				tThread.interrupt();
			}
			try {
				// This one-second pause gives the polling threads time to leave their loops before
				// the shutdown steps run.
				Thread.sleep(1000);
			} catch (Exception e) { }
			// reset the forced IP address
			SettingsManager.instance().setForceIPAddress(false);
			SettingsManager.instance().setForcedIPAddressString("");
			LWEventHandler.shutdown();
			System.exit(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void dispatchCommand(Vector v) throws Exception {
		String cmd = (String)v.elementAt(0);
        
		if (cmd.equals("setEnableUltrapeer")) {
			// a value of 0 disables ultrapeer mode
			int i = new Integer((String)v.elementAt(1)).intValue();
			System.err.println(v);
			UltrapeerSettings.DISABLE_ULTRAPEER_MODE.setValue(i==0);
		} else if (cmd.equals("setForceUltrapeer")) {
			int i = new Integer((String)v.elementAt(1)).intValue();
			System.err.println(v);
			UltrapeerSettings.FORCE_ULTRAPEER_MODE.setValue(i==1);

			if (i==1)
				UltrapeerSettings.EVER_ULTRAPEER_CAPABLE.setValue(true);
		} else if (cmd.equals("query")) {
			String s = (String)v.elementAt(1);
			// The query's GUID is stored in queries, so its position matches the queryIndex
			// printed with each reply.
			byte guid[] = RouterService.queryWithString2(s);
			GUID g = new GUID(guid);
			LWEventHandler.queries.add(g.toString());
			System.err.println("dispatchCommand: query: " + s + ", " + g);
        } else if (cmd.equals("download")) {
			// Every field after the command is a responses index. A bad index throws before
			// anything is downloaded, and run prints the exception.
			RemoteFileDesc[] rfds = new RemoteFileDesc[v.size() - 1];
			for (int i = 1; i < v.size(); i++) {
				int index = new Integer((String)v.elementAt(i)).intValue();
				rfds[i - 1] = (RemoteFileDesc)LWEventHandler.responses.elementAt(index);
			}
            
			RouterService.download(rfds, true);
		} else if (cmd.equals("retryDownload")) {
			int index = new Integer((String)v.elementAt(1)).intValue();
			// The index is a position in LWEventHandler.downloads, as printed in download events.
			Downloader d = (Downloader)LWEventHandler.downloads.get(index);
			d.resume();
		} else if (cmd.equals("cancelDownload")) {
			int index = new Integer((String)v.elementAt(1)).intValue();
			Downloader d = (Downloader)LWEventHandler.downloads.get(index);
			d.stop();
		} else if (cmd.equals("cancelUpload")) {
			List uploads = RouterService.getUploadManager().getUploads();
			Iterator iter = uploads.iterator();
			while (iter.hasNext()) {
				Uploader u = (Uploader) iter.next();
				// Every upload whose host and file name both match is stopped, not just the first.
				if (u.getHost().equals(v.elementAt(1)) && u.getFileName().equals(v.elementAt(2))) {
					u.stop();
				}
			}
		} else if (cmd.equals("closeConnection")) {
			String host = (String)v.elementAt(1);
			System.err.println("dispatchCommand: closeConnection " + host);
			ConnectionManager connectionManager = RouterService.getConnectionManager();
			List connections = connectionManager.getConnections();
			Iterator iter = connections.iterator();
			while (iter.hasNext()) {
				Connection c = (Connection) iter.next();
				// Every connection whose original host matches the given string is closed.
				if (c.getOrigHost().equals(host)) {
					c.close();
				}
			}
		} else if (cmd.equals("setKeepAlive")) {
			int i = new Integer((String)v.elementAt(1)).intValue();
			RouterService.forceKeepAlive(i);            
		} else if (cmd.equals("setConnectionSpeed")) {
			int i = new Integer((String)v.elementAt(1)).intValue();
			SettingsManager.instance().setConnectionSpeed(i);
		} else if (cmd.equals("setPort")) {
			int i = new Integer((String)v.elementAt(1)).intValue();
			SettingsManager.instance().setPort(i);
		} else if (cmd.equals("setMaxUploads")) {
			int i = new Integer((String)v.elementAt(1)).intValue();
			SettingsManager.instance().setMaxUploads(i);
		} else if (cmd.equals("setUploadsPerPerson")) {
			int i = new Integer((String)v.elementAt(1)).intValue();
			SettingsManager.instance().setUploadsPerPerson(i);
		} else if (cmd.equals("setDirectories")) {
			SettingsManager.instance().setDirectoriesWithString((String)v.elementAt(1));
			System.err.println(v);
		} else if (cmd.equals("setSaveDirectory")) {
			String s = (String)v.elementAt(1);
			File dir = new File(s);
			SettingsManager.instance().setSaveDirectory(dir);
			System.err.println(v);
		} else if (cmd.equals("setIncompleteDirectory")) {
			String s = (String)v.elementAt(1);
			File dir = new File(s);
			SettingsManager.instance().setIncompleteDirectory(dir);
			System.err.println(v);
		} else {
			System.err.println("dispatchCommand: unknown command: " + v);
		}
	}
    
}
