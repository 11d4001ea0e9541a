/*
 * Full wireless settings for NCSGetWireless and NCSSetWireless; unlike the simple form, it holds
 * four WEP key strings, a separate WPAKey and TxRate.
 */
package com.weldevo.SDK;

public class NCSLANDAPWireless{
	public boolean WirelessEnable;
	public String SSID;
	public int    WirelessChannel;
	public int    Authentication;
	public int    Encryption;

	public int    TxRate;

	public int    WEPKeyFormat;
	public int    WEPDefKey;
	public String WEPKey1;
	public String WEPKey2;
	public String WEPKey3;
	public String WEPKey4;
	public int    WEPKeyLen;

	public String WPAKey;
	
	public int WirelessMode;
};
