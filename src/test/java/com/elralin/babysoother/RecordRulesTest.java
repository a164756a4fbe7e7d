/*
 * Checks the file and numbering rules behind recording, on FileHandler and an opened Record
 * screen, without driving a recording. The tests cover where a new voice file goes and what it is
 * called, how a record time becomes text, how deleting an own sound renumbers the saved items, and
 * which files the voice folder cleanup removes.
 */
package com.elralin.babysoother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules that recording rests on: file numbering, the time text, deleting and resetting own sounds. */
public class RecordRulesTest extends HostTest {
    /**
     * Reads and writes the same stored items and folders the screens use.
     */
    final FileHandler files = new FileHandler();

    @Test
    public void newFileTakesFirstFreeNumberExternalWhenMountedAndPermittedElseInternal() throws IOException {
        Record record = open(Record.class, "1000");
        String internal = files.getInternalVoiceDir() + "/Voice001.3gp";
        // With no external storage mounted, the path is internal and the shown name carries the
        // (i) mark.
        assertEquals(internal, record.GetNewFilePath());
        assertEquals("Voice001(i)", record.gNextFreeVoiceFile);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage alone still gives the internal path; the write permission is also
        // needed.
        assertEquals(internal, record.GetNewFilePath());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(files.getExternalVoiceDir());
        assertEquals(dir + "/Voice001.3gp", record.GetNewFilePath());
        new File(dir, "Voice001.3gp").createNewFile();
        new File(dir, "Voice002.3gp").createNewFile();
        // With Voice001 and Voice002 taken, the first free number is 003.
        assertEquals(dir + "/Voice003.3gp", record.GetNewFilePath());
        assertEquals("Voice003", record.gNextFreeVoiceFile);
    }

    @Test
    public void recordTimeRoundsUpToSecondsAndCapsMinutesAt99() {
        // SetTimeString rounds any part of a second up: 1 ms shows 00:01, 1001 ms shows 00:02, and
        // 6000000 ms, which is 100 minutes, caps at 99:00.
        RecordView.RecordThread thread = ((RecordView) open(Record.class, "1000").findViewById(R.id.recordview)).getThread();
        assertEquals("00:00", thread.SetTimeString(0));
        assertEquals("00:01", thread.SetTimeString(1));
        assertEquals("00:02", thread.SetTimeString(1001));
        assertEquals("99:00", thread.SetTimeString(6000000));
    }

    @Test
    public void deleteNeedsTheRecordingAndShiftsLaterItemsUpToTheFirstGap() throws IOException {
        ListTest.ownSound(1000, "A", false);
        // Deleting an item that has no recording fails and keeps the item.
        assertFalse(files.DeleteListItem(1000, app));
        assertEquals("A", files.LoadTimer(1000).text_line);

        ListTest.ownSound(1000, "A", true);
        ListTest.ownSound(1001, "B", true);
        ListTest.ownSound(1002, "C", true);
        ListTest.ownSound(1004, "E", true);
        // Deleting 1000 moves 1001 to 1000 and 1002 to 1001, stopping at the gap at 1003; 1004
        // stays, and 1002 becomes the first free slot.
        assertTrue(files.DeleteListItem(1000, app));
        assertEquals("B", files.LoadTimer(1000).text_line);
        assertEquals("C", files.LoadTimer(1001).text_line);
        assertNull(files.LoadTimer(1002));
        assertEquals("E", files.LoadTimer(1004).text_line);
        assertEquals(1002, files.FindFirstFreeOwnSound());
    }

    @Test
    public void deleteVoiceFilesRemovesRecordingsAndReadMeOnly() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(files.getExternalVoiceDir());
        dir.mkdirs();
        for (String name : new String[] {"Voice001.3gp", "Voice002(i).3gp", Const.kReadMeFilename, "other.3gp"})
            new File(dir, name).createNewFile();
        // Of the four files, the two numbered recordings and the read-me are removed; other.3gp
        // and the folder remain.
        files.DeleteVoiceFiles(app);
        assertEquals(java.util.Arrays.asList("other.3gp"), java.util.Arrays.asList(dir.list()));
        assertTrue(dir.isDirectory());
    }
}
