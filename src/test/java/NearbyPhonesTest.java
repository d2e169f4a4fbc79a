/*
 * Runs an emulated Bluetooth radio on a daemon thread, then phone A as a child JVM driven line by
 * line through Phone.main, and phone B inside this JVM. Setup makes A share its images. The tests
 * then check, in name order, that B lists A with the right type marks, streams a sound, shows an
 * image, follows A when it withdraws its images, and drops A once A's process is killed. A's
 * process, its pipes and B's screen are shared by all tests, so each test relies on the state the
 * one before it left, with B back on its home form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Two phones on the emulated radio: A runs in a process of its own and shares its files; B, in
 * this JVM, finds A, browses and plays what A shares. The tests follow one another in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NearbyPhonesTest
{
    /**
     * A class rule, because A's process and B's home outlive each test; the phones get the sub
     * folders "a" and "b".
     */
    @ClassRule
    public static TemporaryFolder folders = new TemporaryFolder();

    /**
     * A's process and its pipes; onA writes one command to toA and reads its whole reply from
     * fromA, so only one exchange is in flight at a time.
     */
    private static Process phoneA;
    private static PrintStream toA;
    private static BufferedReader fromA;

    @BeforeClass
    public static void startRadioAndPhones() throws Exception
    {
        // The emulator server listens on RADIO_PORT, the same port Phone.start gives both phones
        // as bluecove.emu.rmiRegistryPort.
        Thread radio = new Thread(() -> {
            try {
                com.intel.bluetooth.emu.EmuServer.main(new String[] { "--port", Phone.RADIO_PORT });
            }
            catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
        });
        // As a daemon, this thread does not hold the JVM open once the tests end.
        radio.setDaemon(true);
        radio.start();
        // A fixed one-second pause gives the server time to listen before either phone connects;
        // nothing checks that it is ready.
        Thread.sleep(1000);

        File homeA = folders.newFolder("a");
        // The media must exist before A starts, since A lists its files from them.
        Phone.makeMedia(homeA);
        // The child runs Phone.main with the same class path and homeA as args[0]; stderr goes to
        // log.txt, so only screen text and "end" lines arrive on fromA.
        phoneA = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "Phone", homeA.getPath())
            .redirectError(new File(homeA, "log.txt")).start();
        // Autoflush makes each println reach A at once; otherwise onA would wait for a reply to a
        // command that is still buffered.
        toA = new PrintStream(phoneA.getOutputStream(), true);
        fromA = new BufferedReader(new InputStreamReader(phoneA.getInputStream()));
        // A shares all its images (and, as on every first start, all its music)
        onA("select 1");
        onA("press Share All");
        // Back saves the policy and returns A to its home form, whose text starts with the string
        // for key "8" and then "My Phone".
        assertTrue(onA("press Back").startsWith(LocalizedStrings.getString("8") + "\nMy Phone"));

        // B starts only after A shares, so its first discovery already sees A's list.
        Phone.start(folders.newFolder("b"), false);
    }

    @AfterClass
    public static void stopA()
    {
        phoneA.destroy();
    }

    /**
     * Joins the reply lines up to the "end" line with newlines: a reply "T", "My Phone", "end"
     * gives "T\nMy Phone". If A's stream closes, readLine gives null and equals throws a
     * NullPointerException.
     */
    static String onA(String press) throws Exception
    {
        toA.println(press);
        StringBuilder b = new StringBuilder();
        String line;
        while (!(line = fromA.readLine()).equals("end")) {
            b.append(b.length() > 0 ? "\n" : "").append(line);
        }
        return b.toString();
    }

    /**
     * B's home screen once it lists A with these icon marks, such as "+ + -".
     */
    static Form homeOfB(String marks) throws Exception
    {
        Form home = (Form) Phone.screen();
        // The bare home form has 8 items; with A listed it has 14: A's name at 8 and its image,
        // music and video icons at 9, 11 and 13. The marks string is built one icon at a time, so
        // "+ + -" means images and music are marked and video is not.
        Phone.waitFor(() -> home.size() == 14 && ((StringItem) home.get(8)).getText().startsWith("EmuDevice")
            && (OwnPhoneTest.marked(((ImageItem) home.get(9)).getImage()) ? "+" : "-")
            .concat(OwnPhoneTest.marked(((ImageItem) home.get(11)).getImage()) ? " +" : " -")
            .concat(OwnPhoneTest.marked(((ImageItem) home.get(13)).getImage()) ? " +" : " -").equals(marks));
        return home;
    }

    /**
     * Play on a list entry of A's, until the screen is done or an alert shows. The radio takes one
     * connection at a time from B to A's share service, so a play that meets discovery's list
     * fetch fails; the user then tries again.
     */
    static Displayable play(List list, int index, Predicate<Displayable> done) throws Exception
    {
        while (true) {
            list.setSelectedIndex(index, true);
            Phone.key(Canvas.FIRE);
            // Returns the screen once it is any alert or done accepts it; waitFor gives up after
            // 90 seconds.
            Displayable shown = Phone.waitFor(() -> Phone.screen() instanceof Alert || done.test(Phone.screen())
                ? Phone.screen() : null);
            // Only the busy-port alert is dismissed and retried; any other alert is returned,
            // which is how test c receives its expected failure.
            if (!Phone.text(shown).contains("Already connected to the same port")) {
                return shown;
            }
            Phone.press("OK");
        }
    }

    @Test
    public void a_bListsAByNameWithTheTypesItSharesMarked() throws Exception
    {
        // Images are marked by the setup's Share All, music by the first-start default, and video
        // is left unshared.
        Form home = homeOfB("+ + -");
        assertTrue(((StringItem) home.get(7)).getText().startsWith("Nearby Phones\n"));
    }

    @Test
    public void b_bBrowsesAsMusicAndPlaysASongStreamedFromA() throws Exception
    {
        // Item 11 is A's music icon.
        Phone.select(homeOfB("+ + -").get(11));
        List music = (List) Phone.screen();
        assertEquals(LocalizedStrings.getString("8") + "\nalpha.mid\nsong.wav\ntune.MP3", Phone.text(music));
        Phone.press("Help");
        assertTrue(((Alert) Phone.screen()).getString().equals(LocalizedStrings.getString("803")));
        Phone.press("OK");
        // Index 1 is song.wav; its 8000 one-byte samples at 8000 Hz make the "0:01" length that
        // the done test waits for.
        Form playback = (Form) play(music, 1, d -> Phone.text(d).contains("song.wav\n0:01\n"));
        // A has sent the file and closed it
        for (File fd : new File("/proc/" + Process.class.getMethod("pid").invoke(phoneA) + "/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("song.wav"));
        }
        assertTrue(playback.getTitle(), playback.getTitle().startsWith("Data From EmuDevice"));
        // Waits for the position to reach 0:01, the end of the one-second clip.
        Phone.waitFor(() -> Phone.text(playback).endsWith("song.wav\n0:01\n[Spacer]\n0:01\n"));
        Phone.press("Back");
        // Two Backs bring B back to its home form, where the next test begins.
        Phone.press("Back");
    }

    @Test
    public void c_anImageANoLongerSharesIsRefusedAndBFollowsTheChange() throws Exception
    {
        Phone.select(homeOfB("+ + -").get(9));
        List images = (List) Phone.screen();
        assertEquals(LocalizedStrings.getString("8") + "\nant.png\nbeach.jpg\ncat.png\nzebra.gif", Phone.text(images));
        // Index 1 is beach.jpg; done when the form holds the title item and an ImageItem.
        Form shown = (Form) play(images, 1, d -> d instanceof Form && ((Form) d).size() == 2
            && ((Form) d).get(1) instanceof ImageItem);
        // makeMedia writes every image 30 pixels wide, so the width shows the real file arrived.
        assertEquals(30, ((ImageItem) shown.get(1)).getImage().getWidth());
        Phone.press("Back");

        // A withdraws every image: it opens its image list, presses Share None, and Back saves the
        // change.
        onA("select 1");
        onA("press Share None");
        onA("press Back");
        // Index 2 is cat.png; done never holds, so only an alert ends the wait, since A now
        // refuses the file.
        Alert error = (Alert) play(images, 2, d -> false);
        assertTrue(error.getString(), error.getString().startsWith("Failed to play media file: "));
        Phone.press("OK");
        // B fetches A's list again and empties the open image list to match.
        Phone.waitFor(() -> images.size() == 0);
        Phone.press("Back");
        homeOfB("- + -");
    }

    @Test
    public void d_aPhoneThatLeavesDisappearsAfterTheTimeout() throws Exception
    {
        // Starts from the marks test c left.
        homeOfB("- + -");
        // After A dies, waitFor's 90 seconds must cover B's timeout for a silent phone.
        phoneA.destroy();
        Phone.waitFor(() -> Phone.text(Phone.screen()).endsWith("\nNearby Phones(none)"));
        assertFalse(Phone.text(Phone.screen()).contains("EmuDevice"));
    }
}
