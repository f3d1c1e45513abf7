/*
 * Holds one TCP connection to a device and runs as its reader thread. run() reads up to 1024 bytes
 * at a time and hands each chunk to the listener until the connection is closed or judged broken.
 * Subclasses open the socket in connect(), then start this thread and a ConnectWatcher.
 * isConnect() combines the watcher's flag with the socket state. send() and the watcher share one
 * lock so heartbeat and data writes do not interleave.
 */
package com.valletor.iotcommunication.bean;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseConnect extends Thread {

	/**
	 * Held around every write to os by send() and the watcher.
	 */
	private final ReentrantLock reentrantLock = new ReentrantLock();
	protected ConnectWatcher stateChecker;

	final String TAG = BaseConnect.class.getSimpleName();
	String host;
	int port;
	String pasd;
	String mac;
	boolean isLocal;
	Socket socket;
	/**
	 * Set by closeConnect() and checked at the top of each run() pass to stop the reader.
	 */
	boolean close;
	OutputStream os;
	InputStream is;

	ReceiveDataListener rListener;

	public BaseConnect(String host, String mac, String pasd, int port,
			boolean isLocal) {
		this.host = host;
		this.mac = mac;
		this.pasd = pasd;
		this.port = port;
		this.isLocal = isLocal;
	}

	public interface ReceiveDataListener {
		void onReceive(byte[] data, String mac);

		void connectSuccess(String mac);

		void connectBreak(String info, String mac);

	}

	@Override
	public void run() {
		while (true) {
			if (close) {
				return;
			}

			// A failed heartbeat or end of stream makes this false; the reader then closes the
			// socket, reports error_002 and ends.
			if (!isConnect()) {
				close = true;
				closeConnect();
				if (rListener != null) {
					rListener.connectBreak("error_002", mac);

				}
				return;
			}
			try {
				if (is != null) {
					byte[] data = new byte[1024];
					int len = 0;
					try {
						// The 5 s socket timeout makes this throw when no data arrives; that
						// IOException is only printed and the loop rechecks the state. A read of
						// -1 clears the watcher's flag, so the next pass takes the error_002 path.
						len = is.read(data, 0, data.length);
					} catch (NullPointerException e) {
						Log.d(TAG, "------------>catch null");
						e.printStackTrace();
						return;
					}
					if (len > 0) {
						byte[] tmp = new byte[len];
						System.arraycopy(data, 0, tmp, 0, len);
						if (rListener != null) {
							rListener.onReceive(tmp, mac);
						}
					} else if (len < 0) {
						stateChecker.isConnected = false;
					}
				} else {
					return;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public abstract boolean connect(int timeOut);

	/**
	 * Returns true when there is no socket or it closes cleanly, reporting "Connect is closed". On
	 * an IOException it reports error_005, resets close and returns false.
	 */
	public boolean closeConnect() {
		if (socket != null) {
			try {
				close = true;
				socket.close();
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
				socket = null;
				os = null;
				is = null;
				if (rListener != null) {
					rListener.connectBreak("Connect is closed", mac);

				}
				return true;

			} catch (IOException e) {
				if (rListener != null) {
					rListener.connectBreak("error_005", mac);

				}
				e.printStackTrace();
				close = false;
				return false;
			}
		}
		return true;
	}

	public boolean send(byte[] data) {
		// Writes are refused with error_006 while disconnected; otherwise data is written and
		// flushed under the shared lock.
		if (!isConnect()) {
			if (rListener != null) {
				rListener.connectBreak("error_006", mac);
			}
			return false;
		}

		try {
			reentrantLock.lock();

			os.write(data);
			os.flush();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "write----------------->IOException ");
			e.printStackTrace();
			return false;
		} finally {
			reentrantLock.unlock();
		}

	}

	public boolean isConnect() {
		try {
			// Before a watcher exists only the socket decides; any exception counts as
			// disconnected.
			if (stateChecker == null || stateChecker.isConnected()) {
				if (socket != null && socket.isConnected()) {
					return true;
				}
			}
		} catch (Exception e) {
		}

		return false;
	}

	public String getMac() {
		return mac;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setrListener(ReceiveDataListener rListener) {
		this.rListener = rListener;
	}

	/**
	 * Writes a heartbeat byte every 15 seconds; marks the connection broken on failure.
	 */
	protected class ConnectWatcher extends Thread {
		private boolean isConnected = true;

		private int times;

		@Override
		public void run() {

			while (true) {
				try {
					Thread.sleep(1000 * 15);
					// While send() holds the lock the heartbeat is skipped and retried after 20 s
					// more. Any exception, such as a failed write, ends this thread.
					if (reentrantLock.isLocked()) {
						System.out.println("-------------------------------isLocked"
								+ "------------------------------");
						Thread.sleep(1000 * 20);
						continue;
					} else {
						reentrantLock.lock();
						os.write(0xFF);
						reentrantLock.unlock();
					}


					times++;
					Log.d(TAG, "------------>mac:" + mac + "  times:" + times);
				} catch (Exception e) {
					Log.e(TAG, "------------>mac:" + mac
							+ " connect has broken");
					times = 0;
					isConnected = false;
					if (reentrantLock.isHeldByCurrentThread()) {
						reentrantLock.unlock();
					}
					e.printStackTrace();
					break;
				}

			}
		}

		public boolean isConnected() {
			return isConnected;
		}

	}
}
