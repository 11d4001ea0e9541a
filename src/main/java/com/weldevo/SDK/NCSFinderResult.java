/*
 * Status holder passed alongside INCSFinder setter, reset and survey calls.
 */
package com.weldevo.SDK;

public class NCSFinderResult{
	public int		Status;
	public int		ErrorField;
	public int		WaitTimer;
}
