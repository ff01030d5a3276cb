/*
 * Starts real node processes through Node and checks, from their event lines, three things: a
 * forced ultrapeer that dials a leaf connects with it, a closed connection is reported on both
 * sides, and turning keep-alive on and off makes the peer dial again and then drop the connection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ConnectionTest {

	/** A leaf (ultrapeer mode disabled), and an ultrapeer (forced, saved, started again) that dials it. */
	private Node[] leafAndUltrapeer() throws Exception {
		Node leaf = new Node(0, "");
		leaf.send("setEnableUltrapeer|0");
		Node ultrapeer = new Node(0, "");
		ultrapeer.send("setForceUltrapeer|1");
		// The ultrapeer is stopped and started again with the same home, so its settings are saved
		// at shutdown and read at start, and it dials the leaf written into its host list.
		assertEquals(0, ultrapeer.stop());
		Node.write(ultrapeer.file("gnutella.net"), "127.0.0.1:" + leaf.port + "\n");
		return new Node[] { leaf, new Node(ultrapeer) };
	}

	@Test
	public void ultrapeerAndLeafConnectReportStatsAndTheDiallerIsKept() throws Exception {
		Node[] n = leafAndUltrapeer();
		n[0].await("1|127.0.0.1|" + n[1].port + "|CoreStandIn 0.1|Ultrapeer");
		n[1].await("1|127.0.0.1|" + n[0].port + "|CoreStandIn 0.1|Leaf");
		n[0].await("3|127.0.0.1|" + n[1].port + "|1|0");
		n[0].await("14");
		n[1].await("3|127.0.0.1|" + n[0].port + "|1|0");
		n[1].await("14");
		assertEquals(0, n[0].stop());
		// After the leaf stops, its host list holds only the ultrapeer's listening port, the one
		// sent in the handshake, not the source port of the socket.
		assertEquals("127.0.0.1:" + n[1].port + "\n", Node.read(n[0].file("gnutella.net")));
	}

	@Test
	public void closeConnectionAndKeepAliveCloseAndDialAgain() throws Exception {
		Node[] n = Node.pair();
		n[1].send("closeConnection|127.0.0.1");
		n[0].await("2|127.0.0.1|" + n[1].port + "|0|0|0");
		n[1].await("2|127.0.0.1|" + n[0].port + "|0|0|0");
		n[1].send("setKeepAlive|1");
		n[1].await("1|127.0.0.1|" + n[0].port + ".*");
		n[1].send("setKeepAlive|0");
		n[0].await("2|127.0.0.1|" + n[1].port + ".*");
	}
}
