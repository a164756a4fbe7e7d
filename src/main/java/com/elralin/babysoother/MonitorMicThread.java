package com.elralin.babysoother;

import android.os.Handler;

// thread sleeps for test period between test calls
public class MonitorMicThread extends Thread {
	private static final boolean FUNCDEBUG = false;
	
	public static final int kSLEEP_WHEN_IDLE						= 1000;
	public static final int kWAIT_BETWEEN_MONITOR					= 20000;
	public static final int kMONITOR_SOUND_CONT_SAMPLE_INTERVAL		= 50;
	public static final int kMONITOR_SOUND_SAMPLE_INTERVAL			= 400; 
	public static final int kMONITOR_SOUND_SAMPLE_COUNT				= 8;     // quiet samples before going back to sleep
	public static final int kNUM_CONFIRMED_SAMPLES					= 2;     // need 2 samples loud enough to qualify
	public static final int STATE_NONE 								= 0;	 // does nothing
	public static final int STATE_SLEEP								= 1; 	 // periodically sleep to preserve battery
	public static final int STATE_MONITORING						= 2; 	 // monitoring for sound
	public static final int STATE_CONT_MONITORING					= 3; 	 // Continuous sound level monitoring (for sound recording)
   
    private MicrophoneSample gMic;
    Logging gLogging = null;
    /**
     * Cleared by EndThread. The loop exits after its current pass.
     */
    private volatile boolean gRun = true;
    private volatile int gThreadMode = STATE_NONE;
    private int gThreadLastMode = STATE_NONE;
    public int gNewThreadMode = STATE_SLEEP;
    public boolean gThreadSleeping = false;
    private long gLastMonitorTime = 0;
    private int gSampleCount = 0;
    private int gSamplesAboveLevel = 0;
    private int gMicLevel = 0;
    private boolean gMicOn = false;
    public final static String SYNC_SETSTATE 							= "syncsetstate";
    private boolean gNotifierActive 									= false;
    /**
     * Amplitude at or below this counts as a quiet sample.
     */
    private double gSoundTriggerLevel									= Const.kInitial_MIC_Trigger_level;
   
    // for messages to UI thread
    private Handler gHandler;
    
    // constructor
    public MonitorMicThread(Handler handler) {
    	gHandler = handler;
    } 
   
    // Start microphone monitoring
    public void do_start() {
  		if (gMic == null) {
  			gMic = new MicrophoneSample();
  		}
  		if (gThreadMode != STATE_MONITORING) {
  			setState(STATE_MONITORING);
  		} 
    }  
    // Start microphone monitoring, but run continuously monitoring for sound level (while recording)
    public void start_cont_monitoring() {
  		if (gMic == null) {
  			gMic = new MicrophoneSample();
  		}
  		if (gThreadMode != STATE_CONT_MONITORING) {
  			setState(STATE_CONT_MONITORING);
  		}
     }  
    
    public void pause () {
  		if (gThreadMode != STATE_NONE) {
  			setState(STATE_NONE);
  		}
    }

 	public void EndThread() {
 		gRun = false;
		// wake up thread to close
		setState(STATE_NONE);	
 	}
 	
 	public int GetMicLevel() {
 		return (gMicLevel);
 	}
 	
 	public boolean GetMicOn() {
 		return (gMicOn);
 	}
 	
 	public void SetNotifierStatus(boolean NotifierActive) {
 		gNotifierActive = NotifierActive;
 	}
 	
    public void setActivationLevel(double activationlevel)
    {
    	gSoundTriggerLevel = activationlevel;
    }
    
	// while sleeping, the new mode is applied after interrupting the sleep
	public void setState (int newmode) {
	   	// A sleeping thread cannot see the change, so the mode is stored and the sleep
	   	// interrupted. The catch block in run applies it. run sets and clears gThreadSleeping
	   	// under the same lock, so no request falls between the check and the sleep.
	  	synchronized (SYNC_SETSTATE) {
	  		if (gThreadSleeping) {
	  			gNewThreadMode = newmode;
	  			interrupt();
	  			return;
	  		}
	  		gThreadMode = newmode;
	   	}
	}
    
