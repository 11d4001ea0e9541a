/*
 * Fields passed to INCSFinder.NCSGetWirelessAssociatedStatus.
 */
package com.weldevo.SDK;

public class NCSWirelessAssociatedStatus{
	public int AssociatedStatus;
	public int WirelessModuleStatus;
	public String szSSID;
};
