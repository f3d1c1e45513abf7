/*
 * Opens a non-local TCP connection with the same socket setup, failure reporting and thread
 * start-up as LocalConnect, but sends no password.
 */
package com.valletor.iotcommunication.bean;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class RemoteConnect extends BaseConnect {
	public RemoteConnect(String host, String mac, String pasd, int port,
			boolean isLocal) {
		super(host, mac, pasd, port, isLocal);
	}

	@Override
	public boolean connect(int timeOut) {

		// A live connection is kept and counted as success.
		if (!isConnect()) {

			socket = new Socket();
			SocketAddress sa = new InetSocketAddress(host, port);
			try {
				if (socket == null) {
					return false;
				}
				try {
					socket.setKeepAlive(true);
					socket.setSoTimeout(1000 * 5);
					socket.connect(sa, timeOut);
					os = socket.getOutputStream();
					is = socket.getInputStream();
					close = false;
				} catch (NullPointerException e) {
					return false;
				}

			} catch (IOException e) {
				// closeConnect reports "Connect is closed" before error_001, so a failed attempt
				// yields two breaks.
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
			// A Thread can be started only once, so each object goes through this start-up once;
			// IOTComm creates a new object for every connect.
			this.start();
			stateChecker.start();
			System.out.println("RemoteConnect---------->end");

			return true;

		} else {
			return true;
		}
	}

}
