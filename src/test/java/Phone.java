import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MainMidlet on MicroEmulator's headless phone in this JVM and presses it as a user would:
 * commands from the menu, keys, and the select key on an item. Run as a program, it starts a phone
 * in its own folder and takes the same presses from standard input, one a line.
 */
public class Phone
{
    public static final String RADIO_PORT = "8790";

    /**
     * Starts the phone with user.home at home; FileConnection is there unless noFiles.
     */
    public static void start(File home, boolean noFiles) throws Exception
    {
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", RADIO_PORT);
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file"));
        if (!noFiles) {
            args.addAll(Arrays.asList("--impl", "org.microemu.cldc.file.FileSystem"));
        }
        args.add("MainMidlet");
        Headless.main(args.toArray(new String[0]));
        waitFor(() -> screen() != null);
    }

    public static boolean running()
    {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet");
    }

    public static Displayable screen()
    {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    public static <T> T waitFor(Callable<T> what) throws Exception
    {
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            T value = null;
            try {
                value = what.call();
            }
            catch (RuntimeException e) {
            }
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen shows " + text(screen()));
            }
            Thread.sleep(200);
        }
    }

    /**
     * Picks the command with this label from the screen's menu.
     */
    public static void press(String label) throws Exception
    {
        Displayable d = screen();
        for (Object c : (Vector<?>) call(Displayable.class, "getCommands", d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) call(Displayable.class, "getCommandListener", d))
                    .commandAction((Command) c, d);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + text(d));
    }

    /**
     * Presses a key by its game action, such as Canvas.DOWN or Canvas.FIRE.
     */
    public static void key(int gameAction) throws Exception
    {
        Method code = Display.class.getDeclaredMethod("getKeyCode", int.class);
        code.setAccessible(true);
        Method press = Displayable.class.getDeclaredMethod("keyPressed", int.class);
        press.setAccessible(true);
        press.invoke(screen(), code.invoke(null, gameAction));
        settle();
    }

    /**
     * The select key on a form item, as when it has the focus.
     */
    public static void select(Item item) throws Exception
    {
        call(Item.class, "select", item);
        settle();
    }

    /**
     * The display changes screens on its own thread: give it time to.
     */
    private static void settle() throws InterruptedException
    {
        Thread.sleep(300);
    }

    /**
     * The strings of a form, list or alert, one a line.
     */
    public static String text(Displayable d)
    {
        StringBuilder b = new StringBuilder(d == null ? "nothing" : String.valueOf(d.getTitle()));
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                b.append('\n').append(item instanceof StringItem ? ((StringItem) item).getText().trim() : "[" + item.getClass().getSimpleName() + "]");
            }
        }
        else if (d instanceof javax.microedition.lcdui.List) {
            for (int i = 0; i < ((javax.microedition.lcdui.List) d).size(); i++) {
                b.append('\n').append(((javax.microedition.lcdui.List) d).getString(i));
            }
        }
        else if (d instanceof javax.microedition.lcdui.Alert) {
            b.append('\n').append(((javax.microedition.lcdui.Alert) d).getString());
        }
        return b.toString();
    }

    private static Object call(Class<?> type, String name, Object target) throws Exception
    {
        Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /**
     * Two file system roots: images, sounds and videos of every kind MediaFiles keeps, one in a
     * sub folder, and a text file it leaves out.
     */
    public static void makeMedia(File home) throws Exception
    {
        File root = new File(home, ".microemulator/filesystem/root1");
        File sub = new File(root, "sub");
        File root2 = new File(home, ".microemulator/filesystem/root2");
        sub.mkdirs();
        root2.mkdirs();
        image(new File(root, "beach.jpg"), "jpg", 0x0000ff);
        image(new File(root, "cat.png"), "png", 0xffa000);
        image(new File(sub, "zebra.gif"), "gif", 0x808080);
        image(new File(root2, "ant.png"), "png", 0xff0000);
        byte[] pcm = new byte[8000];
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(
            new java.io.ByteArrayInputStream(pcm), new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false),
            pcm.length), javax.sound.sampled.AudioFileFormat.Type.WAVE, new File(root, "song.wav"));
        javax.sound.midi.Sequence midi = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 24);
        midi.createTrack().add(new javax.sound.midi.MidiEvent(
            new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.NOTE_OFF, 0, 60, 0), 48));
        javax.sound.midi.MidiSystem.write(midi, 0, new File(root2, "alpha.mid"));
        write(new File(root, "tune.MP3"), "ID3");
        write(new File(sub, "clip.avi"), "RIFF AVI ");
        write(new File(root, "notes.txt"), "not media");
    }

    private static void image(File file, String format, int rgb) throws Exception
    {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 20; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        javax.imageio.ImageIO.write(image, format, file);
    }

    static void write(File file, String text) throws Exception
    {
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Phone in its own process: args[0] is its folder. Lines "press LABEL" and "select INDEX" (a
     * form item) are answered with the screen's text and a line "end".
     */
    public static void main(String[] args) throws Exception
    {
        start(new File(args[0]), false);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String arg = line.substring(line.indexOf(' ') + 1);
            if (line.startsWith("press ")) {
                press(arg);
            }
            else if (line.startsWith("select ")) {
                select(((Form) screen()).get(Integer.parseInt(arg)));
            }
            System.out.println(text(screen()) + "\nend");
        }
        System.exit(0);
    }
}
