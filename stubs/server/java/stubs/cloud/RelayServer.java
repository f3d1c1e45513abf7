/*
 * Part of the cloud STAND-IN (see CloudStandIn): the TCP relay (port 8900) that lets the app
 * reach a box away from its LAN.
 *
 * One connection per box session. The app (RemoteConnect) connects and sends the 70-byte block
 * (RelayBlock). The relay answers with one short text, which IotApplication.remoteDeviceState
 * compares as a whole:
 *   $0        the block cannot be read, or the account or its (plain) password is wrong
 *   $3        the MAC is not a box the server knows, or that box is disabled
 *   $4        the account does not own the MAC (not on its list, or activated by another account)
 *   $2        the box does not answer at the address the registry gives (connect, or no ok/no)
 *   $5        the box answered, but refused the password the server holds for it ("no")
 *   $1<name>  the box is online; name is the account's name for it (else the box's own)
 * Before $1 the relay connects to the box (TCP, the registry's address and port, 8899), sends it
 * the stored password line ("password\r\n": the account's stored "pass" for that device, else
 * the registry's) and consumes the box's "ok"/"no", so that neither reaches the app. After $1 it
 * copies bytes both ways unchanged (command frames, the app's FF heartbeat, the box's replies)
 * until either side closes. After any other code it closes the connection.
 */
package stubs.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class RelayServer {

	/** Time the app has to send its block. */
	static final int BLOCK_TIMEOUT_MS = 10 * 1000;
	/** Time to connect to a box, and for the box's ok/no. */
	static final int BOX_TIMEOUT_MS = 3 * 1000;

	private final CloudState state;
	private final ServerSocket server;
	private final ExecutorService pool;
	private final Set<Socket> live = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
	private volatile boolean running = true;

	RelayServer(CloudState state, String host, int port) throws IOException {
		this.state = state;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, port));
		pool = Executors.newCachedThreadPool(CloudStandIn.daemonThreads("cloud-relay"));
		pool.execute(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		});
	}

	int getPort() {
		return server.getLocalPort();
	}

	void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Socket s : live) {
			closeQuietly(s);
		}
		pool.shutdownNow();
	}

	private void acceptLoop() {
		while (running) {
			final Socket app;
			try {
				app = server.accept();
			} catch (IOException e) {
				if (running) {
					CloudStandIn.log("relay: accept failed: " + e);
				}
				return;
			}
			live.add(app);
			pool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						session(app);
					} finally {
						closeQuietly(app);
						live.remove(app);
					}
				}
			});
		}
	}

	/** Route taken for a decoded block: a refusal code, or where the box is and what to send. */
	static class Route {
		String code;
		String host;
		int port;
		String boxPassword;
		String name;
	}

	/** Decides the answer for a block from the state alone (no network). */
	Route route(RelayBlock block) {
		Route r = new Route();
		synchronized (state) {
			CloudState.Account a = state.authPlain(block.account, block.password);
			if (a == null) {
				r.code = "$0";
				return r;
			}
			CloudState.Box box = state.boxes.get(block.mac);
			if (box == null || !box.enabled) {
				r.code = "$3";
				return r;
			}
			CloudState.Dev dev = a.devices.get(block.mac);
			if (dev == null || (box.owner != null && !box.owner.equals(a.account))) {
				r.code = "$4";
				return r;
			}
			r.host = box.address;
			r.port = box.port;
			r.boxPassword = isEmpty(dev.pass) ? box.password : dev.pass;
			r.name = isEmpty(dev.name) ? box.name : dev.name;
		}
		return r;
	}

	private void session(Socket app) {
		String who = String.valueOf(app.getRemoteSocketAddress());
		try {
			app.setSoTimeout(BLOCK_TIMEOUT_MS);
			InputStream appIn = app.getInputStream();
			OutputStream appOut = app.getOutputStream();
			byte[] coded = readFully(appIn, RelayBlock.LENGTH);
			if (coded == null) {
				CloudStandIn.log("relay " + who + ": closed before its 70-byte block");
				return;
			}
			RelayBlock block;
			try {
				block = RelayBlock.decode(coded);
			} catch (IllegalArgumentException e) {
				answer(appOut, "$0", who, "unreadable block");
				return;
			}
			Route r = route(block);
			String what = "mac " + block.mac + ", account " + block.account;
			if (r.code != null) {
				answer(appOut, r.code, who, what);
				return;
			}

			Socket box = new Socket();
			live.add(box);
			try {
				try {
					box.connect(new InetSocketAddress(r.host, r.port), BOX_TIMEOUT_MS);
					box.setSoTimeout(BOX_TIMEOUT_MS);
				} catch (IOException e) {
					answer(appOut, "$2", who, what + ": box at " + r.host + ":" + r.port
							+ " does not answer (" + e.getMessage() + ")");
					return;
				}
				InputStream boxIn = box.getInputStream();
				OutputStream boxOut = box.getOutputStream();
				String reply;
				try {
					boxOut.write((r.boxPassword + "\r\n").getBytes(StandardCharsets.UTF_8));
					boxOut.flush();
					reply = readPasswordReply(boxIn);
				} catch (IOException e) {
					reply = null;
				}
				if (reply == null) {
					answer(appOut, "$2", who, what + ": box at " + r.host + ":" + r.port
							+ " gave no ok/no");
					return;
				}
				if (!reply.equals("ok")) {
					answer(appOut, "$5", who, what + ": box refused the stored password");
					return;
				}
				answer(appOut, "$1" + r.name, who, what + ": box online, passing bytes");
				app.setSoTimeout(0);
				box.setSoTimeout(0);
				pipe(app, box);
			} finally {
				closeQuietly(box);
				live.remove(box);
			}
		} catch (SocketTimeoutException e) {
			CloudStandIn.log("relay " + who + ": no block within " + BLOCK_TIMEOUT_MS + " ms");
		} catch (IOException e) {
			if (running) {
				CloudStandIn.log("relay " + who + ": " + e);
			}
		}
	}

	private static void answer(OutputStream out, String code, String who, String why)
			throws IOException {
		CloudStandIn.log("relay " + who + ": " + code + " (" + why + ")");
		out.write(code.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** "ok" or "no" (lower case, trimmed) once the box has sent two letters; null on EOF/timeout. */
	private static String readPasswordReply(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		byte[] buf = new byte[64];
		try {
			while (true) {
				int n = in.read(buf);
				if (n < 0) {
					return null;
				}
				sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
				String s = sb.toString().trim().toLowerCase(Locale.US);
				if (s.startsWith("ok")) {
					return "ok";
				}
				if (s.startsWith("no")) {
					return "no";
				}
				if (s.length() >= 2) {
					return s;
				}
			}
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	/** Copies bytes both ways until one side ends, then closes both. */
	private void pipe(final Socket app, final Socket box) {
		Thread up = new Thread(new Runnable() {
			@Override
			public void run() {
				copy(app, box);
			}
		}, "cloud-relay-up");
		up.setDaemon(true);
		up.start();
		copy(box, app);
		closeQuietly(app);
		closeQuietly(box);
		try {
			up.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void copy(Socket from, Socket to) {
		byte[] buf = new byte[1024];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side went away
		} finally {
			closeQuietly(from);
			closeQuietly(to);
		}
	}

	private static byte[] readFully(InputStream in, int len) throws IOException {
		byte[] b = new byte[len];
		int off = 0;
		while (off < len) {
			int n = in.read(b, off, len - off);
			if (n < 0) {
				return null;
			}
			off += n;
		}
		return b;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
