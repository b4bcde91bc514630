/*
 * Names the command opcodes 1 through 6; getValue gives the integer stored in
 * SHACMDRESULT.operation.
 */
package com.tutk.smarthome;

public enum hACommandOPCode {
	cmdOP_PassiveMode(1),
	cmdOP_ReportDevClass(2),
	cmdOP_ReportDevProduct(3),
	cmdOP_ReportOutletsNum(4),
	cmdOP_ToDoSwitch(5),
	cmdOP_ToUpdateStatus(6);
	
	private int value;
	
	private hACommandOPCode(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
