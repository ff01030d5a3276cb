/*
 * Every 15 seconds, a background loop emits one connection-stats event for each initialized
 * connection and each initialized client connection. It then emits a single connections-updated
 * event. All output goes through LWEventHandler.signalEvent. An interrupt during the sleep ends
 * the loop. Any other exception is printed and the loop carries on.
 */
import com.limegroup.gnutella.Connection;
import com.limegroup.gnutella.ConnectionManager;
import com.limegroup.gnutella.RouterService;

import java.util.Iterator;
import java.util.List;

class ConnectionUpdate implements Runnable {

    public void run() {
        while (true) {

            try {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    // This sleep is the only place an interrupt is noticed, so LWMain's interrupt
                    // at stdin EOF stops the thread here.
                    break;
                }
                
				ConnectionManager connectionManager = RouterService.getConnectionManager();
				List connections = connectionManager.getInitializedConnections();
				Iterator iter = connections.iterator();
				while (iter.hasNext()) {
					Connection c = (Connection) iter.next();
					publishUpdate(c);
				}
				// The client connections are a separate list, so they are published in a second
				// pass before the summary event.
				connections = connectionManager.getInitializedClientConnections();
				iter = connections.iterator();
				while (iter.hasNext()) {
					Connection c = (Connection) iter.next();
					publishUpdate(c);
				}
				
				LWEventHandler.signalEvent(LWEventHandler.kLWEventConnectionsUpdated, null);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
		
	public void publishUpdate(Connection c) {
		LWEventHandler.signalEvent(LWEventHandler.kLWEventUpdateConnectionStats, c);
	}
	    
}
