package com.elralin.babysoother;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class RecordView extends SurfaceView implements SurfaceHolder.Callback {
    private final static boolean    FUNCDEBUG = false;
    private Paint                   gPaintMicOn, gPaintMicOff;
    private Context                 gViewContext;
    private RecordThread            gThread;
    private final static int        kLongSleepInBackGroundTime = 1000 * 60 * 60;    // Sleep for 1 hour
    /**
     * Shortest sleep in mode 3.
     */
    private final static int        kSleepInBackGroundTime = 1000 * 10;
    private final static int        kLOAD_AUDIO_RETRY_COUNT = 3;
    private Paint                   gPaint_debugtouch;
    /**
     * Mode requested while the render thread was asleep, applied when it wakes.
     */
    public int                      gNewThreadMode;
    private Handler                 gViewHandler;
    private ListObject              gListItem;
    private Record                  gParentActivity;
    private boolean                 gSaveChangesOnExit = false;
    private Microphone              gMic;
    private int                     gMicLevel = 0;
    private int[]                   gMicLevels;
    private int                     gMicLevelsPtr = 0;
    /**
     * Equals the canvas width in pixels, one sample per column.
     */
    private int                     gMaxMicLevelStore;
    private final static int        kMaxRecordingTime = 1000 * 60 * 5;  // Stop recording after 5min
    private float                   gMicIcon_x, gMicIcon_y, gMicIcon_radius;

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        gLastTick = System.nanoTime();
        
        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        gViewContext = context;
        // Create a handler so we can send messages across the threads
        // what: 10 = set mode (arg1 = new mode), kMSG_STOP_RECORDING = stop recording
        gViewHandler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                switch (m.what) {
                    case 10:
                        SetMode(m.arg1);
                        break;
                    case Const.kMSG_STOP_RECORDING:
                        StopRecording();
                        break;
                }
            }

        };

        // create thread only; it's started in surfaceCreated()
        gThread = new RecordThread(holder, context, gViewHandler);
        
        // Setup the background images
        gTransient.Res = getResources();
    }

    public void Initialise() {
        // Mode 99 is the stopped state; the flag says whether a player is loaded.
        gParentActivity.UpdateUIForMode(Const.MODE_NONE, (gTransient.sound != null));
        
        if (gMic == null) {
            gMic = new Microphone();
        }
        // Gives setFilename a non-null path when the list item has no sound file yet.
        if (gListItem.sound_file == null) {
            gListItem.sound_file = "/dev/null";
        }
        gMic.setFilename(gListItem.sound_file);

        gTapInfoText = getResources().getString(R.string.tap_info);
    }

    public void Destroy() {
        // After Destroy, any method here that touches these fields throws, apart from doUpdate and
        // doDraw, which swallow it.
        this.getHolder().removeCallback(this);
        gViewContext = null;
        gThread = null;
        gTransient = null;
        gFileHandler = null;
        gMicLevels = null;
        gParentActivity = null;
    }
    
    /**
     * Fetches the animation thread corresponding to this view.
     * 
     * @return the animation thread
     */
    public RecordThread getThread() {
        return gThread;
    }
    
    /**
     * Field initialisers run before the constructor body, so gTransient already exists when the
     * constructor sets Res.
     */
    public Transient gTransient = new Transient();
    
    FileHandler             gFileHandler = new FileHandler();
    
    /**
     * ------------------------------------------------------------------------------------
     * Standard View routine to process touch events.
     * A Touch event is one or more of ACTION_DOWN & ACTION_UP & ACTION_MOVE
     * For single touch devices, event.getPointerId(int pointerIndex) always = 0,
     * event.getPointerCount() = 1 # pointers.
     * Multitouch devices can support multiple pointers (events) simultaneously from the
     * same or different objects (pointers).
     * So each "simultaneous" Touch "object" is uniquely identified by its pointerID.
     * Now each pointer can be in 1 of 3 states:
     * Down, Move (undermined number of move events :-( ) or Up. (as above).
     * We can also store the position, time of event for each,
     * ------------------------------------------------------------------------------------
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int     touch_PID;
 
        for (int PointerIndex = 0; PointerIndex < event.getPointerCount(); PointerIndex ++) {
            // Masking strips the pointer index from ACTION_POINTER_* codes. The switch runs once
            // per pointer with that same action.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touch_PID = event.getPointerId(PointerIndex);
                    gTransient.touch_PID = touch_PID;
                    gTransient.touch_down = true;
                    gTransient.touch_down_X = event.getX(PointerIndex);
                    gTransient.touch_down_Y = event.getY(PointerIndex);
                    gTransient.touch_down_EventTime = event.getEventTime();
                    gTransient.touch_up_X = gTransient.touch_down_X;
                    gTransient.touch_up_Y = gTransient.touch_down_Y;

                    HandleTouchDown();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerId(PointerIndex) == gTransient.touch_PID) {
                        gTransient.touch_move = true;
                        gTransient.touch_move_X = event.getX(PointerIndex);
                        gTransient.touch_move_Y = event.getY(PointerIndex);
                        gTransient.touch_move_EventTime = event.getEventTime();
                        // The latest move position is copied into the down and up coordinates too,
                        // so they always hold the last known point.
                        gTransient.touch_down_X = gTransient.touch_move_X;
                        gTransient.touch_down_Y = gTransient.touch_move_Y;
                        gTransient.touch_up_X = gTransient.touch_move_X;
                        gTransient.touch_up_Y = gTransient.touch_move_Y;
                    }
                    HandleTouchMove();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touch_PID = event.getPointerId(PointerIndex);
                    gTransient.touch_up = true;
                    gTransient.touch_up_X = event.getX(PointerIndex);
                    gTransient.touch_up_Y = event.getY(PointerIndex);
                    gTransient.touch_up_EventTime = event.getEventTime();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getPointerId(PointerIndex) == gTransient.touch_PID) {
                        gTransient.touch_up = true;
                        gTransient.touch_up_X = event.getX(PointerIndex);
                        gTransient.touch_up_Y = event.getY(PointerIndex);
                        // -1 matches no pointer id, so MOVE and UP are ignored until the next
                        // ACTION_DOWN picks a pointer.
                        gTransient.touch_PID = -1;  // Force PID to FAIL any further comparison - we need to start over;
                        gTransient.touch_up_EventTime = event.getEventTime();
                    }
                    HandleTouchUp();
                    break;
            }
        }
        return true;
    }

    //
    // ------------------------------------------------------------------
    //
    private void HandleTouchDown() {
    }

    //
    // ------------------------------------------------------------------
    //
    private void HandleTouchMove() {
    }

    //
    // ------------------------------------------------------------------
    //
    private void HandleTouchUp() {
    }

    /**
     * Standard window-visibility override.
     */
    @Override
    public void onWindowVisibilityChanged(int vis) {
        super.onWindowVisibilityChanged(vis);
    }

    /**
     * Standard window-focus override. Notice focus lost so we can pause on
     * focus lost. e.g. user switches to take a call.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Focus loss pauses the thread and stops the mic; regaining focus resumes drawing.
        if (!hasWindowFocus) {
            gThread.pause();
        } else {
            gThread.do_start();
        }
    }

    /**
     * Callback invoked when the Surface has been created and is ready to be
     * used.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Handle scenario where we destroyed the thread and never initialised a new one
        if (gThread.getState() == Thread.State.TERMINATED) {
            gThread = new RecordThread(this.getHolder(), gViewContext, gViewHandler);
        }

        // start the thread here so that we don't busy-wait in run()
        // waiting for the surface to be created
        gThread.Initialise_Thread();
        gThread.setRunning(true);
        // surfaceCreated can run again while the thread is still alive; start() on a live thread
        // would throw.
        if (!gThread.isAlive()) {
            gThread.start();
        }
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only drawing stops here; the render thread keeps running, and doDraw returns early until
        // surfaceChanged sets this flag again.
        gReadyToDraw = false;
    }

    /**
     * Callback invoked when the surface dimensions change.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size of the window may change e.g. due to the user flipping his phone around
        gTransient.CanvasWidth = width;
        gTransient.CanvasHeight = height;

        if (gImageRectF == null) {
            gImageRectF = new RectF();
        }
        gImageRectF.set(0.0F, 0.0F, width, height);

        // Progress bar along the bottom of the screen
        if (gProgressFrameRectF == null) {
            gProgressFrameRectF = new RectF();
        }
        // Bar height is one eighth of the surface height, but at least 10. For example, 800 gives
        // 100 and 60 gives 10.
        float ProgressHeight = Math.max(height / 8.0F, Const.kMinProgressHeight);
        gProgressFrameRectF.set(0.0F, height - ProgressHeight, width, height);

        if (gProgressCurrentRectF == null) {
            gProgressCurrentRectF = new RectF();
        }
        gProgressCurrentRectF.left = gProgressFrameRectF.left + 2.0F;
        gProgressCurrentRectF.top = gProgressFrameRectF.top + 2.0F;
        gProgressCurrentRectF.bottom = gProgressFrameRectF.bottom - 2.0F;
        gProgressCurrentRectF.right = gProgressCurrentRectF.left;

        if (gPaintTrackTime == null) {
            gPaintTrackTime = new Paint();
            gPaintTrackTime.setAntiAlias(true);
            gPaintTrackTime.setColor(Color.BLACK);
            gPaintTrackTime.setTextAlign(Paint.Align.RIGHT);
        }
        // Text is 4 pixels shorter than the bar so it fits inside; the tap info text is further
        // capped at 100.
        float TextSize = ProgressHeight - 4.0F;
        gPaintTrackTime.setTextSize(TextSize);

        if (gPaintTapInfo == null) {
            gPaintTapInfo = new Paint();
            gPaintTapInfo.setAntiAlias(true);
            gPaintTapInfo.setColor(Color.WHITE);
            gPaintTapInfo.setTextAlign(Paint.Align.CENTER);
        }
        gPaintTapInfo.setTextSize(Math.min(TextSize, 100.0F));

        // Vertically centre the texts in the space above the progress bar
        Rect TextBounds = new Rect();
        gPaintTapInfo.getTextBounds("0", 0, 1, TextBounds);
        // Baseline = (height - bar height + glyph height) / 2 centres the digit in the space above
        // the bar. For example, (800 - 100 + 70) / 2 = 385. This reads gPaintElapsedTime, which
        // Initialise_Thread creates in surfaceCreated, and that callback comes before
        // surfaceChanged.
        gTapInfoOffset = (gTransient.CanvasHeight - gProgressFrameRectF.height() + TextBounds.height()) / 2.0F;
        gPaintElapsedTime.getTextBounds("0", 0, 1, TextBounds);
        gElapsedTimeOffset = (gTransient.CanvasHeight - gProgressFrameRectF.height() + TextBounds.height()) / 2.0F;

        // Mic icon in the top right corner
        gMicIcon_x = width - ProgressHeight;
        gMicIcon_y = ProgressHeight;
        gMicIcon_radius = ProgressHeight / 2.0F;
        if (gMicIconRect == null) {
            gMicIconRect = new RectF();
        }
        gMicIconRect.set(gMicIcon_x - gMicIcon_radius, gMicIcon_y - gMicIcon_radius,
                gMicIcon_x + gMicIcon_radius, gMicIcon_y + gMicIcon_radius);

        if (gMicPlusRect == null) {
            gMicPlusRect = new RectF();
        }
        // Top-right strip, two bar heights tall, starting one bar height left of the icon centre.
        gMicPlusRect.set(gMicIcon_x - ProgressHeight, 0.0F, width, 2.0F * ProgressHeight);
        if (gMicMinusRect == null) {
            gMicMinusRect = new RectF();
        }
        // Matching strip at the bottom right, the same size.
        gMicMinusRect.set(gMicIcon_x - ProgressHeight, height - 2.0F * ProgressHeight, width, height);

        // doDraw draws nothing until every rectangle and paint above is set.
        gReadyToDraw = true;
    }
    
    public void LoadAudio(boolean ForceReload) {
        int     LoadAudioRetryCount;
        boolean Loaded = false;

        if (gListItem.sound_file == null) {
            gTrackLength = 0;
            // gPlayLength is 1, not 0, so the divisor in displayremainingtime never becomes zero
            // when there is no audio.
            gPlayLength = 1;
            gTrackLengthStr = gThread.SetTimeString(gTrackLength);
            return;
        }

        LoadAudioRetryCount = 0;
        // Load the sound file.
        while (Loaded == false && LoadAudioRetryCount < kLOAD_AUDIO_RETRY_COUNT) {
            
            // An existing player is kept unless ForceReload is set, and in that case it returns
            // before any lengths change. On reload, the old player is released before a new one is
            // created.
            if (gTransient.sound != null) {
                if (ForceReload == false) {
                    return;
                }
                else {
                    gTransient.sound.release();
                }
            }
            Uri UriPath = Uri.parse(gListItem.sound_file);
            // MediaPlayer.create returns null on failure; the fallback below retries through a
            // file descriptor with an explicit length.
            gTransient.sound = MediaPlayer.create(gViewContext, UriPath);
            
            if (gTransient.sound == null) {
                // Fall back to loading the file through a file descriptor
                try {
                    gTransient.sound = new MediaPlayer();
                    File RelativeFileToLoadSound = new File(gListItem.sound_file);
                    long RelativeFileSize = RelativeFileToLoadSound.length();
                    FileInputStream RelativeFileHandleToLoadSound = new FileInputStream(gListItem.sound_file);
                    FileDescriptor FDtoLoadSound = RelativeFileHandleToLoadSound.getFD();
                    gTransient.sound.setDataSource(FDtoLoadSound, 0, RelativeFileSize);
                    
                    gTransient.sound.prepare();
                    RelativeFileHandleToLoadSound.close();
                }
                catch(IllegalArgumentException e) {
                    gTransient.sound.release();
                    gTransient.sound = null;
                }
                catch(IllegalStateException e) {
                    gTransient.sound.release();
                    gTransient.sound = null;
                }
                catch(IOException e) {
                    gTransient.sound.release();
                    gTransient.sound = null;
                }
            }
            if (gTransient.sound != null) {
                gTrackLength = gTransient.sound.getDuration();
                Loaded = true;
            }
            // Set after every attempt; the failure branch after the loop overwrites it if nothing
            // loaded.
            gPlayLength = gTrackLength;
            LoadAudioRetryCount ++;
        } 

        if (Loaded == false) {
            gTrackLength = 0;
            // Same divisor rule as above when every attempt failed.
            gPlayLength = 1;
            Toast.makeText(gThread.gContext, R.string.audiowarning, Toast.LENGTH_LONG).show();
        }
        else {
            gTrackLengthStr = gThread.SetTimeString(gTrackLength);
        }
    }

    /**
     * Thread which displays Graphics
     */
    public class RecordThread extends Thread {
        private SurfaceHolder       gSurfaceHolder;
        private Handler             gHandler;
        private Context             gContext;
        private volatile boolean    gRun = false;
        // 0 = idle, 1 = long sleep, 2 = drawing, 3 = sleeping while sound plays in the background
        private volatile int        gThreadMode = Const.STATE_NONE;
        
        public RecordThread(SurfaceHolder surfaceHolder, Context context,
                Handler handler) {
            gSurfaceHolder = surfaceHolder;
            gContext = context;
            gHandler = handler;
        }
        
        /**
         * Initialises the screen/draw surfaces.
         */
        public void Initialise_Thread() {
            Canvas c = null;
            // Just initialise once the canvas size. Note, the size may change due to the user flipping 
            // his phone around. See surfaceChanged
            try {
                c = gSurfaceHolder.lockCanvas();
                synchronized (gSurfaceHolder) {
                    gTransient.CanvasWidth = c.getWidth();
                    gTransient.CanvasHeight = c.getHeight();
                }
            } finally {
                if (c != null) {
                    gSurfaceHolder.unlockCanvasAndPost(c);
                }
            }
            
        
            // Setup Music "Time remaining" string details
            float TextSizeTimeRemaining = Math.max(gTransient.CanvasWidth / 3.0F, Const.kMinTextSize);
            if (gPaintElapsedTime == null) {
                gPaintElapsedTime = new Paint();
                gPaintElapsedTime.setTextAlign(Paint.Align.CENTER);
                gPaintElapsedTime.setTextSize(TextSizeTimeRemaining);
                gPaintElapsedTime.setAntiAlias(true);
                gPaintElapsedTime.setColor(Color.WHITE);
            }
            if (gPaintElapsedTimeShadow == null) {
                gPaintElapsedTimeShadow = new Paint();
                // The shadow copies every setting of the main time paint and changes only the
                // colour. It is drawn 2 pixels down and right, and first, so it sits behind.
                gPaintElapsedTimeShadow.set(gPaintElapsedTime);
                gPaintElapsedTimeShadow.setColor(Color.BLUE);
            }
            
            if (gProgressCurrentPaint == null) {
                gProgressCurrentPaint = new Paint();
                gProgressCurrentPaint.setColor(Color.GREEN);
                gProgressCurrentPaint.setStyle(Paint.Style.FILL);
            }
            
            if (gProgressFramePaint == null) {
                gProgressFramePaint = new Paint();
                gProgressFramePaint.setColor(Color.WHITE);
                gProgressFramePaint.setStyle(Paint.Style.FILL);
            }
            
            if (gPaintMicOn == null) {
                gPaintMicOn = new Paint();
                gPaintMicOn.setColor(Color.RED);
                gPaintMicOn.setStyle(Paint.Style.FILL);
                gPaintMicOn.setStrokeWidth(2);
                gPaintMicOn.setAntiAlias(true);
            }
            
            if (gPaintMicOff == null) {
                gPaintMicOff = new Paint();
                gPaintMicOff.setColor(Color.GRAY);
                gPaintMicOff.setStyle(Paint.Style.FILL);
                gPaintMicOff.setAntiAlias(true);
            }
            
            // One sample per pixel column. All columns start at CanvasHeight, i.e. empty bars. The
            // array is allocated on the first call, and again for a wider surface.
            gMaxMicLevelStore = gTransient.CanvasWidth;
            if (gMicLevels == null || gMicLevels.length < gMaxMicLevelStore) {
                gMicLevels = new int[gMaxMicLevelStore];
            }
            for (int MicLevelStore = 0; MicLevelStore < gMaxMicLevelStore; MicLevelStore++) {
                gMicLevels[MicLevelStore] = gTransient.CanvasHeight;
            }
            
            if (gBackgroundImage == null) {
                gBackgroundImage = BitmapFactory.decodeResource(gTransient.Res, R.drawable.sleep_background);    
            }

            gTimeToPlay = 0;
            gTimeToPlayStr = SetTimeString(gTimeToPlay);
        }

        /**
         * Pauses the animation.
         */
        public void pause() {
            // Only a drawing thread is paused. It goes to mode 3 if sound is still playing, so
            // playback keeps being tracked; otherwise it goes to the long-sleep mode 1.
            if (gThreadMode == Const.STATE_RUNNING) {
                // Constant strings are interned, so every synchronized (sync_sound) block in this
                // class shares one monitor. That serialises player checks, pauses
                // and starts between the UI thread and the render thread.
                synchronized (sync_sound) {
                    if (gTransient.sound != null) {
                        if (gTransient.sound.isPlaying()) {
                            setState(Const.STATE_PLAYING_BACKGROUND);
                        }
                        else {
                            setState(Const.STATE_PAUSED);
                        }
                    }
                    else {
                        setState(Const.STATE_PAUSED);
                    }
                }
            }
            // The microphone is stopped on every pause, whatever the thread mode.
            if (gMic != null) {
                gMic.stop();
            }
        }

        /**
         * Starts the animation
         */
        public void do_start() {
            // do_start leaves an already drawing thread alone.
            if (gThreadMode != Const.STATE_RUNNING) {
                setState(Const.STATE_RUNNING);
            }
        }

        /**
         * Used to signal the graphics thread whether it should be running or
         * not. Passing true allows the thread to run; passing false will shut it
         * down if it's already running.
         * 
         * @param b
         *            true to run, false to shut down
         */
        public void setRunning(boolean b) {
            gRun = b;
        }

        /**
         * Sets the current thread mode. If the thread is sleeping, the new mode is
         * stored and the thread is woken up to apply it.
         * @param mode the new thread mode
         */
        public void setState(int mode) {
            // While the render thread sleeps, the mode cannot be written directly. It is parked in
            // gNewThreadMode and the sleep is interrupted, and run() applies it in its
            // InterruptedException handler. run() decides to sleep under the same lock.
            synchronized (Const.SYNC_SETSTATE) {
                if (gThreadSleeping) {
                    gNewThreadMode = mode;
                    this.interrupt();
                }
                else {
                    gThreadMode = mode;
                }
            }
        }

        public String SetTimeString(int InputTime) {
            // Rounds up to whole seconds. For example, 1 ms gives "00:01" and 1001 ms gives
            // "00:02"; 0 or negative gives "00:00". Minutes are capped at 99, so 6000000 ms (100
            // min) shows "99:00".
            int TimeToDisplay = (InputTime + 999) / 1000;
            String TimeString;

            if (TimeToDisplay <= 0) {
                TimeString = "00:00";
            }
            else {
                int TimeToDisplayMinutes = TimeToDisplay / 60;
                int TimeToDisplaySeconds = TimeToDisplay - (TimeToDisplayMinutes * 60);
                if (TimeToDisplayMinutes > 99) {
                    TimeToDisplayMinutes = 99;
                }
                TimeString = String.format("%02d:%02d",TimeToDisplayMinutes, TimeToDisplaySeconds);
            }
            return TimeString;
        }

        @Override
        public void run() {
            Canvas      c;
            
            gLastTick = System.nanoTime();
            while (gRun) {
                c = null;
                try {
                    if (gThreadMode == Const.STATE_PLAYING_BACKGROUND) {
                        synchronized (Const.SYNC_SETSTATE) {
                            gThreadSleeping = (gThreadMode == Const.STATE_PLAYING_BACKGROUND);
                        }
                        // Sleeps at least 10 s, or longer if more play time remains, so the thread
                        // wakes around the end of the track to stop it and drop into a long sleep.
                        if (gThreadSleeping) Thread.sleep(Math.max(kSleepInBackGroundTime, gTimeToPlay));
                        gThreadSleeping = false;
                        
                        // Need to update the stopwatch.
                        doUpdate();
                        // Just wake up by timer, occasionally check for "end of audio". But everything else stays the same.
                    }
                    else if (gThreadMode == Const.STATE_PAUSED) {
                        synchronized (Const.SYNC_SETSTATE) {
                            gThreadSleeping = (gThreadMode == Const.STATE_PAUSED);
                        }
                        // Sleeps for up to an hour; setState's interrupt is what ends it early.
                        if (gThreadSleeping) Thread.sleep(kLongSleepInBackGroundTime);
                        gThreadSleeping = false;
                    }
                    else if (gThreadMode == Const.STATE_RUNNING) {
                        // Update and draw happen under the holder lock. The finally block posts
                        // the canvas even if either throws.
                        c = gSurfaceHolder.lockCanvas();
                        synchronized (gSurfaceHolder) {
                            doUpdate();
                            doDraw(c);
                        }
                    }
                }
                catch (java.lang.InterruptedException ie) {
                    // Woken up by setState(); apply the requested mode
                    synchronized (Const.SYNC_SETSTATE) {
                        gThreadSleeping = false;
                        setState(gNewThreadMode);
                    }
                } finally {
                    if (c != null) {
                        gSurfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }

        /**
         * Updates the state based on elapsed time.
         */
        private void doUpdate() {
            long    now;
            float   elapsed;

            // A NullPointerException from fields that are not set yet, or were cleared by Destroy,
            // is swallowed, so that update is skipped.
            try {
                if (gMode == Const.MODE_PLAY) {
                    now = System.nanoTime();
                    // nanoTime difference is converted to whole milliseconds; the integer division
                    // truncates before the value becomes a float. A negative step is clamped to 0.
                    elapsed = (now - gLastTick) / 1000000L;
                    if (elapsed < 0) {
                        elapsed = 0;
                    }

                    gLastTick = now;
                    synchronized (sync_sound) {
                        if (gTransient.sound != null) {
                            if (gTransient.sound.isPlaying()) {
                                gWasPlaying = true;
                                gTimeNow += elapsed;
                                // Past the end: pause and rewind. Clearing gSoundPaused makes the
                                // next not-playing update treat this as a finished track. Setting
                                // gTimeNow to gPlayLength leaves the progress bar full.
                                gTimeToPlay = gPlayLength - gTimeNow;
                                if (gTimeToPlay < 0) {
                                    gTimeToPlay = 0;
                                    gTransient.sound.pause();
                                    gTransient.sound.seekTo(0);
                                    gSoundPaused = false;
                                    // Update the time
                                    gTimeNow = gPlayLength;
                                    if (gThread.gThreadMode == Const.STATE_PLAYING_BACKGROUND) {
                                        gThread.setState(Const.STATE_PAUSED);
                                    }
                                } 
                                displayremainingtime();
                            }
                            else if (gWasPlaying) {
                                gWasPlaying = false;
                                // GUI Update Mode selection drop down list
                                Message msg = Message.obtain(gHandler, 10, Const.MODE_NONE, 0);
                                gHandler.sendMessage(msg);

                                // A user pause via PauseSound keeps the elapsed time; anything
                                // else is treated as the track having finished.
                                if (gSoundPaused) {
                                    gSoundPaused = false;
                                    gTimeNow += elapsed;
                                    gTimeToPlay = gPlayLength - gTimeNow;
                                }
                                else {
                                    // Music has finished.
                                    gTimeToPlay = 0;
                                    gTimeNow = gPlayLength;
                                    // Need to put the thread back into a long sleep mode
                                    if (gThread.gThreadMode == Const.STATE_PLAYING_BACKGROUND) {
                                        gThread.setState(Const.STATE_PAUSED);
                                    }
                                }
                                // Update the display
                                displayremainingtime();
                            }
                        }
                    }
                }
                else if (gMode == Const.MODE_RECORDING) {
                    now = System.nanoTime();
                    elapsed = (now - gLastTick) / 1000000L;
                    if (elapsed < 0) {
                        elapsed = 0;
                    }
                    gLastTick = now;
                    // Increment the time'ly
                    gTimeToPlay += elapsed;
    
                    displayremainingtime();
    
                    // From Amplitude get the Mic Level
                    gMicLevel = (int) gMic.getAmplitude();
                    if (gMicLevel < 0) {
                        gMicLevel = 0;
                    }
                    // Each sample is stored as the y coordinate where its bar's top ends, so
                    // CanvasHeight means an empty bar. The amplitude is scaled so that 5400 or
                    // more fills the full height. For example, with a height of 800, an amplitude
                    // of 2700 gives 400 and so y = 400; an amplitude of 0 gives y = 800.
                    gMicLevels[gMicLevelsPtr] = gTransient.CanvasHeight - Math.min((gMicLevel * gTransient.CanvasHeight) / Const.kMAX_MIC_VALUE, gTransient.CanvasHeight);
    
                    // Circular buffer of one sample per pixel column; the write position wraps at
                    // the canvas width.
                    gMicLevelsPtr ++;
                    if (gMicLevelsPtr >= gMaxMicLevelStore) {
                        gMicLevelsPtr = 0;
                    }
                    
                    // This is re-sent on every update past 5 minutes until the mode leaves 3.
                    // kMSG_STOP_RECORDING runs StopRecording on the handler's thread.
                    if (gTimeToPlay > kMaxRecordingTime) {
                        gHandler.sendEmptyMessage(Const.kMSG_STOP_RECORDING);
                    }
                }
            }
            catch (java.lang.NullPointerException e) {
            }
        }
        
        void displayremainingtime() {
            gTimeToPlayStr = SetTimeString(gTimeToPlay);

            // The bar's right edge tracks gTimeNow / gPlayLength of the frame width less the
            // 2-pixel inset on each side. For example, with a frame width of 404, gTimeNow 5000
            // and gPlayLength 10000, the right edge is left + 200.
            gProgressCurrentRectF.right = gTimeNow * (gProgressFrameRectF.width() - 4) / gPlayLength + gProgressCurrentRectF.left;
        }
        
        private void doDraw(Canvas c) {
            float   x;
            
            if (gReadyToDraw == false) {
                return;
            }

            try {
                
                x =  gTransient.CanvasWidth / 2.0F;
                
                if (gMode == Const.MODE_PLAY) {
                    // Background black
                    c.drawColor(Color.BLACK);
    
                    // Text display
                    if (gTimeToPlayStr.length() <= 0) {
                        c.drawText(gTapInfoText, x, gTapInfoOffset, gPaintTapInfo);                    
                    }
                    else {
                        c.drawText(gTimeToPlayStr, x + Const.kShadowDelta, gElapsedTimeOffset + Const.kShadowDelta, gPaintElapsedTimeShadow);
                        c.drawText(gTimeToPlayStr, x, gElapsedTimeOffset, gPaintElapsedTime);
                    }
                    
                    // Draw base progress frame
                    c.drawRect(gProgressFrameRectF, gProgressFramePaint);
                    c.drawRect(gProgressCurrentRectF, gProgressCurrentPaint);
                    
                    // Write Track maximum length
                    c.drawText(gTrackLengthStr, gTransient.CanvasWidth - 2, gProgressCurrentRectF.bottom - 2, gPaintTrackTime);
                }
                else if (gMode == Const.MODE_RECORDING) {
                    c.drawColor(Color.BLACK);
                    
                    for (int MicLevelStore = 0; MicLevelStore < gMaxMicLevelStore; MicLevelStore++) {
                        // Start at gMicLevelsPtr, the next slot to be written and so the oldest
                        // sample, so the newest bar lands at the right edge. For example, with
                        // width 4 and ptr 1, columns 0..3 show slots 1, 2, 3, 0.
                        int MicLevelStorePtr = gMicLevelsPtr + MicLevelStore;
                        if (MicLevelStorePtr >= gMaxMicLevelStore) {
                            MicLevelStorePtr -= gMaxMicLevelStore;
                        }
                        // Draw line to mic level
                        c.drawLine(MicLevelStore, gTransient.CanvasHeight, MicLevelStore, gMicLevels[MicLevelStorePtr], gPaintMicOn);
                    }
                    
                    // Show "time remaining" & allow fit to screen dynamic font size
                    c.drawText(gTimeToPlayStr, x + Const.kShadowDelta, gElapsedTimeOffset + Const.kShadowDelta, gPaintElapsedTimeShadow);
                    c.drawText(gTimeToPlayStr, x, gElapsedTimeOffset, gPaintElapsedTime);
                    
                    c.drawCircle(gMicIcon_x, gMicIcon_y, gMicIcon_radius, gPaintMicOn);
                }
                else if (gMode == Const.MODE_NONE) {
                    c.drawColor(Color.BLACK);
    
                    // Text display
                    if (gTimeToPlayStr.length() > 0) {
                        c.drawText(gTimeToPlayStr, x + Const.kShadowDelta, gElapsedTimeOffset + Const.kShadowDelta, gPaintElapsedTimeShadow);
                        c.drawText(gTimeToPlayStr, x, gElapsedTimeOffset, gPaintElapsedTime);
                    }
                }
            }
            catch (java.lang.NullPointerException e) {
            }
        }
        
        /**
         * Pause sound if playing
         */
        public void PauseSound() {
            synchronized (sync_sound) {
                if (gTransient.sound != null) {
                    if (gTransient.sound.isPlaying()) {
                        gTransient.sound.pause();
                        gSoundPaused = true;
                    }
                }
            }
        }

        /**
         * Stop sound if playing and rewind it to the start
         */
        public void ResetSound() {
            synchronized (sync_sound) {
                if (gTransient.sound != null) {
                    if (gTransient.sound.isPlaying()) {
                        gTransient.sound.pause();
                    }
                    gTransient.sound.seekTo(0);
                }
            }
            
            gTimeNow = 0;
            gSoundPaused = false;
            // Empty string switches play-mode drawing back to the tap hint.
            gTimeToPlayStr = "";
        }
        /**
         * Reset Start time
         */
        public void ReloadSound() {
            gTimeNow = 0;
        }
        /**
         * Start sound if not playing; from the start once the loop time has passed
         */
        public void StartSound() {
            // Reset timer to start, inc and then play sound
            if (gTimeNow >= gListItem.loop_time) {
                gTimeNow = 0;
            }
            synchronized (sync_sound) {
                if (gTransient.sound != null) {
                    if (!gTransient.sound.isPlaying()) {
                        // gLastTick is reset just before starting, so the first elapsed step
                        // doesn't include idle time.
                        gLastTick = System.nanoTime();
                        gTransient.sound.start();
                        gSoundPaused = false;
                    }
                }
            }
        }
        
        public void SetListObject(ListObject InputListElement) {
            gListItem = InputListElement;
        }
        
        public void UpdateListObject(String InputLine) {
            gListItem.text_line = InputLine;

            // Marks the item for SaveChanges to write.
            gSaveChangesOnExit = true;
        }

        public boolean onBackPressed() {
            switch (gMode) {
                case Const.MODE_RECORDING:
                    if (gThreadMode == Const.STATE_RUNNING) {
                        setState(Const.STATE_PAUSED);
                    }
                    break;
                case Const.MODE_PLAY:
                    if (gThreadMode == Const.STATE_RUNNING) {
                        setState(Const.STATE_PAUSED);
                    }
                    ResetSound();
                    break;
            }
            
            // We return false if we wish to continue processing the back key.
            // True stops any further processing
            return false;
        }
    } // End INNER class


    public static final float kTextSpace = 10;
    private float           gTapInfoOffset;
    private float           gElapsedTimeOffset;
    private String          gTapInfoText;
    private Paint           gPaintTapInfo;
    private Paint           gPaintElapsedTime;
    private Paint           gPaintElapsedTimeShadow;
    Logging                 gLogging = null;
    private long            gLastTick = 0;
    private int             gTimeNow = 0;   // milliseconds
    private int             gTimeToPlay = 0;   // Time left to play in ms; time recorded when recording
    private String          gTimeToPlayStr = "";    // Display string of gTimeToPlay
    /**
     * Set by the render thread around its sleeps; setState reads it to choose between interrupting
     * and writing the mode directly.
     */
    private boolean         gThreadSleeping = false;
    RectF                   gImageRectF;
    private Bitmap          gBackgroundImage = null;
    RectF                   gProgressFrameRectF;
    RectF                   gProgressCurrentRectF;
    private Paint           gProgressCurrentPaint;
    private Paint           gProgressFramePaint;
    // The time length of the track being played
    private int             gTrackLength = 0;
    /**
     * Divisor for the progress bar; 1 when no audio is loaded.
     */
    private int             gPlayLength = 0;
    private String          gTrackLengthStr = "";
    private Paint           gPaintTrackTime;
    private boolean         gWasPlaying = false;
    private boolean         gSoundPaused = false;
    // 0 = playing, 3 = recording, 99 = stopped
    private int             gMode = Const.MODE_NONE;
    private RectF           gMicPlusRect;
    private RectF           gMicMinusRect;
    private RectF           gMicIconRect;
    private boolean         gReadyToDraw = false;

    /**
     * Lock shared by every player check, pause and start of this view.
     */
    public static final String  sync_sound = "sync_sound";

    public boolean IsPlayMode() {
        return (gMode == Const.MODE_PLAY);
    }

    public void SetActivity(Record InputRecord) {
        gParentActivity = InputRecord;
    }
    
    /**
     * Sets the mode.
     * @param NewMode 0 = playing, 3 = recording, 99 = stopped
     */
    public void SetMode(int NewMode) {
        // Re-entering the current mode is ignored, so a repeated 3 does not reset the recording
        // timer.
        if (gMode == NewMode) {
            return;
        }

        gMode = NewMode;
        switch (gMode) {
            case Const.MODE_NONE:
                gThread.displayremainingtime();
                break;
            case Const.MODE_PLAY:
                // Fresh tick, so elapsed time does not include time spent in another mode.
                gLastTick = System.nanoTime();
                break;
            case Const.MODE_RECORDING:
                // Start the recording timer
                gTimeToPlay = 0;
                gThread.displayremainingtime();
                gLastTick = System.nanoTime();
                break;
        }
        
        // GUI Updated for new mode
        if (gParentActivity != null) {
            gParentActivity.UpdateUIForMode(gMode, (gTransient.sound != null));
        }
    }
    
    public void StopRecording() {
        SetMode(Const.MODE_NONE);
        // The mic is stopped before LoadAudio(true) reloads the item's sound file.
        gMic.stop();
        LoadAudio(true);
        if (gParentActivity != null) {
            gParentActivity.UpdateUIForMode(gMode, (gTransient.sound != null));
        }
        gFileHandler.SaveTimerToFile(gListItem.gObjectID, gListItem, true);
        gSaveChangesOnExit = false;
    }
    
    public void StartRecording() {
        // Clears the level meter so a new recording starts with empty bars from the left.
        gMicLevelsPtr = 0;
        for (int MicLevelStore = 0; MicLevelStore < gMaxMicLevelStore; MicLevelStore++) {
            gMicLevels[MicLevelStore] = gTransient.CanvasHeight;
        }

        SetMode(Const.MODE_RECORDING);
        gMic.start();
    }
    
    public void PlayRecording() {
        // Switch into Play Mode
        SetMode(Const.MODE_PLAY);
        gThread.StartSound();
    }
    
    public void SaveChanges() {
        // Saving while recording finishes the recording exactly as StopRecording does.
        if (gMode == Const.MODE_RECORDING) {
            SetMode(Const.MODE_NONE);
            gMic.stop();
            LoadAudio(true);
            if (gParentActivity != null) {
                gParentActivity.UpdateUIForMode(gMode, (gTransient.sound != null));
            }
            gFileHandler.SaveTimerToFile(gListItem.gObjectID, gListItem, true);
            gSaveChangesOnExit = false;
        }
        else {
            if (gSaveChangesOnExit) {
                // Outside recording, an edited item is written only if a player is loaded; the
                // edit flag is cleared either way.
                if (gTransient.sound != null) {
                    gFileHandler.SaveTimerToFile(gListItem.gObjectID, gListItem, true);
                }
                gSaveChangesOnExit = false;
            }
        }
    }
}
