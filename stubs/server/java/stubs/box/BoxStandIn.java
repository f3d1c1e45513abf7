/*
 * STAND-IN: the I/O controller box (relay outputs, digital inputs, PWM channels, registers,
 * per-output timers) that the app finds on the LAN and drives over TCP. It replaces the real box
 * on the network for runs and tests, on a loopback address of its own (127.0.0.2 by default), so
 * that no packet leaves this machine. Its state lives in memory (BoxState) and changes with the
 * commands it receives; every reply is computed from that state, none is canned.
 *
 *   UDP 1901 on its address: answers the search FF 01 01 02 with its 36-byte frame (IP, MAC,
 *            device type at byte 15, name); takes AutoLinkActivity's network-configuration
 *            datagram (FF 02 ...), keeps the SSID and password, answers with its search frame.
 *   TCP 8899 on its address: a password line first (answered "ok" or "no", no line ending),
 *            then command frames AA 55 len key checksum (BoxFrames, BoxState list them all).
 *
 * Start from the command line (runs until killed; the app's search must be pointed at the box's
 * address, e.g. -Diot.search.address=127.0.0.2, see IotSearch.SEARCH_ADDRESS):
 *
 *   mvn -B -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java \
 *       -Dexec.mainClass=stubs.box.BoxStandIn -Dexec.classpathScope=test -Dexec.args="--second"
 *
 * (the plugin comes from Maven Central the first time, then works with -o too; with the plugin
 * declared in pom.xml the short form "exec:java" does the same)
 *
 * or, once test-compile has run, with plain java:
 *
 *   java -cp target/test-classes stubs.box.BoxStandIn [--second]
 *
 * It starts one box: 127.0.0.2, "IO Box 1", AC-CF-23-00-11-22, password admin (the app's Device
 * default). --second also starts a second box: 127.0.0.3, "IO Box 2", AC-CF-23-00-11-23, admin;
 * a search or configuration datagram that reaches the first box reaches it too, as a broadcast
 * would reach every box on a LAN.
 *
 * Tests start it in-process:
 *
 *   BoxStandIn box = new BoxStandIn("127.0.0.2", "IO Box 1", "ACCF23001122", "admin");
 *   box.start();
 *   ... box.state().isOutputOn(1) ...
 *   box.stop();
 *
 * Binding needs the address on this machine: any 127.x.y.z works on Linux loopback. Both sockets
 * set SO_REUSEADDR before binding, because the app binds 0.0.0.0:1901 with reuse too.
 */
package stubs.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One I/O box on the network: the UDP search port, the TCP command port and a one-second timer
 * tick around a BoxState.
 */
public class BoxStandIn {

	public static final int SEARCH_PORT = 1901;
	public static final int TCP_PORT = 8899;
	public static final String DEFAULT_ADDRESS = "127.0.0.2";
	public static final String DEFAULT_NAME = "IO Box 1";
	public static final String DEFAULT_MAC = "AC-CF-23-00-11-22";
	/** The password Device() assumes for a box found on the LAN. */
	public static final String DEFAULT_PASSWORD = "admin";

	private final String address;
	private final InetAddress inetAddress;
	private final BoxState state;

	private volatile boolean answerSearch = true;
	private volatile boolean verbose = false;
	private final List<BoxStandIn> searchPeers = new CopyOnWriteArrayList<BoxStandIn>();

	private volatile boolean running;
	private DatagramSocket udp;
	private ServerSocket tcp;
	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
	private final List<Thread> threads = new ArrayList<Thread>();

	private final AtomicInteger loginsOk = new AtomicInteger();
	private final AtomicInteger loginsRefused = new AtomicInteger();

	/**
	 * @param address
	 *            its own address, e.g. "127.0.0.2"
	 * @param name
	 *            its name (the first 16 UTF-8 bytes are kept)
	 * @param mac
	 *            "ACCF23001122", "AC-CF-23-00-11-22" or "ac:cf:23:00:11:22"
	 * @param password
	 *            the password the TCP port wants first
	 */
	public BoxStandIn(String address, String name, String mac, String password) {
		this(address, name, parseMac(mac), password);
	}

	public BoxStandIn(String address, String name, byte[] mac6, String password) {
		this.address = address;
		try {
			this.inetAddress = InetAddress.getByName(address);
		} catch (IOException e) {
			throw new IllegalArgumentException("bad address " + address, e);
		}
		if (inetAddress.getAddress().length != 4) {
			throw new IllegalArgumentException("the search frame carries an IPv4 address");
		}
		this.state = new BoxState(mac6, name, password);
	}

