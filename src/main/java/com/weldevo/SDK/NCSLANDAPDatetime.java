/*
 * Date, time zone and NTP fields for NCSSetCameraDatetime and NCSGetCameraDatetime.
 */
package com.weldevo.SDK;

public class NCSLANDAPDatetime{	
	public boolean     DST;
	public boolean     NTPEnable;
	public String      NTPServer;
	public int       CurTime;
	public short      Timezone;
};
