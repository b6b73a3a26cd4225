package com.belnefen.media;

import android.text.TextUtils;

import com.belnefen.constants.MediaConstants;

import java.io.Serializable;

/**
 * Describes which media should be loaded and for which screen.
 * Instances are created through {@link Builder} and can be copied for another
 * screen with {@link #copyNewToScreen(int)}.
 */
public class MediaBuilder implements Serializable {

	/**
	 * Keep this value unchanged while serialized instances may exist, because a different value
	 * makes them fail to deserialize.
	 */
	private static final long serialVersionUID = 3770256152863429768L;

	// Type of media this object describes
	private int type;

	// Unique ID for mediaDataObject
	private long lKey;

	// This is String key for media data
	private String sKey;

	// What column name is associated with this data
	private String keyColumn;

	// Screen in which this object is used to populate data
	private int exeScreen;

	// Extra long argument
	private long lExtraArg;
	// Extra flag for shuffle
	private boolean isShuffle;
	// Title corresponding to this ID
	private String title;
	// Was the song selected by user?
	private boolean isSpecificSong;

	// Condition attributes used to populate data.
	private String[] conditionArgs;

	// CONSTRUCTOR
	private MediaBuilder(Builder builder) {
		// This holds the builder's conditionArgs array itself, so later writes to that array show
		// up in this object too.
		this.type = builder.type;
		this.lKey = builder.lKey;
		this.sKey = builder.sKey;
		this.keyColumn = builder.keyColumn;
		this.exeScreen = builder.exeScreen;
		this.lExtraArg = builder.lExtraArg;
		this.isShuffle = builder.isShuffle;
		this.title = builder.title;
		this.isSpecificSong = builder.isSpecificSong;
		this.conditionArgs = builder.conditionArgs;
	}

	public int getType() {
		return this.type;
	}

	public long getLKey() {
		return this.lKey;
	}

	public String getSKey() {
		return this.sKey;
	}

	public String getKeyColumn() {
		return this.keyColumn;
	}

	public int getExeScreen() {
		return this.exeScreen;
	}

	public long getLExtraArg() {
		return this.lExtraArg;
	}

	public boolean getIsShuffle() {
		return this.isShuffle;
	}

	public String getTitle() {
		return this.title;
	}

	public boolean getIsSpecificSong() {
		return this.isSpecificSong;
	}

	/**
	 * The stored array is returned, not a copy, so writing into it alters this object.
	 */
	public String[] getConditionArgs() {
		return this.conditionArgs;
	}

	public void setIsShuffle(boolean isShuffle) {
		this.isShuffle = isShuffle;
	}

