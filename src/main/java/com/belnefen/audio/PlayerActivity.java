/*
 * Drives the player screen from PlaybackService. onResume registers the activity as the service's
 * event listener and starts a loop that redraws the times every 500 ms; onPause undoes both. Taps
 * and user slider moves call the service and then redraw through updatePlayer, updateView or
 * soundChanged, which read playback and sound state back from the service instead of keeping their
 * own copy. Service events may arrive off the main thread and are moved onto it with
 * runOnUiThread. showView picks one of eight views for the upper area, and a purchase prompt takes
 * the place of the skip and sleep views without the play control pack, or the EQ and detail views
 * without the sound control pack.
 */
package com.belnefen.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.adapter.PlayListArrayAdapter;
import com.belnefen.broadcast.SettingContentObserver;
import com.belnefen.library.BelnefenMediaUtil;
import com.belnefen.media.Song;
import com.belnefen.model.BelnefenModeModel;
import com.belnefen.model.TrackInfoModel;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.BillingUtil;
import com.belnefen.utils.MediaSharedPreference;

import java.util.ArrayList;

/**
 * The player screen: cover, title, artist, times, seek bar, transport controls, the queue and the
 * option views (track info, skip, sleep timer, sound setting, EQ, detail). One view of the upper
 * area is shown at a time; the "wg_status" extra of the widget and the notification picks the
 * first one.
 */
public class PlayerActivity extends Activity implements PlaybackService.OnPlayerEventListener, SettingContentObserver.OnReceiveListener {

	// views of the upper area
	private static final int VIEW_ALBUM = 0;
	/**
	 * The VIEW_ values index both mPages and mTabs, and their order must match tabIds in initTabs.
	 */
	private static final int VIEW_QUEUE = 1;
	private static final int VIEW_INFO = 2;
	private static final int VIEW_SKIP = 3;
	private static final int VIEW_SLEEP = 4;
	private static final int VIEW_SETTING = 5;
	private static final int VIEW_EQ = 6;
	private static final int VIEW_DETAIL = 7;
	/**
	 * Views from VIEW_INFO upward live inside mOptionView; VIEW_ALBUM and VIEW_QUEUE are the cover
	 * and song list views.
	 */
	private static final int VIEW_COUNT = 8;

	// "wg_status" values sent by the widget and the notification
	private static final int WG_ALBUM = 50;
	private static final int WG_SETTING = 51;
	private static final int WG_EQ = 52;

	// onSliderMove types of PlaybackService.setEqSlider and setDnsSlider
	private static final int SLIDER_EQ = 10;
	private static final int SLIDER_DNS = 11;

	// the seek bar runs 0..1000 as seekToProgress expects
	private static final int SEEK_MAX = 1000;
	// EQ sliders show -6.0..+6.0 dB in 0.1 dB steps
	private static final int EQ_ZERO = 60;
	/**
	 * A progress p means (p - 60) / 10 dB, so 0 is -6.0, 60 is 0.0 and 120 is +6.0.
	 */
	private static final int EQ_MAX = 120;
	// DNS/SSD/HDR sliders run 0..10
	private static final int DETAIL_MAX = 10;

	/**
	 * Delay in milliseconds between two runs of mRefresh.
	 */
	private static final int REFRESH_INTERVAL = 500;

	/**
	 * Paired by index with SKIP_SECONDS, so both arrays need the same length and order.
	 */
	private static final int[] SKIP_IDS = {R.id.skip_option_m30s, R.id.skip_option_m15s, R.id.skip_option_m10s, R.id.skip_option_m5s,
			R.id.skip_option_plus5s, R.id.skip_option_plus10s, R.id.skip_option_plus15s, R.id.skip_option_plus30s};
	private static final int[] SKIP_SECONDS = {-30, -15, -10, -5, 5, 10, 15, 30};

	/**
	 * Paired by index with SLEEP_MINUTES; the first id lights a 1 minute timer, the last a 90
	 * minute one.
	 */
	private static final int[] SLEEP_IDS = {R.id.sleep_option_onemin, R.id.sleep_option_fivemin, R.id.detail_option_tenmin,
			R.id.detail_option_twmin, R.id.detail_option_ttmin, R.id.detail_option_stmin, R.id.detail_option_ntmin};
	private static final int[] SLEEP_MINUTES = {1, 5, 10, 20, 30, 60, 90};

