/*
 * Reports LAN search progress: updates carrying a found device's SIOTCDEVINFO, completion, or
 * timeout.
 */
package com.tutk.smarthome;

public interface LanSearchResultObserver {

	void timeoutLanSearch();
	
	void lanSearchUpdate(SIOTCDEVINFO devInfo);
	
	void lanSearchCompleted();
	
}
