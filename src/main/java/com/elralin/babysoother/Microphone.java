package com.elralin.babysoother;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Reads microphone level through MediaRecorder. Output goes to gRecordedFilepath, which defaults
 * to /dev/null, so by default nothing is kept.
 */
public class Microphone {
    private static final boolean FUNCDEBUG = false;
   
    String gRecordedFilepath = "/dev/null";
    private MediaRecorder gRecorder = null;
    private boolean gMicStarted = false;
    Logging gLogging = null;

    // constructor
    Microphone() {
    }
    
    // Start microphone monitoring
    public void start () {
    	start(MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.AudioEncoder.AMR_NB, true);
    }
    
    public void start (int OutputFormat, int AudioEncoder, boolean TryAgain) {
    	// Does nothing while a recorder exists. Call stop first to restart.
    	if (gRecorder == null ) {
			gRecorder = new MediaRecorder();
		    // set the source of the audio
    		gRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	 		// set the output format 	 	
    		gRecorder.setOutputFormat(OutputFormat);
			// set the audio encoder
    		gRecorder.setAudioEncoder(AudioEncoder);
			// set the output file name
    		gRecorder.setOutputFile(gRecordedFilepath);
			try {
				gRecorder.prepare();
			} catch (IllegalStateException e) {
				gMicStarted = false;
				if (gRecorder != null) {
					gRecorder.release();
					gRecorder = null;
				}
				if (TryAgain) {
		    		// Retries once with the default format and encoder. Passing TryAgain false
		    		// limits this to a single retry.
		    		start(MediaRecorder.OutputFormat.DEFAULT, MediaRecorder.AudioEncoder.DEFAULT, false);
				}
				return;
			} catch (IOException e) {
				gMicStarted = false;
				if (gRecorder != null) {
					gRecorder.release();
					gRecorder = null;
				}
				if (TryAgain) {
				    start(MediaRecorder.OutputFormat.DEFAULT, MediaRecorder.AudioEncoder.DEFAULT, false);
				}
				return;
			}
			try {
				gRecorder.start();
			} catch (IllegalStateException e) {
				gMicStarted = false;
				if (gRecorder != null) {
					gRecorder.release();
					gRecorder = null;
				}
				if (TryAgain) {
				   start(MediaRecorder.OutputFormat.DEFAULT, MediaRecorder.AudioEncoder.DEFAULT, false);
				}
				return;
			}
			gMicStarted = true;
		}
    }  
 	
    // Stop microphone monitoring
    public void stop () {    	
    	// Cleared first so getAmplitude returns 0 even if stopping throws.
    	gMicStarted = false;
    	try	{
			if( gRecorder != null ) {
				gRecorder.stop();
				gRecorder.release();
				gRecorder = null;
			}
    	} 
		catch (RuntimeException e) {
			// Stopping before any audio came in throws; the recorder is released all the same.
			gRecorder.release();
			gRecorder = null;
		}
    }

	public void setFilename (String Filename) {
		gRecordedFilepath = Filename;
	}
    
	 /**
	  * Returns 0 unless recording has started. getMaxAmplitude gives the peak since its previous
	  * call.
	  */
	 public double getAmplitude() {
		if (gMicStarted == false) { return(0); }
		try {
	        if (gRecorder != null) {
	        		return (gRecorder.getMaxAmplitude());			 
	        } 
	        else { 
	        	return 0;
	        }
		}
		catch (IllegalStateException e) {
			return (0);
		}
    }
	 
}
