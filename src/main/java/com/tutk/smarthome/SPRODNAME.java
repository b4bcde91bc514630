/*
 * Product name bytes with a separate length; both fields are package-private.
 */
package com.tutk.smarthome;

public class SPRODNAME {
	
	byte[] 	pName;
	int		nNameLen;
	
}
