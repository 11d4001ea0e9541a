/*
 * Short wireless form for NCSGetSimpleWireless and NCSSetSimpleWireless, with a single Key string.
 */
package com.weldevo.SDK;

public class NCSLANDAPSimpleWireless{
	public boolean   WirelessEnable;
	public String SSID;
	public String Key;
	public int     WirelessChannel;
	public int     Authentication;
	public int     Encryption;
	public int     WirelessMode;
}