	/** A box with the defaults: 127.0.0.2, "IO Box 1", AC-CF-23-00-11-22, "admin". */
	public BoxStandIn() {
		this(DEFAULT_ADDRESS, DEFAULT_NAME, DEFAULT_MAC, DEFAULT_PASSWORD);
	}

	/** "ACCF23001122", "AC-CF-23-00-11-22" or "ac:cf:23:00:11:22" as six bytes. */
	public static byte[] parseMac(String mac) {
		String hex = mac == null ? "" : mac.replace("-", "").replace(":", "").trim();
		if (!hex.matches("[0-9A-Fa-f]{12}")) {
			throw new IllegalArgumentException("bad MAC " + mac);
		}
		byte[] b = new byte[6];
		for (int i = 0; i < 6; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	// ---------------------------------------------------------------- life cycle

	/** Binds UDP 1901 and TCP 8899 on its address and starts serving. */
	public synchronized BoxStandIn start() throws IOException {
		if (running) {
			return this;
		}
		DatagramSocket ds = new DatagramSocket(null);
		ServerSocket ss = null;
		try {
			ds.setReuseAddress(true);
			ds.bind(new InetSocketAddress(inetAddress, SEARCH_PORT));
			ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(inetAddress, TCP_PORT));
		} catch (IOException e) {
			ds.close();
			if (ss != null) {
				ss.close();
			}
			throw e;
		}
		udp = ds;
		tcp = ss;
		running = true;
		startThread("box-udp-" + address, new Runnable() {
			@Override
			public void run() {
				udpLoop();
			}
		});
		startThread("box-tcp-" + address, new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		});
		startThread("box-clock-" + address, new Runnable() {
			@Override
			public void run() {
				clockLoop();
			}
		});
		log("up: " + state.describe());
		return this;
	}

