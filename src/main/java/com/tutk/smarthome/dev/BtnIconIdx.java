/*
 * Maps a switch button's disconnected, off and on states to icon indices 0, 1 and 2.
 */
package com.tutk.smarthome.dev;

public enum BtnIconIdx {
	ButtonIdx_Disconnect(0),
	ButtonIdx_OFF(1),
	ButtonIdx_ON(2);
	
	private int value;
	
	private BtnIconIdx(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
