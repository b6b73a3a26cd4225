/*
 * Saves a folder-type MediaBuilder and reads it back, compares two builders made from separate
 * string objects, and checks one section-letter case.
 */
package com.belnefen.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnefen.media.MediaBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the saved playlist, the play request and the song sections rest on. */
@RunWith(RobolectricTestRunner.class)
public class MediaDataTest {

	private static MediaBuilder folder(String keyColumn, String sKey, String... args) {
		return new MediaBuilder.Builder().type(13).keyColumn(keyColumn).sKey(sKey).conditionArgs(args).build();
	}

	@Test
	public void savedConditionArgsComeBackWithCommasAndEmptyOnes() {
		MediaSharedPreference.setMediabuilder(RuntimeEnvironment.getApplication(),
				folder("_data", "Music", "/Music/Crosby, Stills & Nash/%", ""));
		assertArrayEquals(new String[]{"/Music/Crosby, Stills & Nash/%", ""},
				MediaSharedPreference.getMediabuilder(RuntimeEnvironment.getApplication()).getConditionArgs());
	}

	@Test
	public void equalTextInOtherStringsIsTheSameMedia() {
		// new String gives distinct objects, so equalMediaObject passes only if it compares text
		// rather than references.
		assertTrue(folder(new String("_data"), new String("Music"), new String("/Music/%"))
				.equalMediaObject(folder("_data", "Music", "/Music/%")));
	}

	@Test
	public void articleFollowedByTwoSpacesGivesTheNextWordsSection() {
		// The two spaces after the article must still lead to 'W' and not to a blank.
		assertEquals('W', StringUtils.getSectionCharacter("The  Who"));
	}
}
