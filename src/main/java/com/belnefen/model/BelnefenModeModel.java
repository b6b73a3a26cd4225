/*
 * Holds three public integer settings named DNS, SSD and HDR.
 */
package com.belnefen.model;

public class BelnefenModeModel {


	public int DNS;
	public int SSD;
	public int HDR;

	public BelnefenModeModel(){

	}


}
