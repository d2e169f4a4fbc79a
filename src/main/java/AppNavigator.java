/*
 * Runs the app's navigation. It keeps a stack of screens: pushScreen shows a new screen on top,
 * and goBack returns to the one below, or shuts the app down when nothing lies below. The
 * constructor builds the home form, the Bluetooth share server and discovery, then scans local
 * media files. Discovery results arrive through refreshPeerScreens, which rebuilds the home form's
 * nearby section and every peer file list on the stack on a new thread. Alerts are queued with
 * callSerially over the current top screen. Shutdown stops Bluetooth, closes the policy store and
 * ends the MIDlet.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

public final
class AppNavigator
{
    private final MIDlet midlet;
    private final Display display;

    /**
     * The top element is the screen on display. showCurrent pushes the home form when the stack is
     * empty.
     */
    private final Stack screens = new Stack();

    private final BluetoothShareServer shareServer;
    private final BluetoothDiscovery discovery;

    private final HomeForm homeForm;

    public
    AppNavigator(MIDlet midlet)
    {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        // The home form reads the stored share policies while it is built, so the policy store is
        // loaded here, before Bluetooth starts.
        this.homeForm = new HomeForm(this);

        this.shareServer = new BluetoothShareServer();
        this.discovery = new BluetoothDiscovery(this);

        MediaFiles.scanMediaFiles();
    }

    public final void
    shutdown()
    {
        // Bluetooth is stopped before the policy store is closed and before the MIDlet is ended.
        shareServer.stop();
        discovery.stop();
        SharePolicyStore.closeStore();

        midlet.notifyDestroyed();
    }

    public final void
    refreshPeerScreens(final Hashtable peers)
    {
        new Thread() {
            public final void
            run()
            {
                homeForm.buildNearbySection(peers);

                // Holding the stack's lock keeps Back or a new screen from changing it meanwhile.
                synchronized (screens) {
                    Enumeration it = screens.elements();
                    while (it.hasMoreElements()) {
                        Object obj = it.nextElement();
                        if (obj instanceof ListForm) {
                            ListForm lm = (ListForm) obj;
                            // Only ListForm screens are refreshed, each with the current services
                            // of the device it was opened for. Other screens are left as they are.
                            lm.setItems(discovery.servicesOf(lm.context));
                        }
                    }
                }
            }
        } .start();
    }

    public final void
    openMediaItem(Object device, int mediaType)
    {
        Screen screen;
        // A non-null device opens that peer's files. A null device opens local files together with
        // the first stored policy of the same type; for example, mediaType 2 normally matches the
        // music policy. mediaSetting stays null if no policy has that type.
        if (device != null) {
            PeerFile[] data = discovery.servicesOf(device);
            screen = new ListForm(this, device, mediaType, data);
        }
        else {
            MediaShareSetting mediaSetting = null;
            MediaShareSetting[] allSettings = SharePolicyStore.getPolicies();
            for (int i = 0; i < allSettings.length; i++) {
                if (allSettings[i].type == mediaType) {
                    mediaSetting = allSettings[i];
                    break;
                }
            }
            PeerFile[] mediaFiles = MediaFiles.getEntries();
            screen = new SelectableListForm(
                this, device, mediaSetting, mediaFiles);
        }

        pushScreen(screen);
    }

    public final StreamConnection
    openConnection(Object device, String url)
        throws IOException
    {
        // Opening is delegated to discovery, which resolves the url against the given device.
        return discovery.openServiceStream(device, url);
    }

    public final void
    refreshHome()
    {
        // Rebuilds only the My Phone icons, so they show share state changes.
        homeForm.buildMyPhoneSection();
    }

    public final void
    showInfo(String s)
    {
        // An empty title, not null: the emulated phone's screens can't paint a null title.
        showAlert("", s, null, AlertType.INFO);
    }

    public final void
    showError(String s)
    {
        showAlert(LocalizedStrings.getString("9"),
            s, null, AlertType.ERROR);
    }

    /**
     * The alert stays up until the user dismisses it. The display then returns to the screen that
     * was on top when this was called, so the stack must not be empty here.
     */
    private void
    showAlert(String title, String s, Image image, AlertType type)
    {
        final Alert a = new Alert(title, s, image, type);
        a.setTimeout(Alert.FOREVER);
        final Screen next = (Screen) screens.peek();
        // The emulated phone shows an alert at once but queues other screen changes, so a
        // screen change just before would cover it: the alert waits its turn in that queue.
        display.callSerially(new Runnable() {
            public final void
            run()
            {
                display.setCurrent(a, next);
            }
        });
    }

    public final void
    showCurrent()
    {
        // On the first call the home form becomes the bottom of the stack. Later calls show the
        // current top again.
        if (screens.empty()) {
            pushScreen(homeForm);
        }
        else {
            display.setCurrent((Screen) screens.peek());
        }
    }

    protected final void
    pushScreen(Screen screen)
    {
        // Clears any ticker so it doesn't carry over onto the newly shown screen.
        screen.setTicker(null);

        screens.push(screen);
        display.setCurrent(screen);
    }

    public final void
    goBack()
    {
        // With only the home screen left, Back exits the app.
        if (screens.size() < 2) {
            shutdown();
            return;
        }

        screens.pop();
        ((Screen) screens.peek()).setTicker(null);
        display.setCurrent((Screen) screens.peek());
    }

}
