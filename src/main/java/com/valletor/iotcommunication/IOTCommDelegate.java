package com.valletor.iotcommunication;

/**
 * What IOTComm reports to its owner (IotApplication). Called on the main thread, from IOTComm's
 * broadcast receivers.
 */
public interface IOTCommDelegate {

	/** One raw search answer (at least 36 bytes, starting FF 24 01) from the LAN search. */
	void receivedSearchResultData(byte[] data);

	/** The LAN search has timed out; no more answers will come. */
	void searchFinish();

	/** The TCP connection to the device with this MAC is up. */
	void tcpDidConnectSuccessWithMAC(String mac);

	/** Bytes read from the device with this MAC, as they arrived (possibly several frames). */
	void tcpDidReceivedData(byte[] data, String mac);

	/**
	 * Connection news for the device with this MAC: an error code (error_001 … error_007, see
	 * ErrorInfo and IOTComm.getErrorInfo) or a plain message such as "Success to send data".
	 */
	void iotCommunicateInfo(String errinfo, String mac);
}
