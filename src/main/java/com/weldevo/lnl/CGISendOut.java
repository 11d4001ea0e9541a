/*
 * Callback interface that receives a CGI command's output string for a session.
 */
package com.weldevo.lnl;

public interface CGISendOut 
{
	public abstract void CGI_SendOut_Data(long SessionID, int iCmdID, String outcmd, int iAppLink);
}
