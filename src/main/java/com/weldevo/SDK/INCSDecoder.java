/*
 * Native decoder bindings from the NCSDecoder library, loaded when the class initializes;
 * NCSCreateDecoder returns the handle that every other call takes first.
 */
package com.weldevo.SDK;

public class INCSDecoder {
	public native long NCSCreateDecoder(int nDecType);
	public native void NCSDestroyDecoder(long handle);
	public native long NCSInitConfig( long handle, MediaInfo pMInfo, byte[] pbtBufForDec, long uBufForDecSize );
	public native long NCSResetDecoder( long handle );
	public native byte[] NCSDecode( long handle, byte[] pbtBitStream, int iBSStrmLen );
	static {
		System.loadLibrary("NCSDecoder");	
	}
}
