package com.elralin.babysoother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;

/** Each screen opens from its intent, shows its layout and stays open. */
public class ScreensTest extends HostTest {

    @Test
    public void playOpensForSavedTimer() {
        ListObject item = new ListObject();
        item.text_line = "Rain";
        item.icon_line = "icon";
        item.sound_file = "white_noise";
        new FileHandler().SaveTimerToFile(7, item, true);
        Play play = open(Play.class, "7");
        assertFalse(play.isFinishing());
        assertEquals("Rain", ((TextView) play.findViewById(R.id.textListItem)).getText().toString());
        assertNotNull(play.findViewById(R.id.playview));
    }

    @Test
    public void recordOpensForNewId() {
        Record record = open(Record.class, "1000");
        assertFalse(record.isFinishing());
        assertEquals("Voice001(i)", ((TextView) record.findViewById(R.id.SoundName)).getText().toString());
    }

    @Test
    public void helpOpensOnPage() {
        Help help = open(Help.class, "3");
        assertFalse(help.isFinishing());
        assertEquals("3 / 5", ((TextView) help.findViewById(R.id.helppageno)).getText().toString());
        assertEquals(help.getText(R.string.help_t3), ((TextView) help.findViewById(R.id.helpsubtitle)).getText());
    }

    @Test
    public void aboutOpens() {
        About about = open(About.class, "about");
        assertFalse(about.isFinishing());
        assertEquals("Version 10.0.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
    }
}
