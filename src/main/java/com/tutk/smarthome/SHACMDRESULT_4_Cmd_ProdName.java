/*
 * Command result wrapping an SPRODNAME that is created empty at construction.
 */
package com.tutk.smarthome;

public class SHACMDRESULT_4_Cmd_ProdName extends SHACMDRESULT {

	public SPRODNAME  _3_prod_name;
	
	public SHACMDRESULT_4_Cmd_ProdName() {
		super();
		_3_prod_name = new SPRODNAME();
	}
	
}
