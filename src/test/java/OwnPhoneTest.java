/*
 * Starts one phone once for the whole class with the media from makeMedia, and drives it through
 * its own screens with no nearby phones. backHome runs after each test and returns to the saved
 * home form, pressing OK on alerts and Back elsewhere. marked reads an icon's top-left pixel to
 * tell a shared type or file from a hidden one, and marks turns a list into name and mark pairs.
 * All tests share the phone and its saved share policy, so the only test that changes shares ends
 * with the first-start policy back in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One phone with its own files and no nearby phones, pressed through its screens.
 */
public class OwnPhoneTest
{
    /**
     * A class rule: one home folder and its media serve every test.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * Captured once; backHome compares screens to it by identity, so it relies on the app showing
     * this same Form again.
     */
    private static Form homeForm;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.makeMedia(home.getRoot());
        Phone.start(home.getRoot(), false);
        homeForm = (Form) Phone.screen();
    }

    @After
    public void backHome() throws Exception
    {
        // If a screen has no Back or OK command, press throws an AssertionError instead of looping
        // forever.
        while (Phone.screen() != homeForm) {
            Phone.press(Phone.screen() instanceof Alert ? "OK" : "Back");
        }
    }

    static boolean marked(Image image)
    {
        int[] rgb = new int[1];
        // Reads one ARGB pixel at (0, 0) into rgb[0].
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Marked means green above 100 and red below 80: 0x00c000 gives green 192 and red 0, so it
        // is marked; 0xffa000 gives red 255, so it is not.
        return (rgb[0] >> 8 & 0xff) > 100 && (rgb[0] >> 16 & 0xff) < 80;
    }

    static List openOwn(int icon) throws Exception
    {
        Phone.select(homeForm.get(icon));
        // The display changes screens on its own thread, so this polls until a List is current.
        return (List) Phone.waitFor(() -> Phone.screen() instanceof List ? Phone.screen() : null);
    }

    static String marks(List list)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // Each name is followed by its mark and a space, as in "ant.png- beach.jpg-"; trim
            // drops the final space.
            b.append(list.getString(i)).append(marked(list.getImage(i)) ? "+ " : "- ");
        }
        return b.toString().trim();
    }

    @Test
    public void homeScreenShowsMyPhoneIconsAndNoNearbyPhones()
    {
        // The title is the string for key "8", then the three type icons, each with a spacer after
        // it, and an empty nearby section.
        assertEquals(LocalizedStrings.getString("8") + "\nMy Phone\n[ImageItem]\n[Spacer]\n[ImageItem]\n[Spacer]\n[ImageItem]\n[Spacer]\nNearby Phones(none)",
            Phone.text(homeForm));
        // first start: images none, music all, video none
        assertFalse(marked(((ImageItem) homeForm.get(1)).getImage()));
        // Icons 1, 3 and 5 are images, music and video.
        assertTrue(marked(((ImageItem) homeForm.get(3)).getImage()));
        assertFalse(marked(((ImageItem) homeForm.get(5)).getImage()));
    }

    @Test
    public void helpAboutAndDisclaimerShowTheirTexts() throws Exception
    {
        // Pairs of command label and string key.
        String[][] texts = { { "Help", "800" }, { "About", "27" }, { "Disclaimer", "28" } };
        for (String[] t : texts) {
            Phone.press(t[0]);
            Alert alert = (Alert) Phone.screen();
            assertEquals(LocalizedStrings.getString(t[1]), alert.getString());
            assertEquals(Alert.FOREVER, alert.getTimeout());
            // Each alert must be dismissed before the next command can be pressed on the home
            // form.
            backHome();
        }
    }

    @Test
    public void eachIconListsThatTypeFromEveryRootSortedWithShareMarks() throws Exception
    {
        // Images come from both roots and the sub folder, sorted by name alone: ant.png from root2
        // comes first and zebra.gif from sub comes last; notes.txt is left out.
        assertEquals("ant.png- beach.jpg- cat.png- zebra.gif-", marks(openOwn(1)));
        Phone.press("Help");
        assertEquals(LocalizedStrings.getString("802"), ((Alert) Phone.screen()).getString());
        backHome();
        // The upper-case ending of tune.MP3 still counts as music, and all music is shared on
        // first start.
        assertEquals("alpha.mid+ song.wav+ tune.MP3+", marks(openOwn(3)));
        backHome();
        assertEquals("clip.avi-", marks(openOwn(5)));
    }

    @Test
    public void toggleShareAllAndShareNoneAreSavedOnBack() throws Exception
    {
        List list = openOwn(5);
        // Share All and Share None change the marks at once, without leaving the list.
        Phone.press("Share All");
        assertEquals("clip.avi+", marks(list));
        Phone.press("Share None");
        assertEquals("clip.avi-", marks(list));
        Phone.press("Back");
        // Back saved Share None, so the video icon stays unmarked.
        assertFalse(marked(((ImageItem) homeForm.get(5)).getImage()));

        list = openOwn(1);
        list.setSelectedIndex(2, true);
        // Only the selected cat.png at index 2 changes.
        Phone.press("Toggle Share/Hide");
        assertEquals("ant.png- beach.jpg- cat.png+ zebra.gif-", marks(list));
        Phone.press("Back");
        // One shared image is enough to mark the images icon.
        assertTrue(marked(((ImageItem) homeForm.get(1)).getImage()));
        // The reopened list reads the saved single-file selection.
        assertEquals("ant.png- beach.jpg- cat.png+ zebra.gif-", marks(openOwn(1)));
        Phone.press("Share All");
        // The reopened list selects its first entry, so DOWN moves to beach.jpg, which Toggle then
        // hides.
        Phone.key(Canvas.DOWN);
        Phone.press("Toggle Share/Hide");
        assertEquals("ant.png+ beach.jpg- cat.png+ zebra.gif+", marks(list = (List) Phone.screen()));
        // Toggling beach.jpg again shares all four, and Back saves them all as shared.
        Phone.press("Toggle Share/Hide");
        Phone.press("Back");
        assertEquals("ant.png+ beach.jpg+ cat.png+ zebra.gif+", marks(openOwn(1)));
        // Share None restores the first-start image policy for the tests that follow.
        Phone.press("Share None");
        Phone.press("Back");
        assertFalse(marked(((ImageItem) homeForm.get(1)).getImage()));
    }

    @Test
    public void playShowsAnImage() throws Exception
    {
        // Index 1 is beach.jpg.
        openOwn(1).setSelectedIndex(1, true);
        Phone.key(Canvas.FIRE);
        // The image is added to the form after it appears, so this waits for the two-item form.
        Form playback = (Form) Phone.waitFor(() -> Phone.screen() instanceof Form && ((Form) Phone.screen()).size() == 2
            && ((Form) Phone.screen()).get(1) instanceof ImageItem ? Phone.screen() : null);
        assertEquals("Playing My Media\nbeach.jpg\n[ImageItem]", Phone.text(playback));
        assertEquals(30, ((ImageItem) playback.get(1)).getImage().getWidth());
    }

    @Test
    public void playPlaysASoundToItsEndAndReplays() throws Exception
    {
        openOwn(3).setSelectedIndex(1, true);
        Phone.key(Canvas.FIRE);
        Form playback = (Form) Phone.screen();
        // The length shows 0:01 from the start while the position counts from 0:00 up to 0:01 at
        // the end.
        Phone.waitFor(() -> Phone.text(playback).equals("Playing My Media\nsong.wav\n0:01\n[Spacer]\n0:00\n"));
        Phone.waitFor(() -> Phone.text(playback).equals("Playing My Media\nsong.wav\n0:01\n[Spacer]\n0:01\n"));
        Phone.press("Help");
        assertEquals(LocalizedStrings.getString("801"), ((Alert) Phone.screen()).getString());
        Phone.press("OK");
        // Play starts the finished sound again from 0:00.
        Phone.press("Play");
        Phone.waitFor(() -> Phone.text(playback).equals("Playing My Media\nsong.wav\n0:01\n[Spacer]\n0:00\n"));
        Phone.press("Back");
        assertTrue(Phone.screen() instanceof List);
    }

    @Test
    public void aFileThatCannotBeReadGoesBackWithTheError() throws Exception
    {
        List list = openOwn(3);
        // The file is deleted after the list was built, so the list still offers tune.MP3 but
        // opening it fails.
        assertTrue(new File(home.getRoot(), ".microemulator/filesystem/root1/tune.MP3").delete());
        list.setSelectedIndex(2, true);
        Phone.key(Canvas.FIRE);
        Alert alert = (Alert) Phone.waitFor(() -> Phone.screen() instanceof Alert ? Phone.screen() : null);
        assertEquals("Error", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().startsWith("Failed to play media file: "));
        Phone.press("OK");
        // The error leads back to the very List it was played from, not a new one.
        assertTrue(Phone.screen() == list);
        Phone.press("Back");
        assertTrue(Phone.screen() == homeForm);
    }
}
