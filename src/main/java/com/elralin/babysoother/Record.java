/*
 * Runs the screen for recording one voice item, and starts only when launched with a VIEW intent
 * whose data URI text is an integer ID; any other launch finishes at once. onCreate builds a
 * ListObject for that ID with a fresh numbered .3gp path from GetNewFilePath and hands it to the
 * RecordView's thread, and later name edits are pushed to that thread too. The three buttons
 * delegate to RecordView, and UpdateUIForMode switches which buttons are enabled and whether the
 * screen wake lock is held. Pause, shutdown and destroy stop or pause the thread and release the
 * wake lock.
 */
package com.elralin.babysoother;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralin.babysoother.RecordView.RecordThread;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class Record extends Activity {

	private static final boolean FUNCDEBUG = false;
	
	Logging gLogging = null;
	AdHandler gAdHandler;
	
	private Intent 	gAboutIntent = null;
	private Intent	gHelpIntent = null;
	/**
	 * Help sub page sent as URI data by ShowHelp; every mode handled in UpdateUIForMode sets it to
	 * 5.
	 */
	private int		gHelpPage = 5;
	
	FileHandler gFileHandler = new FileHandler();
	
	TextView gTitleText;
	EditText gItemText;
	ImageView gItemIcon;
	
	Bitmap gIconImage;
	/**
	 * Name of the file chosen by GetNewFilePath, without the extension, with "(i)" appended for
	 * internal storage; it stays "blank" until that method runs, and it becomes the item's initial
	 * text.
	 */
	String gNextFreeVoiceFile = "blank";
	
	ImageButton gPlayButton;
	ImageButton gRecordButton;
	ImageButton gStopButton;
	
	private PowerManager 	gPowerManager;
	/**
	 * Screen-bright lock, acquired through DisableTimeout while recording and released by
	 * EnableTimeout.
	 */
	private WakeLock 		gWakeLock;
	
	private ListObject 		gListItem;
	private RecordView 		gRecordView;
	private RecordThread	gRecordThread;
	
	private Uri mUri;
	
	/**
	 * Window features must be requested before setContentView, and the intent check runs before
	 * the layout is inflated, so a wrong launch finishes without building any UI.
	 */
	@Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState)
    {

		super.onCreate(savedInstanceState);

		// Turn-off the activity title bar
	    
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    	getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	    else
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		        		

	    // Keep the app awake while in focus
	    gPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE); 
	    // Creating the lock does not acquire it; ON_AFTER_RELEASE lets the screen stay on briefly
	    // after release.
	    gWakeLock = gPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, this.getClass().getName()); 

	    Intent intent = getIntent();
	    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
	        mUri = intent.getData();
	        
	        // the intent was started with a intent filer, the Uri specifies the line_id
	        gListItem = new ListObject();
			// The whole URI text is parsed, so a URI of "12" gives ID 12, while non-numeric text
			// throws NumberFormatException out of onCreate.
			gListItem.gObjectID = Integer.parseInt(mUri.toString());
			gListItem.icon_line =  "icon_microphone";	// placeholder till we know the ID
			gListItem.loop_time = 0;
	        // GetNewFilePath must run before the next line, because it is what sets
	        // gNextFreeVoiceFile.
	        gListItem.sound_file = GetNewFilePath();
	        gListItem.text_line = gNextFreeVoiceFile;
	    }
	    else
	    {
	    	// if it wasn't invoked right, then close the activity....
	    	finish();
	    	// Returning matters because everything below uses gListItem, which is only built on
	    	// the VIEW path.
	    	return;
	    }

	    setContentView(R.layout.record);	    
		    
	    // An action bar exists only from Honeycomb, matching the overlay feature requested above.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    {
    		ActionBar actionBar = getActionBar();

	    	actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarbackground));
	    	// hide the home icon and the title
	    	actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
	    }
	    LoadSettings();
	    
	    gAdHandler = new AdHandler(this, (AdView) findViewById(R.id.adView));
		 
	    gTitleText = (TextView) findViewById(R.id.title_text);
	    gItemText = (EditText) findViewById(R.id.SoundName);
	    gItemIcon = (ImageView) findViewById(R.id.iconListItem);
	    
	    gPlayButton = (ImageButton) findViewById(R.id.buttonPlay);
	    gRecordButton = (ImageButton) findViewById(R.id.buttonRecord);
	    gStopButton = (ImageButton) findViewById(R.id.buttonStop);
	    
	    gItemText.setText(gListItem.text_line);
	    gItemText.setTextColor(Color.WHITE);
	    
	    // Keeps text_line in step with the edit box; the listener is attached after setText, so
	    // the initial text does not fire it.
	    gItemText.addTextChangedListener(
	    	      new TextWatcher() {
	    	        public void afterTextChanged(Editable s) {
	    	        	gListItem.text_line = s.toString();
	    	        	// The thread is still null until it is fetched further down, and it is
	    	        	// null again after ShutDown or onDestroy.
	    	        	if (gRecordThread != null)
	    	        		gRecordThread.UpdateListObject(gListItem.text_line);
	    	        }
	    	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    	        public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    	    });
	   
	    gIconImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_microphone);
		gItemIcon.setImageBitmap(gIconImage);
	    		    
	    gRecordView = (RecordView) findViewById(R.id.recordview);
		gRecordView.SetActivity(this);
	    
		// The thread receives the item before Initialise runs.
		gRecordThread = gRecordView.getThread();
		gRecordThread.SetListObject(gListItem);
		
		// set app audio stream to 'music'
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		gRecordView.Initialise();
		
		return;
   }
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
		menu.add(0, Const.kMENU_HELP, 0, R.string.helptitle).setIcon(R.drawable.but_questionmark);
		menu.add(0, Const.kMENU_ELRALIN, 0, R.string.elralin).setIcon(R.drawable.but_elralin);
		menu.add(0, Const.kMENU_RATE, 0, R.string.rate_app).setIcon(R.drawable.but_rate);
		menu.add(0, Const.kMENU_WEB_ELRALIN, 0, R.string.appynowsmallurl).setIcon(R.drawable.but_internet);
    	return true;
    }
    
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Returns false for unknown IDs so the framework's own handling continues.
    	switch(item.getItemId()){

    		case Const.kMENU_ABOUT:
     
    			ShowAbout();
    			return true;
    		case Const.kMENU_HELP:
    			
       			ShowHelp();
       			return true;
       			
       		case Const.kMENU_ELRALIN:
       			
       			ShowElraLin();
       			return true;

       		case Const.kMENU_RATE:
       			
    			RateApp();
       			return true;
       			
       		case Const.kMENU_WEB_ELRALIN:
       			LaunchWebPage("http://www.publisher.example/parenting/baby.html?babysoother");
       			return true;
    	}
    	return false;        
    }
    
    /**
     * The isHeld check keeps the lock from being acquired twice, since a reference-counted lock
     * would then need two releases.
     */
    public void DisableTimeout()
	{
		if(!gWakeLock.isHeld())
			gWakeLock.acquire();

    	return;
	}
    
	/**
	 * Releases only a held lock, so this is harmless to call repeatedly from any mode or lifecycle
	 * step.
	 */
	public void EnableTimeout()
	{
    	if(gWakeLock.isHeld())
               gWakeLock.release();
               
    	return;
	}
    
    /**
     * The screen may time out after resuming until a recording starts again.
     */
    @Override
    protected void onResume()
    {
		super.onResume();
		    	
    	EnableTimeout();
    	
    	gRecordView.gNewThreadMode=Const.STATE_RUNNING;

    	if (gAdHandler != null) gAdHandler.DisplayAd();
	  
		return;
    }
    
    /**
     * Pauses the thread and saves the view's changes, so work is not lost if the process is killed
     * while in the background.
     */
    @Override
    protected void onPause()
    {
		super.onPause();
		
		if(gRecordThread != null)
			gRecordThread.pause();
		
		EnableTimeout();
    	gRecordView.SaveChanges();

		if (gAdHandler != null) gAdHandler.PauseAd();

		return;
	}

    /**
     * Clearing gRecordThread makes the text watcher and back handling skip the stopped thread
     * afterwards.
     */
    public void ShutDown()
    {
    	if (gRecordThread != null)
		{
			gRecordThread.setRunning(false);
			gRecordThread = null;
		}
    	
    	finish();
    	return;
    }
    
	
    /**
     * Catches ActivityNotFoundException when no installed app handles the URI, for example a
     * market: scheme on a device with no store.
     */
    public void LaunchWebPage(String URL)
    {

		Intent launchIntent = new Intent(Intent.ACTION_VIEW);
		launchIntent.setData(Uri.parse(URL));
		try
		{
			startActivity(launchIntent);
		}
		catch (ActivityNotFoundException e)
		{
			// no app available to open the page, ignore
		}
    }
    
    public void ShowElraLin()
    {

		LaunchWebPage("market://search?q=pub:Example Publisher");
    }
    	
    /**
     * The intent is built once and reused, but its data is reset on every call so the current
     * gHelpPage applies.
     */
    public void ShowHelp()
    {

    	// when calling the help activity we launch it with a Intent filter, the Uri 
    	// specifies which help sub page to show (passed using setData(Uri)).
    	
    	if (gHelpIntent == null)
    	{
    		gHelpIntent = new Intent(this, Help.class);
    		gHelpIntent.setAction(Intent.ACTION_VIEW);
    	}
    	gHelpIntent.setData(Uri.parse(String.valueOf(gHelpPage)));
		startActivity(gHelpIntent);
		
		return;
	}
    
    
    public void ShowAbout()
    {

    	// the about activity is launched with a VIEW intent
    	
    	if (gAboutIntent == null)
    	{
    		gAboutIntent = new Intent(this, About.class);
    		gAboutIntent.setAction(Intent.ACTION_VIEW);
    	}
		startActivity(gAboutIntent);
		
		return;
	}
    
    public void RateApp()
    {		
		LaunchWebPage("market://details?id=com.elralin.babysoother");
    	    	
    	return;
    }
    
    /**
     * The thread handles back first; only when it returns false, or there is no thread, does the
     * activity shut down.
     */
    public void onBackPressed()
    {
    	// some things are displayed over the main screen, pass these on to handle...
    	if (gRecordThread != null)
    	{
    		if (!gRecordThread.onBackPressed())
    			ShutDown();
    	}
    	else
    		ShutDown();
    	
    	return;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    protected void onStop()
    {
		super.onStop();
		
		SaveSettings();
    }
    
    
	/**
	 * Releases the lock and stops the thread, then drops references to the view and ad.
	 */
	protected void onDestroy ()
	{
		super.onDestroy();
    	
    	EnableTimeout();

    	if(gRecordThread != null)
		{
			gRecordThread.setRunning(false);
			gRecordThread = null;
		}

    	gRecordView = null;

		if (gAdHandler != null) gAdHandler.Destroy();
    	gAdHandler = null;    
    	
    	return;
	}

	
	public void buttonRecord_clicked(View v)
	{
		gRecordView.StartRecording();

    	return;
	}

	public void buttonPlay_clicked(View v)
	{
		gRecordView.PlayRecording();
				
    	return;
	}

	public void buttonStop_clicked(View v)
	{
		gRecordView.StopRecording();
				
    	return;
	}
	
	/**
	 * Play and recording leave only Stop enabled, and none enables Record plus Play when
	 * fileloaded is true. The wake lock is held only while recording. Any other mode value leaves
	 * buttons and lock unchanged.
	 */
	public void UpdateUIForMode(int newmode, boolean fileloaded)
	{

		switch (newmode)
		{
			case Const.MODE_PLAY:
				
				gPlayButton.setEnabled(false);
				gRecordButton.setEnabled(false);
				gStopButton.setEnabled(true);
				
				// show record page for help
				gHelpPage = 5;
				
				EnableTimeout();
				break;
    		
			case Const.MODE_RECORDING:
				
				// show record page for help
				gHelpPage = 5;

				gPlayButton.setEnabled(false);
				gRecordButton.setEnabled(false);
				gStopButton.setEnabled(true);

				// keep the screen on in this mode
				DisableTimeout();
				break;

			case Const.MODE_NONE:
				
				// show record page for help
				gHelpPage = 5;

				if (fileloaded == true)
					gPlayButton.setEnabled(true);
				else
					gPlayButton.setEnabled(false);

				gRecordButton.setEnabled(true);
				gStopButton.setEnabled(false);
				
				EnableTimeout();
				break;

		}

		return;
	}
	

	/**
	 * Uses the external voice directory only when storage is mounted and, on Android M and later,
	 * the write permission has been granted; otherwise it uses the internal directory. It probes
	 * prefix+"001.3gp", "002", and so on, and takes the first number with no file; if 001 and 002
	 * exist it returns the 003 path. %03d is only a minimum width, so 1000 gives four digits.
	 */
	public String GetNewFilePath()
	{
    	// if there is a extenal sd card
    	// then check if we have permission to write to it
    	String state = Environment.getExternalStorageState();
    	boolean writeok = Environment.MEDIA_MOUNTED.equals(state);
        
        // Before M the permission was granted at install time, so only later versions are checked
        // at runtime.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        	writeok = false;
        
        // generate the path
    	String DirToUse;
    	File theDir;
    	File finalFile;
    	String fname;
    	String fpath;
    	int VoiceFileNum = 1;
    	
        if(writeok)
        {
        	// external sd card, we have permission to use
        	DirToUse = gFileHandler.getExternalVoiceDir();
        	theDir = new File(DirToUse);
        	// mkdirs also creates missing parent folders; the internal branch below uses mkdir,
        	// which creates only the last folder.
        	if(!theDir.exists())
        		theDir.mkdirs();
        	
        	fname = Const.kAppRecordingFilePrefix + String.format("%03d", VoiceFileNum) + ".3gp";
    		finalFile = new File(DirToUse, fname);
    		while (finalFile.exists())
    		{
    			VoiceFileNum++;
            	fname =  Const.kAppRecordingFilePrefix + String.format("%03d", VoiceFileNum) + ".3gp";
            	finalFile = new File(DirToUse, fname);
    		}
    		gNextFreeVoiceFile =  Const.kAppRecordingFilePrefix + String.format("%03d", VoiceFileNum);
    		// The full path is joined with "/", because DirToUse is a plain string.
    		fpath = DirToUse + "/" + fname;
        }
        else
        {
        	// no external sd card, or no permission to use
        	DirToUse = gFileHandler.getInternalVoiceDir();
        	theDir = new File(DirToUse);
        	if(!theDir.exists())
        		theDir.mkdir();
        	
        	fname =  Const.kAppRecordingFilePrefix + String.format("%03d", VoiceFileNum) + ".3gp";
    		finalFile = new File(DirToUse, fname);
    		while (finalFile.exists())
    		{
    			VoiceFileNum++;
            	fname =  Const.kAppRecordingFilePrefix + String.format("%03d", VoiceFileNum) + ".3gp";
            	finalFile = new File(DirToUse, fname);
    		}
    		// The "(i)" suffix marks a recording kept in internal storage.
    		gNextFreeVoiceFile =  Const.kAppRecordingFilePrefix + String.format("%03d", VoiceFileNum) + "(i)";
    		fpath = DirToUse + "/" + fname;
        }
   
    	return fpath;
	}
    

	public void LoadSettings()
	{
	    return;
	}
    
    
    public void SaveSettings()
    {
	    return;
    }


 }
