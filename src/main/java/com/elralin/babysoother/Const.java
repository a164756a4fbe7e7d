/*
 * Holds app-wide constants in one place: debug and feature switches, intent actions, preference
 * keys, message codes passed from worker threads to Handlers, menu and mode ids, thread states,
 * and timing and layout sizes.
 */
package com.elralin.babysoother;

import android.media.AudioManager;

public class Const {
	
	public static final String TAG = "BabySoother";
	
	public static final boolean DEBUG_CONSOLE = true;  // DEBUG MESSAGES TO $ADB$ // LOGCAT
	public static final boolean DEBUG_TOUCH = false;    // shows touch test zone.
	public static final boolean DEBUG_SYNC = false;    // debug sync catches
	public static final boolean DEBUG_FILELOGGING = false;
	public static final boolean DEBUG_FRAMERATE = false; // show the frame rate.
	public static final boolean KEYBOARD = false;
	public static final boolean SCREENSHOT = false;  // exit to take screenshot... & tabbar.
	/**
	 * When false, createNotification builds nothing.
	 */
	public static final boolean ENABLE_NOTIFIER = true;
	
	public static final boolean WAIT_FOR_SERVICE = false;
	public static final int kWaitForServiceTimeout = 5000;
	
	public static final boolean SOUND_ACTIVATION = true;
	
	public static final String kVersionString = "10.0.0";
	
	public static final String kPackageName = "com.elralin.babysoother";
	public static final String kACTION_RELAUNCH_PLAY = "com.elralin.babysoother.RELAUNCH_from_List";
	/**
	 * Set on the Play intent built for the notification, alongside the item id as the data URI.
	 */
	public static final String kACTION_NOTIFIER_PLAY = "com.elralin.babysoother.RELAUNCH_from_Notifier";
	
	public static final String SYNC_PLAY_THREAD = "playthread";
	public static final String SYNC_WAKE = "syncwake";
	public static final String SYNC_SETSTATE = "syncsetstate";
	
	public static final String kKEY_ITEMID = "itemid";
	
	public final static String kReadMeFilename = "ReadMe.txt";
	public static final String kOKFilenameChars = "01234567890abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ_";
	public static final String kAppRecordingDir = "Recordings";
	/**
	 * DeleteVoiceFiles removes only files whose names start with this prefix.
	 */
	public static final String kAppRecordingFilePrefix = "Voice";
	
	public final static int kMaxFilenameLength = 20;
	
	public static final int kVolStream = AudioManager.STREAM_MUSIC;
	
	public static final boolean FUNCDEBUG = false;
			
	// MODES
	public final static int MODE_NONE = 99;
	/**
	 * MODE_NONE is 99, which keeps it apart from the real modes 0 to 3.
	 */
	public final static int MODE_PLAY = 0;
	public final static int MODE_SET_REPEAT_TIME = 1;
	public final static int MODE_SET_MIC_LEVEL = 2;
	public final static int MODE_RECORDING = 3;
		
	public final static float kRectBorderThin = 2f; // pixels
	public final static int kSleepShortBlink = 100; // ms
	public final static float kProgressPerCanvas = 8f; // progress increased by 8 units, every time canvas updated.

	/**
	 * Values are compared against Message.what; the service's mic handler acts on 1, 2, 3 and 5,
	 * and its playback handler acts on 6 and 7.
	 */
	public static final int kMSG_MIC_LEVEL = 4;
	public static final int kMSG_PLAYBACK_STARTING = 7;
	public static final int kMSG_PLAYBACK_STOPPED = 6;
	public static final int kMSG_MIC_STOPPED = 3;
	public static final int kMSG_STOP_RECORDING = 11;
	public static final int kMSG_MIC_STARTED = 2;
	public static final int kMSG_MIC_STOPPED2 = 5;
	public static final int kMSG_MIC_ABOVE_LEVEL = 1;
	
	public static final int kCONTEXTMENU_PLAY = 101;
	public static final int kCONTEXTMENU_DELETE = 100;
	
	public static final int kMENU_EDIT_TIME = 7;
	public static final int kMENU_AD_SETTINGS = 11;
	public static final int kMENU_OWNSOUND = 10;
	public static final int kMENU_WEB_ELRALIN = 9;
	public static final int kMENU_MIC_LEVEL = 8;
	public static final int kMENU_RESET = 6;
	public static final int kMENU_RATE = 5;
	public static final int kMENU_ELRALIN = 4;
	public static final int kMENU_HELP = 3;
	public static final int kMENU_ABOUT = 2;
	public static final int kMENU_EXIT = 1;
		
	public final static int kInitial_MIC_Trigger_level = 1000;
	public final static int kMAX_MIC_VALUE = 5400;
	public final static float kTextGap = 2f; // pixels
	public final static float kShadowDelta = 2f; // pixels

	public final static int kIconNameOffset = 5;

	public final static float kMaxTextSize = 200f;
	public final static float kMinTextSize = 15f;
	public final static float kMinProgressHeight = 10f;

	public final static String kWebURL = "http://www.vendor.example/parenting/baby.html?babysoother";
		
	public static final int M_PERMISSIONS_REQUEST_MIC = 104;
	public static final int N_PERMISSIONS_DO_NOT_DISTURB = 107;
	
	public static final String kKEY_MUTE_ALL_SOUNDS = "MuteAll";
	
	public static final String kKEY_APP_RUN_COUNT = "apprun";
	public static final String kKEY_APP_RUN_SHOW_PROMO = "apppromo";
	
	public static final String kKEY_MIC_Trigger_level = "MIClevel";
	
	/**
	 * Own sounds take item ids from 1000 up; FindFirstFreeOwnSound scans upward from here.
	 */
	public static final int kOwnSoundsStartIndex = 1000;
	
	/**
	 * 10000 ms is 10 seconds.
	 */
	public static final int kSleepInBackGroundTime = 10000; // ms, time at which fast foreground timer sleeps when in background
	/**
	 * 3,600,000 ms is one hour.
	 */
	public static final int kLongSleepInBackGroundTime = 3600000; // ms, time at which long background timer sleeps between each lapse check (i.e. resets threads)
		
	// For background activation.
	public static final String kKEY_BS_MIC_Trigger_level = "BSMIClevel";
	/**
	 * Both keys hold ints: the level is stored with its fraction dropped, and 0 means off, so
	 * onCreate resumes only when the level is above 0 and the stored id is above 0.
	 */
	public static final String kKEY_BS_TIMER_ID = "BSTimerID";
	/**
	 * ServicePlayThread is put into PLAYING_BACKGROUND via setState and back to RUNNING via
	 * gNewThreadMode.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_PAUSED = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_PLAYING_BACKGROUND = 3;
	
	/**
	 * 24*60*60*1000 is 86,400,000, which fits in an int.
	 */
	public static final int kDayInMS = 24 * 60 * 60 * 1000;
	
	public static final int kFIRST_PROMO = 5;
	public static final int kMAX_RUN_COUNT = 1000;
	
}