	/** Closes its sockets and connections; the state stays, and start() may run again. */
	public void stop() {
		List<Thread> toJoin;
		synchronized (this) {
			if (!running) {
				return;
			}
			running = false;
			udp.close();
			try {
				tcp.close();
			} catch (IOException e) {
				// closing anyway
			}
			for (Socket s : connections) {
				closeQuietly(s);
			}
			toJoin = new ArrayList<Thread>(threads);
			threads.clear();
		}
		for (Thread t : toJoin) {
			t.interrupt();
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		log("down");
	}

	private void startThread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	// ---------------------------------------------------------------- UDP

	private void udpLoop() {
		byte[] buf = new byte[512];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		while (running) {
			p.setLength(buf.length);
			try {
				udp.receive(p);
			} catch (IOException e) {
				if (running) {
					log("UDP receive failed: " + e);
				}
				return;
			}
			byte[] data = new byte[p.getLength()];
			System.arraycopy(buf, 0, data, 0, data.length);
			SocketAddress from = p.getSocketAddress();
			onDatagram(data, from);
			for (BoxStandIn peer : searchPeers) {
				peer.onDatagram(data, from);
			}
		}
	}

	/**
	 * A datagram that reached the search port, from the sender at from. Public so that a peer box
	 * (or a test) can hand it over as a LAN broadcast would.
	 */
	public void onDatagram(byte[] data, SocketAddress from) {
		if (!running || !answerSearch) {
			return;
		}
		if (BoxFrames.isSearchRequest(data, data.length)) {
			log("search from " + from);
			answer(from);
			return;
		}
		String[] cfg = BoxFrames.parseNetConfig(data, data.length);
		if (cfg != null) {
			state.setWifi(cfg[0], cfg[1]);
			log("network configuration from " + from + ": SSID \"" + cfg[0] + "\"");
			answer(from);
			return;
		}
		log("UDP ignored from " + from + ": " + BoxFrames.hex(data));
	}

	private void answer(SocketAddress to) {
		byte[] f = searchFrame();
		try {
			udp.send(new DatagramPacket(f, f.length, to));
		} catch (IOException e) {
			log("UDP answer failed: " + e);
		}
	}

	/** Its 36-byte search answer as it stands now. */
	public byte[] searchFrame() {
		return BoxFrames.searchAnswer(inetAddress.getAddress(), state.macBytes(),
				state.getDeviceType(), state.nameField());
	}

	// ---------------------------------------------------------------- TCP

	private void acceptLoop() {
		while (running) {
			final Socket s;
			try {
				s = tcp.accept();
			} catch (IOException e) {
				if (running) {
					log("accept failed: " + e);
				}
				return;
			}
			connections.add(s);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						s.setTcpNoDelay(true);
						serve(s.getInputStream(), s.getOutputStream(), true,
								String.valueOf(s.getRemoteSocketAddress()));
					} catch (IOException e) {
						// connection ended
					} finally {
						connections.remove(s);
						closeQuietly(s);
					}
				}
			}, "box-conn-" + address);
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Serves one connection until its stream ends: when passwordFirst, password lines until one
	 * is right (each answered "ok" or "no"), then command frames, each answered by one frame
	 * written at once.
	 */
	private void serve(InputStream in, OutputStream out, boolean passwordFirst, String peer)
			throws IOException {
		BoxFrames.FrameReader reader = new BoxFrames.FrameReader(in);
		log("connection from " + peer);
		if (passwordFirst) {
			while (true) {
				String line = reader.readLine();
				boolean ok = state.checkPassword(line);
				(ok ? loginsOk : loginsRefused).incrementAndGet();
				log("password " + (ok ? "ok" : "wrong") + " from " + peer);
				write(out, (ok ? "ok" : "no").getBytes(StandardCharsets.US_ASCII));
				if (ok) {
					break;
				}
			}
		}
		while (true) {
			BoxFrames.Item item = reader.read();
			if (item.heartbeat) {
				continue;
			}
			if (item.key == null) {
				log("frame with a bad checksum or length dropped");
				continue;
			}
			byte[] reply = state.execute(item.key);
			if (reply == null) {
				log("<- " + BoxFrames.hex(item.key) + "  (no reply)");
				continue;
			}
			byte[] f = BoxFrames.frame(reply);
			log("<- " + BoxFrames.hex(item.key) + "  -> " + BoxFrames.hex(reply));
			write(out, f);
		}
	}

	private static void write(OutputStream out, byte[] data) throws IOException {
		synchronized (out) {
			out.write(data);
			out.flush();
		}
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	// ---------------------------------------------------------------- timers

	private void clockLoop() {
		while (running) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			state.tick(System.currentTimeMillis());
		}
	}

	// ---------------------------------------------------------------- settings and accessors

	/** Its state; tests read and set it directly. */
	public BoxState state() {
		return state;
	}

	public String getAddress() {
		return address;
	}

	/** "AC-CF-23-00-11-22" */
	public String getMac() {
		return state.getMac();
	}

	/**
	 * False: it ignores the LAN search and configuration datagrams, like a box that is not on
	 * this LAN (reachable only through the cloud relay). TCP stays served.
	 */
	public void setAnswerSearch(boolean answerSearch) {
		this.answerSearch = answerSearch;
	}

	/**
	 * Datagrams reaching this box's search port reach the peer too, so one search address finds
	 * both boxes, as a broadcast would on a LAN. The peer answers from its own address.
	 */
	public void addSearchPeer(BoxStandIn peer) {
		if (peer != this && !searchPeers.contains(peer)) {
			searchPeers.add(peer);
		}
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/** Password lines answered "ok". */
	public int getLoginsOk() {
		return loginsOk.get();
	}

	/** Password lines answered "no". */
	public int getLoginsRefused() {
		return loginsRefused.get();
	}

	/** TCP connections open now. */
	public int getOpenConnections() {
		return connections.size();
	}

	private void log(String msg) {
		if (verbose) {
			System.out.println("[box " + address + "] " + msg);
		}
	}

	// ---------------------------------------------------------------- command line

	public static void main(String[] args) throws Exception {
		boolean second = false;
		for (String a : args) {
			if ("--second".equals(a)) {
				second = true;
			} else {
				System.err.println("unknown option " + a + " (see the comment at the top of "
						+ "stubs/server/java/stubs/box/BoxStandIn.java)");
				System.exit(2);
			}
		}
		final List<BoxStandIn> boxes = new ArrayList<BoxStandIn>();
		BoxStandIn box1 = new BoxStandIn();
		boxes.add(box1);
		if (second) {
			BoxStandIn box2 = new BoxStandIn("127.0.0.3", "IO Box 2", "AC-CF-23-00-11-23",
					DEFAULT_PASSWORD);
			box1.addSearchPeer(box2);
			boxes.add(box2);
		}
		for (BoxStandIn b : boxes) {
			b.setVerbose(true);
			b.start();
			System.out.println("I/O box stand-in on " + b.getAddress() + " (UDP " + SEARCH_PORT
					+ ", TCP " + TCP_PORT + "): " + b.state().describe());
		}
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				for (BoxStandIn b : boxes) {
					b.stop();
				}
			}
		}));
		// Runs until killed.
		Object forever = new Object();
		synchronized (forever) {
			while (true) {
				forever.wait();
			}
		}
	}
}