	public void setLExtraArg(long lExtraArg) {
		this.lExtraArg = lExtraArg;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIsSpecificSong(boolean isSpecificSong) {
		this.isSpecificSong = isSpecificSong;
	}

	public void setConditionArgs(String[] conditionArgs) {
		this.conditionArgs = conditionArgs;
	}

	/**
	 * Only type, keyColumn, lKey, sKey, the shuffle flag and the condition args decide the result.
	 * Screen, extra argument, title and the specific-song flag are ignored. A null argument throws
	 * NullPointerException.
	 */
	public boolean equalMediaObject(MediaBuilder oldMediaBuilder) {

		if (oldMediaBuilder.getType() == this.type
				&& TextUtils.equals(oldMediaBuilder.getKeyColumn(), this.keyColumn)
				&& oldMediaBuilder.getLKey() == this.lKey
				&& TextUtils.equals(oldMediaBuilder.getSKey(), this.sKey)
				&& oldMediaBuilder.getIsShuffle() == this.isShuffle) {

			// Now compare the conditions which are strings (in the order
			// they are passed)
			String[] oldMediaConditionArgs = oldMediaBuilder
					.getConditionArgs();
			if ((oldMediaConditionArgs == null)
					|| (this.conditionArgs == null)
					|| (oldMediaConditionArgs.length != this.conditionArgs.length)) {
				// Condition args are only compared element by element when
				// both are present with the same length; otherwise equal.
				return true;
			}

			for (int i = 0; i < oldMediaConditionArgs.length; i++) {
				if (!TextUtils.equals(oldMediaConditionArgs[i], this.conditionArgs[i])) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	// Method to copy this object into another object for a screen
	public MediaBuilder copyNewToScreen(int screen) {
		return this.copyNewToScreen(screen, this.lExtraArg, this.isShuffle);
	}

	public MediaBuilder copyNewToScreen(int screen, long lExtraArg) {
		return this.copyNewToScreen(screen, lExtraArg, this.isShuffle);
	}

	public MediaBuilder copyNewToScreen(int screen, boolean isShuffle) {
		return this.copyNewToScreen(screen, this.lExtraArg, isShuffle);
	}

	/**
	 * isSpecificSong is not carried over, so the copy always has it false. The conditionArgs array
	 * is shared with this object rather than duplicated.
	 */
	public MediaBuilder copyNewToScreen(int screen, long lExtraArg,
			boolean isShuffle) {
		return new Builder().type(this.type)
				.lKey(this.lKey).sKey(this.sKey).keyColumn(this.keyColumn)
				.lExtraArg(lExtraArg).exeScreen(screen).isShuffle(isShuffle)
				.title(this.title).conditionArgs(this.conditionArgs).build();
	}

	/**
	 * The specific-song flag and the condition args are left out of this text.
	 */
	@Override
	public String toString() {
		String mediaObjectInfo = "Type : " + this.type;
		mediaObjectInfo += ", LKey : " + this.lKey;
		mediaObjectInfo += ", SKey : " + this.sKey;
		mediaObjectInfo += ", KeyColumn : " + this.keyColumn;
		mediaObjectInfo += ", lExtraArg : " + this.lExtraArg;
		mediaObjectInfo += ", ExeScreen : " + this.exeScreen;
		mediaObjectInfo += ", Shuffle : " + this.isShuffle;
		mediaObjectInfo += ", Title : " + this.title;
		return mediaObjectInfo;
	}

	/**
	 * POJO builder class
	 */
	public static class Builder {
		/**
		 * Fields never set keep these markers. For example, new Builder().type(2).build() has lKey
		 * -9999, sKey "invalid-x" and exeScreen -9, while title and conditionArgs stay null.
		 */
		private int type = MediaConstants.INVALID_INT_DATA; // Default value for Init
		private long lKey = MediaConstants.INVALID_LONG_DATA;
		private String sKey = MediaConstants.INVALID_STRING_DATA;
		private String keyColumn = MediaConstants.INVALID_STRING_DATA;
		private int exeScreen = MediaConstants.INVALID_INT_DATA;
		private long lExtraArg = MediaConstants.INVALID_LONG_DATA;
		private boolean isShuffle = false;
		private String title;
		private boolean isSpecificSong = false;
		private String[] conditionArgs = null;

		// builder methods for setting attributes

		public Builder type(int type) {
			this.type = type;
			return this;
		}

		public Builder exeScreen(int exeScreen) {
			this.exeScreen = exeScreen;
			return this;
		}

		public Builder lKey(long lkey) {
			this.lKey = lkey;
			return this;
		}

		public Builder sKey(String sKey) {
			this.sKey = sKey;
			return this;
		}

		public Builder keyColumn(String keyColumn) {
			this.keyColumn = keyColumn;
			return this;
		}

		public Builder lExtraArg(long lExtraArg) {
			this.lExtraArg = lExtraArg;
			return this;
		}

		public Builder isShuffle(boolean isShuffle) {
			this.isShuffle = isShuffle;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder isSpecificSong(boolean isSpecificSong) {
			this.isSpecificSong = isSpecificSong;
			return this;
		}

		public Builder conditionArgs(String[] conditionArgs) {
			this.conditionArgs = conditionArgs;
			return this;
		}

		// return the finally constructed MediaObject object
		public MediaBuilder build() {
			return new MediaBuilder(this);
		}

	}

}
