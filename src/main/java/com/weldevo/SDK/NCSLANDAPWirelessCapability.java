/*
 * All-int capability record passed to INCSFinder.NCSGetWirelessCapability.
 */
package com.weldevo.SDK;

public class NCSLANDAPWirelessCapability{
	public int WirelessMode;
	public int Authentication;
	public int EncryptionMode;
	public int TXRate;
	public int WEPKeyLength;
	public int WEPKeyFormat;
	public int WEPDefKey;
	public int ChannelRange;
};
