package com.elralin.babysoother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of Android that Robolectric leaves out, set up before each test: the app's data
 * folders (made at install on a device), the BackgroundService that binding creates, an audio
 * player that knows the sounds' lengths and a microphone whose level a test sets. The display is
 * HostDisplay, the recorder HostRecorder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final File DATA = new File("data/data/" + Const.kPackageName);
    /** Where recordings go without the storage permission, inside the app's data folder at /data/data. */
    static final File RECORDINGS = new File(new FileHandler().getInternalVoiceDir());
    /** Every built-in placeholder sound in res/raw is 3 s long. */
    static final int SOUND_MS = 3000;
    /** The level the microphone hears, as a 16-bit sample. */
    static volatile int micLevel;
    /** Levels for the next reads of the microphone, before micLevel again; and the count of reads. */
    static final Queue<Integer> micScript = new ConcurrentLinkedQueue<>();
    static final AtomicInteger micReads = new AtomicInteger();
    /** Every player the app created, oldest first. */
    final java.util.List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    Application app;
    BackgroundService service;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        DATA.mkdirs();
        for (File f : DATA.listFiles()) f.delete();
        RECORDINGS.getParentFile().mkdirs();
        if (RECORDINGS.isDirectory()) for (File f : RECORDINGS.listFiles()) f.delete();
        micLevel = 0;
        micScript.clear();
        // the user has answered the ad consent form before; AdTest asks again
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        // a recording's length follows from its file; the built-in sounds are SOUND_MS long
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            File recording = new File(path);
            return new ShadowMediaPlayer.MediaInfo(recording.isFile() ? HostRecorder.lengthOf(recording.length()) : SOUND_MS, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                Integer scripted = micScript.poll();
                int level = scripted != null ? scripted : micLevel;
                micReads.incrementAndGet();
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    buffer[i] = (byte) level;
                    buffer[i + 1] = (byte) (level >> 8);
                }
                return size;
            }
        });
        service = Robolectric.buildService(BackgroundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundService.class), service.onBind(null));
    }

    /** Lets real time pass on the app's threads, then delivers what they posted to the main thread. */
    static void pass(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Passes time until the condition holds, for at most ms; tells whether it came to hold. */
    static boolean within(int ms, java.util.function.BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); pass(50))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    @After
    public void endServiceThreads() {
        service.Clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen as Android does, up to its window having the focus. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        controller.get().getWindow().getDecorView().dispatchWindowFocusChanged(true);
        idle();
        return controller;
    }

    static Intent viewIntent(Class<? extends Activity> screen, String data) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data), RuntimeEnvironment.getApplication(), screen);
    }

    static <T extends Activity> T open(Class<T> screen, String data) {
        return start(screen, viewIntent(screen, data)).get();
    }

    /**
     * The menu items for rating the app, the publisher's page and the web page open their links;
     * on a device with no app for a link (no store app), choosing it leaves the screen as it is.
     */
    static void assertLinkMenus(Activity screen, int rate, int publisher, int web) {
        shadowOf(screen).clickMenuItem(rate);
        assertEquals("market://details?id=com.elralin.babysoother", shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(screen).clickMenuItem(publisher);
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));
        shadowOf(screen).clickMenuItem(web);
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("http://"));
        shadowOf(screen.getApplication()).checkActivities(true);
        for (int link : new int[] {rate, publisher, web}) shadowOf(screen).clickMenuItem(link);
        shadowOf(screen.getApplication()).checkActivities(false);
    }

    /** Starts the launcher that the package manager resolves. */
    ActivityController<List> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(List.class.getName(), intent.getComponent().getClassName());
        return start(List.class, intent);
    }
}
