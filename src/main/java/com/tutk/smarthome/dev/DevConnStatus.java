package com.tutk.smarthome.dev;

/**
 * Connection state of a SmartDevBase. toString() gives the plain name, which some screens show as
 * button text.
 */
public enum DevConnStatus {
	DevDisconnected,
	DevConnecting,
	DevConnected,
	DevConntError,
	DevConntPwdError
}
