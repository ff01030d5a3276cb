/*
 * Checks sharing and searching from end to end. Setting the shared folders reports each folder and
 * file in sorted order, and a restart shares them again. A query from a connected peer gets one
 * event for each reply, with each file's index, size and SHA-1.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SearchTest {

	@Test
	public void sharesEachFolderAndFileAndKeepsThemShared() throws Exception {
		File dir = Files.createTempDirectory("share").toFile();
		File other = Files.createTempDirectory("share").toFile();
		File sub = new File(dir, "sub");
		sub.mkdir();
		Node.write(new File(dir, "a.txt"), "a");
		Node.write(new File(sub, "b.txt"), "b");
		Node n = new Node(0, "");
		// The two folders are joined with ';', the separator that FileManager.share splits on.
		n.send("setDirectories|" + dir + ";" + other);
		n.await("16|" + dir);
		n.await("15|" + dir + "/a.txt");
		n.await("16|" + sub);
		n.await("15|" + sub + "/b.txt");
		n.await("16|" + other);
		assertEquals(0, n.stop());
		// A node started again with the same home shares again from the saved folder setting, so
		// the nested file is reported once more.
		new Node(n).await("15|" + sub + "/b.txt");
	}

	@Test
	public void queryReportsEachFileOfTheOtherNodeThatMatches() throws Exception {
		File dir = Files.createTempDirectory("share").toFile();
		Node.write(new File(dir, "Hello World.txt"), "hello");
		Node.write(new File(dir, "hello world empty.txt"), "");
		Node.write(new File(dir, "other.txt"), "other");
		// These settings are added to the limewire.props of the nodes made next, so both nodes of
		// the pair report the forced address. The field is reset right after, so later nodes are
		// not affected.
		Node.props = "FORCE_IP_ADDRESS=true\nFORCED_IP_ADDRESS_STRING=100.0.0.1\n";
		Node[] n = Node.pair();
		Node.props = "";
		n[0].send("setConnectionSpeed|3000");
		n[0].send("setDirectories|" + dir);
		// other.txt sorts last, so waiting for it makes sure all three files are shared before the
		// queries go out.
		n[0].await("15|.*other.txt");
		n[1].send("query|nothing");
		n[1].send("query|world HELLO");
		n[1].send("query|other");
		// "|" becomes the same separator that await uses, so each result is compared with the raw
		// event line. The second and third numbers are the index in the sorted shared list (0 and
		// 2) and the 5-byte size.
		String reply = ("5|%d|100.0.0.1|" + n[0].port + "|CoreStandIn 0.1|4|3000|%d|%d|%s|%s|0|%d").replace("|", "<aq/>");
		// the SHA-1 of "hello" and of "other"
		assertEquals(String.format(reply, 1, 0, 5, "Hello World.txt", "AAF4C61DDCC5E8A2DABEDE0F3B482CD9AEA9434D", 0),
			n[1].await("5|.*"));
		// The second reply is other.txt, so no reply event comes for the query that matches
		// nothing, because the sharer sends no reply when nothing matches.
		assertEquals(String.format(reply, 2, 2, 5, "other.txt", "D0941E68DA8F38151FF86A61FC59F7C5CF9FCAA2", 1),
			n[1].await("5|.*"));
	}
}
