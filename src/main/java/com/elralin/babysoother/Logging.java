/*
 * Write sends each message to the Android debug log under Const.TAG. OpenLogFile prepares a text
 * file in a logs folder on mounted external storage. The file is named from the build number,
 * filtered to letters, digits, spaces and underscores, with an optional timestamp. It writes the
 * raw build number as the file's first line. The writer lives in a static field, so all instances
 * share one open file, and Close flushes it and drops it.
 */
package com.elralin.babysoother;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logging {
	private static final String kAppDebugLogDir			= "logs";
	private static final String kOKFilenameChars			= "01234567890abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ_";
	private static final int kMaxFilenameLength			= 20;
	static FileWriter fOut;
    Logging(String BuildNumber, boolean AddTimeStamp) {
    }
    private void OpenLogFile(String BuildNumber, boolean AddTimeStamp) {	
    	try {
		    String state = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		    	
		    	String appdebugdir = Environment.getExternalStorageDirectory().getPath() + "/" + kAppDebugLogDir;
		    	File debugdirfile = new File(appdebugdir);
		    	if (!debugdirfile.exists()) {
		    		debugdirfile.mkdir();
		    	}
		    	// keep only filename-safe characters of the build number
		    	String OKBuildNumber = "";
		    	// Only the first 20 characters are checked, and disallowed ones are dropped, so
		    	// "v1.2-beta" becomes "v12beta".
		    	for (int a  = 0, b = Math.min(BuildNumber.length(),kMaxFilenameLength); a < b ; a++) {
		    		String CheckChar = BuildNumber.substring(a,a+1);
		    		if (kOKFilenameChars.contains(CheckChar)) {
		    			OKBuildNumber = OKBuildNumber + CheckChar;
		    		}
		    	}
		    	if (AddTimeStamp) {
		    		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		    		OKBuildNumber = OKBuildNumber + sdf.format(new Date());
		    	}
		    	OKBuildNumber = OKBuildNumber + ".txt";
		    	File aFile = new File(appdebugdir, OKBuildNumber);
		        aFile.createNewFile();
		        // Any earlier file is flushed and closed before the shared writer is replaced.
		        if (fOut != null) {
		        	fOut.flush();
		        	fOut.close();
		        }
		        fOut = new FileWriter(aFile);
		        if (BuildNumber != null) {
		        	fOut.write(BuildNumber);
		        	fOut.write("\n");
		        }
		    } 
		    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    	// On read-only or unmounted storage nothing changes, and any file already open
		    	// stays in use.
		    	return;
		    } 
		    else {
		    	return;
		    }
		}
		catch (IOException e) {
			e.printStackTrace();
		}
    }	
    public void Write(String msg) {   
    	Log.d(Const.TAG, msg);
    }
	public void Close() {   
		if (fOut != null) { 
			try {
				fOut.flush();
				fOut.close();
			} 
			catch (IOException e) {
				// do nothing
				e.printStackTrace();
			}
		} 
		fOut = null;
	}    
}
