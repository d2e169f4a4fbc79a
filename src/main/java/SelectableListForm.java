import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * List where each file can be marked shared. The choice is held in a MediaShareSetting and saved
 * when leaving after a change.
 */
public final class SelectableListForm
    extends SelectableList {

    private final static Command toggleCommand =
        new Command(LocalizedStrings.getString("42"), Command.SCREEN, 2);

    private final static Command selectAllCommand =
        new Command(LocalizedStrings.getString("40"), Command.SCREEN, 2);

    private final static Command clearAllCommand =
        new Command(LocalizedStrings.getString("41"), Command.SCREEN, 2);

    private static Image checkedImage;
    private static Image uncheckedImage;
    static {
        try {
            checkedImage = Image.createImage("/man_share.jpg");
            uncheckedImage = Image.createImage("/man.jpg");
        } catch (IOException e) {}
    }

    private MediaShareSetting s;
    private boolean changed;

    public SelectableListForm(AppNavigator controller,
                              Object owner,
                              MediaShareSetting s,
                              PeerFile[] items) {
        super(controller, owner, s.type, items);
        this.s = s;
        showItems(this.items);

        addCommand(toggleCommand);
        addCommand(selectAllCommand);
        addCommand(clearAllCommand);
    }

    public final void commandAction(Command c, Displayable d) {
        // The parent handles the command first.
        super.commandAction(c, d);
        switch (c.getCommandType()) {
        case Command.BACK:
            // Saved only after a change. If saving fails the error is shown and the home screen is
            // not refreshed.
            if (changed) {
                try {
                    SharePolicyStore.savePolicy(s);
                    controller.refreshHome();
                    break;
                } catch (Exception e) {
                    controller.showError(LocalizedStrings.getString("43")
                                               + ": " + e.getMessage());
                }
            }
            break;
        case Command.SCREEN:
            // All three commands share the SCREEN type, so the label tells them apart.
            // With no entry selected, as in an empty list, the toggle does nothing.
            if (LocalizedStrings.getString("42")
                .equals(c.getLabel()) && getSelectedIndex() >= 0) {
                PeerFile entry = (PeerFile)items.elementAt(getSelectedIndex());
                // openItem updates s and returns whether the entry is now shared.
                boolean sel = openItem(entry);
                set(getSelectedIndex(), entry.name,
                    sel ? checkedImage : uncheckedImage);
                changed = true;
            } else if (LocalizedStrings.getString("40")
                .equals(c.getLabel())) {
                // state 3: everything shared
                s = new MediaShareSetting(s.type, 3);
                setAllSelected(true);
                changed = true;
            } else if (LocalizedStrings.getString("41")
                .equals(c.getLabel())) {
                // state 1: nothing shared
                s = new MediaShareSetting(s.type, 1);
                setAllSelected(false);
                changed = true;
            }
            break;
        case Command.HELP:
            controller.showInfo(LocalizedStrings.getString("802"));
        }
    }

    protected final void showItems(Vector items) {
        deleteAll();
        // initialize entries
        Enumeration entries = items.elements();
        while (entries.hasMoreElements()) {
            PeerFile entry = (PeerFile)entries.nextElement();
            append(entry.name,
                   (s.state == 3
                    || (s.state == 2
                        && s.files.contains(entry.name)))
                   ? checkedImage
                   : uncheckedImage);
        }
    }

    /**
     * Toggles one entry and returns its new shared state. A change of state replaces s, while
     * adding or removing within state 2 edits s.files in place.
     */
    private boolean openItem(PeerFile entry) {
        boolean open = false;
        // states: 1 = none, 2 = selected files, 3 = all
        switch (s.state) {
        case 1:
            Vector set = new Vector();
            set.addElement(entry.name);
            open = true;
            s = new MediaShareSetting(s.type,
                                      2,
                                      set);
            break;
        case 3:
            // From "all", every other item stays shared; if this was the only item, the state
            // drops to 1.
            set = new Vector();
            for (int i = 0; i < items.size(); ++i) {
                PeerFile e = (PeerFile)items.elementAt(i);
                // Compares by reference, so only this exact entry is left out.
                if (e != entry) {
                    set.addElement(((PeerFile)items.elementAt(i)).name);
                }
            }
            open = false;
            s = new MediaShareSetting(s.type,
                                      (set.size() > 0)
                                      ? 2
                                      : 1,
                                      set);
            break;
        case 2:
            if (s.files.contains(entry.name)) {
                s.files.removeElement(entry.name);
                // An emptied selection becomes state 1 with no file list.
                if (s.files.size() == 0) {
                    s = new MediaShareSetting(s.type,
                                              1,
                                              null);
                }
            } else {
                s.files.addElement(entry.name);
                open = true;
            }
            break;
        }
        return open;
    }

    private void setAllSelected(boolean selected) {
        for (int i = 0; i < items.size(); ++i) {
            PeerFile entry = (PeerFile)items.elementAt(i);
            set(i, entry.name,
                (selected) ? checkedImage : uncheckedImage);
        }
    }
}
