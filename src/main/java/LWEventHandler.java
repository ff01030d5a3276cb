/*
 * Receives the Gnutella core's activity callbacks and turns them into one-line text events on
 * standard output. Each line is the numeric event id followed by fields joined with kSep. The
 * polling threads call signalEvent directly too. The static vectors responses, downloads and
 * queries keep the objects whose positions are printed in events, so that commands read by LWMain
 * can refer back to them by index. shutdown persists settings and core state and prunes the
 * incomplete-download directory.
 */
import com.limegroup.gnutella.ActivityCallback;
import com.limegroup.gnutella.Connection;
import com.limegroup.gnutella.ConnectionManager;
import com.limegroup.gnutella.Downloader;
import com.limegroup.gnutella.Endpoint;
import com.limegroup.gnutella.FileDesc;
import com.limegroup.gnutella.GUID;
import com.limegroup.gnutella.ManagedConnection;
import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.Response;
import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.SettingsManager;
import com.limegroup.gnutella.Statistics;
import com.limegroup.gnutella.Uploader;
import com.limegroup.gnutella.UrnCache;
import com.limegroup.gnutella.downloader.ManagedDownloader;
import com.limegroup.gnutella.messages.BadPacketException;
import com.limegroup.gnutella.messages.QueryReply;
import com.limegroup.gnutella.security.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;

public class LWEventHandler implements ActivityCallback {

	/**
	 * When false, signalEvent returns at once. LWMain clears it at stdin EOF so that no events are
	 * written while shutting down.
	 */
	public static boolean shouldSignalEvents = true;

	// event ids
	public static final int kLWEventConnectionInitialized = 1;
	public static final int kLWEventConnectionClosed = 2;
	public static final int kLWEventUpdateConnectionStats = 3;
	public static final int kLWEventConnectionsUpdated = 14;

	public static final int kLWEventQueryReply = 5;
	public static final int kLWEventAddUpload = 6;
	public static final int kLWEventRemoveUpload = 7;
	public static final int kLWEventUpdateUploadStats = 8;
	public static final int kLWEventUploadsUpdated = 12;
	public static final int kLWEventAddDownload = 9;
	public static final int kLWEventRemoveDownload = 10;
	public static final int kLWEventUpdateDownloadStats = 11;
	public static final int kLWEventDownloadsUpdated = 13;

	public static final int kLWEventAddSharedFile = 15;
	public static final int kLWEventAddSharedDirectory = 16;

	/**
	 * Separator placed between every field of an output line; the event id is always the first
	 * field.
	 */
	public static final String kSep = "<aq/>";

