package com.belnefen.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.mpatric.mp3agic.Mp3File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The phone's extractor for the test host: Robolectric's ShadowMediaExtractor, with each mp3 file
 * registered as one "audio/mpeg" track when the app opens it (its bytes are the track's samples),
 * and the sample time and seek that the shadow leaves out, mapped linearly over those bytes.
 */
@Implements(MediaExtractor.class)
public class HostMediaExtractor extends ShadowMediaExtractor {

	/** Format key that carries the track's byte length to the pass-through codec. */
	static final String KEY_BYTES = "host-bytes";

	private long mDurationUs;
	private int mLength;

	@Implementation
	@Override
	protected void setDataSource(String path) {
		try {
			register(path);
		} catch (Exception e) {
			throw new IllegalArgumentException("not a playable mp3: " + path, e);
		}
		super.setDataSource(path);
		MediaFormat format = getTrackFormat(0);
		mDurationUs = format.getLong(MediaFormat.KEY_DURATION);
		mLength = format.getInteger(KEY_BYTES);
	}

	private static void register(String path) throws Exception {
		DataSource source = DataSource.toDataSource(path);
		Mp3File mp3 = new Mp3File(path);
		byte[] data = Files.readAllBytes(new File(path).toPath());
		MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", mp3.getSampleRate(),
				"Mono".equals(mp3.getChannelMode()) ? 1 : 2);
		format.setLong(MediaFormat.KEY_DURATION, mp3.getLengthInMilliseconds() * 1000);
		format.setInteger(KEY_BYTES, data.length);
		ShadowMediaExtractor.reset();
		ShadowMediaExtractor.addTrack(source, format, data);
	}

	@Implementation
	protected long getSampleTime() {
		int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
		if (mLength == 0 || positions == null || positions.length == 0 || positions[0] >= mLength) {
			return -1;
		}
		return positions[0] * mDurationUs / mLength;
	}

	@Implementation
	protected void seekTo(long timeUs, int mode) {
		int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
		if (mDurationUs > 0 && positions != null && positions.length > 0) {
			long pos = Math.max(0, Math.min(timeUs, mDurationUs)) * mLength / mDurationUs;
			positions[0] = (int) pos;
		}
	}

	/** Length in milliseconds of an mp3 file, or -1 where it cannot be read. */
	static int lengthMs(String path) {
		try {
			return (int) new Mp3File(path).getLengthInMilliseconds();
		} catch (IOException | RuntimeException | com.mpatric.mp3agic.InvalidDataException
				| com.mpatric.mp3agic.UnsupportedTagException e) {
			return -1;
		}
	}
}
