/*
 * Callback interface that reports an error or event id for a session.
 */
package com.weldevo.lnl;

@SuppressWarnings("deprecation")
public interface EventProc {
	public abstract void EventProcFunction(long ASessionID, int AErrorID, Object aSelf);
    
}
