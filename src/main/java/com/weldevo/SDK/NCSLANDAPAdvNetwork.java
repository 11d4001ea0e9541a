/*
 * DDNS, PPPoE and UPnP settings exchanged through NCSGetAdvNetwork and NCSSetAdvNetwork; DDNSIndex
 * is a signed byte, so it cannot hold values above 127.
 */
package com.weldevo.SDK;

public class NCSLANDAPAdvNetwork{
	public boolean         bBMDDNS;
	public boolean         DDNSSetting;
	public byte            DDNSIndex;
	public String          DDNSUID;
	public String          DDNSPWD;
	public String          DDNSServer;
	public boolean         bBMPPPoE;
	public boolean         PPPoESetting;
	public boolean         bBMPPPoEAuth;
	public String          PPPoEUID;
	public String          PPPoEPWD;
	public boolean         bBMUPnP;
	public boolean         UPnPSetting;	
};
