/*
 * Opens each screen straight from an intent and checks that it stays open and shows its content:
 * Play for a saved item, Record for a new id, Help's paging and menu, and About's version and
 * link. The text and click helpers read and press Help's views by id and by visible text.
 */
package com.elralin.babysoother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;

/** Each screen opens from its intent, shows its layout and stays open: Help and About. */
public class ScreensTest extends HostTest {

    @Test
    public void playOpensForSavedTimer() {
        // Item 7 is saved first so Play finds a stored timer for the id in its intent data.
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
        // A new recording's name box starts with the first free internal voice name.
        assertEquals("Voice001(i)", ((TextView) record.findViewById(R.id.SoundName)).getText().toString());
    }

    String text(Help help, int id) {
        return ((TextView) help.findViewById(id)).getText().toString();
    }

    void click(Help help, String button) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for views whose text contains the label; the first match is
        // clicked, and none found throws.
        help.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void helpPagesWrapShowNumberMenuAndCloseWithoutView() {
        Help help = open(Help.class, "5");
        assertFalse(help.isFinishing());
        // Pages wrap: Next from 5 of 5 goes to 1, and two Previous from 1 reach 4.
        assertEquals("5 / 5", text(help, R.id.helppageno));
        assertEquals(help.getString(R.string.help_p5), text(help, R.id.helptext));
        click(help, "Next");
        assertEquals("1 / 5", text(help, R.id.helppageno));
        assertEquals(help.getString(R.string.help_t1), text(help, R.id.helpsubtitle));
        click(help, "Previous");
        click(help, "Previous");
        assertEquals("4 / 5", text(help, R.id.helppageno));
        assertEquals(help.getString(R.string.help_p4), text(help, R.id.helptext));

        // Menu item 2 starts About with ACTION_VIEW.
        shadowOf(help).clickMenuItem(2);
        Intent about = shadowOf(help).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertLinkMenus(help, 5, 4, 9);

        // Help started with no data finishes at once.
        assertTrue(start(Help.class, new Intent(app, Help.class)).get().isFinishing());
    }

    @Test
    public void aboutShowsPackageVersionLogoOpensWebAndMenu() {
        About about = open(About.class, "about");
        assertFalse(about.isFinishing());
        assertEquals("Version 10.0.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
        ViewGroup screen = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        // The layout's first child is the logo; clicking it opens About.kWebURL.
        screen.getChildAt(0).performClick();
        assertEquals(About.kWebURL, shadowOf(about).getNextStartedActivity().getDataString());
        assertLinkMenus(about, 5, 4, 9);
    }
}
