/*
 * Persists each list item as a serialized ListObject in a file named list_<id>.xml and clears
 * recorded voice files. TimerFilename builds every item path, so save, load, delete and free-id
 * search all map an id to exactly one file. Despite the .xml suffix, the content is written with
 * Java object serialization. DeleteListItem keeps ids contiguous by renaming the following files
 * down one id. DeleteVoiceFiles clears prefixed recordings from both the external and internal
 * recording directories.
 */
package com.elralin.babysoother;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileHandler {

	private static final boolean FUNCDEBUG = false;
	
	/**
	 * An item path is this prefix, the id and ".xml".
	 */
	public static String kListXMLFilename = "list_"; // + id + ".xml"
	
	
	void remove_timer(int timer_id) {
		// Unlike DeleteListItem, this removes only the one file and leaves later ids where they
		// are.
		String fullFileName = TimerFilename(timer_id);

		File testfile = new File(fullFileName);
		if (testfile.exists()) {
			testfile.delete();
		}
	}
	
	
	// <external storage>/Android/data/com.elralin.babysoother/Recordings
	String getExternalVoiceDir() {
		return Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+Const.kPackageName+"/"+Const.kAppRecordingDir;
	}
	
	// data/data/com.elralin.babysoother/list_1234.xml
	String TimerFilename(int timerid) {
		String fileName = "data/data/"+Const.kPackageName+"/"+kListXMLFilename+String.valueOf(timerid)+".xml";
		return fileName;
	}
	/**
	 * With overwrite false, an existing file is kept and nothing is written; if the file cannot be
	 * created the method returns without writing.
	 */
	void SaveTimerToFile(int timer_id, ListObject listItem, boolean overwrite) {

		String fullFileName = TimerFilename(timer_id);
				
		File testfile = new File(fullFileName);
		
		if (testfile.exists()) {
			if (overwrite)
				testfile.delete();
			else
				return;
		}
		
		// now Create File on device
		try {
			testfile.createNewFile();
		} catch (IOException e) {
			return;
		} 
		
		// start... 
		FileOutputStream out;
		try {
			// Opened with append false, so each save replaces the whole content with a single
			// object.
			out = new FileOutputStream(fullFileName, false);
			ObjectOutputStream obj_out;
			try {
				obj_out = new ObjectOutputStream(out);
				obj_out.writeObject(listItem);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
		}
	}

	
	/**
	 * Returns null when the file is missing, cannot be opened or read, or holds an unknown class.
	 */
	public ListObject LoadTimer(int timerid) {

		String filePath = TimerFilename(timerid);
		File xmlfile = new File (filePath);
		
	// read in list XML if it exists...				
		ListObject listItem = null;
		
		if (xmlfile.exists()) {
			FileInputStream fileIn;
			try {
				fileIn = new FileInputStream(filePath);
				ObjectInputStream in;
				try {
					in = new ObjectInputStream(fileIn);
					try {
						listItem = (ListObject)  in.readObject();
					} catch (ClassNotFoundException e) {
					}
					fileIn.close();
				} catch (IOException e1) {
				}
			} catch (IOException e1) {
			}
		}
		
		if (listItem!=null)
			listItem.gObjectID = timerid;
		
		return listItem;
	}
	
	
/**
 * Linear scan: if list_1000 and list_1001 exist but list_1002 does not, 1002 is returned.
 */
public int FindFirstFreeOwnSound() {
		
		int soundcount = Const.kOwnSoundsStartIndex;

		String filePath = TimerFilename(soundcount);

		File xmlfile = new File(filePath);
		
		while (xmlfile.exists()) {
			
			soundcount++;
			filePath = TimerFilename(soundcount);
			xmlfile = new File(filePath);
		}
		
		return soundcount;
	}
	
	public boolean CheckSoundExists(String filePath) {

		File testfile = new File(filePath);
		if (testfile.exists())
			return true;
		
		return false;
	}


/**
 * The recording is deleted first, and false is returned with the item kept if the item cannot be
 * read or its recording is missing or cannot be deleted. After the item file is removed, later
 * files shift down one id: list_6 becomes list_5, list_7 becomes list_6.
 */
boolean DeleteListItem(int item_pos, Context context) {
		
		// Stays false when no file exists for the id.
		boolean rc = false;
		
		String filePath = TimerFilename(item_pos);

		File f_old = new File(filePath);
		if (f_old.exists()) {

			// Load first (so can remove recording)!
			ListObject listitem;
			
			listitem = LoadTimer(item_pos);
			if (listitem == null) {
				return false;
			}
			
			// the recording must exist and be deleted before the item is removed
			File test = new File(listitem.sound_file);		
			if (!test.exists() || test.delete()==false) {
				return false;
			}
			rc = f_old.delete();
			
			// and then move up files...
			if (rc) {				
				int next_id = item_pos +1;
				String fname = TimerFilename(next_id);
				
				File next_file = new File(fname);
				boolean rename_ok = true;
				// f_old always names the slot freed by the last move; each pass renames the next
				// file into it, then steps both names up one id, stopping at the first missing id
				// or failed rename.
				while (next_file.exists() && (rename_ok)) {					
					rename_ok = next_file.renameTo(f_old);
					
					next_id++;
					f_old = new File(fname);
					fname = TimerFilename(next_id);
					next_file = new File (fname);
				}
			}
		}
		
		return rc;
	}
	
	/**
	 * Only a directory is acted on; children are removed depth-first so the directory is empty
	 * before its own delete, and a plain file argument is left as it is.
	 */
	void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	    	String[] children = fileOrDirectory.list();
	        for (int i=0; i<children.length; i++) {
	            File child = new File(fileOrDirectory, children[i]);
	            if (child.isDirectory())
	            	DeleteRecursive(child);
	            else
	            	child.delete();
	        }
	        fileOrDirectory.delete();
	    }
	}

	
	void DeleteVoiceFiles(Context con) {
		
		// The external directory is touched only while storage is mounted; the internal one is
		// always checked.
		if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
		
			String dirpath = getExternalVoiceDir();
			File galleryDir = new File(dirpath);
			if (galleryDir.exists())	{
				
		    	File testfile;
				
		    	// delete readme.txt if exists
				testfile = new File(galleryDir, Const.kReadMeFilename);
				if (testfile.exists())
					testfile.delete();
				
				String[] files = galleryDir.list();
				int numfiles = files.length;
				int i=0;
				
				while(i< numfiles) {
					
					// Only the read-me and names starting with the recording prefix are removed,
					// so any other file keeps the directory in place.
					if (files[i].startsWith(Const.kAppRecordingFilePrefix)) {
						
						testfile = new File(galleryDir, files[i]);
						if (testfile!=null) 
							testfile.delete();
					}
					
					i++;
				}
			}
		}
		
		String dirpath = getInternalVoiceDir();
		File galleryDir = new File(dirpath);
		if (galleryDir.exists())	{
			
	    	File testfile;
			
	    	// delete readme.txt if exists
			testfile = new File(galleryDir, Const.kReadMeFilename);
			if (testfile.exists())
				testfile.delete();
			
			String[] files = galleryDir.list();
			int numfiles = files.length;
			int i=0;
			
			while(i< numfiles) {
				
				if (files[i].startsWith(Const.kAppRecordingFilePrefix)) {
					
					testfile = new File(galleryDir, files[i]);
					if (testfile!=null) {
						testfile.delete();

					}
				}
				
				i++;
			}
		}
		
	
	}
	
	
	String getInternalVoiceDir() {
		return "/data/data/"+Const.kPackageName+"/"+Const.kAppRecordingDir;		
	}
	
}
