/*
 * Fields passed to INCSFinder.NCSQueryNetworkStatus for Ethernet and PPPoE state.
 */
package com.weldevo.SDK;

public class NCSCamNetworkStatus {
	public int			Eth0IPState;
	public int			PPPoEState;
	public String		Eth0IP;
	public String		PPPoEIP;
	public int			ErrorCode;
}
