/*
 * Result of NCSSIPGetLimitInfo, read after an NCS_RELAY_MODE event.
 */
package com.weldevo.dv12;

public class LIMIT_INFO {
	public int Duration;
	public int Interval;
}
