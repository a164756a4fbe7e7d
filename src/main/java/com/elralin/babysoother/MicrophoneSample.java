/*
 * Reads 16-bit mono PCM at 44.1 kHz from the microphone and reports the loudest sample in each
 * read. start allocates a byte buffer four times the platform minimum, creates the AudioRecord and
 * starts recording. getAmplitude returns 0 until start has succeeded; after that it reads into the
 * buffer and passes the byte count to process_buffer. stop releases the recorder, and a later
 * start builds a new one while reusing the same buffer.
 */
package com.elralin.babysoother;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class MicrophoneSample {
    private static final boolean FUNCDEBUG = false;

    private static final int kFREQUENCY 					= 44100;
    private static final int kBUFFER_MULTIPLE_OF_MIN		= 4;
    private static final double kMIC_GAIN					= 1;
    private static final int kSAMPLE_STEP					= 20;
	
  	private AudioRecord gAudioRecord = null;
	private byte[] gAudioBuffer = null;
    private boolean gMicStarted = false;
    Logging gLogging = null;

    // constructor
    MicrophoneSample() 
    {
    }
    
    // Start microphone monitoring
    public void start () 
    {
    	// A negative size is an error code for an unsupported format. start then gives up, and
    	// getAmplitude keeps returning 0.
    	int minsize = AudioRecord.getMinBufferSize(kFREQUENCY, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
   
	    // Initialize buffer as a multiple of the minimum buffer size
	    if (minsize < 0) {
	    	return;
	    }
	    if (gAudioBuffer == null) {
	 		gAudioBuffer = new byte[minsize * kBUFFER_MULTIPLE_OF_MIN];
	    }

		if (gAudioRecord == null ) {
		try {
				gAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, kFREQUENCY,
		        	AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minsize);
	     	}  catch (IllegalArgumentException e)
				{
					gMicStarted = false;
					return;
				}
			try {
					gAudioRecord.startRecording();
					gMicStarted = true;
				} 
			catch (IllegalStateException e)
				{
					gMicStarted = false;
					gAudioRecord.release();
					gAudioRecord = null;
				}
			}
    }  
 
    
    
    // Stop microphone monitoring
    public void stop (){    	
    	gMicStarted = false;
    	try	{
			if( gAudioRecord != null ) {
				gAudioRecord.stop();
				gAudioRecord.release();
				gAudioRecord = null;
			}
    	} 
		catch (RuntimeException e) {
			// If stop throws, the recorder is still released so that a later start can create a
			// new one.
			gAudioRecord.release();
			gAudioRecord = null;
		}
    }

	 public double getAmplitude() {
		if (gMicStarted == false) { return(0); }
		if (gAudioBuffer == null) { return(0); }
		try {
	        if (gAudioRecord != null) {
	        	int bytesRead = gAudioRecord.read(gAudioBuffer, 0, gAudioBuffer.length);
	        	// Zero bytes read, or a negative error code, counts as silence.
	        	if (bytesRead <= 0) return (0);
	        	return (process_buffer(bytesRead));
	        } 
	        else { 
	        	return 0;
	        }
		}
		catch (IllegalStateException e) {
			return (0);
		}
    }
	 
	 // peak level of the 16-bit samples read into the buffer, checking every kSAMPLE_STEP bytes
	 private double process_buffer (int bytesRead) {
			int endofloop;
			double max = 0;
			double sample;
		 
			if (bytesRead > gAudioBuffer.length) {endofloop = gAudioBuffer.length - 1;}
			else { endofloop = bytesRead - 1; }
			// a always stays even, so each step reads one whole sample, every tenth one. With 100
			// bytes read it checks offsets 0, 20, 40, 60 and 80.
			for (int a = 0; a < endofloop; a += kSAMPLE_STEP) {
				// Samples are little-endian. Bytes 0x10,0x00 give 16, and bytes 0xF0,0xFF give
				// 65520, which is folded to 65536 − 65520 = 16, the magnitude of −16.
				sample = (gAudioBuffer[a] & 0xFF) + 256.0 * (gAudioBuffer[a+1] & 0xFF);
				if (sample > 32767) { sample = 65536 - sample; } 
					sample = sample * kMIC_GAIN;
				    if (sample > max) { max = sample; }
			}
			return (max);
		}
}