	/**
	 * Paired by index with MODE_TYPES, both in initSoundOptions and when updateSetting marks the
	 * selected button.
	 */
	private static final int[] MODE_IDS = {R.id.setting_option_speech, R.id.setting_option_hifi, R.id.setting_option_dynamic,
			R.id.setting_option_pleasant, R.id.setting_option_bypass};
	private static final int[] MODE_TYPES = {BelnefenMediaUtil.MODE_SPEECH, BelnefenMediaUtil.MODE_HIFI, BelnefenMediaUtil.MODE_DYNAMIC,
			BelnefenMediaUtil.MODE_PLEASANT, BelnefenMediaUtil.MODE_BYPASS};

	/**
	 * Paired by index with EQ_PRESET_TYPES for both the click handlers and updateEq's selection.
	 */
	private static final int[] EQ_PRESET_IDS = {R.id.eq_option_flat, R.id.eq_option_classic, R.id.eq_option_jazz, R.id.eq_option_pop,
			R.id.eq_option_rock, R.id.eq_option_bb, R.id.eq_option_tb, R.id.eq_option_tr};
	private static final int[] EQ_PRESET_TYPES = {BelnefenMediaUtil.EQ_FLAT, BelnefenMediaUtil.EQ_CLASSICAL, BelnefenMediaUtil.EQ_JAZZ,
			BelnefenMediaUtil.EQ_POP, BelnefenMediaUtil.EQ_ROCK, BelnefenMediaUtil.EQ_BASS_BOOSTER,
			BelnefenMediaUtil.EQ_TREBLE_BOOSTER, BelnefenMediaUtil.EQ_TREBLE_REDUCER};
	/**
	 * Button i stands for preset EQ_PRE1 + i and stores under EQ_USER_KEYS[i].
	 */
	private static final int[] EQ_USER_IDS = {R.id.eq_option_pre1, R.id.eq_option_pre2, R.id.eq_option_pre3};
	private static final String[] EQ_USER_KEYS = {MediaSharedPreference.PREF_KEY_EQ_PRE1, MediaSharedPreference.PREF_KEY_EQ_PRE2,
			MediaSharedPreference.PREF_KEY_EQ_PRE3};

	// slider 0 is the pre-amp, sliders 1..10 the bands
	private static final int[] EQ_SLIDER_IDS = {R.id.preamp, R.id.eq1, R.id.eq2, R.id.eq3, R.id.eq4, R.id.eq5,
			R.id.eq6, R.id.eq7, R.id.eq8, R.id.eq9, R.id.eq10};

	/**
	 * The order DNS, SSD, HDR matches idx 0, 1 and 2 in the slider handlers, in updateDetail and
	 * in onSliderMove.
	 */
	private static final int[] DETAIL_SLIDER_IDS = {R.id.detail_dns, R.id.detail_ssd, R.id.detail_hdr};
	/**
	 * Button i stands for MODE_PRE1 + i and stores under MODE_USER_KEYS[i].
	 */
	private static final int[] MODE_USER_IDS = {R.id.detail_option_pre1, R.id.detail_option_pre2, R.id.detail_option_pre3};
	private static final String[] MODE_USER_KEYS = {MediaSharedPreference.PREF_KEY_MODE_PRE1, MediaSharedPreference.PREF_KEY_MODE_PRE2,
			MediaSharedPreference.PREF_KEY_MODE_PRE3};

	/**
	 * Taken in onCreate and used by every handler; all playback and sound state is read from it.
	 */
	private PlaybackService mService;
	private final Handler mUiHandler = new Handler();
	/**
	 * Read by updateView and updateTime to decide which page to redraw.
	 */
	private int mCurrentView = VIEW_ALBUM;

	private ImageView mCover;
	private ListView mSongList;
	private FrameLayout mOptionView;
	/**
	 * Entries VIEW_ALBUM and VIEW_QUEUE stay null, since those views are not option pages.
	 */
	private final View[] mPages = new View[VIEW_COUNT];
	private final View[] mTabs = new View[VIEW_COUNT];
	private View mBillingLayout;
	private TextView mBillingMainText;
	private Button mBillingPurchase;
	/**
	 * Set by showView and handed to purchaseFlow when the purchase button is tapped.
	 */
	private int mBillingType;

	private TextView mTitle;
	private TextView mArtist;
	private TextView mElapsed;
	private TextView mTotal;
	private SeekBar mSeekBar;
	private ImageButton mPlayPause;
	private ImageButton mRepeat;
	private ImageButton mShuffle;
	private SeekBar mVolumeBar;

