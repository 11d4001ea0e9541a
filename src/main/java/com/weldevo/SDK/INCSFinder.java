/*
 * Native bindings to the NCSFinder library for finding cameras and reading or changing their
 * settings. NCSCreateFinder returns a handle that every other method takes as its first argument,
 * and per-camera calls also take an iCamIndex. NCSGetCameraNum returns an int count, and
 * NCSFindCameraIdxByMAC maps a MAC held as an int array to an int index. Getters and setters pass
 * caller-allocated settings objects, and many setters also take an NCSFinderResult.
 */
package com.weldevo.SDK;

import java.io.Serializable;

public class INCSFinder implements Serializable {

	public native long NCSCreateFinder(int emFinType);

	public native void NCSDestroyFinder(long handle);
	public native long NCSFinderSearch(long handle);
	public native int NCSGetCameraNum( long handle );

	/**
	 * Java passes primitives by value, so any value the native side hands back besides the long
	 * result has to come through an array argument, as with piApplicableOptCmd, piMAC, piProcState
	 * and pbAlpha12Enabled.
	 */
	public native long NCSGetLANDAPOptionCmd(long handle, int iCamIndex, int[] piApplicableOptCmd );

	public native long NCSSetFinderCamAuth( long handle, int iCamIndex, String pszLoginID, String pszPasswd );
	public native long NCSFinderVerifyAuth( long handle, int iCamIndex );

	public native long NCSGetCameraNetwork( long handle, int iCamIndex, NCSNetworkInfo ptCamNetwork );
	public native long NCSSetCameraInfo( long handle, int iCamIndex, NCSLANDAPCamInfo ptCamInfo, NCSFinderResult pptFinderResult );
	public native long NCSGetCameraInfo( long handle, int iCamIndex, NCSLANDAPCamInfo ptCamInfo );
	/**
	 * ChangePWDDialog calls this L variant from a background thread, not the UI thread, using the
	 * global finder handle.
	 */
	public native long NCSGetCameraInfoL( long handle, int iCamIndex, NCSLANDAPCamInfo ptCamInfo );
	/**
	 * The MAC travels as an int array, in the same form as the six-int MACAddress field of
	 * NCSLANDAPCamInfo; NCSFindCameraIdxByMAC takes it in that form too.
	 */
	public native long NCSGetCameraMAC( long handle, int iCamIndex, int[] piMAC );
	public native long NCSResetCamera( long handle, int iCamIndex, NCSFinderResult pptFinderResult );
	public native long NCSFactoryResetCamera( long handle, int iCamIndex, NCSFinderResult pptFinderResult );

	public native long NCSGetSimpleWireless(long handle, int iCamIndex, NCSLANDAPSimpleWireless ptSimpleWirelessInfo);
	public native int NCSFindCameraIdxByMAC(long handle, int iMAC[]);

	public native long NCSSetCameraDatetime( long handle, int iCamIndex, NCSLANDAPDatetime ptCamDatetime, NCSFinderResult pptFinderResult );
	public native long NCSGetCameraDatetime( long handle, int iCamIndex, NCSLANDAPDatetime ptCamDatetime );
	public native long NCSSetWireless( long handle, int iCamIndex, NCSLANDAPWireless ptWireless, NCSFinderResult pptFinderResult );
	public native long NCSCommitSettings( long handle, int iCamIndex, NCSFinderResult pptFinderResult );
	public native long NCSSetSimpleWireless( long handle, int iCamIndex, NCSLANDAPSimpleWireless ptSimpleWireless, NCSFinderResult pptFinderResult );
	public native long NCSGetWireless( long handle, int iCamIndex, NCSLANDAPWireless ptWireless );
	public native long NCSGetWirelessCapability( long handle, int iCamIndex, NCSLANDAPWirelessCapability ptWirelessCap );
	public native long NCSInitWirelessSiteSurvey( long handle, int iCamIndex, NCSFinderResult pptFinderResult );
	/**
	 * Unlike most calls here, this returns an int and takes an array of NCSWirelessSiteSurInfo
	 * that the caller allocates and sizes.
	 */
	public native int NCSGetWirelessSiteSurInfo( long handle, int iCamIndex, NCSWirelessSiteSurInfo[] ptWirelessSSI );
	public native long NCSGetWirelessAssociatedStatus( long handle, int iCamIndex, NCSWirelessAssociatedStatus ptWAS );

	public native long NCSGetAdvNetwork(long handle, int iCamIndex, NCSLANDAPAdvNetwork ptAdvNetwork);
	public native long NCSSetAdvNetwork(long handle, int iCamIndex, NCSLANDAPAdvNetwork ptAdvNetwork, NCSFinderResult pptFinderResult);
	public native int NCSGetDDNSProvidersCount(long handle, int iCamIndex);
	public native String NCSGetDDNSProviderName(long handle, int iCamIndex, int iProviderIdx);


	public native long NCSQueryNetworkStatus(long handle, int iCamIndex, NCSCamNetworkStatus ptNWStatus);

	public native long NCSAlpha12Search(long handle);
	public native long NCSAlpha12SetSubDN( long handle, int iCamIndex, String pszSearchURL, NCSFinderResult pptFinderResult );
	public native long NCSAlpha12QueryProcState( long handle, int iCamIndex, int[] piProcState );
	public native String NCSQueryAlpha12URL( long handle, int iCamIndex );

	public native long NCSChangeAdminPassword(long handle, int iCamIndex, String pszOldPasswd, String pszNewPasswd, NCSFinderResult pptFinderResult );

	public native long NCSGetAlpha12Enabled(long handle, int iCamIndex, boolean[] pbAlpha12Enabled);
	public native long NCSEnableAlpha12(long handle, int iCamIndex, boolean bEnable, NCSFinderResult pptFinderResult);

	static {
		// System.loadLibrary runs once, when the class is first initialized; if the library cannot
		// be found it throws UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("NCSFinder");
	}
}
