import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/** A copy of LWMain run as the front end runs it, with its own user.home; standard error goes to a file. */
class Node {
	final File home;
	final int port;
	private Process process;
	private PrintStream in;
	private final Vector out = new Vector();
	private int seen;
	/** More settings for the nodes made next. */
	static String props = "";

	/** A new node on this port (0: a free one) whose host list holds the hosts. */
	Node(int port, String hosts) throws Exception {
		home = Files.createTempDirectory("node").toFile();
		this.port = port == 0 ? freePort() : port;
		write(file("limewire.props"), "PORT=" + this.port + "\n" + props);
		write(file("gnutella.net"), hosts);
		start();
	}

	Node(Node before) throws Exception {
		home = before.home;
		port = before.port;
		start();
	}

	private void start() throws Exception {
		process = new ProcessBuilder("java", "-Duser.home=" + home, "-cp", "target/classes", "LWMain")
			.redirectError(new File(home, "err")).start();
		in = new PrintStream(process.getOutputStream(), true);
		new Thread() {
			public void run() {
				process.inputReader().lines().forEach(out::add);
			}
		}.start();
	}

	/** Two nodes, the second dialling the first, both connected. */
	static Node[] pair() throws Exception {
		Node a = new Node(0, "");
		a.awaitError("LWMain B");
		Node b = new Node(0, "127.0.0.1:" + a.port + "\n");
		a.await("1|127.0.0.1|" + b.port + "|CoreStandIn 0.1|Peer");
		b.await("1|127.0.0.1|" + a.port + "|CoreStandIn 0.1|Peer");
		return new Node[] { a, b };
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	File file(String name) {
		File f = new File(home, ".limewire/" + name);
		f.getParentFile().mkdirs();
		return f;
	}

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes());
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	void send(String command) {
		in.print(command + "\n");
		in.flush();
	}

	/** The next event line that matches, after the one found before; "|" stands for the field separator. */
	String await(String regex) throws Exception {
		regex = regex.replace("|", "<aq/>");
		for (int t = 0; t < 300; t++, Thread.sleep(100)) {
			while (seen < out.size()) {
				if (((String) out.get(seen++)).matches(regex)) {
					return (String) out.get(seen - 1);
				}
			}
		}
		throw new AssertionError("no " + regex + " in " + out);
	}

	void awaitError(String regex) throws Exception {
		for (int t = 0; !read(new File(home, "err")).matches("(?s).*" + regex + ".*"); t++, Thread.sleep(100)) {
			if (t == 300) {
				throw new AssertionError("no " + regex + " in " + read(new File(home, "err")));
			}
		}
	}

	int stop() throws Exception {
		in.close();
		process.waitFor(30, TimeUnit.SECONDS);
		return process.exitValue();
	}
}
