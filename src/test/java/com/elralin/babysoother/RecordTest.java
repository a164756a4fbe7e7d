/*
 * Records an own sound on the Record screen as the list opens it, using the host's microphone
 * level, then stops, plays it back and checks that the saved sound appears in the list.
 * recordFromList launches List, takes the intent from its Own sound menu item, stops the list and
 * starts Record, setting listController, controller, record and view. The @After method destroys
 * Record only if a test has not. Tests either keep the default internal storage or call
 * externalStorage first, which changes the saved file's path and name.
 */
package com.elralin.babysoother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Recording an own sound. */
public class RecordTest extends HostTest {
    /**
     * Kept so a test can bring the list back and read its rows after Record closes.
     */
    ActivityController<List> listController;
    ActivityController<Record> controller;
    Record record;
    RecordView view;

    /** Opens Record as the list's Own sound opens it. */
    void recordFromList() {
        listController = launch();
        shadowOf(listController.get()).clickMenuItem(Const.kMENU_OWNSOUND);
        Intent intent = shadowOf(listController.get()).getNextStartedActivity();
        // The list is stopped as it would be under Record, so its later restart and resume show
        // the new row.
        listController.pause().stop();
        controller = start(Record.class, intent);
        record = controller.get();
        view = record.findViewById(R.id.recordview);
        idle();
    }

    @After
    public void leave() {
        // Tests may already have destroyed Record, so teardown runs only while it is alive.
        if (controller != null && !record.isDestroyed()) controller.pause().stop().destroy();
    }

    String shown() {
        return HostDisplay.of(view).shown();
    }

    void externalStorage() {
        // Both the mounted state and the write permission are needed for the external path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void recordShowsLevelAndTimeStopSavesPlayPlaysBackAndListShowsIt() {
        // the app never asks for the storage permission, so by default it records internally
        recordFromList();
        // The private gListItem holds the item being recorded; its file is Voice001.3gp in
        // RECORDINGS.
        ListObject item = ReflectionHelpers.getField(record, "gListItem");
        assertEquals(new File(RECORDINGS, "Voice001.3gp").getPath(), item.sound_file);
        // Play stays disabled until there is a recording to play.
        assertFalse(record.gPlayButton.isEnabled());
        // Stop straight after Record fails in the recorder, which has no audio yet; Record works again
        record.gRecordButton.performClick();
        record.gStopButton.performClick();
        micLevel = 2700;
        record.gRecordButton.performClick();
        // While recording, Record is disabled and Stop enabled.
        assertFalse(record.gRecordButton.isEnabled());
        assertTrue(record.gStopButton.isEnabled());
        assertTrue(shown(), within(2500, () -> shown().contains("00:02")));
        ShadowLegacyCanvas frame = Shadow.extract(HostDisplay.of(view).holder.lastFrame);
        // The rightmost column shows the newest level: 2700 reaches y=400, half the frame height,
        // as on Play's meter.
        assertEquals(400f, frame.getDrawnLine(HostDisplay.WIDTH - 1).stopY, 0f);

        // Stop enables Play and saves item 1000 with the file's name as its title and a file that
        // is not empty.
        record.gStopButton.performClick();
        assertTrue(record.gPlayButton.isEnabled());
        ListObject saved = new FileHandler().LoadTimer(1000);
        assertEquals("Voice001(i)", saved.text_line);
        assertEquals(item.sound_file, saved.sound_file);
        assertTrue(new File(saved.sound_file).length() > 0);

        // Playback uses the newest player, shows its time and progress, and Record is enabled
        // again when it ends.
        record.gPlayButton.performClick();
        assertTrue(within(1000, () -> players.get(players.size() - 1).isPlaying()));
        assertTrue(shown(), within(1500, () -> shown().contains("00:01")));
        assertTrue(view.gProgressCurrentRectF.right > view.gProgressCurrentRectF.left);
        assertTrue(within(3000, () -> record.gRecordButton.isEnabled()));

        // Closing Record and resuming the list shows the new sound in row 3.
        controller.pause().stop().destroy();
        listController.restart().resume();
        assertEquals("Voice001(i)", ListTest.rows(listController.get()).get(3));

        // with the permission granted elsewhere, the recording goes to external storage
        externalStorage();
        // The second recording also takes number 001, now external and without the (i) mark, and
        // shows in row 4 below the first.
        recordFromList();
        record.gRecordButton.performClick();
        pass(300);
        record.gStopButton.performClick();
        assertTrue(new File(new FileHandler().getExternalVoiceDir(), "Voice001.3gp").length() > 0);
        controller.pause().stop().destroy();
        listController.restart().resume();
        assertEquals("Voice001", ListTest.rows(listController.get()).get(4));
    }

    @Test
    public void recordingStopsItselfAfterFiveMinutes() {
        externalStorage();
        recordFromList();
        record.gRecordButton.performClick();
        // 300 ms short of five minutes, so the self-stop comes from a frame during the wait.
        int nearlyFiveMinutes = 5 * 60 * 1000 - 300;
        assertTrue(within(3000, () -> {
            // the recorder's clock is moved on to just short of 5 minutes, again if a frame undid it
            if (ReflectionHelpers.<Integer>getField(view, "gTimeToPlay") < nearlyFiveMinutes)
                ReflectionHelpers.setField(view, "gTimeToPlay", nearlyFiveMinutes);
            return record.gRecordButton.isEnabled();
        }));
        // The recording stopped on its own is saved, and its file exists.
        assertTrue(new FileHandler().CheckSoundExists(new FileHandler().LoadTimer(1000).sound_file));
    }

    @Test
    public void nameBoxRenamesSavedOnStopAndOnLeaving() {
        externalStorage();
        recordFromList();
        EditText name = record.findViewById(R.id.SoundName);
        record.gRecordButton.performClick();
        pass(300);
        // The name box is read on Stop and saved as the item's title.
        name.setText("Shush");
        record.gStopButton.performClick();
        assertEquals("Shush", new FileHandler().LoadTimer(1000).text_line);
        name.setText("Shush song");
        // A later change is saved again when the screen is paused.
        controller.pause();
        assertEquals("Shush song", new FileHandler().LoadTimer(1000).text_line);
    }

    @Test
    public void menusOpenHelpPageFiveRatePublisherWebAndBackStopsAndCloses() {
        externalStorage();
        recordFromList();
        // Record's menu uses plain ids: item 3 opens Help at page 5.
        shadowOf(record).clickMenuItem(3);
        Intent help = shadowOf(record).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        assertEquals("5", help.getDataString());
        assertLinkMenus(record, 5, 4, 9);

        record.gRecordButton.performClick();
        pass(300);
        // Back during a recording finishes Record, and the recorded file exists after the pause.
        record.onBackPressed();
        assertTrue(record.isFinishing());
        controller.pause();
        assertTrue(new File(new FileHandler().LoadTimer(1000).sound_file).exists());
    }
}
