/*
 * Pairs a MAC string with a raw byte payload, both set only by the constructor.
 */
package com.valletor.newiot.bean;

public class DMessage {
	
	private String mac ;
	private byte[] data ;
	
	public DMessage(String mac,byte[] data){
		this.mac = mac ;
		this.data = data ;
	}
	
	public byte[] getData(){
		return data ;
	}
	public String getMac(){
		return mac ;
	}
}
