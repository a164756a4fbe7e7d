/*
 * Runs a bound, sticky Android service that keeps sound-triggered soothing going while the app's
 * screens are gone. A microphone thread and a playback thread report back through two Handlers. A
 * mic reading above the trigger level starts playback. When playback starts the mic is paused, and
 * when playback stops the mic is re-armed while sound activation is on. Screen on/off broadcasts,
 * background mode, sound activation and playback state together decide whether an ongoing
 * notification is shown. The trigger level and last item id are kept in default shared
 * preferences, so onCreate can resume monitoring after the system restarts the service.
 */
package com.elralin.babysoother;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class BackgroundService extends Service {

	private static final boolean FUNCDEBUG = false;
	
	/**
	 * Hands a bound client in the same process this service instance, so the client calls the
	 * public methods below directly.
	 */
	public class LocalBinder extends Binder {
        BackgroundService getService() {
            return BackgroundService.this;
        }
    }
	
	private NotificationManager gNotificationManager;
	
	
	/**
	 * Nothing in this class assigns it, so it stays false and onUnbind returns false.
	 */
	boolean mAllowRebind;
	Context gContext;
	
	private IBinder mBinder = new LocalBinder();
	private Notification gNotification;

	private MonitorMicThread gMICThread = null;
	private ServicePlayThread gServicePlayThread = null;
	
	ListObject gListItem = null;
	
	/**
	 * Trigger threshold handed to the mic thread; onCreate reads it from an int preference, so any
	 * fraction set earlier is lost across restarts.
	 */
	private static double gSoundActivationLevel;
	
	/**
	 * True while the mic should trigger playback; cleared by PauseSoundMonitoring and set by
	 * ResumeSoundMonitoring.
	 */
	private boolean gSoundActivation = false;	
	private boolean gNotifierActive = false;
	
	private boolean gScreenOn = true;
	private boolean gPlayBackground = false;  // flag to prevent playback until needed.
	/**
	 * Mirrors the last mic start/stop message and picks the record icon in UpdateNotification.
	 */
	private boolean gMicOn = false;
	/**
	 * Set as soon as playback is requested or reported, and cleared only by the playback-stopped
	 * message.
	 */
	private boolean gSoundPlaying = false;
	
	Logging gLogging = null;
	
	FileHandler gFileHandler = new FileHandler();
	
	@Override
	public void onCreate() {
		
		gNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		gContext = this;
		
		// init...
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The screen receiver only reports changes, so the starting state must be read here.
		gScreenOn = pm.isScreenOn(); // set up screen state variable
		
		// register to capture screen on/off messages.
		startWatchingScreenState();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(gContext);
		
		// Default 0 means monitoring was off; only a positive stored level resumes monitoring on
		// creation.
		gSoundActivationLevel = preferences.getInt(Const.kKEY_BS_MIC_Trigger_level, 0);
		if (gSoundActivationLevel > 0) {
			// need to load up list item...
			if (gListItem==null) {
				// Default -1 and any non-positive id skip loading, so monitoring stays off when no
				// item can be restored.
				int last_played_id = preferences.getInt(Const.kKEY_BS_TIMER_ID, -1);
				if (last_played_id>0) {
					// load it...
					gListItem = gFileHandler.LoadTimer(last_played_id);
				}
			}
			if (gListItem!=null) {			
				// Start SoundActivation... 
				gSoundActivation = true;
				// Enters background mode with the notifier enabled but without playing;
				// gSoundActivation is already true, so the notification can show at once.
				SetPlayBackgroundStatus(true, true, false);
				ResumeSoundMonitoring(gSoundActivationLevel);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed, which runs onCreate again
		// and restores monitoring from preferences.
		return START_STICKY;
	}
	
	@Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return mAllowRebind;
    }
	
	@Override
	public void onRebind(Intent intent) {
	    // A client is binding to the service with bindService(),
	    // after onUnbind() has already been called
	}
	
	@Override
    public void onDestroy() {
		// Unregistering needs the same receiver instance, so this must run before the field is
		// nulled.
		stopWatchingScreenState();
        mScreenWatcherReceiver = null;
        
        // Cleared before the threads end, so a late message reaching UpdateNotification returns
        // early instead of reposting.
        gNotifierActive = false;
        Clear();
        clearNotification();
        
        gContext = null;
        gFileHandler = null;
        mHandlerMonitorMicThread = null;
        mHandlerServicePlayThread = null;
        
        mBinder = null;
        
		if (gNotificationManager!=null) {
			gNotificationManager.cancelAll();
			gNotificationManager = null;
		}
		// Storing 0 stops the next onCreate from resuming monitoring; Clear has already nulled
		// gListItem, so the stored item id is left as it was.
		StoreSoundMonitoringStatus(0);
    }
	
	private void SetUp_MICThread() {
		// Reuses an existing thread; do_start is issued before start() so the thread begins in the
		// running mode, and start() is called only when the thread is not alive.
		if (gMICThread==null) {			
			gMICThread = new MonitorMicThread(mHandlerMonitorMicThread);
		}
		gMICThread.SetNotifierStatus(gNotifierActive);
		
		gMICThread.do_start();
		if (gMICThread.isAlive()==false) {	
			gMICThread.start();
		}
	}
	
	private void SetUp_ServicePlayThread() {
		
		if (gServicePlayThread==null)
			gServicePlayThread = new ServicePlayThread(gContext, mHandlerServicePlayThread);
		
		// The current item is pushed on every call, so a reused thread plays whatever
		// SetListObject last set.
		gServicePlayThread.SetListObject(gListItem);
		gServicePlayThread.do_start();
		
		if (gPlayBackground)
			gServicePlayThread.setState(Const.STATE_PLAYING_BACKGROUND);
		
		if (gServicePlayThread.isAlive()==false) 
			gServicePlayThread.start();
	}
	
	private void UpdateNotifierStatus() {
		// Example: screen off, background on, playing on gives false, and the else branch then
		// keeps the existing notification because background and playing are both true; it simply
		// stops being updated until the screen comes back on.
		gNotifierActive = gScreenOn && gPlayBackground && (gSoundActivation || gSoundPlaying);
		if (gMICThread!=null)
			gMICThread.SetNotifierStatus(gNotifierActive);
		
		if (gNotifierActive)
			UpdateNotification();
		else {
			if ((gPlayBackground==false) || ((gSoundPlaying==false) && (gSoundActivation==false))) {
				clearNotification();
			}
		}
	}
	
	private void createNotification() {
		/** Build Notification */
		if (Const.ENABLE_NOTIFIER) {
			// Update notification...

			String tickerText = getText(R.string.app_name) + " running in background";
			
			if (gNotification==null) {
		        // The notification object is built once and reused; only the icon choice depends
		        // on the API level.
		        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
		            gNotification = new Notification(R.drawable.bar_iconbw,tickerText, System.currentTimeMillis());
		        } else {
		            gNotification = new Notification(R.drawable.bar_icon,tickerText, System.currentTimeMillis());
		        }
			}

			// start the play activity, reusing it if it is already running...
			Intent intent = new Intent(this, Play.class);
			
			// With no item, the intent carries no action or data and just opens Play.
			if (gListItem!=null) {
				intent.setAction(Const.kACTION_NOTIFIER_PLAY);
				// The item id travels as the intent's data URI so Play can reload that item.
				intent.setData(Uri.parse(String.valueOf(gListItem.gObjectID)));
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        }
			
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// The click intent is attached, then the flags are replaced with ongoing-only, so the
			// user cannot swipe the notification away while it is posted.
			gNotification.contentIntent = contentIntent;
			
	    	// CUSTOM VIEW!
	    	gNotification.flags = Notification.FLAG_ONGOING_EVENT;
        	gNotification.iconLevel = 0;

	        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
	        contentView.setImageViewResource(R.id.image, R.drawable.icon);
	        contentView.setTextViewText(R.id.title, getText(R.string.app_name));
	        if (gListItem!=null)
	        	contentView.setTextViewText(R.id.text, gListItem.text_line);
	        
	        gNotification.contentView = contentView;
    	}
	}
		
	private void clearNotification() {
		// notify and cancel both use R.string.app_name as the id, so this removes the one
		// notification; nulling the object forces a full rebuild next time.
		if (gNotificationManager!=null)
			gNotificationManager.cancel(R.string.app_name);
		gNotification = null;
	}
		
	private void UpdateNotification() {
		if (gNotificationManager==null)
			return;
		if (gNotifierActive==false)
			return;
		
		// A missing notification or content view is rebuilt before the status fields are changed.
		if (gNotification==null) {
			createNotification();
		}
		else if (gNotification.contentView==null) {
			createNotification();
		}
		// UPDATE NOTIFICATION VIEW
		if (gListItem!=null)
			gNotification.contentView.setTextViewText(R.id.text, gListItem.text_line);
		
		// Status priority: mic listening shows the record icon at level 1; otherwise the play or
		// pause icon at level 0.
		if (gMicOn) {
			gNotification.iconLevel = 1; 
			gNotification.contentView.setImageViewResource(R.id.imageStatus, R.drawable.icon_record);
		}
		else {
			if (gSoundPlaying) {
				gNotification.iconLevel = 0; 
				gNotification.contentView.setImageViewResource(R.id.imageStatus, R.drawable.icon_play);
			} 
			else {
				gNotification.iconLevel = 0;
				gNotification.contentView.setImageViewResource(R.id.imageStatus, R.drawable.icon_pause);
			}
		}
		
        // Send the notification.
        gNotificationManager.notify(R.string.app_name, gNotification);
	} 

	private Handler mHandlerMonitorMicThread = new Handler() {

		@Override
		public void handleMessage(Message msg) {				
			
			switch (msg.what) {
				case Const.kMSG_MIC_ABOVE_LEVEL:
					// Drops queued duplicates, so a burst of above-level reports starts playback
					// once.
					this.removeMessages(Const.kMSG_MIC_ABOVE_LEVEL);
						
					// start playing sound...
					if (gServicePlayThread==null) {
						// The play thread is created on the first trigger; gSoundPlaying is set
						// now rather than waiting for the playback-starting message.
						SetUp_ServicePlayThread();
						if (gServicePlayThread!=null) {
							gServicePlayThread.StartSound();
							gSoundPlaying = true;
						}
					} 
					else {
						gServicePlayThread.StartSound();
						gSoundPlaying = true;
					}
					if (gNotifierActive)
						UpdateNotification();
					break;
				case Const.kMSG_MIC_STARTED:
					this.removeMessages(Const.kMSG_MIC_STARTED);
					gMicOn = true;
					if (gNotifierActive)
						UpdateNotification();
					break;
				case Const.kMSG_MIC_STOPPED:
					this.removeMessages(Const.kMSG_MIC_STOPPED);
					gMicOn = false;
					if (gNotifierActive)
						UpdateNotification();
					break;			
				case Const.kMSG_MIC_STOPPED2:
					// Handled exactly like kMSG_MIC_STOPPED.
					this.removeMessages(Const.kMSG_MIC_STOPPED2);
					gMicOn = false;
					if (gNotifierActive)
						UpdateNotification();
					break;
				default:
					break;
			}
		}
	};	
	
	// Handler to receive messages from the Play Thread object
	private Handler mHandlerServicePlayThread = new Handler() {

		@Override
		public void handleMessage(Message msg) {				
			
			switch (msg.what) {
				case Const.kMSG_PLAYBACK_STOPPED:
					gSoundPlaying = false;
					this.removeMessages(Const.kMSG_PLAYBACK_STOPPED);
					
					// Re-evaluated only while the notifier is on; otherwise the new playing state
					// waits for the next screen or mode change.
					if (gNotifierActive)
						UpdateNotifierStatus();
					// After playback ends, the mic is re-armed so the next noise can trigger it
					// again; a new thread also needs the level, which do_start alone does not set.
					if (gSoundActivation) {
						if (gMICThread!=null)
							gMICThread.do_start();
						else {
							// Setup first start...  (SetUp_MICThread also calls do_start())
							SetUp_MICThread();
							if (gMICThread!=null)
								gMICThread.setActivationLevel(gSoundActivationLevel);
						}
					}
					break;
				case Const.kMSG_PLAYBACK_STARTING:
					gSoundPlaying = true;
					this.removeMessages(Const.kMSG_PLAYBACK_STARTING);
					
					if (gNotifierActive)
						UpdateNotifierStatus();
					
					// Keeps the mic from listening while the sound is playing; PLAYBACK_STOPPED
					// starts it again.
					if (gSoundActivation) { 
						if (gMICThread!=null)
							gMICThread.pause();
					}
					break;
				default:
					break;
			}
		}
	};

	// screen off monitor...
	void startWatchingScreenState() {
	    // Called from onCreate; the receiver field is already set by its initializer before
	    // onCreate runs.
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_SCREEN_ON);
	    filter.addAction(Intent.ACTION_SCREEN_OFF);
	    registerReceiver(mScreenWatcherReceiver, filter);
	}

	void stopWatchingScreenState() {
	    unregisterReceiver(mScreenWatcherReceiver);
	}

	private BroadcastReceiver mScreenWatcherReceiver = new BroadcastReceiver() {
	    @Override
		public void onReceive(Context context, Intent intent) {
	        // Any other action is ignored.
	        String action = intent.getAction();
	        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
	        	gScreenOn = false;
	        	UpdateNotifierStatus();
	        }
	        else if (Intent.ACTION_SCREEN_ON.equals(action)) {
	        	gScreenOn = true;
	        	UpdateNotifierStatus();
	        }
	    }
	};
	
	
	//  =============================================
	//  ### SERVICE METHODS  
	//  =============================================
	
	public void SetListObject(ListObject listItem) {
		gListItem = listItem;
	}
	public void Clear() {
		// Both threads are ended and nulled, so the next call that needs one creates a fresh
		// thread.
		gListItem = null;
		if (gMICThread!=null) {
			gMICThread.EndThread();
			gMICThread = null;
		}
		if (gServicePlayThread!=null) {
			gServicePlayThread.EndThread();
			gServicePlayThread = null;
		}
	}
	
	public int GetMicLevel() {
		int level = 0;
        if(gMICThread!=null) {
        	level = gMICThread.GetMicLevel();
        }
        return level;
	}
	public boolean GetMicOn() {
		// Also refreshes the cached gMicOn from the thread; with no thread it reports false.
		boolean on = false;
         if(gMICThread!=null)
            on = gMICThread.GetMicOn();
         gMicOn = on;
		return on;
	}

	public void setActivationLevel(double new_level) {
		// Unlike ResumeSoundMonitoring, this neither sets gSoundActivation nor stores the level;
		// it creates and starts the mic thread if none exists.
		gSoundActivationLevel = new_level;
		if (gMICThread==null) {
			SetUp_MICThread();
			if (gMICThread!=null)
				gMICThread.setActivationLevel(gSoundActivationLevel);
		}
		else 
			gMICThread.setActivationLevel(gSoundActivationLevel);
	}
	public void StoreSoundMonitoringStatus(double current_level) {
		// save setting to shared preferences...
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = settings.edit();
	    // The int cast truncates, e.g. 1500.7 is stored as 1500; the item id is written only when
	    // an item is set, otherwise the old id stays.
	    editor.putInt(Const.kKEY_BS_MIC_Trigger_level, (int)current_level);
	    if (gListItem!=null)
	    	editor.putInt(Const.kKEY_BS_TIMER_ID, gListItem.gObjectID);
	    editor.commit();
	}
	public void PauseSoundMonitoring() {
		
		gSoundActivation = false;
		if (gMICThread!=null)
			gMICThread.pause();
		
		// Storing 0 means a restarted service will not resume monitoring.
		StoreSoundMonitoringStatus(0);
	}
	
	public void ResumeSoundMonitoring(double trigger_level) {
		gSoundActivation = true;
		gSoundActivationLevel = trigger_level;
		if (gMICThread==null) {
			SetUp_MICThread();
			// No null check is needed here, because SetUp_MICThread always assigns gMICThread.
			gMICThread.setActivationLevel(gSoundActivationLevel);
		}
		else {
			gMICThread.setActivationLevel(gSoundActivationLevel);
			gMICThread.do_start();
		}
		
		StoreSoundMonitoringStatus(gSoundActivationLevel);
	}
	
	public void start_cont_monitoring() {
		if (gMICThread==null) {
			SetUp_MICThread();
			if (gMICThread==null)
				return;
		}
		gMICThread.start_cont_monitoring();
	}

	public void SetPlayBackgroundStatus(boolean play_background, boolean enable_notifier, boolean start_playing) {
		// Entering background snapshots whether sound is playing, then pauses the play thread;
		// leaving background switches an existing thread back to the running state and restarts
		// it.
		gPlayBackground = play_background;
		if (gPlayBackground) {
			if (gServicePlayThread==null)
				gSoundPlaying = false;
			else {
				gSoundPlaying = gServicePlayThread.GetIsSoundPlaying();
				gServicePlayThread.pause (); // ServicePlay paused... until requested.	
			}
		}
		else {
			if (gServicePlayThread!=null) { 
				/// ONLY IF EXISTS SHOULD WE DO THIS...
				gServicePlayThread.gNewThreadMode = Const.STATE_RUNNING;
				gServicePlayThread.do_start(); // resume in foreground mode		
			}			
		}
		
		if (enable_notifier)
			UpdateNotifierStatus();

		// Leaving background mode removes the notification even when enable_notifier is false.
		if (gPlayBackground==false)
			clearNotification();
	}
	
	
	public void PauseSound() {
		if (gServicePlayThread!=null)
			gServicePlayThread.PauseSound();
	}

	public void ResetSound() {
		if (gServicePlayThread!=null)
			gServicePlayThread.ResetSound();
	}

	public void ToggleSound() {
		if (gServicePlayThread==null) {
			// The play thread is created on demand so a first toggle can start sound.
			SetUp_ServicePlayThread();
			if (gServicePlayThread!=null)
				gServicePlayThread.ToggleSound();
		}
		else
			gServicePlayThread.ToggleSound();
	}
	
	public void setLooping(boolean looping, boolean continuous) {
		if (gServicePlayThread!=null)
			gServicePlayThread.setLooping(looping, continuous); 
	}
	
	public float GetTimePercent() {
		if (gServicePlayThread!=null) {
			return gServicePlayThread.GetTimePercent();
		} 
		// With no play thread, progress is 0 and the time display is the empty string.
		return 0;
	}
	
	public String GetTimeDisplay() {
		if (gServicePlayThread!=null) {
			return gServicePlayThread.GetTimeDisplay();
		} 
		return "";
	}
	
	public ListObject getListItem() {
		return gListItem;
	}

}
