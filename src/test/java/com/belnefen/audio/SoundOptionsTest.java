/*
 * Checks the player screen's equalizer and sound-mode controls against four things: the engine's
 * getters, the service's current choices, the slider positions and the home-screen widget. start()
 * starts the app, takes the service and opens the player on its EQ page. A test that calls
 * PhoneHost.shutdown and then start() simulates a restart. userMoves imitates a drag by setting
 * the progress and calling the seek bar listener with fromUser true. db and assertEngineEq turn
 * slider positions and engine values into the dB numbers of BelnefenMediaUtil's preset tables.
 */
package com.belnefen.audio;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.host.PhoneHost;
import com.belnefen.library.BelnefenMediaUtil;
import com.belnefen.library.belnefenCore;
import com.belnefen.model.BelnefenModeModel;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaSharedPreference;
import com.belnefen.widget.PlayerWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sound options of the player screen in the started app (issue 5): what each control hands
 * to the native engine (read back from the engine stand-in), what the sliders show, and what a
 * restart keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundOptionsTest {

	/**
	 * Preamp first, then the ten bands, in the same order as the preset tables: table index 0 is
	 * the preamp and indexes 1 to 10 are bands 0 to 9.
	 */
	private static final int[] EQ_SLIDERS = {R.id.preamp, R.id.eq1, R.id.eq2, R.id.eq3, R.id.eq4, R.id.eq5,
			R.id.eq6, R.id.eq7, R.id.eq8, R.id.eq9, R.id.eq10};
	private static final int[] DETAIL_SLIDERS = {R.id.detail_dns, R.id.detail_ssd, R.id.detail_hdr};

	/** The engine's state, read through the same native library the app loads. */
	private final belnefenCore mEngine = new belnefenCore();
	/**
	 * Both fields are replaced on each start(), and mPlayer also whenever a test reopens the
	 * player with open.
	 */
	private PlaybackService mService;
	private PlayerActivity mPlayer;

	@Before
	public void setUp() throws Exception {
		PhoneHost.installMusic();
		start();
	}

	@After
	public void tearDown() {
		PhoneHost.shutdown();
	}

	/**
	 * The player is opened separately on the EQ page rather than relying on the screens that
	 * startApp opens itself.
	 */
	private void start() {
		PhoneHost.startApp();
		mService = PhoneHost.service();
		mPlayer = open(52);
	}

	/** The player as the widget's EQ (52) or setting (51) button opens it. */
	private static PlayerActivity open(int wgStatus) {
		Intent intent = new Intent(PhoneHost.app(), PlayerActivity.class).putExtra("wg_status", wgStatus);
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		// Registered with PhoneHost.activities() so it is listed alongside the screens the app
		// opened.
		PhoneHost.activities().add(player);
		return player.get();
	}

	private void click(int id) {
		mPlayer.findViewById(id).performClick();
	}

	private SeekBar slider(int id) {
		return (SeekBar) mPlayer.findViewById(id);
	}

	/**
	 * The listener is called directly with fromUser true, so the screen handles the move as if the
	 * user had made it.
	 */
	private void userMoves(int id, int progress) {
		SeekBar bar = slider(id);
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	/** dB shown by an EQ slider. */
	private float db(int id) {
		return (slider(id).getProgress() - 60) / 10f;
	}

	/**
	 * values[0] is compared with the preamp gain, and values[1..10] with engine bands 0..9, with
	 * exact equality.
	 */
	private void assertEngineEq(float[] values) {
		assertEquals(values[0], mEngine.getGeqPreGaindB(), 0f);
		for (int band = 0; band < 10; band++) {
			assertEquals(values[band + 1], mEngine.getGeqLevel(band), 0f);
		}
	}

	private void assertEngineMode(BelnefenModeModel mode) {
		assertEquals(mode.DNS, mEngine.getDNS());
		assertEquals(mode.SSD, mEngine.getSSD());
		assertEquals(mode.HDR, mEngine.getHDR());
	}

	@Test
	public void presetsSetSlidersAndEngine() {
		// Button i must match the EQ type EQ_FLAT + i, so reordering this array or those constants
		// breaks the loop.
		int[] buttons = {R.id.eq_option_flat, R.id.eq_option_classic, R.id.eq_option_jazz, R.id.eq_option_pop,
				R.id.eq_option_rock, R.id.eq_option_bb, R.id.eq_option_tb, R.id.eq_option_tr};
		for (int i = 0; i < buttons.length; i++) {
			int type = BelnefenMediaUtil.EQ_FLAT + i;
			float[] table = BelnefenMediaUtil.getDynamicEq(type);
			click(buttons[i]);
			assertEquals(type, mService.getCurrentEqType());
			assertTrue(mPlayer.findViewById(buttons[i]).isSelected());
			assertEngineEq(table);
			for (int s = 0; s < EQ_SLIDERS.length; s++) {
				// A 0.001 tolerance is used because the slider holds whole tenths and the division
				// yields a float.
				assertEquals(table[s], db(EQ_SLIDERS[s]), 0.001f);
			}
		}

		// a preset the engine applies without the screen: the sliders follow
		mService.callbackEQBtn(BelnefenMediaUtil.EQ_JAZZ, true);
		assertEquals(BelnefenMediaUtil.JAZZ_VALUE[1], db(R.id.eq1), 0.001f);

		// The EQ button toggles the graphic EQ: the first click turns it off and shows the
		// power-off text, and the second turns it back on.
		click(R.id.eq_option_eq);
		assertFalse(mEngine.getEnableGEQ());
		assertEquals(mPlayer.getString(R.string.eq_power_off), ((TextView) mPlayer.findViewById(R.id.eq_option_eq)).getText());
		click(R.id.eq_option_eq);
		assertTrue(mEngine.getEnableGEQ());
	}

	@Test
	public void sliderMoveMakesEqCustom() {
		click(R.id.eq_option_rock);
		// 85 gives 2.5 dB on eq3, which is engine band 2 and index 3 of the service's EQ array,
		// because index 0 is the preamp.
		userMoves(R.id.eq3, 85);
		assertEquals(BelnefenMediaUtil.EQ_CUSTOME, mService.getCurrentEqType());
		assertEquals(2.5f, mEngine.getGeqLevel(2), 0f);
		assertEquals(2.5f, mService.getBelnefenEQ()[3], 0f);
		assertFalse(mPlayer.findViewById(R.id.eq_option_rock).isSelected());

		// 40 gives (40-60)/10 = -2.0 dB on the preamp.
		userMoves(R.id.preamp, 40);
		assertEquals(-2.0f, mEngine.getGeqPreGaindB(), 0f);
		// the table of the preset is left as it was
		assertEquals(1.8f, BelnefenMediaUtil.ROCK_VALUE[3], 0f);
	}

	@Test
	public void userPresetStoredByLongPressComesBackByTapAndAfterRestart() {
		// 70 gives 1.0 dB on eq1. The long press stores the current values as preset 1 under
		// "belnefen_eq_pre1", where index 1 is the first band.
		userMoves(R.id.eq1, 70);
		mPlayer.findViewById(R.id.eq_option_pre1).performLongClick();
		assertEquals(BelnefenMediaUtil.EQ_PRE1, mService.getCurrentEqType());
		assertEquals(1.0f, MediaSharedPreference.getEqPre(mPlayer, "belnefen_eq_pre1")[1], 0f);

		// Flat first puts band 0 at 0, so the 1.0 after the tap proves the preset was reloaded.
		click(R.id.eq_option_flat);
		assertEquals(0f, mEngine.getGeqLevel(0), 0f);
		click(R.id.eq_option_pre1);
		assertEquals(1.0f, mEngine.getGeqLevel(0), 0f);
		assertEquals(1.0f, db(R.id.eq1), 0.001f);
		assertEquals(BelnefenMediaUtil.EQ_PRE1, mService.getCurrentEqType());

		// a restart reads the preset and the current choice back
		BelnefenMediaUtil.setEqPre1(BelnefenMediaUtil.DEFAULT_VALUE);
		PhoneHost.shutdown();
		start();
		assertEquals(BelnefenMediaUtil.EQ_PRE1, mService.getCurrentEqType());
		assertEquals(1.0f, BelnefenMediaUtil.getDynamicEq(BelnefenMediaUtil.EQ_PRE1)[1], 0f);
		assertEquals(1.0f, mEngine.getGeqLevel(0), 0f);
		assertEquals(1.0f, db(R.id.eq1), 0.001f);
	}

	@Test
	public void modeButtonsSetEngineAndDetailSliders() {
		// Reopens the player on its setting page for the mode buttons.
		mPlayer = open(51);
		int[] buttons = {R.id.setting_option_speech, R.id.setting_option_hifi, R.id.setting_option_dynamic,
				R.id.setting_option_pleasant, R.id.setting_option_bypass};
		// Parallel to buttons: button i must select modes[i].
		int[] modes = {BelnefenMediaUtil.MODE_SPEECH, BelnefenMediaUtil.MODE_HIFI, BelnefenMediaUtil.MODE_DYNAMIC,
				BelnefenMediaUtil.MODE_PLEASANT, BelnefenMediaUtil.MODE_BYPASS};
		for (int i = 0; i < buttons.length; i++) {
			BelnefenModeModel values = BelnefenMediaUtil.getSettingMode(modes[i]);
			click(buttons[i]);
			assertEquals(modes[i], mService.getCurrentDnsType());
			assertEngineMode(values);
			// the hidden detail sliders follow the engine
			assertEquals(values.DNS, slider(R.id.detail_dns).getProgress());
			assertEquals(values.SSD, slider(R.id.detail_ssd).getProgress());
			assertEquals(values.HDR, slider(R.id.detail_hdr).getProgress());
		}

		// Shows the detail page before its sliders are moved.
		click(R.id.player_viewpagebtn5);
		// A user move on any detail slider switches the mode to custom and sends the value to both
		// the engine and the service's mode model.
		userMoves(R.id.detail_dns, 4);
		assertEquals(BelnefenMediaUtil.MODE_CUSTOME, mService.getCurrentDnsType());
		assertEquals(4, mEngine.getDNS());
		assertEquals(4, mService.getBelnefenMode().DNS);
	}

	@Test
	public void modePresetStoredByLongPressComesBackByTap() {
		click(R.id.player_viewpagebtn5);
		userMoves(R.id.detail_dns, 1);
		userMoves(R.id.detail_ssd, 2);
		userMoves(R.id.detail_hdr, 3);
		// Stores DNS 1, SSD 2 and HDR 3 as preset 2; index 0 of the stored array is DNS.
		mPlayer.findViewById(R.id.detail_option_pre2).performLongClick();
		assertEquals(BelnefenMediaUtil.MODE_PRE2, mService.getCurrentDnsType());
		assertEquals(1, MediaSharedPreference.getModePre(mPlayer, "belnefen_mode_pre2")[0]);

		// Bypass changes the engine first, so the later tap on preset 2 must reload the stored
		// values.
		click(R.id.player_viewpagebtn3);
		click(R.id.setting_option_bypass);
		click(R.id.player_viewpagebtn5);
		click(R.id.detail_option_pre2);
		BelnefenModeModel stored = BelnefenMediaUtil.getSettingMode(BelnefenMediaUtil.MODE_PRE2);
		assertEquals(3, stored.HDR);
		assertEngineMode(stored);
		assertEquals(3, slider(R.id.detail_hdr).getProgress());
		assertEquals(BelnefenMediaUtil.MODE_PRE2, mService.getCurrentDnsType());
	}

	@Test
	public void restartKeepsChoicesAndWidgetNamesThem() {
		// The widget is created before the changes so that, after the restart, its view shows what
		// the app pushed to it.
		int widget = shadowOf(AppWidgetManager.getInstance(PhoneHost.app())).createWidget(PlayerWidget.class, R.layout.player_widget);
		click(R.id.eq_option_rock);
		click(R.id.eq_option_eq);
		click(R.id.player_viewpagebtn5);
		userMoves(R.id.detail_hdr, 4);
		// The expected mode takes DNS and SSD from the engine after the move, plus the HDR of 4
		// set by hand.
		BelnefenModeModel mode = new BelnefenModeModel();
		mode.DNS = mEngine.getDNS();
		mode.SSD = mEngine.getSSD();
		mode.HDR = 4;

		PhoneHost.shutdown();
		start();
		assertEquals(BelnefenMediaUtil.EQ_ROCK, mService.getCurrentEqType());
		assertFalse(mService.getBelnefenEQOnOff());
		assertEquals(BelnefenMediaUtil.MODE_CUSTOME, mService.getCurrentDnsType());
		// Rock's values are in the engine although the graphic EQ stays off, so the on/off state
		// and the preset table are restored separately.
		assertFalse(mEngine.getEnableGEQ());
		assertEngineEq(BelnefenMediaUtil.ROCK_VALUE);
		assertEngineMode(mode);
		click(R.id.player_viewpagebtn5);
		assertEquals(4, slider(R.id.detail_hdr).getProgress());

		View view = shadowOf(AppWidgetManager.getInstance(PhoneHost.app())).getViewFor(widget);
		assertEquals(mPlayer.getString(R.string.custom), ((TextView) view.findViewById(R.id.wg_setting_info_active)).getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.wg_eq_info).getVisibility());
		// Turning the EQ back on must update the widget, which then names the rock preset.
		click(R.id.eq_option_eq);
		view = shadowOf(AppWidgetManager.getInstance(PhoneHost.app())).getViewFor(widget);
		assertEquals(mPlayer.getString(R.string.rock), ((TextView) view.findViewById(R.id.wg_eq_info_active)).getText().toString());
	}
}
