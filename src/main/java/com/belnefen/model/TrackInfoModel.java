/*
 * Holds six text fields describing a track, all starting null.
 */
package com.belnefen.model;

public class TrackInfoModel {


public String format;
public String sampleRate;
public String album;
public String artist;
public String title;
public String runningTime;

public TrackInfoModel() {
	
	}

}
