/*
 * Draws a full-screen player view on its own render thread and relays its actions to a bound
 * BackgroundService. The view has three screens, chosen by gMode: playback with the time text, a
 * progress bar and a mic dot; a four-digit loop-time editor; and a scrolling mic-level graph with
 * a draggable activation level. The constructor binds the service and builds the PlayThread.
 * surfaceCreated sizes paints and starts the thread, and surfaceChanged lays out the play and mic
 * screens and then sets gReadyToDraw. Each frame, doUpdate polls the service and doDraw paints.
 * Touch events go through onTouchEvent to the HandleTouch methods, and SetMode carries out each
 * screen change. Both threads share the outer fields, and thread state changes go through setState
 * under Const.SYNC_SETSTATE.
 */
package com.elralin.babysoother;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class PlayView extends SurfaceView implements SurfaceHolder.Callback
{

	private static final boolean FUNCDEBUG=false;

	Logging gLogging=null;

	/**
	 * Render loop on its own thread. It reads and writes the enclosing view's fields directly, so
	 * layout, paints, mode and mic history are shared with the UI thread.
	 */
	public class PlayThread extends Thread
	{
        /*
         * Declare some instance variables for the thread.
         */

        /** Handle to the view's surface holder */
        private SurfaceHolder gSurfaceHolder;         //Surface View Holder
        /** The state of the thread: 1=paused, 2=running */
        private volatile int gThreadMode = Const.STATE_NONE;         //current mode
        /**
         * Running state of the game. Determine if the thread should call run() or just idle
         */
        private volatile boolean gRun = false;       //Thread loop variable
        /**
         * Handle to application context
         */
        private Context gContext;

        /**
         * Keeps the holder used to lock the canvas, and the context that surfaceDestroyed later
         * uses to unbind the service.
         */
        public PlayThread(SurfaceHolder surfaceHolder, Context context)
            {
            gSurfaceHolder = surfaceHolder;
            gContext=context;
            }
        /**
         * Called by surfaceCreated on the UI thread before the loop starts. It locks the surface
         * once only to read its size, and sizes the time paints from the width. It creates each
         * paint and bitmap only when absent, so a recreated surface reuses them and they keep
         * their first text size. It then refills the mic history and lays out the time editor.
         */
        public void Initialise_Thread()
            {
        	Canvas lCanvas=null;
            //Fetch the dimensions of the surface image
            // Create new paint items
        	float lTextSize=15;
            try
                {
                // The canvas is locked here only to read the surface dimensions. Nothing is drawn
                // before it is posted back.
                lCanvas=gSurfaceHolder.lockCanvas();
                synchronized (gSurfaceHolder)
                    {
                    gTransient.CanvasWidth=lCanvas.getWidth();
                    gTransient.CanvasHeight=lCanvas.getHeight();
                    }
                }finally
            	{
                // do this in a finally so that if an exception is thrown    
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (lCanvas != null)
                	{
                	// Don't leave any locks hanging around
                	gSurfaceHolder.unlockCanvasAndPost(lCanvas);
                	}
            	}
            // Example: a 600 px wide surface gives 200 px for the large time text and 120 px for
            // the small one, unless kMinTextSize is larger.
            lTextSize=Math.max(gTransient.CanvasWidth/3f, Const.kMinTextSize);
            float lTextSizeSmall=Math.max(gTransient.CanvasWidth/5f, Const.kMinTextSize);
            if (gPaintElapsedTime==null)
	            {
            	gPaintElapsedTime=new Paint();
	            gPaintElapsedTime.setTextAlign(Align.CENTER);
	            gPaintElapsedTime.setTextSize(lTextSize);
	            gPaintElapsedTime.setAntiAlias(true);
	            gPaintElapsedTime.setColor(Color.BLACK);
	            }
            if (gPaintElapsedTimeShadow==null)
	            {
	            gPaintElapsedTimeShadow=new Paint();
	            // Copies every setting of the main time paint and then changes only the colour, so
	            // the shadow drawn behind the text has the same size and alignment.
	            gPaintElapsedTimeShadow.set(gPaintElapsedTime);
	            gPaintElapsedTimeShadow.setColor(Color.WHITE);
	            }
            if (gPaintETimeSmall==null)
	            {
	            gPaintETimeSmall=new Paint();
	            gPaintETimeSmall.setTextAlign(Align.CENTER);
	            gPaintETimeSmall.setTextSize(lTextSizeSmall);
	            gPaintETimeSmall.setAntiAlias(true);
	            gPaintETimeSmall.setColor(Color.BLACK);
	            }
            if (gPaintETimeShadowSmall==null)
	            {
	            gPaintETimeShadowSmall=new Paint();
	            // Same copy as above, so the small shadow matches the small text exactly.
	            gPaintETimeShadowSmall.set(gPaintETimeSmall);
	            gPaintETimeShadowSmall.setColor(Color.WHITE);
	            }
            if (gProgressCurrentPaint==null)
	            {
            	gProgressCurrentPaint=new Paint();
            	gProgressCurrentPaint.setColor(Color.GREEN);
            	gProgressCurrentPaint.setStyle(Paint.Style.FILL);
	            }
            if (gProgressFramePaint==null)
	            {
            	gProgressFramePaint=new Paint();
            	gProgressFramePaint.setColor(Color.WHITE);
            	gProgressFramePaint.setStyle(Paint.Style.FILL);
	            }
            if (gPaintMicOn==null)
	            {
            	gPaintMicOn=new Paint();
            	gPaintMicOn.setColor(Color.RED);
            	gPaintMicOn.setStyle(Paint.Style.FILL);
            	gPaintMicOn.setAntiAlias(true);
	            }
            if (gPaintMicOff==null)
	            {
            	gPaintMicOff=new Paint();
            	gPaintMicOff.setColor(Color.GRAY);
            	gPaintMicOff.setStyle(Paint.Style.FILL);
            	gPaintMicOff.setAntiAlias(true);
	            }
            // One history sample per pixel column. Each starts at CanvasHeight, which draws as an
            // empty bar at the bottom. A surface wider than the array gets a new one.
            gMaxMicLevelStore=gTransient.CanvasWidth;
            if (gMicLevels==null || gMicLevels.length<gMaxMicLevelStore)
            	{
            	gMicLevels=new int[gMaxMicLevelStore];
            	}
            for(int i=0;i<gMaxMicLevelStore;i++)
            	{
            	gMicLevels[i]=gTransient.CanvasHeight;
            	}

            if (gBackgroundImage==null)
	            {
            	// Decoded once per view and drawn stretched over gImageRectF in play mode.
            	gBackgroundImage=BitmapFactory.decodeResource(gTransient.Res,R.drawable.sleep_background);
	            }
            // Edit Time
            Initialise_EditTime();
            }
        /**
         * Lays out the time editor as three rows (plus images, digit boxes, minus images) by five
         * columns (tens of minutes, minutes, colon, tens of seconds, seconds), centred on the
         * surface. Example: a 600 x 400 surface gives text 130 px and lSide 13. With a 70 px wide
         * "0" glyph, the digit width is min(26+105, 120) = 120, the column gap is 1 and the row
         * gap is 5.
         */
        public void Initialise_EditTime()
        {
    	float lTextSize=0;

    	    //Initialise the edit view
             // The Text
     			lTextSize=Math.max((gTransient.CanvasHeight-10f)/3f,Const.kMinTextSize);
     			// lSide pads each digit box by a tenth of the text size on each side, but never
     			// less than 5 px.
     			float lSide=Math.max(5f, lTextSize/10f);
     	        if (gBackEditPaint==null)
     		        {
     	        	gBackEditPaint=new Paint();
     	        	gBackEditPaint.setColor(Color.WHITE);
     	        	gBackEditPaint.setStyle(Paint.Style.FILL);
     		        }
     	        if (gPaintEditDigitText==null)
     		        {
     		        gPaintEditDigitText=new Paint();
     		        gPaintEditDigitText.setTextAlign(Align.CENTER);
     		        gPaintEditDigitText.setTextSize(lTextSize);
     		        gPaintEditDigitText.setAntiAlias(true);
     		        gPaintEditDigitText.setColor(Color.BLACK);
     		        }
     		    float lMiddlex=gTransient.CanvasWidth/2f;
     		    float lMiddley=gTransient.CanvasHeight/2f;
     		    Rect lRect1=new Rect();
     			gPaintEditDigitText.getTextBounds("0", 0, 1, lRect1);

     			// Sort space
     			float lFifthWidth=gTransient.CanvasWidth/5f;
     			// A box is never wider than a fifth of the surface, so all five columns fit
     			// across.
     			float digitwidth=Math.min(lSide*2+lRect1.width()*1.5f, lFifthWidth);
     			// The gap is whatever is left of the column's fifth, held between 1 and 10 px.
     			float lColumnGap=Math.min(Math.max(lFifthWidth-digitwidth,1),10);
     			// Splits the height left over after three text-high rows into two gaps between
     			// them, at least 1 px each.
     			float lRowGap=Math.max((gTransient.CanvasHeight-3*lTextSize)/2,1);
     			// Raises the baseline from a box's bottom so that a digit of glyph height h sits
     			// centred in a box one text size tall. doDraw draws at bottom minus this value.
     			gTextYOffset=Math.max((lTextSize-lRect1.height())/2,0);
         		// The seperator
     			gSepDigitRect.set(lMiddlex-digitwidth/2, lMiddley-lTextSize/2, lMiddlex+digitwidth/2, lMiddley+lTextSize/2);
        		// The 1 minute unit
     			gMinsPlusRect.set(gSepDigitRect.left-digitwidth-lColumnGap, gSepDigitRect.top-lTextSize-lRowGap, gSepDigitRect.left-lColumnGap, gSepDigitRect.top-lRowGap);
     			// The minutes box takes its left edge from the plus box above it and ends one gap
     			// before the colon. The other columns copy these row edges.
     			gMinsDigitRect.set(gMinsPlusRect.left, gSepDigitRect.top, gSepDigitRect.left-lColumnGap, gSepDigitRect.bottom);
     			gMinsMinusRect.set(gMinsPlusRect.left, gSepDigitRect.bottom+lRowGap, gMinsDigitRect.right, gSepDigitRect.bottom+lTextSize+lRowGap);
     			// The 10 min unit
     			gTenMinDigitRect.set(gMinsDigitRect.left-digitwidth-lColumnGap, gSepDigitRect.top, gMinsDigitRect.left-lColumnGap, gSepDigitRect.bottom);
     			// Plus and minus rows in every column reuse the minutes column's top and bottom,
     			// so each row lines up across the screen.
     			gTenMinPlusRect.set(gTenMinDigitRect.left, gMinsPlusRect.top, gTenMinDigitRect.right, gMinsPlusRect.bottom);
     			gTenMinMinusRect.set(gTenMinDigitRect.left, gMinsMinusRect.top, gTenMinDigitRect.right, gMinsMinusRect.bottom);
        		// The 10 seconds unit
     			gTenSecDigitRect.set(gSepDigitRect.right+lColumnGap, gSepDigitRect.top, gSepDigitRect.right+digitwidth+lColumnGap, gSepDigitRect.bottom);
     			gTenSecPlusRect.set(gTenSecDigitRect.left, gMinsPlusRect.top, gTenSecDigitRect.right, gMinsPlusRect.bottom);
     			gTenSecMinusRect.set(gTenSecDigitRect.left, gMinsMinusRect.top, gTenSecDigitRect.right, gMinsMinusRect.bottom);
     			// The 1 seconds unit
     			gSecDigitRect.set(gTenSecDigitRect.right+lColumnGap, gSepDigitRect.top, gTenSecDigitRect.right+lColumnGap+digitwidth, gSepDigitRect.bottom);
     			gSecPlusRect.set(gSecDigitRect.left, gMinsPlusRect.top, gSecDigitRect.right, gMinsPlusRect.bottom);
     			gSecMinusRect.set(gSecDigitRect.left, gMinsMinusRect.top, gSecDigitRect.right, gMinsMinusRect.bottom);
     			// Loaded once and shared by the time editor and the mic-level screen.
     			if (gMinusImage==null)
    		        {
    				gMinusImage=BitmapFactory.decodeResource(gTransient.Res,R.drawable.minus);
    		        }
     			if (gPlusImage==null)
    		        {
    				gPlusImage=BitmapFactory.decodeResource(gTransient.Res,R.drawable.plus);

    		        }
              }


        /**
         * Asks for running only when not already running, so repeated focus gains leave the mode
         * alone.
         */
        public void do_start()
    	{
    		if (gThreadMode!=Const.STATE_RUNNING) 
    			{
				setState(Const.STATE_RUNNING);
    			}
    	}
        /**
         * Only a running thread is paused. Any other mode is left as it is.
         */
        public void pause()
        {
        		if (gThreadMode==Const.STATE_RUNNING) 
        			{
        			setState(Const.STATE_PAUSED);
		            }
        }
        public void setRunning(boolean b)
        {
        //Set a flag for thread loop
        gRun=b;
        }
        public void setState(int lState)
            {
        	//Set thread mode. If in sleep mode then wake first. run() decides to sleep under the
        	// same lock, so the mode cannot change between its check and its sleep.
        	synchronized (Const.SYNC_SETSTATE)
				{
	            // While run() is inside its long sleep, the new mode is parked in gNewThreadMode
	            // and the sleep is interrupted. run()'s catch block then clears gThreadSleeping
	            // and calls this method again, which stores the mode directly.
	            if ((PlayView.this.gThreadSleeping))
		        	{
		        	PlayView.this.gNewThreadMode=lState;
		        	interrupt();
		        	}
	            else
	            	{
					gThreadMode=lState;
	            	}
				}
            }
        
        /**
         * Splits a millisecond time into the four editor digits, rounding up to whole seconds.
         * Example: 125500 ms gives 126 s, or 2 min 6 s, so the digits are 0, 2, 0, 6. Zero or
         * negative times, such as the negated value setLooping stores for continuous mode, show
         * 00:00.
         */
        public void SetEditTimeString(int iTimeMilliSeconds)
        	{
			// Integer ceiling for positive input: 1 ms becomes 1 s, and 1000 ms stays 1 s.
			int iSecondsTotal= (iTimeMilliSeconds+999)/1000;
        	if (iSecondsTotal<=0)
	        	{
	        	g10MinValue=0;
	        	g1MinValue=0;
	        	g10SecValue=0;
	        	g1SecValue=0;
	        	return;
	        	}
    		int iMinutesTotal=iSecondsTotal/60;
    		g10MinValue=iMinutesTotal/10;
    		g1MinValue=iMinutesTotal-g10MinValue*10;
    		// Example: 125 minutes splits into 12 and 5, and after this cap the editor shows 95.
    		if (g10MinValue>9)
                {
    			g10MinValue=9;
                }
    		iSecondsTotal=iSecondsTotal-iMinutesTotal*60;
    		g10SecValue=iSecondsTotal/10;
    		g1SecValue=iSecondsTotal-g10SecValue*10;
    		if (g10SecValue>5)
                {
    			g10SecValue=5;
                }
        	}
        /**
         * On each pass, a paused thread sleeps and any other non-running mode goes straight back
         * to the top. The pass is skipped until the surface is laid out. Otherwise the loop locks
         * the canvas, updates from the service, draws, and posts the canvas in finally. There is
         * no delay between frames, so lockCanvas sets the pace.
         */
        @Override
        public void run()
        	{
        	Canvas lCanvas;
        	// Starts the elapsed-time measurement from loop start, so the first doUpdate does not
        	// see the time since construction.
        	gLastTick=System.nanoTime();
        	while (gRun) {
            lCanvas = null;
            try
            	{
            	if (gThreadMode!=Const.STATE_RUNNING)
	            	{
		        	if (gThreadMode==Const.STATE_PAUSED)
			        	{
			        	// Set for 1 hour, unless setState has changed the mode since the check above
			        	synchronized (Const.SYNC_SETSTATE)
			        		{
			        		gThreadSleeping=(gThreadMode==Const.STATE_PAUSED);
			        		}
			            // The sleep lasts one hour. If it ends without an interrupt, the loop
			            // re-checks the mode and sleeps again.
			            if (gThreadSleeping) Thread.sleep(Const.kLongSleepInBackGroundTime);
			            // Cleared after a sleep that ran its full length, so setState goes back to
			            // writing the mode directly.
			            gThreadSleeping=false;
			        	}
		            // Don't Draw the screen
	            	continue;	            	
		        	}
		        // gReadyToDraw is false before surfaceChanged has laid out the screen and after
		        // surfaceDestroyed, so no canvas is locked then.
		        if (!gReadyToDraw)
		        	{
		        	continue;
		        	}
                lCanvas = gSurfaceHolder.lockCanvas();
                // The same holder lock that Initialise_Thread takes while reading the canvas size.
                synchronized (gSurfaceHolder)
                	{
                    doUpdate();
                    doDraw(lCanvas);
                	}
	            }
            catch (InterruptedException e)
	            {
	            //This is an interrupt, not a pause, unless we send this as newmode
	            synchronized (Const.SYNC_SETSTATE)
	            	{
	            	// Cleared before calling setState, so that setState stores the mode instead of
	            	// interrupting again.
	            	gThreadSleeping=false;
		            // setState takes the same lock again, which Java allows for the thread that
		            // already holds it.
		            setState(gNewThreadMode);
	            	}
	            }
            finally {
	            // Posting in finally means a failed update or draw never leaves the surface
	            // locked.
	            if (lCanvas != null) {gSurfaceHolder.unlockCanvasAndPost(lCanvas);}
	            }
    	    }
        	}
        /**
         * In play mode, copies the time text, progress fraction and mic state from the service and
         * stretches the progress bar. In mic-level mode, stores one history sample per frame and,
         * while plus or minus is held, moves the activation level. A NullPointerException ends
         * that frame's update without updating gLastTick.
         */
        private void doUpdate()
        {
        try {
            
                long lTick = System.nanoTime();
                if (gMode==Const.MODE_PLAY)
                	{
                    if(gBackgroundService!=null)
                        {
                        gTimeToPlayStr=gBackgroundService.GetTimeDisplay();
                        gPlayPercent=gBackgroundService.GetTimePercent();
                        gMicOn=gBackgroundService.GetMicOn();
                        }
                    if (gProgressCurrentRectF!=null)
	                    {
                    	// The fill covers gPlayPercent of the frame's inner width, which is the
                    	// frame less 2 px on each side. Example: a 604 px frame at 0.5 gives right
                    	// = left + 300.
                    	gProgressCurrentRectF.right=(gPlayPercent*(gProgressFrameRectF.width()-4))+gProgressCurrentRectF.left;
	                    }
                	}
                else if (gMode==Const.MODE_SET_MIC_LEVEL)
                	{
                	//Mic Activation Level Edit Mode
                	float lMilliSecondsElapsed = (lTick-gLastTick)/1000000; //Elapsed milli seconds
                	// A long gap, such as after a pause, is capped at 5 seconds.
                	if (lMilliSecondsElapsed>5000)
                		{ 
                		lMilliSecondsElapsed=5000;
                		}
                	// At least 1 ms, as the held step below divides by it.
                	if (lMilliSecondsElapsed<1)
                    {
                		lMilliSecondsElapsed=1;
                    }
                    if(gBackgroundService!=null)
                        {
                        gMicLevel=gBackgroundService.GetMicLevel();
                        }
                    // Stores the bar's top y for this frame. Example: a level at half of
                    // kMAX_MIC_VALUE on a 400 px surface stores 200, and any level at or above the
                    // maximum stores 0, the top edge.
                    gMicLevels[gMicLevelsPtr]=gTransient.CanvasHeight-Math.min((gMicLevel*gTransient.CanvasHeight/Const.kMAX_MIC_VALUE),gTransient.CanvasHeight);
                    // Ring buffer: after this step the pointer names the oldest sample, which
                    // doDraw places at the left edge.
                    gMicLevelsPtr++;
                    if (gMicLevelsPtr>=gMaxMicLevelStore)
                    	{
                    	gMicLevelsPtr=0;
                    	}
                    // Handle level change
                    if (gPressingPlus)
                    	{
                    	// Integer maths. Example: scale 20 and 16 ms elapsed add 10*20/16 = 12
                    	// this frame.
                    	gSoundActivationLevel+=kSoundActStep*gMoveStepScale/((int)lMilliSecondsElapsed);
                    	if (gSoundActivationLevel>Const.kMAX_MIC_VALUE)
	                        {
	                        gSoundActivationLevel=Const.kMAX_MIC_VALUE;
	                        }
                    	// The step grows by 2 each frame, up to 100, so holding the button speeds
                    	// up the change.
                    	gMoveStepScale+=2;
                    	if (gMoveStepScale>100)
                        {
                    	gMoveStepScale=100;
                        }
                    	}
                    else if (gPressingMinus)
                    	{
                    	gSoundActivationLevel-=kSoundActStep*gMoveStepScale/((int)lMilliSecondsElapsed);
                    	if (gSoundActivationLevel<0)
	                        {
	                        gSoundActivationLevel=0;
	                        }
                    	gMoveStepScale+=2;
                    	if (gMoveStepScale>100)
                        {
                    	gMoveStepScale=100;
                        }
                    	}
                    else
                    	{
                    	// Neither button is held, so the next hold starts from the smallest step
                    	// again.
                    	gMoveStepScale=0;
                    	}
                	}
                
                // Stored even when neither mode applies, so the next mic-level frame measures only
                // one frame's gap.
                gLastTick = lTick;
            }
         catch (NullPointerException e)
        	{
        	}
         }
        /**
         * Paints one frame for the current mode. Play draws the background, the time text or tap
         * hint, the progress bar and, when sound activation is on, the mic dot. Mic-level draws
         * the history graph, the buttons and the level line. Any other mode draws the time editor.
         * A NullPointerException leaves the frame partly drawn.
         */
        private void doDraw(Canvas canvas)
            {
        	if(!gReadyToDraw)
        	{
        	return;
        	}
        	try
        	{
        	if (gMode==Const.MODE_PLAY)
        		{
                if(gImageRectF!=null)
                    {
            		canvas.drawBitmap(gBackgroundImage, null, gImageRectF, null);
            		}
            	float lXCentre=gTransient.CanvasWidth/2f;
            	// An empty string, which ResetSound leaves, shows the tap hint. Up to five
            	// characters, such as "12:34", use the large paint. Longer strings use the small
            	// one.
            	if(gTimeToPlayStr.length()<=0)
            		{
            		canvas.drawText(gTapInfoText, lXCentre, gTapInfoOffset, gPaintTapInfo);
            		}
                else if (gTimeToPlayStr.length()<=5)
                	{
                	// The shadow is drawn first, offset by kShadowDelta, so the black text lands
                	// on top of it.
                	canvas.drawText(gTimeToPlayStr, lXCentre+Const.kShadowDelta, gElapsedTimeOffset+Const.kShadowDelta, gPaintElapsedTimeShadow);
                	canvas.drawText(gTimeToPlayStr, lXCentre, gElapsedTimeOffset, gPaintElapsedTime);
                	}
                else
                	{
                	canvas.drawText(gTimeToPlayStr, lXCentre+Const.kShadowDelta, gElapsedTimeOffset+Const.kShadowDelta, gPaintETimeShadowSmall);
                	canvas.drawText(gTimeToPlayStr, lXCentre, gElapsedTimeOffset, gPaintETimeSmall);
                	}
            	if (gProgressFrameRectF!=null)
	                {
	               	canvas.drawRect(gProgressFrameRectF, gProgressFramePaint);
		            }                
            	if (gProgressCurrentRectF!=null)
	                {
	               	canvas.drawRect(gProgressCurrentRectF, gProgressCurrentPaint);
		            }                
                // The dot appears only with sound activation on. It is red when the service
                // reports the mic as on and grey otherwise.
                if (gSoundActivation)
	            	{
	                if (gMicOn)
	                	{
	                    canvas.drawCircle(gMicIcon_x, gMicIcon_y, gMicIcon_radius, gPaintMicOn);
	                	}
	                else
	                	{
	                    canvas.drawCircle(gMicIcon_x, gMicIcon_y, gMicIcon_radius, gPaintMicOff);
	                	}
	            	}
        		}
        	else if (gMode==Const.MODE_SET_MIC_LEVEL)
        		{
                // Select Mic Activation Level
        		canvas.drawColor(Color.rgb(251, 247, 171));
       		    canvas.drawBitmap(gPlusImage, null, gMicPlusRect, null);
       		    canvas.drawBitmap(gMinusImage, null, gMicMinusRect, null);
        		// Column i shows the sample at gMicLevelsPtr+i, wrapped, so the oldest sample is
        		// at x=0 and the newest at the right edge. Each bar runs from the bottom up to the
        		// stored y.
        		for(int i=0;i<gMaxMicLevelStore;i++)
        			{
        			int lPtr=gMicLevelsPtr+i;
        			if (lPtr>=gMaxMicLevelStore)
	                    {
	                    lPtr-=gMaxMicLevelStore;
	                    }
            		canvas.drawLine(i,gTransient.CanvasHeight, i, gMicLevels[lPtr], gPaintMicOn);
        			}
        		// Now the level
               	float fpLevel=gTransient.CanvasHeight-((gSoundActivationLevel*gTransient.CanvasHeight)/Const.kMAX_MIC_VALUE);
               	// Maps the level onto the same scale as the history bars, so the line crosses the
               	// bars at the threshold.
               	canvas.drawLine(0,fpLevel, gTransient.CanvasWidth, fpLevel, gPaintElapsedTime);
               	// The label sits just above the line but never higher than one text height from
               	// the top, so it is not cut off.
               	canvas.drawText("Activation Level", gTransient.CanvasWidth/2, Math.max(fpLevel-2f, gPaintTapInfo.getTextSize()), gPaintTapInfo);
        		}
        	else
            	{
                // Select Looping Time
            	canvas.drawColor(Color.BLACK);
    		    // Use the text...
       		    canvas.drawBitmap(gPlusImage, null, gTenMinPlusRect, null);
       		    canvas.drawRect(gTenMinDigitRect, gBackEditPaint);
       		    // Centre-aligned text placed at the box's centreX. The baseline is raised by
       		    // gTextYOffset to centre the digit.
       		    canvas.drawText(String.valueOf(g10MinValue), gTenMinDigitRect.centerX(), gTenMinDigitRect.bottom-gTextYOffset, gPaintEditDigitText);
       		    canvas.drawBitmap(gMinusImage, null, gTenMinMinusRect, null);
       		    canvas.drawBitmap(gPlusImage, null, gMinsPlusRect, null);
       		    canvas.drawRect(gMinsDigitRect, gBackEditPaint);
       		    canvas.drawText(String.valueOf(g1MinValue), gMinsDigitRect.centerX(), gMinsDigitRect.bottom-gTextYOffset, gPaintEditDigitText);
       		    canvas.drawBitmap(gMinusImage, null, gMinsMinusRect, null);
       		    canvas.drawRect(gSepDigitRect, gBackEditPaint);
       		    canvas.drawText(":", gSepDigitRect.centerX(), gSepDigitRect.bottom-gTextYOffset, gPaintEditDigitText);
       		    canvas.drawBitmap(gPlusImage, null, gTenSecPlusRect, null);
       		    canvas.drawRect(gTenSecDigitRect, gBackEditPaint);
       		    canvas.drawText(String.valueOf(g10SecValue), gTenSecDigitRect.centerX(), gTenSecDigitRect.bottom-gTextYOffset, gPaintEditDigitText);
       		    canvas.drawBitmap(gMinusImage, null, gTenSecMinusRect, null);
       		    canvas.drawBitmap(gPlusImage, null, gSecPlusRect, null);
       		    canvas.drawRect(gSecDigitRect, gBackEditPaint);
       		    canvas.drawText(String.valueOf(g1SecValue), gSecDigitRect.centerX(), gSecDigitRect.bottom-gTextYOffset, gPaintEditDigitText);
       		    canvas.drawBitmap(gMinusImage, null, gSecMinusRect, null);
        		
            	}
        	}catch (NullPointerException e)
        		{
        		}
        }
        /**
         * Must be called before the editor or setLooping is used, because they read gListItem
         * without a null check.
         */
        public void SetListObject(ListObject lItem)
        {
    	gListItem=lItem;
        }
        /**
         * Returns whether back was consumed. In play mode it pauses the loop, clears the playback,
         * and returns false. Edit-time returns to play without storing the digits. Mic-level first
         * restores the previous level, so SetMode then sends that level to the service.
         */
        public boolean onBackPressed()
		{
		boolean lHandled=true;
		switch (gMode)
			{
			case Const.MODE_PLAY:
				// Main screen
	        	if (gThreadMode==Const.STATE_RUNNING) 
	        		{
	        		setState(Const.STATE_PAUSED);
	        		}
	        	ResetSound();
	        	lHandled=false;
	        	break;
			case Const.MODE_SET_REPEAT_TIME:
				// Edit Time
				SetMode(Const.MODE_PLAY);
				break;
			case Const.MODE_SET_MIC_LEVEL:
				// Edit Mic Activation Level
				gSoundActivationLevel=gPreviousSoundActivationLevel;
				SetMode(Const.MODE_PLAY);
				break;
			default:
				lHandled=false;
				break;			
			}
        return lHandled;
		}
       }	

	//service connection
	BackgroundService gBackgroundService;
	/**
	 * Set by the constructor as soon as bindService is called, before the service connects. It
	 * guards the unbind calls in Destroy and surfaceDestroyed, and each clears it.
	 */
	boolean gBoundBackgroundService = false;
	
	/**
	 * Shared scratch state: canvas size, resources and the latest touch positions.
	 */
	public Transient gTransient = new Transient();

	/**
	 * Used by setLooping to save the item's timer.
	 */
	FileHandler gFileHandler=new FileHandler();

	//Background
	private Bitmap gBackgroundImage = null;
	/**
	 * Covers the whole surface. It is sized in surfaceChanged.
	 */
	RectF           gImageRectF;      //Background Information

	//Loop Progress
	private float gPlayPercent =0;
	/**
	 * A bottom strip one-eighth of the height, or kMinProgressHeight if that is taller. The
	 * current rect is inset 2 px inside it.
	 */
	RectF gProgressFrameRectF;
	RectF gProgressCurrentRectF;
	private Paint gProgressFramePaint;
	private Paint gProgressCurrentPaint;
			

    //Time
	private long gLastTick=0; //The last nano second time    
	private int gMode=Const.MODE_PLAY;         // 0=normal. 1=Edit Time. 2=Edit Mic activation level
	
	//  Timer Text
	private float gTextYOffset=0;
	private Paint gBackEditPaint;
	private Paint gPaintEditDigitText;
	private Bitmap gMinusImage=null;
	private Bitmap gPlusImage=null;
    /**
     * Created once and reset in place by Initialise_EditTime, so doDraw and HandleTouchUp test the
     * same rectangles.
     */
    private RectF gTenMinPlusRect=new RectF();
	private RectF gTenMinMinusRect=new RectF();
	private RectF gTenMinDigitRect=new RectF();
	private RectF gMinsPlusRect=new RectF();
	private RectF gMinsMinusRect=new RectF();
	private RectF gMinsDigitRect=new RectF();
	private RectF gSepDigitRect=new RectF();
	private RectF gTenSecPlusRect=new RectF();
	private RectF gTenSecMinusRect=new RectF();
	private RectF gTenSecDigitRect=new RectF();
	private RectF gSecPlusRect=new RectF();
	private RectF gSecMinusRect=new RectF();
	private RectF gSecDigitRect=new RectF();
	/**
	 * Editor digits: tens of minutes 0–9, minutes 0–9, tens of seconds 0–5, seconds 0–9.
	 * SetEditTimeString and the wrap-around in HandleTouchUp keep them in these ranges.
	 */
	private int g10MinValue=0;
	private int g1MinValue=0;
	private int g10SecValue=0;
	private int g1SecValue=0;
	/**
	 * Empty means nothing is playing, so doDraw shows the tap hint.
	 */
	private String gTimeToPlayStr="";
	//Mic on icon
	private boolean gMicOn=false;
    private Paint gPaintMicOn;
    private Paint gPaintMicOff;
    private float gMicIcon_x;
	private float gMicIcon_y;
	private float gMicIcon_radius;
	/**
	 * Switched by setSoundActivation. It decides whether the mic dot is drawn and tappable and
	 * whether monitoring resumes on return to play.
	 */
	private boolean gSoundActivation=false;
    /**
     * Square around the mic dot, used as its tap target.
     */
    private RectF gMicIconRect;
    // Sound Monitoring
    private int gMicLevel=0;
    /**
     * One y coordinate per pixel column, written by doUpdate and read by doDraw on the render
     * thread.
     */
    private int[] gMicLevels;
    private int gMaxMicLevelStore;
    /**
     * Next slot doUpdate writes.
     */
    private int gMicLevelsPtr=0;
    private RectF gMicPlusRect;
    private RectF gMicMinusRect;
    /**
     * Touch zones for the level buttons. They are wider and taller than the drawn images, covering
     * the top 45% and bottom 35% of the screen.
     */
    private RectF gMicPlusRectHit;
    private RectF gMicMinusRectHit;
    private int gSoundActivationLevel=Const.kInitial_MIC_Trigger_level;
    /**
     * Level saved on entering mic-level mode, so cancel or back can restore it.
     */
    private int gPreviousSoundActivationLevel=Const.kInitial_MIC_Trigger_level;
    // Time display paints
	private Paint gPaintElapsedTimeShadow;
	private Paint gPaintElapsedTime;
	private float gElapsedTimeOffset;
	private Paint gPaintETimeShadowSmall;
	private Paint gPaintETimeSmall;
	private Paint gPaintTapInfo;
	private float gTapInfoOffset;
	private String gTapInfoText;
	private boolean gIgnoreTouchup=false;
	/**
	 * Volatile because surfaceChanged and surfaceDestroyed set it on the UI thread while the
	 * render loop reads it.
	 */
	private volatile boolean gReadyToDraw=false;
	/**
	 * Set by the touch handlers on the UI thread and read by doUpdate each frame to move the level
	 * while the button is held.
	 */
	private boolean gPressingPlus;
	private boolean gPressingMinus;
	/**
	 * Multiplier for the held step, from 0 up to 100.
	 */
	private int gMoveStepScale=0;
	private Paint gPaintCurrentTime;
	/**
	 * Gives gPaintTapInfo its starting settings in surfaceChanged.
	 */
	private Paint gPaintTrackTime;
	
	private Paint gPaint_debugtouch;

	/**
	 * Level change for a single tap on plus or minus, and the base of the held step.
	 */
	private static final int kSoundActStep=10;
    /**
     * Mode waiting to be applied once the sleeping render loop is interrupted.
     */
    public int gNewThreadMode=Const.STATE_NONE;
	private Context gViewContext;
	private PlayThread gThread;
	public static final float kTextSpace = 5f;

	private Play gParentActivity;
	/**
	 * Written by the render loop and read by setState under Const.SYNC_SETSTATE, so that a pending
	 * mode change uses an interrupt instead of a direct write.
	 */
	private boolean gThreadSleeping=false;

	/**
	 * Unbinds the service only if still bound, and stops surface callbacks so surfaceCreated
	 * cannot start the loop again. It then drops the view's references to the context, thread,
	 * shared state, file handler, history, activity and connection.
	 */
	public void Destroy()
		{
	    if(gBoundBackgroundService == true)
	        {
	        if(gViewContext!=null)
                {
                gViewContext.unbindService(mConnection);
                }
	        gBoundBackgroundService = false;
	        }
	    // Stop receiving callbacks for surface changes
	    getHolder().removeCallback(this);
	    // NULL references on the way out
		gViewContext=null;
		gThread=null;
		gTransient=null;
		gFileHandler=null;
		gMicLevels=null;
		gParentActivity=null;
		mConnection=null;
		}
	/**
	 * Must run before surfaceChanged, which measures gTapInfoText to size the hint.
	 */
	public void Initialise(int lMicLevel)
		{
		gSoundActivationLevel=lMicLevel;
		//Load Tap information text
		gTapInfoText= getResources().getString(R.string.tap_info);
		}
	
	private void wait_for_service()
	    {
	    if (gBackgroundService!=null)
	        {
	        }
	    }
	public PlayThread getThread()
    {
    return gThread;
    }
	/**
	 * Binds the service with BIND_AUTO_CREATE, which creates it if needed. gBackgroundService
	 * stays null until onServiceConnected, so every service call here checks for null. The thread
	 * is only built here; surfaceCreated starts it.
	 */
	public PlayView(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	gLastTick = System.nanoTime();
	// Bind the background service
	context.bindService(new Intent(context, BackgroundService.class), mConnection, Context.BIND_AUTO_CREATE);
	gBoundBackgroundService = true;
	// register our interest in hearing about changes to our surface
	SurfaceHolder holder = getHolder();
	holder.addCallback(this);
	gViewContext=context;
	// create thread only; it's started in surfaceCreated()
	gThread = new PlayThread(holder, context);
	gTransient.Res = getResources();
    }
	/**
	 * onServiceConnected casts the binder to BackgroundService.LocalBinder, which works only for
	 * that in-process binder type. A disconnect clears the service so later calls skip it.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	    {
	    public void onServiceConnected(ComponentName className, IBinder service)
	        {
	        // We've bound to LocalService, cast the IBinder and get LocalService instance
	        BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
	        gBackgroundService = binder.getService();
	        gBoundBackgroundService = true;
	        }
	    public void onServiceDisconnected(ComponentName arg0)
	        {
	        gBoundBackgroundService = false;
	        gBackgroundService = null;
	        }
	    };

	/**
	 * The action comes from the whole event while the loop walks every pointer. So a move calls
	 * HandleTouchMove once per pointer, and a pointer-up is matched against the recorded pointer
	 * id. ACTION_POINTER_DOWN is not handled, so a second finger never becomes the tracked
	 * pointer. Returns true so the view receives the rest of each gesture.
	 */
	public boolean onTouchEvent(MotionEvent motion_event)
    {
	int lPointers;
	int iPtr;
	int lAction;
	int lPID;
	
	//Check all pointers
	lPointers=motion_event.getPointerCount();
	for (iPtr=0;(iPtr<lPointers);iPtr++)
		{
		//Determine Action
		lAction=(motion_event.getAction() & MotionEvent.ACTION_MASK);
		if (lAction==MotionEvent.ACTION_DOWN)
			{
			//Single screen touch
			lPID= motion_event.getPointerId(iPtr);
			gTransient.touch_PID=lPID;
			//initialise and reset the touch information
			gTransient.touch_down= true;
			gTransient.touch_down_X= motion_event.getX(iPtr);
			gTransient.touch_down_Y= motion_event.getY(iPtr);
			gTransient.touch_down_EventTime= motion_event.getEventTime();
			gTransient.touch_up_X=gTransient.touch_down_X;
			gTransient.touch_up_Y=gTransient.touch_down_Y;
			HandleTouchDown();
			}
		else if (lAction==MotionEvent.ACTION_UP || lAction==MotionEvent.ACTION_POINTER_UP)
			{
			//Single screen touch
			lPID= motion_event.getPointerId(iPtr);
			// Only the pointer recorded at ACTION_DOWN updates the up position, and HandleTouchUp
			// runs for it alone, once a touch.
			if (lPID==gTransient.touch_PID)
				{
				//initialise and reset the touch information
				gTransient.touch_up= true;
				gTransient.touch_up_X= motion_event.getX(iPtr);
				gTransient.touch_up_Y= motion_event.getY(iPtr);
				gTransient.touch_PID=-1;
				gTransient.touch_up_EventTime= motion_event.getEventTime();
				HandleTouchUp();
				}
			}
		// A cancelled gesture records its last position but calls no handler, so it never counts
		// as a tap.
		if (lAction==MotionEvent.ACTION_CANCEL)
			{
			//Catch Cancel action, ignore
			lPID= motion_event.getPointerId(iPtr);
			gTransient.touch_up= true;
			gTransient.touch_up_X= motion_event.getX(iPtr);
			gTransient.touch_up_Y= motion_event.getY(iPtr);
			gTransient.touch_up_EventTime= motion_event.getEventTime();
			}
		else if (lAction==MotionEvent.ACTION_MOVE)
			{
			lPID= motion_event.getPointerId(iPtr);
			if (lPID==gTransient.touch_PID)
				{
				gTransient.touch_move=true;
				gTransient.touch_move_X= motion_event.getX(iPtr);
				gTransient.touch_move_Y= motion_event.getY(iPtr);
				gTransient.touch_move_EventTime= motion_event.getEventTime();
				// Add the information to the touch down
		        gTransient.touch_down_X= gTransient.touch_move_X;
		        gTransient.touch_down_Y= gTransient.touch_move_Y;
		        gTransient.touch_up_X= gTransient.touch_move_X;
		        gTransient.touch_up_Y= gTransient.touch_move_Y;
				}
			HandleTouchMove();
			}
		}
    return true;
    }
    /**
     * Commits the edit screen. Example: digits 1, 2, 3, 0 give (12*60+30)*1000 = 750000 ms.
     * Committing 00:00 makes setLooping store 60000 ms and switch to the editor; the SetMode below
     * then returns to play. updateLoopTime runs after setLooping, so the activity receives that
     * corrected value.
     */
    public void HandleOKPress()
	    {
	    switch (gMode)
		    {
		    case Const.MODE_PLAY:
			    // Main screen
			    break;
		    case Const.MODE_SET_REPEAT_TIME:
			    // Edit Time
		        // Complete the edit and set the timer
		        gListItem.loop_time= (((g10MinValue*10+g1MinValue)*60)+(g10SecValue*10+g1SecValue))*1000;
		        setLooping(true,false);
		        if(gParentActivity!=null)
			        {
			        gParentActivity.updateLoopTime(gListItem.loop_time);
			        }
				SetMode(Const.MODE_PLAY);			    
			    break;
		    case Const.MODE_SET_MIC_LEVEL:
			    // Edit Mic Activation Level
	            // Do nothing...
		    	SetMode(Const.MODE_PLAY);			    
		    	break;
		    default:
			    break;			
		    }
	    }
    /**
     * In edit-time mode, reloads the digits from the stored time, which throws away the edits, and
     * passes the unchanged time to the activity. In mic-level mode, restores the saved level
     * before leaving.
     */
    public void HandleCancelPress()
    {
    switch (gMode)
	    {
	    case Const.MODE_PLAY:
		    // Main screen
		    break;
	    case Const.MODE_SET_REPEAT_TIME:
		    // Edit Time
		    // Reset the timers
	        gThread.SetEditTimeString(gListItem.loop_time);
	        if(gParentActivity!=null)
		        {
		        gParentActivity.updateLoopTime(gListItem.loop_time);
		        }
	        SetMode(Const.MODE_PLAY);
	        break;
	    case Const.MODE_SET_MIC_LEVEL:
	        // Edit Mic Activation Level
	        // Restore the previous activation level
	        gSoundActivationLevel=gPreviousSoundActivationLevel;
	        SetMode(Const.MODE_PLAY);
	    	break;
	    default:
		    break;			
	    }    	
    }
	/**
	 * Both monitoring wrappers return false when the service is not connected, so callers such as
	 * setSoundActivation can report it.
	 */
	private boolean PauseSoundMonitoring()
    {
    if (gBackgroundService==null)
        {
        return false;
        }
    gBackgroundService.PauseSoundMonitoring();
    return true;
    }
	private boolean ResumeSoundMonitoring(double dMicLevel)
    {
    if (gBackgroundService==null)
        {
        return false;
        }
    gBackgroundService.ResumeSoundMonitoring(dMicLevel);
    return true;
    }
	private void ToggleSound()
	{
	if (gBackgroundService==null)
		{
		return;
		}
	gBackgroundService.ToggleSound();
	}
	/**
	 * Clears the local time text and progress before the service check, so the next frame shows
	 * the tap hint even without a service.
	 */
	private void ResetSound()
	{
	gPlayPercent=0;
	gTimeToPlayStr="";
	if (gBackgroundService==null)
		{
		return;
		}
	gBackgroundService.ResetSound();
	}
	private void PauseSound()
	{
	if (gBackgroundService==null)
		{
		return;
		}
	gBackgroundService.PauseSound();
	}
	private void SetActivationLevel(double dMicLevel)
	{
	if (gBackgroundService==null)
		{
		return;
		}
	gBackgroundService.setActivationLevel(dMicLevel);
	}
    /**
     * In play mode, a tap on the mic dot (with activation on) opens the level screen; any other
     * tap toggles the sound. In the editor, each column is tested on its own, and its digit wraps
     * around. In mic-level mode, lifting the finger stops the held step.
     */
    private void HandleTouchUp()
	    {
	    if (gIgnoreTouchup)
		    {
		    // Ignore but reset
		    gIgnoreTouchup=false;
		    return;
		    }
	    switch (gMode)
		    {
		    case Const.MODE_PLAY:
			    // Main screen
			    if (gSoundActivation)
	                {
	                // Check if we are in the Sound Level Graphic
			    	if (gMicIconRect.contains(gTransient.touch_up_X, gTransient.touch_up_Y))
				        {
				        // Go to sound level edit mode
			    		SetMode(Const.MODE_SET_MIC_LEVEL);
			    		return;
				        }
	                }
			    ToggleSound();
			    break;
		    case Const.MODE_SET_REPEAT_TIME:
			    // Edit Time
			    // +/- Ten Minutes
			    if (gTenMinPlusRect.contains(gTransient.touch_up_X, gTransient.touch_up_Y))
			    	{
			    	g10MinValue++;
			    	if (g10MinValue>=10)
	                    {
	                    g10MinValue=0;
	                    }
			    	}
			    else if (gTenMinMinusRect.contains(gTransient.touch_up_X, gTransient.touch_up_Y))
			    	{
			    	g10MinValue--;
			    	if (g10MinValue<0)
	                    {
	                    g10MinValue=9;
	                    }
			    	}
			    // +/- One Minutes
			    if (gMinsPlusRect.contains(gTransient.touch_up_X, gTransient.touch_up_Y))
			    	{
			    	g1MinValue++;
			    	if (g1MinValue>=10)
	                    {
	                    g1MinValue=0;
	                    }
			    	}
			    else if (gMinsMinusRect.contains(gTransient.touch_up_X, gTransient.touch_up_Y))
			    	{
			    	g1MinValue--;
			    	if (g1MinValue<0)
	                    {
	                    g1MinValue=9;
	                    }
			    	}
			    // +/- Ten Seconds
			    if (gTenSecPlusRect.contains(gTransient.touch_up_X, gTransient.touch_up_Y))
			    	{
			    	// Tens of seconds wraps at 6, so 5 goes to 0 and 0 goes back to 5, keeping
			    	// seconds at 59 or below.
			    	g10SecValue++;
			    	if (g10SecValue>=6)
	                    {
	                    g10SecValue=0;
	                    }
			    	}
			    else if (gTenSecMinusRect.contains(gTransient.touch_up_X, gTransient.touch_up_Y))
			    	{
			    	g10SecValue--;
			    	if (g10SecValue<0)
	                    {
	                    g10SecValue=5;
	                    }
			    	}
			    // +/- One Seconds
			    if (gSecPlusRect.contains(gTransient.touch_up_X, gTransient.touch_up_Y))
			    	{
			    	g1SecValue++;
			    	if (g1SecValue>=10)
	                    {
	                    g1SecValue=0;
	                    }
			    	}
			    else if (gSecMinusRect.contains(gTransient.touch_up_X, gTransient.touch_up_Y))
			    	{
			    	g1SecValue--;
			    	if (g1SecValue<0)
	                    {
	                    g1SecValue=9;
	                    }
			    	}
			    break;
	        case Const.MODE_SET_MIC_LEVEL:
	        	// Stop triggering
	        	gPressingPlus=false;
	        	gPressingMinus=false;
	         	break;
		    default:
			    break;			
		    }
	    }
    /**
     * In mic-level mode a press moves the level by one step at once and marks the button as held,
     * so doUpdate carries on while the finger stays down. Example: a level 5 below kMAX_MIC_VALUE
     * becomes exactly the maximum.
     */
    private void HandleTouchDown()
    {
    switch (gMode)
	    {
	    case Const.MODE_PLAY:
		    // Main screen
	    	break;
	    case Const.MODE_SET_REPEAT_TIME:
		    // Edit Time
	    	break;
	    case Const.MODE_SET_MIC_LEVEL:
	    	// Cleared first, so a press outside both buttons stops any held step.
	    	gPressingPlus=false;
	    	gPressingMinus=false;
		    // Edit Sound Activation Level
		    // +/- Activation Level
		    if (gMicPlusRectHit.contains(gTransient.touch_down_X, gTransient.touch_down_Y))
		    	{
		    	gSoundActivationLevel+=kSoundActStep;
		    	if (gSoundActivationLevel>Const.kMAX_MIC_VALUE)
                    {
                    gSoundActivationLevel=Const.kMAX_MIC_VALUE;
                    }
		    	gPressingPlus=true;
		    	}
		    else if (gMicMinusRectHit.contains(gTransient.touch_down_X, gTransient.touch_down_Y))
		    	{
		    	gSoundActivationLevel-=kSoundActStep;
		    	if (gSoundActivationLevel<0)
                    {
                    gSoundActivationLevel=0;
                    }
		    	gPressingMinus=true;
		    	}
	    	break;
	    default:
		    break;			
	    }
    

    }
    /**
     * Checks again which button the finger is over, so sliding off stops the change and sliding
     * onto the other button reverses it.
     */
    private void HandleTouchMove()
    {
    switch (gMode)
	    {
	    case Const.MODE_PLAY:
		    // Main screen
		    break;
	    case Const.MODE_SET_REPEAT_TIME:
		    // Edit Time
	    	break;
	    case Const.MODE_SET_MIC_LEVEL:
	    	gPressingPlus=false;
	    	gPressingMinus=false;
		    // Edit Sound Activation Level
		    // Check +/- Activation Level
		    if (gMicPlusRectHit.contains(gTransient.touch_move_X, gTransient.touch_move_Y))
		    	{
		    	gPressingPlus=true;
		    	}
		    else if (gMicMinusRectHit.contains(gTransient.touch_move_X, gTransient.touch_move_Y))
		    	{
		    	gPressingMinus=true;
		    	}
	    	break;
	    default:
		    break;			
	    }
    }
	@Override
	public void onWindowVisibilityChanged (int visibility)
	    {
		super.onWindowVisibilityChanged(visibility);
	    }
	/**
	 * Losing focus moves the loop into its paused sleep; regaining it wakes the loop through
	 * setState.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasWindowFocus)
		{
		if (!hasWindowFocus)
			{
			getThread().pause();
			}
		else
			{
			getThread().do_start();
			}
		}
    /**
     * Lays out the play and mic-level screens from the new size. Example: an 800 px high, 480 px
     * wide surface gives a 100 px progress bar, a mic dot of radius 50 centred at (380, 100), 200
     * px level buttons at the right corners, and 400 px wide touch zones. surfaceCreated runs
     * first, so gPaintElapsedTime already exists here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
    	float lHeight;
    	float lTextSize;
		// Sort out text size
        gTransient.CanvasWidth=width;
        gTransient.CanvasHeight=height;
        
    	//Set up Image Rectangle
    	if (gImageRectF==null)
	        {
	    	gImageRectF=new RectF();
	        }

		gImageRectF.set(0, 0, width, height);
    	//Set up progressbar
    	lHeight=Math.max(height/8f,Const.kMinProgressHeight);
    	if (gProgressFrameRectF==null)
	        {
	    	gProgressFrameRectF=new RectF();
	        }
		gProgressFrameRectF.set(0, height-lHeight, width, height);
    	if (gProgressCurrentRectF==null)
	        {
	    	gProgressCurrentRectF=new RectF();
	        }
		// Inset 2 px from the frame, with right equal to left, so the bar is empty until doUpdate
		// stretches it.
		gProgressCurrentRectF.left=gProgressFrameRectF.left+2;
		gProgressCurrentRectF.top=gProgressFrameRectF.top+2;
		gProgressCurrentRectF.bottom=gProgressFrameRectF.bottom-2;
		gProgressCurrentRectF.right=gProgressCurrentRectF.left;
		// Create timers for time display
        if (gPaintCurrentTime==null)
            {
            gPaintCurrentTime=new Paint();
            gPaintCurrentTime.setTextAlign(Align.LEFT);
            gPaintCurrentTime.setAntiAlias(true);
            gPaintCurrentTime.setColor(Color.BLACK);
            }
        // The time paints are created once but sized on every change, so a new height takes
        // effect.
        gPaintCurrentTime.setTextSize(lHeight-4);
        if (gPaintTrackTime==null)
	        {
        	gPaintTrackTime=new Paint();
        	gPaintTrackTime.setAntiAlias(true);
        	gPaintTrackTime.setColor(Color.BLACK);
        	gPaintTrackTime.setTextAlign(Align.RIGHT);
	        }
        gPaintTrackTime.setTextSize(lHeight-4);
        if (gPaintTapInfo==null)
	        {
	        gPaintTapInfo=new Paint();
			// Copies the track-time paint's settings and then centres the text, because the hint
			// is drawn at the screen's middle.
			gPaintTapInfo.set(gPaintTrackTime);
			gPaintTapInfo.setTextAlign(Align.CENTER);
	        }
        // Example: a 100 px bar gives 96, capped to 90; a 20 px bar gives 16, raised to 20.
        lTextSize=Math.min(lHeight-4,90);
		lTextSize=Math.max(lTextSize, 20);
		gPaintTapInfo.setTextSize(lTextSize);
		
        Rect lRect1=new Rect();
        gPaintTapInfo.getTextBounds("0", 0, 1, lRect1);
		// Places a digit-high glyph centred in the space above the progress bar. Example: with an
		// 800 px surface, a 100 px bar and a 60 px glyph, the baseline is at 380, centring the
		// glyph at 350.
		gTapInfoOffset=(gTransient.CanvasHeight-gProgressFrameRectF.height()+lRect1.height())/2;
		float lTextWidth=gTransient.CanvasWidth-4f;
        gPaintTapInfo.getTextBounds(gTapInfoText, 0, gTapInfoText.length(), lRect1);
        boolean lRunAgain=true;
        // Shrink the tap information text until it fits the width
        while (lRect1.width()>lTextWidth && lRunAgain)
        	{
        	lTextSize-=2;
        	gPaintTapInfo.setTextSize(lTextSize);
            gPaintTapInfo.getTextBounds(gTapInfoText, 0, gTapInfoText.length(), lRect1);
	        if (lTextSize<=50)
		        {
		        lRunAgain=false;
		        }
        	}
		// Centred by the same formula as the tap hint, using the large time paint's glyph height.
		gPaintElapsedTime.getTextBounds("0", 0, 1, lRect1);
		gElapsedTimeOffset=(gTransient.CanvasHeight-gProgressFrameRectF.height()+lRect1.height())/2;
    	//Set up Mic Icon Loc
		gMicIcon_x=width-lHeight;
		gMicIcon_y=lHeight;
		gMicIcon_radius=lHeight/2;
		if (gMicIconRect==null)
			{
			gMicIconRect=new RectF();	
			}
		gMicIconRect.set(gMicIcon_x-gMicIcon_radius, gMicIcon_y-gMicIcon_radius, gMicIcon_x+gMicIcon_radius, gMicIcon_y+gMicIcon_radius);
		if (gMicPlusRect==null)
			{
			gMicPlusRect=new RectF();	
			}
		gMicPlusRect.set(width-2*lHeight, 0, width, 2*lHeight);
		if (gMicMinusRect==null)
			{
			gMicMinusRect=new RectF();	
			}
		gMicMinusRect.set(width-2*lHeight, height-2*lHeight, width, height);
		if (gMicPlusRectHit==null)
			{
			gMicPlusRectHit=new RectF();	
			}
		// The hit zones' y limits are truncated to whole pixels. The gap between 45% and 65% of
		// the height belongs to neither button.
		gMicPlusRectHit.set(width-4*lHeight, 0, width, (int)(height*0.45f));
		if (gMicMinusRectHit==null)
			{
			gMicMinusRectHit=new RectF();	
			}
		gMicMinusRectHit.set(width-4*lHeight, (int)(height*0.65f), width, height);
        
        // Set last, so the render thread never draws with half-finished layout.
        gReadyToDraw=true;        
        }


    /**
     * A Java thread cannot be restarted, so a finished one is replaced. Initialise_Thread runs
     * here on the UI thread before the loop starts. The isAlive check stops a still-running loop,
     * such as one in its paused sleep, from being started twice.
     */
    public void surfaceCreated(SurfaceHolder holder) {
    	//Create a new thread if this thread has terminated
        if (gThread.getState()==Thread.State.TERMINATED)
	    	{
	    	gThread = new PlayThread(getHolder(), gViewContext);
	    	}
        // initialise the game loop thread
        gThread.Initialise_Thread();
        // start the game loop thread
        gThread.setRunning(true);
        if (!gThread.isAlive())
            {
            gThread.start();
            }
        }

    /**
     * Only stops drawing and unbinds through the thread's context. The render thread keeps looping
     * and skips drawing until the next surfaceChanged.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
	gReadyToDraw=false;
	// Unbind from service
    if (gBoundBackgroundService == true)
        {
        gThread.gContext.unbindService(mConnection);
        gBoundBackgroundService = false;
        }
    }


	/**
	 * Returns whether the service was reachable. The int level widens to double for the service
	 * call.
	 */
	public boolean setSoundActivation(boolean bState)
	    {
		gSoundActivation=bState;
		if (gSoundActivation)
			{
			// Activate sound monitoring
			return ResumeSoundMonitoring(gSoundActivationLevel);
			}
		return PauseSoundMonitoring();
		}
	
	// Looping Timer Preferences

	public void setLooping(boolean bLooping, boolean bContinuous)
		{
		// The sign of loop_time carries state. With bContinuous, a positive time is negated and 0
		// becomes -60000; without it, a negative time is made positive again. The magnitude is
		// always the time in ms.
		if (bContinuous)
	        {
	        // Example: 90000 becomes -90000 here, and a later call without bContinuous turns it
	        // back to 90000.
	        if(gListItem.loop_time>0)
                // Perform the swap
	        	{
                gListItem.loop_time= -gListItem.loop_time;
	        	}
	        else if (gListItem.loop_time==0)
                // Preperform the swap here
	        	{
                gListItem.loop_time= -60000;
	        	}
	        // Continuous turns looping on whatever bLooping says.
	        gListItem.looping= true;
	        }
        else
        	{
            if(gListItem.loop_time<0)
            	{
                gListItem.loop_time= -gListItem.loop_time;
            	}
	        gListItem.looping= bLooping;
            }
		// A looping item with no time gets a one-minute default and goes straight to the edit
		// screen. The service is told and the file saved below in every case.
		if(bLooping==true && gListItem.loop_time==0 && !bContinuous)
			{
		    // New item. Make a first guess at what the default timer is and enter edit mode
            gListItem.loop_time= 60000;
            SetMode(Const.MODE_SET_REPEAT_TIME);
			}
		if (gBackgroundService!=null)
            {
            gBackgroundService.setLooping(bLooping,bContinuous);
            }
		// Save time in database and to disk 
		gFileHandler.SaveTimerToFile(gListItem.gObjectID, gListItem,true);
		}
	
	public boolean IsEditTimeMode()
		{
		if (gMode==Const.MODE_SET_REPEAT_TIME) 
			{
			return true;
			}
		return false;
		}

	public boolean IsPlayMode()
    {
    if (gMode==Const.MODE_PLAY) 
    	{
    	return true;
    	}
    return false;
    }
    /**
     * Activity told of mode and loop-time changes. Each use checks it for null.
     */
    public void SetActivity(Play parent)
		{
		gParentActivity=parent;
        }
	//Mode can be 0=normal, 1=Edit Time, 2=Edit Mic activation level
    public void SetMode(int lMode)
		{
    	// Which mode are we changing from?
    	if (gMode==lMode)
            {
            return;
            }
    	// gMode still holds the mode being left until the end of this method, so both switches and
    	// the check in the edit-time case read the old mode. Leaving mode 2 pushes the edited
    	// activation level to the service before the new mode is set up.
    	switch (gMode)
    	{
    	case Const.MODE_PLAY:
    		break;
    	case Const.MODE_SET_REPEAT_TIME:
    		break;
    	case Const.MODE_SET_MIC_LEVEL:
    		// Stop edit of sound activation level
    		SetActivationLevel(gSoundActivationLevel);
    		break;
    	}
		switch (lMode)
			{
			case Const.MODE_PLAY:
				// Returning to play restarts monitoring at the current level, but only when
				// activation is on.
				if (gSoundActivation)
					{
					// Start Monitoring
					ResumeSoundMonitoring(gSoundActivationLevel);
					}
				break;
			case Const.MODE_SET_REPEAT_TIME:
		        // Entering the editor stops playback, empties the bar, and loads the digits from
		        // the stored time. Monitoring is paused only when the editor is entered from play.
		        ResetSound();
		        // Reset the time display (if triggered)
			    gProgressCurrentRectF.right=gProgressCurrentRectF.left;
				gThread.SetEditTimeString(gListItem.loop_time);
				if (gMode==Const.MODE_PLAY)
					{
					if (gSoundActivation)
						{
						// Stop it while editing time
						PauseSoundMonitoring();
						}
					}
				break;
			case Const.MODE_SET_MIC_LEVEL:
		        // Pause Sound playing
				gPreviousSoundActivationLevel=gSoundActivationLevel;
				PauseSound();
				// Continuous monitoring keeps the mic level coming in, so the history graph fills
				// while this screen is open.
				if (gSoundActivation && gBackgroundService!=null)
					{
					gBackgroundService.start_cont_monitoring();
					}
				break;
			}
		gMode=lMode;
		// The activity is told only after gMode holds the new mode.
		if(gParentActivity!=null)
			{
			gParentActivity.UpdateUIForMode(lMode);
			}
		}
	
	public int getSoundActivationLevel()
	{
	return gSoundActivationLevel;
	}

    /**
     * Null until SetListObject. The editor, HandleOKPress, HandleCancelPress and setLooping read
     * it directly.
     */
    private ListObject gListItem=null;

    }
