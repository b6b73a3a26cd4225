package com.belnefen.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The launcher (README: the start). It puts the mp3 files of the folder given by -Dmusic into the
 * emulated external storage, starts the app as the phone would, lets it run for -Dseconds
 * (default 4), then prints each screen that the app opened, top last, with the text it shows, and
 * saves a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws IOException {
		String music = System.getProperty("music");
		System.out.println("installed: " + (music == null || music.isEmpty()
				? PhoneHost.installMusic() : PhoneHost.installMusic(new File(music))));
		PhoneHost.startApp();
		PhoneHost.idle(1000L * Integer.getInteger("seconds", 4));

		File dir = new File(System.getProperty("screens", "target/screens"));
		dir.mkdirs();
		for (int i = 0; i < PhoneHost.activities().size(); i++) {
			Activity a = PhoneHost.activities().get(i).get();
			String name = a.getClass().getSimpleName();
			System.out.println("== screen " + i + ": " + name
					+ (a.isFinishing() || a.isDestroyed() ? " (closed)" : a == PhoneHost.top() ? " (on top)" : ""));
			View root = a.getWindow().getDecorView();
			dump(root, "   ");
			File png = new File(dir, i + "-" + name + ".png");
			if (savePng(root, png)) {
				System.out.println("   picture: " + png.getPath());
			}
		}
		if (PhoneHost.service() != null && PhoneHost.service().getCurrentSong() != null) {
			System.out.println("== playing: " + PhoneHost.service().getCurrentSong().title
					+ (PhoneHost.service().isPlaying() ? " (playing)" : " (paused)"));
		}
	}

	@After
	public void end() {
		PhoneHost.shutdown();
	}

	private static void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), indent);
			}
		}
	}

	private static boolean savePng(View root, File file) {
		try {
			int w = Math.max(root.getWidth(), 1);
			int h = Math.max(root.getHeight(), 1);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(file)) {
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (RuntimeException | IOException e) {
			System.out.println("   (no picture: " + e + ")");
			return false;
		}
	}
}
