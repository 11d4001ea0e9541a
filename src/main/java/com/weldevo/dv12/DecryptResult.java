/*
 * Single-field holder so a call can hand back its result string through szResult.
 */
package com.weldevo.dv12;

public class DecryptResult {
	public String szResult;
}
