/*
 * Tests ServicePlayThread's timing rules, Play's time editor and MonitorMicThread's counting of
 * loud readings, all against real time. The handler on the main looper records the code of each
 * message it gets. within polls through pass, which idles the main looper, so messages posted from
 * the threads arrive while the tests wait.
 */
package com.elralin.babysoother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The rules that Play's jobs rest on: the play thread's runs and times, the time editor, the mic counting. */
public class PlayRulesTest extends HostTest {
    final java.util.List<Integer> messages = new CopyOnWriteArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            messages.add(msg.what);
        }
    };

    /**
     * Gives the thread an item, then calls do_start, start and ToggleSound in that order.
     * loop_time sets the run's length, and the continuous run passes a negative value.
     */
    ServicePlayThread startRun(boolean looping, int loopTime) {
        ListObject item = new ListObject();
        item.sound_file = "white_noise";
        item.looping = looping;
        item.loop_time = loopTime;
        ServicePlayThread thread = new ServicePlayThread(app, handler);
        thread.SetListObject(item);
        thread.do_start();
        thread.start();
        thread.ToggleSound();
        return thread;
    }

    @Test
    public void timeStringRoundsUpToSecondsShowsHoursAndWrapsAtADay() {
        ServicePlayThread thread = new ServicePlayThread(app, handler);
        // Milliseconds round up to whole seconds, so 1 gives 00:01. 3599000 still has no hours
        // field, while 3723000 is 1 h 2 min 3 s. A full day of 86400000 wraps to 00:00.
        assertEquals("00:00", thread.SetTimeString(0));
        assertEquals("00:01", thread.SetTimeString(1));
        assertEquals("59:59", thread.SetTimeString(3599000));
        assertEquals("01:02:03", thread.SetTimeString(3723000));
        assertEquals("00:00", thread.SetTimeString(86400000));
    }

    @Test
    public void timedRunStopsAtItsTimeWithFullProgressAndSignalsStop() {
        // A looping run of 1500 ms ends at that time: the player stops, 00:00 shows and progress
        // is full.
        ServicePlayThread thread = startRun(true, 1500);
        assertTrue(within(1000, () -> thread.GetIsSoundPlaying()));
        assertTrue(within(3000, () -> messages.contains(Const.kMSG_PLAYBACK_STOPPED)));
        assertTrue(messages.contains(Const.kMSG_PLAYBACK_STARTING));
        assertFalse(thread.gCurrentPlayer.isPlaying());
        assertEquals("00:00", thread.GetTimeDisplay());
        assertEquals(1f, thread.GetTimePercent(), 0f);
        thread.EndThread();
    }

    @Test
    public void onceRunCountsDownTheTrackLength() {
        // Without looping, the 1500 ms time does not count. The display starts at the track's 3 s,
        // and the run stops after it.
        ServicePlayThread thread = startRun(false, 1500);
        assertTrue(within(1000, () -> thread.GetIsSoundPlaying()));
        assertEquals("00:03", thread.GetTimeDisplay());
        assertTrue(within(4000, () -> messages.contains(Const.kMSG_PLAYBACK_STOPPED)));
        assertEquals("00:00", thread.GetTimeDisplay());
        thread.EndThread();
    }

    @Test
    public void continuousRunCountsUpPastTheTrackWithProgressThroughEachPass() {
        // Minus SOUND_MS makes the time count up without stopping. If the display rounds up as
        // SetTimeString does, "00:05" means 4001 to 5000 ms have passed. That is 1001 to 2000 ms
        // into the second 3000 ms pass, so progress is between 0.33 and 0.67.
        ServicePlayThread thread = startRun(true, -SOUND_MS);
        assertEquals("00:00", thread.GetTimeDisplay());
        assertTrue(within(5000, () -> thread.GetTimeDisplay().equals("00:05")));
        assertTrue(thread.gCurrentPlayer.isPlaying());
        float percent = thread.GetTimePercent();
        assertTrue(String.valueOf(percent), percent > 0.33f && percent < 0.67f);
        assertFalse(messages.contains(Const.kMSG_PLAYBACK_STOPPED));
        thread.EndThread();
    }

    @Test
    public void timeEditorShowsRoundedUpDigitsAndClampsTensOfMinutes() {
        // 61001 ms rounds up to 62 s and shows 01:02. 6000000 ms is 100 minutes, and the
        // tens-of-minutes digit stops at 9, giving 90:00.
        for (int[] timeAndDigits : new int[][] {{61001, 0, 1, 0, 2}, {6000000, 9, 0, 0, 0}}) {
            ListObject item = new ListObject();
            item.sound_file = "white_noise";
            item.icon_line = "icon";
            item.looping = true;
            item.loop_time = timeAndDigits[0];
            new FileHandler().SaveTimerToFile(5, item, true);
            Play play = open(Play.class, "5");
            PlayView view = play.findViewById(R.id.playview);
            shadowOf(play).clickMenuItem(android.view.Menu.FIRST + 6);
            String digits = timeAndDigits[1] + "|" + timeAndDigits[2] + "|:|" + timeAndDigits[3] + "|" + timeAndDigits[4] + "|";
            // shown joins each text drawn on the last frame with '|', so the prefix holds the four
            // digits and the colon in drawing order.
            assertTrue(HostDisplay.of(view).shown(), within(1000, () -> HostDisplay.of(view).shown().startsWith(digits)));
            play.finish();
        }
    }

    @Test
    public void micNeedsTwoLoudSamplesNotInARowAndSleepsAfterNineQuietOnes() {
        MonitorMicThread mic = new MonitorMicThread(handler);
        mic.SetNotifierStatus(true);
        mic.setActivationLevel(1000);
        mic.do_start();
        mic.start();
        assertTrue(within(1000, () -> messages.contains(Const.kMSG_MIC_STARTED)));
        // The reads go 1500, then 500, then 1500 from micLevel onwards. The first loud reading
        // alone does not trigger, later loud ones trigger within a second, and then the mic turns
        // off.
        micScript.add(1500);
        micScript.add(500);
        micLevel = 1500;
        assertTrue(within(2000, micScript::isEmpty));
        assertFalse(messages.contains(Const.kMSG_MIC_ABOVE_LEVEL));
        assertTrue(within(1000, () -> messages.contains(Const.kMSG_MIC_ABOVE_LEVEL)));
        assertTrue(within(1500, () -> !mic.GetMicOn()));

        messages.clear();
        // A level equal to the activation level counts as quiet. Nine such reads stop the mic
        // without a trigger, and the read count is reset so that only those reads are counted.
        micLevel = 1000;
        micReads.set(0);
        mic.do_start();
        assertTrue(within(6000, () -> messages.contains(Const.kMSG_MIC_STOPPED)));
        assertFalse(mic.GetMicOn());
        assertEquals(9, micReads.get());
        assertFalse(messages.contains(Const.kMSG_MIC_ABOVE_LEVEL));
        mic.EndThread();
    }
}
