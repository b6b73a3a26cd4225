/*
 * Connects a music app widget on the home screen and the lock screen to the PlaybackService
 * singleton, in both directions. Widget buttons send broadcasts with the WIDGET_* actions, and
 * onReceive handles them. If no service instance exists, the action is passed on to the service
 * through startService. Otherwise onReceive calls the service directly and redraws.
 * updateWidgetViews goes through every instance of this provider and picks a layout from the host
 * category and the maximum height. updateLayouts then binds the click intents and fills in the
 * cover, text, play icon, repeat and shuffle icons, and the setting and EQ labels.
 */
package com.belnefen.widget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belnefen.audio.MainActivity;
import com.belnefen.audio.R;
import com.belnefen.media.Song;
import com.belnefen.service.PlaybackService;

import java.util.List;

public class PlayerWidget extends AppWidgetProvider {

	/**
	 * Extra key set to true on the intent that starts PlaybackService from onReceive, along with
	 * the button's action.
	 */
	public static final String START_SERVICE = "com.belnefen.audio.START_SERVICE";

	private static final String TAG = "PlayerWidget";
	/**
	 * These action strings are bound to widget views in updateLayouts and matched again in
	 * onReceive, so both places must use the same constants.
	 */
	private static final String WIDGET_ACTION_PLAY = "com.belnefen.audio.WIDGET_PLAY";
	private static final String WIDGET_ACTION_PRE = "com.belnefen.audio.WIDGET_PRE";
	private static final String WIDGET_ACTION_NEXT = "com.belnefen.audio.WIDGET_NEXT";
	private static final String WIDGET_ACTION_REPEAT = "com.belnefen.audio.WIDGET_REPEAT";
	private static final String WIDGET_ACTION_SHUFFLE = "com.belnefen.audio.WIDGET_SHUFFLE";
	private static final String WIDGET_ACTION_SETTING = "com.belnefen.audio.WIDGET_SETTING";
	private static final String WIDGET_ACTION_EQ = "com.belnefen.audio.WIDGET_EQ";
	private static final String WIDGET_ACTION_ALBUM = "com.belnefen.audio.WIDGET_ALBUM";

