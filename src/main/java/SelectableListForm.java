/*
 * Lets the user choose which local files of one media type are shared, showing each entry with a
 * checked or unchecked icon. The current MediaShareSetting holds a sharing state and, for the
 * partial state, the shared names. Toggle, select-all and clear-all rewrite that setting and the
 * icons, and set changed. On Back a changed setting is saved and the home screen refreshed.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class SelectableListForm
    extends SelectableList {

    private final static Command toggleCommand =
        new Command(LocalizedStrings.getString("42"), Command.SCREEN, 2);

    private final static Command selectAllCommand =
        new Command(LocalizedStrings.getString("40"), Command.SCREEN, 2);

    private final static Command clearAllCommand =
        new Command(LocalizedStrings.getString("41"), Command.SCREEN, 2);

    /**
     * Loaded once for all instances. A load failure leaves the failing field, and any field not
     * yet loaded, null, and those rows then show no icon.
     */
    private static Image checkedImage;
    private static Image uncheckedImage;
    static {
        try {
            checkedImage = Image.createImage("/man_share.jpg");
            uncheckedImage = Image.createImage("/man.jpg");
        } catch (IOException e) {}
    }

    private MediaShareSetting setting;
    /**
     * Set by each of the three edit commands; Back saves only when it is true.
     */
    private boolean changed;

    public SelectableListForm(AppNavigator controller,
                              Object owner,
                              MediaShareSetting setting,
                              PeerFile[] items) {
        super(controller, owner, setting.type, items);
        this.setting = setting;
        showItems(this.items);

        addCommand(toggleCommand);
        addCommand(selectAllCommand);
        addCommand(clearAllCommand);
    }

    public final void commandAction(Command c, Displayable d) {
        super.commandAction(c, d);
        switch (c.getCommandType()) {
        case Command.BACK:
            // A successful save refreshes the home screen; a failed save shows the error and is
            // not retried.
            if (changed) {
                try {
                    SharePolicyStore.savePolicy(setting);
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
                // toggleShared updates setting and returns whether the entry is now shared.
                boolean sel = toggleShared(entry);
                set(getSelectedIndex(), entry.name,
                    sel ? checkedImage : uncheckedImage);
                changed = true;
            } else if (LocalizedStrings.getString("40")
                .equals(c.getLabel())) {
                // state 3: everything shared
                setting = new MediaShareSetting(setting.type, 3);
                setAllSelected(true);
                changed = true;
            } else if (LocalizedStrings.getString("41")
                .equals(c.getLabel())) {
                // state 1: nothing shared
                setting = new MediaShareSetting(setting.type, 1);
                setAllSelected(false);
                changed = true;
            }
            break;
        case Command.HELP:
            controller.showInfo(LocalizedStrings.getString("802"));
        }
    }

    protected final void showItems(Vector items) {
        // The icon follows the setting: checked when everything is shared, or when the partial
        // state lists the entry's name. With state 2 and files [a], entry a is checked and b
        // unchecked.
        deleteAll();
        // initialize entries
        Enumeration entries = items.elements();
        while (entries.hasMoreElements()) {
            PeerFile entry = (PeerFile)entries.nextElement();
            append(entry.name,
                   (setting.state == 3
                    || (setting.state == 2
                        && setting.files.contains(entry.name)))
                   ? checkedImage
                   : uncheckedImage);
        }
    }

    /**
     * Toggles one entry and returns its new shared state. A change of state replaces setting, while
     * adding or removing within state 2 edits setting.files in place.
     */
    private boolean toggleShared(PeerFile entry) {
        // From state 3 with items a, b and c, toggling b leaves files a and c in state 2; with a
        // single item the set is empty and the state drops to 1. From state 2 with files [a],
        // toggling a empties the list and drops to state 1 with no file list.
        boolean shared = false;
        // states: 1 = none, 2 = selected files, 3 = all
        switch (setting.state) {
        case 1:
            Vector set = new Vector();
            set.addElement(entry.name);
            shared = true;
            setting = new MediaShareSetting(setting.type,
                                            2,
                                            set);
            break;
        case 3:
            set = new Vector();
            for (int i = 0; i < items.size(); ++i) {
                PeerFile e = (PeerFile)items.elementAt(i);
                // Compared by identity, which works because entry was taken from items itself.
                if (e != entry) {
                    set.addElement(e.name);
                }
            }
            shared = false;
            setting = new MediaShareSetting(setting.type,
                                            (set.size() > 0)
                                            ? 2
                                            : 1,
                                            set);
            break;
        case 2:
            if (setting.files.contains(entry.name)) {
                setting.files.removeElement(entry.name);
                if (setting.files.size() == 0) {
                    setting = new MediaShareSetting(setting.type,
                                                    1,
                                                    null);
                }
            } else {
                setting.files.addElement(entry.name);
                shared = true;
            }
            break;
        }
        return shared;
    }

    /**
     * Only redraws the icons; the caller replaces setting before calling this.
     */
    private void setAllSelected(boolean selected) {
        for (int i = 0; i < items.size(); ++i) {
            PeerFile entry = (PeerFile)items.elementAt(i);
            set(i, entry.name,
                (selected) ? checkedImage : uncheckedImage);
        }
    }
}
