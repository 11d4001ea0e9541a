/*
 * Camera description exchanged through NCSGetCameraInfo, NCSGetCameraInfoL and NCSSetCameraInfo.
 * It extends NCSNetworkInfo, so a single object also carries the IP and DNS settings.
 */
package com.weldevo.SDK;

public class NCSLANDAPCamInfo extends NCSNetworkInfo {
	public String      ModelName;
	public String      CameraName;
	public String      BrandName;
	public int           Datetime;
	public short          Timezone;
	public byte           DST;
	public String      FWVer;
	public short                      CamSettingsType;
	/**
	 * These two constants are static and are not part of the per-object data, even though they sit
	 * among the instance fields.
	 */
	public static final int                   DEFSET_LANDAP = 0;
	public static final int                   SET_CLOUD = 1;
	public short                      SecureType;

	/**
	 * Allocated at construction, so the native side gets a six-element array without the caller
	 * creating one; each element holds one MAC value as an int.
	 */
	public int[] MACAddress = new int[6];

	public short                      ProdType;
	public int                   ProdHWSpec;
	public String                      ProdName;

	public String           id;
	public String               LNLURL;				
	public String               LNLVer;

	public int   flag;
	public int   WebPort;
	public int   fixedIndex;
		
};
