package com.elralin.babysoother;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Background thread that drives a single sound. It updates elapsed time, remaining-time text and
 * percent about every 100 ms. It posts kMSG_PLAYBACK_STOPPED and kMSG_PLAYBACK_STARTING to the
 * handler when playback stops or starts. Public calls change flags under sync_sound, and doUpdate
 * acts on them on the next tick.
 */
public class ServicePlayThread extends Thread
{
    // ON/OFF switch for debug info
    private static boolean FUNCDEBUG;
    private static final boolean SYNCDEBUG = false;
    
    /**
     * When set, the player is released once background playback ends, and reloaded on the next
     * start.
     */
    private static boolean RELEASE_SOUND_IN_BACKGROUND = true;
    // possible modes for this thread: 0 none, 1 paused, 2 running, 3 playing in background
    private boolean gRun = false;
    private int gThreadMode = Const.STATE_NONE;
    public int gNewThreadMode = Const.STATE_NONE;
    public boolean gThreadSleeping = false;
    /**
     * Times in this class are in milliseconds. gLastTick alone is a System.nanoTime reading.
     */
    private long gLastTick = 0;
    private int gTimeNow = 0;
    private int gTimeToPlay = 0;
    private int gTrackLength = 0;
	/**
	 * Sign carries the mode. A value > 0 is the limited play time in ms. A value < 0 means loop
	 * until stopped, with a magnitude equal to the track length. A value of 0 means no progress
	 * can be shown.
	 */
	private int gPlayLength = 0;
	private float gTimePercent = 0;			// current percent to display as shaded area on wave
	private String gTimeToPlayStr = "";		// string for time to display at bottom right - empty until loaded/set
	private boolean gWasPlaying = false;	// to check if change in state since last time - also prevents doing something if we get out of synch (i.e. player reports not playing first update when we asked it to start!)
	private boolean gSoundPaused=false;
	private boolean gStartingSound=false;
	private boolean gPausingSound=false;
	private boolean gToggleSound=false;
	private int gPauseWaitCount=0;
	/**
	 * Cleared by user pause and reset, so their stop sends no message. Set again by timed expiry,
	 * toggle pause and a confirmed start.
	 */
	private boolean gNotifySoundStop=true;
	
   Logging gLogging = null;

	private static final boolean SHOW_HOURS = true;
	
    private ListObject gListItem;
    
    MediaPlayer gCurrentPlayer;
    MediaPlayer gNextPlayer;
    
    private Context gContext;
	private Handler gHandler;	// allows us to send messages to the service layer
    
    // sync objects to prevent different things interfering with each other when multiple things trying to use sound at once
    // , especially when pause and stop are done asyncronously
   public final static String sync_sound = "sync_sound";
    
	// number of times to retry if loading audio fails
	private static final int kLOAD_AUDIO_RETRY_COUNT=3;
	    
    // Constructor
    public ServicePlayThread(Context context, Handler handler)
    {
    	if (FUNCDEBUG) gLogging = new Logging("BabySoother", true);
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::PlayThread IN");
    	gContext = context;
    	gHandler = handler;
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::PlayThread OUT");
    }

