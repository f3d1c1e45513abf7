package com.valletor.iotcommunication.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Text for the connection codes that the connections and IOTComm report.
 */
public class ErrorInfo {
	private final Map<String, String> infos = new HashMap<String, String>();

	public ErrorInfo() {
		// LocalConnect / RemoteConnect: the socket could not connect.
		infos.put("error_001", "Could not connect to the device");
		// BaseConnect.run: the connection dropped (heartbeat failed or socket gone).
		infos.put("error_002", "The connection to the device was broken");
		// BaseConnect.closeConnect: closing the socket failed.
		infos.put("error_005", "Could not close the connection");
		// BaseConnect.send: sending on a connection that is not up.
		infos.put("error_006", "Not connected: the data was not sent");
		// IOTComm.sendData: no connection for that MAC, or the write failed.
		infos.put("error_007", "Failed to send data to the device");
	}

	/** The text for a code; a string that is not a known code is returned as it is. */
	public String getErrorInfo(String errorCode) {
		if (errorCode == null) {
			return null;
		}
		String info = infos.get(errorCode);
		return info != null ? info : errorCode;
	}
}
