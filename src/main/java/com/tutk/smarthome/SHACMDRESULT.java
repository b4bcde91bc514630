/*
 * Common header for parsed command results: stage, length and opcode, with subclasses adding
 * payloads.
 */
package com.tutk.smarthome;

public class SHACMDRESULT {
	
	public int stage;
	public int	cmdLength;
	public int 	operation;	// hACommandOPCode Value
	
}
