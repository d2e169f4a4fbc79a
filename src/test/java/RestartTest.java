/*
 * Each test gets a fresh home from the rule and starts the MIDlet again in this JVM. The first
 * sets a share policy, plays a sound, exits while logging MicroEmulator's messages, then restarts
 * on the same home to check that the policy was stored. The second starts with no media and
 * toggles an empty list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RestartTest
{
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void exitEndsTheAppAndTheSharePolicyIsThereAfterARestart() throws Exception
    {
        Phone.makeMedia(home.getRoot());
        Phone.start(home.getRoot(), false);
        // Opens the images icon and shares all four.
        Phone.select(((Form) Phone.screen()).get(1));
        Phone.press("Share All");
        Phone.press("Back");
        // Index 1 of the music list is song.wav; Toggle hides it.
        Phone.select(((Form) Phone.screen()).get(3));
        ((List) Phone.screen()).setSelectedIndex(1, true);
        Phone.press("Toggle Share/Hide");
        // a sound played and the app ended: no file connection is left open
        StringBuilder warnings = new StringBuilder();
        // The appender is added before playback, so anything logged up to the exit lands in
        // warnings.
        org.microemu.log.Logger.addAppender(event -> warnings.append(event.getMessage()));
        Phone.key(Canvas.FIRE);
        Phone.waitFor(() -> Phone.text(Phone.screen()).contains("song.wav\n0:01"));
        Phone.press("Back");
        Phone.press("Back");
        Phone.press("Exit");
        assertFalse(Phone.running());
        assertFalse(warnings.toString(), warnings.toString().contains("open file connections"));

        // The same home holds the record store written with "--rms file", so the policy is read
        // back from it.
        Phone.start(home.getRoot(), false);
        assertTrue(Phone.running());
        Form homeForm = (Form) Phone.screen();
        assertTrue(OwnPhoneTest.marked(((ImageItem) homeForm.get(1)).getImage()));
        Phone.select(homeForm.get(1));
        assertEquals("ant.png+ beach.jpg+ cat.png+ zebra.gif+", OwnPhoneTest.marks((List) Phone.screen()));
        Phone.press("Back");
        Phone.select(homeForm.get(3));
        // Only song.wav stays hidden; the rest of the music keeps its first-start sharing.
        assertEquals("alpha.mid+ song.wav- tune.MP3+", OwnPhoneTest.marks((List) Phone.screen()));
    }

    @Test
    public void toggleOnAnEmptyListDoesNothing() throws Exception
    {
        // No makeMedia here, so every list is empty.
        Phone.start(home.getRoot(), false);
        Phone.select(((Form) Phone.screen()).get(5));
        List videos = (List) Phone.screen();
        Phone.press("Toggle Share/Hide");
        // With no entry to toggle, the same list stays on screen and stays empty.
        assertTrue(Phone.screen() == videos && videos.size() == 0);
        Phone.press("Back");
        Phone.press("Exit");
    }
}
