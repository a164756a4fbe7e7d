/*
 * Plain holder of shared mutable state with no methods: canvas size (default 480 by 800),
 * resources, the latest touch action, pointer and down/move/up times and coordinates, a debug
 * rectangle switch and paint, and a MediaPlayer.
 */
package com.elralin.babysoother;

import android.content.res.Resources;
import android.graphics.Paint;
import android.media.MediaPlayer;

public class Transient {

	public int CanvasWidth=480;
	public int CanvasHeight=800;
	
	Resources Res;
	
	/**
	 * -1 means that no touch has been recorded yet.
	 */
	int touch_Action = -1;
	boolean touch_down = false;
	boolean touch_up = false;
	boolean touch_move = false;
	int touch_PID = -1;
	long touch_up_EventTime = 0;
	long touch_down_EventTime = 0;
	long touch_move_EventTime = 0;
	float touch_down_X = 0;
	float touch_down_Y = 0;
	float touch_move_X = 0;
	float touch_move_Y = 0;
	float touch_up_X = 0;
	float touch_up_Y = 0;
	float last_touch_X= 0;
	float last_touch_Y= 0;


	public boolean ShowDebugRect = false;
	public Paint DebugRectPaint = new Paint();
		
	MediaPlayer sound;
	
}
