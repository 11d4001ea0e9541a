/*
 * One site-survey entry; NCSGetWirelessSiteSurInfo takes an array of these.
 */
package com.weldevo.SDK;

public class NCSWirelessSiteSurInfo{
	public int WirelessMode;
	public int Channel;
	public int SignalStrength;
	public int Authentication;
	public int Encryption;
	public String SSID;
};
