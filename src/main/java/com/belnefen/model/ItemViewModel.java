/*
 * Groups one image view, two text views and a long key.
 */
package com.belnefen.model;

import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewModel {

	public ImageView albumArt;
	public TextView mainText;
	public TextView subText;
	public long key;


}
