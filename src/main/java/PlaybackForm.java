/*
 * Plays or displays one media file in a form whose item order is fixed. The name is at 0 and the
 * wait line at 1; non-images then get duration, spacer, position and a line break, and video adds
 * its display item last. The constructor builds that layout. run, on its own thread, opens the
 * stream and either shows an image or starts the player and polls its position once a second until
 * finished. playerUpdate, driven by the player, removes the wait line on start and sets finished
 * on end, stop or error. commandAction reads finished to gate replay and sets it to end the poll
 * loop on Back.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Shows one file, local when owner is null, otherwise fetched from that remote device. Loading and
 * playback run on a separate thread, started once the form is on the screen stack.
 */
public final class PlaybackForm
    extends Form
    implements Runnable, CommandListener, PlayerListener {

    private final static Command closeCommand =
        new Command(LocalizedStrings.getString("4"), Command.BACK, 1);

    private final static Command replayCommand =
        new Command(LocalizedStrings.getString("7"), Command.ITEM, 2);

    private final static Command infoCommand =
        new Command(LocalizedStrings.getString("3"), Command.HELP, 3);

    private final AppNavigator controller;
    private final Object owner;
    private final PeerFile item;
    private final StringItem waitItem;
    private final StringItem durationItem;
    private final StringItem positionItem;
    private Player player;
    /**
     * Set by playerUpdate and by Back, and cleared by replay. run's poll loop exits once it is
     * true, and replay is accepted only while it is true.
     */
    private boolean finished;
    /**
     * True while a video item sits at the end of the form, so replay knows to remove it.
     */
    private boolean hasVideo;

    public PlaybackForm(AppNavigator controller,
                        Object owner,
                        PeerFile item) {
        // For a remote file the title names the device, built with deviceLabel.
        super((owner == null)
              ? LocalizedStrings.getString("50")
              : LocalizedStrings.getString("51") + " "
              + BluetoothDiscovery.deviceLabel(owner));
        this.controller = controller;
        this.owner = owner;
        this.item = item;

        StringItem nameItem =
            new StringItem(null, item.name + "\n");
        append(nameItem);
        nameItem.setLayout(Item.LAYOUT_CENTER);
        
        // waitItem sits at index 1, right after the name; showImage, playerUpdate and replay all
        // rely on that index.
        waitItem = new StringItem(null,
                                LocalizedStrings.getString("52") + "\n");
        append(waitItem);
        // type 1 is an image
        if (item.type == 1) {
            // Images get no time lines, so both fields stay null. The code that uses them runs
            // only for other types, and the replay command that clears them is not added for
            // images.
            durationItem = null;
            positionItem = null;
        } else {
            durationItem = new StringItem(null, "");
            append(durationItem);
            append(new Spacer(10, 1));
            positionItem = new StringItem(null, "");
            append(positionItem);
            append(new StringItem(null, "\n"));
        }

        addCommand(closeCommand);
        if (item.type != 1) {
            addCommand(replayCommand);
        }
        addCommand(infoCommand);
        setCommandListener(this);
    }

    /**
     * Opens the stream, then either shows the image or plays and polls until finished. Any failure
     * stops the player, leaves the form and shows the error, and the stream and connection are
     * closed in every case.
     */
    public final void run() {
        InputStream s = null;
        StreamConnection c = null;
        try {
            if (owner == null) {
                // Local files are read from the device's file system. Remote ones come through a
                // connection that is closed in finally once playback has ended.
                s = MediaFiles.openEntryStream(item);
            } else {
                c = controller.openConnection(owner, item.name);
                s = c.openInputStream();
            }

            if (item.type == 1) {
                showImage(s);
            } else {
                startPlayer(s);
                // type 3 is a video
                if (item.type == 3) {
                    addVideoDisplay();
                }
                // wait until finished
                while (!finished) {
                    try {
                        // This one-second sleep sets how often the position line refreshes.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}
                    // Back may clear player meanwhile, so it is read once.
                    Player p = player;
                    if (p != null) {
                        // getMediaTime reports microseconds, which formatTime converts.
                        positionItem.setText(formatTime(p.getMediaTime()));
                    }
                }
            }
        } catch (Exception e) {
            // Stopping first releases the player; the form is then left and the error message
            // carries the exception text.
            stopPlayer();
            controller.goBack();
            controller.showError(LocalizedStrings.getString("54")
                                       + ": " + e.getMessage());
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {}
            }
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Decodes the whole stream into an Image, then replaces the wait line at index 1 with the
     * image appended at the end.
     */
    private void showImage(InputStream s) throws IOException {
        Image i = Image.createImage(s);
        ImageItem t = new ImageItem(null, i, Item.LAYOUT_CENTER, "image");
        delete(1);
        append(t);
    }

    /**
     * Registers the listener before start so the STARTED event reaches playerUpdate, and steps the
     * player through realize and prefetch first. The duration read afterwards may be unknown (-1),
     * which formatTime shows as 0:00.
     */
    private void startPlayer(InputStream s) throws Exception {
        player = Manager.createPlayer(s, mimeTypeOf(item.name));
        player.addPlayerListener(this);
        player.realize();
        player.prefetch();
        player.start();
        durationItem.setText(formatTime(player.getDuration()));
        // Placeholder text until the first poll in run replaces it.
        positionItem.setText(LocalizedStrings.getString("53"));
    }

    private void addVideoDisplay() throws Exception {
        VideoControl vc = null;
        // A player without a video control gets no display item, and hasVideo stays false.
        if ((vc = (VideoControl) player.getControl("VideoControl")) != null) {
            // With USE_GUI_PRIMITIVE and a null class the control returns an LCDUI Item, which is
            // what the cast relies on.
            Item videoDisplay = (Item) vc.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
            append(videoDisplay);
            hasVideo = true;
        }
    }

    private void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Exception e) {
                // stopping failed
            }
            // Clearing the field makes later calls no-ops and lets run's poll skip the position
            // update.
            player = null;
        }
    }

    /**
     * Maps the extension after the last dot, ignoring case, to a content type. Any other
     * extension, a name without a dot, or a dot only at position 0 returns null, and createPlayer
     * then works out the type from the data.
     */
    private static String mimeTypeOf(String s) {
        int pos = s.lastIndexOf('.');
        if (pos > 0) {
            s = s.substring(pos + 1).toLowerCase();
            if ("wav".equals(s)) {
                return "audio/x-wav";
            } else if ("amr".equals(s)) {
                return "audio/amr";
            } else if ("mid".equals(s)) {
                return "audio/midi";
            } else if ("avi".equals(s)) {
                return "video/x-msvideo";
            } else if ("mpg".equals(s)) {
                return "video/mpeg";
            }
        }
        return null;
    }

    /**
     * Converts microseconds to m:ss, truncating: 125,000,000 gives 125 s and "2:05", while -1
     * gives 0 and "0:00".
     */
    private static String formatTime(long t) {
        t /= 1000000L;
        int mins = (int)t / 60;
        int secs  = (int)t % 60;
        return mins + ":" + ((secs >= 10)
            ? ("" + secs)
            : ("0" + secs));
    }

    public final void commandAction(Command c, Displayable d) {
        switch (c.getCommandType()) {
        case Command.BACK:
            // Ends the poll loop in run before the player is closed.
            finished = true;
            stopPlayer();
            controller.goBack();
            break;
        // Replay works only after playback has ended. It removes the video item, puts the wait line
        // back at index 1 and starts a new worker thread.
        case Command.ITEM:
            if (!finished) {
                break;
            }
            stopPlayer();
            // Cleared before the new thread starts so that its poll loop runs.
            finished = false;
            if (hasVideo) {
                delete(size() - 1);
                hasVideo = false;
            }
            insert(1, waitItem);
            durationItem.setText("");
            positionItem.setText("");
            (new Thread(this)).start();
            break;
        case Command.HELP:
            controller.showInfo(LocalizedStrings.getString("801"));
            break;
        }
    }

    public final void playerUpdate(Player player,
                                   String event,
                                   Object data) {
        // Once playback starts the entry at index 1 is removed. Replay inserts waitItem again
        // before restarting.
        if (event == PlayerListener.STARTED) {
            delete(1);
        } else if (event == PlayerListener.END_OF_MEDIA
                || event == PlayerListener.STOPPED
                || event == PlayerListener.ERROR) {
            // stopPlayer's stop also lands here, so Back and failures mark playback finished too.
            finished = true;
        }
    }
}