	/**
	 * Eleven sliders: the pre-amp at index 0, then the ten bands.
	 */
	private final SeekBar[] mEqSliders = new SeekBar[EQ_SLIDER_IDS.length];
	private final SeekBar[] mDetailSliders = new SeekBar[DETAIL_SLIDER_IDS.length];

	private AudioManager mAudioManager;
	private SettingContentObserver mVolumeObserver;

	/**
	 * Redraws the times, then reposts itself, so it repeats until onPause or onDestroy removes it
	 * from mUiHandler.
	 */
	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			updateTime();
			mUiHandler.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		mService = PlaybackService.get(this);
		BillingUtil.create(this);

		mCover = (ImageView) findViewById(R.id.cover_img);
		mSongList = (ListView) findViewById(R.id.player_song_list);
		mOptionView = (FrameLayout) findViewById(R.id.option_view);
		mBillingLayout = findViewById(R.id.billing_layout);
		mBillingMainText = (TextView) findViewById(R.id.billing_main_text);
		mBillingPurchase = (Button) findViewById(R.id.billing_purchase);
		mTitle = (TextView) findViewById(R.id.title);
		mArtist = (TextView) findViewById(R.id.artist);
		mElapsed = (TextView) findViewById(R.id.elapsed);
		mTotal = (TextView) findViewById(R.id.total);
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		mPlayPause = (ImageButton) findViewById(R.id.play_pause);
		mRepeat = (ImageButton) findViewById(R.id.end_action);
		mShuffle = (ImageButton) findViewById(R.id.shuffle);
		mVolumeBar = (SeekBar) findViewById(R.id.player_volseek);

		// the option views are inflated once and shown one at a time
		final LayoutInflater inflater = getLayoutInflater();
		// Inflated with attachToRoot false and added just below, so each page is a direct child of
		// mOptionView.
		mPages[VIEW_INFO] = inflater.inflate(R.layout.optionpager_info, mOptionView, false);
		mPages[VIEW_SKIP] = inflater.inflate(R.layout.optionpager_skip, mOptionView, false);
		mPages[VIEW_SLEEP] = inflater.inflate(R.layout.optionpager_sleep, mOptionView, false);
		mPages[VIEW_SETTING] = inflater.inflate(R.layout.optionpager_setting, mOptionView, false);
		mPages[VIEW_EQ] = inflater.inflate(R.layout.optionpager_eq, mOptionView, false);
		mPages[VIEW_DETAIL] = inflater.inflate(R.layout.optionpager_detail, mOptionView, false);
		// Starts at VIEW_INFO because only the option pages were inflated.
		for (int i = VIEW_INFO; i < VIEW_COUNT; i++) {
			mOptionView.addView(mPages[i]);
		}

		// These must run after the pages exist, as they look up buttons and sliders inside mPages.
		initTabs();
		initControls();
		initSkipAndSleep();
		initSoundOptions();
		initVolume();

		mBillingPurchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BillingUtil.purchaseFlow(PlayerActivity.this, mBillingType);
			}
		});

		// A missing extra gives -9, which falls to the default case and shows the album view.
		showView(getViewForStatus(getIntent().getIntExtra("wg_status", -9)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mService.setPlayStatusEvent(this);
		updatePlayer();
		mUiHandler.post(mRefresh);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// another player screen may have registered meanwhile
		if (mService.getPlayStatusEvent() == this) {
			mService.removePlayStatusEvent();
		}
		mUiHandler.removeCallbacks(mRefresh);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mVolumeObserver);
		mUiHandler.removeCallbacksAndMessages(null);
		BillingUtil.finish();
	}

	/**
	 * Called by BillingUtil when a purchase went through: the pack's views open.
	 */
	public void completePurchase() {
		// Calling showView again makes it read BillingUtil's pack flags again, so the prompt can
		// give way to the view.
		showView(mCurrentView);
	}

	// PlaybackService.OnPlayerEventListener: called from the service's and the player's threads
	@Override
	public void onPlayStatus(int status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatePlayer();
			}
		});
	}

	@Override
	public void onSliderMove(final int seekbarType, final int idx, final float value, boolean isFromUser) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// For SLIDER_EQ, idx is 0 for the pre-amp and 1 to 10 for the bands; for
				// SLIDER_DNS it is 0 DNS, 1 SSD, 2 HDR.
				if (seekbarType == SLIDER_EQ) {
					// setProgress from code reaches SliderListener with fromUser false, so the
					// value is not sent back to the service.
					mEqSliders[idx].setProgress(eqToProgress(value));
				} else if (seekbarType == SLIDER_DNS) {
					mDetailSliders[idx].setProgress((int) value);
				}
			}
		});
	}

	// SettingContentObserver.OnReceiveListener: the music volume changed somewhere
	@Override
	public void onVolumeChange(int value) {
		// Not a user move, so the volume bar's listener does not write this value back to the
		// AudioManager.
		mVolumeBar.setProgress(value);
	}

	private int getViewForStatus(int status) {
		switch (status) {
		case WG_SETTING:
			return VIEW_SETTING;
		case WG_EQ:
			return VIEW_EQ;
		case WG_ALBUM:
		// WG_ALBUM and any unknown value, including the missing extra's -9, open the album view.
		default:
			return VIEW_ALBUM;
		}
	}

	private void initTabs() {
		// Position i must be the tab of view i, as the loop binds tabIds[i] to showView(i).
		final int[] tabIds = {R.id.cover_view, R.id.songlist_view, R.id.track_info, R.id.player_viewpagebtn1,
				R.id.player_viewpagebtn2, R.id.player_viewpagebtn3, R.id.player_viewpagebtn4, R.id.player_viewpagebtn5};
		for (int i = 0; i < VIEW_COUNT; i++) {
			// A final copy of i, since the listener keeps its own value for each tab.
			final int view = i;
			mTabs[i] = findViewById(tabIds[i]);
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showView(view);
				}
			});
		}
	}

	/**
	 * Shows one view of the upper area. A skip or sleep view without the play control pack, or an
	 * EQ or detail view without the sound control pack, shows the purchase button instead.
	 */
	private void showView(int view) {
		mCurrentView = view;

		// Album, queue, info and setting views are never locked.
		boolean locked = false;
		if (view == VIEW_SKIP || view == VIEW_SLEEP) {
			locked = !BillingUtil.isPlayControlPack;
			// Only set for lockable views; other views keep the previous value, but hide the
			// billing layout, so it is never used there.
			mBillingType = BillingUtil.TYPE_PLAY_CONTROL;
			mBillingMainText.setText(R.string.play_control_pack);
			mBillingPurchase.setText(R.string.purchase_play_control);
		} else if (view == VIEW_EQ || view == VIEW_DETAIL) {
			locked = !BillingUtil.isSoundControlPack;
			mBillingType = BillingUtil.TYPE_SOUND_CONTROL;
			mBillingMainText.setText(R.string.sound_control_pack);
			mBillingPurchase.setText(R.string.purchase_sound_control);
		}

		mCover.setVisibility(view == VIEW_ALBUM ? View.VISIBLE : View.GONE);
		mSongList.setVisibility(view == VIEW_QUEUE ? View.VISIBLE : View.GONE);
		mBillingLayout.setVisibility(locked ? View.VISIBLE : View.GONE);
		// The option area is hidden for a locked view, so the prompt shows instead of the page.
		mOptionView.setVisibility(view >= VIEW_INFO && !locked ? View.VISIBLE : View.GONE);
		for (int i = 0; i < VIEW_COUNT; i++) {
			// Skips the null entries of the album and queue views, while every tab still gets its
			// selected state.
			if (mPages[i] != null) {
				mPages[i].setVisibility(i == view ? View.VISIBLE : View.GONE);
			}
			mTabs[i].setSelected(i == view);
		}
		updateView();
	}

	/**
	 * Redraws the view that is shown from the service's state.
	 */
	private void updateView() {
		switch (mCurrentView) {
		case VIEW_QUEUE:
			updateQueue();
			break;
		case VIEW_INFO:
			updateTrackInfo();
			break;
		case VIEW_SETTING:
			updateSetting();
			break;
		case VIEW_EQ:
			updateEq();
			break;
		case VIEW_DETAIL:
			updateDetail();
			break;
		}
		// Runs on every redraw so the skip and sleep pages show times at once instead of after the
		// next refresh.
		updateTime();
	}

	private void initControls() {
		mSeekBar.setMax(SEEK_MAX);
		mSeekBar.setOnSeekBarChangeListener(new SliderListener() {
			@Override
			void onUserMove(int progress) {
				mService.seekToProgress(progress);
			}
		});

		mPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When not playing, play starts only if the queue has songs and the service
				// reports a pause; otherwise the tap only redraws.
				if (mService.isPlaying()) {
					mService.songPause();
				} else if (mService.getSongCount() > 0 && mService.getIsPause()) {
					mService.songPlay();
				}
				mService.updateWidget();
				updatePlayer();
			}
		});

		findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mService.gotoPrev();
			}
		});

		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mService.gotoNext();
			}
		});

		mRepeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The repeat tap passes false and uses the returned drawable as the new icon;
				// updatePlayer passes true for the same button.
				mRepeat.setImageResource(mService.processCurrentRepeatStatus(false));
				mService.updateWidget();
			}
		});

		mShuffle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the icon a toggle would show tells the new state, as on the widget
				mService.exchShuffleStatus(mService.processCurrentShuffleStatus(false) == R.drawable.icon_shuffle_on);
				mService.updateWidget();
				updatePlayer();
			}
		});

		mSongList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Plays by the song's id, not by list position, so the copy in updateQueue can't
				// pick a wrong row.
				final Song song = (Song) parent.getItemAtPosition(position);
				mService.playSpecificSong(song.id);
			}
		});
	}

	/**
	 * Redraws the song, the controls and the view that is shown.
	 */
	private void updatePlayer() {
		// getCurrentSong is asked only when the queue has songs; otherwise the placeholders are
		// shown.
		final Song song = mService.getSongCount() > 0 ? mService.getCurrentSong() : null;
		Bitmap cover = null;
		if (song != null) {
			mTitle.setText(song.title);
			mArtist.setText(song.artist);
			cover = song.getBigCover(this);
		} else {
			mTitle.setText(R.string.no_title);
			mArtist.setText(R.string.no_artist);
		}
		// Both an empty queue and a song without a big cover end with the unknown album image.
		if (cover == null) {
			mCover.setImageResource(R.drawable.albumart_mp_unknown);
		} else {
			mCover.setImageBitmap(cover);
		}

		// the same icons as the widget
		mPlayPause.setImageResource(mService.isPlaying() ? R.drawable.icon_player_stop : R.drawable.icon_player_play);
		// Redraws pass true, while the button taps pass false.
		mRepeat.setImageResource(mService.processCurrentRepeatStatus(true));
		mShuffle.setImageResource(mService.processCurrentShuffleStatus(true));

		updateView();
	}

	private void updateQueue() {
		// a copy, as the service's worker thread refills its list
		final ArrayList<Song> songs = new ArrayList<Song>(mService.getSongs());
		// A new adapter on each redraw, so the list always shows the copy just made.
		mSongList.setAdapter(new PlayListArrayAdapter(this, R.layout.songlist_item, songs));
		if (mService.getSongCount() > 0) {
			// Scrolls the list to the song that is playing.
			mSongList.setSelection(mService.getCurrentSongIndexForList());
		}
	}

	private void updateTrackInfo() {
		// With an empty queue the page keeps whatever text it showed before.
		if (mService.getSongCount() == 0) {
			return;
		}
		final TrackInfoModel info = mService.getTrackInfo();
		setText(mPages[VIEW_INFO], R.id.track_info_title, info.title);
		setText(mPages[VIEW_INFO], R.id.track_info_artist, info.artist);
		setText(mPages[VIEW_INFO], R.id.track_info_album, info.album);
		setText(mPages[VIEW_INFO], R.id.track_info_format, info.format);
		setText(mPages[VIEW_INFO], R.id.track_info_samplerate, info.sampleRate);
		setText(mPages[VIEW_INFO], R.id.track_info_runtime, info.runningTime);
	}

	/**
	 * Elapsed and total time, the seek bar, and the skip and sleep views' times.
	 */
	private void updateTime() {
		// getPosition is in milliseconds, getPlayerDuration in microseconds
		final long position = mService.getPosition();
		final long duration = mService.getPlayerDuration();
		final long elapsedSec = position / 1000;
		final long totalSec = duration / 1000000;

		mElapsed.setText(DateUtils.formatElapsedTime(elapsedSec));
		mTotal.setText(DateUtils.formatElapsedTime(totalSec));
		// Position is turned into microseconds to match duration; 30000 ms of a 120000000 µs song
		// gives 30000 * 1000 * 1000 / 120000000 = 250 of 1000. The product stays in long, and a
		// zero duration shows 0.
		mSeekBar.setProgress(duration > 0 ? (int) (position * 1000 * SEEK_MAX / duration) : 0);

		if (mCurrentView == VIEW_SKIP) {
			setText(mPages[VIEW_SKIP], R.id.skip_elapsed_time, DateUtils.formatElapsedTime(elapsedSec));
			// Remaining time is floored at zero; for 30 s of 120 s it shows 01:30.
			setText(mPages[VIEW_SKIP], R.id.skip_remain_time, DateUtils.formatElapsedTime(Math.max(0, totalSec - elapsedSec)));
		} else if (mCurrentView == VIEW_SLEEP) {
			final long left = mService.getSleepTotalSeconds();
			final View page = mPages[VIEW_SLEEP];
			setText(page, R.id.sleep_status, getString(mService.getSleepTimerOn() ? R.string.sleep_run : R.string.sleep_stop));
			// The seconds left are split into hours, minutes and seconds; 3725 s gives 01, 02 and
			// 05.
			setText(page, R.id.sleep_hour, String.format("%02d", left / 3600));
			setText(page, R.id.sleep_minute, String.format("%02d", left / 60 % 60));
			setText(page, R.id.sleep_second, String.format("%02d", left % 60));
		}
	}

	private void initSkipAndSleep() {
		for (int i = 0; i < SKIP_IDS.length; i++) {
			// The L keeps the product in long; -30 gives -30000000 µs.
			final long skipUs = SKIP_SECONDS[i] * 1000000L;
			mPages[VIEW_SKIP].findViewById(SKIP_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// seekWithPosition takes microseconds and clamps to the song
					mService.seekWithPosition(mService.getPosition() * 1000 + skipUs);
					updateTime();
				}
			});
		}

		for (int i = 0; i < SLEEP_IDS.length; i++) {
			// Minutes are turned into seconds, so the 90 minute button sets 5400.
			final int seconds = SLEEP_MINUTES[i] * 60;
			mPages[VIEW_SLEEP].findViewById(SLEEP_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mService.setSleepTimer(seconds);
					updateTime();
				}
			});
		}
		mPages[VIEW_SLEEP].findViewById(R.id.sleep_option_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mService.resetSleepTimer();
				updateTime();
			}
		});
	}

	private void initSoundOptions() {
		// setting view: speech, hi-fi, dynamic, pleasant, bypass
		for (int i = 0; i < MODE_IDS.length; i++) {
			// Final copies let each listener keep its own mode value.
			final int mode = MODE_TYPES[i];
			mPages[VIEW_SETTING].findViewById(MODE_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mService.callbackDnsBtn(mode);
					mService.setCurrentDnsType(mode);
					// The mode's stored DNS, SSD and HDR values are written to the service as well
					// as the mode type.
					setModeValues(BelnefenMediaUtil.getSettingMode(mode));
					soundChanged();
				}
			});
		}

		// EQ view
		final View eq = mPages[VIEW_EQ];
		eq.findViewById(R.id.eq_option_eq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the EQ on or off; soundChanged then updates the button's text and
				// selection.
				mService.setBelnefenEQOnOff(!mService.getBelnefenEQOnOff());
				soundChanged();
			}
		});
		for (int i = 0; i < EQ_PRESET_IDS.length; i++) {
			final int type = EQ_PRESET_TYPES[i];
			eq.findViewById(EQ_PRESET_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// the engine moves the sliders through onSliderMove
					mService.callbackEQBtn(type, mService.getBelnefenEQOnOff());
					mService.setCurrentEqType(type);
					mService.setBelnefenEQ(BelnefenMediaUtil.getDynamicEq(type));
					soundChanged();
				}
			});
		}
		for (int i = 0; i < EQ_USER_IDS.length; i++) {
			// Relies on the three user preset types following EQ_PRE1 in the same order as
			// EQ_USER_IDS.
			final int preset = BelnefenMediaUtil.EQ_PRE1 + i;
			final String key = EQ_USER_KEYS[i];
			final View button = eq.findViewById(EQ_USER_IDS[i]);
			// a tap applies the stored values
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final float[] values = BelnefenMediaUtil.getDynamicEq(preset);
					// Each value goes to callbackEQSlider by its index, 0 for the pre-amp and then
					// the bands.
					for (int idx = 0; idx < values.length; idx++) {
						mService.callbackEQSlider(idx, values[idx]);
					}
					mService.setBelnefenEQ(values);
					// The type comes from the values, so it may name a different preset when the
					// values match another one.
					mService.setCurrentEqType(BelnefenMediaUtil.getCurrentEqStatus(values));
					soundChanged();
				}
			});
			// a long press stores the current values
			button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final float[] values = mService.getBelnefenEQ();
					// Saved both in the preferences under this button's key and in
					// BelnefenMediaUtil's matching preset.
					MediaSharedPreference.setEqPre(PlayerActivity.this, key, values);
					if (preset == BelnefenMediaUtil.EQ_PRE1) {
						BelnefenMediaUtil.setEqPre1(values);
					} else if (preset == BelnefenMediaUtil.EQ_PRE2) {
						BelnefenMediaUtil.setEqPre2(values);
					} else {
						BelnefenMediaUtil.setEqPre3(values);
					}
					mService.setCurrentEqType(BelnefenMediaUtil.getCurrentEqStatus(values));
					Toast.makeText(PlayerActivity.this, R.string.preset_saved, Toast.LENGTH_SHORT).show();
					soundChanged();
					return true;
				}
			});
		}
		for (int i = 0; i < EQ_SLIDER_IDS.length; i++) {
			final int idx = i;
			mEqSliders[i] = (SeekBar) eq.findViewById(EQ_SLIDER_IDS[i]);
			mEqSliders[i].setMax(EQ_MAX);
			mEqSliders[i].setOnSeekBarChangeListener(new SliderListener() {
				@Override
				void onUserMove(int progress) {
					// The inverse of eqToProgress; progress 25 gives (25 - 60) / 10 = -3.5 dB.
					final float value = (progress - EQ_ZERO) / 10f;
					mService.callbackEQSlider(idx, value);
					mService.setBelnefenEQForIndex(idx, value);
					// The type is worked out again from all eleven values, so a hand move can
					// leave a preset and its button is no longer marked.
					mService.setCurrentEqType(BelnefenMediaUtil.getCurrentEqStatus(mService.getBelnefenEQ()));
					soundChanged();
				}
			});
		}

		// detail view
		final View detail = mPages[VIEW_DETAIL];
		for (int i = 0; i < DETAIL_SLIDER_IDS.length; i++) {
			final int idx = i;
			mDetailSliders[i] = (SeekBar) detail.findViewById(DETAIL_SLIDER_IDS[i]);
			mDetailSliders[i].setMax(DETAIL_MAX);
			mDetailSliders[i].setOnSeekBarChangeListener(new SliderListener() {
				@Override
				void onUserMove(int progress) {
					mService.callbackDnsSlider(idx, progress);
					// idx 0 sets DNS, 1 SSD, and any other index HDR.
					if (idx == 0) {
						mService.setDnsValue(progress);
					} else if (idx == 1) {
						mService.setSsdValue(progress);
					} else {
						mService.setHdrValue(progress);
					}
					// The mode type is worked out again from the new DNS, SSD and HDR values.
					mService.setCurrentDnsType(BelnefenMediaUtil.getCurrentModeStatus(mService.getBelnefenMode()));
					soundChanged();
				}
			});
		}
		for (int i = 0; i < MODE_USER_IDS.length; i++) {
			// Relies on the three user mode presets following MODE_PRE1 in the same order as
			// MODE_USER_IDS.
			final int preset = BelnefenMediaUtil.MODE_PRE1 + i;
			final String key = MODE_USER_KEYS[i];
			final View button = detail.findViewById(MODE_USER_IDS[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final BelnefenModeModel values = BelnefenMediaUtil.getSettingMode(preset);
					// The stored values go to the slider callbacks in the DNS, SSD, HDR order of
					// DETAIL_SLIDER_IDS.
					mService.callbackDnsSlider(0, values.DNS);
					mService.callbackDnsSlider(1, values.SSD);
					mService.callbackDnsSlider(2, values.HDR);
					setModeValues(values);
					mService.setCurrentDnsType(BelnefenMediaUtil.getCurrentModeStatus(values));
					soundChanged();
				}
			});
			button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final BelnefenModeModel mode = mService.getBelnefenMode();
					// Saved both in the preferences under this button's key and in
					// BelnefenMediaUtil's matching preset; the else branch is MODE_PRE3.
					MediaSharedPreference.setModePre(PlayerActivity.this, key, mode.DNS, mode.SSD, mode.HDR);
					if (preset == BelnefenMediaUtil.MODE_PRE1) {
						BelnefenMediaUtil.setModePre1(mode.DNS, mode.SSD, mode.HDR);
					} else if (preset == BelnefenMediaUtil.MODE_PRE2) {
						BelnefenMediaUtil.setModePre2(mode.DNS, mode.SSD, mode.HDR);
					} else {
						BelnefenMediaUtil.setModePre3(mode.DNS, mode.SSD, mode.HDR);
					}
					mService.setCurrentDnsType(BelnefenMediaUtil.getCurrentModeStatus(mode));
					Toast.makeText(PlayerActivity.this, R.string.preset_saved, Toast.LENGTH_SHORT).show();
					soundChanged();
					return true;
				}
			});
		}
	}

	/**
	 * Writes the three values to the service in DNS, SSD, HDR order.
	 */
	private void setModeValues(BelnefenModeModel values) {
		mService.setDnsValue(values.DNS);
		mService.setSsdValue(values.SSD);
		mService.setHdrValue(values.HDR);
	}

	/**
	 * After a sound change: the view and the widget's labels follow.
	 */
	private void soundChanged() {
		// updateView redraws only the page that is shown, plus the times.
		updateView();
		mService.updateWidget();
	}

	private void updateSetting() {
		final int type = mService.getCurrentDnsType();
		for (int i = 0; i < MODE_IDS.length; i++) {
			// Marks only the mode button whose type equals the service's current one; a user
			// preset type marks none of these.
			mPages[VIEW_SETTING].findViewById(MODE_IDS[i]).setSelected(MODE_TYPES[i] == type);
		}
	}

	private void updateEq() {
		final View eq = mPages[VIEW_EQ];
		final boolean isOn = mService.getBelnefenEQOnOff();
		final Button onOff = (Button) eq.findViewById(R.id.eq_option_eq);
		onOff.setSelected(isOn);
		onOff.setText(isOn ? R.string.eq_power_on : R.string.eq_power_off);

		final int type = mService.getCurrentEqType();
		for (int i = 0; i < EQ_PRESET_IDS.length; i++) {
			eq.findViewById(EQ_PRESET_IDS[i]).setSelected(EQ_PRESET_TYPES[i] == type);
		}
		for (int i = 0; i < EQ_USER_IDS.length; i++) {
			// The user preset buttons are marked through the same type value, as EQ_PRE1 + i.
			eq.findViewById(EQ_USER_IDS[i]).setSelected(BelnefenMediaUtil.EQ_PRE1 + i == type);
		}
		final float[] values = mService.getBelnefenEQ();
		// getBelnefenEQ must return at least eleven values, one for each slider.
		for (int i = 0; i < mEqSliders.length; i++) {
			mEqSliders[i].setProgress(eqToProgress(values[i]));
		}
	}

	private void updateDetail() {
		final BelnefenModeModel mode = mService.getBelnefenMode();
		// Set from code, so SliderListener does not send them back to the service.
		mDetailSliders[0].setProgress(mode.DNS);
		mDetailSliders[1].setProgress(mode.SSD);
		mDetailSliders[2].setProgress(mode.HDR);
		final int type = mService.getCurrentDnsType();
		for (int i = 0; i < MODE_USER_IDS.length; i++) {
			mPages[VIEW_DETAIL].findViewById(MODE_USER_IDS[i]).setSelected(BelnefenMediaUtil.MODE_PRE1 + i == type);
		}
	}

	private void initVolume() {
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The bar runs from 0 to the music stream's own maximum, so its progress is the volume
		// index.
		mVolumeBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mVolumeBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		mVolumeBar.setOnSeekBarChangeListener(new SliderListener() {
			@Override
			void onUserMove(int progress) {
				// Flags 0 change the volume without showing the system volume UI.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});

		// the system volumes are kept in the system settings
		mVolumeObserver = new SettingContentObserver(this, mUiHandler, this);
		// Listens to the whole system settings tree, including its descendants; onDestroy
		// unregisters it.
		getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mVolumeObserver);
	}

	private static int eqToProgress(float value) {
		// Rounds to the nearest 0.1 dB step; -3.5 dB gives -35 + 60 = 25.
		return Math.round(value * 10) + EQ_ZERO;
	}

	/**
	 * The view with this id inside the page must be a TextView.
	 */
	private static void setText(View page, int id, String text) {
		((TextView) page.findViewById(id)).setText(text);
	}

	/**
	 * Acts on slider moves made by the user only; moves made by the code are ignored.
	 */
	private abstract static class SliderListener implements SeekBar.OnSeekBarChangeListener {
		abstract void onUserMove(int progress);

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Progress set by the code comes with fromUser false, so redraws never loop back into
			// the service.
			if (fromUser) {
				onUserMove(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
