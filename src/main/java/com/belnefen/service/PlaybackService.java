/*
 * Runs audio playback in the background for the app: it owns one player, a SongTimeline of songs,
 * a foreground notification, and the sound-effect settings sent to rsLib. Requests to load songs
 * or change tracks post messages to a background handler thread. There, handleMessage runs the
 * timeline queries, and processSong then prepares and starts the player under PLAY_LOCK, refreshes
 * the notification and widget, and reports status to the single registered listener. Notification
 * buttons come back as intents to onStartCommand. The static instance is published at the end of
 * onCreate and cleared first in onDestroy, and many methods return early while it is null. A
 * separate lowest-priority thread scans storage for music folders, and a Timer drives the sleep
 * countdown.
 */
package com.belnefen.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.audiofx.AudioEffect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belnefen.audio.MainActivity;
import com.belnefen.audio.R;
import com.belnefen.broadcast.HeadsetReceiver;
import com.belnefen.library.BelnefenMediaUtil;
import com.belnefen.library.BelnefenPlayer;
import com.belnefen.library.belnefenLibWrapper;
import com.belnefen.media.MediaBuilder;
import com.belnefen.media.Song;
import com.belnefen.media.SongTimeline;
import com.belnefen.model.MediaModel;
import com.belnefen.model.BelnefenModeModel;
import com.belnefen.model.TrackInfoModel;
import com.belnefen.utils.LifecycleHandler;
import com.belnefen.utils.MediaSharedPreference;
import com.belnefen.utils.MediaUtils;
import com.belnefen.widget.PlayerWidget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class PlaybackService extends Service implements OnAudioFocusChangeListener, Handler.Callback {
	
    /**
     * TAG also names the playback HandlerThread through THREAD_HANDLER.
     */
    private static final String TAG = PlaybackService.class.getSimpleName();
    private final String THREAD_HANDLER = TAG;
    
    /**
     * createNotification wraps each of these actions in a PendingIntent aimed at this service, so
     * a button press arrives in onStartCommand.
     */
    public static final String ACTION_CLOSE_NOTIFICATION = "com.belnefen.audio.CLOSE_NOTIFICATION";
    public static final String ACTION_NEXT_NOTIFICATION = "com.belnefen.audio.NEXT_NOTIFICATION";
    public static final String ACTION_PREVIOUS_NOTIFICATION = "com.belnefen.audio.PREVIOUS_NOTIFICATION";
    public static final String ACTION_TOGGLE_PLAYBACK_NOTIFICATION = "com.belnefen.audio.TOGGLE_PLAYBACK_NOTIFICATION";
    public static final String ACTION_LAUNCH_PLAYERACTIVITY = "com.belnefen.audio.ACTION_LAUNCH_PLAYERACTIVITY";

    /**
     * Status codes passed to OnPlayerEventListener.onPlayStatus.
     */
    public static final int PLAY_STATUS_PLAY = 1;
    public static final int PLAY_STATUS_PAUSE = 2;
    public static final int PLAY_STATUS_STOP = 3;
    public static final int PLAY_STATUS_ERROR_START = 4;
    public static final int PLAY_STATUS_ERROR_FINISH = 5;
    public static final int PLAY_STATUS_ERROR_RESET = 6;
    public static final int PLAY_UPDATE_SONGLIST = 7;

    //QUERY
    private static final int QUERY = 1;
    /**
     * These codes are handled in handleMessage on the mHandler thread. addSongs posts QUERY,
     * reQuery posts ONLY_QUERY, addSongsWithPause posts PAUSE_QUERY and queryForQueue posts
     * QUERY_QUEUE.
     */
    private static final int ONLY_QUERY = 2;
	private static final int PAUSE_QUERY = 3;
	private static final int QUERY_QUEUE = 4;
	
    //PLAY
    private static final int PROCESS_SONG = 10;
    /**
     * All three handlers share one handleMessage, so every code must stay distinct. PROCESS_SONG
     * is posted to mHandler, SHOW_ERROR_MESSAGE to mUiHandler, and PROCESS_FIND_SONG_FOLDER to the
     * scan thread's mFolderHandler.
     */
    private static final int PROCESS_FIND_SONG_FOLDER = 11;
    private static final int SHOW_ERROR_MESSAGE = 12;
    private static final int BROADCAST_ACTION_WIDGET = 13;
    /**
     * runQuery and processSong post this to mHandler one second after a failure, and the handler
     * then clears the timeline.
     */
    private static final int ERROR_RESET = -1; 	
    
    
    //REPEAT STATUS
    private static final int PLAY_REPEAT_ONE = 0x32;
    /**
     * processCurrentRepeatStatus(false) moves through these in the cycle OFF, ON, ONE and back to
     * OFF.
     */
    private static final int PLAY_REPEAT_OFF = 0x33; 
    private static final int PLAY_REPEAT_ON = 0x34; 
    
    /**
     * One id is shared by startForeground, notify and cancel, so every post replaces the same
     * notification. launchMainActivity also sends it as the "wg_status" extra.
     */
    private static final int NOTIFICATION_ID = 50;
    
    /**
     * Set at the end of onCreate and cleared first in onDestroy, so a null value means the service
     * has not finished setup or is being torn down.
     */
    private static PlaybackService mSInstance = null;
    
    // Lock for audio play suspension the AudioPlay thread
    public static final Semaphore PLAY_LOCK = new Semaphore(1);
    
    //Message
    Handler mHandler;
    /**
     * This is the looper of the HandlerThread started in onCreate, and onDestroy quits it.
     */
    Looper mLooper;
    /**
     * Because it is a field initializer, this handler binds to the thread that constructs the
     * service and still routes to this class's handleMessage. playErrorSong uses it for the error
     * display.
     */
    private final Handler mUiHandler = new Handler(this);
    /**
     * Set by setSongFolders and cleared by the scan itself once the scan ends.
     */
    private Handler mFolderHandler;
    
    //TIMELINE
    SongTimeline mTimeline;
   
    //Notification
    private NotificationManager mNotificationManager;
    
    //Player
    private BelnefenPlayer mPlayer;
    /**
     * An empty array used only as the monitor in getCurrentSong. The other timeline accessors do
     * not lock it.
     */
    final Object[] mStateLock = new Object[] {
    };
    /**
     * Holds one of the PLAY_REPEAT_* codes. onCreate starts it at OFF.
     */
    private int mCurrentPlayRepeatStatus;
    
    //Play Type checker
    private boolean mIsReadyForPlay;
    
    //sleep timer
    private Timer mSleepTimer = null;
    /**
     * Seconds left on the sleep timer. The synchronized methods and the timer tick change it under
     * the service's monitor, but getSleepTotalSeconds reads it without the lock.
     */
    private long mSleepTotalSeconds = 0; 
    
    //Toast
    private Toast mToast = null;
    
    //Notification remote view
    private RemoteViews mNotificationRemoteView = null;
    /**
     * playErrorSong sets this flag, so the next sendNotification(true, ...) builds a fresh
     * notification instead of updating the old views.
     */
    private boolean mForceNotification = false;
    
    //BelnefenLib Instance
    private belnefenLibWrapper rsLib = belnefenLibWrapper.getInstance();
    
    //Belnefen Value
    private BelnefenModeModel mBelnefenMode = new BelnefenModeModel();
    /**
     * These start values hold only until initBelnefenOption replaces them with stored ones, and
     * setBelnefenOption writes them back.
     */
    private int mBelnefenCurrentEqType = 81;
    private int mBelnefenCurrentDnsType = 3;
    /**
     * Slider values for the equalizer. callbackEQSlider sends index 0 as pre-gain and every later
     * index as a band.
     */
    private float[] mBelnefenEq;
    private boolean mBelnefenEqStatus;
    
    //Event Callback
    private OnPlayerEventListener mPlayerEventCallback = null;
    
    private AudioManager mAudioManager;
    /**
     * HeadsetReceiver is named as the media-button receiver. MediaButtonObserver registers it
     * again whenever the system setting names another component.
     */
    private ComponentName mRemoteControlResponder;
    private MediaButtonObserver mMediaButtonObserver;
    
    // Search song list
    private List<File> mSongFolders;	 	//Files of Directory
    /**
     * Marked volatile because the scan thread writes it while callers of getIsFinishSearchSongs
     * read it on other threads.
     */
    private volatile boolean isFinishSongFind; 		//Find song Thread flag
    
    
    //Headset receiver
    private HeadsetReceiver receiver = new HeadsetReceiver();
    
    //delayed intent
    private Intent mDelayedWidget;
    
    /**
     * Only one listener is held at a time. onSliderMove receives seekbarType 10 from setEqSlider
     * and 11 from setDnsSlider.
     */
    public interface OnPlayerEventListener {
    	public void onPlayStatus(int status);
    	public void onSliderMove(int seekbarType, int idx, float value, boolean isFromUser);
    }
    
    /**
     * The context argument is ignored; like getInstance, this returns the static instance, which
     * can be null.
     */
    public static PlaybackService get(Context context) {
        return mSInstance;     
    }
    
    public static PlaybackService getInstance() {
        return mSInstance;     
    }
    
    public static boolean hasInstance() {
        return mSInstance != null;
    }

    @Override
    public void onCreate() {
        // Setup runs only when no instance is registered. If one already is, this object keeps
        // every field unset.
        if (mSInstance == null) {
            final HandlerThread thread =
                    new HandlerThread(THREAD_HANDLER, Process.THREAD_PRIORITY_DEFAULT);
            thread.start();
            mLooper = thread.getLooper();

            // mHandler delivers to handleMessage on the background thread, which keeps queries and
            // player preparation off the main thread.
            mHandler = new Handler(mLooper, this);
            mTimeline = new SongTimeline(this);
            mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            
            //player setting
            mCurrentPlayRepeatStatus = PLAY_REPEAT_OFF;
            // These bypass modes are defaults until initBelnefenOption loads the stored ones.
            mBelnefenMode.DNS = BelnefenMediaUtil.MODE_BYPASS_DNS;
            mBelnefenMode.SSD = BelnefenMediaUtil.MODE_BYPASS_SSD;
            mBelnefenMode.HDR = BelnefenMediaUtil.MODE_BYPASS_HDR;
            // The clone keeps later setBelnefenEQForIndex writes from changing the shared default
            // array.
            mBelnefenEq = BelnefenMediaUtil.DEFAULT_VALUE.clone();
            mBelnefenEqStatus = true;
            
            mPlayer = new BelnefenPlayer(this);
            
            mMediaButtonObserver = new MediaButtonObserver(this);
            
            mAudioManager = (AudioManager)this.getSystemService(AUDIO_SERVICE);
            mRemoteControlResponder = new ComponentName(getPackageName(), HeadsetReceiver.class.getName());
            
            //Headset receiver register
            IntentFilter receiverFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
            // onDestroy unregisters this receiver.
            registerReceiver(receiver, receiverFilter);                   
            
            // Published last, so hasInstance turns true only after every field above is set.
            mSInstance = this;
         } 
    }
    
    /**
     * onStartCommand calls this when the START_SERVICE extra is present. It loads stored settings,
     * pushes them into rsLib in order (EQ switch, DNS preset, the three mode sliders, then the
     * EQ), and starts the folder scan.
     */
    public void initServiceToPlay(){
    	//get belnefen settings from xml
    	initBelnefenOption();
		
		//Belnefen setting
		callbackEQBtn(0, getBelnefenEQOnOff());
		final int currentEqType = getCurrentEqType();
		final int currentBelnefenDnsType = getCurrentDnsType();
		// callbackDnsBtn remaps the index: 7 becomes 0, 4 to 6 send nothing, and any other value
		// is raised by one.
		callbackDnsBtn(currentBelnefenDnsType);
		// Mode presets 1 to 3 and custom values (-1) have no engine preset, so the stored values
		// are pushed as well.
		callbackDnsSlider(0, mBelnefenMode.DNS);
		callbackDnsSlider(1, mBelnefenMode.SSD);
		callbackDnsSlider(2, mBelnefenMode.HDR);
		
				// Type -1 or 81 means custom values and 1 to 3 the user presets, which
				// callbackEQBtn does not apply: every stored slider value is pushed one by
				// one. Any other type is applied as a single preset.
				if(currentEqType <= BelnefenMediaUtil.EQ_PRE3 || currentEqType == 81 ) {
					final float[] values = getBelnefenEQ();
					for(int i=0; i<values.length; i++) {
						callbackEQSlider(i, values[i]);
					}
				} else {
					callbackEQBtn(currentEqType, getBelnefenEQOnOff());
				}
		
		//searching songs.
		setSongFolders();
		
    }
    
    public MediaBuilder getPlaylistFromPref(){
    	Context context = getApplicationContext();
    	return MediaSharedPreference.getMediabuilder(context);
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// A null intent carries no action, so the only work is to register the media-button
    	// receiver again.
    	if(intent == null) {
    		registerMediaButtonReceiver();
    		return 2;
    	}
    	
        String action = intent.getAction();
        // Close: stop playback, remove the notification, save the playlist pointing at the current
        // song, save the sound settings, clear the timeline, refresh the widget, restart
        // MainActivity with the close extra, and stop the service.
        if (ACTION_CLOSE_NOTIFICATION.equals(action)) {
        	songStop();
            sendNotification(false, null);
            
            //store the latest playlist.
            if(mSInstance != null) {
                MediaBuilder mediaBuilder = getMediaBuilder();
                if(mediaBuilder != null) {
                	// Storing the current song id lets a later restore from preferences land on
                	// the same song.
                	mediaBuilder.setLExtraArg(getCurrentSong().id);
                	// Playlists of type 15, which runQuery loads through addSongsForDemo, are
                	// never saved.
                	if(mediaBuilder.getType() != 15) {
                		setPlaylistToPref(mediaBuilder);
                	}
                }
            	
            	//store belnefen setting;
                setBelnefenOption();
                // The timeline is cleared only after the playlist has been saved from it.
                initTimelinelist();
            }
            //widget update
        	updateWidget();            
            if(LifecycleHandler.checkMainActivityAlive()) {
                final Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
                mainActivity.putExtra("com.belnefen.audio.MAIN_ACTIVITY_CLOSE", true);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivity);
           }
            stopSelf();
        } else if (ACTION_PREVIOUS_NOTIFICATION.equals(action)) {
            // mIsReadyForPlay is false while a track change is still pending, so taps during
            // loading are ignored.
            if (mIsReadyForPlay && gotoPrevForCycle()) {
            	//Widget Update
            	updateWidget();
            }
        } else if (ACTION_NEXT_NOTIFICATION.equals(action)) {
             if (mIsReadyForPlay && gotoNextForCycle()) {
            	//Widget Update
            	updateWidget();
             }      
        } else if (ACTION_TOGGLE_PLAYBACK_NOTIFICATION.equals(action)) {
            // A stopped player counts as neither playing nor paused, so a toggle then shows the
            // no-playlist message instead of starting.
            if (isPlaying()) {
                songPause();
            } else {
                if (getIsPause()) {
                    songPlay();
                } else {
                    showMessage(getResources().getString(R.string.no_playlist));
                }
                
            }
        	//Widget Update
            updateWidget();
        } else if (ACTION_LAUNCH_PLAYERACTIVITY.equals(action)) { 
        	launchMainActivity();
        } else if(intent.getBooleanExtra("com.belnefen.audio.START_SERVICE", false)) {
        	//Init services
        	initServiceToPlay();
        	
    		// A live session keeps its own builder; otherwise the saved one is restored. Either
    		// way it is queued as PAUSE_QUERY, so the song is loaded without starting.
    		MediaBuilder mediaBuilder = null;
        	if(isPlayingOrPause()) {
        		mediaBuilder = getMediaBuilder();
        	} else {
        		mediaBuilder = getPlaylistFromPref();
        	}
        	
            if(mediaBuilder != null) {
                // The incoming action is kept for PlayerWidget. processSong sends it 400 ms after
                // a successful prepare, in place of the plain widget refresh.
                mDelayedWidget = new Intent(getApplicationContext(), PlayerWidget.class);
                mDelayedWidget.setAction(action);
                addSongsWithPause(mediaBuilder);
            } else {
				showMessage(getResources().getString(R.string.no_playlist));  
            }
        }
        // Every non-null start registers the media-button receiver again.
        registerMediaButtonReceiver();
        
        return 2; // START_NOT_STICKY
    }
    
    @Override
    public void onDestroy() {
    	
        // Cleared first so that sendNotification, songPlay, songPause and onAudioFocusChange all
        // return early during teardown.
        mSInstance = null;
        
        // Quitting ends the handler thread and drops its pending messages; the next line also
        // removes any left on mHandler.
        mLooper.quit();

        mHandler.removeCallbacksAndMessages(null);

        if(mPlayer != null) {
			// Tells audio-effect controllers that this package's effect session is closing before
			// the player is released.
			final Intent audioEffectIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
	        audioEffectIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
	        sendBroadcast(audioEffectIntent);
            mPlayer.release();
            mPlayer = null;
        }
        
        unregisterReceiver(receiver);
        receiver = null;
        
        if (mMediaButtonObserver != null) {
            mMediaButtonObserver.unregisterObserver();
         }
        if (mRemoteControlResponder != null) {
            mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
        }
        
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	/**
	 * mHandler, mUiHandler and the scan handler all call this method, so each case runs on the
	 * thread of the handler that posted it. The method returns true for the codes handled below
	 * and false for any other.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	public boolean handleMessage(Message msg) {
		
		boolean rt = false;
		
		switch(msg.what) {
		// Posted one second after a failed query, or after a failed prepare when the timeline
		// holds a single song. It clears the timeline and reports ERROR_RESET.
		case ERROR_RESET :
            showMessage(getResources().getString(R.string.wrong_song));
            initTimelinelist();
            
            if(mPlayerEventCallback != null) {
            	mPlayerEventCallback.onPlayStatus(PLAY_STATUS_ERROR_RESET);
            }
			
			rt = true;
			break;
		case QUERY :
			runQuery((MediaBuilder)msg.obj);
			rt = true;
			break;
		// ONLY_QUERY adds songs to the timeline without choosing or starting one.
		case ONLY_QUERY :
			runOnlyQuery((MediaBuilder)msg.obj);
			rt = true;
		break;
		// Loads like QUERY, but processSong then calls startWithPause instead of start.
		case PAUSE_QUERY :
			runQuery((MediaBuilder)msg.obj ,PlayType.PAUSE);
			rt = true;
		break;
		case QUERY_QUEUE :
			queueSongs((MediaBuilder)msg.obj);
			rt = true;
		break;
		case PROCESS_SONG :
			processSong((Song)msg.obj, msg.arg1);
			rt = true;
			break;
		// This case runs on the scan thread, because only setSongFolders posts it, to
		// mFolderHandler. A new synchronized list is made for each scan. The flag is set, the
		// handler cleared, and myLooper().quit() ends that thread.
		case PROCESS_FIND_SONG_FOLDER :
			mSongFolders = Collections.synchronizedList(new ArrayList<File>());
			for (File root : MediaUtils.getRootDirForMusic(getApplicationContext()))
				findSongFolders(root);  	
			isFinishSongFind = true;
			mFolderHandler = null;
			Looper.myLooper().quit();
			rt = true;
			break;
		// Arrives on mUiHandler from playErrorSong. The listener receives ERROR_START, then PAUSE,
		// then ERROR_FINISH around the widget refresh, notification refresh and toast.
		case SHOW_ERROR_MESSAGE :
			
			if(mPlayerEventCallback != null) {
				mPlayerEventCallback.onPlayStatus(PLAY_STATUS_ERROR_START);
			}
			
			//Widget Update
			updateWidget();
			// A null song keeps the title and cover and changes only the play/pause icon; the full
			// rebuild that mForceNotification asks for waits for the next sendNotification(true,
			// ...).
			updateNotification(null);
			
			if(mPlayerEventCallback != null) {
				mPlayerEventCallback.onPlayStatus(PLAY_STATUS_PAUSE);
			}
			
			showMessage(getResources().getString(R.string.wrong_song));
			
			if(mPlayerEventCallback != null) {
				mPlayerEventCallback.onPlayStatus(PLAY_STATUS_ERROR_FINISH);
			}
			

			rt = true;
			
			break;
		// A one-shot delivery: the pending widget intent is sent once and then dropped.
		case BROADCAST_ACTION_WIDGET :
			
			if(mDelayedWidget != null) {
				sendBroadcast(mDelayedWidget);
				mDelayedWidget = null;
			}
			
			rt = true;
		break;
		}
		
		return rt;
	}
	
	private void initTimelinelist() {
		mTimeline.initTimelinelist();
	}
 		
	private void runOnlyQuery(MediaBuilder mediaBuilder) {
		mTimeline.addSongs(mediaBuilder);
	}

	/**
	 * cnt[1] is the count shown as queued, and a difference from cnt[0] first triggers the
	 * duplicate message. For {5, 3} both toasts are made, and since showMessage cancels the
	 * earlier toast, the one formatted with 3 replaces it.
	 */
	private void queueSongs(MediaBuilder mediaBuilder) {
		
		final int[] cnt = mTimeline.queueSongs(mediaBuilder);
		
		if(cnt != null) {
	        //Message
			if(cnt[0] != cnt[1]) {
				showMessage(getString(R.string.duplicated_songs));
			}
			
			if(cnt[1] == 1) {
				showMessage(getString(R.string.queue_song));
			} else if(cnt[1] > 1) {
				showMessage( String.format(getString(R.string.queue_songs), cnt[1]));
			}			
		}
	}
	
	private void runQuery(MediaBuilder mediaBuilder) {
		runQuery(mediaBuilder, PlayType.PLAY);
	}

	/**
	 * There are three paths. Type 15 is loaded through addSongsForDemo. A builder equal to the
	 * current one, unless of type 10, only repositions or resumes. Anything else is loaded afresh:
	 * a positive addSongs result saves and plays, 0 shows no playlist, and a negative result posts
	 * ERROR_RESET.
	 */
	private void runQuery(MediaBuilder mediaBuilder, PlayType playType) {
		MediaBuilder oldMediaBuilder = getMediaBuilder();
		
		if(mediaBuilder.getType() == 15) {
			mTimeline.addSongsForDemo(mediaBuilder);
			setCurrentSong(playType);
			
		} else if (oldMediaBuilder != null && mediaBuilder.equalMediaObject(oldMediaBuilder)  && mediaBuilder.getType() != 10) {

			// A stored extra of -9999L or a different song id forces the timeline index to be set;
			// the same id skips repositioning.
			if (oldMediaBuilder.getLExtraArg() == -9999L || oldMediaBuilder.getLExtraArg() != mediaBuilder.getLExtraArg()) {
				if(mediaBuilder.getIsSpecificSong()) {
					mTimeline.setSpecificIndexForSong(mediaBuilder.getLExtraArg());
				} else {
					mTimeline.setIndexForSong(mediaBuilder.getLExtraArg());
				}
				
				setCurrentSong(playType);
				// Recording the new id in the current builder means a repeat request for the same
				// song takes the resume branch below.
				oldMediaBuilder.setLExtraArg(mediaBuilder.getLExtraArg());
			} else if(getIsPause() && playType.equals(PlayType.PLAY)) {
				songPlay();
				mIsReadyForPlay = true;
			} else {
				mIsReadyForPlay = true;
			}		
			
			
		} else {
			int rt = mTimeline.addSongs(mediaBuilder);
			if(rt > 0) {
				setPlaylistToPref(mediaBuilder);
				setCurrentSong(playType);
			} else if (rt == 0) {
				showMessage(getResources().getString(R.string.no_playlist));
				mIsReadyForPlay = true;
			} else {
				mHandler.sendEmptyMessageDelayed(ERROR_RESET, 1000);
			}			
		}
	}
	
	/**
	 * The current song is captured now and its id stamped into the builder. Any pending
	 * PROCESS_SONG is removed first, so rapid track changes prepare only the latest song.
	 */
	private void setCurrentSong(PlayType playType) {
		if (mPlayer != null ) {
			final Song song = getCurrentSong();
			final MediaBuilder mediaBuilder = getMediaBuilder();
			
			if(mediaBuilder != null) {
				mediaBuilder.setLExtraArg(song.id);
			}

            mHandler.removeMessages(PROCESS_SONG);
			// arg1 carries the PlayType ordinal, 0 for PLAY and 1 for PAUSE.
			mHandler.sendMessage(mHandler.obtainMessage(PROCESS_SONG, playType.ordinal(), 0, song));
		}	
	}
	
	/**
	 * Runs on the mHandler thread. It takes the single PLAY_LOCK permit, stops the player and
	 * prepares the song, where a result of -1 means failure. On the failure path the permit is
	 * given back here; on success it is kept, so the next processSong blocks this thread until
	 * something releases it.
	 */
	private void processSong(final Song song, final int playType) {
		
 		// If the wait is interrupted, the trace is printed and processing goes on without the
 		// permit.
 		try {
 			PLAY_LOCK.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		mPlayer.stop();
		int rt = prepareMediaPlayer(mPlayer, song.path);

		// On failure the playlist is saved pointing at the failing song. A single-song timeline
		// loses its notification and is reset after one second; with more songs the service
		// reports a pause and keeps the notification on this song.
		if (rt == -1) {
            MediaBuilder mediaBuilder = getMediaBuilder();
            mediaBuilder.setLExtraArg(getCurrentSong().id);
            if(mediaBuilder.getType() != 15) {
            	setPlaylistToPref(mediaBuilder);
            }
            //get current object for prepare error.
            if(getSongCount() == 1) {
                sendNotification(false, null);
                mHandler.sendEmptyMessageDelayed(ERROR_RESET, 1000);
            } else {
    			showMessage(getResources().getString(R.string.wrong_song));
    			
    			if(mPlayerEventCallback != null) {
    				mPlayerEventCallback.onPlayStatus(PLAY_STATUS_PAUSE);
    			}
    			
                sendNotification(true, song);
            }
            //Widget Update
			updateWidget();
			
            mIsReadyForPlay = true;
            // Releasing only when no permit is free keeps the count from rising above one.
            if(PLAY_LOCK.availablePermits() == 0) {
            	PLAY_LOCK.release();
         	}
		} else {
			
			requestAudioFocus();
			
			// A PAUSE load reports PLAY_UPDATE_SONGLIST instead of PLAY_STATUS_PLAY.
			if (playType == PlayType.PAUSE.ordinal()) {
				mPlayer.startWithPause();
				
				if(mPlayerEventCallback != null) {
					mPlayerEventCallback.onPlayStatus(PLAY_UPDATE_SONGLIST);
				}
			} else {
				mPlayer.start();
				
				if(mPlayerEventCallback != null) {
					mPlayerEventCallback.onPlayStatus(PLAY_STATUS_PLAY);
				}				
			}
			
			
			mIsReadyForPlay = true;
			sendNotification(true, song);
		
			// When a widget intent is waiting, it is sent 400 ms later instead of the immediate
			// refresh.
			if(mDelayedWidget != null) {
				mHandler.sendEmptyMessageDelayed(BROADCAST_ACTION_WIDGET, 400);
			} else {
				//Widget Update
				updateWidget();
			}
		}
	}
	
	/**
	 * Each message cancels the previous toast, so only the latest one is visible.
	 */
	private void showMessage(String message) {
		if(mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		mToast.show();  				
	}
	
	public void updateWidget() {
		
	    final Context context = getApplicationContext();
	    PlayerWidget.updateWidgetViews(context);
		
	}

	/**
	 * The first show, or a forced one, builds the full notification and enters the foreground.
	 * Later shows update the existing views, and a hide leaves the foreground and cancels the
	 * notification.
	 */
	private void sendNotification(Boolean isShow, Song song) {
		if(mSInstance == null) {
			return;
		}
		
		if(isShow) {
			// mForceNotification is cleared here, so the flag forces only one rebuild.
			if(mNotificationRemoteView == null || mForceNotification ) {
				startForeground(NOTIFICATION_ID, createNotification(song));
				mForceNotification = false;
			} else {
				updateNotification(song);
			}
		} else {
			stopForeground(true);
			mNotificationManager.cancel(NOTIFICATION_ID);
		}		
	}
	
	/**
	 * Needs the RemoteViews that createNotification made, and does nothing before that. It edits
	 * those views and posts a new compat notification under the same id, which replaces the shown
	 * one.
	 */
	public void updateNotification(Song song) {
		
		if(mSInstance == null || mNotificationRemoteView == null) {
			return;
		}
		
		// While playing, the button shows icon_player_stop, and a press then pauses.
		final int icon = (isPlaying() ? R.drawable.icon_player_stop : R.drawable.icon_player_play);
		mNotificationRemoteView.setImageViewResource(R.id.play_pause, icon);
		if(song != null) {
			final Bitmap cover = song.getCover(this);
			if(cover==null) {
				mNotificationRemoteView.setImageViewResource(R.id.cover, R.drawable.albumart_mp_unknown);
			} else {
				mNotificationRemoteView.setImageViewBitmap(R.id.cover, cover);
			}
			mNotificationRemoteView.setTextViewText(R.id.title, song.title);
	        mNotificationRemoteView.setTextViewText(R.id.artist, song.artist);
		}
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.status_icon);
        builder.setContent(mNotificationRemoteView);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());          
		
	}
	
    /**
     * Closes system dialogs such as the notification shade. MainActivity is started only when it
     * is not alive or the app is in the background, and CLEAR_TASK then replaces the task.
     */
    private void launchMainActivity() {
    	
		final Intent  closeSystemDialog = new Intent(android.content.Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		sendBroadcast(closeSystemDialog);
		
	  	boolean isMainActivityAlive = LifecycleHandler.checkMainActivityAlive();
	  	boolean isApplicationInForeground = LifecycleHandler.isApplicationInForeground();
	  	
	  	if(!isMainActivityAlive ||  !isApplicationInForeground) {
        	Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
        	mainActivity.putExtra("wg_status", NOTIFICATION_ID);
        	mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        	startActivity(mainActivity);
	  	}
    }

	/**
	 * The RemoteViews is kept in a field so updateNotification can edit it later. Every
	 * PendingIntent uses request code 0, but the intents differ by action, so each stays a
	 * separate PendingIntent; the cover and the text area share the launch intent. The song must
	 * not be null.
	 */
	private Notification createNotification(Song song) {
		mNotificationRemoteView = new RemoteViews(getPackageName(), R.layout.notification);
		
		final Bitmap cover = song.getCover(this);
		
		if(cover == null) {
			mNotificationRemoteView.setImageViewResource(R.id.cover, R.drawable.albumart_mp_unknown);
		} else {
			mNotificationRemoteView.setImageViewBitmap(R.id.cover, cover);
		}
		
		final int icon = isPlaying() ? R.drawable.icon_player_stop : R.drawable.icon_player_play;
        mNotificationRemoteView.setImageViewResource(R.id.play_pause, icon);
        
        
        
        //Default Intent
        final ComponentName serviceName = new ComponentName(this, PlaybackService.class);
        
        //ACTION_LAUNCH_PLAYERACTIVITY
        Intent playerActivityIntent = new Intent(ACTION_LAUNCH_PLAYERACTIVITY);
        playerActivityIntent.setComponent(serviceName);
        mNotificationRemoteView.setOnClickPendingIntent(R.id.cover, PendingIntent.getService(this, 0, playerActivityIntent, 0));
        mNotificationRemoteView.setOnClickPendingIntent(R.id.textwrapper, PendingIntent.getService(this, 0, playerActivityIntent, 0));
        
        //ACTION_PREVIOUS_NOTIFICATION
        Intent previousIntent = new Intent(ACTION_PREVIOUS_NOTIFICATION);
        previousIntent.setComponent(serviceName);
        mNotificationRemoteView.setOnClickPendingIntent(R.id.play_prev, PendingIntent.getService(this, 0, previousIntent, 0));

        //ACTION_TOGGLE_PLAYBACK_NOTIFICATION
        Intent toggleIntent = new Intent(ACTION_TOGGLE_PLAYBACK_NOTIFICATION);
        toggleIntent.setComponent(serviceName);
        mNotificationRemoteView.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(this, 0, toggleIntent, 0));

        //ACTION_NEXT_NOTIFICATION
        Intent nextIntent = new Intent(ACTION_NEXT_NOTIFICATION);
        nextIntent.setComponent(serviceName);
        mNotificationRemoteView.setOnClickPendingIntent(R.id.next, PendingIntent.getService(this, 0, nextIntent, 0));
        
        //ACTION_CLOSE_NOTIFICATION
        Intent closeIntent = new Intent(ACTION_CLOSE_NOTIFICATION);
        closeIntent.setComponent(serviceName);
        mNotificationRemoteView.setOnClickPendingIntent(R.id.close, PendingIntent.getService(this, 0, closeIntent, 0));
        
        mNotificationRemoteView.setTextViewText(R.id.title, song.title);
        mNotificationRemoteView.setTextViewText(R.id.artist, song.artist);
        
        final Notification notification;
        notification = new Notification();
        notification.contentView = mNotificationRemoteView;
        notification.icon = R.drawable.status_icon;
        // The ongoing flag keeps the notification from being cleared by the user.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
	}

	/**
	 * The result is passed on unchanged; processSong treats -1 as failure.
	 */
	private int prepareMediaPlayer(BelnefenPlayer mediaPlayer, String path) {
		return mediaPlayer.prepare(path);	 
	}
	
	/**
	 * The canonical path resolves links and "..", and the absolute path is used when that
	 * resolution throws.
	 */
	private String getFilePath(File filePath) {
        String dir;
		try {
			dir = filePath.getCanonicalPath();
		} catch (IOException e) {
			/* use absolute path instead */
            dir = filePath.getAbsolutePath();
		}
        return dir;
	}
	
	/**
	 * Walks depth first and adds a folder before its children, so a parent folder comes before its
	 * subfolders. An unreadable directory, whose listFiles result is null, throws inside the loop
	 * and the catch silently skips that branch.
	 */
	private void findSongFolders(File root) {
        try {
            if (root.isDirectory()) {
            
                if(checkIsMusic(root)) {
                	mSongFolders.add(root);
                }
                File[] files = root.listFiles();

                for (int i=0; i < files.length; i++) {  
                    findSongFolders(files[i]);
                }
            }
        } catch (Exception e) {}
	}
	
	/**
	 * Runs one MediaStore query for each directory visited. It matches is_music rows whose path
	 * starts with the folder path plus a slash, and returns true when at least one of them lies
	 * directly in the folder.
	 */
	private boolean checkIsMusic(Object obj) {
        final String selection = MediaStore.Audio.Media.DATA + " LIKE ? AND is_music AND " + "length(" + MediaStore.Audio.Media.DATA + ") ";
        String dir = "/";
        if(obj!=null) {
        	dir = getFilePath((File)obj);
        }
        dir  =MediaUtils.sanitizeMediaPath(dir);
        dir  =MediaUtils.addDirEndSlash(dir);
        final String start = dir;
        
        // Only the model's uri, projection and sortOrder are used here.
        MediaModel mediaModel = MediaUtils.getMediaModel(8, "invalid-x", -9999L, "invalid-x");
        boolean isExistMusic = false;
        
		// For example, /sdcard/Music becomes the LIKE pattern "/sdcard/Music/%", which is a prefix
		// match.
		String[] selectionArgs = { start+'%' };
		
		final Cursor cursor = getContentResolver().query(mediaModel.uri, mediaModel.projection, selection, selectionArgs, mediaModel.sortOrder);
		while (cursor.moveToNext()) {
			// A file directly inside this folder has no further slash once the folder prefix is removed
			String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			// For /sdcard/Music/, the row /sdcard/Music/a.mp3 leaves "a.mp3" and counts, while
			// /sdcard/Music/Live/b.mp3 leaves "Live/b.mp3" and does not.
			fileName  = fileName .replace(start, "");
			
			if(fileName.indexOf("/") < 0) {
				isExistMusic = true;
				break;
			}
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		return isExistMusic;
	}
	
	/**
	 * Prepares the current song again from the start and plays it.
	 */
	public void forceCurrentSongPlay() {
		setCurrentSong(PlayType.PLAY);
	}
	
	public void reQuery(MediaBuilder mediaBuilder) {
        mHandler.sendMessage(mHandler.obtainMessage(ONLY_QUERY, mediaBuilder));
	}
	
	public void queryForQueue(MediaBuilder mediaBuilder) {
		mHandler.sendMessage(mHandler.obtainMessage(QUERY_QUEUE, mediaBuilder));
	}
	
	/**
	 * With repeat ON it moves on and wraps: with 3 songs at index 2, gotoNext fails and
	 * gotoFirstSong plays index 0. With ONE the same song is prepared again. With OFF it only
	 * advances, so the result is false at the last song or on an empty timeline. In that case the
	 * current song is loaded paused.
	 */
	public boolean playFlowNextSong() {
		boolean rt = true;
		if(mCurrentPlayRepeatStatus == PLAY_REPEAT_ON)  {
			if(!gotoNext()) {
				gotoFirstSong();
			}
		} else if(mCurrentPlayRepeatStatus == PLAY_REPEAT_ONE ) {
			mIsReadyForPlay = false;
	        setCurrentSong(PlayType.PLAY);			
		} else  {
			rt = gotoNext();	
		}		
		if(!rt) {

			if(mPlayerEventCallback != null) {
				mPlayerEventCallback.onPlayStatus(PLAY_STATUS_PAUSE);
			}
			mTimeline.setSpecificIndexForSong(getCurrentSong().id);
			mIsReadyForPlay = false;
			setCurrentSong(PlayType.PAUSE);
			
		} else  {
			if(mPlayerEventCallback != null) {
				mPlayerEventCallback.onPlayStatus(PLAY_UPDATE_SONGLIST);
			}
		}
		return rt;
	}
	
	/**
	 * The error display is posted to mUiHandler, so it runs on that thread whichever thread calls
	 * this. The flag forces the next shown notification to be rebuilt.
	 */
	public void playErrorSong() {
		
		mForceNotification = true;
		mUiHandler.sendEmptyMessage(SHOW_ERROR_MESSAGE);
	}
	
	public void setPlaylistToPref(MediaBuilder mediaBuilder){
    	final Context context = getApplicationContext();
    	MediaSharedPreference.setMediabuilder(context, mediaBuilder);
	}
	
	/**
	 * Writes the current values that initBelnefenOption reads back.
	 */
	public void setBelnefenOption() {
		final Context context = getApplicationContext();
	
    	//Setting current setteing					    	
    	MediaSharedPreference.setEQTypeValue(context, mBelnefenCurrentEqType);
    	MediaSharedPreference.setDnsTypeValue(context, mBelnefenCurrentDnsType);
    	MediaSharedPreference.setModeValue(context, mBelnefenMode.DNS, mBelnefenMode.SSD, mBelnefenMode.HDR);
    	MediaSharedPreference.setEqValue(context, mBelnefenEq);
    	MediaSharedPreference.setEqStatus(context, mBelnefenEqStatus);		
	}
	
	/**
	 * Loads the mode, EQ values, EQ and DNS types and EQ switch into fields, and the three stored
	 * mode and EQ presets into BelnefenMediaUtil's static setters. The stored EQ array replaces
	 * mBelnefenEq directly, without a clone.
	 */
	public void initBelnefenOption() {
    	final Context context = getApplicationContext(); 
    	final int[] belnefenMod;
    	
		//DNS/SSD/HDR mode
		 belnefenMod = MediaSharedPreference.getModeValue(context);
		 mBelnefenMode.DNS = belnefenMod[0];
		 mBelnefenMode.SSD = belnefenMod[1];
		 mBelnefenMode.HDR = belnefenMod[2];		
		 
		 //Eq value
		 mBelnefenEq = MediaSharedPreference.getEqValue(context);
		 
		 //belnefen setting
		 mBelnefenCurrentEqType = MediaSharedPreference.getEQTypeValue(context);
		 mBelnefenCurrentDnsType = MediaSharedPreference.getDnsTypeValue(context);
		 mBelnefenEqStatus = MediaSharedPreference.getEqStatus(context);
		 
		 //preset
		 final int[] mode1 = MediaSharedPreference.getModePre(context, "belnefen_mode_pre1");
		 final int[] mode2 = MediaSharedPreference.getModePre(context, "belnefen_mode_pre2");
		 final int[] mode3 = MediaSharedPreference.getModePre(context, "belnefen_mode_pre3");
		 
		 BelnefenMediaUtil.setModePre1(mode1[0], mode1[1], mode1[2]);
		 BelnefenMediaUtil.setModePre2(mode2[0], mode2[1], mode2[2]);
		 BelnefenMediaUtil.setModePre3(mode3[0], mode3[1], mode3[2]);
		 
		 final float[] eq1 = MediaSharedPreference.getEqPre(context, "belnefen_eq_pre1");
		 final float[] eq2 = MediaSharedPreference.getEqPre(context, "belnefen_eq_pre2");
		 final float[] eq3 = MediaSharedPreference.getEqPre(context, "belnefen_eq_pre3");
		 
		 BelnefenMediaUtil.setEqPre1(eq1);
		 BelnefenMediaUtil.setEqPre2(eq2);
		 BelnefenMediaUtil.setEqPre3(eq3);
	}
	  
    /**
     * Calls accumulate: adding 600 while 300 remain leaves 900. The Timer thread counts down once
     * a second after a one-second delay and cancels itself at zero, pausing playback.
     */
    public synchronized void setSleepTimer(final int seconds) {
    	
    	//Set total seconds
    	mSleepTotalSeconds += seconds;
    	
    	// Only the first call creates a Timer. Later calls only raise the total, which the running
    	// task counts down, so the tick stays at one second.
    	if(mSleepTimer == null) {
			final TimerTask task = new TimerTask() {			
				@Override
				public void run() {
					// This runs on the Timer thread, under the lock that setting and resetting
					// take; a tick that waited on a reset finds no timer and does nothing.
					synchronized (PlaybackService.this) {
						if(mSleepTimer == null) return;
						mSleepTotalSeconds = mSleepTotalSeconds - 1L;
						if(mSleepTotalSeconds <= 0) {
							// Cancelling from inside its own task is allowed. Nulling the field
							// makes getSleepTimerOn false and lets the next setSleepTimer create a
							// new Timer.
							mSleepTimer.cancel();
							mSleepTimer.purge();
							mSleepTimer = null;
							// at zero playback pauses and the widget shows it
							if(isPlaying()) songPause();
							updateWidget();
						}
					}
				}
			};
			mSleepTimer = new Timer();
			mSleepTimer.schedule(task, 1000, 1000);
		}
	}
    
    /**
     * Takes the same monitor as the tick, so a reset and a countdown step never interleave.
     */
    public synchronized void resetSleepTimer() {
    	if(mSleepTimer != null) {
			mSleepTimer.cancel();
			mSleepTimer.purge();
			mSleepTimer = null;
		}
    	mSleepTotalSeconds = 0;
    }

    public long getSleepTotalSeconds() {
    	return mSleepTotalSeconds;
    } 

    /**
     * mIsReadyForPlay stays false until processSong, or one of runQuery's no-play branches, sets
     * it again.
     */
    public void addSongs(MediaBuilder mediaBuilder) {
    	mIsReadyForPlay = false;
        mHandler.sendMessage(mHandler.obtainMessage(QUERY, mediaBuilder));
    }
    
    public void addSongsWithPause(MediaBuilder mediaBuilder) {
    	mIsReadyForPlay = false;
        mHandler.sendMessage(mHandler.obtainMessage(PAUSE_QUERY, mediaBuilder));
    }
    
    /**
     * The player position divided by 1000, or 0 when the player is missing or neither playing nor
     * paused.
     */
    public long getPosition() {
    	return (mPlayer != null && mPlayer.isPlayingOrPause()) ? mPlayer.getCurrentPosition()/1000 : 0;
    }
    
    public ArrayList<Song> getSongs() {
        return mTimeline.getSongs();
    }
    
    /**
     * Reads under mStateLock; the other timeline getters here do not lock.
     */
    public Song getCurrentSong() {
        synchronized (mStateLock) {
            return mTimeline.getCurrentSong();
        }     
    }
    
    public int getCurrentSongIndex() {
    	return mTimeline.getCurrentIndex();
    }
    
    public int getCurrentSongTrack() {
    	return mTimeline.getCurrentTrack();
    }
    
	/**
	 * progress is in thousandths of the duration: a duration of 240000 with progress 500 seeks to
	 * 120000. Multiplying before dividing in long arithmetic keeps small progress values from
	 * rounding to zero.
	 */
	public void seekToProgress(int progress) {
		if(mPlayer != null) {
			long duration = mPlayer.getDuration();
			duration = duration * progress / 1000L;
			mPlayer.seekTo(duration);
		}
	}
	
	public long getPlayerDuration() {
		return mPlayer == null ? 0 :  mPlayer.getDuration();
	}
    
    /**
     * Clamps the target into [0, duration]: -5 becomes 0, and anything past the end becomes the
     * duration.
     */
    public void seekWithPosition(long seekTime) {
    	if(mPlayer != null) {
    		seekTime = seekTime <= 0 ? 0 : seekTime;
    		seekTime = seekTime > mPlayer.getDuration() ? mPlayer.getDuration() :  seekTime;
			mPlayer.seekTo(seekTime);
    	}
    }
    
    public int getSongCount() {
        return mTimeline.getSongCount();
    }
    
    public Song getSpecificSong(int index) {
    	return mTimeline.getSong(index);
    }
    
    public void gotoFirstSong() {
        mTimeline.initCurrentSongIndex();
        mIsReadyForPlay = false;
        setCurrentSong(PlayType.PLAY);
    }
   
    /**
     * Stops at the end: with 3 songs at index 2 it returns false and changes nothing. An empty
     * timeline also returns false.
     */
    public boolean gotoNext() {
    	boolean rt = false;
        if(mTimeline.getSongCount() != 0 && mTimeline.getSongCount() != mTimeline.getCurrentIndex()+1) {
            mTimeline.setNextSong();
        	mIsReadyForPlay = false;
            setCurrentSong(PlayType.PLAY);
            rt = true;
        }
        return rt;
    }
    
    /**
     * Unlike gotoNext there is no end check. A paused player gets the next song loaded paused
     * instead of started.
     */
    public boolean gotoNextForCycle() {
    	boolean rt = false;
        if(mTimeline != null && mTimeline.getSongCount() != 0) {
            mTimeline.setNextSongForCycle();
        	mIsReadyForPlay = false;
            setCurrentSong(getIsPause() ? PlayType.PAUSE : PlayType.PLAY);
            rt = true;
        }
        return rt;
    }
    
    public boolean gotoPrev() {
        boolean rt = false;
        // Returns false at index 0 without moving.
        if(mTimeline != null && mTimeline.getCurrentIndex() != 0) {
            mTimeline.setPrevSong();
            mIsReadyForPlay = false;
            setCurrentSong(PlayType.PLAY);
            rt = true;
        }
        return  rt;
    }
    
    public boolean gotoPrevForCycle() {
    	boolean rt = false;
        if(mTimeline != null && mTimeline.getSongCount() != 0) {
            mTimeline.setPrevSongForCycle();
            mIsReadyForPlay = false;
            setCurrentSong(getIsPause() ? PlayType.PAUSE : PlayType.PLAY);
            rt = true;
        }
        return rt;
    }
    
    public boolean isReadyForPlay() {
        return mIsReadyForPlay;
    }
    
    public boolean isInitForPlayer() {
    	return mTimeline.getInitSongTimeline();
    }
    
    public boolean isPlaying() {
        return mPlayer == null ? false : mPlayer.isPlaying();
    }
    
    public boolean isPlayingOrPause() {
        return mPlayer.isPlayingOrPause();
    }
   
    
    /**
     * Audio focus is requested before resuming. Passing null to updateNotification changes only
     * the play/pause icon.
     */
    public void songPlay() {
    	if(mSInstance != null) {
    		requestAudioFocus();
			mPlayer.resume();
			
			if(mPlayerEventCallback != null) {
				mPlayerEventCallback.onPlayStatus(PLAY_STATUS_PLAY);
			}
			
			updateNotification(null);
    	}
    }
    
    public void songPause() {	
    	if(mSInstance != null) {
    		if(mPlayer != null) {
    			mPlayer.pause();
    		}
    		
    		if(mPlayerEventCallback != null) {
    			mPlayerEventCallback.onPlayStatus(PLAY_STATUS_PAUSE);
    		}
    		
    		updateNotification(null);
    	}	
    }
    
	/**
	 * The notification is left in place; the close action removes it separately.
	 */
	public void songStop() {
    	if(mSInstance != null) {
    		mPlayer.stop();
    		
    		if(mPlayerEventCallback != null) {
    			mPlayerEventCallback.onPlayStatus(PLAY_STATUS_STOP);
    		}
    	}
	}	

	public boolean getIsPause() {
		return mPlayer.isSuspended();
	}

	public boolean getIsStop() {
		return mPlayer.isStop();
	}
	
	/**
	 * Null when the timeline is empty, which callers read as having no playlist.
	 */
	public MediaBuilder getMediaBuilder() {
		return (getSongCount() > 0) ? mTimeline.getMediaBuilder() : null;
	}
	
	public boolean getCurrentShuffleStatus() {
		final MediaBuilder mediaBuilder = getMediaBuilder();
		return mediaBuilder != null ? mediaBuilder.getIsShuffle() : false;
	}
	
	// With force the icon of the current status is returned; otherwise the status moves on to the next one
	public int processCurrentRepeatStatus(boolean force) {
		// An unknown status falls through to the off icon. For example, OFF with force false
		// becomes ON and returns icon_repeat_on.
		int rt = R.drawable.icon_repeat_off;
		switch(mCurrentPlayRepeatStatus) {
			case PlaybackService.PLAY_REPEAT_ONE :
				if(force) {
					rt = R.drawable.icon_repeat_one;
				} else {
					rt = R.drawable.icon_repeat_off;
					mCurrentPlayRepeatStatus = PLAY_REPEAT_OFF;
				}
			break;
			case PlaybackService.PLAY_REPEAT_OFF :
				if(force) {
					rt = R.drawable.icon_repeat_off;
				} else {
					rt = R.drawable.icon_repeat_on;
					mCurrentPlayRepeatStatus = PLAY_REPEAT_ON;
				}
			break;
			case PlaybackService.PLAY_REPEAT_ON :
				if(force) {
					rt = R.drawable.icon_repeat_on;
				} else {
					rt = R.drawable.icon_repeat_one;
					mCurrentPlayRepeatStatus = PLAY_REPEAT_ONE;
				}
			break;
		}
		return rt;	
	}
	
	public int getCurrentRepeatResId() {
		int rt = R.drawable.icon_repeat_off;
		switch(mCurrentPlayRepeatStatus) {
			case PlaybackService.PLAY_REPEAT_OFF :
					rt = R.drawable.icon_repeat_off;
			break;
			case PlaybackService.PLAY_REPEAT_ONE :
				rt = R.drawable.icon_repeat_one;					
			break;
			case PlaybackService.PLAY_REPEAT_ON :
				rt = R.drawable.icon_repeat_on;
			break;
		}
		return rt;
	}
	
	/**
	 * Changes no state. Without force it returns the icon for the opposite of the current shuffle
	 * flag, the state exchShuffleStatus would set. With no builder it returns the off icon.
	 */
	public int processCurrentShuffleStatus(boolean force) {
		int rt = R.drawable.icon_shuffle_off;

		final MediaBuilder mediaBuilder = getMediaBuilder();
		
		if(mediaBuilder != null) {
			if(mediaBuilder.getIsShuffle()) {
				if(force) {
					rt = R.drawable.icon_shuffle_on;
				} else {
					rt = R.drawable.icon_shuffle_off;							
				}			
			} else {
				if(force) {
					rt = R.drawable.icon_shuffle_off;
				} else {
					rt = R.drawable.icon_shuffle_on;
				}
			}
		}
	
		return rt;	
	}

	public int getCurrentShuffleId() {
		int rt = R.drawable.icon_shuffle_off;
		
		final MediaBuilder mediaBuilder = getMediaBuilder();
		if(mediaBuilder != null) {
			if(mediaBuilder.getIsShuffle()) {
				rt = R.drawable.icon_shuffle_on;	
			} 
		}	
		return rt;
	}

	/**
	 * The timeline's index mapping is converted before the builder's flag flips. Nothing changes
	 * when the timeline is empty.
	 */
	public void exchShuffleStatus(boolean isShuffle) {
		final MediaBuilder mediaBuilder = getMediaBuilder();
		
		if(mediaBuilder != null) {
			
			//add track switch
			if(isShuffle) {
				mTimeline.exchFromOriginIdxToShuffleIdx();
			} else {
				mTimeline.exchFromShuffleIdxToOriginIdx();
			}
			
			mediaBuilder.setIsShuffle(isShuffle);
		}		
	}
	
	/**
	 * Stores the flag and applies it to the engine at once.
	 */
	public void setBelnefenEQOnOff(boolean isOn) {
		mBelnefenEqStatus = isOn;		
		rsLib.setGeqOn(isOn);
	}
	
	public boolean getBelnefenEQOnOff() {
		return mBelnefenEqStatus;
	}
	
	public boolean getSleepTimerOn() {
		return mSleepTimer != null;
	}
	
	public int getIndexForSong(long id) {
		return mTimeline.getIndexForSong(id);
	}
	
	/**
	 * Takes the text after the last dot of the path, upper-cased, as the format, so "/m/a.flac"
	 * gives "FLAC", and a path without a dot gives the whole path upper-cased. The running time is
	 * time/1000 seconds: 185000 gives 185, shown as 3 minutes 5 seconds. A failed duration lookup
	 * leaves 0.
	 */
	public TrackInfoModel getTrackInfo() {
		//get current song object;
		final TrackInfoModel rt = new TrackInfoModel();
		final Song currentSong = getCurrentSong();
		//setting artist/ title/ album
		rt.artist = currentSong.artist;
		rt.title = currentSong.title;
		rt.album = currentSong.album;
		
		//file extension
		final String filePath = currentSong.path;
		final String extention = filePath.substring(filePath.lastIndexOf(".") +1,filePath.length()).toUpperCase();
		rt.format = extention;
		
		//sampling rate
		rt.sampleRate = mPlayer.getSampleRate() + getString(R.string.hz);
		
		//running time
		long time = currentSong.duration;
		if(time == 0){
			try {
				time = MediaUtils.getDuration(currentSong.path) / 1000;
			} catch (Exception e) {
			}
		}
		
		final StringBuilder formatBuilder = new StringBuilder();
		rt.runningTime = DateUtils.formatElapsedTime(formatBuilder, time/1000);
		
		return rt;
	}
	
	/**
	 * Returns the timeline's result and prepares the selected song for playback.
	 */
	public int playSpecificSong(long id) {
		int rt = mTimeline.setSpecificIndexForSong(id);
		mIsReadyForPlay = false;
        setCurrentSong(PlayType.PLAY);
        return rt;
	}
	
	/**
	 * Replaces any earlier listener; only one is kept.
	 */
	public void setPlayStatusEvent(OnPlayerEventListener listner) {
		mPlayerEventCallback = listner;
	}
	
	public OnPlayerEventListener getPlayStatusEvent() {
		return mPlayerEventCallback;
	}
	
	public void removePlayStatusEvent() {
		mPlayerEventCallback = null;
	}
	
	public int getCurrentSongIndexForList() {
		return mTimeline.getListIndex();
	}
	
	/**
	 * Null before the first scan. While a scan runs, the array is a snapshot of folders found so
	 * far, so check getIsFinishSearchSongs first.
	 */
	public File[] getSongFolders() { 
		return mSongFolders == null ? null : mSongFolders.toArray(new File[mSongFolders.size()]);
		
	}
	
    /**
     * Each call starts a new lowest-priority thread, which quits after its scan, and begins the
     * scan after a one-second delay. isFinishSongFind stays false until the scan completes.
     */
    public void setSongFolders() {
    	
    	// Cleared before the thread starts, so no reader sees the previous scan's true value
    	// during the one-second delay.
    	isFinishSongFind = false;
		final HandlerThread thread =
                new HandlerThread(getClass().getName(), Process.THREAD_PRIORITY_LOWEST);
		
        thread.start();
		
        // The handler is bound to this class, so the scan runs in handleMessage on the new thread.
        mFolderHandler = new Handler(thread.getLooper(), this);
		mFolderHandler.sendEmptyMessageDelayed(PROCESS_FIND_SONG_FOLDER, 1000);
    }
    
    public boolean getIsFinishSearchSongs() {
    	return isFinishSongFind;
    }
    
	/**
	 * These setters only store values; callbackDnsSlider is what changes the engine.
	 */
	public void setDnsValue(final int dnsValue) {
		mBelnefenMode.DNS = dnsValue;
	}

	public void setSsdValue(final int ssdValue) {
		mBelnefenMode.SSD = ssdValue;
	}

	public void setHdrValue(final int hdrValue) {
		mBelnefenMode.HDR = hdrValue;
	}
	
	public void setBelnefenEQ(float[] eq) {
		mBelnefenEq = eq.clone();
	}
	
	/**
	 * Writes into the current array in place; an index past its length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setBelnefenEQForIndex(int index , float value) {
		mBelnefenEq[index] = value;
	}

	public void setCurrentEqType(int value) {
		mBelnefenCurrentEqType = value;
	}
	
	public int getCurrentEqType() {
		return mBelnefenCurrentEqType;
	}

	public void setCurrentDnsType(int value) {
		mBelnefenCurrentDnsType = value;
	}
	
	public int getCurrentDnsType() {
		return mBelnefenCurrentDnsType;
	}
	
	public BelnefenModeModel getBelnefenMode() {
		return mBelnefenMode;
	}
	
	public float[] getBelnefenEQ() {
		return mBelnefenEq;		
	}
		
    private void registerMediaButtonReceiver() {
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder); 
    }
    
    private void requestAudioFocus() {
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

	/**
	 * Only permanent loss does anything: focus is given up and playback pauses, so the next
	 * songPlay or processSong requests focus again. Other focus changes fall through the switch.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		
		if(mSInstance == null) {
			return;
		}
		
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS: {
				Log.v(TAG, "AUDIOFOCUS_LOSS");
				// Lost focus for an unbounded amount of time: pause playback
				mAudioManager.abandonAudioFocus(this);
				songPause();
				updateWidget();
				break;
			}
			
			case AudioManager.AUDIOFOCUS_GAIN: {
				Log.v(TAG, "AUDIOFOCUS_GAIN");
				break;
			}
		}
	}
	
	/**
	 * Index 0 has no break, so it sets the EQ switch and then also applies preset 0. Indexes 1 to
	 * 3 send nothing, and every other index is applied as a preset.
	 */
	public void callbackEQBtn(int btnidx, boolean IsBelnefenEqOn) {
		
		switch(btnidx) {
		case 0: rsLib.setGeqOn(IsBelnefenEqOn);
		default: rsLib.setGeqPreset(btnidx); break;
		
		//does not work EQ
		case 1:
		case 2:
		case 3:
		{
			
		}
			break;
		}
	}

	/**
	 * Index 0 is the pre-gain, and any later index n sets band n-1, so index 3 sets band 2.
	 */
	public void callbackEQSlider(int idx, float value) {
		if(idx == 0) rsLib.setGeqPreGain(value);
		else rsLib.setGeqBand(idx - 1, value);
	}
	
	/**
	 * Only notifies the listener with type 10; the engine is not touched here.
	 */
	public void setEqSlider(int pos, float value, boolean isFromUser) {
		
		if(mPlayerEventCallback != null) {
			mPlayerEventCallback.onSliderMove(10, pos, value, isFromUser);
		}
	}
	
	/**
	 * For example, 0 becomes preset 1, 3 becomes preset 4, 7 becomes preset 0 and -1 becomes
	 * preset 0.
	 */
	public void callbackDnsBtn(int btnidx) {
		
		switch(btnidx) {		
			case 4:
			case 5:
			case 6:
			{
			}
			break;
			
			default:{
			//this case is customized.
				if (btnidx == 7 ) btnidx = 0;
				else btnidx = btnidx + 1;
				
				rsLib.setDnsPreset(btnidx);
			}
		}
	}
 	
	/**
	 * Switch index 0 sets DNS, 1 SSD and 2 HDR, matching the calls in initServiceToPlay.
	 */
	public void callbackDnsSlider(int idx, int value) {
		rsLib.setDnsModeSwitch(idx, value);
	}
	
	public void setDnsSlider(int pos, int value, boolean isFromUser) {
		if(mPlayerEventCallback != null) {
			mPlayerEventCallback.onSliderMove(11, pos, value, isFromUser);
		}
	}
	
    /**
     * Watches the "media_button_receiver" system setting and registers this service's receiver
     * again when the setting names a different component. The constructor registers the observer,
     * and onDestroy calls unregisterObserver.
     */
    private class MediaButtonObserver extends ContentObserver {
        private static final String MEDIA_BUTTON_RECEIVER = "media_button_receiver";
        ContentResolver mContentResolver;
        PlaybackService mMonitorService;
        
        MediaButtonObserver(PlaybackService monitorService) {
            // A Handler made without a looper binds to the calling thread's looper, here the
            // thread running onCreate, so onChange is delivered there.
            super(new Handler());
            
            mMonitorService = monitorService;
            mContentResolver = mMonitorService.getContentResolver();
            mContentResolver.registerContentObserver(Settings.System.getUriFor(MEDIA_BUTTON_RECEIVER), false, this);
        }
        
        @Override
        public void onChange(boolean selfChange) {
            final String media_button_receiver = Settings.System.getString(mContentResolver, MEDIA_BUTTON_RECEIVER);       
            Log.d(TAG, "MEDIA_BUTTON_RECEIVER changed to " + media_button_receiver);
            
            // Changes caused by this observer are ignored, as is a setting that already matches
            // the flattened component name.
            if (!selfChange && !mMonitorService.mRemoteControlResponder.flattenToString().equals(media_button_receiver)) {
                Log.d(TAG, "MediaButtonObserver registerMediaButtonReceiver from the previous one:" + media_button_receiver);
                mMonitorService.registerMediaButtonReceiver();
            }
        }

        public  void unregisterObserver() {
            if (mContentResolver != null) {
                mContentResolver.unregisterContentObserver(this);                
            }
        }
    }
    
    /**
     * Ordinals travel in Message.arg1 and are compared with PlayType.PAUSE.ordinal() in
     * processSong; any other value starts playback.
     */
    private enum PlayType {
    	PLAY,
    	PAUSE;
    }
}
