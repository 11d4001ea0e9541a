/*
 * Plain holder pairing an error number with response text and an event code.
 */
package com.weldevo.dv12;

public class CFG_RES{
	public int iErrno;
	public String pszResponse;
	public int		iEvent;
}
