/*
 * Holds six tag text fields, each starting as an empty string instead of null.
 */
package com.belnefen.model;

public class TagInfoModel {


public String title="";
public String track="";
public String year="";
public String genre="";
public String artist="";
public String album="";

public TagInfoModel() {
	
	}

}
