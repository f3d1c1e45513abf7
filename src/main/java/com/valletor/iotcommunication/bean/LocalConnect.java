/*
 * Opens a LAN TCP connection to a device and then sends its password followed by CRLF as UTF-8. If
 * the connection is already live it returns true without reconnecting.
 */
package com.valletor.iotcommunication.bean;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class LocalConnect extends BaseConnect {

	public LocalConnect(String host, String mac, String pasd, int port,
			boolean isLocal) {
		super(host, mac, pasd, port, isLocal);
	}

	@Override
	public boolean connect(int timeOut) {
		if (!isConnect()) {

			socket = new Socket();
			SocketAddress sa = new InetSocketAddress(host, port);
			try {
				if (socket == null) {
					return false;
				}
				try {
					socket.setKeepAlive(true);
					// The 5 s read timeout keeps the reader loop from blocking forever; timeOut
					// bounds only the connect.
					socket.setSoTimeout(1000 * 5);
					socket.connect(sa, timeOut);
					os = socket.getOutputStream();
					is = socket.getInputStream();
					close = false;
				} catch (NullPointerException e) {
					return false;
				}

			} catch (IOException e) {
				// A failed attempt gives the listener two breaks: "Connect is closed" from
				// closeConnect, then error_001.
				closeConnect();
				if (rListener != null) {
					rListener.connectBreak("error_001", mac);

				}
				e.printStackTrace();
				return false;
			}
			if (rListener != null) {
				rListener.connectSuccess(mac);

			}
			stateChecker = new ConnectWatcher();
			// Reader and watcher start only after a successful connect. The password goes out
			// afterwards, and its send result does not change the return value.
			this.start();
			stateChecker.start();
			try {
				send((pasd + "\r\n").getBytes("utf-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				closeConnect();
				return false;
			}

		}

		return true;
	}

}
