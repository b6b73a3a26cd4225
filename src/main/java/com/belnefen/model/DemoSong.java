/*
 * Holds one song's metadata in public fields. populate fills it with fixed demo values for a
 * caller-given file path, using Song.KEY_DEMO_ID as the id and a zero duration. It leaves
 * shuffleIndex untouched.
 */
package com.belnefen.model;

import com.belnefen.media.Song;

public class DemoSong {

	public long id;
	public String title;
	public String artist;
	public String album;
	public String path;
	public long albumId;
	public long artistId;
	public long duration;
	public int trackNumber;
	public int shuffleIndex;

	public DemoSong() {
	}

	public void populate(String path) {
		// The id comes from Song, so other code can recognise this entry by comparing against that
		// constant.
		id = Song.KEY_DEMO_ID;
		this.path = path;
		title = "Run To You";
		album = "Run To You";
		artist = "\u110c\u1166\u110b\u1175 \u1111\u1161\u110b\u116f(J.Power)";
		albumId = -99999;
		artistId = -99999;
		duration = 0;
		trackNumber = 1;
	}

}
