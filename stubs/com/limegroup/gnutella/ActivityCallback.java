// Stand-in for the Gnutella core: the calls that it makes to the front end.
package com.limegroup.gnutella;

import com.limegroup.gnutella.messages.QueryReply;

import java.io.File;

public interface ActivityCallback {
	public void connectionInitializing(Connection c);
	public void connectionInitialized(Connection c);
	public void connectionClosed(Connection c);
	public void knownHost(Endpoint e);
	public void handleQueryReply(QueryReply queryReply);
	public void handleQueryString(String s);
	public void addDownload(Downloader d);
	public void removeDownload(Downloader d);
	public void addUpload(Uploader u);
	public void removeUpload(Uploader u);
	public void uploaderStateChanged(Uploader u);
	public void clearSharedFiles();
	public void addSharedDirectory(File dir, File parent);
	public void addSharedFile(FileDesc f, File dir);
	public void promptAboutCorruptDownload(Downloader downloader);
	public void error(Throwable problem);
}