	/**
	 * Synchronized on the class so that lines printed from the polling threads and from core
	 * callbacks never interleave, and so that appends to responses happen one at a time. An event
	 * id that matches no case prints nothing.
	 */
	public static synchronized void signalEvent(int eventType, Object o) {
		if (!shouldSignalEvents) {
			return;
		}
		PrintStream p = System.out;
		switch (eventType) {
		case kLWEventConnectionInitialized: {
			ManagedConnection c = (ManagedConnection) o;
			// The label starts as "0.4 Peer". It becomes "Ultrapeer" if either supernode flag is
			// set, "Leaf" for a supernode-to-client connection, and "Peer" only when a user agent
			// was received.
			String type = "0.4 Peer";
			if (c.isClientSupernodeConnection()
				|| c.isSupernodeConnection()) {
				type = "Ultrapeer";
			} else if (c.isSupernodeClientConnection()) {
				type = "Leaf";
			} else if (c.getUserAgent() != null) {
				type = "Peer";
			}
        
			p.println(eventType + kSep + c.getOrigHost() + kSep
					  + c.getOrigPort() + kSep + c.getUserAgent() + kSep + type);
        } break;
		case kLWEventConnectionClosed: {
			ConnectionManager cm = RouterService.getConnectionManager();
			// total counts initialized connections plus initialized client connections, and
			// pending is every connection minus total. For example, 10 connections with 6
			// initialized and 2 client gives total 8, pending 2 and leaves 2. The counts are read
			// by separate calls, so results below zero are clamped to 0.
			int total = cm.getNumInitializedConnections() + cm.getNumInitializedClientConnections();
			int pending = cm.getNumConnections() - total;
			int leaves = cm.getNumInitializedClientConnections();
			if (total < 0)    { total = 0; }
			if (pending < 0)  { pending = 0; }
			if (leaves < 0)   { leaves = 0; }
			
			ManagedConnection c = (ManagedConnection) o;
			p.println(eventType + kSep + c.getOrigHost() + kSep
					  + c.getOrigPort() + kSep + pending + kSep
					  + total + kSep + leaves);
		} break;
		case kLWEventUpdateConnectionStats: {
			ManagedConnection c = (ManagedConnection) o;
			p.println(eventType + kSep + c.getOrigHost() + kSep
					  + c.getOrigPort() + kSep + c.getNumHosts() + kSep + c.getNumFiles());
        } break;
		case kLWEventQueryReply: {
			QueryReply q = (QueryReply) o;
			// The argument is true when no incoming connection was accepted. A negative quality
			// drops the whole reply before anything is printed.
			int quality = q.calculateQualityOfService(!RouterService.acceptedIncomingConnection());
			// ignore response
			if (quality < 0) {
				return;
			}
			
			// queryIndex is the position of the reply's GUID in queries. It is -1 when the GUID
			// was not added by LWMain's query command.
			int queryIndex = queries.indexOf(new GUID(q.getGUID()).toString());
			// A reply of quality 3 that reports a speed above 2000 is raised to 4.
			if (quality == 3 && q.getSpeed() > 2000) {
				quality = 4;
			}
			try {
				List responses = q.getResultsAsList();
				List descs = q.getDescriptorsAsList();
				for (int i = 0; i < responses.size(); i++) {
					Response r = (Response) responses.get(i);
					// The descriptor list is read in step with the results, using the same index i
					// for both.
					RemoteFileDesc desc = (RemoteFileDesc) descs.get(i);
					// Zero-size results and names containing '/' or a line break are skipped and get no index.
					if (r.getSize() == 0)
						continue;
                    if (r.getName().indexOf('/') > -1 || r.getName().indexOf('\n') > -1 || r.getName().indexOf('\r') > -1) {
                        // Skipped names are reported on standard error, so standard output keeps
                        // only event lines.
                        System.err.println("ignoring: "+r.getName());
                        continue;                        
                    }
                    LWEventHandler.responses.add(desc);
					// responseIndex is the descriptor's position in the static responses list,
					// which only grows. A later "download" command passes this number back to
					// fetch the descriptor.
					int responseIndex = LWEventHandler.responses.size()-1;
					String vendor = null;
					try {
						// If the vendor cannot be parsed, vendor stays null and the field prints
						// as "null".
						vendor = q.getVendor();
					} catch (BadPacketException e) { }
					p.println(eventType + kSep + queryIndex + kSep + q.getIP() + kSep + q.getPort() + kSep + vendor + kSep + quality +
							  kSep + q.getSpeed() + kSep + r.getIndex() + kSep + r.getSize() + kSep + r.getName() + kSep + r.getSha1() +
							  kSep + r.bitrate() + kSep + responseIndex);
				}
			} catch (Exception e) {
				// An exception ends the loop for this reply; lines already printed for earlier
				// results stand.
				e.printStackTrace();
			}
        } break;
		case kLWEventAddUpload: {
			Uploader u = (Uploader) o;
			// The path field is empty when the upload has no file descriptor.
			String desc = "";
			if (u.getFileDesc() != null) {
				desc = u.getFileDesc().getPath();
			}
			p.println(eventType + kSep + u.getHost() + kSep + u.getIndex() + kSep + u.getFileName() + kSep
					  + u.getUserAgent() + kSep + u.getState() + kSep + u.getAmountRequested() + kSep + desc);
        } break;
		case kLWEventRemoveUpload: {
			Uploader u = (Uploader) o;
			p.println(eventType + kSep + u.getHost() + kSep +  u.getIndex() + kSep + u.getFileName() +
					  kSep + u.getState());
		}
		break;
		case kLWEventUpdateUploadStats: {
			Uploader u = (Uploader) o;
			float measuredSpeed = 0;
			float averageSpeed = 0;
			try {
				// Bandwidths are multiplied by 1024, so 1.5 becomes 1536.0. If the first call
				// throws, both values stay 0; if only the second throws, the measured value is
				// kept.
				measuredSpeed =  u.getMeasuredBandwidth() * 1024.f;
				averageSpeed =  u.getAverageBandwidth() * 1024.f;
			} catch (Exception e) { }
			
			p.println(eventType + kSep + u.getHost() + kSep +  u.getIndex() + kSep + u.getFileName() +
					  kSep + u.getState() + kSep + u.getAmountRequested() + kSep
					  + u.amountUploaded() + kSep + measuredSpeed + kSep + averageSpeed);
        } break;
		case kLWEventUploadsUpdated: {
			p.println(eventType);
        } break;
		case kLWEventAddDownload: {
			ManagedDownloader d = (ManagedDownloader) o;
			// The index is the downloader's position in downloads, or -1 if it was never added
			// there by addDownload.
			int index = downloads.indexOf(d);
			p.println(eventType + kSep + index + kSep + d.getFileName() + kSep + d.getState() + kSep
					  + d.getContentLength() + kSep + d.getAmountRead());
        } break;
		case kLWEventRemoveDownload: {
			ManagedDownloader d = (ManagedDownloader) o;
			int index = downloads.indexOf(d);
			p.println(eventType + kSep + index);
        } break;
		case kLWEventUpdateDownloadStats: {
			ManagedDownloader d = (ManagedDownloader) o;
			int index = downloads.indexOf(d);
			String fileName = "";
			// The last field is the fragment's absolute path, or empty when there is no fragment.
			if (d.getDownloadFragment() != null) {
				fileName = d.getDownloadFragment().getAbsolutePath();
			}
			float measuredSpeed = 0;
			float averageSpeed = 0;
			try {
				// Scaled the same way as upload speeds; a throw leaves the remaining value at 0.
				measuredSpeed =  d.getMeasuredBandwidth() * 1024.f;
				averageSpeed =  d.getAverageBandwidth() * 1024.f;
			} catch (Exception e) { }
			p.println(eventType + kSep + index + kSep + d.getState() + kSep
					  + d.getContentLength() + kSep + d.getAmountRead() + kSep
					  + measuredSpeed + kSep + averageSpeed 
					  + kSep + d.numberOfDownloaders()
					  + kSep + d.numberOfThreads()
					  + kSep + d.numberOfBusy()
					  + kSep + d.numberOfFiles() 
					  + kSep + d.numberOfQueued() 
					  + kSep + fileName);
        } break;
		case kLWEventDownloadsUpdated: {
			p.println(eventType);
        } break;
		case kLWEventAddSharedFile: {
			FileDesc f = (FileDesc) o;
			p.println(eventType + kSep + f.getPath());
		} break;
		case kLWEventAddSharedDirectory: {
			File f = (File) o;
			p.println(eventType + kSep + f.getAbsolutePath());
		} break;
		case kLWEventConnectionsUpdated:  {
			p.println(eventType);
        } break;
		} // switch
		
    }
	
	
	
