/*
 * Tests the launcher List against the timer files: the rows it shows, the screen and id that a tap
 * or menu item starts, the long-press menu and delete, reset, and the ad settings item. ownSound
 * writes an own-sound timer whose sound file is in the data folder and exists only when recorded
 * is true. rows reads the adapter's strings, and started takes the next intent the screen started.
 */
package com.elralin.babysoother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import com.google.ads.consent.ConsentInformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The launcher list of sounds. */
public class ListTest extends HostTest {

    List launchList() {
        return launch().get();
    }

    static java.util.List<String> rows(List list) {
        ListView view = list.findViewById(R.id.list);
        java.util.List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) rows.add((String) view.getItemAtPosition(i));
        return rows;
    }

    static ListObject ownSound(int id, String name, boolean recorded) throws IOException {
        ListObject item = new ListObject();
        item.text_line = name;
        item.icon_line = "icon_microphone";
        item.sound_file = new File(DATA, name + ".3gp").getAbsolutePath();
        if (recorded) new File(item.sound_file).createNewFile();
        new FileHandler().SaveTimerToFile(id, item, true);
        return item;
    }

    Intent started(List list) {
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void launchWritesBuiltInsKeepsChangedTimerListsOwnSoundsAndWarnsOnce() throws IOException {
        ListObject changed = new ListObject();
        changed.text_line = "My rain";
        changed.sound_file = "white_noise";
        // Timer 1 is written before launch, so its text must survive the non-overwriting save at
        // creation.
        new FileHandler().SaveTimerToFile(1, changed, true);
        ownSound(1000, "Lullaby", true);
        ownSound(1001, "Gone", false);
        ownSound(1002, "Hum", true);
        List list = launchList();
        // The three built-ins come first in id order, then the own sounds. Gone, which has no
        // file, is left out, while Hum after it is still listed because its timer exists.
        assertEquals(java.util.Arrays.asList("My rain", "Pink noise", "Brown noise", "Lullaby", "Hum"), rows(list));
        assertEquals("brown_noise", new FileHandler().LoadTimer(3).sound_file);
        boolean warned = false;
        for (Dialog d : ShadowDialog.getShownDialogs())
            warned |= "For your information".equals(shadowOf((AlertDialog) d).getTitle().toString());
        assertTrue(warned);
    }

    @Test
    public void tapOpensPlayForTheRowsId() throws IOException {
        ownSound(1000, "Lullaby", true);
        List list = launchList();
        // Position 3 is the first row after the three built-ins, which here is id 1000.
        shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(3);
        Intent play = started(list);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Play.class.getName(), play.getComponent().getClassName());
        assertEquals("1000", play.getDataString());
    }

    @Test
    public void ownSoundOpensRecordForFirstFreeIdAndIsListedOnReturn() throws IOException {
        ownSound(1000, "Lullaby", true);
        List list = launchList();
        shadowOf(list).clickMenuItem(Const.kMENU_OWNSOUND);
        Intent record = started(list);
        assertEquals(Record.class.getName(), record.getComponent().getClassName());
        // 1000 is taken, so the next free own id is 1001.
        assertEquals("1001", record.getDataString());
        ownSound(1001, "Hum", true);
        // Pausing and resuming runs LoadList again, which picks up the timer written meanwhile as
        // row 4.
        list.onPause();
        list.onResume();
        assertEquals("Hum", rows(list).get(4));
    }

    java.util.List<String> contextMenu(List list, int position) {
        ListView view = list.findViewById(R.id.list);
        // The context menu appears as a dialog, and its list items are read as the menu labels.
        view.showContextMenuForChild(view.getChildAt(position));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        java.util.List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            items.add(menu.getListView().getItemAtPosition(i).toString());
        return items;
    }

    void choose(int item) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(item);
        idle();
    }

    @Test
    public void longPressOffersDeleteForOwnSoundsAndLaterOnesMoveUp() throws IOException {
        ListObject first = ownSound(1000, "Lullaby", true);
        ownSound(1001, "Hum", true);
        List list = launchList();
        // Row 0 is a built-in, so it offers only Play; row 3 is own sound 1000, so it also offers
        // Delete.
        assertEquals(java.util.Arrays.asList("Play"), contextMenu(list, 0));
        assertEquals(java.util.Arrays.asList("Play", "Delete"), contextMenu(list, 3));
        // Choosing Delete removes Lullaby's file. The test expects Hum to move from 1001 down to
        // 1000 and the list to shrink to four rows.
        choose(1);
        assertFalse(new File(first.sound_file).exists());
        assertEquals("Hum", new FileHandler().LoadTimer(1000).text_line);
        assertNull(new FileHandler().LoadTimer(1001));
        assertEquals(4, rows(list).size());
        contextMenu(list, 3);
        // Play on the same row now starts id 1000, which holds Hum.
        choose(0);
        assertEquals("1000", started(list).getDataString());
        // a timer that cannot be read fails to delete and is kept
        File unreadable = new File(new FileHandler().TimerFilename(1001));
        unreadable.createNewFile();
        assertFalse(new FileHandler().DeleteListItem(1001, list));
        assertTrue(unreadable.exists());
    }

    @Test
    public void resetRemovesOwnSoundsAndRewritesBuiltIns() throws IOException {
        List list = launchList();
        // Timer 2 is changed after launch, so only the overwrite during reset can bring back "Pink
        // noise".
        ListObject changed = new FileHandler().LoadTimer(2);
        changed.text_line = "Changed";
        new FileHandler().SaveTimerToFile(2, changed, true);
        ownSound(1000, "Lullaby", true);
        ListObject recording = ownSound(1001, "Hum", false);
        RECORDINGS.mkdir(); // as Record makes it
        // The second own sound's recording is placed in the recordings folder, so the test can
        // check that reset deletes voice files there.
        recording.sound_file = new File(RECORDINGS, "Voice001.3gp").getPath();
        new File(recording.sound_file).createNewFile();
        new FileHandler().SaveTimerToFile(1001, recording, true);
        shadowOf(list).clickMenuItem(Const.kMENU_RESET);
        assertNull(new FileHandler().LoadTimer(1000));
        assertNull(new FileHandler().LoadTimer(1001));
        assertFalse(new File(recording.sound_file).exists());
        assertEquals(java.util.Arrays.asList("White noise", "Pink noise", "Brown noise"), rows(list));
    }

    @Test
    public void helpOpensPageOneAndAdSettingsOnlyInEeaOrUnknown() {
        List list = launchList();
        shadowOf(list).clickMenuItem(Const.kMENU_HELP);
        Intent help = started(list);
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        assertEquals("1", help.getDataString());

        // A fresh menu is built each time because onCreateOptionsMenu decides on the ad settings
        // item when it runs.
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(Const.kMENU_AD_SETTINGS));
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(list).clickMenuItem(Const.kMENU_AD_SETTINGS);
        idle();
        // Choosing ad settings shows exactly one more dialog, the consent form.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

        // Once the location is outside the EEA, the rebuilt menu lacks the item.
        ConsentInformation.getInstance(list).setRequestLocationInEeaOrUnknown(false);
        menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(Const.kMENU_AD_SETTINGS));
    }
}
