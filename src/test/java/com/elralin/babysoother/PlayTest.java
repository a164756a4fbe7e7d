/*
 * Drives the Play screen and its background service under Robolectric, always starting from the
 * list's first row, which is stored item 1, "White noise". playFromList fills controller, play and
 * view, and the @After method tears the activity down only if a test left it alive. Assertions
 * read what the user would see and what is kept: the host display's text, the last drawn canvas
 * frame, the timer saved on file, the service's state and private view fields read by reflection.
 * A tap is a press and release at one point, followed by 100 ms of frames.
 */
package com.elralin.babysoother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.content.Intent;
import android.graphics.RectF;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

/** The Play screen and its background service. */
public class PlayTest extends HostTest {
    ActivityController<Play> controller;
    Play play;
    /**
     * The custom view that draws the screen; taps, time-editor rectangles and mic level presses
     * are sent to it.
     */
    PlayView view;

    /** Opens Play as a tap on the list's row opens it. */
    void playFromList(int row) {
        // Clicking the row does not run Play; the shadow only records the intent the list would
        // start.
        List list = launch().get();
        shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(row);
        // Play is started from that recorded intent, so it gets the same action and data a real
        // tap on the row sends.
        controller = start(Play.class, shadowOf(list).getNextStartedActivity());
        play = controller.get();
        view = play.findViewById(R.id.playview);
        // Lets the first frames run so shown() and the canvas hold a drawn screen before the test
        // reads them.
        pass(100);
    }

    @After
    public void leave() {
        // Tests may already have finished Play with Back or left it paused, so teardown runs only
        // while a controller exists and the activity is not yet destroyed.
        if (controller != null && !play.isDestroyed()) controller.pause().stop().destroy();
    }

    static void tap(PlayView view, float x, float y) {
        // Both events use time 0 and the same point, so the view sees a press and release with no
        // movement between them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        pass(100); // frames after the release end the held speed-up
    }

    String shown() {
        // Text the host display gathered from the view's drawing; tests search it for clock
        // strings such as 00:02.
        return HostDisplay.of(view).shown();
    }

    /**
     * Point 240,300 toggles playback: the first tap starts the first MediaPlayer created, and a
     * second tap pauses it.
     */
    @Test
    public void tapPlaysAndPausesWithTimeAndProgressAndBackResets() {
        playFromList(0);
        assertTrue(shown(), shown().contains("Tap to play"));
        tap(view, 240, 300);
        // The clock reaching 00:02 within 3 s shows the time advances while playing.
        assertTrue(shown(), within(3000, () -> shown().contains("00:02")));
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        // A right edge past the left edge means the progress bar has some length drawn.
        float bar = view.gProgressCurrentRectF.right;
        assertTrue(bar > view.gProgressCurrentRectF.left);
        tap(view, 240, 300);
        assertTrue(within(1000, () -> !player.isPlaying()));
        // After the pause settles, another half second must leave the screen text unchanged, so
        // neither the clock nor the bar moves while paused.
        pass(200);
        String paused = shown();
        pass(500);
        assertEquals(paused, shown());
        // Back finishes the activity and rewinds the player to position 0.
        play.onBackPressed();
        assertTrue(play.isFinishing());
        assertEquals(0, player.getCurrentPosition());
    }