	@Override
	public void onReceive(Context context, Intent intent) {

		// Calling super first lets AppWidgetProvider send the standard widget broadcasts on to
		// onUpdate and onAppWidgetOptionsChanged before the custom actions below are checked.
		super.onReceive(context, intent);

		final String action = intent.getAction();

		// Only widget button actions start the service. The same action string goes into the start
		// intent and the method returns, so the service is handed the request. Other actions, such
		// as updates, fall through with a possibly null player.
		if (!PlaybackService.hasInstance() && 
				// Service is not running yet, start it with the requested action
				(WIDGET_ACTION_PLAY.equals(action) ||
				WIDGET_ACTION_PRE.equals(action) ||
				WIDGET_ACTION_NEXT.equals(action) ||
				WIDGET_ACTION_REPEAT.equals(action) ||
				WIDGET_ACTION_SHUFFLE.equals(action) ||
				WIDGET_ACTION_SETTING.equals(action) ||
				WIDGET_ACTION_EQ.equals(action) ||
				WIDGET_ACTION_ALBUM.equals(action))) {

			Intent in = new Intent(context, PlaybackService.class);
			in.setAction(action);
			in.putExtra(START_SERVICE, true);
			context.startService(in);
			return ;
		}
		// For ACTION_APPWIDGET_UPDATE this can be null, so that branch comes first. Widgets can
		// then redraw with placeholder text even when no service is running.
		PlaybackService player = PlaybackService.getInstance();

		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			updateWidgetViews(context);
		}
		else if (player == null) { 

			// Any other action with no player shows the no-playlist toast, then redraws with the
			// default labels and icons.
			showNoPlaylistMessage(context);
			updateWidgetViews(context);
		}
		else if (WIDGET_ACTION_PLAY.equals(action)) {

			// The button toggles playback. Playing pauses, paused resumes, and any other state
			// (for example stopped) only shows the toast. The redraw keeps the play/stop icon in
			// step with isPlaying.
			if (player.getSongCount() > 0) {

				if (player.isPlaying()) {
					player.songPause();
				}
				else if (player.getIsPause()) {
					player.songPlay();
				}
				else {
					showNoPlaylistMessage(context);
				}
				updateWidgetViews(context);
			}
			else {

				showNoPlaylistMessage(context);
			}
		}
		else if (WIDGET_ACTION_PRE.equals(action)) {

			// A false result from the service is reported as having no playlist. This branch does
			// not redraw the widget.
			if (!player.gotoPrevForCycle()) {

				showNoPlaylistMessage(context);
			}
		}
		else if (WIDGET_ACTION_NEXT.equals(action)) {

			if (!player.gotoNextForCycle()) {

				showNoPlaylistMessage(context);
			}
		}
		else if (WIDGET_ACTION_REPEAT.equals(action)) {

			// The repeat change is left to the service. The redraw then reads the new icon through
			// getCurrentRepeatResId.
			player.processCurrentRepeatStatus(false);
			updateWidgetViews(context);
		}
		else if (WIDGET_ACTION_SHUFFLE.equals(action)) {

			// The drawable id returned by the service decides the shuffle flag. If it equals
			// icon_shuffle_on the flag is set to true, and any other id sets it to false.
			if (player.processCurrentShuffleStatus(false) == R.drawable.icon_shuffle_on) {
				player.exchShuffleStatus(true);
			}
			else {
				player.exchShuffleStatus(false);
			}
			updateWidgetViews(context);
		}
		else if (WIDGET_ACTION_SETTING.equals(action)) {

			// The codes 51, 52 and 50 are sent to MainActivity as the wg_status extra, so the
			// activity must read those same values.
			callActivityForOption(player, context, 51);
		}
		else if (WIDGET_ACTION_EQ.equals(action)) {

			callActivityForOption(player, context, 52);
		}
		else if (WIDGET_ACTION_ALBUM.equals(action)) {

			callActivityForOption(player, context, 50);
		}
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		boolean isLockScreen = false;
		// A missing category gives the default -1, which never equals WIDGET_CATEGORY_KEYGUARD, so
		// such instances count as home-screen widgets.
		isLockScreen = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
		Log.d(TAG, "onAppWidgetOptionsChanged isLockScreen:" + isLockScreen);
		// Only lock-screen instances are redrawn here. Home-screen instances are drawn by
		// updateWidgetViews, which onReceive calls for ACTION_APPWIDGET_UPDATE.
		if (isLockScreen) {
			boolean isLargeScreen = false;
			// The maximum height is given in dp and a missing value reads as 0. For example, 400
			// picks the large layout and the big cover, while 300 or 0 picks the normal one.
			isLargeScreen = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) > 300;
			int layoutId = isLargeScreen ? R.layout.player_widget_lockscreen_large : R.layout.player_widget_lockscreen;
			RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
			updateLayouts(context, rv, true, isLargeScreen);
			appWidgetManager.updateAppWidget(appWidgetId, rv);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Each id is redrawn by passing its current options to onAppWidgetOptionsChanged, so
		// lock-screen instances follow the same layout rules as a change of options.
		for (int appWidgetId : appWidgetIds) {
			Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
			onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, options);
		}
	}

	private void showNoPlaylistMessage(Context context) {

		Toast.makeText(context, context.getString(R.string.no_playlist),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because a broadcast receiver's context is not an activity.
	 * With an empty playlist only the toast is shown.
	 */
	private void callActivityForOption(PlaybackService player, Context context, int selOpt) {

		if (player.getSongCount() > 0) {

			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("wg_status", selOpt);
			context.startActivity(intent);
		}
		else {

			showNoPlaylistMessage(context);
		}
	}

	/**
	 * Returns true as soon as any running task's base activity class name matches the given
	 * class's canonical name, ignoring case, and false if none match.
	 */
	protected Boolean isActivityRunning(Context context, Class activityClass) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List <ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
				return true;
		}

		return false;
	}

	private static void updateLayouts(Context context, RemoteViews views, boolean isLockScreen, boolean isLargeScreen) {
		Intent intentRepeat = new Intent(WIDGET_ACTION_REPEAT);
		Intent intentShuffle = new Intent(WIDGET_ACTION_SHUFFLE);
		Intent intentPlay = new Intent(WIDGET_ACTION_PLAY);
		Intent intentPre = new Intent(WIDGET_ACTION_PRE);
		Intent intentNext = new Intent(WIDGET_ACTION_NEXT);
		Intent intentAlbum = new Intent(WIDGET_ACTION_ALBUM);

		// Every PendingIntent uses request code 0, but they stay separate because their actions
		// differ. PendingIntent matching compares the action, so one button cannot replace
		// another's intent.
		PendingIntent pRepeat = PendingIntent.getBroadcast(context, 0, intentRepeat, 0);
		PendingIntent pShuffle = PendingIntent.getBroadcast(context, 0, intentShuffle, 0);
		PendingIntent pPlay = PendingIntent.getBroadcast(context, 0, intentPlay, 0);
		PendingIntent pPre = PendingIntent.getBroadcast(context, 0, intentPre, 0);
		PendingIntent pNext = PendingIntent.getBroadcast(context, 0, intentNext, 0);
		PendingIntent pAlbum = PendingIntent.getBroadcast(context, 0, intentAlbum, 0);

		views.setOnClickPendingIntent(R.id.end_action, pRepeat);
		views.setOnClickPendingIntent(R.id.shuffle, pShuffle);    	
		views.setOnClickPendingIntent(R.id.wg_play_pause, pPlay);       	
		views.setOnClickPendingIntent(R.id.wg_previous, pPre);
		views.setOnClickPendingIntent(R.id.wg_next, pNext);
		views.setOnClickPendingIntent(R.id.wg_album_art, pAlbum);

		// Setting and EQ buttons exist only on home-screen layouts. The plain and active view of
		// each pair get the same intent because only one of the two is visible at a time.
		if (!isLockScreen) {
			Intent intentSetting= new Intent(WIDGET_ACTION_SETTING);
			Intent intentEQ = new Intent(WIDGET_ACTION_EQ);
			PendingIntent pSetting = PendingIntent.getBroadcast (context, 0, intentSetting, 0);
			PendingIntent pEq = PendingIntent.getBroadcast (context, 0, intentEQ, 0);
			views.setOnClickPendingIntent(R.id.wg_setting_info, pSetting);    	
			views.setOnClickPendingIntent(R.id.wg_eq_info, pEq);       		
			views.setOnClickPendingIntent(R.id.wg_setting_info_active, pSetting);    	
			views.setOnClickPendingIntent(R.id.wg_eq_info_active, pEq);       		
		}


		Song song = null;
		Bitmap cover = null;
		PlaybackService player = PlaybackService.getInstance();
		try {
			// These placeholders stay when there is no player, the playlist is empty or
			// getCurrentSong returns null.
			String artistAlbum = context.getString(R.string.no_artist);
			String title = context.getString(R.string.no_title);

			if (player != null) {
				song = player.getSongCount() > 0 ? player.getCurrentSong() : null;
			}
			if (song != null) {
				cover = isLargeScreen ? song.getBigCover(context) : song.getCover(context);
				// String.valueOf and StringBuilder.append both turn null into the text "null". For
				// example, artist "A" and album "B" give "A - B".
				artistAlbum = new StringBuilder(String.valueOf(song.artist)).append(" - ").append(song.album).toString();
				title = song.title;
			}
			if (cover == null) {
				views.setImageViewResource(R.id.wg_album_art, R.drawable.albumart_mp_unknown);
			} else {
				views.setImageViewBitmap(R.id.wg_album_art, cover);
			}
			views.setTextViewText(R.id.wg_title, title);
			views.setTextViewText(R.id.wg_artist_album, artistAlbum);

			// While playing, the button shows the stop icon. In every other case, including no
			// player, it shows the play icon.
			if (player != null && player.isPlaying()) {
				views.setImageViewResource(R.id.wg_play_pause, R.drawable.icon_player_stop);
			}
			else {
				views.setImageViewResource(R.id.wg_play_pause, R.drawable.icon_player_play);
			}

			// Without a player, the repeat and shuffle icons keep whatever the layout resource
			// defines.
			if (player != null) {
				views.setImageViewResource(R.id.end_action, player.getCurrentRepeatResId());
				views.setImageViewResource(R.id.shuffle, player.getCurrentShuffleId());
			}

			if (!isLockScreen) {
				// These defaults apply without a player. Mode 7 maps to the bypass label, and EQ
				// type -1 with EQ on shows the generic "eq" text in the active view.
				int selMode = 7;
				int eqType = -1;
				boolean isEqOnOff = true;

				if (player != null) {
					selMode = player.getCurrentDnsType();
					eqType = player.getCurrentEqType();
					isEqOnOff = player.getBelnefenEQOnOff();
				}

				String settingLabel = getSettingLabel(selMode, context);
				// This compares localized text, so the bypass check depends on getSettingLabel
				// returning exactly the R.string.bypass string.
				if (settingLabel.equals(context.getString(R.string.bypass))) {
					views.setTextViewText(R.id.wg_setting_info, settingLabel);
					views.setViewVisibility(R.id.wg_setting_info, View.VISIBLE);
					views.setViewVisibility(R.id.wg_setting_info_active, View.GONE);
				}
				else {
					views.setTextViewText(R.id.wg_setting_info_active, settingLabel);
					views.setViewVisibility(R.id.wg_setting_info_active, View.VISIBLE);
					views.setViewVisibility(R.id.wg_setting_info, View.GONE);
				}

				if (isEqOnOff) {
					String eqDisp = getEqLabel(eqType, context);
					// Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension returning
					// pixels. Types 9, 10 and 11 get the smaller font dimension.
					if (eqType == 9 || eqType == 10 || eqType == 11)
						views.setTextViewTextSize(R.id.wg_eq_info_active, 0, context.getResources().getDimension(R.dimen.option_small_font_size));
					else
						views.setTextViewTextSize(R.id.wg_eq_info_active, 0, context.getResources().getDimension(R.dimen.option_font_size));
					views.setTextViewText(R.id.wg_eq_info_active, eqDisp);
					views.setViewVisibility(R.id.wg_eq_info_active, View.VISIBLE);
					views.setViewVisibility(R.id.wg_eq_info, View.GONE);
				}
				else {
					views.setTextViewText(R.id.wg_eq_info, context.getString(R.string.eq));
					views.setViewVisibility(R.id.wg_eq_info, View.VISIBLE);
					views.setViewVisibility(R.id.wg_eq_info_active, View.GONE);
				}
			}
		} catch (OutOfMemoryError e) {
			// On running out of memory the cover bitmap is recycled. Any exception is swallowed,
			// so the callers still push whatever views were set before the failure.
			if (cover != null)
				cover.recycle();
		} catch (Exception e) {
		}
	}

	/**
	 * Modes 0 to 7 each map to a fixed label and any other value maps to custom. For example, 7
	 * gives bypass and 12 gives custom.
	 */
	private static String getSettingLabel(int selMode, Context context) {

		String descStr;
		switch (selMode) {

		case 0:
			descStr = context.getString(R.string.speech);
			break;

		case 1:
			descStr = context.getString(R.string.hifi);
			break;

		case 2:
			descStr = context.getString(R.string.dynamic);
			break;

		case 3:
			descStr = context.getString(R.string.pleasant);
			break;

		case 4:
			descStr = context.getString(R.string.pre1);
			break;

		case 5:
			descStr = context.getString(R.string.pre2);
			break;

		case 6:
			descStr = context.getString(R.string.pre3);
			break;

		case 7:
			descStr = context.getString(R.string.bypass);
			break;

		default:
			descStr = context.getString(R.string.custom);
			break;
		}

		return descStr;
	}

	/**
	 * Types 1 to 11 each replace the default label. Any other value, including -1 and 0, keeps the
	 * generic "eq" string set above.
	 */
	private static String getEqLabel(int type, Context context) {

		String desc = context.getString(R.string.eq);
		switch (type) {

		case 1:
			desc = context.getString(R.string.pre1);
			break;

		case 2:
			desc = context.getString(R.string.pre2);
			break;

		case 3:
			desc = context.getString(R.string.pre3);
			break;

		case 4:
			desc = context.getString(R.string.flat);
			break;

		case 5:
			desc = context.getString(R.string.classical);
			break;

		case 6:
			desc = context.getString(R.string.jazz);
			break;

		case 7:
			desc = context.getString(R.string.pop);
			break;

		case 8:
			desc = context.getString(R.string.rock);
			break;
		case 9:
			desc = context.getString(R.string.bassbooster_wg);
			break;    		

		case 10:
			desc = context.getString(R.string.treblebooster_wg);
			break;
		case 11:
			desc = context.getString(R.string.treblereducer_wg);
			break;   		
		}

		return desc;
	}

	/**
	 * Updates the playback state of all player widgets by reading the state from
	 * {@link PlaybackService}.
	 *
	 * @param context The {@link Context}.
	 */
	public static void updateWidgetViews(Context context) {
		// All instances of this provider are rebuilt from the current service state, since a
		// RemoteViews is built fresh for each one.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(context, PlayerWidget.class);
		final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
		for (int appWidgetId : appWidgetIds) {
			Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
			boolean isLockScreen = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1)
					== AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
			// baseLayout is used only for home-screen instances. Lock-screen instances choose
			// between the small and large layouts with the same 300 dp test as
			// onAppWidgetOptionsChanged, so the two must stay in step.
			int baseLayout = isLockScreen ? R.layout.player_widget_lockscreen : R.layout.player_widget;
			boolean isLargeScreen = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) > 300;
			RemoteViews rv = isLockScreen
					? new RemoteViews(context.getPackageName(),
							isLargeScreen ? R.layout.player_widget_lockscreen_large : R.layout.player_widget_lockscreen)
					: new RemoteViews(context.getPackageName(), baseLayout);
			updateLayouts(context, rv, isLockScreen, isLargeScreen);
			appWidgetManager.updateAppWidget(appWidgetId, rv);
		}
	}
}
