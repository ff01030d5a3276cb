/*
 * A polling loop that republishes transfer progress. It sleeps 1 second, or 5 seconds when more
 * than 30 transfers exist. Each pass emits stats for active downloads, then waiting downloads,
 * then one downloads-updated event, followed by stats for each upload and one uploads-updated
 * event. An interrupt during the sleep ends the thread.
 */
import com.limegroup.gnutella.DownloadManager;
import com.limegroup.gnutella.Downloader;
import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.UploadManager;
import com.limegroup.gnutella.Uploader;

import java.util.Iterator;
import java.util.List;

class TransferUpdate implements Runnable {

    public void run() {

		// Both managers are fetched once, before the loop starts.
		DownloadManager dManager = RouterService.getDownloadManager();
		UploadManager uManager = RouterService.getUploadManager();

        while (true) {

            try {
				// get the number of downloads & uploads.
				int tsize = dManager.getWaitingDownloads().size() + dManager.getActiveDownloads().size() + uManager.getUploads().size();
							
				try {
					if (tsize > 30) {
						Thread.sleep(5000); // longer delay for many transfers
					} else { 
						Thread.sleep(1000); // 1 sec update
					}
				} catch (InterruptedException e) {
					break;
				}

				List downloads = dManager.getActiveDownloads();
				Iterator iter = downloads.iterator();
				while (iter.hasNext()) {
					Downloader d = (Downloader) iter.next();
					publishUpdate(d);
				}
				
				downloads = dManager.getWaitingDownloads();
				iter = downloads.iterator();
				while (iter.hasNext()) {
					Downloader d = (Downloader) iter.next();
					publishUpdate(d);
				}

				LWEventHandler.signalEvent(LWEventHandler.kLWEventDownloadsUpdated, null);

				List uploads = uManager.getUploads();
				iter = uploads.iterator();
				while (iter.hasNext()) {
					Uploader u = (Uploader) iter.next();
					publishUpdate(u);
				}
				
				LWEventHandler.signalEvent(LWEventHandler.kLWEventUploadsUpdated, null);
				

            } catch (Exception e) {
                // Any other failure is printed and the next pass starts.
                e.printStackTrace();
            }
        }

	}
		
	public void publishUpdate(Downloader d) {
		LWEventHandler.signalEvent(LWEventHandler.kLWEventUpdateDownloadStats, d);
	}
	    
	public void publishUpdate(Uploader u) {
		LWEventHandler.signalEvent(LWEventHandler.kLWEventUpdateUploadStats, u);
	}
	    
}
