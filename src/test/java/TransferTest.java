/*
 * Runs a two-node transfer for each case. share() sets up a sharer and a searcher that already
 * holds one result, then each test downloads result 0 and follows both sides' events. The cases
 * are a full download, refusals when the sharer is busy followed by retries, a cancel from either
 * end, and a file changed after it was hashed.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TransferTest {
	/**
	 * Start of the sharer's event lines for the upload of song.bin; each test appends the last
	 * field it expects.
	 */
	private static final String UPLOAD = "7|127.0.0.1|0|song.bin|";
	private Node[] n;
	private File shared;

	/** Two connected nodes: the first shares a file of this size, and the second finds it as result 0. */
	private void share(int size) throws Exception {
		File dir = Files.createTempDirectory("share").toFile();
		shared = new File(dir, "song.bin");
		Node.write(shared, "x".repeat(size));
		n = Node.pair();
		n[0].send("setDirectories|" + dir);
		// Any shared-file event will do here, because song.bin is the only file.
		n[0].await("15|.*");
		// The save and incomplete folders go under the searcher's own home, so the tests can
		// inspect them.
		n[1].send("setSaveDirectory|" + n[1].file("save"));
		n[1].send("setIncompleteDirectory|" + n[1].file("inc"));
		n[1].send("query|song");
		n[1].await("5|.*");
	}

	@Test
	public void downloadsTheSharersFile() throws Exception {
		share(10000);
		n[1].send("download|0");
		n[1].await("9|0|song.bin|.*");
		// The third field takes the values of Downloader's DOWNLOADING (2) and then COMPLETE (4).
		n[1].await("11|0|2|.*");
		n[1].await("11|0|4|.*");
		n[1].await("10|0");
		n[0].await("6|127.0.0.1|0|song.bin|.*");
		n[0].await("8|.*");
		n[0].await(UPLOAD + "4");
		assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(n[1].file("save/song.bin").toPath()));
	}

	@Test
	public void aBusySharerMakesTheDownloadWaitUntilItIsRetried() throws Exception {
		share(1000);
		// With zero uploads per person, the sharer refuses the searcher. The sleep gives the
		// setting time to reach the sharer process before the download starts, because send does
		// not wait for it.
		n[0].send("setUploadsPerPerson|0");
		Thread.sleep(1000);
		n[1].send("download|0|0");
		// gave up, both sources busy
		n[1].await("11|0|3|.*|2|2|0|");
		// Now one upload per person is allowed but none in total, so each retry is refused again,
		// and the loop waits for four upload lines ending in 2.
		n[0].send("setUploadsPerPerson|1");
		n[0].send("setMaxUploads|0");
		Thread.sleep(1000);
		n[1].send("retryDownload|0");
		for (int i = 0; i < 4; i++) {
			n[0].await(UPLOAD + "2");
		}
		// With one upload allowed in total, the next retry completes the download.
		n[0].send("setMaxUploads|1");
		Thread.sleep(1000);
		n[1].send("retryDownload|0");
		n[1].await("10|0");
		assertTrue(n[1].file("save/song.bin").exists());
	}

	@Test
	public void cancelDownloadKeepsThePartialFile() throws Exception {
		share(100000);
		n[1].send("download|0");
		// Cancelling only after DOWNLOADING (2) leaves some bytes in the incomplete folder for the
		// final check. The 100000-byte file gives the transfer time to still be running.
		n[1].await("11|0|2|.*");
		n[1].send("cancelDownload|0");
		// 5 is ABORTED, and the sharer's upload line for the same transfer also ends in 5.
		n[1].await("11|0|5|.*");
		n[1].await("10|0");
		n[0].await(UPLOAD + "5");
		assertTrue(n[1].file("inc/song.bin").length() > 0);
	}

	@Test
	public void cancelUploadMakesTheDownloadWaitAndItIsSavedAtShutdown() throws Exception {
		share(100000);
		n[1].send("download|0");
		n[0].await("8|.*");
		n[0].send("cancelUpload|127.0.0.1|song.bin");
		n[0].await(UPLOAD + "5");
		// 3 is GAVE_UP, so the download is still waiting at shutdown and is written to
		// downloads.dat as the name, a tab and the size.
		n[1].await("11|0|3|.*");
		assertEquals(0, n[1].stop());
		assertTrue(Node.read(n[1].file("inc/downloads.dat")).startsWith("song.bin\t100000\t"));
	}

	@Test
	public void aFileChangedAfterSharingIsDiscardedAsCorrupt() throws Exception {
		share(1000);
		// Rewriting the file after it was hashed makes the served bytes differ from the advertised
		// SHA-1. The download ends in CORRUPT_FILE (6), and neither the saved file nor the partial
		// file is kept.
		Node.write(shared, "changed");
		n[1].send("download|0");
		n[1].await("11|0|6|.*");
		n[1].await("10|0");
		assertFalse(n[1].file("save/song.bin").exists());
		assertFalse(n[1].file("inc/song.bin").exists());
	}
}
