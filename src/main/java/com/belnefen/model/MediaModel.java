/*
 * Serializable holder for the parts of a content query. The selection text grows in a
 * StringBuffer, and every other part starts null.
 */
package com.belnefen.model;

import android.net.Uri;

import java.io.Serializable;

public class MediaModel implements Serializable {

	private static final long serialVersionUID = 4400454675453137543L;

	public Uri uri=null;
	public String[] projection=null;
	public String sortOrder=null;
	public StringBuffer condition=new StringBuffer();
	public String[] conditionArgs=null;

	public MediaModel(){
	}


}
