package com.belnefen.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.belnefen.audio.MainActivity;
import com.belnefen.service.PlaybackService;
import com.belnefen.stubs.MediaStoreProvider;
import com.belnefen.utils.BillingUtil;
import com.belnefen.utils.MediaSharedPreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part for the launcher and the tests, on Robolectric: it puts mp3 files into the
 * emulated external storage and scans them into the media-store stand-in, registers the device's
 * decoders, starts the app as the launcher does, and starts each service and activity that the app
 * asks for. Playback runs in real time on the player's own thread, times {@link #speed}.
 */
public final class PhoneHost {

	/** Playback speed of the stand-in audio output: 1 plays in real time. */
	public static volatile double speed = 1;

	private static ServiceController<PlaybackService> sService;
	private static final List<ActivityController<? extends Activity>> sActivities = new ArrayList<>();
	private static int sStartId;
	private static Application sPhoneFor;

	private PhoneHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Copies the test mp3 files into external storage (Music/) and scans them. */
	public static List<File> installMusic() throws IOException {
		List<File> files = new ArrayList<>();
		for (String name : new String[] {"alpha.mp3", "beta.mp3", "gamma.mp3"}) {
			try (InputStream in = PhoneHost.class.getResourceAsStream("/music/" + name)) {
				File dst = new File(musicDir(), name);
				Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
				files.add(dst);
			}
		}
		registerPhone();
		for (File f : files) {
			scan(f);
		}
		return files;
	}

	/** Copies every mp3 file of a folder into external storage (Music/) and scans them. */
	public static List<File> installMusic(File folder) throws IOException {
		List<File> files = new ArrayList<>();
		File[] list = folder.listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isFile() && f.getName().toLowerCase().endsWith(".mp3")) {
					File dst = new File(musicDir(), f.getName());
					Files.copy(f.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
					files.add(dst);
				}
			}
		}
		registerPhone();
		for (File f : files) {
			scan(f);
		}
		return files;
	}

	public static File musicDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Music");
		dir.mkdirs();
		return dir;
	}

	/** The media scanner's part: adds, updates or removes the file's row in the media store. */
	public static void scan(File file) throws IOException {
		MediaStore.scanFile(app().getContentResolver(), file.getCanonicalFile());
	}

	/** Registers the media-store stand-in and the device's decoders and audio output. */
	public static void registerPhone() {
		// each test has an application of its own, with no providers yet
		if (sPhoneFor == app()) {
			return;
		}
		sPhoneFor = app();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			int length = HostMediaExtractor.lengthMs(ReflectionHelpers.getField(source, "dataSource"));
			return length < 0 ? null : new ShadowMediaPlayer.MediaInfo(length, 0);
		});
		PassThroughCodec codec = new PassThroughCodec();
		ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(1024, 1024, codec));
		ShadowAudioTrack.addAudioDataListener(codec);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts the app as the launcher does and runs it past its start step. */
	public static ActivityController<MainActivity> startApp() {
		registerPhone();
		Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app(), MainActivity.class);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		sActivities.add(main);
		runStartedComponents();
		idle(500);
		return main;
	}

	/** Creates or hands the intent to each service and activity that the app asked to start. */
	@SuppressWarnings("unchecked")
	public static void runStartedComponents() {
		ShadowApplication shadowApp = shadowOf(app());
		boolean any = true;
		while (any) {
			any = false;
			Intent service;
			while ((service = shadowApp.getNextStartedService()) != null) {
				any = true;
				startService(service);
			}
			// the shadow hands out the newest first; they start in the order asked for
			List<Intent> activities = new ArrayList<>();
			Intent activity;
			while ((activity = shadowApp.getNextStartedActivity()) != null) {
				activities.add(0, activity);
			}
			for (Intent intent : activities) {
				any = true;
				startActivity(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void startService(Intent intent) {
		if (!PlaybackService.class.getName().equals(className(intent))) {
			return;
		}
		if (sService == null || !PlaybackService.hasInstance()) {
			sService = Robolectric.buildService(PlaybackService.class, intent).create();
		}
		sService.withIntent(intent).startCommand(0, ++sStartId);
		if (shadowOf(sService.get()).isStoppedBySelf()) {
			sService.destroy();
			sService = null;
		}
	}

	@SuppressWarnings("unchecked")
	private static void startActivity(Intent intent) {
		String name = className(intent);
		if (name == null) {
			return;
		}
		for (ActivityController<? extends Activity> c : sActivities) {
			Activity a = c.get();
			// a single-task activity that is running gets the intent as a new one
			if (a.getClass().getName().equals(name) && !a.isFinishing() && a instanceof MainActivity) {
				if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
					c.newIntent(intent);
					return;
				}
			}
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
			sActivities.add(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String className(Intent intent) {
		ComponentName c = intent.getComponent();
		if (c == null) {
			c = intent.resolveActivity(app().getPackageManager());
		}
		return c == null ? null : c.getClassName();
	}

	/** The running service, or null. */
	public static PlaybackService service() {
		return PlaybackService.getInstance();
	}

	/** The activity on top: the last started one that is not finishing. */
	public static Activity top() {
		for (int i = sActivities.size() - 1; i >= 0; i--) {
			Activity a = sActivities.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed()) {
				return a;
			}
		}
		return null;
	}

	public static List<ActivityController<? extends Activity>> activities() {
		return sActivities;
	}

	/** Lets the given time pass: the main looper and the service's thread run in it. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			ShadowLooper.idleMainLooper(Math.min(ms, 50), java.util.concurrent.TimeUnit.MILLISECONDS);
			runStartedComponents();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Ends the app: its activities and service, so that the next test starts afresh. */
	public static void shutdown() {
		for (int i = sActivities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = sActivities.get(i);
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		sActivities.clear();
		if (sService != null && PlaybackService.hasInstance()) {
			sService.destroy();
		}
		sService = null;
		shadowOf(Looper.getMainLooper()).idle();
		// the next test is a new phone: no preferences object of this one's stays cached
		MediaSharedPreference.mSharedPref = null;
		BillingUtil.mSharedPref = null;
	}

	/**
	 * The device's decoder and audio output: the decoder passes the track's bytes through, and the
	 * output takes as long to write them as they last when played at {@link #speed}.
	 */
	static final class PassThroughCodec implements ShadowMediaCodec.CodecConfig.Codec,
			ShadowAudioTrack.OnAudioDataWrittenListener {
		private volatile double mUsPerByte;

		@Override
		public void onConfigured(MediaFormat format, android.view.Surface surface,
				android.media.MediaCrypto crypto, int flags) {
			int bytes = format.containsKey(HostMediaExtractor.KEY_BYTES) ? format.getInteger(HostMediaExtractor.KEY_BYTES) : 0;
			mUsPerByte = bytes == 0 ? 0 : (double) format.getLong(MediaFormat.KEY_DURATION) / bytes;
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			out.put(in);
		}

		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			long us = (long) (data.length * mUsPerByte / speed);
			try {
				Thread.sleep(us / 1000, (int) (us % 1000) * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