    /**
     * Sets gRun, so it must be called before the thread is started. If gRun is still false when
     * run() begins, the loop is skipped and cleanup runs at once.
     */
    public void do_start()
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::start IN");
		if (gThreadMode != Const.STATE_RUNNING)
		{
			if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doStart set STATE_RUNNING");
			setState(Const.STATE_RUNNING);
		}
		setRunning(true);
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::start OUT");
    }
    
    /**
     * Acts only from running mode (2). A sound still playing keeps being tracked in background
     * mode (3), and otherwise the thread goes to paused mode (1).
     */
    public void pause()
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::pause IN");
		if (gThreadMode == Const.STATE_RUNNING)
		{
			synchronized (sync_sound) 
			{
				// if showing the time to play then we switch to playing background
				if (gCurrentPlayer != null)
				{
					if (gCurrentPlayer.isPlaying()) 
					{
						setState(Const.STATE_PLAYING_BACKGROUND);
					}
					else
					{
						setState(Const.STATE_PAUSED);  // if not playing then no sound to play
					}
				}
				else
				{
					setState(Const.STATE_PAUSED);  // if not playing then no sound to play
				}				
			}
		}    	
		if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::pause OUT");
    }
    
    
    
    public void setRunning(boolean run)
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::setRunning " + String.valueOf(run));
    	gRun = run;
    }

    /**
     * A mode change cannot be applied directly while run() is inside a long sleep. In that case
     * the new mode is parked in gNewThreadMode and the thread is interrupted, and run()'s
     * InterruptedException handler applies it. Setting gThreadMode here as well would be
     * overwritten by that handler.
     */
    public void setState(int newState)
    {
    	if (gThreadSleeping)
    	{
        	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::setState thread sleeping so waking up to change state.. WAKE UP");
    		gNewThreadMode = newState;
    		this.interrupt();
    		return;	//dont change mode state now thread wil catch the error and sort out
    	}
		// A constant string is interned, so this lock, like sync_sound, is shared by every instance
		// and by any other code that synchronizes on the same string.
		synchronized(Const.SYNC_SETSTATE)
		{
			gThreadMode = newState;
	   	}
    	if (FUNCDEBUG)
    	{
    		if (gThreadMode == Const.STATE_RUNNING)
     			gLogging.Write(this.getClass().getSimpleName() + "::setState gThreadMode == STATE_RUNNING");
    		else
    			if (gThreadMode == Const.STATE_PLAYING_BACKGROUND)
    				gLogging.Write(this.getClass().getSimpleName() + "::setState gThreadMode == STATE_PLAYING_BACKGROUND");
    			else
    				gLogging.Write(this.getClass().getSimpleName() + "::setState gThreadMode == NOT STATE_RUNNING");
    	}
    }
	
	public String SetTimeString(int iTime)
	{
		int iHrs=0;
		int iMins=0;
		int iSecs=0;
		// Rounds up to whole seconds, so 1 ms shows as "00:01". Zero or negative input gives
		// "00:00". As an example, 3723000 ms is 3723 s, which is 1 h 2 min 3 s and shows as
		// "01:02:03". Hours wrap to 0 from 24 h, so exactly 86400000 ms shows "00:00".
		int iTimeSecs = (iTime + 999) / 1000;	// round UP time to display so always at least 1 to show something
		
		if (iTimeSecs <= 0)
			return "00:00";	// do something tidy and display 00:00 - something may have gone wrong
		
		iMins = iTimeSecs / 60;
		iSecs = iTimeSecs - (iMins * 60);
		iHrs = iMins / 60;
		iMins = iMins - (iHrs * 60);
		// Past 23 hours the hour field is dropped rather than clipped, so the string falls back to
		// the mm:ss form.
		if (iHrs > 23)		// shows 00:.... if more than 24 hours (alternative is to clip to display 99:59:59)
			iHrs=0;
		
		if (iHrs == 0)	// dont display hours unless actually > 1 hour
			return String.format("%02d:%02d",iMins,iSecs);
		else
			return String.format("%02d:%02d:%02d",iHrs, iMins, iSecs);
		
	}
    
    public void run() 
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::run IN");

    	gLastTick = System.nanoTime();
    	
        // Loop exits only once gRun is false. EndThread's setState interrupts any sleep, so the
        // flag is seen promptly.
        while (gRun)
        {
        	try 	// catch any interrupts sent to wake up to change gThreadMode
        	{
	        	if (gThreadMode == Const.STATE_RUNNING)
	        	{
	        		doUpdate();		// do whatever is necessary this update
	     			Thread.sleep(Const.kSleepShortBlink); 
	        	}
	        	else if (gThreadMode == Const.STATE_PLAYING_BACKGROUND)	// waiting in background for sound to stop playing
	        	{
	        		gThreadSleeping = true;
	        		// Sleeps for the remaining play time in ms, clamped to 0..10000, so the thread
	        		// wakes at least every 10 s to refresh. For example, 25000 ms left gives a
	        		// 10000 ms sleep, then an update, then another sleep. A negative remainder
	        		// sleeps 0 ms.
	        		long sleepTime = Math.max(0,Math.min(Const.kSleepInBackGroundTime,gTimeToPlay));
	        		
	        		// display in background window because playing sound in background
	    			if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::STATE_PLAYING_BACKGROUND Run Thread sleep start for " + sleepTime);
	    		  	Thread.sleep(sleepTime);
	    			if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::STATE_PLAYING_BACKGROUND Run Thread sleep over");
	    		  	gThreadSleeping = false;
	        		doUpdate();		// do whatever is necessary this update
	        	}
	        	else if (gThreadMode == Const.STATE_PAUSED)	// paused so nothing to update until woken up
	        	{
	        		if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::Run LONG Thread sleep start for 3600000");
	        		gThreadSleeping = true;
	    			// This one-hour sleep is ended early only by setState's interrupt.
	    			Thread.sleep(Const.kLongSleepInBackGroundTime);	// sleep for an hour - effectively to halt thread for moment
	        		gThreadSleeping = false;
	    			if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::Run LONG Thread sleep over");
	    		}
	        	else   // should never get to this
	        	{
	        		if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::Run gThreadMode NONE");
	        	}
	   	    }
	   	    catch (InterruptedException e)
	   	    {
		    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::run InterruptedException new mode = " + gNewThreadMode);
		  		gThreadSleeping = false;
				setState(gNewThreadMode);	            
	   	    }
        } // end of run loop

    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::run loop over cleaning up");

    	// After cleanup, the handler is null, so any later Signal calls send nothing.
    	releasePlayer();
    	
        // clean everything up
    	gContext = null;
    	gHandler = null;
    	
    	
    	if (FUNCDEBUG && gLogging != null) gLogging.Write(this.getClass().getSimpleName() + "::run OUT");
    	if (FUNCDEBUG) gLogging = null;
    }  
    
    private void releasePlayer()
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::releaseSound IN");
    	// stop() throws IllegalStateException on a player that never finished preparing. It is
    	// caught so release still happens.
    	if (gCurrentPlayer != null)
    	{
    		// bugfix to prevent crash if sound does not entirely load and we are trying to exit!
    		try
    		{
    			gCurrentPlayer.stop();
    		}
    		catch (IllegalStateException e)
    		{
            	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::releaseSound ERROR gSound.stop IllegalStateException");			
    		}
    	}
	    if (gCurrentPlayer != null) 
	    {
	    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::releaseSound gCurrentPlayer release");
	    	gCurrentPlayer.release();
	    	gCurrentPlayer = null;
	    }
	    // A next player is created only by LoadAudioJB, so it exists only on API 16+.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    {
		    if (gNextPlayer != null) 
		    {
		    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::releaseSound gNextPlayer release");
		    	gNextPlayer.release();
		    	gNextPlayer = null;
		    }
	    }
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::releaseSound OUT");
    }

    private void doUpdate()
    {
		// NB uses synched block to prevent pause call using gSound while you are updating to set null!!
		// get time since last tick
		long nowTime = System.nanoTime();
		// The division is done on the long before the float conversion, so each tick's elapsed
		// time is truncated to whole milliseconds. For example, 100.7 ms counts as 100. The
		// fraction is lost, not carried to the next tick.
		float dt = ((nowTime - gLastTick) / 1000000);
		if (dt < 0)		// should never happen!!
			dt = 0;
		gLastTick = nowTime;

		// update the time of the current sound depending on whether time to play or time elapsed so far
		// record whether sound is playing or not so can determine when sound stopped
		synchronized (sync_sound) 
    	{
		if (gCurrentPlayer != null)
		{
			if (gCurrentPlayer.isPlaying())	// sound is still playing/running so update time now and time to play if limited length
			{
				// workaround for bug with isPlaying showing true even if actually started - therefore we are delaying initially by 1 interval to see if change in some time - acts as a delay
				if (gStartingSound)
				{
					if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate gStartingSound complete");
					gStartingSound = false;
					gNotifySoundStop = true;
				}
				
				gWasPlaying = true;
				gTimeNow+=dt;	// update time this sound has been on

				if (gPlayLength > 0)
				{
					gTimeToPlay = gPlayLength - gTimeNow;	// update time to play if NOT looping
				}
				else
				{
					// In continuous mode, gTimeNow counts elapsed time and is shown as-is.
					// Wrapping it to 1 ms at 24 h (86400000 ms) keeps the int bounded and above
					// zero, so it never reads as time expired.
					if (gTimeNow >= Const.kDayInMS)	// keep looping time remaining so dont overflow/think should be stopped
					{
						if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate resetting  gTimeNow from "+gTimeNow+" to 1ms");
						gTimeNow = 1;
					}
					gTimeToPlay = gTimeNow;	
				}
				if (gTimeToPlay < 0)
				{
					if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate gTimeToPlay < 0 = " + gTimeToPlay);
					gTimeToPlay = 0;

					// The first expiry issues the pause. Later ticks that still report playing
					// count retries.
					if (!gPausingSound)
					{
						gPauseWaitCount = 0;
						gPausingSound = true;		// setting this helps prevent things interfering with each other when pause called asyncronously
						if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate gSound.pause");
						gNotifySoundStop = true;
						gCurrentPlayer.pause();
					}
					else
					{
						// prevent getting stuck if the player never pauses
						gPauseWaitCount++;
						// While the pause retries continue, the thread keeps ticking about every
						// 100 ms. After more than 10 retries, roughly a second, the player is
						// released and reloaded without force, which clears the stuck pausing
						// state.
						if (gPauseWaitCount > 10)
						{
							if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate ERROR killing sound to workaround bug that sound is not stopping!!");							
							releasePlayer();
							
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
								LoadAudio(false);
							else
								LoadAudioJB(false);

							gPausingSound = false;
						}
						else
						{
							if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate WARNING already pausing sound - retrying attemp " + gPauseWaitCount);							
							gCurrentPlayer.pause();// force it to pause as sometimes it doesnt pause first time around!!!
						}
					}

					// A timed run that reaches zero is a stop, not a pause. Clearing gSoundPaused
					// makes the not-playing branch treat it as finished and signal the stop.
					gSoundPaused = false;	// this should tell it that the sound was stopped and NOT paused - must reset to false since pause ignored as sound has now stopped!
					gTimeNow = gPlayLength;	// force display of time as full time of sound
					gToggleSound = false;
				}

				// update the time to display on screen
				gTimeToPlayStr = SetTimeString(gTimeToPlay);

				// update time percent for updating display
				if (gPlayLength > 0)
					gTimePercent = (float)gTimeNow / (float)gPlayLength;
				else if (gPlayLength < 0)	// large time limit so continuous - though update user with percentage of a minute looped so far!
				{
					// With gPlayLength < 0, its magnitude is the track length, and the bar shows
					// progress through the current pass. For example, a track of 60000 ms with
					// gTimeNow 150000 gives a remainder of 30000 and a percent of 0.5.
					int iRemainder = gTimeNow % -gPlayLength;
					gTimePercent = (float)iRemainder / (float)-gPlayLength;
					if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate iRemainder=" + iRemainder + " gTimePercent=" + gTimePercent );
				}
				else
					gTimePercent = 0;
				
				// Toggle while playing means pause. Stop notification is left on so the stop
				// message follows.
				if (gToggleSound)
				{
					if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate gToggleSound playing so pause");
					gToggleSound = false;

					if (!gPausingSound)
					{
						gSoundPaused = true;
						gPausingSound = true;			// setting this helps prevent things interfering with each other when pause called asyncronously
						if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate gSound.pause");
						gNotifySoundStop = true;
						gCurrentPlayer.pause();
					}
					else
					{
						if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate WARNING already pausing sound - retrying!!");							
						gCurrentPlayer.pause();// force it to pause as sometimes it doesnt pause first time around!!!
					}
				}	
			}
			else // sound has just stopped playing so reset it and possibly set next sound to ready to play
			{
				gPausingSound = false;
				gPauseWaitCount = 0;
				
				if (gStartingSound)
				{
					if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate WARNING waiting for sound to start");
					try 
					{
						Thread.sleep(Const.kSleepShortBlink); 
					}
					catch (InterruptedException e)
					{
						if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate woke up from Thread.sleep(Const.kSleepShortBlink)");
					}
				}
				// must check was playing to prevent 2 channels from playing when starting sound but not updated to playing yet by sound engine
				else if (gWasPlaying)  
				{
					
					gWasPlaying = false;

					if (gSoundPaused)
					{
						if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate gWasPlaying gSoundPaused");
						gSoundPaused = false;
						// A user pause keeps the elapsed time so the next start resumes from it.
						// The remaining time is recomputed and floored at 0.
						gTimeNow+=dt;	// update time this sound has been played as resume it from here
						gTimeToPlay = gPlayLength - gTimeNow;
						if (gTimeToPlay < 0)
						{
							if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate WARNING gTimeToPlay<0");
							gTimeToPlay = 0;
						}
					}
					else
					{
						if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate gWasPlaying NOT gSoundPaused");
						// NB!!! IF we are playing a continuous loop of period less than the duration of the sound then if we pause the sound and reset the gTimeNow to 0 then check isPlaying is called before checking Paused it will return NOT playing and continue rather than wait for player to actually start playing 

						if (gPlayLength < 0)
						{
							if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate WARNING player status not playing and in continuous mode and not paused, do nothing this time!!");
							return;
						}
						else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)	// if more than 0 then is still to play so may be that the player just needs to move to next track - should only do this on API 16 or above
						if (gTimeToPlay > 0)
						{
							if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate WARNING player status not playing and time still to play and not paused, do nothing this time!!");
							return;
						}				

						// these next lines force a seek to 0 as some devices cant pause properly and this clears the paused sound from memory
						gCurrentPlayer.seekTo(0);
						gTimeToPlay = 0;
						// Shows the run as complete. Both gTimeToPlay and the percent then read
						// full.
						gTimeNow = gPlayLength;	// force display of time as full time of sound
					}

					if (gNotifySoundStop)
						SignalSoundStopped();
					
					// if background then release sound to prevent interfering with other apps trying to use it, but must hang onto any paused sounds!!
					if (gThreadMode == Const.STATE_PLAYING_BACKGROUND)
					{
						if (RELEASE_SOUND_IN_BACKGROUND)
						{
							releasePlayer();
						}
						
						// GET OUT OF BACKGROUND STATE NOW WORK DONE
						// prevent returning to this loop if just did one last refresh avoiding releasing sound which may crash app
						setState(Const.STATE_PAUSED);  // if not playing then no sound to play					
					}
					
					// update the time to display on screen
					gTimeToPlayStr = SetTimeString(gTimeToPlay);

					// update time percent for updating display (whether updating after playing or in background
					if (gPlayLength > 0)
						gTimePercent = (float)gTimeNow / (float)gPlayLength;
					else if (gPlayLength < 0)
						gTimePercent = (float)(gTimeNow % -gPlayLength) / (float)-gPlayLength;
					else 
						gTimePercent = 0;
				}
				else if (gToggleSound)	// was not playing so start now (NB this code is only ever called once for each sound start and doesnt need to wait for a player to actually start as if not starting it
				{
					// only ever get to this code if sound finished playing last instance! (as the if above is used if sound still playing
					if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate gToggleSound not playing so start");
					SignalSoundStarting();
					gToggleSound = false;
					// When the previous run used up its time, counting restarts from zero.
					// Otherwise the sound resumes from the stored gTimeNow.
					if (gTimeToPlay==0)
						gTimeNow = 0;
						
					
					// after pause then start resets the last tick time as doesnt find the player is playing the first time it checks after running start and so resets the last tick time
					// i.e. the player doesn't change to playing instantly after you call start so you should wait until it is playing before you start updating the time
					gLastTick = System.nanoTime();
					if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate gSound.start");
					try
					{
						// set this as currently starting so player can report that it has stopped when first checks (to fix issue with mediaplayer)
						gStartingSound = true;
						gCurrentPlayer.start();					
						
					}
					catch (IllegalStateException e)
					{
						// just incase starting again quickly and gSound still playing but not started so dont get sensible result of isPlaying!!!
		            	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::doUpdate ERROR gSound.start IllegalStateException " + e.getMessage());			
					}

					gSoundPaused = false;
					gWasPlaying = true;
				}			
			}
		}
        }	// end of synch block
	}
	
	
	/**
	 * Clears gRun before setState(STATE_NONE), so that when an interrupted sleep applies that mode
	 * the loop condition is already false.
	 */
	public void EndThread()
	{
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::EndThread IN");
    	gRun = false;
    	setState(Const.STATE_NONE);	// set it to zero so dont try to update after it should be ended
    	if (FUNCDEBUG && gLogging != null) gLogging.Write(this.getClass().getSimpleName() + "::EndThread OUT");
	}
    
    /**
     * Pre-API 16 single-player load. Without force it returns as soon as a player exists. With
     * force it releases the player and recreates it. Up to 3 attempts are made. On failure the
     * track length is 0, the play length is 1, the text is empty, and a toast is shown.
     */
    public void LoadAudio(boolean force)
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::LoadAudio IN");
    	boolean bLoaded = false;
    	
    	if (gListItem == null)
    	{
        	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::LoadAudio ABORT gListItem==null dont know what to load! ");
        	return;
    	}

    	// try loading audio multiple times
    	int iRetry = 0;
    	while (bLoaded == false && iRetry < kLOAD_AUDIO_RETRY_COUNT)
    	{
    		if (gCurrentPlayer != null)	// only want to do if any sound is loaded
    		{
    			if (!force)	// it is still loading in the preparing method and may not (in future) get called again. This is a simple workaround to fix crash on early droid onitoring screen event.
    				return;
    			
    			gCurrentPlayer.release();	// release the previous sound first
    		}
    		
	    	// first  parse the URI to determine if it is a file we encoded (starting with ENCODED_FILE_PATH_PREFIX) or an actual sound in the raw resources
	    	int iSoundResource = gContext.getResources().getIdentifier(gListItem.sound_file, "raw", Const.kPackageName);
	    	
	    	if (iSoundResource != 0)	
	    		gCurrentPlayer = MediaPlayer.create(gContext, iSoundResource);  
	    	else
	    	{
		    	// simple to check if a file or a resource that will be added in the future!
		        Uri myUri = Uri.parse(gListItem.sound_file); 
		    		    	 
		    	// lets try creating a mediaplayer using standard method first
		    	gCurrentPlayer = MediaPlayer.create(gContext, myUri);
		    	if (gCurrentPlayer == null)	// cant do it the standard way so need to manually set the source from a file 
		    	{
		    		gCurrentPlayer = new MediaPlayer();
		    		try
		    		{
			    		File soundFile = new File(gListItem.sound_file);
			    		long fileLength = soundFile.length();
			    		FileInputStream fp = new FileInputStream(gListItem.sound_file);
			    		FileDescriptor fd = fp.getFD();
			    		gCurrentPlayer.setDataSource(fd,0,fileLength);
			    		gCurrentPlayer.prepare();
			    		fp.close();
		    		}
		    		catch (IllegalArgumentException e)
		    		{
		    			// major error getting mediaplayer set up properly
		    			gCurrentPlayer.release();
		    			gCurrentPlayer = null;
		    		}
		    		catch (IllegalStateException e)
		    		{
		    			gCurrentPlayer.release();
		    			gCurrentPlayer = null;
		    		}
		    		catch (IOException e)
		    		{
		    			gCurrentPlayer.release();
		    			gCurrentPlayer = null;
		    		}    			
		    	}
	    	}
	
	    	if (gCurrentPlayer != null)
	    	{
				gCurrentPlayer.setLooping(gListItem.looping);
				gTrackLength = gCurrentPlayer.getDuration();
	    		bLoaded = true;
	    	}
	    	else
	    	{
	    		bLoaded = false;
	    	}

			// Overwritten by the rules after the loop.
			gPlayLength = gTrackLength;	// default is to fall through unless one of the following rules matches!
			iRetry++;
    		
    	}
		
		if (bLoaded == false)
		{
			gTrackLength = 0;
			gPlayLength = 1;
			gTimeToPlayStr = "";		// string for time to display at bottom right
	        if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::LoadAudio failed to load audio");
	        
	        Toast.makeText(gContext, R.string.audiowarning,Toast.LENGTH_LONG).show();
		}
		else if (gListItem.looping && gListItem.loop_time > 0)
		{
			gPlayLength = gListItem.loop_time;
			gTimeToPlayStr = SetTimeString(gPlayLength);
		}
		else if (gListItem.loop_time < 0)	// looping until stopped
		{
			gPlayLength = -gTrackLength;  // set to length of full sound as this value used to determine when reachde end of playing time
			// Continuous mode starts with "00:00" because its display counts up, not down.
			gTimeToPlayStr = SetTimeString(0);
		}
		else
		{
			gPlayLength = gTrackLength;
			gTimeToPlayStr = SetTimeString(gPlayLength);	// display original full size of recording when newly loaded and not playing
		}

    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::LoadAudio OUT");
    }
    
	// does same as above but loads next player based on contents of listitem - WARNING LISTITEM MIGHT BE MODIFIED AFTER LOADED which could result in errors when loading next track
    public MediaPlayer LoadMediaPlayer()
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::LoadMediaPlayer IN");
    	MediaPlayer tempPlayer = null;
    	
    	// first  parse the URI to determine if it is a file we encoded (starting with ENCODED_FILE_PATH_PREFIX) or an actual sound in the raw resources
    	int iSoundResource = gContext.getResources().getIdentifier(gListItem.sound_file, "raw", Const.kPackageName);
    	
    	if (iSoundResource != 0)	
    	{
    		tempPlayer = MediaPlayer.create(gContext, iSoundResource); 
    	}
    	else
    	{
	    	// simple to check if a file or a resource that will be added in the future!
	        Uri myUri = Uri.parse(gListItem.sound_file); 
	    		    	 
	    	// lets try creating a mediaplayer using standard method first
	    	tempPlayer = MediaPlayer.create(gContext, myUri);
	    	if (tempPlayer == null)	// cant do it the standard way so need to manually set the source from a file 
	    	{
	    		tempPlayer = new MediaPlayer();
	    		try
	    		{
		    		File soundFile = new File(gListItem.sound_file);
		    		long fileLength = soundFile.length();
		    		FileInputStream fp = new FileInputStream(gListItem.sound_file);
		    		FileDescriptor fd = fp.getFD();
		    		tempPlayer.setDataSource(fd,0,fileLength);
		    		tempPlayer.prepare();
		    		// set the source and prepare a second time
		    		tempPlayer.setDataSource(fd,0,fileLength);
		    		tempPlayer.prepare();
		    		
		    		fp.close();
	    		}
	    		catch (IllegalArgumentException e)
	    		{
	    			if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::LoadMediaPlayer ERROR IllegalArgumentException");
	    			// major error getting mediaplayer set up properly
	    			tempPlayer.release();
	    			tempPlayer = null;
	    		}
	    		catch (IllegalStateException e)
	    		{
	    			if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::LoadMediaPlayer ERROR IllegalStateException");
	    			tempPlayer.release();
	    			tempPlayer = null;
	    		}
	    		catch (IOException e)
	    		{
	    			if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::LoadMediaPlayer ERROR IOException");
	    			tempPlayer.release();
	    			tempPlayer = null;
	    		}    			
	    	}
    	}
    	
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::LoadMediaPlayer OUT");
    	return tempPlayer;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void LoadAudioJB(boolean force)
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::LoadAudioJB IN");
    	boolean bLoaded = false;
    	
    	if (gListItem == null)
    	{
        	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::LoadAudioJB ABORT gListItem==null dont know what to load! ");
        	return;
    	}

    	if (gCurrentPlayer != null && force)	
    	{
			gCurrentPlayer.release();	// release the previous sound first
    		gCurrentPlayer = null;
    	}
    	if (gNextPlayer != null && force)	
    	{
			gNextPlayer.release();	// release the previous sound first
    		gNextPlayer = null;
    	}

    	// try loading audio multiple times
    	int iRetry = 0;
    	while (bLoaded == false && iRetry < kLOAD_AUDIO_RETRY_COUNT)
    	{
        	if (gCurrentPlayer == null)	
        	{
        		gCurrentPlayer = LoadMediaPlayer();
        	}
        	if (gNextPlayer == null)
        	{
        		gNextPlayer = LoadMediaPlayer();
        	}

	    	if (gCurrentPlayer != null)
	    	{
	    		gTrackLength = gCurrentPlayer.getDuration();
	    		bLoaded = true;
	    		
	    		if (gListItem.looping)
		    	{
		    		gCurrentPlayer.setNextMediaPlayer(gNextPlayer);
		    		
		    		//Unfortunately, when the MediaPlayer has finished movign to the next track, the onCompletion listener passes the player that has been released!
		    		//This means you can no longer perform operations on the current media player
		    		//Rather you have to reference the player that was set for the setNextMediaPlayer method. Then once the onCompletion is triggered
		    		//Reset the old player and set the next (and now active) player for the next call of onCompletion.
		    		gCurrentPlayer.setOnCompletionListener(onCompletionListener);
		    	}
		    	else
		    	{
		    		gCurrentPlayer.setNextMediaPlayer(null);
		    		gCurrentPlayer.setOnCompletionListener(null);
		    	}
	    	}
	    	else
	    	{
	    		bLoaded = false;
	    	}
    	
    		gPlayLength = gTrackLength;	// default is to fall through unless one of the following rules matches!
    		iRetry++;  // only try up to kLOAD_AUDIO_RETRY_COUNT times before giving up!
    	}
    	
		if (bLoaded == false)
		{
			gTrackLength = 0;
			gPlayLength = 1;
			gTimeToPlayStr = "";		// string for time to display at bottom right
	        if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::LoadAudioJB failed to load audio");
	        
	        Toast.makeText(gContext, R.string.audiowarning,Toast.LENGTH_LONG).show();
		}
		else if (gListItem.looping && gListItem.loop_time > 0)
		{
			gPlayLength = gListItem.loop_time;
			gTimeToPlayStr = SetTimeString(gPlayLength);
		}
		else if (gListItem.loop_time < 0)	// looping until stopped
		{
			gPlayLength = -gTrackLength;  // set to length of full sound as this value used to determine when reachde end of playing time
			gTimeToPlayStr = SetTimeString(0);
		}
		else
		{
			gPlayLength = gTrackLength;
			gTimeToPlayStr = SetTimeString(gPlayLength);	// display original full size of recording when newly loaded and not playing
		}

    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::LoadAudioJB OUT");
    }
    
    /*
     *Unfortunately, when the MediaPlayer has finished movign to the next track, the onCompletion listener passes the player that has been released!
    This means you can no longer perform operations on the current media player
    Rather you have to reference the player that was set for the setNextMediaPlayer method. Then once the onCompletion is triggered
    Reset the old player and set the next (and now active) player for the next call of onCompletion.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() 
    {
        // The player passed in is the one that just finished. The pre-chained next player becomes
        // current, the finished one is released, and a fresh next player is loaded and chained so
        // looping continues indefinitely.
        @Override
        public void onCompletion(MediaPlayer mp)
        {
        	// put the player that just finished onto the current and releasing the previous player first
        	gCurrentPlayer=gNextPlayer;
            // then release the old player
            mp.release();
            
            // load a new next player
            gNextPlayer = LoadMediaPlayer(); 	
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
			    gCurrentPlayer.setNextMediaPlayer(gNextPlayer);
            }
		    gCurrentPlayer.setOnCompletionListener(onCompletionListener);
        }
    };
    
    private void SignalSoundStarting()
    {
    	// hasMessages stops a second kMSG_PLAYBACK_STARTING from queuing while one is still pending.
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::SignalSoundStarting");
    	if (gHandler != null)
		{
			if (!gHandler.hasMessages(Const.kMSG_PLAYBACK_STARTING))	// workaround to fix bug that crashes debug versions only which is there is already a message in the queue when adding!
			{
    			if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::SignalSoundStarting Send kMSG_PLAYBACK_STARTING");
    			gHandler.sendEmptyMessage(Const.kMSG_PLAYBACK_STARTING);
			}
			else
    			if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::SignalSoundStarting WARNING did not send kMSG_PLAYBACK_STARTING as message already in queue");
		}
		else
			if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::SignalSoundStarting ERROR gHandler is null");
    }

    private void SignalSoundStopped()
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::SignalSoundStopped");
    	// Same single-pending-message rule for kMSG_PLAYBACK_STOPPED.
    	if (gHandler != null)
		{
			if (!gHandler.hasMessages(Const.kMSG_PLAYBACK_STOPPED))	// workaround to fix bug that crashes debug versions only which is there is already a message in the queue when adding!
			{
    			if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::SignalSoundStopped Send kMSG_PLAYBACK_STOPPED");
    			
    			gHandler.sendEmptyMessage(Const.kMSG_PLAYBACK_STOPPED);
			}
			else
    			if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::SignalSoundStopped WARNING did not send kMSG_PLAYBACK_STOPPED as message already in queue");
		}
		else
		{
			if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::SignalSoundStopped ERROR gHandler is null");
		}
		
    }    
    
    public float GetTimePercent()
    {
    	return gTimePercent;
    }
    
    public String GetTimeDisplay()
    {
    	return gTimeToPlayStr;
    }
    
    /**
     * Returns true while a start is pending, even if the player does not report playing yet.
     */
    public boolean GetIsSoundPlaying()
    {
    	// fix to resolve mediaplayer API bug that always returns false immediately after starting
    	if (gStartingSound)
    	{
        	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::GetIsSoundPlaying gStartingSound");
    		return true;
    	}
    	
    	if (gCurrentPlayer == null)
    		return false;
    	
    	if (gCurrentPlayer.isPlaying())
    		return true;
    	return false;
    }
    
    // stops any currently running sound but does not reset to start
    // this does the actual stopping methods for a sound to stop 
    public void PauseSound()
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::PauseSound IN");

		synchronized (sync_sound) 
    	{
        	if (gCurrentPlayer != null)
    		{
        		gNotifySoundStop = false;
        		
            	if (gCurrentPlayer.isPlaying())
            	{
            		
            		if (!gPausingSound)
            		{
                		gPausingSound = true;
                		gCurrentPlayer.pause();
            		}
            		else if (FUNCDEBUG) 
            		{
            			gLogging.Write(this.getClass().getSimpleName() + "::PauseSound WARNING already pausing sound - do nothing");
            		}
            		
            		gSoundPaused = true;
            	}
        	}
    	}
    	
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::PauseSound OUT");
    }
    
    // stops any currently running sound and resets to start without notifying any listeners that sound has stopped
    // this does the actual stopping methods for a sound to stop 
    public void ResetSound()
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::ResetSound IN");

		synchronized (sync_sound) 
    	{
        	if (gCurrentPlayer != null)
    		{
        		gNotifySoundStop = false;
        		
            	if (gCurrentPlayer.isPlaying())
            	{
            		gCurrentPlayer.pause();
            	}

        		gCurrentPlayer.seekTo(0);
    		}
    	}
    	gTimeNow = 0;
    	gSoundPaused = false;
    	
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::ResetSound OUT");
    }
    
    // this does the actual starting methods for a sound to play (will stop any sounds currently playing)
    public void StartSound()
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::StartSound IN");

    	if (gListItem == null)
    	{
        	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::StartSound ABORT gListItem==null dont know what to load! ");
        	return;
    	}

    	// Restarts the count only after a finished run. A paused sound resumes.
    	if (gTimeToPlay==0)
    		gTimeNow = 0;

    	synchronized (sync_sound) 
    	{
    		if (gCurrentPlayer != null)
    		{
				 if (!gCurrentPlayer.isPlaying())	// only if not playing should it actually start a sound
				 {
	                gStartingSound = true;
	        		// after pause then start resets the last tick time as doesnt find the player is playing the first time it checks after running start and so resets the last tick time
	        		// i.e. the player doesn't change to playing instantly after you call start so you should wait until it is playing before you start updating the time
	        		gLastTick = System.nanoTime();

	        		gCurrentPlayer.start();

	        		gSoundPaused = false;
	        		gWasPlaying = true;
				 }
	    		else if (FUNCDEBUG) 
	    			gLogging.Write(this.getClass().getSimpleName() + "::StartSound WARNING sound not started as already playing");
     		}
    		else 
    		{
        		if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::StartSound gSound==null loading audio");
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					LoadAudio(true);	// sound file may have been deleted so need to check it is still ok to play it
				else
					LoadAudioJB(true);
        		
                if (gCurrentPlayer != null)
                {
            		gLastTick = System.nanoTime();
            		gCurrentPlayer.start();
            		
            		gSoundPaused = false;
            		gWasPlaying = true;
                }
	    		else if (FUNCDEBUG) 
	    			gLogging.Write(this.getClass().getSimpleName() + "::StartSound WARNING sound not started gSound still null");
     		}
    	}
    	
		// if previously stopped and looping then need to change to playing in background state
		if (gThreadMode == Const.STATE_PAUSED)
		{
        	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::StartSound switching from STATE_PAUSED to STATE_PLAYING_BACKGROUND");
			setState(Const.STATE_PLAYING_BACKGROUND); // as when game instance is just being added cant guarantee that will get state change before next update by thread so need to check it here rather than do nothing for first update!
		}
		
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::StartSound OUT");
    }

	
	/**
	 * The sign of loop_time stores the loop kind. When bContinuous is true, loop_time is made
	 * negative (loop until stopped); when false, it is made positive (timed). Elapsed time
	 * restarts at 0.
	 */
	public void setLooping(boolean bLoop, boolean bContinuous)
	{
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::setLooping IN");
    	if (gListItem == null)
    	{
        	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::setLooping ABORT gListItem==null dont know what to load! ");
        	return;
    	}
    	
		if (bContinuous)
		{
			if (gListItem.loop_time > 0)
				gListItem.loop_time = -gListItem.loop_time;
		}
		else
		{
			if (gListItem.loop_time < 0)
				gListItem.loop_time = -gListItem.loop_time;
		}
		gListItem.looping = bLoop;
		
		gTimeNow = 0;	// as changing looping time then it makes sense to force it to start at zero for fun
		
		// On API 16+, looping is done by chaining players, so a non-forced reload only rewires
		// them and playback is not interrupted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
	    	// download to the media player changes to loop and reload it
	    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::setLooping OUT API16+ use next player not loop");
			LoadAudioJB(false);	// dont force a reload as this will only load is not already up to date
	    	return;
		}
		
    	// have to stop and restart if changing loop mode (hint - normally do this when about to start a new sound!)
    	boolean bPlaying = false;
    	// Below API 16, a playing sound is stopped, force-reloaded with the new setting, and
    	// restarted.
    	synchronized (sync_sound) 
    	{
			if (gCurrentPlayer != null)
			{
		    	if (gCurrentPlayer.isPlaying())
		    	{
		    		bPlaying = true;
		    		gCurrentPlayer.stop();
		    	}
			}
		    	LoadAudio(true);
				
				if (bPlaying)
				{
					if (gCurrentPlayer != null)
					{
						gCurrentPlayer.start();
						gWasPlaying = true;
					}
				}					
    	}
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::setLooping OUT");
	}

    // call this to signal a request to play a sound 
    public void ToggleSound()
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::ToggleSound IN");

    	if (gStartingSound)
    	{
    		if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::ToggleSound WARNING gStartingSound ignore as in process of changing sound");
    		return;
    	}
    	
    	if (gPausingSound)
    	{
    		if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::ToggleSound WARNING gPausingSound ignore as in process of changing sound");
    		return;
    	}
    	
    	synchronized (sync_sound) 
    	{
    		// if sound not loaded then it needs to be loaded before it can be started
        	if (gCurrentPlayer == null)
        	{
    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
    				LoadAudio(false);
    			else
    				LoadAudioJB(false);
        	}
        	
         // need current player not next player as only every updates current player isPlaying
        	if (gCurrentPlayer != null)
        	{
        		gToggleSound = true;	// flag to tell it to start sound when realise it is not playing
        	}
    	}    	

    	
		if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::ToggleSound OUT");
    }
    
    public void ReloadSound()
    {
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::ReloadSound IN");
 
		// Only clears elapsed time. The player is not reloaded here.
		gTimeNow = 0;	// as changing size then it makes sense to force it to start at zero for fun

		if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::ReloadSound OUT");
    }
    
    /**
     * Stored without reloading. Load, Start or Toggle reads it later, and so does the completion
     * listener when loading the next player.
     */
    public void SetListObject(ListObject listItem)
	{
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::SetListObject IN");
    	
       	gListItem = listItem;
    	
    	if (FUNCDEBUG) gLogging.Write(this.getClass().getSimpleName() + "::SetListObject OUT");

	}
}
