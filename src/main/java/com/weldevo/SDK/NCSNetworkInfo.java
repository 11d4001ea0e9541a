/*
 * IP, DHCP and DNS fields for NCSGetCameraNetwork, and the base class of NCSLANDAPCamInfo.
 */
package com.weldevo.SDK;

public class NCSNetworkInfo{
	public byte	Reserved;
	public boolean	bCamUseDHCP;
	public String szCamIP;
	public String szCamSubnetMask;
	public String szCamGateway;
	public byte	CustomizedDNS;
	public String szCamDNS1;
	public String szCamDNS2;
};