    @Override
    public void run() {
		gLastMonitorTime = System.nanoTime();
		
		while(gRun) {
			try {
				if (gThreadMode == STATE_MONITORING) {
					// nanoTime is monotonic, so wall-clock changes do not upset the intervals.
					long ms = System.nanoTime() / 1000000;
					if (gThreadLastMode != gThreadMode) {
						// Coming from continuous monitoring the mic is already running, so it is
						// not restarted.
						if (gThreadLastMode != STATE_CONT_MONITORING) {
			  				 if (gNotifierActive) {
			  			    	 if (gHandler != null) {
			  			    		 gHandler.sendEmptyMessage(Const.kMSG_MIC_STARTED);
			  			    	 }
			  			     }	
							 if (gMic == null) {
								 gMic = new MicrophoneSample();
							 }
							 gMic.start();
							 gMicOn = true;
						}
						gThreadLastMode = STATE_MONITORING;
						gLastMonitorTime = ms;
						gSampleCount = 0;
						gSamplesAboveLevel = 0;
					}
					// Samples more than 400 ms apart. Quiet samples accumulate and loud ones do
					// not reset them. After 9 quiet samples, roughly 3.6 s or more, the mic stops
					// and the thread sleeps.
					if ((ms - gLastMonitorTime) > kMONITOR_SOUND_SAMPLE_INTERVAL) {								
						gLastMonitorTime = ms;
						// wake up to check if microphone level is high enough, to indicate baby crying 
						if (gMic.getAmplitude() <= gSoundTriggerLevel) { 
							gSampleCount++;
							if (gSampleCount > kMONITOR_SOUND_SAMPLE_COUNT) {
	  					    	 if (gNotifierActive) {
	  					    		 if (gHandler != null) {
	  					    			 gHandler.sendEmptyMessage(Const.kMSG_MIC_STOPPED);
	  					    		 }
	  					     	}	
								gSamplesAboveLevel = 0;
								gMic.stop();								
								gMicOn = false;
								// check if should change mode
								if (gThreadMode == STATE_MONITORING) {
									gThreadLastMode = STATE_MONITORING;
									setState(STATE_SLEEP);
								}
							}
						}
						else {
							gSamplesAboveLevel++;
							// Two loud samples, not necessarily in a row, raise kMSG_MIC_ABOVE_LEVEL.
							// hasMessages keeps duplicates out of the queue.
							if (gSamplesAboveLevel >= kNUM_CONFIRMED_SAMPLES) {
								gSamplesAboveLevel = 0;
								// report raised volume
		 			    		if (gHandler != null) {
		 			    			if (!gHandler.hasMessages(Const.kMSG_MIC_ABOVE_LEVEL)) {
		 			    				gHandler.sendEmptyMessage(Const.kMSG_MIC_ABOVE_LEVEL);
		 			    			}
		 			    		}	 							
		 			    		// pause sound level monitoring
		 			    		pause();
							}
						}
					}
				}
				else if (gThreadMode == STATE_CONT_MONITORING) {
					long ms = System.nanoTime() / 1000000;
					if (gThreadLastMode != gThreadMode) {
						gMic.start();
						gMicOn = true;
						gThreadLastMode = STATE_CONT_MONITORING;
						gLastMonitorTime = ms;
						gSampleCount = 0;
					}							
					// Level is refreshed about every 50 ms for GetMicLevel callers.
					if ((ms - gLastMonitorTime) > kMONITOR_SOUND_CONT_SAMPLE_INTERVAL) {		
						gMicLevel = (int) gMic.getAmplitude();
						gLastMonitorTime = ms;
					}		
				}
				else if (gThreadMode == STATE_SLEEP) {
					gThreadLastMode = STATE_SLEEP;
					synchronized (SYNC_SETSTATE) {
						gThreadSleeping = (gThreadMode == STATE_SLEEP);
					}
					// Sleeps 20 s with the mic off. setState interrupts this to apply a new mode
					// early.
					if (gThreadSleeping) Thread.sleep(kWAIT_BETWEEN_MONITOR);
					synchronized (SYNC_SETSTATE) {
						gThreadSleeping = false;
						// check if user hasn't requested change mode while asleep; a request made
						// as the sleep ended waits behind its interrupt, which the next sleep applies
						if (gThreadMode == STATE_SLEEP && !isInterrupted()) {
							setState(STATE_MONITORING);
						}
					}
				}
				else {
					// The first pass in STATE_NONE stops the mic once. Later passes just idle for
					// 1 s each.
					if (gThreadLastMode != STATE_NONE) {
						gThreadLastMode = STATE_NONE;
	  				   	if (gNotifierActive) {
	  			    		if (gHandler != null) {
	  			    			gHandler.sendEmptyMessage(Const.kMSG_MIC_STOPPED2);
	  			    		}
	  				   	}	
						gMic.stop();
						gMicOn = false;
					}
					else {
			   			Thread.sleep(kSLEEP_WHEN_IDLE);
					}
				}
			}
			catch (InterruptedException e) {
				// Applies the mode requested while the thread was sleeping.
				synchronized (SYNC_SETSTATE) {
					gThreadSleeping = false;
					setState(gNewThreadMode);
				}
			}
		}
		// RELEASE MIC BEFORE CLOSING THREAD	
		close ();	
    	// finished with handler
    	gHandler = null;
    } 
     	
    private void close() {
    	if (gMic != null) {
    		if (gHandler != null) {
    			gHandler.sendEmptyMessage(Const.kMSG_MIC_STOPPED);
    		}
    		gMic.stop();
        }
        gMicOn = false; 	
    }
}
