/*
 * Checks a node's start and shutdown. When its port is already bound, the node keeps running and
 * still emits its events. Malformed and unknown set commands are logged to standard error. At
 * shutdown the valid settings are saved to limewire.props, along with gnutella.net, urns.props and
 * a downloads snapshot, and the files seeded in the incomplete folder are cleaned up.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsPollsAndRunsOnWhenItsPortIsTaken() throws Exception {
		// Keeping this socket open makes the node's listen fail with a BindException.
		// RouterService passes it to the callback's error method and goes on with the start.
		ServerSocket taken = new ServerSocket(0);
		Node n = new Node(taken.getLocalPort(), "");
		n.awaitError("CoreStandIn 0.1\nJava/17.*LWMain A.*Error 0:java.net.BindException.*LWMain B");
		n.await("13");
		n.await("12");
		n.await("14");
		assertEquals(0, n.stop());
		taken.close();
	}

	@Test
	public void logsBadCommandsAndSavesTheSettingsAndStateAtShutdown() throws Exception {
		Node n = new Node(0, "");
		// file() creates the parent folders, so this gives an existing inc folder under .limewire
		// without creating part itself.
		File inc = n.file("inc/part").getParentFile();
		String[] names = { "part", "Preview-part", "empty", "downloads.dat.1" };
		for (int i = 0; i < names.length; i++) {
			// Index 2, the file named empty, is written with no bytes, and the others hold one
			// byte each.
			Node.write(new File(inc, names[i]), i == 2 ? "" : "x");
		}
		int port = Node.freePort();
		// The first three commands are malformed or unknown, and the regex below expects them
		// logged in that order. The rest set the values checked in the saved file.
		String[] commands = { "Port", "Port|x", "bogus", "EnableUltrapeer|0", "ForceUltrapeer|1", "KeepAlive|3", "ConnectionSpeed|300",
			"MaxUploads|5", "UploadsPerPerson|6", "Port|" + port, "Directories|" + inc, "SaveDirectory|" + n.home,
			"IncompleteDirectory|" + inc };
		for (int i = 0; i < commands.length; i++) {
			n.send("set" + commands[i]);
		}
		n.awaitError("java.lang.ArrayIndexOutOfBoundsException.*java.lang.NumberFormatException"
			+ ".*unknown command: \\[setbogus\\].*\\[setIncompleteDirectory, ");
		// This connect succeeds only if setPort moved the listener to the new port; otherwise the
		// connection is refused and the test throws.
		new Socket("127.0.0.1", port).close();
		assertEquals(0, n.stop());

		String props = Node.read(n.file("limewire.props"));
		// Besides the values set above, the file must hold values the node writes by itself, such
		// as UPLOAD_SPEED=80 and MAX_SIM_DOWNLOAD=100. Each is matched with its newline, so
		// KEEP_ALIVE=30 would not pass for KEEP_ALIVE=3.
		String[] saved = { "DISABLE_ULTRAPEER_MODE=true", "FORCE_ULTRAPEER_MODE=true", "EVER_ULTRAPEER_CAPABLE=true",
			"KEEP_ALIVE=3", "CONNECTION_SPEED=300", "MAX_UPLOADS=5", "UPLOADS_PER_PERSON=6", "PORT=" + port,
			"DIRECTORIES_TO_SHARE=" + inc, "SAVE_DIRECTORY=" + n.home, "INCOMPLETE_DIRECTORY=" + inc,
			"UPLOAD_SPEED=80", "MAX_SIM_DOWNLOAD=100", "GUESS_ENABLED=true", "FORCE_IP_ADDRESS=false",
			"FORCED_IP_ADDRESS_STRING=" };
		for (int i = 0; i < saved.length; i++) {
			assertTrue(saved[i], props.contains(saved[i] + "\n"));
		}
		assertTrue(n.file("gnutella.net").exists());
		assertTrue(n.file("urns.props").exists());
		// No download ran, so the snapshot is empty. Of the seeded files, only part survives
		// shutdown.
		assertEquals("", Node.read(new File(inc, "downloads.dat")));
		assertTrue(new File(inc, "part").exists());
		for (int i = 1; i < names.length; i++) {
			assertFalse(names[i], new File(inc, names[i]).exists());
		}
	}
}
