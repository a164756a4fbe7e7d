/*
 * A serializable record for one list entry: icon and text strings, sound file, looping flag, loop
 * time and ID.
 */
package com.elralin.babysoother;

import java.io.Serializable;

public class ListObject implements Serializable  {
	private static final long serialVersionUID = 1L;
	public String icon_line;
	public String text_line;
	public String sound_file;
	public boolean looping;
	public int loop_time;
	public int gObjectID;
}