	// query results, downloads and query GUIDs, addressed by index
	public static Vector responses = new Vector();
	public static Vector downloads = new Vector();
	public static Vector queries = new Vector();
	
	public LWEventHandler() {
	}


	
	
	/////////////////////////////////////////////////////////////////////////
	//                       ActivityCallback methods                      //
	/////////////////////////////////////////////////////////////////////////
	
	public static void shutdown() {
		// The steps run in this order: statistics shutdown, host list write (failures ignored),
		// properties write, incomplete-directory pruning, download snapshot, URN cache persist.
		System.err.println("LWEventHandler shutdown A");
		Statistics.instance().shutdown();
		try {
			RouterService.getHostCatcher().write(SettingsManager.instance().getHostList());
		} catch (Exception e) {
		}
		
		SettingsManager.instance().writeProperties();
		
		try {
			System.err.println("LWEventHandler cleaning directory: "+SettingsManager.instance().getIncompleteDirectory());
			File incompleteDir = SettingsManager.instance().getIncompleteDirectory();
			// list() yields null when the directory cannot be listed, and then nothing is deleted.
			String[] files = incompleteDir.list();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File f = new File(incompleteDir, files[i]);
					// Files starting with "Preview-", files of zero length and files starting with
					// "downloads.dat" are deleted; all other files are kept.
					if (files[i].startsWith("Preview-")) {
						f.delete();
					} else 
						if (f.length() == 0) {
							f.delete();
						} else 
							if (files[i].startsWith("downloads.dat")) {
								f.delete();
							}
				}
			}
		} catch (FileNotFoundException  e) {
			
		}

		RouterService.getDownloadManager().writeSnapshot();
		UrnCache.instance().persistCache(); 	

		System.err.println("LWEventHandler shutdown B");
	}
	
	////////////////////////   Connection Management   //////////////////////
	
  	/** Called each time a connection is being initialized. */
  	public void connectionInitializing(Connection c) {
    	if (c.getOrigHost().equals("0.0.0.0")) {
			c.close();
    		return;
    	}
  	}


  	public void connectionInitialized(Connection c) {
		ManagedConnection mc = (ManagedConnection) c;
    	if (mc.getOrigHost().equals("0.0.0.0")) {
			mc.close();
    		return;
    	}
		if (mc.getUserAgent() == null) {
			mc.close();
			return;
		}
		if (mc.getUserAgent().startsWith("Gnutella")) {
			mc.close();
			return;
		}
		if (mc.isTempConnection()) return;
		signalEvent(kLWEventConnectionInitialized, mc);
	}
    
  	public void connectionClosed(Connection c) {
		// The closed event carries live counts read from the connection manager at this moment.
		signalEvent(kLWEventConnectionClosed, c);
	}
    
  	public void knownHost(Endpoint e) {
	}


    /**
     * Reports a QueryReply received due to a query, skipping replies
     * from some local address ranges.
     */
    public void handleQueryReply(QueryReply queryReply) {
		String ip = queryReply.getIP();
		// Replies from 0.x, 192.168.x, 10.x and 172.16-31.x are skipped.
		if (ip.startsWith("0")) return;
		if (ip.startsWith("192.168")) return;
		if (ip.startsWith("10.")) return;
		if (ip.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")) return;

		signalEvent(kLWEventQueryReply, queryReply);
    }    


	public void handleQueryString(String s) {
    }

	public void addDownload(Downloader d) {
		// The downloader is added before the event so that indexOf finds it. Nothing is ever
		// removed from downloads, so indices printed earlier stay valid.
		downloads.add(d);
		signalEvent(kLWEventAddDownload, d);
    }
    
    /**
     * Notification that the specified download has been removed.
     */
    public void removeDownload(Downloader d) {
		// A final stats line is printed before the remove event; both use the same index because
		// the vector still holds the downloader.
		signalEvent(kLWEventUpdateDownloadStats, d);
		signalEvent(kLWEventRemoveDownload, d);
    }
    
    /**
     * Notification that all downloads have finished for this session.
     */
    public void downloadsComplete() {}
    
	public void addUpload(Uploader u) {
		int state = u.getState();
		// Uploads already in the limit-reached, complete or file-not-found state are never
		// announced.
		if (state == Uploader.LIMIT_REACHED || 
			state == Uploader.COMPLETE ||
			state == Uploader.FILE_NOT_FOUND) {
			return;
		}
		signalEvent( kLWEventAddUpload, u);
	}
    
    /**
     * Notification that the specified upload has been removed.
     */
    public void removeUpload(Uploader u) {
		// Removal is printed without any upload-in-progress check, unlike addUpload.
		signalEvent(kLWEventRemoveUpload, u);
    }
    
    /**
     * Notification that the GUI should be updated about an upload.
     */
    public void uploaderStateChanged(Uploader u) {
		signalEvent(kLWEventUpdateUploadStats, u);
    }
    
    /**
     * Notification that all uploads have finished for this session.
     */
    public void uploadsComplete() {}
    
	public void browseHostFailed(GUID g) {}
	public void addSharedDirectory(File dir, File parent) { 
		signalEvent(kLWEventAddSharedDirectory, dir);
	}
	public void addSharedFile(FileDesc f, File dir) {
		signalEvent(kLWEventAddSharedFile, f);
	}
	public void handleSharedFileUpdate(File file) {
	}

    /**
     * Notification that the library has been cleared.
     */
    public void clearSharedFiles() {
		System.err.println("clearSharedFiles");
	}

    /////////////////////////////////////////////////////////////////////////
    //                          Error handling                             //
    /////////////////////////////////////////////////////////////////////////

    public void error(int errorCode) {
        error(errorCode, null);
    }

    public void error(int errorCode, Throwable problem) {
	// Errors go to standard error as "*** Error code:problem", with a stack trace when a throwable
	// is given; the one-argument forms pass null or code 0.
	System.err.println("*** Error "+errorCode+":"+((problem != null) ? problem.toString() : ""));
	if (problem != null) problem.printStackTrace();
    }

    public void error(Throwable problem) {
        error(0, problem);
    }

	public void restoreApplication() {}
	public void showDownloads() {}

	public void notifyUserAboutUpdate(String info,
		boolean hasExpired, 
		boolean mandatory) {}

	public User getUserAuthenticationInfo(final String text) {
		// Returns null for every prompt.
		return null;
    }

	public void promptAboutCorruptDownload(Downloader downloader) {
		// always discard corrupt downloads
		downloader.discardCorruptDownload(true);
	}
	public void setAnnotateEnabled(boolean enabled) {}
	public String getHostValue(String key) {
		return null;
	}
}