    static Button dialogButton(String text) {
        // The dialog's buttons sit in its custom area, not in the standard button bar.
        ViewGroup buttons = (ViewGroup) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.custom);
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, so several views
        // can match.
        buttons.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // When several views match, the last one found is clicked; with no match, get(-1) throws
        // and fails the test.
        return (Button) found.get(found.size() - 1);
    }

    String label() {
        // The play-mode button's label, which names the mode picked last.
        return play.gButton_PlayMode.getText().toString();
    }

    ListObject saved() {
        // Reads item 1 back from the stored file, so assertions check what was saved rather than
        // what the screen shows.
        return new FileHandler().LoadTimer(1);
    }

    /**
     * The sign of loop_time marks the mode: Continuous stores -60000 with looping on, and a timed
     * mode stores +60000 with looping on.
     */
    @Test
    public void playModeDialogSetsSignAndLoopingSavesAndLabels() {
        playFromList(0);
        assertEquals("Play mode", label());
        play.gButton_PlayMode.performClick();
        dialogButton("Continuous").performClick();
        assertEquals(-60000, saved().loop_time);
        assertTrue(saved().looping);
        assertEquals("Continuous", label());

        play.gButton_PlayMode.performClick();
        dialogButton("Play for 1 min").performClick();
        assertEquals(60000, saved().loop_time);
        assertTrue(saved().looping);
        // The timed label ends with a space, unlike the dialog button's text.
        assertEquals("Play for 1 min ", label());

        play.gButton_PlayMode.performClick();
        dialogButton("Play once").performClick();
        // Play once keeps the previous 60000 and only turns looping off.
        assertEquals(60000, saved().loop_time);
        assertFalse(saved().looping);
        assertEquals("Play once", label());

        play.gButton_PlayMode.performClick();
        // Change time opens the on-screen editor and already switches back to timed looping with
        // the timed label.
        dialogButton("Change time").performClick();
        assertTrue(view.IsEditTimeMode());
        assertTrue(saved().looping);
        assertEquals("Play for 1 min ", label());
    }

    void tapRect(String name) throws Exception {
        // Reflection reaches PlayView's private rectangles; a wrong name throws
        // NoSuchFieldException and fails the test.
        Field field = PlayView.class.getDeclaredField(name);
        field.setAccessible(true);
        RectF rect = (RectF) field.get(view);
        // Tapping the rectangle's centre hits the digit control it bounds.
        tap(view, rect.centerX(), rect.centerY());
    }

    @Test
    public void timeEditorWrapsDigitsOkStoresMsCancelRestores() throws Exception {
        playFromList(0);
        // an item played once with no time gets one minute on Edit Time; after Cancel it plays for it
        tap(view, 240, 300);
        pass(SOUND_MS + 500);
        // Menu.FIRST + 6 opens Edit Time; Cancel straight after still leaves loop_time at 60000.
        shadowOf(play).clickMenuItem(Menu.FIRST + 6);
        play.gButton_Cancel.performClick();
        assertEquals(60000, saved().loop_time);
        tap(view, 240, 300);
        pass(SOUND_MS + 1000);
        // Counting down from 01:00, a second or more of play shows 00:5x, and a player is still
        // running.
        assertTrue(shown(), shown().contains("00:5"));
        assertTrue(players.stream().anyMatch(MediaPlayer::isPlaying));
        shadowOf(play).clickMenuItem(Menu.FIRST + 6);
        assertTrue(view.IsEditTimeMode());
        assertEquals(View.VISIBLE, play.gButton_OK.getVisibility());
        // The display text lists each drawn piece followed by '|', so the editor's digits come one
        // per piece: 0,1,:,0,0 is 01:00.
        assertTrue(shown(), within(1000, () -> shown().startsWith("0|1|:|0|0|")));
        // From 01:00: ten-minutes plus gives 11:00, minutes minus 10:00, ten-seconds minus wraps 0
        // to 5 for 10:50, and seconds minus wraps 0 to 9 for 10:59, with no borrow between digits.
        tapRect("gTenMinPlusRect");
        tapRect("gMinsMinusRect");
        tapRect("gTenSecMinusRect");
        tapRect("gSecMinusRect");
        assertTrue(shown(), within(1000, () -> shown().startsWith("1|0|:|5|9|")));
        play.gButton_OK.performClick();
        // OK stores the edited time in milliseconds: 10 × 60000 + 59 × 1000 = 659000.
        assertEquals(659000, saved().loop_time);
        assertEquals("Play for 10 mins 59 secs", label());
        assertFalse(view.IsEditTimeMode());

        // A second edit that is cancelled leaves the stored value and label unchanged, and
        // reopening the editor shows 10:59 again, not the cancelled digits.
        shadowOf(play).clickMenuItem(Menu.FIRST + 6);
        tapRect("gSecPlusRect");
        tapRect("gTenMinPlusRect");
        play.gButton_Cancel.performClick();
        assertEquals(659000, saved().loop_time);
        assertEquals("Play for 10 mins 59 secs", label());
        shadowOf(play).clickMenuItem(Menu.FIRST + 6);
        assertTrue(shown(), within(1000, () -> shown().startsWith("1|0|:|5|9|")));
    }

    /** Whether the last frame shows the mic dot lit (red) or off (grey). */
    Boolean micDot() {
        // Only the first circle drawn in the last frame is checked; null means that frame drew no
        // circle.
        ShadowLegacyCanvas canvas = (ShadowLegacyCanvas) Shadow.extract(HostDisplay.of(view).holder.lastFrame);
        if (!canvas.hasDrawnCircle()) return null;
        return canvas.getDrawnCircle(0).paint.getColor() == Color.RED;
    }

    void tickSoundActivation() {
        // A click toggles the box as a user tap would, which starts the microphone permission
        // check.
        play.gCheckBox_SoundAct.performClick();
    }

    @Test
    public void soundActivationAsksForMicLoudSamplesStartSoundQuietOnesSleepTheMic() {
        playFromList(0);
        tickSoundActivation();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(play).getLastRequestedPermission().requestedPermissions[0]);
        // The denied result is delivered with request code 104, the code Play handles for this
        // request.
        play.onRequestPermissionsResult(104, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(play.gCheckBox_SoundAct.isChecked());
        assertEquals("Microphone permission is needed to listen for a crying baby!", ShadowToast.getTextOfLatestToast());

        // With the permission already granted, ticking the box needs no request and the service
        // turns the mic on.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tickSoundActivation();
        assertTrue(play.gCheckBox_SoundAct.isChecked());
        assertTrue(within(1000, service::GetMicOn));
        assertTrue(within(1000, () -> micDot() == Boolean.TRUE));
        // micLevel is the sample level the host feeds the microphone; 3000 is loud enough to start
        // the sound.
        micLevel = 3000;
        assertTrue(within(2000, () -> !players.isEmpty() && players.get(0).isPlaying()));
        // Silence lets the sound end; the mic comes back on, stays on for at least 3 s more, then
        // goes off and the dot turns grey.
        micLevel = 0;
        assertTrue(within(5000, () -> !players.get(0).isPlaying()));
        assertTrue(within(1500, service::GetMicOn));
        pass(3000);
        assertTrue(service.GetMicOn());
        assertTrue(within(3000, () -> !service.GetMicOn()));
        assertTrue(within(1000, () -> micDot() == Boolean.FALSE));
    }

    MenuItem menuItem(int id) {
        // A fresh menu passed through both create and prepare shows each item's enabled state for
        // the activity's current state.
        Menu menu = new RoboMenu(play);
        play.onCreateOptionsMenu(menu);
        play.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    @Test
    public void micLevelEditorShowsMeterMovesLevelAndKeepsItInPreferences() {
        playFromList(0);
        final int micLevelMenu = Menu.FIRST + 7;
        // The mic level item, Menu.FIRST + 7, stays disabled until sound activation is on.
        assertFalse(menuItem(micLevelMenu).isEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tickSoundActivation();
        pass(100);
        assertTrue(menuItem(micLevelMenu).isEnabled());
        micLevel = 2700;
        shadowOf(play).clickMenuItem(micLevelMenu);
        // The service reports the sampled level, 2700 here.
        assertTrue(within(1000, () -> service.GetMicLevel() == 2700));
        // the newest sample, in the rightmost column, reaches up to 2700 of 5400: half the height
        assertTrue(within(1000, () -> ((ShadowLegacyCanvas) Shadow.extract(HostDisplay.of(view).holder.lastFrame))
                .getDrawnLine(HostDisplay.WIDTH - 1).stopY == 400f));

        // A tap in the upper part raises the level by one step of 10, from the default 1000 to
        // 1010.
        tap(view, 400, 100);
        assertEquals(1010, view.getSoundActivationLevel());
        // Holding the press keeps raising the level past 1100 until it is released.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0));
        assertTrue(within(3000, () -> view.getSoundActivationLevel() > 1100));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 100, 0));
        // Cancel brings back the level from before the editor opened.
        play.gButton_Cancel.performClick();
        assertEquals(1000, view.getSoundActivationLevel());

        shadowOf(play).clickMenuItem(micLevelMenu);
        tap(view, 400, 700);
        // Back in the mic level editor also drops the change, and it closes the editor without
        // finishing Play.
        play.onBackPressed();
        assertEquals(1000, view.getSoundActivationLevel());
        assertFalse(play.isFinishing());

        shadowOf(play).clickMenuItem(micLevelMenu);
        tap(view, 400, 700);
        // A tap in the lower part lowers by 10, and OK keeps 1000 - 10 = 990.
        play.gButton_OK.performClick();
        assertEquals(990, view.getSoundActivationLevel());
        // Stopping writes the level to the activity's preferences under MIClevel, and a new Play
        // started from the same intent reads it back.
        controller.pause().stop();
        assertEquals(990, play.getPreferences(0).getInt("MIClevel", 0));
        Play again = start(Play.class, play.getIntent()).get();
        assertEquals(990, ((PlayView) again.findViewById(R.id.playview)).getSoundActivationLevel());
    }

    @Test
    public void muteAllNeedsPolicyAccessMutesUnmutesOnLeavingAndMutesOnReturn() {
        playFromList(0);
        AudioManager audio = (AudioManager) play.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Alarm volume 5 is set first so the test can see it go to 0 and come back.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        play.gCheckBox_MuteAll.performClick();
        // Without policy access, ticking Mute all opens the notification policy settings for a
        // result.
        Intent settings = shadowOf(play).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.getAction());
        // A cancelled result unticks the box and shows a toast.
        shadowOf(play).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(play.gCheckBox_MuteAll.isChecked());
        assertEquals("permission is needed to mute all sounds!", ShadowToast.getTextOfLatestToast());

        play.gCheckBox_MuteAll.performClick();
        // Access is granted before the OK result arrives, so its handler can mute: silent ringer,
        // muted notification and system streams, alarm at 0.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        shadowOf(play).receiveResult(shadowOf(play).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // Leaving the screen undoes the muting, gives back alarm volume 5 and shows the unmute
        // warning.
        controller.pause().stop();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(app.getString(R.string.unmuteall_warning), ShadowToast.getTextOfLatestToast());

        // Returning mutes again, and the box stays ticked.
        controller.start();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(play.gCheckBox_MuteAll.isChecked());
    }

    Notification ongoing() {
        // The shadow manager lists posted notifications; the first is taken, or null when none is
        // posted.
        java.util.List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    int statusIcon(Notification notification) {
        // Inflates the notification's RemoteViews into a throwaway parent to read what it shows,
        // asserts the item's title, and returns the resource id the status image came from.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("White noise", ((TextView) shown.findViewById(R.id.text)).getText().toString());
        return shadowOf(((ImageView) shown.findViewById(R.id.imageStatus)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void leavingWhilePlayingKeepsSoundWithOngoingNotificationThatReopensPlay() {
        playFromList(0);
        tap(view, 240, 300);
        assertTrue(within(1000, () -> !players.isEmpty() && players.get(0).isPlaying()));
        // Pausing Play while it plays leaves the sound running and posts an ongoing notification
        // with the play icon.
        controller.pause();
        idle();
        Notification notification = ongoing();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.icon_play, statusIcon(notification));
        // Its content intent reopens Play with the notifier action and item id 1 as data.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Play.class.getName(), reopen.getComponent().getClassName());
        assertEquals(Const.kACTION_NOTIFIER_PLAY, reopen.getAction());
        assertEquals("1", reopen.getDataString());

        // Screen off keeps the same notification; screen on still shows the play icon.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(notification, ongoing());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(R.drawable.icon_play, statusIcon(ongoing()));
        // Within 5 s the notification is removed and the player has stopped.
        assertTrue(within(5000, () -> ongoing() == null));
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void serviceRecreatedWithMonitoringOnReloadsTimerAndListensAtStoredLevel() {
        playFromList(0);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tickSoundActivation();
        pass(100);
        controller.pause();
        idle();
        // With sound activation on, the notification shows the record icon instead of the play
        // icon.
        assertEquals(R.drawable.icon_record, statusIcon(ongoing()));
        // The old service is cleared first, so any listening below comes from the new one.
        service.Clear();

        // A service created without an intent reloads the stored item and turns the mic on by
        // itself.
        BackgroundService recreated = Robolectric.buildService(BackgroundService.class).create().get();
        assertEquals("White noise", recreated.getListItem().text_line);
        assertTrue(within(1000, recreated::GetMicOn));
        // Against the stored level, 900 starts no player within a second, while 1100 starts one.
        micLevel = 900;
        pass(1000);
        assertEquals(0, players.size());
        micLevel = 1100;
        assertTrue(within(2000, () -> !players.isEmpty() && players.get(0).isPlaying()));
        // The recreated service is cleared as well before the test ends.
        recreated.Clear();
    }

    @Test
    public void menusOpenHelpByModeRatePublisherWebAndRestartReloadsItem() {
        playFromList(0);
        // Help opens page 2 from plain play, page 3 from the time editor and page 4 from the mic
        // level editor.
        shadowOf(play).clickMenuItem(Menu.FIRST + 2);
        assertEquals("2", shadowOf(play).getNextStartedActivity().getDataString());
        shadowOf(play).clickMenuItem(Menu.FIRST + 6);
        shadowOf(play).clickMenuItem(Menu.FIRST + 2);
        assertEquals("3", shadowOf(play).getNextStartedActivity().getDataString());
        play.gButton_Cancel.performClick();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tickSoundActivation();
        shadowOf(play).clickMenuItem(Menu.FIRST + 7);
        shadowOf(play).clickMenuItem(Menu.FIRST + 2);
        Intent help = shadowOf(play).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        assertEquals("4", help.getDataString());
        assertLinkMenus(play, Menu.FIRST + 4, Menu.FIRST + 3, Menu.FIRST + 8);

        // State is saved, then Play is rebuilt from it with an intent whose data points at item
        // 99.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Intent lost = new Intent(Intent.ACTION_VIEW, Uri.parse("99"), app, Play.class);
        Play restarted = Robolectric.buildActivity(Play.class, lost).setup(saved).get();
        assertFalse(restarted.isFinishing());
        // The rebuilt screen stays open and shows the saved item's title, not anything from item
        // 99.
        assertEquals("White noise", ((TextView) restarted.findViewById(R.id.textListItem)).getText().toString());
    }
}
