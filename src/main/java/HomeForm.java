/*
 * Builds the home screen. The first block of items holds the My Phone caption and three icons for
 * image, music and video; these show a shared or plain picture depending on the stored policies,
 * and each opens the local file list for its type. Everything from listStart onward is the Nearby
 * Phones section. buildNearbySection clears it and rebuilds it from a table of devices to file
 * arrays: it sorts the device labels, then gives each peer a caption and three icons, and an icon
 * gets a command only if the peer has files of that type. buildMyPhoneSection must run once before
 * the nearby section is built, because it sets listStart.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

public final
class HomeForm extends Form implements CommandListener
{
    /**
     * About and Disclaimer share the ITEM type, so commandAction tells them apart by comparing
     * labels.
     */
    private final Command exitCommand = new Command(LocalizedStrings.getString("1"), Command.EXIT, 1);
    private final Command aboutCommand = new Command(LocalizedStrings.getString("5"), Command.ITEM, 2);
    private final Command disclaimerCommand = new Command(LocalizedStrings.getString("6"), Command.ITEM, 2);

    private final Command helpCommand = new Command(LocalizedStrings.getString("3"), Command.HELP, 3);

    private final AppNavigator app;

    /**
     * This is the index of the nearby caption. Zero means the My Phone section hasn't been built
     * yet. The first build lays out the caption at 0, the icons at 1, 3 and 5, spacers at 2 and 4,
     * and a wide spacer at 6, giving listStart = 7.
     */
    private int listStart;

    public
    HomeForm(AppNavigator app)
    {
        super(LocalizedStrings.getString("8"));
        this.app = app;

        buildMyPhoneSection();

        addCommand(exitCommand);
        addCommand(aboutCommand);

        addCommand(disclaimerCommand);
        addCommand(helpCommand);

        setCommandListener(this);
    }

    public final void
    commandAction(Command command, Displayable displayable)
    {
        switch (command.getCommandType()) {
        case Command.HELP:
            app.showInfo(LocalizedStrings.getString("800"));
            break;

        case Command.EXIT:
            app.shutdown();
            break;

        case Command.ITEM:
            if (LocalizedStrings.getString("5").equals(
                command.getLabel())) {
                app.showInfo(LocalizedStrings.getString("27"));
            }
            else if (LocalizedStrings.getString("6").equals(
                command.getLabel())) {
                app.showInfo(LocalizedStrings.getString("28"));
            }
            break;
        }
    }

    public final void
    buildMyPhoneSection()
    {
        // New icons are made on every call, so their commands and listeners are attached again
        // below.
        ImageItem[] icons = createIcons(SharePolicyStore.getPolicies());

        if (listStart == 0) {
            StringItem caption = new StringItem(null, LocalizedStrings.getString("21") + "\n");
            caption.setLayout(Item.LAYOUT_CENTER);
            this.append(caption);

            this.append(icons[0]);
            this.append(new Spacer(10, 1));
            this.append(icons[1]);
            this.append(new Spacer(10, 1));
            this.append(icons[2]);

            // A spacer as wide as the form pushes the nearby section onto its own line.
            this.append(new Spacer(getWidth(), 15));

            // the nearby section, including its caption, starts here
            listStart = this.size();

            // This placeholder caption stays until the first buildNearbySection call replaces it.
            caption = new StringItem(null, LocalizedStrings.getString("20") + LocalizedStrings.getString("25") + "\n");
            caption.setLayout(Item.LAYOUT_CENTER);
            this.append(caption);
        }
        else {
            // On later calls the icons are swapped in place at the fixed indices 1, 3 and 5,
            // leaving the nearby section untouched.
            this.set(1, icons[0]);
            this.set(3, icons[1]);
            this.set(5, icons[2]);
        }

        Command imageCommand = new Command(LocalizedStrings.getString("30"), Command.ITEM, 2);
        icons[0].setDefaultCommand(imageCommand);
        icons[0].setItemCommandListener(new ItemCommandListener() {
            public final void
            commandAction(Command command, Item item)
            {
                // A null device tells the navigator to open this phone's own files. The types are
                // 1 image, 2 music and 3 video.
                app.openMediaItem(null, 1);
            }
        });

        Command musicCommand = new Command(LocalizedStrings.getString("31"), Command.ITEM, 2);
        icons[1].setDefaultCommand(musicCommand);
        icons[1].setItemCommandListener(new ItemCommandListener() {
            public final void
            commandAction(Command command, Item item)
            {
                app.openMediaItem(null, 2);
            }
        });

        Command videoCommand = new Command(LocalizedStrings.getString("32"), Command.ITEM, 2);
        icons[2].setDefaultCommand(videoCommand);
        icons[2].setItemCommandListener(new ItemCommandListener() {
            public final void
            commandAction(Command command, Item item)
            {
                app.openMediaItem(null, 3);
            }
        });
    }

    public final synchronized void
    buildNearbySection(final Hashtable devices)
    {
        // Items are deleted from the end toward listStart, so the indices still to be deleted
        // don't shift.
        for (int i = this.size() - 1; i >= listStart; i--) {
            this.delete(i);
        }

        Vector items = new Vector();
        Enumeration it = devices.keys();
        // This maps each label back to its device. Two devices with the same label both resolve to
        // whichever was put last.
        final Hashtable labels = new Hashtable();

        buildPeer:
        while (it.hasMoreElements()) {
            Object dev = it.nextElement();
            String s = BluetoothDiscovery.deviceLabel(dev);
            labels.put(s, dev);
            Enumeration it2 = items.elements();

            int i = 0;
            while (it2.hasMoreElements()) {
                // This is an insertion sort: each label goes before the first larger one. For
                // example, with items [a, c], b is inserted at index 1. An equal label goes after
                // existing ones.
                if (s.compareTo((String) it2.nextElement()) < 0) {
                    items.insertElementAt(s, i);
                    continue buildPeer;
                }

                i++;
            }

            items.addElement(s);
        }

        StringItem caption = new StringItem(null, LocalizedStrings.getString("20") +
            (devices.size() > 0 ? "" : LocalizedStrings.getString("25")) + "\n");
        caption.setLayout(Item.LAYOUT_CENTER);
        this.append(caption);

        Enumeration labelIt = items.elements();
        while (labelIt.hasMoreElements()) {
            final String label = (String) labelIt.nextElement();
            int x = label.indexOf("@");

            // The caption is the text before the first '@'. A label without '@', or one starting
            // with it, is shown whole.
            String caption2 = x > 0 ? label.substring(0, x) : label;
            caption = new StringItem(null, caption2 + "\n");
            caption.setLayout(Item.LAYOUT_CENTER);
            this.append(caption);

            // The file array is found through label, then device, then the devices table.
            PeerFile[] files = (PeerFile[]) devices.get(labels.get(label));
            MediaShareSetting[] settings = summarizePolicies(files);

            ImageItem[] icons = createIcons(settings);
            this.append(icons[0]);
            this.append(new Spacer(10, 1));
            this.append(icons[1]);
            this.append(new Spacer(10, 1));
            this.append(icons[2]);

            // A state other than 1 means the peer has files of this type, so only such icons
            // become selectable.
            if (settings[0].state != 1) {
                Command imageCommand = new Command(LocalizedStrings.getString("33"), Command.ITEM, 2);
                icons[0].setDefaultCommand(imageCommand);
                icons[0].setItemCommandListener(new ItemCommandListener() {
                    public final void commandAction(Command s, Item item) {
                        // The device is looked up by label when the icon is clicked.
                        app.openMediaItem(labels.get(label), 1);
                    }
                });
            }

            if (settings[1].state != 1) {
                Command musicCommand = new Command(LocalizedStrings.getString("34"), Command.ITEM, 2);
                icons[1].setDefaultCommand(musicCommand);
                icons[1].setItemCommandListener(new ItemCommandListener() {
                    public final void commandAction(Command s, Item item) {
                        app.openMediaItem(labels.get(label), 2);
                    }
                });
            }

            if (settings[2].state != 1) {
                Command videoCommand = new Command(LocalizedStrings.getString("35"), Command.ITEM, 2);
                icons[2].setDefaultCommand(videoCommand);
                icons[2].setItemCommandListener(new ItemCommandListener() {
                    public final void commandAction(Command s, Item item) {
                        app.openMediaItem(labels.get(label), 3);
                    }
                });
            }
        }
    }

    /**
     * Returns icons indexed 0 image, 1 music, 2 video, whatever the order of the settings. A type
     * outside 1 to 3 is skipped, and a missing type leaves its slot null. If an image fails to
     * load, the loop stops and the slots not yet filled stay null.
     */
    private static ImageItem[]
    createIcons(MediaShareSetting[] settings)
    {
        ImageItem imageItem = null;
        ImageItem musicItem = null;
        ImageItem videoItem = null;

        try {
            for (int i = 0; i < settings.length; i++) {
                // state 1 means nothing of that type is shared
                boolean shared = settings[i].state != 1;
                String path;

                switch (settings[i].type) {
                case 1:
                    path = shared ? "/pic_share.jpg" : "/pic.jpg";
                    break;

                case 2:
                    path = shared ? "/music_share.jpg" : "/music.jpg";
                    break;

                case 3:
                    path = shared ? "/movie_share.gif" : "/movie.gif";
                    break;

                default:
                    continue;
                }

                ImageItem item = new ImageItem(null, Image.createImage(path), ImageItem.LAYOUT_CENTER, "");
                switch (settings[i].type) {
                case 1:
                    imageItem = item;
                    break;

                case 2:
                    musicItem = item;
                    break;

                case 3:
                    videoItem = item;
                    break;
                }
            }
        }
        catch (IOException e) {
            // The int is concatenated with the text, so the message is 40 followed by the
            // exception text.
            System.err.println(40 + e.toString());
        }

        return new ImageItem[] {
            imageItem, musicItem, videoItem
            };
    }

    /**
     * Gives each type state 3 if the peer has at least one file of it, otherwise 1. For example,
     * types {2, 2} give image 1, music 3, video 1.
     */
    private static MediaShareSetting[]
    summarizePolicies(PeerFile[] files)
    {
        boolean hasImage = false;
        boolean hasMusic = false;
        boolean hasVideo = false;

        for (int i = 0; i < files.length; i++) {
            switch (files[i].type) {
            case 1:
                hasImage = true;
                break;

            case 2:
                hasMusic = true;
                break;

            case 3:
                hasVideo = true;
                break;
            }
        }

        return new MediaShareSetting[] {
            new MediaShareSetting(1, hasImage ? 3 : 1), new MediaShareSetting(
                2, hasMusic ? 3 : 1),
            new MediaShareSetting(3, hasVideo ? 3 : 1)
            };
    }

}
