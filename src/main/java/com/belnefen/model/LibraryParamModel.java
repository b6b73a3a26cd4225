/*
 * Holds two integer types, -1 until set, and two string keys that start null.
 */
package com.belnefen.model;

public class LibraryParamModel {

	public int callType=-1;
	public int libraryType=-1;
	public String key=null;
	public String extraKey=null;

	public LibraryParamModel(){
	}

}
