/*
 * Runs the playback screen for one saved list item, loaded by the numeric ID in the launching
 * intent, hosting a PlayView whose thread plays it while the user picks a play mode, edits the
 * time or microphone trigger level, and toggles sound activation and mute-all. The item's looping
 * flag and loop_time sign are the shared mode state the handlers change and setPlayMode and
 * DisplayTimeString read. A bound BackgroundService gets the item and foreground status. onStart
 * re-mutes, onResume releases the wake lock and runs the thread, onPause pauses it and may hold
 * the lock, onStop saves settings and unmutes, onDestroy unbinds.
 */
package com.elralin.babysoother;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

//----------------------------------------------------------------------------------------------------------------------------------------

public class Play extends Activity
{
    private static final boolean FUNCDEBUG = false;
    Logging gLogging = null;
    //----------------------------------------------------------------------------------------------------------------------------------------
    private ListObject gListItem;
    /**
     * ID of the list item on show, parsed from the launching intent's data or, after a framework
     * recreation, taken from the saved instance state.
     */
    private int gListID;
    private PlayView gPlayView;

    /**
     * Loads list items by numeric ID; onCreate calls LoadTimer with the ID parsed from the intent,
     * and again with the saved ID when the intent gave no item after a recreation.
     */
    FileHandler gFileHandler = new FileHandler();

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState)
    {
        // Binding starts before anything else, but bindService is asynchronous: onServiceConnected
        // runs later on the main thread, which is why it also hands the list item to the service.
        if (gBackgroundService == null)
        {
            Intent anIntent = new Intent(this, BackgroundService.class);
            bindService(anIntent,  mConnection, Context.BIND_AUTO_CREATE);
            gBoundBackgroundService = true;
        }

        // Reset before the action checks below; each branch that finishes early sets it to true so
        // onResume skips its work, because the layout and gPlayView are never set up on those
        // paths.
        gIgnoreResume = false;

        super.onCreate(savedInstanceState);

        // A non-null bundle means the framework is recreating the activity; the item ID stored by
        // onSaveInstanceState is kept as a fallback, used only if the intent yields no item.
        if (savedInstanceState != null)
        {
            gIsSystemRestart = true;
            gSystemListItemID = savedInstanceState.getInt(Const.kKEY_ITEMID);
        }
        else
        {
            gIsSystemRestart = false;
        }

        //--------------------------------------------------------------------------------------------------------
        // Enable Wake lock to prevent CPU timeout
        //--------------------------------------------------------------------------------------------------------
        gPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off; the lock is only
        // created here and is acquired solely by DisableCPUTimeout, which onPause calls while
        // sound activation is ticked.
        gWakeLock = gPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getName());

        //--------------------------------------------------------------------------------------------------------
        // Get the Audio Service and the Telephony Manager
        //--------------------------------------------------------------------------------------------------------
        gAudioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
        // The telephony manager is read in onStop so that mute-all is not lifted while the phone
        // is ringing.
        gTelephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);

        //--------------------------------------------------------------------------------------------------------
        // Determine the action we are performing
        //--------------------------------------------------------------------------------------------------------
        Intent intent = getIntent();

        String action = intent.getAction();

        // An intent with no action cannot name an item, so the activity closes at once;
        // gIgnoreResume stops onResume from touching views that were never inflated.
        if (action == null)
        {
            gIgnoreResume = true;
            finish();
            return;
        }

        // The three launch actions handled here all read the intent data the same way, as the item
        // ID in decimal text, e.g. data "7" loads item 7; text that is not an integer makes
        // parseInt throw.
        if (Intent.ACTION_VIEW.equals(action))
        {
            //----------------------------------------------------------------------------------------
            // If launched by List Activity as view, view the list item passed as URI in Intent
            //----------------------------------------------------------------------------------------
            mUri = intent.getData();

            gListID = Integer.parseInt(mUri.toString());

            gListItem = gFileHandler.LoadTimer(gListID);
        }
        else if (action.equals(Const.kACTION_RELAUNCH_PLAY))
        {
            //----------------------------------------------------------------------------------------
            // If relaunched by list activity, relaunch and continue running the list item passed as URI
            //  in the Intent
            //----------------------------------------------------------------------------------------
            mUri = intent.getData();

            gListID = Integer.parseInt(mUri.toString());

            gListItem = gFileHandler.LoadTimer(gListID);
        }
        else if (action.equals(Const.kACTION_NOTIFIER_PLAY))
        {
            //----------------------------------------------------------------------------------------
            // If relaunched by the notifier, relaunch and continue running the list item passed as URI
            //  in the Intent
            //----------------------------------------------------------------------------------------
            mUri = intent.getData();

            gListID = Integer.parseInt(mUri.toString());

            gListItem = gFileHandler.LoadTimer(gListID);
        }
        else if (Intent.ACTION_DELETE.equals(action))
        {
            // Delete requests, and any other action below, close the screen the same way as a
            // missing action.
            gIgnoreResume = true;
            finish();
            return;
        }
        else
        {
            gIgnoreResume = true;
            finish();
            return;
        }

        // The saved ID is tried only for a framework recreation when the intent load gave nothing,
        // so an item named by the intent always takes priority.
        if (gIsSystemRestart && gListItem==null)
        {
            // Attempt to load the list item that was the system restart
            gListID = gSystemListItemID;

            gListItem = gFileHandler.LoadTimer(gListID);
        }

        int sdk = Build.VERSION.SDK_INT;

        if (sdk >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Window features must be requested before setContentView, which is why this runs
            // here; on Honeycomb and above the action bar overlays the content instead of pushing
            // it down.
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        else
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Full screen is set on every API level, hiding the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Normally still null here because the connection callback has not run yet; if a service
        // is already held it receives the loaded item, or supplies its own item when nothing was
        // loaded.
        if (gBackgroundService != null)
        {
            if (gListItem != null)
            {
                gBackgroundService.SetListObject(gListItem);
            }
            else
            {
                gListItem = gBackgroundService.getListItem();
            }
        }

        setContentView(R.layout.play);

        if (sdk >= Build.VERSION_CODES.HONEYCOMB)
        {
            ActionBar actionBar = getActionBar();
            Drawable actionBackground = getResources().getDrawable(R.drawable.actionbarbackground);
            actionBar.setBackgroundDrawable(actionBackground);
            // A value of 0 with this mask clears both the home icon and the title, leaving the
            // themed background and the menu actions.
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        }

        // Settings must be loaded before the views read them: gMuteAllSounds sets the mute
        // checkbox and gSoundActivationLevel initialises the play view further down.
        LoadSettings();

        gAdHandler = new AdHandler(this, (AdView) findViewById(R.id.adView));

        gTitleText = (TextView) findViewById(R.id.title_text);

        gItemText = (TextView) findViewById(R.id.textListItem);

        gItemIcon = (ImageView) findViewById(R.id.iconListItem);

        gCheckBox_SoundAct = (CheckBox) findViewById(R.id.checkBoxSoundAct);

        gCheckBox_MuteAll = (CheckBox) findViewById(R.id.checkBoxMuteAll);

        gButton_OK = (Button) findViewById(R.id.button_OK);
        // The touch listener only swaps colours and background to show a pressed state; returning
        // false leaves the event unconsumed, so the button's normal click handling still runs. The
        // Cancel and mode buttons repeat this with their own normal backgrounds.
        gButton_OK.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ((Button) v).setTextColor(Color.WHITE);
                    v.setBackgroundResource(R.drawable.button_selected);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    ((Button) v).setTextColor(Color.BLACK);
                    v.setBackgroundResource(R.drawable.button_ok);
                }
                return false;
            }
        });


        gButton_Cancel = (Button) findViewById(R.id.button_Cancel);
        gButton_Cancel.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ((Button) v).setTextColor(Color.WHITE);
                    v.setBackgroundResource(R.drawable.button_selected);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    ((Button) v).setTextColor(Color.BLACK);
                    v.setBackgroundResource(R.drawable.button_cancel);
                }
                return false;
            }
        });

        gButton_PlayMode = (Button) findViewById(R.id.button_PlayMode);
        gButton_PlayMode.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ((Button) v).setTextColor(Color.WHITE);
                    v.setBackgroundResource(R.drawable.button_selected);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    ((Button) v).setTextColor(Color.BLACK);
                    v.setBackgroundResource(R.drawable.button_playmode);
                }
                return false;
            }
        });

        // Text, icon and mode label are filled only when an item was found; with no item they keep
        // their layout defaults.
        if (gListItem != null)
        {
            gItemText.setText(gListItem.text_line);

            // The item's icon is a drawable name looked up at run time; getIdentifier returns 0
            // for an unknown name, in which case the icon view is left as it is.
            int resID = getResources().getIdentifier(gListItem.icon_line, "drawable", Const.kPackageName);

            if (resID != 0)
            {
                gIconImage = BitmapFactory.decodeResource(getResources(), resID);

                gItemIcon.setImageBitmap(gIconImage);
            }

            // setPlayMode labels the mode button from the sign of loop_time and the looping flag.
            setPlayMode();
        }

        // The view gets this activity so it can call back into it, and the play thread is handed
        // gListItem, the same object whose looping and loop_time fields the mode handlers here
        // change.
        gPlayView = (PlayView) findViewById(R.id.playview);
        gPlayView.SetActivity(this);

        gPlayThread = gPlayView.getThread();
        gPlayThread.SetListObject(gListItem);

        // Used Volume keys to control the stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The checkbox shows the saved choice; the mute itself is applied in onStart, which runs
        // after onCreate.
        gCheckBox_MuteAll.setChecked(gMuteAllSounds);

        // Set the initial Mic Level
        gPlayView.Initialise(gSoundActivationLevel);

        // Sound activation follows the checkbox as inflated; after a framework recreation
        // onServiceConnected looks at the box again.
        gPlayView.setSoundActivation(gCheckBox_SoundAct.isChecked());
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // Load the settings from Preferences
    //----------------------------------------------------------------------------------------------------------------------------------------
    public void LoadSettings()
    {
        // Retrieve and use preferences set last time app was run
        SharedPreferences Settings = getPreferences(Context.MODE_PRIVATE);

        // kInitial_MIC_Trigger_level is used until a level has been saved.
        gSoundActivationLevel = Settings.getInt(Const.kKEY_MIC_Trigger_level, Const.kInitial_MIC_Trigger_level);

        // getPreferences reads a file private to this activity, shared with SaveSettings; the mute
        // flag defaults to false, so a first run never mutes.
        gMuteAllSounds = Settings.getBoolean(Const.kKEY_MUTE_ALL_SOUNDS, false);
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // Save the settings to Preferences
    //----------------------------------------------------------------------------------------------------------------------------------------
    public void SaveSettings()
    {
        // Called from onStop. The mic level is read back from the play view first because the user
        // can change it there in mic-level mode; with no view the stored level is left untouched,
        // while the mute flag is written every time.
        SharedPreferences Settings = getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = Settings.edit();

        if (gPlayView != null)
        {
            // Get the mic level - this may have been changed
            gSoundActivationLevel = gPlayView.getSoundActivationLevel();

            editor.putInt(Const.kKEY_MIC_Trigger_level, gSoundActivationLevel);
        }
        editor.putBoolean(Const.kKEY_MUTE_ALL_SOUNDS, gMuteAllSounds);

        // Commit the edits!
        editor.commit();
    }

    /**
     * Menu item IDs start at Menu.FIRST and must stay distinct, since onOptionsItemSelected
     * switches on them.
     */
    static final private int KILLAPP = Menu.FIRST;
    static final private int ABOUT = Menu.FIRST + 1;
    static final private int HELP = Menu.FIRST + 2;
    static final private int ELRALIN = Menu.FIRST + 3;
    static final private int RATEAPP = Menu.FIRST + 4;
    static final private int EditTime = Menu.FIRST + 6;
    static final private int MICLevel = Menu.FIRST + 7;
    static final private int APPYNOWSMALLURL = Menu.FIRST + 8;
    /**
     * Kept so updateMenuItemState can show, hide or enable these two items outside
     * onCreateOptionsMenu.
     */
    private MenuItem gEditTime_MenuItem;
    private MenuItem gMicLevel_MenuItem;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Only the edit-time item is promoted to the action bar when there is room; the items
        // added without setShowAsAction stay in the overflow menu.
        gEditTime_MenuItem = menu.add(0, EditTime, 0, R.string.menu_edit_time).setIcon(R.drawable.but_edittime);

        gMicLevel_MenuItem = menu.add(0, MICLevel, 0, R.string.menu_mic_level).setIcon(R.drawable.but_mic_level);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            gEditTime_MenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        menu.add(0, HELP, 0, R.string.helptitle).setIcon(R.drawable.but_questionmark);

        menu.add(0, ELRALIN, 0, R.string.elralin).setIcon(R.drawable.but_elralin);

        menu.add(0, RATEAPP, 0, R.string.rate_app).setIcon(R.drawable.but_rate);

        menu.add(0, APPYNOWSMALLURL, 0, R.string.appynowsmallurl).setIcon(R.drawable.but_internet);

        return true;
    }

    /**
     * Edit time is hidden while the view is already editing the time. The mic-level item appears
     * only in play mode and is enabled only while sound activation is ticked, e.g. play mode with
     * the box unticked shows it greyed out.
     */
    public void updateMenuItemState()
    {
        if (gEditTime_MenuItem != null)
        {
            if (gPlayView.IsEditTimeMode() == false)
            {
                gEditTime_MenuItem.setVisible(true);
            }
            else
            {
                gEditTime_MenuItem.setVisible(false);
            }
        }
        if (gMicLevel_MenuItem != null)
        {
            if (gPlayView.IsPlayMode() == true)
            {
                if (gCheckBox_SoundAct.isChecked())
                {
                    gMicLevel_MenuItem.setEnabled(true);
                }
                else
                {
                    gMicLevel_MenuItem.setEnabled(false);
                }
                gMicLevel_MenuItem.setVisible(true);
            }
            else
            {
                gMicLevel_MenuItem.setVisible(false);
            }
        }
    }

    /**
     * Refreshes item state each time the menu is about to be shown, which covers devices below
     * Honeycomb where UpdateUIForMode does not call updateMenuItemState.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        updateMenuItemState();

        return true;
    }

    // Handle the menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning false for an ID not listed here leaves the selection unhandled.
        switch (item.getItemId())
        {

            case (KILLAPP):
            {
                ShutDown();
                return true;
            }
            case (ABOUT):
            {
                ShowAbout();
                return true;
            }
            case (RATEAPP):
            {
                RateApp();
                return true;
            }
            case (ELRALIN):
            {
                ShowElraLin();
                return true;
            }
            case (HELP):
            {
                ShowHelp();
                return true;
            }
            case (EditTime):
            {
                ShowEditTime();
                return true;
            }
            case (MICLevel):
            {
                ShowMICLevel();
                return true;
            }
            case (APPYNOWSMALLURL):
            {
                LaunchWebPage("http://www.sample-publisher.example/parenting/baby.html?babysoother");

                return true;
            }

        }
        return false;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    private PlayView.PlayThread gPlayThread;
    /**
     * Holds the open play-mode dialog so each of its buttons can dismiss it; set back to null
     * after a choice.
     */
    AlertDialog gAlertDialog;
    /**
     * Set when onCreate finishes early so onResume returns before using the play view; cleared
     * again by onPause.
     */
    private boolean gIgnoreResume;
    private PowerManager gPowerManager;
    /**
     * Held only while paused with sound activation ticked, so the CPU keeps running for monitoring
     * once the screen goes off.
     */
    private PowerManager.WakeLock gWakeLock;
    private AudioManager gAudioManager;
    private TelephonyManager gTelephonyManager;
    private BackgroundService gBackgroundService;
    /**
     * Set by onBackPressed just before ShutDown; onPause reads it to release the wake lock rather
     * than hold it and to pass false as the service's second argument, then clears it.
     */
    private boolean gBackPressed;
    /**
     * True only for a framework recreation until the first onPause; onServiceConnected uses it to
     * restart sound activation.
     */
    private boolean gIsSystemRestart;
    private int gSystemListItemID;
    /**
     * Tracks whether unbindService is still needed; set when binding starts, cleared on unbind or
     * disconnection.
     */
    private boolean gBoundBackgroundService;
    private Uri mUri;
    //----------------------------------------------------------------------------------------------------------------------------------------
    Button gButton_OK;
    Button gButton_Cancel;
    Button gButton_PlayMode;
    TextView gTitleText;
    TextView gItemText;
    ImageView gItemIcon;
    /**
     * Decoded from the item's drawable and shown beside the item text.
     */
    Bitmap gIconImage;
    CheckBox gCheckBox_SoundAct;
    CheckBox gCheckBox_MuteAll;
    AdHandler gAdHandler;

    /**
     * Kept so a new mute or unmute toast can cancel the one still showing.
     */
    Toast gToastMute;
    //----------------------------------------------------------------------------------------------------------------------------------------
    private Intent gAboutIntent = null;
    /**
     * Help page sent to the Help screen; UpdateUIForMode sets it to 2, 3 or 4 for play,
     * repeat-time and mic-level modes, and the starting 2 matches play mode.
     */
    private int gHelpPage = 2;
    private int gSoundActivationLevel = Const.kInitial_MIC_Trigger_level;
    private boolean gMuteAllSounds = false;
    /**
     * Each gMuted_ flag records a change this activity made, so unmuting undoes only what was
     * muted here.
     */
    private boolean gMuted_Stream_Ring = false;
    /**
     * Ringer mode to restore on unmute; this starting value is replaced by the real mode on the
     * first mute.
     */
    private int gInitialRingerMode = AudioManager.RINGER_MODE_SILENT;
    private boolean gMuted_Stream_Notification = false;
    private boolean gMuted_Stream_Alarm = false;
    /**
     * Alarm volume saved before the stream was set to 0, put back on unmute.
     */
    private int gStreamVol_Alarm = 0;
    private boolean gMuted_Stream_System = false;
    //----------------------------------------------------------------------------------------------------------------------------------------
    // For the PlayTime button
    // The 4 States and loop_time values are:
    // 0                        : No Play mode set
    // 1 x LISTITEM_VALUE_ONCE  : Play Once 
    // 2 <s loop_time >0>       : Play Set (for setTime secs)
    // 3 x LISTITEM_VALUE_CONT  : Play Continuous 
    //----------------------------------------------------------------------------------------------------------------------------------------
    private static final int kNO_PLAY_MODE       = 0;
    private static final int kPLAY_ONCE          = 1;
    private static final int kPLAY_SET_TIME      = 2;
    private static final int kPLAY_CONTINUOUS    = 3;
    /**
     * kPLAY_SET is a dialog choice rather than a stored state: it opens time editing and leaves
     * kPLAY_SET_TIME as the button tag. The stored state is the sign of loop_time: negative is
     * continuous, positive with looping is a set time, positive without looping is once, zero is
     * unset.
     */
    private static final int kPLAY_SET           = 4;
    /**
     * Text size in sp for the buttons built in the play-mode dialog.
     */
    private static final float kButtonFontSize   = 22;
    //----------------------------------------------------------------------------------------------------------------------------------------
    private static final int REQUEST_MICROPHONE_PERMISSION = 104;
    /**
     * Request codes only need to differ so the result callbacks can tell the microphone request
     * from the notification-policy screen.
     */
    private static final int REQUEST_NOTIFC_PERMISSION     = 107;
    //----------------------------------------------------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------------------------------------------------
    //  Disable the CPU timeout, so that if the device goes to sleep timers continue to run
    //----------------------------------------------------------------------------------------------------------------------------------------
    public void DisableCPUTimeout()
    {
        // The wake lock is reference counted, so the isHeld check keeps it to a single acquire and
        // one release in EnableCPUTimeout is enough.
        if (gWakeLock.isHeld() == false)
        {
            gWakeLock.acquire();
        }
    }


    //----------------------------------------------------------------------------------------------------------------------------------------
    //  Enable the CPU timeout, so that if the device goes to sleep
    //----------------------------------------------------------------------------------------------------------------------------------------
    public void EnableCPUTimeout()
    {
        // Guarded by isHeld because releasing a reference-counted lock that is not held throws;
        // this lets onResume, onPause and onDestroy call it freely.
        if (gWakeLock.isHeld() == true)
        {
            gWakeLock.release();
        }
    }

    @Override
    protected void onStart()
    {
        //----------------------------------------------------------------------------------------------------
        //    Called when the activity becomes visible to the user
        //----------------------------------------------------------------------------------------------------

        super.onStart();

        // Re-applies the saved or chosen mute each time the screen becomes visible, since onStop
        // lifts it while the app is away.
        if (gMuteAllSounds == true)
        {
            SetAllSoundsMute(gMuteAllSounds);
        }
    }

    @Override
    protected void onResume()
    {
        // The service is told the screen is in front, first argument false, before the early
        // return below.
        if (gBackgroundService != null)
        {
            gBackgroundService.SetPlayBackgroundStatus(false, true, true);
        }

        if (gIgnoreResume)
        {
            return;
        }

        super.onResume();

        // Back in the foreground, the wake lock taken for background monitoring is dropped.
        EnableCPUTimeout();

        // If the view has no thread yet, the running state is stored in gNewThreadMode for the
        // view instead.
        if (gPlayView.getThread() != null)
        {
            gPlayView.getThread().setState(Const.STATE_RUNNING);
        }
        else
        {
            gPlayView.gNewThreadMode = Const.STATE_RUNNING;
        }

        if (gAdHandler != null)
        {
            gAdHandler.DisplayAd();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // After the first pause, a later service connection is no longer treated as part of a
        // framework recreation.
        gIsSystemRestart = false;

        if (gBackgroundService != null)
        {
            // The second argument is false only when leaving through Back.
            gBackgroundService.SetPlayBackgroundStatus(true, !gBackPressed, true);
        }

        gIgnoreResume = false;

        if (gPlayThread != null)
        {
            gPlayThread.pause(); // pause game when Activity pauses
        }

        // Leaving through Back releases the wake lock; otherwise the lock is held only while sound
        // activation is ticked, so monitoring can go on with the screen off or another app in
        // front.
        if (gBackPressed)
        {
            // We are just pausing to shut down entirely, so make sure CPU is running
            gBackPressed = false;

            EnableCPUTimeout();
        }
        else
        {
            if (gCheckBox_SoundAct.isChecked())
            {
                DisableCPUTimeout();
            }
            else
            {
                EnableCPUTimeout();
            }
        }

        if (gAdHandler != null)
        {
            gAdHandler.PauseAd();
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    public void ShutDown()
    {
        // Stops the play thread before finishing; onDestroy's matching block then finds
        // gPlayThread null and skips it.
        if (gPlayThread != null)
        {
            gPlayThread.setRunning(false); // stop the curtrent Play thread so it can be freed
            gPlayThread = null;
        }

        finish();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // Launch the given URL
    //----------------------------------------------------------------------------------------------------------------------------------------
    public void LaunchWebPage(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(url));

        try
        {
            // With no app able to open the URI, the exception is swallowed and nothing happens.
            startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    public void ShowElraLin()
    {
        // A market: URI opens a store app search when one is installed; without one, LaunchWebPage
        // does nothing.
        final String androidMarketCommand = "market://search?q=pub:sample-publisher";

        LaunchWebPage(androidMarketCommand);
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    public void ShowHelp()
    {
        // The help page number travels as the intent's data string, e.g. "3" while editing the
        // repeat time.
        Intent intent = new Intent(this, Help.class);
        intent.setAction(Intent.ACTION_VIEW);  // what to do
        intent.setData(Uri.parse(String.valueOf(gHelpPage)));  // what to do it with
        startActivity(intent);
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    public void ShowMICLevel()
    {
        // Only switches the view's mode; the level is then edited in the view and confirmed
        // through OK or Cancel.
        gPlayView.SetMode(Const.MODE_SET_MIC_LEVEL); // Set Mic Level mode
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    public void ShowEditTime()
    {
        // Editing a time implies a timed loop, so a negative (continuous) loop_time is made
        // positive and looping is switched on, e.g. -90000 becomes 90000. Counters are reset
        // through setLooping only when either field actually changed.
        boolean need_redraw = false;

        if (gListItem.loop_time < 0)
        {
            gListItem.loop_time = -gListItem.loop_time; // set to be not continuous mode
            need_redraw = true;
        }
        if (gListItem.looping == false)
        {
            gListItem.looping = true;
            need_redraw = true;
        }
        if (need_redraw)
        {
            // If we have changed play mode then reset Play counters
            gPlayView.setLooping(true, false);
        }
        gPlayView.SetMode(Const.MODE_SET_REPEAT_TIME); // Set Play Time mode
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    public void ShowAbout()
    {
        if (gAboutIntent == null)
        {
            // Built once and reused on later About requests.
            gAboutIntent = new Intent(this, About.class);
            gAboutIntent.setAction(Intent.ACTION_VIEW);  // what to do
        }
        startActivity(gAboutIntent);
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    public void RateApp()
    {
        // Opens this app's store page through the market: scheme; with no handler nothing happens.
        final String androidMarketCommand = "market://details?id=com.elralin.babysoother";

        LaunchWebPage(androidMarketCommand);
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // Put the PLAY thread into paused mode and go to the main screen
    //----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        // Sound activation is switched off first; when the view reports it did not handle that, or
        // there is no view, monitoring is paused in the service directly.
        if (gPlayView != null)
        {
            if (gPlayView.setSoundActivation(false) == false)
            {
                // If setSoundActivation did not handle it then pass the info to the Service
                if (gBackgroundService != null)
                {
                    gBackgroundService.PauseSoundMonitoring();
                }
            }
        }
        else
        {
            if (gBackgroundService != null)
            {
                gBackgroundService.PauseSoundMonitoring();
            }
        }

        // The play thread may consume Back itself, and then the screen stays open; otherwise, or
        // with no thread, the activity shuts down with gBackPressed set for onPause.
        if (gPlayThread != null)
        {
            if (gPlayThread.onBackPressed() == false)
            {
                gBackPressed = true;

                ShutDown();
            }
        }
        else
        {
            gBackPressed = true;

            ShutDown();
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // Saves the current list item ID so it can be reloaded after a system restart
    //----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only the item ID is saved; onCreate reloads the item from it when the intent yields
        // none.
        if (gListItem != null)
        {
            savedInstanceState.putInt(Const.kKEY_ITEMID, gListItem.gObjectID);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // View state such as the checkboxes is restored by the default behaviour alone.
        super.onRestoreInstanceState(savedInstanceState);
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();

        // Settings are saved before the mute is lifted below, so the stored flag is the user's
        // choice and not the temporary unmute.
        SaveSettings();

        //--------------------------------------------------------------------------------
        // If the phone is ringing, don't worry about the All Mute
        //--------------------------------------------------------------------------------
        if (gTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING)
        {
            // Leaving the screen lifts the mute so the phone is not left silent, and the toast
            // tells the user.
            if (gMuteAllSounds == true)
            {
                if(gToastMute != null) gToastMute.cancel();
                gToastMute = Toast.makeText(getApplicationContext(), R.string.unmuteall_warning, Toast.LENGTH_SHORT);
                gToastMute.show();

                //--------------------------------------------------------------------------------
                // Ensuring notifications are allowed on Android 7 (or above)
                //--------------------------------------------------------------------------------
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    // SetAllSoundsMute(false) also clears gMuteAllSounds, hence the reset straight
                    // after.
                    SetAllSoundsMute(false);

                    // The unmute is only while away: keep the user's choice so onStart mutes again
                    gMuteAllSounds = true;
                }
                else
                {
                    // Below Android 7 each recorded change is undone here directly, leaving
                    // gMuteAllSounds set for onStart. The ringer and alarm are restored only while
                    // still silent or at zero, so a change the user made meanwhile is kept.
                    if (gMuted_Stream_Ring == true)
                    {
                        if (gAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
                        {
                            gAudioManager.setRingerMode(gInitialRingerMode);
                        }
                        gMuted_Stream_Ring = false;
                    }
                    if (gMuted_Stream_Notification == true)
                    {
                        gAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                        gMuted_Stream_Notification = false;
                    }
                    if (gMuted_Stream_System == true)
                    {
                        gAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                        gMuted_Stream_System = false;
                    }
                    if (gMuted_Stream_Alarm == true)
                    {
                        if (gAudioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0)
                        {
                            gAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, gStreamVol_Alarm, 0);
                        }
                        gMuted_Stream_Alarm = false;
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // gBoundBackgroundService is set on binding, so a screen that closes before the connection
        // is made unbinds too. The service is cleared before unbinding.
        if (gBoundBackgroundService)
        {
            if (gBackgroundService != null)
            {
                gBackgroundService.Clear();
            }

            unbindService(mConnection);
            gBoundBackgroundService = false;
        }

        // Final release of the wake lock in case the activity is destroyed while holding it.
        EnableCPUTimeout();

        // Stops the thread unless ShutDown already did.
        if (gPlayThread != null)
        {
            gPlayThread.setRunning(false); // stop the current Play thread so it can be freed
            gPlayThread = null;
        }
        gPlayView = null;

        if (gAdHandler != null)
        {
            gAdHandler.Destroy();
        }
        gAdHandler = null;
        mConnection = null;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    //    SoundActivited Check box
    //----------------------------------------------------------------------------------------------------------------------------------------
    public void checkBoxSoundAct_clicked(View v)
    {
        // Ticking needs the microphone: on Android 6 and above the runtime permission is checked
        // first and activation happens only once it is granted; older versions grant it at
        // install, so activation is immediate.
        CheckBox c = (CheckBox) v;

        if (c.isChecked() == true)
        {
            // Check if we have permissions and if not request permissions (on V6 (API > 22) or greater
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                checkMicPermissions();
            }
            else
            {
                enable_sound_activation();
            }
        }
        else
        {
            // Unticking switches activation off in the view with no permission step.
            gPlayView.setSoundActivation(false);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    //    Turn on sound activation and show the warning
    //----------------------------------------------------------------------------------------------------------------------------------------
    public void enable_sound_activation()
    {
        // Reached from the checkbox on older versions, from checkMicPermissions when the
        // permission is already granted, and from onRequestPermissionsResult after a grant.
        gPlayView.setSoundActivation(true);

        String warning = getResources() .getString(R.string.soundact_warning);

        Toast toast = Toast.makeText(getApplicationContext(), warning, Toast.LENGTH_LONG);

        toast.show();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    public void checkBoxMuteAll_clicked(View v)
    {
        CheckBox c = (CheckBox) v;

        // The checkbox state is the wanted mute; if notification access is missing on Android 7
        // and above, SetAllSoundsMute opens the settings and onActivityResult retries.
        SetAllSoundsMute(c.isChecked());
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    //  Update the loop time using the alarm time passed in
    //----------------------------------------------------------------------------------------------------------------------------------------
    public void updateLoopTime(int aTime_msecs)
    {
        // Set the Loop Time
        if (aTime_msecs != gListItem.loop_time)
        {
            // aTime_msecs is in milliseconds, as DisplayTimeString divides loop_time by 1000; a
            // positive time also makes loop_time non-negative, which setPlayMode reads as a set
            // time.
            gListItem.loop_time = aTime_msecs;
        }

        // The mode button label is refreshed even when the time did not change.
        updatePlayFor();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    //  Update the Play For text (if applicable)
    //----------------------------------------------------------------------------------------------------------------------------------------
    public void updatePlayFor()
    {
        // The label is built from DisplayTimeString, e.g. loop_time 90000 gives "Play for 1 min 30
        // secs".
        if (gButton_PlayMode != null)
        {
            StringBuilder text = new StringBuilder();

            text.append("Play for ").append(DisplayTimeString());

            gButton_PlayMode.setText(text.toString());
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    //    Return the Playing time as a string UNITS
    //----------------------------------------------------------------------------------------------------------------------------------------
    private String DisplayTimeString()
    {
        StringBuilder timeBuilder;
        String minString = "mins";
        String secString = "secs";

        timeBuilder = new StringBuilder("0 seconds");

        // loop_time is in milliseconds and its sign marks continuous play, so the absolute value
        // is used; integer division drops the remainder, e.g. 1999 ms counts as 1 second and
        // anything under 1000 ms keeps "0 seconds".
        int loop_time_secs = Math.abs(gListItem.loop_time) / 1000;  // use absolute value in case it is -ve (continuous play up etc.)

        if (gListItem != null )
        {
            if (loop_time_secs > 0)
            {
                // Example: 125 secs gives 2 minutes and 5 seconds. Seconds come from the uncapped
                // minutes, so 6030 secs gives 100 minutes, capped to 99, and 30 seconds.
                int minutes = loop_time_secs / 60;
                int seconds = loop_time_secs - (minutes * 60);

                if (minutes > 99)
                {
                    minutes = 99;
                }
                // The singular unit word is used only for exactly one.
                if (minutes == 1)
                {
                    minString = "min";
                }

                if (seconds == 1)
                {
                    secString = "sec";
                }

                timeBuilder = new StringBuilder();

                if (minutes == 1)
                {
                    timeBuilder.append("1 ").append(minString).append(" ");
                }
                else if (minutes > 1)
                {
                    // %2d pads one digit with a leading space, e.g. 2 minutes gives " 2 mins ",
                    // and with 5 seconds the result is " 2 mins  5 secs".
                    timeBuilder.append(String.format("%2d %s ", minutes, minString));
                }

                if (seconds == 1)
                {
                    timeBuilder.append("1 ").append(secString);
                }
                else if (seconds > 1)
                {
                    timeBuilder.append(String.format("%2d ", seconds)).append(secString);
                }
                
                // If 0 minutes and 0 seconds, display 0 seconds
                if (minutes < 1 && seconds < 1)
                {
                    timeBuilder = new StringBuilder();
                    
                    timeBuilder.append("0 seconds");
                }
            }
        }
        return(timeBuilder.toString());
    }
    //----------------------------------------------------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------------------------------------------------
    //    Set all Sounds to required mute level
    //----------------------------------------------------------------------------------------------------------------------------------------
    private void SetAllSoundsMute(boolean mute)
    {
        int stream;

        try
        {
            // From Android 7, switching the ringer to silent needs notification policy access, so
            // without it the user is sent to the access settings and nothing is changed;
            // onActivityResult calls this again with the checkbox state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (!nm.isNotificationPolicyAccessGranted())
                {
                    Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    
                    startActivityForResult(intent, REQUEST_NOTIFC_PERMISSION);
                    return;
                }
            }

            if (mute == true)
            {
                if(gToastMute != null) gToastMute.cancel();
                gToastMute = Toast.makeText(getApplicationContext(), R.string.muteall_warning, Toast.LENGTH_SHORT);
                gToastMute.show();
            }
            //--------------------------------------------------------------------------------
            // Ring mute: remember the ringer mode so it can be restored
            //--------------------------------------------------------------------------------
            int currentRingerMode = gAudioManager.getRingerMode();

            // The mode to restore is saved before silencing. A repeated mute keeps the saved mode
            // while the ringer is still silent, but takes a new non-silent mode the user chose in
            // between, e.g. NORMAL is saved on the first mute and a second mute while silent keeps
            // NORMAL.
            if (mute == true)
            {
                if (gMuted_Stream_Ring == true)
                {
                    // already muted - if current state isn't muting, update the initial setting
                    if (currentRingerMode != AudioManager.RINGER_MODE_SILENT)
                    {
                        gInitialRingerMode = currentRingerMode;
                    }
                }
                else
                {
                    gInitialRingerMode = currentRingerMode;
                }

                gAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                //--------------------------------------------------------------------------------
                gMuted_Stream_Ring = true;
            }
            else
            {
                //--------------------------------------------------------------------------------
                // Unmute. If not currently muted, can't unmute to initial mode
                //--------------------------------------------------------------------------------
                if (currentRingerMode == AudioManager.RINGER_MODE_SILENT)
                {
                    // Only a still-silent ringer is restored, so a mode the user set while muted
                    // is not overwritten.
                    gAudioManager.setRingerMode(gInitialRingerMode);
                }

                gMuted_Stream_Ring = false;
            }

            // Mute changes are sent only when the recorded state differs, so each mute of these
            // streams is matched by one unmute.
            if (gMuted_Stream_Notification != mute)
            {
                gAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, mute);

                gMuted_Stream_Notification = mute;
            }

            if (gMuted_Stream_System != mute)
            {
                gAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, mute);

                gMuted_Stream_System = mute;
            }

            // The alarm stream is silenced by volume 0 rather than by mute, with the same save
            // rule as the ringer: on a repeat mute, a non-zero volume replaces the saved one.
            stream = AudioManager.STREAM_ALARM;
            int alarm_vol = gAudioManager.getStreamVolume(stream);
            if (mute == true)
            {
                if (gMuted_Stream_Alarm == true)
                {
                    // already muted - if current volume isn't 0, update the initial setting
                    if (alarm_vol != 0)
                    {
                        gStreamVol_Alarm = alarm_vol;
                    }
                }
                else
                {
                    gStreamVol_Alarm = alarm_vol;
                }

                // Flags 0 change the volume without showing the volume panel or playing a sound.
                gAudioManager.setStreamVolume(stream, 0, 0);
                gMuted_Stream_Alarm = true;
            }
            else
            {
                // Only restore the volume if it is currently silent
                if (alarm_vol == 0)
                {
                    gAudioManager.setStreamVolume(stream, gStreamVol_Alarm, 0);
                }
                gMuted_Stream_Alarm = false;
            }

            // The flag changes only after every step succeeded; any exception is swallowed, so a
            // failed mute leaves gMuteAllSounds as it was.
            gMuteAllSounds = mute;
        }
        catch(Exception ex)
        {
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------------------
    // Handle the OK button Click 
    //----------------------------------------------------------------------------------------------------------------------------------------
    public void onClick_ButtonOK(View v)
    {
        // Presses are ignored once onDestroy has cleared gPlayView; Cancel below follows the same
        // rule.
        if (gPlayView != null)
        {
            gPlayView.HandleOKPress();
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------------------
    // Handle the Cancel button Click 
    //----------------------------------------------------------------------------------------------------------------------------------------
    public void onClick_ButtonCancel(View v)
    {
        if (gPlayView != null)
        {
            gPlayView.HandleCancelPress();
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // Update the UI for the given mode: 0 playing, 1 set play time, 2 set mic level
    //----------------------------------------------------------------------------------------------------------------------------------------
    public void UpdateUIForMode(int mode)
    {
        // Edit modes swap the mode button and both checkboxes for OK and Cancel; INVISIBLE keeps
        // their layout space, so nothing shifts. A mode not listed changes nothing.
        switch (mode)
        {
            case Const.MODE_SET_REPEAT_TIME:
            case Const.MODE_SET_MIC_LEVEL:
            {
                gButton_PlayMode.setVisibility(View.INVISIBLE);
                gCheckBox_SoundAct.setVisibility(View.INVISIBLE);
                gCheckBox_MuteAll.setVisibility(View.INVISIBLE);

                gButton_OK.setVisibility(View.VISIBLE);
                gButton_Cancel.setVisibility(View.VISIBLE);
                break;
            }
            case Const.MODE_PLAY:
            {
                gButton_OK.setVisibility(View.INVISIBLE);
                gButton_Cancel.setVisibility(View.INVISIBLE);

                gCheckBox_SoundAct.setVisibility(View.VISIBLE);
                gCheckBox_MuteAll.setVisibility(View.VISIBLE);
                gButton_PlayMode.setVisibility(View.VISIBLE);
                break;
            }
        }

        // Title and help page follow the mode, so Help opens the page for the current screen.
        switch (mode)
        {
            case Const.MODE_SET_MIC_LEVEL:
            {
                gTitleText.setText(R.string.edit_soundact_level);
                gHelpPage = 4;
                break;
            }
            case Const.MODE_SET_REPEAT_TIME:
            {
                gTitleText.setText(R.string.edit_repeat_title);
                gHelpPage = 3;
                break;
            }
            case Const.MODE_PLAY:
            {
                gTitleText.setText(R.string.play_title);
                gHelpPage = 2;
                break;
            }
        }

        // On Honeycomb and above menu items can sit in the action bar, so their state is updated
        // now rather than when the menu next opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            updateMenuItemState();
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // Handle the PlayMode button Click  
    //----------------------------------------------------------------------------------------------------------------------------------------
    public void onClick_ButtonPlayMode(View v)
    {
        // The dialog is built fresh on each press: a label, then Play once, Play continuous, a
        // Play for button when a time exists, and last the set-time button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get width of playmode button, so dialog can be the same
        int dialog_width = v.getWidth();

        // Programs the alert dialog behaviour
        LinearLayout myLayout = new LinearLayout(this);

        myLayout.setOrientation(LinearLayout.VERTICAL);

        myLayout.setGravity(Gravity.TOP);

        myLayout.setPadding(10, 10, 10, 10);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(15, 30, 15, 30);
        myLayout.setLayoutParams(params);

        myLayout.setBackgroundResource(R.drawable.dialog_background);

        // The content is at least as wide as the mode button, using the pixel width read from it
        // above.
        myLayout.setMinimumWidth(dialog_width);

        TextView labelTextView = new TextView(this);
        labelTextView.setText("Select the playing mode:");
        labelTextView.setTextColor(Color.WHITE);
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        myLayout.addView(labelTextView);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, 5, 0, 5);

        Button button_1 = new Button(this);
        button_1.setText(R.string.play_once);
        button_1.setBackgroundResource(R.drawable.button_playmode);
        button_1.setTextColor(Color.BLACK);
        button_1.setLayoutParams(buttonParams);
        button_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, kButtonFontSize);
        // Each choice applies the mode, then dismisses and forgets the dialog so the next press
        // builds a new one.
        button_1.setOnClickListener(new Button.OnClickListener() 
        {
            public void onClick(View view)
            {
                Play.this.handlePlayMode(kPLAY_ONCE);
                
                if (gAlertDialog != null)
                {
                    gAlertDialog.dismiss();
                }
                gAlertDialog = null;
            }

        });
        // Same pressed-look listener as the main buttons; returning false keeps the click listener
        // working.
        button_1.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ((Button) v).setTextColor(Color.WHITE);
                    v.setBackgroundResource(R.drawable.button_selected);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    ((Button) v).setTextColor(Color.BLACK);
                    v.setBackgroundResource(R.drawable.button_playmode);
                }
                return false;
            }
        });
        myLayout.addView(button_1);

        Button button_3 = new Button(this);
        button_3.setText(R.string.play_continuous);
        button_3.setBackgroundResource(R.drawable.button_playmode);
        button_3.setTextColor(Color.BLACK);
        button_3.setLayoutParams(buttonParams);
        button_3.setTextSize(TypedValue.COMPLEX_UNIT_SP, kButtonFontSize);
        button_3.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View view)
            {
                Play.this.handlePlayMode(kPLAY_CONTINUOUS);

                if (gAlertDialog != null)
                {
                    gAlertDialog.dismiss();
                }
                gAlertDialog = null;
            }
        });
        button_3.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ((Button) v).setTextColor(Color.WHITE);
                    v.setBackgroundResource(R.drawable.button_selected);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    ((Button) v).setTextColor(Color.BLACK);
                    v.setBackgroundResource(R.drawable.button_playmode);
                }
                return false;
            }
        });
        myLayout.addView(button_3);

        Button button_4 = new Button(this);
        button_4.setText(R.string.play_set);
        button_4.setBackgroundResource(R.drawable.button_playmode);
        button_4.setTextColor(Color.BLACK);
        button_4.setLayoutParams(buttonParams);
        button_4.setTextSize(TypedValue.COMPLEX_UNIT_SP, kButtonFontSize);
        button_4.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View view)
            {
                Play.this.handlePlayMode(kPLAY_SET);

                if (gAlertDialog != null)
                {
                    gAlertDialog.dismiss();
                }
                gAlertDialog = null;
            }
        });
        button_4.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ((Button) v).setTextColor(Color.WHITE);
                    v.setBackgroundResource(R.drawable.button_selected);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    ((Button) v).setTextColor(Color.BLACK);
                    v.setBackgroundResource(R.drawable.button_playmode);
                }
                return false;
            }
        });

        // A Play for choice is offered only when a time exists; loop_time -60000 still counts, and
        // the label uses its absolute value, "Play for 1 min ". The set button is then relabelled
        // as a change.
        if(gListItem != null)
        {
            if (gListItem.loop_time != 0)
            {
                Button button_2 = new Button(this);
                StringBuilder txt = new StringBuilder("Play for ").append(DisplayTimeString());
                button_2.setText(txt.toString());
                button_2.setBackgroundResource(R.drawable.button_playmode);
                button_2.setTextColor(Color.BLACK);
                button_2.setLayoutParams(buttonParams);
                button_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, kButtonFontSize);
                button_2.setOnClickListener(new Button.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        Play.this.handlePlayMode(kPLAY_SET_TIME);

                        if (gAlertDialog != null)
                        {
                            gAlertDialog.dismiss();
                        }
                        gAlertDialog = null;
                    }
                });
                button_2.setOnTouchListener( new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            ((Button) v).setTextColor(Color.WHITE);
                            v.setBackgroundResource(R.drawable.button_selected);
                        }
                        else if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            ((Button) v).setTextColor(Color.BLACK);
                            v.setBackgroundResource(R.drawable.button_playmode);
                        }
                        return false;
                    }
                });

                myLayout.addView(button_2);

                button_4.setText(R.string.play_change);
            }
        }
        myLayout.addView(button_4);

        builder.setView(myLayout);
        gAlertDialog = builder.create();
        gAlertDialog.show();

        // Puts the mode button back to its normal background.
        v.setBackgroundResource(R.drawable.button_playmode);
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // Handle the selection of the type of PlayMode 
    //----------------------------------------------------------------------------------------------------------------------------------------
    private void handlePlayMode(int selected_option)
    {
        switch (selected_option)
        {
            case (kPLAY_ONCE):
            {
                // Play once clears looping but keeps loop_time, so a stored time survives for a
                // later timed choice.
                gListItem.looping = false;

                gPlayView.setLooping(false, false);

                gButton_PlayMode.setText(R.string.play_once);
                gButton_PlayMode.setTag(Integer.valueOf(kPLAY_ONCE));
                break;
            }
            case (kPLAY_CONTINUOUS):
            {
                gListItem.looping = true;
                // Continuous is stored as a negative loop_time, e.g. 90000 becomes -90000; zero or
                // an already negative value is left alone.
                if (gListItem.loop_time > 0)
                {
                    gListItem.loop_time = -gListItem.loop_time;  // set to be continuous mode
                }

                gPlayView.setLooping(true, true);

                gButton_PlayMode.setText(R.string.play_continuous);
                gButton_PlayMode.setTag(Integer.valueOf(kPLAY_CONTINUOUS));
                break;
            }
            case (kPLAY_SET):
            {
                // kPLAY_SET enters time editing through ShowEditTime and tags the button as a
                // timed mode.
                ShowEditTime();

                updatePlayFor();

                gButton_PlayMode.setTag(Integer.valueOf(kPLAY_SET_TIME));
                break;
            }
            case (kPLAY_SET_TIME):
            {
                gListItem.looping = true;
                // Choosing the offered time makes loop_time positive again, e.g. -90000 becomes
                // 90000, and resets counters for a timed loop.
                if (gListItem.loop_time < 0)
                {
                    gListItem.loop_time = -gListItem.loop_time;  // set to be not continuous mode
                }

                gPlayView.setLooping(true, false);

                updatePlayFor();

                gButton_PlayMode.setTag(Integer.valueOf(kPLAY_SET_TIME));
                break;
            }
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------------------
    // Set the Text and tag values for the state of the Button for the loop timing 
    //----------------------------------------------------------------------------------------------------------------------------------------
    private void setPlayMode()
    {
        // Reads the stored mode: a negative loop_time is continuous; a positive one is a set time
        // when looping and once otherwise; zero means no mode.
        if (gListItem.loop_time < 0)
        {
            gButton_PlayMode.setText(R.string.play_continuous);
            gButton_PlayMode.setTag(Integer.valueOf(kPLAY_CONTINUOUS));
        }
        else if (gListItem.loop_time > 0)
        {
            if (gListItem.looping == true)
            {
                updatePlayFor();

                gButton_PlayMode.setTag(Integer.valueOf(kPLAY_SET_TIME));
            }
            else
            {
                gButton_PlayMode.setText(R.string.play_once);
                gButton_PlayMode.setTag(Integer.valueOf(kPLAY_ONCE));
            }
        }
        else
        {
            gButton_PlayMode.setText(R.string.play_not_set);
            gButton_PlayMode.setTag(Integer.valueOf(kNO_PLAY_MODE));
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------------------------------------------------
    // Check the API level & permissions
    //----------------------------------------------------------------------------------------------------------------------------------------
    @TargetApi(Build.VERSION_CODES.M)
    public void checkMicPermissions()
    {
        try
        {
            // When the user has already refused once, a dialog explains the microphone use before
            // asking again; the answer arrives in onRequestPermissionsResult.
            if (this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                //Microphone permission is not yet granted get the user's permission
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))
                {
                    //Show an AlertDialog explaining the need for the Microphone permission  then request permission
                    new AlertDialog.Builder(this).setTitle("Please select ALLOW when prompted").setMessage("Our app uses the microphone to listen for a crying baby to activate the soothing sound").setPositiveButton("Continue", new DialogInterface.OnClickListener()
                    {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            requestPermissions(new String[]
                                    {Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE_PERMISSION);
                        }
                    }).create().show();
                }
                else
                {
                    //Request the Microphone permission
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE_PERMISSION);
                }
            }
            else
            {
                // Already granted, so activation happens at once.
                enable_sound_activation();
            }
        }
        catch (Exception e)
        {
        }
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_MICROPHONE_PERMISSION:
            {
                // An empty result means the request was cancelled
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    enable_sound_activation();
                }
                else
                {
                    // A refusal unticks the box so it matches the inactive state.
                    gCheckBox_SoundAct.setChecked(false);

                    Toast.makeText(Play.this, "Microphone permission is needed to listen for a crying baby!", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // Handle the result of the notification policy access settings screen
    //----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            switch (requestCode)
            {
                //----------------------------------------------------------------------------------------
                // Notification Policy Access
                //----------------------------------------------------------------------------------------
                case REQUEST_NOTIFC_PERMISSION:
                {
                    // Back from the access settings: with access granted the mute is retried with
                    // the checkbox value; without it the box is unticked, so the screen never
                    // shows a mute that was not applied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        
                        if (nm.isNotificationPolicyAccessGranted())
                        {
                            SetAllSoundsMute(gCheckBox_MuteAll.isChecked());
                        }
                        else
                        {
                            gCheckBox_MuteAll.setChecked(false);
                            
                            Toast.makeText(Play.this, "permission is needed to mute all sounds!", Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // New intents are ignored
    //----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent)
    {
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------------
    // BACKGROUND Service
    //----------------------------------------------------------------------------------------------------------------------------------------
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            //----------------------------------------------------------------------------------------
            // We've bound to BackgroundService, so get access to its member functions via LocalBinder
            //----------------------------------------------------------------------------------------        
            BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;

            // Runs on the main thread after bindService, normally after onCreate has loaded
            // gListItem; the item is handed over here because the service was not yet available in
            // onCreate.
            gBackgroundService = binder.getService();

            if (gListItem != null)
            {
                gBackgroundService.SetListObject(gListItem);

                // After a framework recreation with the box ticked, sound activation restarts in
                // the view, or in the service when the view does not take it.
                if (gIsSystemRestart)
                {
                    if (gCheckBox_SoundAct != null)
                    {
                        if (gCheckBox_SoundAct.isChecked() == true)
                        {
                            //----------------------------------------------------------------------------------------
                            // If the view did not take the sound activation, resume the sound monitoring in the service
                            //----------------------------------------------------------------------------------------
                            if (gPlayView.setSoundActivation(true) == false)
                            {
                                gBackgroundService.ResumeSoundMonitoring(gSoundActivationLevel);
                            }
                        }
                    }
                }
            }

            // Reports the screen as in front, as onResume does, since the connection can arrive
            // after onResume found no service.
            gBackgroundService.SetPlayBackgroundStatus(false, true, false);

            // Now bound to Background Service
            gBoundBackgroundService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service's process goes away; clearing the reference makes the null
            // checks elsewhere skip service calls, and onDestroy then does not unbind.
            gBoundBackgroundService = false;

            gBackgroundService = null;
        }

    };

}

//----------------------------------------------------------------------------------------------------------------------------------------
